/*
 * Shows a caller-supplied view inside a full-screen, bottom-anchored dialog with three share
 * buttons and a close button. A share click builds a message from the digest card fields,
 * dismisses the dialog, renders the container holding the view to a bitmap file in the cache
 * directory, and hands that file path to the Share singleton. The close button dismisses the
 * dialog and calls recycle on the Share singleton. Every key, touch and trackball event the dialog
 * receives is also reported to the owning activity's onUserInteraction.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.StatusBarHelper;

public class DigestShareDialog extends Dialog {

    /**
     * Button tag values, set in initViews and read back in the click listener; a button without
     * one of these tags gets the default WEIXIN_FRIEND share.
     */
    private static final int TYPE_WECHAT = 1;
    private static final int TYPE_FRIENDS = 2;
    private static final int TYPE_WEIBO = 3;

    private Activity activity;
    private ImageView closeButton;
    private FrameLayout container;
    private View contentView;
    private DigestData digest;
    private int animation;
    private int gravity;
    private boolean nightMode = false;
    private View wechatButton, friendsButton, weiboButton;
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The image URL left empty here is replaced below by the path of the rendered
            // screenshot.
            MessageReqImage msg = new MessageReqImage(digest.mCardTitle,
                    digest.mCardRecLag, "", "", "", digest.mCardPic);

            ShareEnum type;
            // Stays 0 when the tag is missing or is not an Integer (the cast throws and the catch
            // ignores it), so the switch falls through to its default branch.
            int action = 0;
            try {
                if (v.getTag() != null) {
                    action = (int) v.getTag();
                }
            } catch (Throwable e) {
            }

            switch (action) {
                case TYPE_WECHAT:
                    type = ShareEnum.WEIXIN;
                    break;
                case TYPE_FRIENDS:
                    type = ShareEnum.WEIXIN_FRIEND;
                    break;
                case TYPE_WEIBO:
                    type = ShareEnum.WEIBO;
                    break;
                default:
                    type = ShareEnum.WEIXIN_FRIEND;
                    break;
            }

            dismiss();
            // The file name depends only on this dialog's hashCode, so repeated shares from one
            // dialog write to the same cache file and each overwrites the last.
            String screenPath = PATH.getCacheDir() + "screen_" + hashCode();
            // The whole container is rendered, so the image includes the margin area around the
            // content view as well as the view itself.
            Bitmap bitmap = BitmapUtil.viewToBitmap(container);
            BitmapUtil.saveBitmapToFile(bitmap, screenPath);
            msg.mImageURL = screenPath;
            Share.getInstance().onShare(activity, type, msg, new ShareStatus());
        }
    };

    /**
     * The content view is added as a child of the dialog's container, so it must not already have
     * a parent when passed in, or addView throws.
     */
    public DigestShareDialog(Activity activity, DigestData digestData, View content) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        // Animation and gravity are only read in show().
        animation = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        contentView = content;
        digest = digestData;
        initViews(activity);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.digest_share_dialog, null);
        setContentView(root);
        closeButton = (ImageView) root.findViewById(R.id.share_close_btn);

        wechatButton = root.findViewById(R.id.btn_share_wechat);
        friendsButton = root.findViewById(R.id.btn_share_friends);
        weiboButton = root.findViewById(R.id.btn_share_weibo);

        container = (FrameLayout) root.findViewById(R.id.container);

        // The margins are 12 dp left and right, 10 dp at the top and 42 dp at the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.rightMargin = params.leftMargin = Util.dipToPixel2(APP.getAppContext(), 12);
        params.topMargin = Util.dipToPixel2(APP.getAppContext(), 10);
        params.bottomMargin = Util.dipToPixel2(APP.getAppContext(), 42);
        container.addView(contentView, params);

        // These tags must match the TYPE_ constants the shared listener switches on.
        wechatButton.setTag(TYPE_WECHAT);
        friendsButton.setTag(TYPE_FRIENDS);
        weiboButton.setTag(TYPE_WEIBO);

        wechatButton.setOnClickListener(shareClickListener);
        friendsButton.setOnClickListener(shareClickListener);
        weiboButton.setOnClickListener(shareClickListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only the close path calls recycle; a share click instead passes control to
                // onShare.
                Share.getInstance().recycle();
            }
        });

        if (nightMode) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.digest_share_close).mutate();
            drawable.setColorFilter(Util.getNightModeColorFilter());
            closeButton.setImageDrawable(drawable);
        } else {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.digest_share_close);
            closeButton.setImageDrawable(drawable);
        }

        StatusBarHelper.applyToDialog(this, Color.TRANSPARENT);
    }

    /**
     * Dialog windows take input away from the activity, so each dispatch method reports it here to
     * keep the activity's user-interaction callback firing while the dialog is up.
     */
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void show() {
        // Window attributes are set only when the dialog is not already visible, making the window
        // fill the screen with the gravity from the constructor; a zero animation leaves the
        // default window animation.
        if (!isShowing()) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
            attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attr.gravity = gravity;
            getWindow().setAttributes(attr);
            if (animation != 0)
                getWindow().setWindowAnimations(animation);
        }
        super.show();
    }
}
