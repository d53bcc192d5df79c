/*
 * Bottom-anchored dialog with three share buttons that builds a ShareImageRequest from JSON params
 * and hands it to the Share singleton. The constructor inflates the layout, reads the text fields
 * and attr from the params, then caches the picture at picUrl in a local file whose path becomes
 * imagePath. A tap needs a non-empty url and an existing image file, picks the target from the
 * button id, dismisses, then shares. Size, gravity and animation are applied in show(). Every key,
 * touch and trackball event is also reported to the activity as user interaction.
 */
package app.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.read.edu.R;

import app.core.StringUtil;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

import org.json.JSONObject;

public class ShareDialog extends Dialog {

	public JSONObject shareParams;	
	public JSONObject attr;
	public OnShareChosenListener listener;

	public int width;
	public int height;
	public int gravity;
	public Activity activity;
	
	public String title;
	public String type;
	public String summary;
	public String imagePath;
	public String url;
	public String picUrl;
	public String pos;	
	
	public View weixinButton;
	public View friendsCircleButton;
	public View sinaButton;
	
	/**
	 * If this is set to zero, show() skips setWindowAnimations and the window keeps its default
	 * animation.
	 */
	public int animationStyle = R.style.Animation_menuAnim;
	

	public ShareDialog(Activity context, JSONObject params) {
		super(context, R.style.DialogYesDimEnabled);
		activity = context;
		this.shareParams = params;
		// Bottom gravity is the default; setLayout can replace it, and only show() reads it.
		this.gravity = Gravity.BOTTOM;
		// initView can attach clickListener because field initializers run before this constructor
		// body, so the listener is already non-null.
		initView(context);
	}
		
	/**
	 * 下载图片,方便分享
	 */
	private void downloadImage(){
		// With an empty picUrl nothing is downloaded and imagePath keeps its current value.
		if(!StringUtil.isEmpty(picUrl)){
			// The cache name is the decimal hashCode of picUrl appended to the cache directory, so
			// a hashCode of -42 gives cacheDir + "-42"; URLs with equal hashes share one file.
			final String path =PATH.getCacheDir() + picUrl.hashCode();
			// A file left by an earlier share is reused at once, with no request.
			if(FILE.isExist(path)){
				imagePath = path;				
				return;
			}else{
				CacheHttpClient request = new CacheHttpClient();
				// The listener fires only when the download ends, so imagePath is set
				// asynchronously; a tap before then does not see the new path.
				request.setOnHttpEventListener(new HttpEventListener() {
					@Override
					public void onHttpEvent(HttpChannel event, int eventId, Object data) {
						// 7: download finished, 0: download failed
						if(eventId == 7){
							APP.hideProgressDialog();
							// A finished event alone is not trusted; the file must be on disk
							// before its path is used.
							if(FILE.isExist(path)){
								imagePath = path;
							}else{
								APP.showToast(R.string.share_fail);
							}
						}else if(eventId == 0){
							APP.hideProgressDialog();
							APP.showToast(R.string.share_fail);
						}
					}
				});
				request.download(picUrl, path);
			}
		}
	}
	
	private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }   
	
	public void initView(Context context) {
		ViewGroup layout  = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.subscribe_share_dialog, null);
		// Any Throwable from setting the background is swallowed, and the layout keeps its
		// inflated background.
		try{
			layout.setBackgroundResource(R.drawable.pop_up_bg);
		}catch(Throwable th){}
		this.setContentView(layout);
		this.setCanceledOnTouchOutside(true);
		weixinButton = layout.findViewById(R.id.btn_share_weixin);
		friendsCircleButton = layout.findViewById(R.id.btn_share_friends_circle);
		sinaButton = layout.findViewById(R.id.btn_share_sina);
		weixinButton.setOnClickListener(clickListener);
		friendsCircleButton.setOnClickListener(clickListener);
		sinaButton.setOnClickListener(clickListener);
		
		// Without params the text fields stay null and no image is fetched.
		if(shareParams != null){
			// title has no explicit fallback, but optString still returns an empty string when the
			// key is missing.
			title = shareParams.optString("title");
			summary = shareParams.optString("summary","");
			url = shareParams.optString("url","");
			picUrl =shareParams.optString("picUrl","");
			type = shareParams.optString("type","");
			pos =shareParams.optString("pos","");
			attr =shareParams.optJSONObject("attr");
			// This runs last because it reads the picUrl assigned just above.
			downloadImage();
		}
	}
	
	/**
	 * In show(), a width of zero means MATCH_PARENT, or WRAP_CONTENT under CENTER gravity; a
	 * height of zero means WRAP_CONTENT.
	 */
	public void setLayout(int gravity,int width,int height){
		this.gravity = gravity;
		this.width = width;
		this.height = height;
	}
		
	public void setListener(OnShareChosenListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == null){
				return;
			}		
			// summary is passed both as content and as extra.
			ShareImageRequest request = new ShareImageRequest(title,summary,summary,pos, type,url,picUrl);			
			// The checks run in order: url, then image file. The first failure shows a toast and
			// returns before dismiss, so the dialog stays open.
			if(StringUtil.isEmpty(url)){
				PluginRely.showToast("分享数据错误");
				return;
			}
			
			if(FILE.isExist(imagePath)){
				request.mImageURL =  imagePath;
			}else{
				PluginRely.showToast("分享数据错误");
				return;
			}
			
			// attr is serialized to a JSON string and added only when the params held it.
			if (attr !=null) {
			    request.add(attr.toString());
			}
			
			// An id other than the three buttons keeps NONE and is still sent to Share.
			ShareEnum type = ShareEnum.NONE;
			switch (v.getId()) {
				case R.id.btn_share_sina:
					type = ShareEnum.WEIBO;
					break;
				case R.id.btn_share_weixin:
					type = ShareEnum.WEIXIN;
					break;
				case R.id.btn_share_friends_circle:
					type = ShareEnum.WEIXIN_FRIEND;
					break;
			}
			// The dialog is dismissed before the request is handed off, so it does not stay up
			// during the share.
			dismiss();
			Share.getInstance().onShare(activity, type, request,new ShareStatus(),false);
		}
	};

	@Override
	public void show() {
		// Layout is applied only while the dialog is hidden; calling show() on a visible dialog
		// goes straight to super.
		if (!isShowing()) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			if (width != 0) {
				attrs.width = width;
			} else {
				// With width 0, BOTTOM gravity fills the window width, while CENTER wraps the
				// content.
				attrs.width = gravity == Gravity.CENTER ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
			}
			if (height != 0) {
				attrs.height = height;
			} else {
				attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			attrs.gravity = gravity;
			getWindow().setAttributes(attrs);

			if (animationStyle != 0) {
				getWindow().setWindowAnimations(animationStyle); 
			}
		}
		super.show();
	}
}
