package com.torbedor.iReader.JNI.highlight;

/** What the core reports after making a highlight: its bounds and the highlights it absorbed. */
public class MarkResult {
    public boolean merged;
    public long[] delItems;
    public int paragraphMarkType = -1;
    public long paragraphMarkID;
    public String markPosS;
    public String markPosE;

    public boolean isMerged() {
        return merged;
    }

    public long[] getDelItems() {
        return delItems;
    }

    public int getParagraphMarkType() {
        return paragraphMarkType;
    }

    public long getParagraphMarkID() {
        return paragraphMarkID;
    }

    public String getMarkPosS() {
        return markPosS;
    }

    public String getMarkPosE() {
        return markPosE;
    }
}
