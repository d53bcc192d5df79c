package app.core;

import android.view.View;

public interface ViewCallback2 {
    void onItemClick(View view, SpanInfo spanInfo);
}
