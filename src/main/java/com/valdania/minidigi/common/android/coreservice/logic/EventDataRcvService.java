/*
 * Watches the Bluetooth link through the arrival of event frames and reconnects when they stop.
 * start() ends any previous watch thread and launches an EventDataRcvThread tagged with a
 * millisecond timestamp. The static time field holds the tag of the current watch, and a thread
 * whose tag no longer matches ends itself. The thread registers an EventDataRcvListener, whose
 * frames stamp the thread's receive time, and reads the reconnect wait from the device. It then
 * keeps sleeping that long; if no frame arrived meanwhile, it disconnects and retries the
 * connection for up to a minute. The watch ends when it is replaced, exited, or flagged for
 * disconnect, or when reconnecting fails.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import android.os.Environment;

import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.BytesUtil;
import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.HexUtil;
import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.bluetooth.BluetoothHelper;
import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;
import com.valdania.minidigi.common.android.coreservice.common.IniReader;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * イベント通知受信処理サービスクラス
 *
 */
public class EventDataRcvService {
    /** INSTANCE **/
    private static EventDataRcvService mInstance = new EventDataRcvService();

    private static final DTSLogger LOG = DTSLogger.getLogger(EventDataRcvService.class);

    /**
     * Each new watch thread replaces this when it registers; exit() removes whichever listener is
     * stored here at that moment.
     */
    private static EventDataRcvListener listener;

    /**
     * The current watch thread; EventDataRcvListener stamps each event frame's receive time on it
     * through this static field.
     */
    public static EventDataRcvThread thread;

    /**
     * 再接続待ち時間のリソースID
     */
    private static final int BTH_SET_RECONNT_TIME = 44018;
    /**
     * Fallback wait in seconds, i.e. a 5000 ms sleep.
     */
    private static final int BTH_SET_DEFAULT_TIME = 5;
    /**
     * Written by the read-resource reply callback and read once the wait in readResoureCommand
     * ends.
     */
    static DTSResultSet result = null;

    private static final int COMMAND_NO_READ_RESOURCE = 0x224;

    /**
     * The settings file is looked up under this external-storage folder; run() reads the device
     * address from its BluetoothSetting section.
     */
    static final String mainFilePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/MiniDigiCoreService/BluetoothInfo";

    static final String bluetoothSettingFile = "BluetoothSettingFile.ini";

    /**
     * Tag of the current watch thread; each thread compares it with its own id to notice that it
     * has been replaced.
     */
    private static volatile String time = null;

    private DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * コンストラクタ
     */
    private EventDataRcvService() {
        // do nothing
    }

    /**
     *
     * @return EventDataRcvService インスタンス
     */
    public static EventDataRcvService getInstance() {
        return mInstance;
    }

