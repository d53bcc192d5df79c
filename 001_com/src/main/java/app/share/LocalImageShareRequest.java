/*
 * Share request that also holds the path of an image on the device. hasLocalImage reports whether
 * that path is non-empty and names an existing file; getImage returns the parent's bitmap
 * unchanged.
 */
package app.share;

import android.graphics.Bitmap;

import app.core.StringUtil;
import com.torbedor.iReader.tools.FILE;

public class LocalImageShareRequest extends ShareImageRequest {

	public String imagePath;
	public String extraTitle;

	public String extraSummary;
	public int extraFlag;

	public LocalImageShareRequest(String title, String content, String extra,
			String pos, String type, String url, String picUrl,String imagePath) {
		super(title, content, extra, pos, type, url, picUrl);
		this.imagePath = imagePath;
	}
	
	public boolean hasLocalImage(){
		if(!StringUtil.isEmpty(imagePath)&&FILE.isExist(imagePath)){
			return true;
		}
		return false;
	}
	
	@Override
	public Bitmap getImage() {
		Bitmap value = super.getImage();
		return value;
	}



}
