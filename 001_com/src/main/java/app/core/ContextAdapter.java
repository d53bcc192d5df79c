/*
 * Builds a NetworkBase from the given context, always passing 1 as its second argument.
 */
package app.core;

import android.content.Context;

public class ContextAdapter extends NetworkBase {

    public ContextAdapter(Context context) {
        super(context, 1);

    }

}
