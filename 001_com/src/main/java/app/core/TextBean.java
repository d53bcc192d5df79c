/*
 * Adds content, title, url and summary strings to TtsPlugin; summary starts as an empty string.
 */
package app.core;

public class TextBean extends TtsPlugin {
    public String content;
    public String title;
    public String url;
    public String summary = "";
}
