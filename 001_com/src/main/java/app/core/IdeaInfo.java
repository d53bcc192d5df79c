package app.core;

/**
 * Where a highlight's note sits in the book (chapter, paragraph and offset in it) and whether it
 * is private (notesType 1) or shared (2).
 */
public class IdeaInfo {
    public long id;
    public int type;
    public long bookDbId;
    public long highlightId;
    public int chapterId;
    public String chapterName;
    public int paragraphId;
    public int paragraphOffset;
    public int notesType;
    public int versionId;
    public String positionS;
    public String positionE;
    /** 0: not uploaded yet. */
    public int status;
    /** The percent group of the paragraph idea. */
    public double groupId;
}
