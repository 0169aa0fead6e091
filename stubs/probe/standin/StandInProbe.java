package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the wireless ultrasound probe, a device that cannot be had here. It listens on
 * 127.0.0.1, port base+0 (commands of ProbeControl devices), base+1 (image stream) and base+2
 * (status and commands), and speaks the probe's wire protocol: it pushes
 * its status every 100 ms, mirroring run bit, depth and gain of the app's last 5A A5 status
 * command, and while live streams 525-byte line packets of frames computed from that state (a
 * phantom of point reflectors, speckle and a vessel whose flow reverses; colour and PW blocks from
 * that flow). Each command received is logged as one line.
 *
 * Run: java standin.StandInProbe [model] [portBase] [head=0|1] [host=127.0.0.N]
 * Defaults: SX-2C, 5001, and the model's values from MODELS. Plain Java, no dependencies.
 */
public class StandInProbe {

    // model, lines of head A, lines of head B, extra lines, family. Family 5A: 5A A5 status
    // (GainChannel, ImagingController, ProbeControl); SC: the same with ScanController's colour block
    // of 512-byte rows; AB: AB BA status of ProbeController (gain 0..126); ABH: AB BA status of
    // HarmonicSettings (gain 0..63). Models not listed: 128 lines, 32 extra, 5A. Taken from the probe
    // classes' lineCount and FrameBuffer extra lines, by the model-to-class map of ConnectionManager.parseDevice.
    static final String[] MODELS = {
        "SX-1 160 160 32 5A", "SX-1C 160 160 32 5A", "SX-1CS 160 160 40 5A", "SX-1T 160 160 32 5A",
        "SX-2C 160 128 32 5A", "SX-3C 160 160 32 5A", "SX-4C 160 160 32 5A", "SX-5C 160 128 32 5A",
        "SS-1 160 160 32 5A", "SS-2 160 160 32 5A", "SS-1A 160 160 32 5A", "SS-1S 160 160 32 5A",
        "SS-3C 160 160 32 5A", "SS-5C 160 160 32 5A", "SS-3H 160 160 32 5A", "SS-5H 160 160 32 5A",
        "SS-3HS 160 160 32 SC", "SS-3S 160 160 40 5A", "SS-3T 160 160 40 5A", "SC-2S 160 160 32 5A",
        "SC-2C 160 160 40 5A", "KC-1 160 160 32 ABH", "KC-2C 160 160 32 5A", "KC-3C 160 160 32 5A",
        "KC-3CS 160 160 40 5A", "SL-2H 128 128 32 AB",
    };
    // displayed range in mm per depth index: a deeper range shows the reflectors closer to the top
    static final double[] RANGES = {90, 120, 160, 200};
    // point reflectors: position across the lines (0..1), depth in mm
    static final double[][] REFLECTORS = {{0.5, 15}, {0.3, 28}, {0.7, 28}, {0.5, 60}, {0.35, 80}, {0.65, 80},
            {0.5, 110}, {0.4, 150}, {0.6, 180}};
    static final double VESSEL = 40;     // depth of the vessel in mm, 2.5 mm radius
    static final long FRAME_NANOS = 66_666_667L;   // 15 frames per second

    final String model;
    final int portBase;
    int[] headLines = {128, 128};
    int extra = 32;
    String family = "5A";
    String host = "127.0.0.1";   // another loopback address keeps parallel runs apart

    private final ServerSocket[] servers = new ServerSocket[3];
    private final Socket[] clients = new Socket[3];
    private final List<String> log = new ArrayList<>();
    private volatile boolean running = true;
    private volatile boolean echo;
    private final long t0 = System.nanoTime();

    // probe state, guarded by this
    private byte[] lastStatus;
    private boolean live;
    private int depth;
    private int gain = 0x50;
    private int mode;
    private int head;
    private int harmonic;
    private int dynamicRange;
    private int frameId;
    private double phase;
    private volatile int frames;   // written by the stream thread only

