/*
 * Contract for a reporter that is configured once with a flag and context, then sends named
 * events.
 */
package app.core;

import android.content.Context;

import org.json.JSONArray;

public interface JsonEventReporter {
    void configure(boolean enableEvents, Context ctx);

    void report(String event, JSONArray params);

    boolean isEnabled();
}
