package app.core;

import android.view.View;

public interface ViewCallback2 {
    void onBind(View view, SpanInfo spanInfo);
}
