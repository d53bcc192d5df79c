package app.core;

public class PageInfo2 {
    public float offsetX;
    public float offsetY;

    public String key;
    public String value;
    public boolean selected;

    public boolean acrossPage;

    /**
     * Only key and value are set here. The offsets start at 0, and selected and acrossPage start
     * false.
     */
    public PageInfo2(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public void setAcrossPage(boolean isAcrossPage) {
        acrossPage = isAcrossPage;
    }
}
