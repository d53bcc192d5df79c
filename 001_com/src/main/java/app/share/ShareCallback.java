/*
 * Callback reporting a share with its target platform, title and url.
 */
package app.share;

import com.torbedor.iReader.Platform.Share.ShareEnum;

public interface ShareCallback {

	public void onShare(ShareEnum type,String title,String url);
	
}
