// Stand-in for the ANet unified network (anetwork.channel.unified.search, a shrunk name); the app only subclasses it with a context.
package anetwork.channel.unified;

import android.content.Context;

public class search {
    public search(Context context) {
    }
}
