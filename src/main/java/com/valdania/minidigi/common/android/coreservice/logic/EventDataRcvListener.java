/*
 * Collects event frames arriving from the device and keeps them in static buffers until
 * getEventData4Buf hands them out. onRecive handles only control ID 14 frames whose first two
 * bytes are 0x623 and skips repeats of a command number. Frames with sub-number 0xF901 go to a
 * single latest-value slot and all others to a queue bounded at 20. Each control-ID-14 frame that
 * is not dropped early also stamps the receive time on EventDataRcvService's watch thread. All
 * instances share the same static buffers.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import android.annotation.SuppressLint;

import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.BytesUtil;
import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.HexUtil;
import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * イベント通知受信リスナー
 *
 */
@SuppressLint("SimpleDateFormat")
public class EventDataRcvListener implements RcvFrameListener {
    private static final DTSLogger LOG = DTSLogger.getLogger(EventDataRcvListener.class);
    /** イベントデータバッファ: empty until the first 0xF901 frame **/
    static final AtomicReference<byte[]> eventBuffer = new AtomicReference<byte[]>();

    /** コマンド番号ごとの受信回数 **/
    private static final Map<String, Integer> commandNoBuf = new HashMap<String, Integer>();

    /** 違反イベント保存キュー **/
    private static final BlockingQueue<byte[]> rcvDataQueue = new LinkedBlockingQueue<byte[]>(20);

    private DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    @Override
    public void onRecive(RcvFrame frame) {
        int controlId = frame.getControlId();
        byte[] data = frame.getData();
        if (data != null) {
            switch (controlId) {
                case 14:
                    try {
                        // 受信データ
                        int start = 0;
                        byte[] bfrAnlys = BytesUtil.subBytes(data, start, 2);
                        int infoNo = HexUtil.bytesToInt(bfrAnlys);
                        if (infoNo == 0x623) {

                            String newCommandNo = String.valueOf(frame.getCommandNo());
                            // Command number 0 returns here, before the receive time is stamped,
                            // so such a frame does not count as traffic for the watch thread.
                            if (newCommandNo == null || "0".equals(newCommandNo)) {
                                return;
                            }
                            // 同一コマンド番号の再送分は処理しない
                            if (commandNoBuf.containsKey(newCommandNo)) {
                                int revCount = commandNoBuf.get(newCommandNo);
                                if (revCount >= 2) {
                                    commandNoBuf.remove(newCommandNo);
                                } else {
                                    commandNoBuf.put(newCommandNo, revCount + 1);
                                }
                            } else {
                                commandNoBuf.put(newCommandNo, 1);

                                start += 2;
                                bfrAnlys = BytesUtil.subBytes(data, start, 2);
                                int subInfoNo = HexUtil.bytesToInt(bfrAnlys);

                                start += 2;
                                // Byte 4 is read as a one-byte value. Anything above 0xFE drops
                                // the frame without stamping the receive time, but its command
                                // number stays recorded, so its repeats are still skipped.
                                byte[] bfrAnlysTime = BytesUtil.subBytes(data, start, 1);
                                int itime = HexUtil.bytesToInt(bfrAnlysTime);
                                if (itime > 0xfe) {
                                    return;
                                }

                                if (subInfoNo != 0xF901) {
                                    // offer fails only when 20 frames are queued; each failure
                                    // removes the oldest frame and the offer is retried until the
                                    // new one fits.
                                    while (!rcvDataQueue.offer(data))
                                        rcvDataQueue.poll();
                                } else {
                                    // Only the most recent 0xF901 frame is kept; a newer one
                                    // replaces an older one that was not yet read.
                                    eventBuffer.set(data);
                                }
                            }
                        }

                        Date now = new Date();
                        // Reached by every control-ID-14 frame that got this far, including other
                        // info numbers and skipped repeats, so all of them reset the watch
                        // thread's idle check.
                        EventDataRcvService.thread.setEventDataRcvTime(format.format(now));

                    } catch (Exception e) {
                        // Any failure while parsing or stamping is only logged, and the frame is
                        // dropped.
                        LOG.error(e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTimeOut() {
    }

    /**
     * Returns the latest 0xF901 frame as bytes and the queued frames as hex strings, oldest first;
     * what was returned is cleared afterwards so each event is returned once, while a frame that
     * arrives meanwhile stays for the next call. If putting fails, the exception is rethrown before
     * clearing, so nothing is lost.
     */
    public void getEventData4Buf(DTSResultSet result) throws DTSCoreServiceException {
        byte[] latest = eventBuffer.get();
        Object[] tmpRcvData = rcvDataQueue.toArray();
        try {
            if (latest != null) {
                result.putBytes("EVENT_DATAS", latest);
            }
            if (tmpRcvData.length > 0) {
                String[] strRcvData = new String[tmpRcvData.length];
                for (int i = 0; i < tmpRcvData.length; i++) {
                    strRcvData[i] = HexUtil.bytesToHexStr((byte[]) tmpRcvData[i]);
                }
                result.putStringArray("VIOLATE_EVENT_DATAS", strRcvData);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
        // The comparison is by reference, so only the exact array returned above is cleared.
        eventBuffer.compareAndSet(latest, null);
        // byte[] equality is identity, so removeAll removes exactly the snapshotted arrays; a
        // frame queued meanwhile stays even if its bytes are identical.
        rcvDataQueue.removeAll(Arrays.asList(tmpRcvData));

    }
}
