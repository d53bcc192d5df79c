package com.torbedor.iReader.JNI.parser;

/** A chapter of a book kept chapter by chapter: its index, edit version and deleted mark. */
public class EBK3ChapterItem extends ChapterItem {
    private int editVersion;
    private boolean deleted;

    public EBK3ChapterItem(String name, int index) {
        super(name, index);
    }

    public void setIndex(int index) {
        mId = index;
    }

    public int getChapIndex() {
        return mId;
    }

    public int getEditVersion() {
        return editVersion;
    }

    public void setEditVersion(int editVersion) {
        this.editVersion = editVersion;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
