/*
 * Builds a centered dialog with a transparent background that shows a gift picture with an action
 * button and a close button. The constructor stores its inputs. initView then inflates the layout,
 * finds the three views and paints the bitmap, tinted when night mode is on. bindListeners wires
 * the buttons last, because they only exist once initView has found them. The close button marks
 * the gift as closed for the current user, and each successful show stores the time it appeared;
 * both values go to SPHelper under keys built from the user name.
 */
package com.torbedor.iReader.account.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.GiftInfo;

public class GiftDialog extends Dialog {
    private View contentView;
    private Activity activity;
    private Bitmap bitmap;
    private ImageView giftImage;
    private TextView giftButton;
    private ImageView closeButton;
    private GiftInfo gift;
    private View.OnClickListener buttonListener;

    /**
     * The fields must be set before initView, which reads activity and bitmap. bindListeners must
     * come after it, since the buttons stay null until initView looks them up.
     */
    public GiftDialog(Activity activity, GiftInfo gift, Bitmap bitmap, View.OnClickListener buttonListener){
        super(activity, R.style.book_list__dialog_default);

        this.activity = activity;
        this.gift = gift;
        this.bitmap = bitmap;
        this.buttonListener = buttonListener;

        initView();

        bindListeners();
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftDialog.this.dismiss();
                // This per-user closed flag uses the same key that GiftRequest sets back to false
                // when a server response marks the gift as opened.
                String key = "gift_close_" + Account.getInstance().getUserName();
                SPHelper.getInstance().setBoolean(key,true);
            }
        });

        giftButton.setOnClickListener(buttonListener);
    }

    private void bindImage() {
        // Night mode is read once, while the dialog is being built, so turning it on or off later
        // does not retint this dialog.
        if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            // The filter is set on the drawable wrapper only, so the bitmap's own pixels stay
            // unchanged for the day-mode path.
            bitmapDrawable.setColorFilter(Util.getNightModeColorFilter());
            giftImage.setImageDrawable(bitmapDrawable);
        } else {
            giftImage.setImageBitmap(bitmap);
        }
    }

    @SuppressLint("InflateParams")
    private void initView() {
        //Get attributes object of current window
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.dialogWindowAnim;
        layoutParams.gravity = Gravity.CENTER;

        // Only outside touches are blocked; the back key can still cancel the dialog, and that
        // path does not set the close button's per-user flag.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.dialog_user_gift, null);
        giftImage = (ImageView) contentView.findViewById(R.id.user_gift_img);
        giftButton = (TextView) contentView.findViewById(R.id.user_gift_btn);
        closeButton = (ImageView) contentView.findViewById(R.id.user_gift_close);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(contentView,params);
        bindImage();
    }

    @Override
    public void dismiss(){
        // Any Throwable raised while dismissing is dropped, so callers can dismiss without
        // checking the window state first.
        try {
            super.dismiss();
        } catch (Throwable e) {
        }
    }

    @Override
    public void show () {
        try {
            super.show();
            // The key is the prefix joined straight to the user name, so user u1 gives
            // gift_request_timeu1. The time is written only when super.show() did not throw.
            String key = "gift_request_time" + Account.getInstance().getUserName();
            SPHelper.getInstance().setLong(key,System.currentTimeMillis()); // 记录弹出的时间
        } catch (Throwable e) {
        }
    }
}
