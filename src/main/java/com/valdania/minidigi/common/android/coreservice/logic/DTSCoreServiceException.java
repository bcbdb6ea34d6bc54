package com.valdania.minidigi.common.android.coreservice.logic;

/** 例外.
 * BLE-IFコアサービスにより発生した例外標準の例外の後継
 */
public class DTSCoreServiceException extends Exception {
	
	private static final long serialVersionUID = 3579897937689807090L;

	/**
	 * コンストラクタ
	 */
	public DTSCoreServiceException() {
	}

	/**
	 * コンストラクタ
	 * @param msg
	 */
	public DTSCoreServiceException(String msg) {
		super(msg);
	}

	/**
	 * コンストラクタ
	 * @param msg
	 * @param cause
	 */
	public DTSCoreServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * コンストラクタ
	 * @param cause
	 */
	public DTSCoreServiceException(Throwable cause) {
		super(cause);
	}
}
