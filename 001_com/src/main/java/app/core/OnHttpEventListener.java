package app.core;

import com.torbedor.net.HttpChannel;

public interface OnHttpEventListener {
    void onHttpEvent(HttpChannel url, int what, Object obj);
}
