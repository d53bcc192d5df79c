// Stand-in for the ANet unified network (anetwork.channel.unified.search, a shrunk name).
package anetwork.channel.unified;

import android.content.Context;

public class search {
    protected final Context context;

    public search(Context context) {
        this.context = context;
    }
}
