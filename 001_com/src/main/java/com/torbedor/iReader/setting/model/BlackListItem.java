/*
 * Holds one blacklist entry as a plain mutable record. It carries an id, a type code, the name,
 * author and cover fields, extra descriptors (age tags, grade, category, player, url) and a public
 * isSelect flag. Nothing is validated, and each setter stores exactly what it is given.
 */
package com.torbedor.iReader.setting.model;

import java.util.List;

public class BlackListItem {

    private String bookId;          //id
    /**
     * The TYPE_ constants below are 1, 2 and 3, but nothing ties resType to them. The setter and
     * constructor accept any int, and the no-arg constructor leaves it 0, which matches none of
     * them.
     */
    private int resType;            //类型
    private String bookName;        //名称
    private String bookAuthor;      //作者
    private String picUrl;          //封面
    /**
     * Public field, read and written directly rather than through accessors; it starts false.
     */
    public boolean isSelect;        //是否选中

    /**
     * setAgeTags stores the caller's list reference, so later changes to that list show up here;
     * it stays null until set.
     */
    private List<String> ageTags;   //年龄标签
    private String grade;           //年级
    private String category;        //分类
    private String player;          //播音
    private String url;             //链接

    public static final int TYPE_BOOK = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    public BlackListItem() {
    }

    public List<String> getAgeTags() {
        return ageTags;
    }

    public void setAgeTags(List<String> ageTags) {
        this.ageTags = ageTags;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getPlayer() {
        return player;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Fills only the five core fields; ageTags, grade, category, player and url stay null and
     * isSelect stays false.
     */
    public BlackListItem(String bookId, String bookName, String bookAuthor, String picUrl, int resType) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.bookAuthor = bookAuthor;
        this.picUrl = picUrl;
        this.resType = resType;
    }

}
