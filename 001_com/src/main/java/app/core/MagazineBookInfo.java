package app.core;

/**
 * One issue of a magazine in its chapter-list XML (bk element): book id, name, shown name, issue (vid),
 * date and cover picture, all as text.
 */
public class MagazineBookInfo {
    public String bid;
    public String name;
    public String displayName;
    public String vid;
    public String dt;
    public String pic;
    public boolean isNew;
}
