/*
 * Builds outgoing frames, and finds and unpacks incoming frames in a byte buffer. A frame is STX,
 * a 2-byte length, a 2-byte check word that adds to the length to give 0x10000, a 2-byte field
 * written as the sequence number and read back as the command number, a 4-byte serial number, a
 * 2-byte control ID, up to 256 data bytes, a BCC byte and ETX. That is 15 bytes plus the data.
 * createFrame writes this layout using getBCC, and analysisRcvFrame uses getFrameStartPos to
 * locate the first valid frame before reading its fields into an RcvFrame.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.BytesUtil;
import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.HexUtil;

import java.util.HashMap;

/**
 * フレーム管理クラス
 *
 */
public class FrameManager {

    private static final byte FRAME_STX = 0x2;
    private static final byte FRAME_ETX = 0x3;
    private static final int FRAME_DAT_MAX_SIZE = 256;
    /**
     * Overhead of a frame with no data.
     */
    private static final int FRAME_MIN_SIZE = 15;
    /**
     * 15 bytes of overhead plus the 256-byte data maximum.
     */
    private static final int FRAME_MAX_SIZE = 271;
    private static final String FRAME_ATTR_POS = "frame_attr_pos";
    private static final String FRAME_ATTR_SIZE = "frame_attr_size";
    private static final String FRAME_ATTR_DATA_SIZE = "frame_attr_data_size";

    public static final int CONTROL_ID_SEND = 0x5;
    public static final int CONTROL_ID_RECEIVE = 0x6;
    public static final int CONTROL_ID_EVENT_SEND = 0xD; // イベント通知実装

    /**
     * フレームの生成
     *
     * @param data
     *            データ
     * @param seq
     *            シーケンス番号
     * @param serialNo
     *            シリアルNo
     * @param controlID
     *            制御ID
     * @return フレーム
     */
    public static byte[] createFrame(byte[] data, int seq, long serialNo, int controlID) {

        byte[] result = null;

        int segStartPos, segPos, bccStartPos, bccEndPos, etxPos;

        segStartPos = 1;
        segPos = segStartPos;

        // フレームサイズ計算
        int frameSize = 1 + 2 + 2 + 2 + 4 + 2 + data.length + 1 + 1;

        result = new byte[frameSize];

        // STX
        result[0] = FRAME_STX;

        // フレーム長(シーケンス番号・シリアルNo・制御ID・データ・BCC)
        int dataSize = 2 + 4 + 2 + data.length + 1;
        BytesUtil.bytesCopy(HexUtil.intToBytes(dataSize, 2), result, segPos);
        segPos += 2;

        // フレームcdg
        int frameCdg = 0x10000 - dataSize;
        BytesUtil.bytesCopy(HexUtil.intToBytes(frameCdg, 2), result, segPos);
        segPos += 2;

        // シーケンス番号
        BytesUtil.bytesCopy(HexUtil.intToBytes(seq, 2), result, segPos);
        segPos += 2;

        // シリアルNo
        BytesUtil.bytesCopy(HexUtil.longToBytes(serialNo, 4), result, segPos);
        segPos += 4;

        // 制御ID
        BytesUtil.bytesCopy(HexUtil.intToBytes(controlID, 2), result, segPos);
        segPos += 2;

        // データ
        BytesUtil.bytesCopy(data, result, segPos);
        segPos += data.length;

        // BCC
        bccStartPos = segStartPos;
        bccEndPos = segPos;
        // The checksum covers the length field through the last data byte; STX is left out.
        byte[] tmpBccData = BytesUtil.subBytes(result, bccStartPos, bccEndPos - bccStartPos);
        byte[] bccData = getBCC(tmpBccData);
        BytesUtil.bytesCopy(bccData, result, segPos);
        segPos += 1;

        // ETX
        etxPos = segPos;
        result[etxPos] = FRAME_ETX;
        segPos += 1;


        return result;
    }

