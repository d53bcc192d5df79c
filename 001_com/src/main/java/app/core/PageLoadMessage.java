package app.core;

/**
 * The page a CHM/HTML book opens at (message 401): its url and the saved scroll offsets.
 */
public class PageLoadMessage {
    public String url;
    public float offsetX;
    public float offsetY;
}
