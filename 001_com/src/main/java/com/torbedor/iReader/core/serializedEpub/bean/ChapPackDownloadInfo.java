package com.torbedor.iReader.core.serializedEpub.bean;

import java.util.List;

/** Server answer listing the chapter files of a chapter pack. */
public class ChapPackDownloadInfo {
    public int code;
    public DownloadInfos downloadInfos;

    public static class DownloadInfos {
        public int bookId;
        public boolean end;
        public List<ChapDownloadInfo> chapDownInfoList;
    }

    public static class ChapDownloadInfo {
        public int chapterId;
        public String url;
    }
}
