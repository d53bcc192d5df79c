package app.core;

public class TtsSentencePosition {
    public float offsetX;
    public float offsetY;

    public String posStart;
    public String posEnd;
    public boolean selected;

    public boolean acrossPage;

    /**
     * Only posStart and posEnd are set here. The offsets start at 0, and selected and acrossPage start
     * false.
     */
    public TtsSentencePosition(String posStart, String posEnd) {
        this.posStart = posStart;
        this.posEnd = posEnd;
    }

    public void setAcrossPage(boolean isAcrossPage) {
        acrossPage = isAcrossPage;
    }
}
