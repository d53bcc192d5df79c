package app.core;

/**
 * The page a CHM/HTML book opens at (message 401): its url and the saved scroll offsets.
 */
public class PageLoadMessage {
    public String url;
    public float offsetX;
    public float offsetY;
    /** The offsets the reader reads (ChmBook copies its offsetX and offsetY here). */
    public float positionX;
    public float positionY;
}
