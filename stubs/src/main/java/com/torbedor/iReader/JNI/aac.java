// Stand-in for the native audio key-check library (JNI aac, absent): plays plain audio, refuses protected data.
package com.torbedor.iReader.JNI;

import android.media.MediaMetadataRetriever;

/**
 * Audio chapter helpers of the engine: the clock protected chapters are checked against, and the
 * info of a stored chapter file. Stands in for the native library, which cannot be rebuilt and
 * whose key check it cannot make: it plays a plain audio stream and refuses protected (encrypted)
 * data, after the expiry check has the server's time.
 */
public class aac {
    /** Seconds to add to the phone clock to get the server's time; null until a time is given. */
    private static Long sTimeOffset;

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

    /** The server's time (seconds) the expiry of a key is checked against; -1 while none was given. */
    public static long getServerTime() {
        return sTimeOffset == null ? -1 : System.currentTimeMillis() / 1000 + sTimeOffset;
    }

    /**
     * Checks a keyed chapter (file or address) before it plays, off the main thread: 0 for a plain audio stream (ADTS, ID3, MP4, Ogg,
     * RIFF), else 406 while the server time is unknown (the caller fetches it and retries), then 408:
     * protected data this stand-in cannot decrypt.
     */
    public static int checkKeyed(String path) {
        byte[] head = new byte[12];
        try (java.io.InputStream in = path.startsWith("http") ? new java.net.URL(path).openStream()
                : new java.io.FileInputStream(path)) {
            int n = in.read(head);
            String text = new String(head, 0, Math.max(n, 0), "ISO-8859-1");
            if (n >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xf0) == 0xf0 || text.startsWith("ID3")
                    || text.startsWith("OggS") || text.startsWith("RIFF") || text.indexOf("ftyp") == 4) {
                return 0;
            }
        } catch (java.io.IOException e) {
            // no data: the player reports it
        }
        return getServerTime() < 0 ? 406 : 408;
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
