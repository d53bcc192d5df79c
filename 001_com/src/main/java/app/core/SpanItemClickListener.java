/*
 * Callback invoked with the clicked View and its associated SpanInfo.
 */
package app.core;

import android.view.View;

public interface SpanItemClickListener {
    void onItemClick(View view, SpanInfo spanInfo);
}
