package com.torbedor.iReader.duration;

/**
 * The reading-duration reporter as readers call it: closing a reader reports what it counted.
 */
public class DurationManager extends DurationReporter {

    public static void onReaderClose() {
        startUpload();
    }
}
