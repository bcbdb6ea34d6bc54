/*
 * Drives the default Bluetooth adapter and one RFCOMM link to a device over the Serial Port
 * Profile UUID. connect sets status 3 and starts a LinkThread, which opens the link, stores the
 * socket under the helper's lock, sets status 4 and then feeds each read to the current receive
 * listener; write and disConnect use that stored socket. Every status change goes through
 * setState, which logs it and calls the matching state listener method. disConnect and LinkThread
 * both take the socket under the same lock, so only one of them reports the end: 0 from
 * disConnect, 6 from the thread.
 */
package com.valdania.minidigi.common.android.coreservice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The default Bluetooth adapter and a classic RFCOMM serial-port link to one device. Connection
 * status: 0 none, 3 connecting, 4 connected, 5 connection failed, 6 connection lost; each change
 * is told to the state listener.
 */
public class BluetoothHelper {

	private static final DTSLogger LOG = DTSLogger.getLogger(BluetoothHelper.class);
	/** Serial Port Profile */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 3;
	private static final int STATE_CONNECTED = 4;
	private static final int STATE_CONNECTION_FAILED = 5;
	private static final int STATE_CONNECTION_LOST = 6;

	private volatile int state = STATE_NONE;
	private BluetoothStateListener stateListener;
	private volatile BluetoothRcvListener rcvListener;
	/** The open link; null while there is none. */
	private BluetoothSocket socket;

	public void setBluetoothStateListener(BluetoothStateListener listener) {
		stateListener = listener;
	}

	public void setBluetoothRcvListener(BluetoothRcvListener listener) {
		rcvListener = listener;
	}

	public void removeBluetoothRcvListener() {
		rcvListener = null;
	}

	public void write(byte[] out) {
		try {
			socket.getOutputStream().write(out);
		} catch (IOException e) {
			LOG.error("BluetoothHelper write failed", e);
		}
	}

	public boolean isBluetoothOpened() {
		return adapter().isEnabled();
	}

	public boolean openBluetooth() {
		return adapter().enable();
	}

	public void doDiscovery() {
		if (adapter().isDiscovering()) {
			adapter().cancelDiscovery();
		}
		adapter().startDiscovery();
	}

	public boolean stopDiscovery() {
		return adapter().cancelDiscovery();
	}

	public ArrayList<BluetoothDevice> getBondedDevices() {
		return new ArrayList<BluetoothDevice>(adapter().getBondedDevices());
	}

	public int getConnectStatus() {
		return state;
	}

	/**
	 * Returns at once; the link is made, and then read, on a thread of its own.
	 */
	public void connect(String address) {
		BluetoothDevice device = adapter().getRemoteDevice(address);
		// Status 3 is set before the thread starts, so listeners see connecting ahead of the
		// connected or failed status that thread reports.
		setState(STATE_CONNECTING, null);
		new LinkThread(device).start();
	}

	/**
	 * Closes the link; the status goes to 0, not to lost.
	 */
	public void disConnect() {
		BluetoothSocket linkSocket;
		// Taking and clearing the socket under the lock lets LinkThread find afterwards that the
		// socket is no longer its own, so it stays silent instead of also reporting the link as
		// lost.
		synchronized (this) {
			linkSocket = socket;
			socket = null;
		}
		setState(STATE_NONE, null);
		close(linkSocket);
	}

	private BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	private void close(BluetoothSocket linkSocket) {
		if (linkSocket != null) {
			try {
				linkSocket.close();
			} catch (IOException e) {
				LOG.error("BluetoothHelper close failed", e);
			}
		}
	}

	private void setState(int newState, BluetoothDevice device) {
		LOG.info("BluetoothHelper status " + state + " -> " + newState);
		state = newState;
		if (stateListener == null) {
			return;
		}
		switch (newState) {
			case STATE_CONNECTING:
				stateListener.onDeviceConnecting();
				break;
			case STATE_CONNECTED:
				stateListener.onDeviceConnected(device);
				break;
			case STATE_CONNECTION_FAILED:
				stateListener.onConnectionFailed();
				break;
			case STATE_CONNECTION_LOST:
				stateListener.onConnectionLost();
				break;
			default:
				stateListener.onConectionNone();
				break;
		}
	}

	/**
	 * Connects, then hands what the link reads to the receive listener until the link ends.
	 */
	private class LinkThread extends Thread {

		private final BluetoothDevice device;

		LinkThread(BluetoothDevice device) {
			this.device = device;
			setName("BluetoothLinkThread");
		}

		@Override
		public void run() {
			BluetoothSocket linkSocket = null;
			InputStream in;
			try {
				// A running discovery scan is stopped before connecting, since discovery slows a
				// connection attempt.
				adapter().cancelDiscovery();
				linkSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				linkSocket.connect();
				in = linkSocket.getInputStream();
			} catch (IOException e) {
				LOG.error("BluetoothHelper connect failed", e);
				// linkSocket is still null if creating the socket threw; close skips null.
				close(linkSocket);
				setState(STATE_CONNECTION_FAILED, null);
				return;
			}
			synchronized (BluetoothHelper.this) {
				socket = linkSocket;
			}
			setState(STATE_CONNECTED, device);

			byte[] buffer = new byte[1024];
			try {
				int length;
				// read returns -1 at the end of the stream, which ends the loop; zero-length reads
				// are not passed on. The same 1024-byte buffer is reused for every read, so a
				// listener must copy what it keeps.
				while ((length = in.read(buffer)) >= 0) {
					// The listener is read once into a local, so a concurrent
					// removeBluetoothRcvListener cannot null it between the check and the call.
					BluetoothRcvListener listener = rcvListener;
					if (listener != null && length > 0) {
						listener.onRecive(buffer, length);
					}
				}
			} catch (IOException e) {
				LOG.info("BluetoothHelper link read ended: " + e.getMessage());
			}
			// The link ended without disConnect: it is lost.
			boolean lost;
			synchronized (BluetoothHelper.this) {
				// If disConnect ran first, socket is null or already a later link's socket, so
				// this thread reports nothing; only when it still holds its own socket does it
				// close the link and report 6.
				lost = socket == linkSocket;
				if (lost) {
					socket = null;
				}
			}
			if (lost) {
				close(linkSocket);
				setState(STATE_CONNECTION_LOST, null);
			}
		}
	}
}
