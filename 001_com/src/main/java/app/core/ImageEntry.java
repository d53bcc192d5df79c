package app.core;

import com.torbedor.iReader.Platform.Share.MessageReqImage;

/**
 * A shared web page: a link with its title, text and picture. keyword, when set, goes on the
 * share poster.
 */
public class ImageEntry extends MessageReqImage {
    public String shareUrl;
    public String keyword;
    /** The share platforms offered, reported when the share grid is shown. */
    public String exposureInfo;

    public ImageEntry(String title, String content, String summary, String pos, String msgType, String shareUrl,
            String imageUrl) {
        super(title, content, summary, pos, msgType, imageUrl);
        this.shareUrl = shareUrl;
    }

    /** The app's default share page may stand in only when the entry brought no link of its own. */
    public boolean allowDefaultLink() {
        return StringUtil.isEmpty(shareUrl);
    }
}
