package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/** What one chapter/book download of a serialized book needs. */
public class DownloadInfo implements Serializable {
    public int bookId;
    public int chapterId;
    public String bookName;
    public String downloadUrl;
    public String filePath;
    public int type;
    public int feeUnit;
    public boolean skipDrm;
    public String chapterPreReadUrl;
}
