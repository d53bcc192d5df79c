/*
 * sEnable is set once, at class load, from whether the watson_assist tag is loggable at DEBUG;
 * log() discards every message.
 */
package app.core;

import android.util.Log;

public class WatsonLog{
    public static boolean sEnable = Log.isLoggable("watson_assist", Log.DEBUG);

    public static void log(String msg) {
        // no-op
    }
}
