package app.core;

import com.torbedor.iReader.Platform.Share.ShareEnum;

public interface ShareSelectListener {
    void onShareSelected(ShareEnum type, String shareContent, String image);
}
