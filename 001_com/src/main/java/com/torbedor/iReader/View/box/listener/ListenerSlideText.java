package com.torbedor.iReader.View.box.listener;

import android.view.View;

public interface ListenerSlideText {
    void onSlideClick(View view);
}
