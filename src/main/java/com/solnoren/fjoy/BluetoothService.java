/*
 * Keeps one Bluetooth serial link at a time and reports its life to a Handler. connect cancels any
 * earlier attempt or link and starts a ConnectThread that blocks in the socket's connect. On
 * success that thread hands the socket to a ConnectedThread, which reads until the link drops,
 * while write sends bytes through it. mState, mDeviceName and both thread fields are shared
 * between the caller and the two threads and are touched only under the object's lock. That lock
 * also orders the reports: a thread's success or failure waits for connect to return, so it always
 * follows STATE_CONNECTING.
 */
package com.solnoren.fjoy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial Port Profile client behind MyService. connect opens an RFCOMM socket on a thread, then
 * a second thread keeps reading it. Everything is reported to the handler with MyService's codes.
 */
public class BluetoothService {
	/**
	 * The same service record UUID is used for both the secure and the insecure socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Holds one of the three STATE_ values and changes only through setState, so every change
	 * reaches the handler.
	 */
	private int mState = STATE_NONE;
	private String mDeviceName;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		getStateAndSendBack();
	}

	/**
	 * Reports the current state (MESSAGE_STATE_CHANGE, arg1 the state), with the device name
	 * while connected.
	 */
	public synchronized void getStateAndSendBack() {
		// arg2 is unused and set to -1. The name Bundle is attached only in STATE_CONNECTED, so a
		// client gets no name with STATE_NONE or STATE_CONNECTING.
		Message msg = mHandler.obtainMessage(MyService.MESSAGE_STATE_CHANGE, mState, -1);
		if (mState == STATE_CONNECTED) {
			Bundle b = new Bundle();
			b.putString(MyService.DEVICE_NAME, mDeviceName);
			msg.setData(b);
		}
		mHandler.sendMessage(msg);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Closing the old sockets ends a pending connect or a live link. Because the fields are
		// cleared, ended drops those threads' failures.
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		// The state is set after start, but the new thread's connected or ended call needs this
		// lock, so it cannot report before STATE_CONNECTING does.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The field is cleared rather than cancelled, since the socket now belongs to the
		// ConnectedThread.
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		mDeviceName = device.getName();
		// Clients get the name in its own message before the STATE_CONNECTED report, which carries
		// it again.
		Message msg = mHandler.obtainMessage(MyService.MESSAGE_DEVICE_NAME);
		Bundle b = new Bundle();
		b.putString(MyService.DEVICE_NAME, mDeviceName);
		msg.setData(b);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	// Closes the sockets. The threads are forgotten first, so they report no failure or loss.
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Writes to the connection; does nothing while not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			// Only the thread is read under the lock and its write runs outside, so a slow socket
			// write does not hold up connect, stop or the threads' reports.
			r = mConnectedThread;
		}
		r.write(out);
	}

	// A failed connect (16) or a dropped connection (9), unless the thread was cancelled meanwhile.
	private synchronized void ended(Thread thread, int what) {
		// A thread that connect or stop already replaced or cleared finds neither field pointing
		// at it, so its late failure stays silent.
		if (thread != mConnectThread && thread != mConnectedThread)
			return;
		mConnectThread = null;
		mConnectedThread = null;
		mHandler.obtainMessage(what).sendToTarget();
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket socket = null;
			try {
				// If creating the socket fails, mmSocket stays null; connect in run then throws,
				// which is caught and reported as unable to connect.
				socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
			}
			mmSocket = socket;
		}

		@Override
		public void run() {
			try {
				mmSocket.connect();
			} catch (Exception e) {
				cancel();
				ended(this, MyService.MESSAGE_UNABLE_TO_CONNECT);
				return;
			}
			synchronized (BluetoothService.this) {
				// connect or stop may have replaced this thread while connect blocked. In that
				// case the freshly opened socket is closed instead of kept.
				if (mConnectThread != this) {
					cancel();
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				// MyService uses nothing the peer sends; reading only tells when the link drops.
				while (mmInStream.read(buffer) >= 0) {
				}
			} catch (Exception e) {
			}
			// The loop ends on -1 at end of stream or on an exception from a closed socket. If
			// cancelThreads closed the socket, ended ignores the report.
			cancel();
			ended(this, MyService.MESSAGE_DISCONNECTED);
		}

		void write(byte[] buffer) {
			try {
				// Flushing sends each state at once. Write errors are swallowed; it is the reading
				// loop that notices a dead link.
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
