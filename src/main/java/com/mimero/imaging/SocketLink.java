/*
 * Links a ScanFrame to the probe over three sockets and forwards bytes both ways. Sockets are told
 * apart by their state value, and connectedMask holds one bit per open socket: 1 for this class's
 * own socket, 2 for control, 4 for data. Only with all three bits set does the frame become
 * active, and it goes inactive once any bit drops.
 */
package com.mimero.imaging;

import android.util.Log;

public class SocketLink extends ScanConnection {

	protected DeviceSocket socket;

	public SocketLink(ScanFrame frame) {
		super(frame);
	}


	protected int connectedMask = 0;



	public void sendBytes(byte[] data) {
		if(socket!=null)
			socket.queueBytes(data, 0);

	}


	/**
	 * Retries the connection on every tenth poll while disconnected.
	 */
	protected void poll() {

		pollCount++;

		if(!isConnected() && (pollCount%10)==0)
			connectSockets();
	}

	protected void connectSockets() {



		Log.d("TTT","connect...");


		if(socket==null) {
			socket = new DeviceSocket(this);
			socket.state = 1;
		}
		super.connectSockets();
		if(!socket.start())
			socket.connect(deviceHost(), 5001, 990);

	}
	protected void closeSockets() {
		super.closeSockets();
		if(socket!=null) {
			socket.stop();
			socket = null;
		}
	}



	public void onConnected(DeviceSocket so) {

		Log.d("TTT","onSocketConnected: "+so.state);

		if(so.state==socket.state) {
			connectedMask+=1;
		}
		else if(so.state==controlSocket.state) {
			connectedMask+=2;
		}
		else if(so.state==dataSocket.state) {
			connectedMask+=4;
		}

		boolean previous = connected;

		if(connectedMask==7) {
			connected = true;
			controlSocket.setReadTimeout(0);
			dataSocket.setReadTimeout(0);
		}

		if(previous!=connected) {
			frame.setActive(connected);
		}
	}

	public void onDisconnected(DeviceSocket so) {

		Log.d("TTT","onSocketDisconnected: "+so.state);

		boolean previous = connected;

		if(socket==null || so.state==socket.state) {
			connectedMask &= (0xFF - 1);
		}
		else if(controlSocket==null || so.state==controlSocket.state) {
			connectedMask &= (0xFF - 2);
		}
		else if(dataSocket==null || so.state==dataSocket.state) {
			connectedMask &= (0xFF - 4);
		}

		if(connectedMask<7) {
			connected = false;
		}

		if(previous!=connected) {
			frame.setActive(connected);
		}



	}



	public void onReceive(DeviceSocket so, byte[] data, int len) {

		byte[] data2 = null;
		if(len>0) {

			// The array is used as is when len covers it all, else the first len bytes are copied;
			// a len of zero or less delivers nothing.
			if(data.length<=len) {
				data2 = data;
			}
			else {
				data2 = new byte[len];
				System.arraycopy(data, 0, data2, 0, len);
			}
		}

		// Control-socket bytes are image data for handleData; bytes from any other socket go to
		// handleFrame as status.
		if(so.state==controlSocket.state) {

			if(data2!=null && frame!=null) {
				frame.handleData(data2);
			}

			so.setReadTimeout(0);
		}
		else {

			if(data2!=null && frame!=null) {
				frame.handleFrame(data2);
			}

			so.setReadTimeout(0);
		}


	}
}
