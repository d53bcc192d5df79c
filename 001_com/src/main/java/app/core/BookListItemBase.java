package app.core;

/**
 * Plain data holder with public mutable fields. remark starts as an empty string, other object
 * fields start null and numbers start at 0.
 */
public class BookListItemBase {

    public String url;
    public int total;
    public String bookId;
    public String name;
    public String title;
    public String coverUrl;
    public String description;
    public int sequence;
    public String chapterId;
    public String chapterName;
    public boolean isFree;
    public String md5;
    public int size;
    public int count;
    public String author;
    public String tag;//标签
    public int index;
    public int state;
    public String extra;
    public String fileName;
    public String remark = "";
    public String filePath;
    public String savePath;
    public int rank;//排序

}
