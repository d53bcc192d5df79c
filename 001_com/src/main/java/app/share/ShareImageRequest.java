/*
 * Image share request that extends MessageReqImage with a target url, which it stores itself;
 * picUrl is passed to the parent.
 */
package app.share;

import com.torbedor.iReader.Platform.Share.MessageReqImage;

public class ShareImageRequest extends  MessageReqImage{

	public String url;
	public ShareImageRequest(String title, String content, String extra,String pos,String stype,String url,String picUrl) {
		super(title, content, extra, pos, stype, picUrl);
		this.url = url;
	}
	
	
}
