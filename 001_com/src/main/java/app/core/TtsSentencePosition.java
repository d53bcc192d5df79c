package app.core;

public class TtsSentencePosition {
    public float pageBreakFraction;
    public float nextPageFraction;

    public String posStart;
    public String posEnd;
    public boolean pageBreakMarked;

    public boolean acrossPage;

    /**
     * Only posStart and posEnd are set here. The fractions start at 0, and pageBreakMarked and acrossPage start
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