    /**
     * フレームの解析
     *
     * @param frame
     *            フレーム(STX、ETX含む)
     * @return 解析結果
     */
    public static AnalysisResult analysisRcvFrame(byte[] frame) {

        AnalysisResult anlyResult = new AnalysisResult();

        HashMap<String, Integer> frameAttrs = new HashMap<String, Integer>();

        int result = getFrameStartPos(frame, frameAttrs);
        int framePos = 0;
        int frameSize = 0;
        int frameDataSize = 0;

        // フレーム属性
        if (frameAttrs.containsKey(FRAME_ATTR_POS)) {
            // Attributes are missing when no candidate was stored, so position, size and data size
            // then stay 0.
            framePos = frameAttrs.get(FRAME_ATTR_POS);
        }
        if (frameAttrs.containsKey(FRAME_ATTR_SIZE)) {
            frameSize = frameAttrs.get(FRAME_ATTR_SIZE);
        }
        if (frameAttrs.containsKey(FRAME_ATTR_DATA_SIZE)) {
            frameDataSize = frameAttrs.get(FRAME_ATTR_DATA_SIZE);
        }

        // Result 1 (incomplete): position reports where the stored partial candidate starts, or 0
        // when none was stored.
        if (result == 1) {

            anlyResult.setPosition(framePos);

        } else if (result == 0) {

            // More bytes follow this frame, so the result becomes 2 and position points just past
            // it; for example, 50 bytes with a 36-byte frame at 0 give position 36.
            if (frame.length - framePos > frameSize) {
                result = 2;
                anlyResult.setPosition(framePos + frameSize);
            }

            int tmpStartPos = framePos;
            // STX・フレーム長・フレームcdg
            tmpStartPos += 5;
            // コマンド番号
            byte[] bfrAnlysCommand = BytesUtil.subBytes(frame, tmpStartPos, 2);
            int commandNo = HexUtil.bytesToInt(bfrAnlysCommand);
            tmpStartPos += 2;
            // シリアルNo
            byte[] bfrAnlysSerialNo = BytesUtil.subBytes(frame, tmpStartPos, 4);
            long serialNo = HexUtil.byteToLong(bfrAnlysSerialNo);
            tmpStartPos += 4;
            // 制御ID
            int controlId = frame[tmpStartPos] * 0x100 + frame[tmpStartPos + 1];
            tmpStartPos += 2;
            // データ
            byte[] data = BytesUtil.subBytes(frame, tmpStartPos, frameDataSize);

            RcvFrame rcvFrame = new RcvFrame();
            rcvFrame.setCommandNo(commandNo);
            rcvFrame.setSerialNo(serialNo);
            rcvFrame.setControlId(controlId);
            rcvFrame.setData(data);

            anlyResult.setFrame(rcvFrame);

        }

        anlyResult.setResult(result);

        return anlyResult;
    }

