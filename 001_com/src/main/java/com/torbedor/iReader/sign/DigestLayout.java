/*
 * Shows the bookshelf digest text with its icon and the sign-in state, reading both from the
 * SignManager singleton on each refresh. updateDigest picks one of two looks. A real digest gets
 * the primary text color, a visible icon, the wider left margin and an arrow. The default or
 * no-network text gets the tertiary color, no icon and the narrower margin. Icons load through
 * VolleyLoader, and a view tag keeps late replies from overwriting a newer icon. Clicks go to a
 * listener the owner sets with setViewClickListener.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.view.widget.DigestTextView;
import com.torbedor.iReader.ui.view.widget.roundedimageview.RoundedImageView;
import com.torbedor.read.edu.R;

import app.sign.SignData;

/**
 * 书架书摘及签到布局
 */
public class DigestLayout extends FrameLayout implements OnClickListener {
    private DigestTextView digestView;
    private ProgressBar loadingBar;
    private RoundedImageView roundImageView;
    private TextView signView;
    private OnClickListener viewClickListener;
    private LinearLayout layoutContainer;
    private TextView tipView;
    private LinearLayout readTimeView;
    private TextView titleView;
    private boolean signed;

    public DigestLayout(Context context) {
        super(context);
        initView(context);
    }

    public DigestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DigestLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

    }

    /**
     * Updates the digest first, then the sign state. Each reads its current value from
     * SignManager.
     */
    public void refresh() {
        updateDigest();
        updateSignData();
    }

    private void updateDigest() {
        // With no digest available, the view keeps whatever it showed before.
        DigestData bookDigest = SignManager.getInstance().getBookDigest();
        if (bookDigest == null) {
            return;
        }
        // The cast requires the digest view's parent to be a RelativeLayout. The margin is edited
        // on these params and written back with setLayoutParams below.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) digestView.getLayoutParams();
        boolean isDefaultText = APP.getString(R.string.sign_default_text1).equals(bookDigest.mDigest);
        boolean needDrawArrow = false;
        // Only text equal to neither the default string nor the no-network string counts as a real
        // digest.
        if (!isDefaultText && !APP.getString(R.string.book_shelf_digest_no_network).equals(bookDigest.mDigest)) {
            digestView.setTextColor(getResources().getColor(R.color.color_common_text_primary));
            roundImageView.setVisibility(View.VISIBLE);
            layoutParams.leftMargin = (int) APP.getResources()
                    .getDimension(R.dimen.shelf_digest_text_margin_left_contain_icon);
            needDrawArrow = true;
        } else {
            // 无网络时展示无网络提示
            if (Device.getNetType() == -1) {
                // This rewrites mDigest on the shared object held by SignManager, so later
                // refreshes see the no-network text as well.
                bookDigest.mDigest = APP.getString(R.string.book_shelf_digest_no_network);
            }
            // When the net type is anything other than -1, the default text is shown unchanged.
            digestView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            roundImageView.setVisibility(View.GONE);
            layoutParams.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_text_margin_left);
        }
        digestView.setLayoutParams(layoutParams);
        digestView.setNeedDrawArrow(needDrawArrow);
        digestView.setText(bookDigest.mDigest);
        // The icon is requested whichever branch ran above, including when the icon view was just
        // hidden.
        if (!bookDigest.isDefault) {
            String iconPath = FileDownloadConfig.getDownloadFullIconPath(bookDigest.mPic);
            // The tag is set before the request so the callback can compare each reply's cache key
            // with the path of the newest request. For example, refresh A tags path A and refresh
            // B then tags path B; if A's reply arrives last, its key is path A, which no longer
            // matches the tag, so B's icon stays.
            roundImageView.setTag(R.id.bitmap_str_key, iconPath);
            VolleyLoader.getInstance().get(bookDigest.mPic, iconPath, new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate) {
                    // 仅当图片仍对应当前书摘时才设置
                    if (!BitmapUtil.isRecycled(container.mBitmap)
                            && container.mCacheKey.equals(roundImageView.getTag(R.id.bitmap_str_key))) {
                        roundImageView.setImageBitmap(container.mBitmap);
                    }
                }

                // Load failures are ignored, which leaves the previous bitmap in place.
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        } else {
            // A default digest uses the bundled logo drawable instead of a downloaded icon.
            roundImageView.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.logo));
        }
    }

    private void updateSignData() {
        setSignData(SignManager.getInstance().getSignData());
    }

    public void setSignData(SignData signData) {
        // A null SignData is treated as not signed.
        boolean signed = signData != null && signData.signed;
        setSigned(signed);
    }

    public void setSigned(boolean signed) {

    }




    @Override
    public void onClick(View view) {
        // Passes the clicked view unchanged to the listener given to setViewClickListener.
        viewClickListener.onClick(view);
    }


    public TextView getDigestView() {
        return digestView;
    }

    public LinearLayout getReadTimeView() {
        return readTimeView;
    }

    public ImageView getRoundImageView() {
        return roundImageView;
    }

    public TextView getSignView() {
        return signView;
    }

    public void setViewClickListener(OnClickListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }
}
