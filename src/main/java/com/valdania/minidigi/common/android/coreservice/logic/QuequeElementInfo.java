/*
 * Holds one queued frame together with its command number, send state, send time, a time string
 * and a receive listener; each field is set and read through plain accessors with no checks.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

/**
 * キュー項目情報クラス
 *
 */
public class QuequeElementInfo {
    private int commandNo;
    /**
     * A new element starts at 0, the STATUS_UNSEND value, because int fields default to 0.
     */
    private int frameStatus;
    private long sendTime;
    /**
     * Stored and returned by reference, so changes made through the array by either side are
     * visible to the other.
     */
    private byte[] frame;
    private RcvFrameListener rcvListener;
    /**
     * Separate from sendTime; nothing in this class keeps the two consistent.
     */
    private String time;
    /**
     * Values meant for frameStatus; setStatus accepts any int, so only callers keep the status
     * within 0 to 2.
     */
    public static final int STATUS_UNSEND = 0;
    public static final int STATUS_SENDED = 1;
    public static final int STATUS_RECEIVE_TIMEOUT = 2;

    /**
     * 受信リスナー取得メソッド
     *
     * @return 受信リスナー
     */
    public RcvFrameListener getRcvListener() {
        return rcvListener;
    }

    /**
     * 受信リスナーセットメソッド
     *
     * @param cb
     *            受信リスナー
     */
    public void setRcvListener(RcvFrameListener cb) {
        this.rcvListener = cb;
    }

    /**
     * ステータス取得メソッド
     *
     * @return ステータス
     */
    public int getStatus() {
        return this.frameStatus;
    }

    /**
     * ステータスセットメソッド
     *
     * @param status
     *            ステータス
     */
    public void setStatus(int status) {
        this.frameStatus = status;
    }

    /**
     * コマンド番号取得メソッド
     *
     * @return コマンド番号
     */
    public int getCommandNo() {
        return this.commandNo;
    }

    /**
     * コマンド番号セットメソッド
     *
     * @param commandNo
     *            コマンド番号
     */
    public void setCommandNo(int commandNo) {
        this.commandNo = commandNo;
    }

    /**
     * フレーム取得メソッド
     *
     * @return フレーム
     */
    public byte[] getFrame() {
        return this.frame;
    }

    /**
     * フレームセットメソッド
     *
     * @param frame
     *            フレーム
     */
    public void setFrame(byte[] frame) {
        this.frame = frame;
    }

    /**
     * 送信時間取得メソッド
     *
     * @return 送信時間
     */
    public long getSendTime() {
        return this.sendTime;
    }

    /**
     * 送信時間セットメソッド
     *
     * @param sendTime
     *            送信時間
     */
    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
