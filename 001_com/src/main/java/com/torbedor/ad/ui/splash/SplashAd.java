package com.torbedor.ad.ui.splash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.ad.util.AdUtil;

import java.util.Map;

import app.core.AdBase;
import app.core.AdItem;
import app.core.SplashAdListener;

/** The first-party splash ad: the downloaded photo of an AdItem shown in the welcome container. */
public class SplashAd extends AdBase {

    private final Activity activity;
    private final ViewGroup container;
    private SplashAdListener listener;
    private ImageView adView;
    private boolean adClosed;

    public SplashAd(Activity activity, ViewGroup container, AdItem adItem) {
        super(adItem);
        this.activity = activity;
        this.container = container;
    }

    public void setAdlistener(SplashAdListener listener) {
        this.listener = listener;
    }

    @Override
    public Context getViewContext() {
        return activity;
    }

    /** Reports onStart when the ad is in its period and its photo is on disk, onLoadFailed otherwise. */
    public void tryShow() {
        if (listener == null) {
            return;
        }
        if (adItem.isActive() && adItem.isPhotoReady()) {
            listener.onStart();
        } else {
            listener.onLoadFailed();
        }
    }

    public void showAd() {
        Bitmap bitmap = BitmapFactory.decodeFile(AdUtil.getAdResPath(adItem.photo.url, adItem.photo.type));
        if (bitmap == null) {
            if (listener != null) {
                listener.onLoadFailed();
            }
            return;
        }
        adView = new ImageView(activity);
        adView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        adView.setImageBitmap(bitmap);
        if (!TextUtils.isEmpty(adItem.link)) {
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && !adClosed) {
                        // action 1: the host opens the link from the shelf once the ad is closed
                        listener.onMessage(1, adItem.link);
                    }
                }
            });
        }
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE); // the host keeps its ad area hidden until an ad is shown
        if (listener != null) {
            listener.onShowAd(adItem.showTime);
        }
    }

    public boolean isAdClosed() {
        return adClosed;
    }

    public void onAdDismissed() {
        adClosed = true;
        if (adView != null) {
            container.removeView(adView);
            adView = null;
        }
        onAdClosed();
    }

    public void reportEvent(int type, Map<String, String> data) {
        onEvent(type, data);
    }

    /** 0 is the exposure, 1 the click. */
    @Override
    public void onEvent(int type, Map<String, String> data) {
        if (type == 0) {
            onAdExposed();
        } else if (type == 1) {
            onAdClicked();
        }
    }
}
