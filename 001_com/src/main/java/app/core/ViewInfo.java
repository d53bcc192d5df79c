/*
 * Serializable value object carrying a view's position, original path, path, content and type as
 * strings. Both shorter constructors delegate to the five-argument constructor and pass null for
 * the fields they do not take. The getters and setters read and write one field each.
 */
package app.core;

import java.io.Serializable;

public class ViewInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -1242947408632673572L;

    private String            position;
    private String            originalPath;
    private String            path;
    private String            content;
    private String            type;

    /**
     * Only content and type are set; position, originalPath and path stay null.
     */
    public ViewInfo(String content, String type) {
        this(null, null, null, content, type);
    }

    public String getViewContent() {
        return content;
    }

    public String getViewOriginalPath() {
        return originalPath;
    }

    public String getViewPath() {
        return path;
    }

    public String getViewPosition() {
        return position;
    }

    public String getViewType() {
        return type;
    }

    public void setViewContent(String content) {
        this.content = content;
    }

    public void setViewOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setViewPath(String path) {
        this.path = path;
    }

    public void setViewPosition(String position) {
        this.position = position;
    }

    public void setViewType(String type) {
        this.type = type;
    }

    /**
     * Only the location fields are set; content and type stay null.
     */
    public ViewInfo(String position, String originalPath, String path) {
        this(position, originalPath, path, null, null);
    }

    public ViewInfo(String position, String originalPath, String path, String content,
            String type) {
        this.position = position;
        this.originalPath = originalPath;
        this.path = path;
        this.content = content;
        this.type = type;
    }
}
