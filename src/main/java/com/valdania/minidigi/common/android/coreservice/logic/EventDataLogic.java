/*
 * Sends a 19-byte GPS record to the connected device as an event notification, and hands out the
 * event frames that EventDataRcvListener has gathered. sendEventData checks the input and the
 * Bluetooth state. sendEventDataCommand then puts command number 0x624 in front of the record, and
 * sendEventDataThread sends the frame three times from a background thread. Status codes are 1 for
 * done, 2 for a bad parameter (sendEventData only) and 3 when the Bluetooth connection status is
 * anything but 4. getEventData writes its code into the result set under COMMAND_IF_STATUS instead
 * of returning it.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.BytesUtil;
import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.HexUtil;
import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;

/**
 * イベントデータ受信ロジッククラス
 *
 */
public class EventDataLogic {
    private static final DTSLogger LOG = DTSLogger.getLogger(EventDataLogic.class);
    /** イベント通知送信回数 **/
    private static final int GPS_DATA_SEND_COUNT = 3;
    /** GPSデータ長 **/
    private static final int GPS_DATA_SIZE = 19;
    /** イベント通知コマンド番号 **/
    private static final int COMMAND_NO_EVENT_SEND = 0x624;


    /**
     * イベント通知送信処理
     *
     * @param value
     *            GPSデータ
     */
    public int sendEventData(byte[] value) throws DTSCoreServiceException {

        // -------------------------------------------------------
        // GPSデータ仕様書
        // GPSデータ(19byte)のみ対応とする。
        // -------------------------------------------------------

        int sendStatus;

        // A null array or any length other than 19 gets status 2 before the connection is checked,
        // so an 18-byte or 20-byte array never reaches the device.
        if (value != null && value.length == GPS_DATA_SIZE) {
            // パラメータチェック

            // BLUETOOTH接続状況チェック
            if (DTSBluetooth.getInstance().getConnectionStatus() != 4) {
                // -------------------------------------------------------
                // BLUETOOTH未接続の場合、COMMAND_IF_CONNECTION_ERRORをセットする。
                // -------------------------------------------------------
                LOG.error("sendEventData: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
                sendStatus = 3;
            } else {
                // -------------------------------------------------------
                // イベント通知送信処理を行う。
                // -------------------------------------------------------
                sendEventDataCommand(value);
                // Status 1 only means the send thread was started; the three sends run later on
                // their own thread.
                sendStatus = 1;
            }

        } else {
            // -------------------------------------------------------
            // パラメータエラーの場合、COMMAND_IF_PARAM_ERRORをセットする。
            // -------------------------------------------------------
            LOG.error("sendEventData: value is COMMAND_IF_PARAM_ERROR");
            sendStatus = 2;
        }

        return sendStatus;

    }

    /**
     * イベント受信情報取得
     *
     * @param result
     *            結果セット
     */
    public void getEventData(DTSResultSet result) throws DTSCoreServiceException {

        if (DTSBluetooth.getInstance().getConnectionStatus() != 4) {
            // -------------------------------------------------------
            // BLUETOOTH未接続の場合、COMMAND_IF_CONNECTION_ERRORをセットする。
            // -------------------------------------------------------
            LOG.error("getEventData: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
            result.putInt("COMMAND_IF_STATUS", 3);
        } else {

            // A fresh listener is enough because the buffers it reads are static, filled by the
            // listener that EventDataRcvService registers; reading them also clears what was
            // returned.
            EventDataRcvListener eventQueueListener = new EventDataRcvListener();
            eventQueueListener.getEventData4Buf(result);
            // Set only after the buffers are read; if reading throws, the exception leaves the
            // method and no status is written.
            result.putInt("COMMAND_IF_STATUS", 1);
        }

    }

    /**
     * イベント通知
     *
     * @param value
     *            GPSデータ
     */
    @SuppressWarnings("unused")
    private void sendEventDataCommand(byte[] value) throws DTSCoreServiceException {
        // Payload is the 2-byte command number 0x624 followed by the 19 GPS bytes, which fills the
        // 21-byte array exactly (2 + 19 = 21).
        int index = 0;
        byte[] data = new byte[21];

        // コマンド番号
        BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_EVENT_SEND, 2), data, index);
        index += 2;

        // GPSデータ
        BytesUtil.bytesCopy(value, data, index);

        final RcvFrame frm = new RcvFrame();
        frm.setData(data);
        frm.setControlId(FrameManager.CONTROL_ID_EVENT_SEND);

        // The sends run on the new thread, so only a failure to start that thread can reach this
        // catch; it is rethrown as DTSCoreServiceException.
        try {
            sendEventDataThread(frm);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /**
     * イベント通知送信Thread
     *
     * @param frm
     */
    private void sendEventDataThread(final RcvFrame frm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LOG.info("sendEventDataThread begin");
                // Sends the same frame object GPS_DATA_SEND_COUNT (3) times, 100 ms apart, without
                // waiting for replies; an interrupted sleep is logged and the next send still
                // follows.
                for (int i = 0; i < GPS_DATA_SEND_COUNT; i++) {
                    DTSCommunication.getInstance().sendDataNoneBlock(frm, true);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                    }
                }
            }
        }).start();
    }
}
