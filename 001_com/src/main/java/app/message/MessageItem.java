/*
 * Plain holder for one message, filled by MessageParser.parseList from one entry of the body's
 * list array. Fields are public and also reachable through getters and setters; type has no
 * accessor and is set directly. Top-level values missing from the JSON arrive as 0 for the int
 * fields and as empty strings for the text fields.
 */
package app.message;

public class MessageItem {

    public final static String offMoreTag = "off_more";
    public int id;
    public String title;
    public String content;
    public String icon;
    public String url;
    public String source;
    /**
     * Taken from "is_read" with optInt, so it is 0 when the key is absent.
     */
    public int isRead;
    public String publishTime;
    public String type;

    //扩展属性
    public String desc;
    /**
     * desc and bannerUrl stay null unless the entry carries an ext object; when ext is present, a
     * missing key gives an empty string.
     */
    public String bannerUrl;


    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getContent() {
        return content;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