    /**
     * フレームの開始バイト位置取得
     *
     * @param frame
     *            フレーム(STX、ETX含む)
     * @param frameAtts
     *            フレーム属性
     * @return 解析結果
     */
    private static int getFrameStartPos(byte[] frame, HashMap<String, Integer> frameAtts) {

        int result = 0;

        byte[] pframe = null;
        int pFramePos = 0;
        int pFrameDataSize = 0;
        int pFrameSize = 0;

        // Null input returns 3 and leaves the attribute map empty.
        if (frame == null) {
            return 3;
        } else {
            // 受信フレーム長
            int rcvFrameLen = frame.length;
            // 受信フレームインデックス
            int rcvIndex = 0;
            // 受信フレーム終端位置
            int rcvEndPos = rcvFrameLen - 1;

            // Each pass tests one candidate STX. rcvIndex is where the search starts and
            // rcvFrameLen is the byte count from there to the end; any failed check below loops
            // back here.
            while (true) {

                // 受信フレームが空の場合
                if (rcvFrameLen == 0) {
                    result = 3;
                    break;
                }

                // 前回の候補が不正だった場合、次のバイトから探す
                if (pframe != null) {
                    // Steps one byte past the rejected candidate's STX so that the same STX is not
                    // found again.
                    rcvIndex++;
                    rcvFrameLen--;
                }

                // ****************************
                // 開始バイト位置
                // ****************************
                int stxPos;
                for (stxPos = rcvIndex; stxPos <= rcvEndPos && frame[stxPos] != FRAME_STX; stxPos++) {
                }

                // 開始バイトが見当たらない場合
                if (stxPos > rcvEndPos) {
                    pframe = null;
                    result = 3;
                    break;
                }

                // For example, 40 bytes with STX at 3 give rcvIndex 3 and rcvFrameLen 37.
                rcvFrameLen -= stxPos - rcvIndex;
                rcvIndex = stxPos;

                // 受信フレームが小さいサイズの場合
                if (rcvFrameLen < FRAME_MIN_SIZE) {
                    // Fewer than 15 bytes from STX cannot hold a whole frame, so 1 (incomplete) is
                    // reported.
                    result = 1;
                    break;
                }

                pframe = BytesUtil.subBytes(frame, rcvIndex, rcvFrameLen);
                pFramePos = rcvIndex;

                // フレーム長とフレームCDGの整合チェック
                byte checkData = (byte) (pframe[1] * 0x100 + pframe[2] + pframe[3] * 0x100 + pframe[4]);
                // フレームCDGデータ正常
                if (checkData == 0) {
                    byte[] byteFrameDataSize = BytesUtil.subBytes(pframe, 1, 2);
                    int frameDataSize = HexUtil.bytesToInt(byteFrameDataSize);
                    // シーケンス番号(2Byte)シリアルNo(4Byte)制御ID(2Byte)BCC(1Byte)以上はあるはず
                    if (frameDataSize >= 9) {
                        // データサイズ
                        pFrameDataSize = frameDataSize - 9;
                        // フレームサイズ
                        pFrameSize = pFrameDataSize + FRAME_MIN_SIZE;
                        // フレームサイズ正常
                        if (pFrameSize <= FRAME_MAX_SIZE) {
                            // フレームサイズが受信フレームの残りより大きい場合
                            if (pFrameSize > rcvFrameLen) {
                                // A header that passes the checks but whose frame runs past the
                                // received bytes reports 1 and stops the search.
                                result = 1;
                                break;
                            }
                            // フレーム終了データ正常
                            if (pframe[pFrameSize - 1] == FRAME_ETX) {
                                // BCC計算
                                byte sum = (byte) 0;
                                // Sums the length field through BCC in wrapping byte arithmetic; a
                                // correct BCC makes the total 0.
                                for (int i = 1; i < pFrameSize - 1; i++) {
                                    sum += pframe[i];
                                }
                                // BCC正常
                                if (sum == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Stored whenever pframe still holds a candidate; a search that ran out of STX bytes has
        // cleared it, so nothing is stored.
        if (pframe != null) {
            // フレーム属性をセット
            frameAtts.put(FRAME_ATTR_POS, pFramePos);
            frameAtts.put(FRAME_ATTR_SIZE, pFrameSize);
            frameAtts.put(FRAME_ATTR_DATA_SIZE, pFrameDataSize);
        }

        return result;
    }

    /**
     * BCC計算
     *
     * @param frame
     * @return bcc計算結果バイト配列
     */
    private static byte[] getBCC(byte[] frame) {
        byte[] bcc = null;
        // Adds unsigned byte values modulo 256 and returns 256 minus the sum, so the covered bytes
        // plus BCC total 0 mod 256; for example, a sum of 0xE3 gives 0x1D.
        int bccValue = 0;
        for (byte b : frame) {
            bccValue += HexUtil.byteToInt(b);
            if (bccValue >= 256) {
                bccValue -= 256;
            }
        }
        bccValue = 256 - bccValue;

        bcc = HexUtil.intToBytes(bccValue, 1);

        return bcc;
    }

}
