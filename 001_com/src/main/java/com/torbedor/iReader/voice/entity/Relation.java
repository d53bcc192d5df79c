/*
 * Records when a local audiobook and a fine-book resource were linked, with ids in each direction.
 * The link is judged by its age and by whether either id is set.
 */
package com.torbedor.iReader.voice.entity;

public class Relation {
    public static final int RELATION_BY_BOOK=2;
    public static final int RELATION_BY_CHAPTEER =1;
    public static final int RELATION_NONE=0;
    public long id;
    public int bookId;//关联本地有声书 bookId id
    public int relationBookId; // 本地有声书关联的精品书资源的id （0 则代表未关联）
    public int relationType;
    public int relationFineBookId; // 精品有声书关联的本地有声书的bookId（0 代表无关联）
    public long time;//记录关联的操作时间

    public boolean isExpired(){
        // 2 × 60 × 60 × 1000 = 7,200,000 ms, so a record stamped more than that before now counts
        // as expired.
        return System.currentTimeMillis() - time > 2 * 60 * 60 * 1000;//超过2小时
    }

    public boolean isValid(){
        return relationBookId > 0 || relationFineBookId > 0;
    }

    public int relationBookType;//关联本地书类型 1.单章 2.整本
    public boolean isRelationByChapter() {
        return relationBookType == RELATION_BY_CHAPTEER;
    }
}