    /**
     * Synchronized so that concurrent starts on this instance do not interleave stop, retag and
     * launch. The pause of at least one second also gives consecutive starts different millisecond
     * tags, so a replaced thread sees a mismatch.
     */
    public synchronized void start() {
        LOG.info("start EventDataRcvService");

        if (thread != null) {
            // exit() interrupts the old thread and unregisters the stored listener; the new tag
            // set below also stops that thread at its next check if it was not sleeping.
            thread.exit();
            thread = null;
        }
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            LOG.error("イベント受信Thread起動失敗", e);
        }
        time = format.format(new Date());
        thread = new EventDataRcvThread(time);
        thread.start();

    }

    static class EventDataRcvThread extends Thread {
        private static final String THREAD_NAME = "EventDataRcvThread";
        private volatile boolean isExit;
        /**
         * Stamped by EventDataRcvListener; null until the first event frame arrives after this
         * thread starts.
         */
        private volatile String eventDataRcvTime = null;
        private String id;
        /**
         * When another part of the program sets this, the loop ends at its next check instead of
         * reconnecting, and the reconnect retries stop.
         */
        public volatile boolean isDisConnectDeviceCalled = false;

        public EventDataRcvThread(String id) {
            setName(THREAD_NAME);
            this.id = id;
        }

        @Override
        public void run() {
            LOG.info("BEGIN EventDataRcvThread");
            registerRcvFrameListener();
            int resoureValue = 0;
            try {
                // Read once per thread. If the link is down, this returns 0 and every wait uses
                // the 5 s default; a failed read also leaves 0.
                resoureValue = readResoureCommand(BTH_SET_RECONNT_TIME);
            } catch (DTSCoreServiceException e) {
                e.printStackTrace();
            }
            while (!isExit) {
                // Snapshot taken before the sleep; comparing it afterwards shows whether any frame
                // arrived during the wait.
                String rcvTimeBeforeWait = eventDataRcvTime;
                // Until the first frame is stamped, the loop repeats at once without sleeping; if
                // the tag no longer matches or a disconnect was requested, the thread returns
                // instead.
                if (eventDataRcvTime == null || !time.equals(id) || isDisConnectDeviceCalled) {
                    if (time.equals(id) && !isDisConnectDeviceCalled) {
                        continue;
                    }
                    return;
                }
                try {
                    // For example, a resource value of 10 gives a 10000 ms wait, while 0 or less
                    // falls back to 5000 ms.
                    if (resoureValue > 0) {
                        // 秒をミリ秒に換算
                        Thread.sleep(resoureValue * 1000);
                    } else {
                        Thread.sleep(BTH_SET_DEFAULT_TIME * 1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Only exit() interrupts this wait: the watch has been replaced and ends here.
                    return;
                }
                // An unchanged stamp means no event frame arrived during the whole wait, so the
                // link is rebuilt. Tag and disconnect flag are checked again because both can
                // change during the sleep.
                if (rcvTimeBeforeWait != null && rcvTimeBeforeWait.equals(eventDataRcvTime) && time.equals(id) && !isDisConnectDeviceCalled) {
                    // 接続処理開始時間
                    Date startTime = new Date();
                    try {
                        DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
                        BluetoothHelper bluetoothHelper = dtsBluetooth.mBluetoothHelper;
                        if (bluetoothHelper == null) {
                            bluetoothHelper = new BluetoothHelper();
                        }
                        // DisConnect
                        LOG.info("DisConnect BlueTooth Start!");
                        dtsBluetooth.disConnect();
                        LOG.info("DisConnect BlueTooth END!");
                        Thread.sleep(4000);

                        // bluetooth接続先
                        IniReader reader = new IniReader(mainFilePath + File.separator + bluetoothSettingFile);
                        String deviceAddress = reader.getStrValue("BluetoothSetting",
                                "deviceAddress", null);

                        if (!bluetoothHelper.isBluetoothOpened()) {
                            dtsBluetooth.openBluetoolth();
                        }
                        Date endTime = new Date();
                        // ReConnect 1min

                        LOG.info("1 Min ReConnect BlueTooth Start!");
                        // Retries while the status is not 4, less than 60000 ms have passed since
                        // startTime and no disconnect was requested. startTime was taken before
                        // the disconnect, so the 4 s pause counts against the minute.
                        while (dtsBluetooth.getConnectionStatus() != 4
                                && endTime.getTime() - startTime.getTime() <= 60000 && !isDisConnectDeviceCalled) {
                            LOG.info("Start ReConnect BlueTooth!");
                            dtsBluetooth.connectDevice(deviceAddress);
                            LOG.info("END ReConnect BlueTooth!");
                            Thread.sleep(1000);
                            // After each connect attempt, polls once per second until the status
                            // is 5 or the minute is up, then returns to the status-4 check above.
                            while (dtsBluetooth.getConnectionStatus() != 5
                                    && endTime.getTime() - startTime.getTime() <= 60000) {
                                Thread.sleep(1000);
                                endTime = new Date();
                            }
                            endTime = new Date();
                        }
                        LOG.info("1 Min ReConnect BlueTooth END!");
                        // Reconnected, so watching resumes; any other outcome falls through to the
                        // return below and ends the thread.
                        if (dtsBluetooth.getConnectionStatus() == 4) {
                            continue;
                        }
                    } catch (DTSCoreServiceException e) {
                        LOG.error("DTSBluetooth disConnect Exception", e);
                        continue;
                    } catch (IOException e) {
                        LOG.error("DTSBluetooth reConnect IOException", e);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                } else {
                    // A frame arrived during the wait, so watching continues while this thread is
                    // current and no disconnect was requested.
                    if (time.equals(id) && !isDisConnectDeviceCalled) {
                        continue;
                    }
                    return;
                }

                return;
            }
            LOG.info("END EventDataRcvThread");
        }

        /**
         * 受信リスナーを登録します。
         *
         */
        private void registerRcvFrameListener() {
            listener = new EventDataRcvListener();
            DTSCommunication.getInstance().addRcvFrameListener(listener);
        }

        /**
         * スレッド終了
         */
        public void exit() {
            LOG.info("EXIT EventDataRcvThread");
            // Interrupting first cuts short a sleep in run(); isExit still stops a thread that was
            // between sleeps.
            interrupt();
            DTSCommunication.getInstance().removeRcvFrameListener(listener);
            isExit = true;
        }

        public String getEventDataRcvTime() {
            return eventDataRcvTime;
        }

        public void setEventDataRcvTime(String eventDataRcvTime) {
            this.eventDataRcvTime = eventDataRcvTime;
        }

        /**
         * リソース値読込処理
         *
         */
        private int readResoureCommand(int resourceId) throws DTSCoreServiceException {
            // Returns 0 without sending anything when the connection status is not 4.
            int resourceValue = 0;
            int start = 0;
            if (DTSBluetooth.getInstance().getConnectionStatus() != 4) {
                return resourceValue;
            } else {
                // 応答待ち開始時間
                Date startTime = new Date();
                // Each read waits on its own flag, so a late reply to an earlier read cannot release it.
                final AtomicBoolean wating = new AtomicBoolean(true);
                // Request layout, 8 bytes: command 0x224, length 6 (the bytes that follow),
                // resource count 1, resource ID.
                byte[] data = new byte[8];
                // コマンド番号
                BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_READ_RESOURCE, 2), data,
                        start);
                start += 2;

                // 電文長
                BytesUtil.bytesCopy(HexUtil.intToBytes(6, 2), data, start);
                start += 2;

                // リソース数
                BytesUtil.bytesCopy(HexUtil.intToBytes(1, 2), data, start);
                start += 2;

                // リソースID
                BytesUtil.bytesCopy(HexUtil.intToBytes(resourceId, 2), data, start);

                RcvFrame frm = new RcvFrame();
                frm.setData(data);
                frm.setControlId(FrameManager.CONTROL_ID_SEND);
                // Both callbacks clear the flag: a reply stores the parsed response in the static
                // result, and a timeout leaves result as it was.
                DTSCommunication.getInstance().sendDataBlock(frm, new RcvFrameListener() {

                    @Override
                    public void onRecive(RcvFrame frame) {
                        CommandLogic cl = new CommandLogic();
                        byte[] data = frame.getData();
                        result = cl.analysisReadResourceResponseData(data);
                        wating.set(false);
                    }

                    @Override
                    public void onTimeOut() {
                        wating.set(false);
                    }
                });

                // Polls the flag without sleeping and stops waiting after 60000 ms if neither
                // callback has run.
                while (wating.get()) {
                    Date endTime = new Date();
                    if (endTime.getTime() - startTime.getTime() >= 60000) {
                        break;
                    }
                }
                // The value is looked up under "44018", the string form of BTH_SET_RECONNT_TIME,
                // the only id passed to this private method; when result is null the 5 s default
                // is returned.
                if (result != null) {
                    resourceValue = HexUtil.bytesToInt(result.getBytes(String
                            .valueOf(BTH_SET_RECONNT_TIME)));
                } else {
                    resourceValue = BTH_SET_DEFAULT_TIME;
                }
                return resourceValue;
            }
        }
    }

}
