/*
 * Holds the string keys and file suffixes used around audio playback, plus logging helpers that
 * tag each message with "voice_play". log writes at info level and trace at debug level.
 * getLastValue returns 0 for any name.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

public class PlayConstants {

    public static final String KEY_AUDIO_ID = "audioId";
    public static final String KEY_ALBUM_ID = "albumId";
    public static final String KEY_PROGRAM_ID = "programId";
    public static final String KEY_DOWNLOAD_ID_LIST = "downloadIdList";
    public static final String KEY_IS_PLAY = "isPlay";
    public static final String KEY_REQ_TYPE = "reqType";
    public static final String KEY_PLAY_NET_FAST = "play_net_fast";

    public static final String SUFFIX_TOKEN = ".token";
    public static final String SUFFIX_ABK = ".abk";
    public static final String SUFFIX_ONLINE = ".online";

    private static String lastValue;
    private static long lastTime;
    public static synchronized long getLastValue(String apiName) {
        return 0;
    }

    /** Logs a step of audio playback. */
    public static void log(String msg) {
        LOG.I(TAG_PLAY, msg);
    }

    /** Logs a step of the audio fee (purchase) flow. */
    public static void trace(String msg) {
        LOG.D(TAG_PLAY, msg);
    }

    /**
     * Declared after its users. This works because a static final String constant is inlined at
     * compile time.
     */
    private static final String TAG_PLAY = "voice_play";
}
