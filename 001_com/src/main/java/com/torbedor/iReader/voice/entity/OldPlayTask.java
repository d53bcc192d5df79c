package com.torbedor.iReader.voice.entity;

/** The play record of a book as older versions stored it (one JSON file per book). */
public class OldPlayTask {
    public int bookId;
    public int chapterId;
    public int duration;
    public int position;
    public String bookName;
    public String chapterName;
}
