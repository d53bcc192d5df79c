package com.torbedor.iReader.JNI;

import android.media.MediaMetadataRetriever;

/**
 * Audio chapter helpers of the engine: the clock protected chapters are checked against, and the
 * info of a stored chapter file.
 */
public class aac {
    /** Seconds to add to the phone clock to get the server's time. */
    private static long sTimeOffset;

    /** Takes the server time (seconds); 0 on success, -1 when it is no number. */
    public static int setMemTime(String time) {
        try {
            sTimeOffset = Long.parseLong(time.trim()) - System.currentTimeMillis() / 1000;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Falls back to the phone's own time (seconds). */
    public static int setPhoneCurtTime(long seconds) {
        sTimeOffset = seconds - System.currentTimeMillis() / 1000;
        return 0;
    }

    /**
     * Writes the file's info as JSON into buf and returns its length: quality 1 for 64 kbit/s and
     * more, else 0.
     */
    public static int getAacInfo(String path, byte[] buf, int len) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            int quality = bitrate != null && Integer.parseInt(bitrate) >= 64000 ? 1 : 0;
            byte[] json = ("{\"quality\":" + quality + "}").getBytes("UTF-8");
            int count = Math.min(len, json.length);
            System.arraycopy(json, 0, buf, 0, count);
            return count;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held
            }
        }
    }
}
