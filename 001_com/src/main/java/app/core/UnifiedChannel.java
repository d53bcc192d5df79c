/*
 * Creates the channel by passing the context unchanged to its superclass constructor.
 */
package app.core;

import android.content.Context;

public class UnifiedChannel extends anetwork.channel.unified.search {
    public UnifiedChannel(Context context) {
        super(context);
    }
}
