/*
 * Mutable data holder for share content: titles, description, links, an image URL and a count.
 */
package app.core;

public class ShareContentInfo {

    public String subtitle;
    public String url;
    public String description;
    public String title;
    public int count;
    public String shareUrl;
    public String link;
    public String imageUrl;
}
