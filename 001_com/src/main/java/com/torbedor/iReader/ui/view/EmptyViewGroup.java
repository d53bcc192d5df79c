/*
 * Provides a full-size placeholder that shows a centred loading progress bar until showState
 * switches it to an image-and-message column for the empty or network-error state, or hides it.
 * initView builds both pieces centred in the parent and starts in the loading look. showState
 * records the state and swaps which piece is visible. A tap on the column in the network-error
 * state returns to the loading look and calls the registered ReFetchListener.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.read.edu.R;

public class EmptyViewGroup extends RelativeLayout {
    public static final int STATE_NET_ERROR = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_HIDDEN = 0;// 隐藏整个视图
    private ReFetchListener reFetchListener;
    public TextView messageView;
    /**
     * 0 隐藏
     * 1 网络错误
     * 2 无内容
     * */
    private int state;

    public EmptyViewGroup(Context context) {
        this(context, null);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return false;
    }

    public EmptyViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ImageView imageView;
    public BallProgressBar progressBar;

    private void initView(Context context) {
        int space15 = Util.dipToPixel(context, 15);

        // Fills its parent in both directions.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new BallProgressBar(context);
        // The progress bar fills the group and is also centred.
        progressBar.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LayoutParams) progressBar.getLayoutParams()).addRule(CENTER_IN_PARENT,RelativeLayout.TRUE);

        messageView = new TextView(context);
        messageView.setTextSize(14);
        messageView.setTextColor(Color.parseColor("#7f818181"));
        // LinearLayout params are used because the message is added to the inner vertical
        // LinearLayout. The margins put 15dp above and below the text.
        messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).topMargin = space15;
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).bottomMargin = space15;

        imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The image sits above the message.
        linearLayout.addView(imageView, 0);
        linearLayout.addView(messageView, 1);

        ((LayoutParams) linearLayout.getLayoutParams()).addRule(CENTER_IN_PARENT,RelativeLayout.TRUE);

        // The progress bar is added second, so it draws over the column.
        addView(linearLayout);
        addView(progressBar);

        // The group starts in the loading look even though `state` is still 0, the STATE_HIDDEN
        // value.
        progressBar.setVisibility(VISIBLE);
        progressBar.startBallAnimation();

        // Taps are ignored in every state except network error.
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_NET_ERROR) {
                    messageView.setVisibility(GONE);
                    // Returns to the loading look before refetch, so the image and message stay
                    // hidden until the next showState call.
                    progressBar.setVisibility(VISIBLE);
                    progressBar.startBallAnimation();
                    imageView.setVisibility(GONE);
                    if (reFetchListener != null) {
                        reFetchListener.refetch();
                    }
                }
            }
        });

    }

    /**
     * `message` is shown in every state except STATE_HIDDEN. isNeedNight lets a caller opt out of
     * the night tint.
     */
    public void showState(int state, String message, boolean isNeedNight) {
        this.state = state;
        Bitmap bitmap = null;
        if (state == STATE_EMPTY) {
            bitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.default_pic_impotant_idea);
        } else if (state == STATE_HIDDEN) {
            setVisibility(GONE);
            return;
        } else if (state == STATE_NET_ERROR) {
            bitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.default_pic_net_error);
        }
        // A state other than empty or network error loads no bitmap, so the image view is left
        // unchanged.
        if (imageView != null && bitmap != null) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageBitmap(bitmap);
            // The tint applies only when night mode is on in the config and the caller allows it.
            // Otherwise an earlier tint is removed.
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight && isNeedNight) {
                imageView.setColorFilter(Util.getNightShadowColor());
            } else {
                imageView.clearColorFilter();
            }
        }

        // Showing a result ends the loading look.
        if (progressBar != null) {
            progressBar.setVisibility(INVISIBLE);
            progressBar.stopBallAnimation();
        }

        setVisibility(VISIBLE);
        if (messageView != null) {
            messageView.setVisibility(VISIBLE);
            messageView.setText(message);
        }
    }

    public void showMessage(int state, String message) {
        // Always allows the night tint.
        showState(state, message, true);
    }

    public void setReFetchListener(ReFetchListener reFetchListener) {
        this.reFetchListener = reFetchListener;
    }

    public interface ReFetchListener {
        void refetch();
    }
}
