package com.valdania.minidigi.common.android.coreservice.bluetooth;

/**
 * Gets the bytes read from the link as they arrive.
 */
public interface BluetoothRcvListener {
	/**
	 * The first bytesLength bytes of bytes were read; the array is reused after the call returns.
	 */
	public void onRecive(byte[] bytes, int bytesLength);
}
