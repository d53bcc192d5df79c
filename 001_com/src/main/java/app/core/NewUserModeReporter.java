/*
 * JsonMatcher step that ignores the JSON it receives and calls UserModeReporter.report with the
 * stored context. It returns true every time, even when reporting throws, and writes a log line
 * only when ErrorListenerLog.debug is set.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;

import org.json.JSONObject;

public class NewUserModeReporter extends JsonMatcher {

    public Context context;

    public NewUserModeReporter(Context context) {
        super(true, false);
        this.context = context;
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean process(JSONObject json) {
        try {
            UserModeReporter.report(context);
            if (ErrorListenerLog.debug) {
                ErrorListenerLog.log("new user mode = " + false, null);
            }
        } catch (Throwable e) {
        }
        return true;
    }
}
