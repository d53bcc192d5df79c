package app.core;

/**
 * Plain data holder with public mutable fields. tagsText starts as an empty string, other object
 * fields start null and numbers start at 0.
 */
public class BookListItemBase {

    public String createTime;
    public int likeCount;
    public String type;
    public String name;
    public String listDescription;
    public String favoriteTime;
    public String description;
    public int favCount;
    public String chapterId;
    public String updateTime;
    public boolean containsBook;
    public String listName;
    public int size;
    public int count;
    public String author;
    public String coverUrl;//封面
    public int commentCount;
    public int userLevel;
    public String createdBy;
    public String fileName;
    public String tagsText = "";
    public String userNick;
    public String id;
    public int bookCount;

}
