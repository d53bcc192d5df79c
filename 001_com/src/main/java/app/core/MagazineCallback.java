package app.core;

import java.util.ArrayList;

public interface MagazineCallback {
    void onLoaded(String resourceId, int totalCount, MagazineBookInfo lastBookItem, ArrayList<MagazineBookInfo> list, boolean isFinish, String deleteId, boolean hasNet);
}
