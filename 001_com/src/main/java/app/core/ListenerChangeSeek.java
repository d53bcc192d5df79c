package app.core;

import android.view.View;

public interface ListenerChangeSeek {
    void onSeekChange(View v, float position);
}
