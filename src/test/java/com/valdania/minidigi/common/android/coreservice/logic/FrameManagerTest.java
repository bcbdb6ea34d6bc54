/*
 * Tests FrameManager.createFrame and analysisRcvFrame with a fixed eight-byte payload. A built
 * frame is read back after noise, two frames in one chunk are taken in turn through the returned
 * position, cut frames give result 1, and frames with one flipped bit give result 3.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/**
 * The unit's frames: built, found in a chunk, joined across chunks, and refused when damaged.
 */
public class FrameManagerTest {

    private static final byte[] DATA = {0x02, 0x24, 0x00, 0x06, 0x00, 0x01, (byte) 0xAB, (byte) 0xF2};

    private static byte[] frame(int seq) {
        return FrameManager.createFrame(DATA, seq, 0x01020304L, FrameManager.CONTROL_ID_SEND);
    }

    private static byte[] join(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    public void builtFrameIsReadBackAfterLeadingNoise() {
        byte[] frame = frame(0x1234);
        // A frame is the data plus 15 bytes; the test fixes its first five bytes, requires the
        // bytes between the first and the last to sum to 0 modulo 256, and the last byte to be
        // 0x03.
        assertEquals(15 + DATA.length, frame.length);
        assertArrayEquals(new byte[] {0x02, 0x00, 17, (byte) 0xFF, (byte) 0xEF}, Arrays.copyOf(frame, 5));
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        assertEquals(0, sum % 256);
        assertEquals(0x03, frame[frame.length - 1]);

        // Two noise bytes, one of them 0x03, come first; the parser must skip them to the 0x02 and
        // still read every field back, with result 0.
        AnalysisResult result = FrameManager.analysisRcvFrame(join(new byte[] {0x55, 0x03}, frame));
        assertEquals(0, result.getResult());
        assertEquals(0x1234, result.getFrame().getCommandNo());
        assertEquals(0x01020304L, result.getFrame().getSerialNo());
        assertEquals(FrameManager.CONTROL_ID_SEND, result.getFrame().getControlId());
        assertArrayEquals(DATA, result.getFrame().getData());
    }

    @Test
    public void twoFramesInOneChunkAreReadInTurn() {
        byte[] first = frame(1);
        AnalysisResult result = FrameManager.analysisRcvFrame(join(first, frame(2)));
        // Result 2 says bytes follow the frame; position equals the first frame's length, where
        // the caller starts the next parse.
        assertEquals(2, result.getResult());
        assertEquals(first.length, result.getPosition());
        assertEquals(1, result.getFrame().getCommandNo());

        AnalysisResult rest = FrameManager.analysisRcvFrame(Arrays.copyOfRange(join(first, frame(2)), result.getPosition(), first.length * 2));
        assertEquals(0, rest.getResult());
        assertEquals(2, rest.getFrame().getCommandNo());
    }

    @Test
    public void frameSplitOverTwoChunksWaitsForTheRest() {
        byte[] frame = frame(7);
        // Cuts after 3, 14 and all but one byte each give result 1 even with a noise byte in
        // front.
        for (int cut : new int[] {3, 14, frame.length - 1}) {
            AnalysisResult part = FrameManager.analysisRcvFrame(join(new byte[] {0x11}, Arrays.copyOf(frame, cut)));
            assertEquals(1, part.getResult());
        }
        // Split at byte 10 and joined again, the frame reads whole; a caller must keep the partial
        // bytes and join the next chunk to them.
        AnalysisResult whole = FrameManager.analysisRcvFrame(join(Arrays.copyOf(frame, 10), Arrays.copyOfRange(frame, 10, frame.length)));
        assertEquals(0, whole.getResult());
        assertEquals(7, whole.getFrame().getCommandNo());
    }

    @Test
    public void damagedFramesAreRefused() {
        // no byte of this frame is an STX, so no later start is found in it
        for (int index : new int[] {4, 13, 16, 17}) {
            // A fresh frame each pass leaves only one flipped byte per check, so each of bytes 4,
            // 13, 16 and 17 on its own must give result 3.
            byte[] frame = FrameManager.createFrame(new byte[] {0x03, 0x00, 0x11}, 9, 0x0A0B0C0DL, FrameManager.CONTROL_ID_SEND);
            frame[index] ^= 0x10;
            assertEquals("byte " + index, 3, FrameManager.analysisRcvFrame(frame).getResult());
        }
        // Empty and null input also give result 3.
        assertEquals(3, FrameManager.analysisRcvFrame(new byte[0]).getResult());
        assertEquals(3, FrameManager.analysisRcvFrame(null).getResult());
    }
}
