/*
 * Keeps two sockets to the probe, a control socket and a data socket, and feeds received bytes
 * into a ScanFrame. start launches a thread that calls poll every 100 ms. While disconnected, poll
 * tries to reconnect; once connected, it queues outgoing control and line data. The sockets call
 * back into onConnected, onDisconnected and onReceive, which update connected and tell the frame
 * whether it is active.
 */
package com.mimero.imaging;

public class ScanConnection {
    protected ScanFrame frame;
    protected PollThread pollThread;
    protected DeviceSocket controlSocket;
    protected DeviceSocket dataSocket;
    protected int pollCount = 0;
    private byte[] transducer = new byte[4];
    protected boolean connected = false;

    public ScanConnection() {
        pollThread = null;
    }

    public ScanConnection(ScanFrame frame) {
        pollThread = null;
        this.frame = frame;
    }

    /**
     * Starts a new poll thread only if none exists or the last one was stopped.
     */
    public synchronized void start() {
        if (pollThread == null || !pollThread.isRunning()) {
            pollThread = new PollThread();
            pollThread.start();
        }
    }

    public synchronized void stop() {
        if (pollThread != null)
            pollThread.stopThread();
        pollThread = null;

        closeSockets();
    }

    /**
     * Reconnect attempts happen on every tenth poll, about once a second at the 100 ms poll
     * interval.
     */
    protected synchronized void poll() {
        pollCount++;
        if (!isConnected()) {
            if ((pollCount % 10) == 0)
                connectSockets();
            return;
        }

        if (controlSocket != null)
            controlSocket.queueBytes(transducer, 2000);

        if (frame != null) {
            byte[] line = frame.getLineData(pollCount);
            if (line != null && dataSocket != null)
                dataSocket.queueBytes(line, 2000);
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * The probe's address, the DEVICE_HOST setting; the probe's own 192.168.1.1 unless set.
     */
    protected String deviceHost() {
        return Preferences.getInstance(null).getString("DEVICE_HOST", "192.168.1.1");
    }

    /**
     * Sockets are created once and reused. The state values set here are the tags onReceive uses
     * to tell the two sockets apart.
     */
    protected void connectSockets() {
        if (controlSocket == null) {
            controlSocket = new DeviceSocket(this);
            controlSocket.state = 2;
        }
        if (!controlSocket.start()) {
            controlSocket.connect(deviceHost(), 5002, 990);
        }

        if (dataSocket == null) {
            dataSocket = new DeviceSocket(this);
            dataSocket.state = 3;
        }
        if (!dataSocket.start()) {
            dataSocket.connect(deviceHost(), 5003, 990);
        }
    }

    protected void closeSockets() {
        if (controlSocket != null) {
            controlSocket.stop();
            controlSocket = null;
        }
        if (dataSocket != null) {
            dataSocket.stop();
            dataSocket = null;
        }
    }

    /**
     * connected becomes true only when both sockets report started. The control socket then gets
     * no read timeout and the data socket 5000. The frame is told only when the connected value
     * actually changes.
     */
    public void onConnected(DeviceSocket sender) {
        boolean lastConnected = connected;

        if (dataSocket != null && dataSocket.start())
            if (controlSocket != null && controlSocket.start())
                connected = true;

        if (connected) {
            if (controlSocket != null)
                controlSocket.setReadTimeout(0);
            if (dataSocket != null)
                dataSocket.setReadTimeout(5000);
        }

        if (lastConnected != connected)
            frame.setActive(connected);
    }

    public void onDisconnected(DeviceSocket sender) {
        boolean lastConnected = connected;

        connected = false;

        if (lastConnected != connected)
            frame.setActive(connected);
    }

    /**
     * When the buffer is larger than length, the first length bytes are copied out; otherwise the
     * buffer is passed on as is. A zero length delivers nothing but still resets the read timeout.
     */
    public void onReceive(DeviceSocket sender, byte[] data, int length) {

        byte[] real = null;
        if (length > 0) {
            if (data.length <= length)
                real = data;
            else {
                real = new byte[length];
                System.arraycopy(data, 0, real, 0, length);
            }
        }

        if (controlSocket != null && sender.state == controlSocket.state) {
            if (real != null && frame != null)
                frame.handleData(real);

            sender.setReadTimeout(0);
        } else if (dataSocket != null && sender.state == dataSocket.state) {
            if (real != null && frame != null)
                frame.handleFrame(real);
            sender.setReadTimeout(5000);
        }
    }

    /**
     * stopThread only clears the flag, so the loop ends after its current sleep. An interrupted
     * sleep is printed, and polling continues.
     */
    protected class PollThread extends Thread {
        private boolean running = true;

        @Override
        public void run() {
            while (running) {
                poll();

                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public void stopThread() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
