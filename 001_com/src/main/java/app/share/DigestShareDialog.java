/*
 * Shows a full-window dialog anchored at the bottom that frames a card view supplied by the
 * caller, and shares a snapshot of that card. The constructor inflates the layout and adds the
 * card to the container with margins. It also points the three channel buttons at one click
 * listener, which reads each button's Integer tag. On a tap, the dialog dismisses, draws the
 * container into a bitmap and saves it in the cache directory. It then hands that path, with the
 * digest's mCardTitle, mCardRecLag and mCardPic, to the Share singleton. Every key, touch or
 * trackball event is first reported to the owning activity.
 */
package app.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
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

import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;
import app.support.BitmapUtils;
import statusbar.StatusBarUtil;

public class DigestShareDialog extends Dialog {

    public Activity activity;
    public int animStyle;
    public int gravity;
    public View contentView;
    public DigestData digest;
    public View wechatButton;
    public View friendsButton;
    public View weiboButton;
    public ImageView closeButton;

    public FrameLayout container;

    public boolean nightMode = false;

    /**
     * These values are stored as the share buttons' tags and mapped back to ShareEnum in
     * shareClickListener, so a change here must be matched in that switch.
     */
    final static public int TAG_WECHAT = 1;
    final static public int TAG_FRIENDS = 2;
    final static public int TAG_WEIBO = 3;

    public DigestShareDialog(Activity activity, DigestData digest, View contentView) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        this.animStyle = R.style.Animation_menuAnim;
        this.gravity = Gravity.BOTTOM;
        this.contentView = contentView;
        this.digest = digest;
        // initViews adds contentView to the container, so contentView must be assigned before this
        // call; otherwise addView would receive null.
        initViews(activity);
    }

    /**
     * A dialog has its own window, so input handled here does not reach the activity's
     * onUserInteraction unless the dispatch overrides below forward it.
     */
    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    private void initViews(final Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.digest_share_dialog, null);
        setContentView(layout);

        closeButton = ((ImageView) layout.findViewById(R.id.share_close_btn));
        wechatButton = layout.findViewById(R.id.btn_share_wechat);
        friendsButton = layout.findViewById(R.id.btn_share_friends);
        weiboButton = layout.findViewById(R.id.btn_share_weibo);
        container = (FrameLayout) layout.findViewById(R.id.container);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = lp.rightMargin = Util.dipToPixel2(APP.getAppContext(), 12);
        lp.topMargin = Util.dipToPixel2(APP.getAppContext(), 10);
        lp.bottomMargin = Util.dipToPixel2(APP.getAppContext(), 42);
        // The share click captures the whole container, margin areas included, so the card's drawn
        // content and its placement here become the shared image.
        container.addView(contentView, lp);

        wechatButton.setTag(TAG_WECHAT);
        friendsButton.setTag(TAG_FRIENDS);
        weiboButton.setTag(TAG_WEIBO);
        wechatButton.setOnClickListener(shareClickListener);
        friendsButton.setOnClickListener(shareClickListener);
        weiboButton.setOnClickListener(shareClickListener);
        // Closing without sharing also calls recycle() on the Share singleton, while a share
        // button dismisses and calls onShare instead.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Share.getInstance().recycle();
            }
        });
        // nightMode is read again each time the dialog is shown, so a value set after construction
        // tints the close icon. mutate() keeps the color filter off other users of the same drawable.
        applyCloseIcon();
        StatusBarUtil.setDialogStatusBarColor(this, 0);
    }

    /**
     * The close icon is rebuilt from digest_share_close on each call. The day branch sets the
     * untinted drawable, so nightMode can switch either way between shows.
     */
    private void applyCloseIcon() {
        if (nightMode) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.digest_share_close).mutate();
            drawable.setColorFilter(Util.getNightModeColorFilter());
            closeButton.setImageDrawable(drawable);
        } else {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.digest_share_close);
            closeButton.setImageDrawable(drawable);
        }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        // Window size, gravity and animation are applied only when the dialog is not yet showing;
        // a second show() on a visible dialog skips them but still refreshes the close icon.
        if (!isShowing()) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = gravity;
            getWindow().setAttributes(layoutParams);
            if (animStyle != 0)
                getWindow().setWindowAnimations(animStyle);
        }
        applyCloseIcon();
        super.show();
    }

    public View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The request is built from the digest before the channel is known; three empty
            // strings fill the middle arguments, and mImageURL is replaced below by the snapshot's
            // local path.
            MessageReqImage request = new MessageReqImage(digest.mCardTitle, digest.mCardRecLag, "", "", "", digest.mCardPic);

            // A missing tag throws on unboxing and a non-Integer tag throws on the cast; both fall
            // back to 0, which the default branch maps to WEIXIN_FRIEND, the same as TAG_FRIENDS.
            int tag;
            try {
                tag = (Integer) v.getTag();
            } catch (Throwable e) {
                tag = 0;
            }
            ShareEnum shareEnum;
            switch (tag) {
                case TAG_WECHAT:
                    shareEnum = ShareEnum.WEIXIN;
                    break;
                case TAG_FRIENDS:
                    shareEnum = ShareEnum.WEIXIN_FRIEND;
                    break;
                case TAG_WEIBO:
                    shareEnum = ShareEnum.WEIBO;
                    break;
                default:
                    shareEnum = ShareEnum.WEIXIN_FRIEND;
            }
            dismiss();
            // render the card container to a file and share it as a local image
            String path = PATH.getCacheDir() + "screen_" + this.hashCode();
            Bitmap bmp = BitmapUtils.captureView(container);
            BitmapUtils.saveBitmap(bmp, path);
            request.mImageURL = path;
            // The new ShareStatus is not kept, so this dialog does nothing with the share's
            // outcome.
            Share.getInstance().onShare(activity, shareEnum, request, new ShareStatus());

        }
    };
}
