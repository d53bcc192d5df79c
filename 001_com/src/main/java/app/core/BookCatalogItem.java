package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public class BookCatalogItem {

    public String name;
    public String title;
    public String filePath;
    public String url;

    public int type;
    public int pageCount;
    public int size;
    public int status;

    /**
     * The file name uses name, not title, with the extension of filePath.
     */
    public String getDefaultSavePath() {
        String ext = FILE.getExt(filePath);
        if (TextUtils.isEmpty(ext)) ext = "ebk3";
        return PATH.getBookDir() + name + "." + ext;
    }

    /**
     * A positive size is required; url, type, pageCount and status are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(filePath) && size > 0;
    }
}
