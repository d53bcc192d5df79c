package app.core;

import com.torbedor.iReader.Platform.Share.ShareEnum;

/** Told which share channel the user picked in a share dialog. */
public interface ShareUIListener {
    void onShareSelected(ShareEnum shareEnum);
}
