package app.core;

import android.text.TextUtils;

/**
 * A book shipped with the app or sent by the server to be put on the shelf (internal books).
 * wf_type gives the shelf resource type as the recommend widget reads it: ting 26, daka 27, comic 28, video 29 (a course), else 24 (a book).
 */
public class ShelfBook {
    public String id;
    public String name;
    public int feeUnit;
    public String wfType;
    public String pic;
    public String author;

    public int getIntId() {
        try {
            return TextUtils.isEmpty(id) ? 0 : Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An audio album (ting, daka). */
    public boolean isAlbum() {
        int type = getResType();
        return type == 26 || type == 27;
    }

    public boolean isCourse() {
        return getResType() == 29;
    }

    public int getResType() {
        if (wfType == null) {
            return 24;
        }
        switch (wfType) {
            case "ting":
                return 26;
            case "daka":
                return 27;
            case "comic":
                return 28;
            case "video":
                return 29;
            default:
                return 24;
        }
    }
}
