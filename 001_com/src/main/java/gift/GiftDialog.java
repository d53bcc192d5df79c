/*
 * Modal dialog showing a gift image with an action button and a close button, built fully in the
 * constructor from the activity, the GiftInfo, the bitmap and a listener supplied by the caller.
 * Showing it records the current time for the current user under REQUEST_TIME_KEY. Closing it
 * through the close button sets the per-user close flag that GiftHelper.isGiftClosed reads. The
 * action button runs only the passed listener; the dialog does not dismiss itself on that tap.
 */
package gift;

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

public class GiftDialog extends Dialog {
    public View rootView;
    public Activity activity;
    public ImageView imageView;
    public TextView button;
    public ImageView closeButton;
    public GiftInfo gift;
    public Bitmap bitmap;
    public View.OnClickListener clickListener;

    public GiftDialog(Activity activity, GiftInfo gift, Bitmap bitmap, View.OnClickListener clickListener) {
        super(activity, R.style.book_list__dialog_default);
        this.activity = activity;
        this.gift = gift;
        this.bitmap = bitmap;
        this.clickListener = clickListener;
        initViews();
        bindListeners();
    }


    @SuppressLint("InflateParams")
    private void initViews() {
        // Window attributes are edited on the object returned by getWindow before the content is
        // set, and touches outside the dialog do not cancel it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.windowAnimations = R.style.dialogWindowAnim;
        lp.gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the params passed to setContentView decide the size: full
        // width, with height wrapping the content.
        rootView = inflater.inflate(R.layout.dialog_user_gift, null);
        imageView = (ImageView) rootView.findViewById(R.id.user_gift_img);
        button = (TextView) rootView.findViewById(R.id.user_gift_btn);
        closeButton = (ImageView) rootView.findViewById(R.id.user_gift_close);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(rootView, params);
        applyImage();
    }

    private void applyImage() {
        // In night mode the bitmap is wrapped in a drawable that carries the night colour filter,
        // so the shared bitmap itself is left unfiltered.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setColorFilter(Util.getNightModeColorFilter());
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                String name = Account.getInstance().getUserName();
                // The close flag is keyed by the current user name, so another account still sees
                // the gift. GiftManager clears the flag again when a response has isPop set.
                SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX + name, true);
            }
        });
        button.setOnClickListener(clickListener);
    }

    @Override
    public void dismiss() {
        // Exceptions from dismissing are swallowed, so callers need no guard.
        try {
            super.dismiss();
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void show() {
        try {
            // The timestamp is written only if super.show returns without throwing; any failure is
            // silently ignored.
            super.show();
            String userName = Account.getInstance().getUserName();
            SPHelper.getInstance().setLong(GiftInfo.REQUEST_TIME_KEY + userName, System.currentTimeMillis());
        } catch (Throwable throwable) {
        }
    }
}
