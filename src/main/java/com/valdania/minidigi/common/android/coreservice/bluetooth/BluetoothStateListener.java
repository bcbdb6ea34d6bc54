package com.valdania.minidigi.common.android.coreservice.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Told of each change of BluetoothHelper's connection status.
 */
public interface BluetoothStateListener {
	/** status 3 */
	public void onDeviceConnecting();
	/** status 4 */
	public void onDeviceConnected(BluetoothDevice connectedDevice);
	/** status 5 */
	public void onConnectionFailed();
	/** status 6 */
	public void onConnectionLost();
	/** status 0 */
	public void onConectionNone();
}
