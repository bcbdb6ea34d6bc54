/*
 * Holds one received frame as plain mutable fields, set and read through paired accessors with no
 * checks or derived values.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

public class RcvFrame {
    private byte[] data;
    private int commandNo;
    private long serialNo;
    private int controlId;
    private String buf;
    /**
     * Stored apart from buf; setBuf does not update it, so callers set both.
     */
    private int bufLen;

    public byte[] getData() {
        return data;
    }
    /**
     * Keeps the caller's array reference, so later changes to that array show here.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
    public int getCommandNo() {
        return commandNo;
    }
    public void setCommandNo(int commandNo) {
        this.commandNo = commandNo;
    }
    public long getSerialNo() {
        return serialNo;
    }
    public void setSerialNo(long serialNo) {
        this.serialNo = serialNo;
    }
    public int getControlId() {
        return controlId;
    }
    public void setControlId(int controlId) {
        this.controlId = controlId;
    }
    public String getBuf() {
        return buf;
    }
    public void setBuf(String buf) {
        this.buf = buf;
    }
	public int getBufLen() {
		return bufLen;
	}
	public void setBufLen(int bufLen) {
		this.bufLen = bufLen;
	}
}
