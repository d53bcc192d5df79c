package app.core;

import com.torbedor.iReader.JNI.parser.ChapterItem;

/**
 * A row of the expandable catalogue: a chapter, the top-level group it belongs to, and whether it
 * has sub-chapters, is open, and can be read now.
 */
public class ChapterListItem {
    public final ChapterItem chapter;
    public final String title;
    public final int level;
    public final int groupIndex;
    public boolean hasChildren;
    public boolean expanded;
    public boolean available;

    public ChapterListItem(ChapterItem chapter, int groupIndex, boolean hasChildren, boolean expanded) {
        this.chapter = chapter;
        this.title = chapter.mName;
        this.level = chapter.mLevel;
        this.groupIndex = groupIndex;
        this.hasChildren = hasChildren;
        this.expanded = expanded;
    }

    public int getId() {
        return chapter.getId();
    }
}
