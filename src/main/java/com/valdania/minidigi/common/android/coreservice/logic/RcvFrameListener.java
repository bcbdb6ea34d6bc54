/*
 * Callback pair: one hands over a received frame, the other signals a timeout.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

public interface RcvFrameListener {
	public void onRecive(RcvFrame frame);
	public void onTimeOut();
}
