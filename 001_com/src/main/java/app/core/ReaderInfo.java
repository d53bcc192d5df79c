/*
 * Mutable holder for one item's JSON plus its display fields, filled by setters that do no checks.
 */
package app.core;

import java.util.List;

import org.json.JSONObject;

public class ReaderInfo {
    private JSONObject json;
    private String title;
    private String cover;
    private String summary;
    private String author;
    private List<String> tags;
    private boolean valid;
    private String extra;

    public ReaderInfo() {
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setEnabled(boolean valid) {
        this.valid = valid;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getTags.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Accessor names differ from the fields they use: setName and getName store summary,
     * setSubtitle and getSubtitle store author, setUrl and getUrl store cover, and setEnabled
     * stores valid.
     */
    public void setName(String summary) {
        this.summary = summary;
    }

    public String getName() {
        return summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String author) {
        this.author = author;
    }

    public String getSubtitle() {
        return author;
    }

    public void setUrl(String cover) {
        this.cover = cover;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getUrl() {
        return cover;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getExtra() {
        return extra;
    }
}
