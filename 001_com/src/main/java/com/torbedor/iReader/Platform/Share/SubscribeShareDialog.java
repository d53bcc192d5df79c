/*
 * Runs a bottom share dialog from a JSON object: initViews reads title, summary, url, picUrl,
 * type, pos and attr, then starts downloadPicture. downloadPicture sets imageFile immediately if a
 * cached file for picUrl exists, otherwise after a download finishes with the file present on
 * disk. A click on any of the three share buttons needs a non-empty url and an existing imageFile;
 * it then maps the button id to a share channel, dismisses, and calls Share.onShare. show sizes
 * the window from setLayoutSize values, and all input events are also reported to the activity.
 */
package com.torbedor.iReader.Platform.Share;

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

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.ImageEntry;
import app.core.ShareUIListener;
import app.core.StringUtil;

public class SubscribeShareDialog extends Dialog {
    private ShareUIListener uiListener;
    private Activity activity;
    private String summary;
    /**
     * Zero width or height means show() picks a default size instead.
     */
    private int width;
    private int height;
    private int gravity;
    private String pos;
    private String type;
    private String title;
    private String url;
    private String picUrl;
    private JSONObject attr;
    /**
     * Stays null until the picture is found in the cache or downloaded, so clicks before then only
     * show an error toast.
     */
    private String imageFile;
    private JSONObject params;

    private View weixinButton;
    private View friendsCircleButton;
    private View sinaButton;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }

            // The summary fills two constructor slots; the image URL is replaced below with the
            // local file path.
            ImageEntry msg = new ImageEntry(title, summary, summary, pos, type, url, picUrl);
            if (StringUtil.isEmpty(url)) {
                PluginRely.showToast("分享数据错误");
                return;
            }

            if (FILE.isExist(imageFile)) {
                msg.mImageURL = imageFile;
                // When present, attr is added to the message as its JSON text.
                if (attr != null)
                    msg.add(attr.toString());
                // Only the three buttons bound in initViews reach this listener, and each has a
                // case, so NONE is not expected to remain.
                ShareEnum shareEnum = ShareEnum.NONE;
                switch (v.getId()) {
                    case R.id.btn_share_weixin:
                        shareEnum = ShareEnum.WEIXIN;
                        break;
                    case R.id.btn_share_friends_circle:
                        shareEnum = ShareEnum.WEIXIN_FRIEND;
                        break;
                    case R.id.btn_share_sina:
                        shareEnum = ShareEnum.WEIBO;
                        break;

                }
                dismiss();
                Share.getInstance().onShare(activity, shareEnum, msg, new ShareStatus(), false);
            } else {
                PluginRely.showToast("分享数据错误");
            }
        }
    };

    private int animation = R.style.Animation_menuAnim;

    /**
     * initViews runs from the constructor, so the fields are parsed and any download begins before
     * show() is called.
     */
    public SubscribeShareDialog(Activity activity, JSONObject object) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        params = object;
        gravity = Gravity.BOTTOM;
        initViews(activity);
    }

    private void downloadPicture() {
        if (!StringUtil.isEmpty(picUrl)) {
            // The file name comes from picUrl.hashCode(), so the same picture URL reuses one cache
            // file across dialogs, e.g. a second dialog with that URL finds the file and sets
            // imageFile at once.
            final String cachePath = PATH.getCacheDir() + picUrl.hashCode();
            if (FILE.isExist(cachePath)) {
                imageFile = cachePath;
            } else {
                CacheHttpClient cacheHttpClient = new CacheHttpClient();
                cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpChannel task, int eventId, Object data) {
                        // Both handled events hide the progress dialog; imageFile is set only when
                        // the file is actually on disk after event 7, and any other outcome shows
                        // the share-failed toast.
                        if (eventId == 7) {
                            APP.hideProgressDialog();
                            if (FILE.isExist(cachePath)) {
                                imageFile = cachePath;
                            } else {
                                APP.showToast(R.string.share_fail);
                            }
                        } else if (eventId == 0) {
                            APP.hideProgressDialog();
                            APP.showToast(R.string.share_fail);
                        }
                    }
                });
                cacheHttpClient.download(picUrl, cachePath);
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
    public boolean dispatchTouchEvent(MotionEvent event) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(event);
    }


    public void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.subscribe_share_dialog, null);
        try {
            // A failure to set this background is ignored, leaving the layout's own background.
            root.setBackgroundResource(R.drawable.pop_up_bg);
        } catch (Throwable e) {
        }
        setContentView(root);

        // Touching outside the dialog cancels it without sharing.
        setCanceledOnTouchOutside(true);
        weixinButton = root.findViewById(R.id.btn_share_weixin);
        friendsCircleButton = root.findViewById(R.id.btn_share_friends_circle);
        sinaButton = root.findViewById(R.id.btn_share_sina);
        weixinButton.setOnClickListener(clickListener);
        friendsCircleButton.setOnClickListener(clickListener);
        sinaButton.setOnClickListener(clickListener);

        if (params != null) {
            // optString returns an empty string for a missing key, so absent fields become empty,
            // while attr becomes null when missing or not a JSON object.
            title = params.optString("title");
            summary = params.optString("summary", "");
            url = params.optString("url", "");
            picUrl = params.optString("picUrl", "");
            type = params.optString("type", "");
            pos = params.optString("pos", "");
            attr = params.optJSONObject("attr");
            downloadPicture();
        }
    }


    /**
     * These values take effect at the next show() that finds the dialog not already showing.
     */
    public void setLayoutSize(int gravity, int width, int height) {
        this.gravity = gravity;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void setUIListenerShare(ShareUIListener uiListener) {
        this.uiListener = uiListener;
    }

    @Override
    public void show() {
        if (!isShowing()) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            if (width != 0) {
                attr.width = width;
            } else {
                // Without a set width, a centered dialog wraps its content while any other
                // gravity, such as the default BOTTOM, spans the full width.
                attr.width = (gravity == Gravity.CENTER) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.FILL_PARENT;
            }

            if (height != 0) {
                attr.height = height;
            } else {
                attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            attr.gravity = gravity;
            getWindow().setAttributes(attr);
            if (animation != 0)
                getWindow().setWindowAnimations(animation);
        }
        super.show();
    }
}
