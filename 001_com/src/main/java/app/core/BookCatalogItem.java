package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public class BookCatalogItem {

    public String name;
    public String downloadUrl;
    public String filePath;
    public String resourceName;

    public int type;
    public int resourceId;
    public int bookId;
    public int resourceVersion;

    /**
     * The file name uses name, not downloadUrl, with the extension of filePath.
     */
    public String getDefaultSavePath() {
        String ext = FILE.getExt(filePath);
        if (TextUtils.isEmpty(ext)) ext = "ebk3";
        return PATH.getBookDir() + name + "." + ext;
    }

    /**
     * A positive bookId is required; resourceName, type, resourceId and resourceVersion are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(filePath) && bookId > 0;
    }
}