    public StandInProbe(String model, int portBase) {
        this.model = model;
        this.portBase = portBase;
        for (String m : MODELS) {
            String[] f = m.split(" ");
            if (f[0].equals(model)) {
                headLines = new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])};
                extra = Integer.parseInt(f[3]);
                family = f[4];
            }
        }
    }

    /** Binds the three ports and starts the threads. Same arguments as main. */
    public static StandInProbe start(String... args) throws IOException {
        return configure(args).open();
    }

    private static StandInProbe configure(String[] args) {
        String model = "SX-2C";
        int portBase = 5001, positional = 0;
        List<String> options = new ArrayList<>();
        for (String a : args) {
            if (a.contains("="))
                options.add(a);
            else if (positional++ == 0)
                model = a;
            else
                portBase = Integer.parseInt(a);
        }
        StandInProbe probe = new StandInProbe(model, portBase);
        for (String o : options) {
            String key = o.substring(0, o.indexOf('=')), value = o.substring(o.indexOf('=') + 1);
            if (key.equals("head"))
                probe.head = Integer.parseInt(value) & 1;
            else if (key.equals("host"))
                probe.host = value;
            else
                throw new IllegalArgumentException("unknown option " + o);
        }
        return probe;
    }

    public static void main(String[] args) throws Exception {
        StandInProbe probe = configure(args);
        probe.echo = true;
        probe.open();
        System.out.println("stand-in probe " + probe.model + " on " + probe.host + ":" + probe.portBase + "-" + (probe.portBase + 2)
                + ", lines " + probe.headLines[0] + "/" + probe.headLines[1] + " + " + probe.extra + ", family " + probe.family);
        while (true)
            Thread.sleep(60000);
    }

    private StandInProbe open() throws IOException {
        try {
            for (int i = 0; i < 3; i++) {
                servers[i] = new ServerSocket();
                servers[i].setReuseAddress(true);
                servers[i].bind(new InetSocketAddress(InetAddress.getByName(host), portBase + i));
                final int port = i;
                thread(() -> acceptLoop(port), "accept " + (portBase + i));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        thread(this::statusLoop, "status");
        thread(this::streamLoop, "stream");
        return this;
    }

    /** Closes the ports and connections; the threads end. */
    public void stop() {
        running = false;
        for (int i = 0; i < 3; i++) {
            close(servers[i]);
            synchronized (clients) {
                close(clients[i]);
                clients[i] = null;
            }
        }
    }

    /** The log lines of the commands received so far, oldest first. */
    public List<String> commands() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The raw bytes of the last 5A A5 status command received, or null. */
    public synchronized byte[] lastStatus() {
        return lastStatus == null ? null : lastStatus.clone();
    }

    /** Switches the active head (status bit 6); the line count follows it. */
    public synchronized void setHead(int head) {
        this.head = head & 1;
    }

    public int framesSent() {
        return frames;
    }

    private void thread(Runnable r, String name) {
        Thread t = new Thread(r, "stand-in probe " + name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop(int port) {
        while (running) {
            try {
                Socket s = servers[port].accept();
                s.setTcpNoDelay(true);
                Socket old;
                synchronized (clients) {
                    old = clients[port];
                    clients[port] = s;
                }
                close(old);
                note("connected " + (portBase + port));
                thread(() -> readLoop(s, port), "read " + (portBase + port));
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        }
    }

    private void readLoop(Socket s, int port) {
        byte[] buf = new byte[65536];
        int n = 0;
        try {
            InputStream in = s.getInputStream();
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                // the app's bytes on the image socket are dropped
                if (port == 1)
                    continue;
                n += r;
                int off = 0;
                while (off < n) {
                    int len = packetLength(buf, off, n);
                    if (len < 0) {
                        off++;
                        continue;
                    }
                    if (len == 0)
                        break;
                    handle(Arrays.copyOfRange(buf, off, off + len));
                    off += len;
                }
                System.arraycopy(buf, off, buf, 0, n - off);
                n -= off;
            }
        } catch (IOException e) {
            // closed by the app or by stop()
        }
        drop(port, s);
    }

    /**
     * Length of the app packet at buf[off] once it is whole, 0 while bytes are missing, -1 when no
     * header starts there. 58 85 is 16 bytes (ImagingController) when nothing or another header
     * follows, otherwise 32 (ScanController, with 16 line positions).
     */
    static int packetLength(byte[] buf, int off, int n) {
        if (n - off < 2)
            return 0;
        int len;
        switch (((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF)) {
            case 0x5AA5: case 0x5CC5:
                len = 4;
                break;
            case 0x5EE5: case 0x5FF5: case 0x5995:
                len = 16;
                break;
            case 0x5885:
                len = n - off == 16 || (n - off >= 18 && packetLength(buf, off + 16, n) >= 0) ? 16 : 32;
                break;
            default:
                return -1;
        }
        return n - off >= len ? len : 0;
    }

    private void handle(byte[] p) {
        String what;
        synchronized (this) {
            switch (p[0]) {
                case 0x5A:
                    lastStatus = p;
                    live = (p[2] & 0x80) != 0;
                    depth = p[2] & 3;
                    mode = (p[2] >> 2) & 3;
                    if (family.startsWith("AB")) {
                        // these controllers send a gain step: 90 up, 85 down
                        int step = p[3] & 0x7F;
                        gain = Math.max(0, Math.min(127, gain + (step == 90 ? 2 : step == 85 ? -2 : 0)));
                        what = String.format("status run=%d depth=%d step=%d gain=%d", live ? 1 : 0, depth, step, gain);
                    } else {
                        gain = p[3] & 0x7F;
                        what = String.format("status run=%d depth=%d gain=%d mode=%d", live ? 1 : 0, depth, gain, mode);
                    }
                    break;
                case 0x5C:
                    what = "channel " + (p[2] & 0xFF);
                    break;
                case 0x5E:
                    what = "tgc";
                    for (int i = 4; i < 14; i++)
                        what += " " + (p[i] & 0xFF);
                    break;
                case 0x5F:
                    dynamicRange = p[6] & 0xFF;
                    harmonic = p[10];
                    what = String.format("settings mode=%d steer=%d dr=%d adaptive=%d harmonic=%d focus=%d%s", p[4] & 0xFF,
                            p[5] & 0xFF, dynamicRange, p[8], harmonic, p[11] & 0xFF, checksum(p));
                    break;
                case 0x58:
                    what = "colour box" + (p.length == 32 ? " with line positions" : "") + checksum(p);
                    break;
                default:
                    what = "pw gate" + checksum(p);
            }
        }
        StringBuilder line = new StringBuilder();
        for (byte b : p)
            line.append(String.format("%02X ", b & 0xFF));
        line.append(what);
        synchronized (log) {
            if (log.size() >= 100000)
                log.subList(0, 50000).clear();
            log.add(line.toString());
        }
        if (echo)
            System.out.println(line);
    }

    private static String checksum(byte[] p) {
        int sum = 0;
        for (int i = 0; i < 16; i++)
            sum += p[i] & 0xFF;
        return (sum & 0xFF) == 0 ? "" : " (bad checksum)";
    }

    private synchronized byte[] status() {
        int b2 = (live ? 0x80 : 0) | (head << 6) | depth;
        if (!family.startsWith("AB"))
            return new byte[] {0x5A, (byte) 0xA5, (byte) b2, (byte) gain};
        byte[] p = new byte[12];
        p[0] = (byte) 0xAB;
        p[1] = (byte) 0xBA;
        p[2] = (byte) (live ? 0x80 : 0);
        p[4] = (byte) (family.equals("AB") ? gain * 126 / 127 : gain / 2);
        p[5] = (byte) depth;
        p[6] = (byte) harmonic;
        p[7] = (byte) dynamicRange;
        p[8] = (byte) gain;
        return p;
    }

    private void statusLoop() {
        while (running) {
            send(2, status());
            pause(100_000_000L);
        }
    }

    private void streamLoop() {
        long next = System.nanoTime();
        while (running) {
            boolean on;
            synchronized (this) {
                on = live;
            }
            if (on && send(1, frame()))
                frames++;
            next = Math.max(next + FRAME_NANOS, System.nanoTime());
            pause(next - System.nanoTime());
        }
    }

    private boolean send(int port, byte[] data) {
        Socket s;
        synchronized (clients) {
            s = clients[port];
        }
        if (s == null)
            return false;
        try {
            s.getOutputStream().write(data);
            return true;
        } catch (IOException e) {
            drop(port, s);
            return false;
        }
    }

    private void drop(int port, Socket s) {
        synchronized (clients) {
            if (clients[port] != s)
                return;
            clients[port] = null;
        }
        close(s);
        note("disconnected " + (portBase + port));
    }

    /** Velocity of the flow in the vessel, -1..1; its sign alternates every 0.6 s. */
    private double velocity(double t) {
        return Math.sin(2 * Math.PI * t / 1.2);
    }

    /** One frame of line packets for the current mode, depth, gain and head. */
    private byte[] frame() {
        int lines, d, g, m, id;
        synchronized (this) {
            lines = headLines[head];
            d = depth;
            g = gain;
            m = mode;
            id = frameId;
            frameId ^= 1;
        }
        double range = RANGES[d];
        double t = (System.nanoTime() - t0) / 1e9;
        byte[] block = m == 2 ? colourBlock(range, t) : m == 3 ? pwBlock(t) : null;
        int total = lines + (block != null ? extra : 0);
        double k = 0.25 + 1.5 * g / 127.0;
        double[] tissue = new double[512];
        for (int s = 0; s < 512; s++)
            tissue[s] = 90 * Math.exp(-(s + 0.5) * range / 512 / 150);

        byte[] out = new byte[total * 525];
        for (int l = 0; l < total; l++) {
            int o = l * 525;
            byte[] marker = {0x5A, (byte) 0xA5, (byte) 0xFF, 0x00, 0x5A, (byte) 0xA5, (byte) 0xFF, 0x00, (byte) id, (byte) l};
            System.arraycopy(marker, 0, out, o, 10);
            if (l >= lines) {
                System.arraycopy(block, (l - lines) * 512, out, o + 10, 512);
                continue;
            }
            for (int s = 0; s < 512; s++) {
                double mm = (s + 0.5) * range / 512;
                double v = tissue[s] * (hash(l * 7919 + (int) (mm * 5)) & 0xFF) / 255.0;
                double dv = Math.abs(mm - VESSEL);
                if (dv < 2.5)
                    v *= 0.1;
                else if (dv < 3.2)
                    v += 110;
                for (double[] r : REFLECTORS) {
                    double dl = (l - r[0] * lines) / 1.2, dm = (mm - r[1]) / 0.6;
                    if (Math.abs(dl) < 4 && Math.abs(dm) < 4)
                        v += 240 * Math.exp(-(dl * dl + dm * dm));
                }
                out[o + 10 + s] = (byte) Math.min(254, (int) (v * k));
            }
        }
        return out;
    }

    /**
     * Colour/PDI block: signed velocity of the vessel's flow (laminar profile) at its depth, in rows of
     * 256 columns of 2 samples each (ImagingController) or of 512 samples (ScanController).
     */
    private byte[] colourBlock(double range, double t) {
        byte[] b = new byte[extra * 512];
        int stride = family.equals("SC") ? 512 : 256;
        double v = velocity(t);
        for (int o = 0; o < b.length; o++) {
            double dv = ((o % stride) * (512 / stride) + 0.5) * range / 512 - VESSEL;
            if (Math.abs(dv) < 2.5)
                b[o] = (byte) (v * (100 + (hash(o + frames) & 15)) * (1 - dv * dv / 6.25));
        }
        return b;
    }

    /**
     * PW block: bytes 0..4095 Doppler audio, 1024 stereo frames of 16-bit little-endian samples
     * (forward flow left, reverse right); bytes 4096..16383 96 spectrum lines of 128 bins with the
     * baseline in the middle, no byte FF.
     */
    private byte[] pwBlock(double t) {
        byte[] b = new byte[Math.max(extra, 32) * 512];
        double dt = FRAME_NANOS / 1e9;
        for (int i = 0; i < 1024; i++) {
            double v = velocity(t + i * dt / 1024);
            phase += 2 * Math.PI * (0.03 + 0.12 * Math.abs(v));
            int sample = (int) (6000 * Math.abs(v) * Math.sin(phase));
            int at = (i * 2 + (v >= 0 ? 0 : 1)) * 2;
            b[at] = (byte) sample;
            b[at + 1] = (byte) (sample >> 8);
        }
        for (int i = 0; i < 96; i++) {
            int top = 64 + (int) (56 * velocity(t + i * dt / 96));
            for (int k = 0; k < 128; k++) {
                boolean flow = k >= Math.min(64, top) && k <= Math.max(64, top);
                int noise = hash(i * 131 + k + frames * 12289);
                b[4096 + i * 128 + k] = (byte) (flow ? 150 + (noise & 63) : noise & 15);
            }
        }
        return b;
    }

    private static int hash(int x) {
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        return x ^ (x >>> 16);
    }

    private void note(String text) {
        if (echo)
            System.out.println("-- " + text);
    }

    private static void pause(long nanos) {
        try {
            Thread.sleep(Math.max(1, nanos / 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
