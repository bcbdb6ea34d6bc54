package com.valdania.minidigi.common.android.coreservice.logic;

/**
 * FrameManager.analysisRcvFrame's answer: result 0 a whole frame, 1 an incomplete one, 2 a frame
 * with more bytes after it, 3 no frame; position is where the caller goes on; frame the frame read.
 */
public class AnalysisResult {
    private int result;
    private int position;
    private RcvFrame frame;

    public int getResult() {
        return result;
    }
    public void setResult(int result) {
        this.result = result;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public RcvFrame getFrame() {
        return frame;
    }
    public void setFrame(RcvFrame frame) {
        this.frame = frame;
    }
}
