package com.torbedor.iReader.View.box.listener;

import android.view.View;

public interface ListenerSeek {
    /** Sent once a change is finished. */
    void onSeek(View view, int value, int max);

    /** Sent on every change along the way. */
    void adjust(View view, int value, int max);
}
