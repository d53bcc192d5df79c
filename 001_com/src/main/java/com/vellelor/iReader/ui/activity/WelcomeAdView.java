/*
 * Builds the full-screen splash layer: it hosts a splash ad above a 92 dp bottom logo strip, shows
 * a skip/countdown label once the ad reports it is showing, and turns ad clicks into an Intent
 * that the host reads through getIntent. Control returns to the host through its Handler. Closing,
 * timing out, load failure and most clicks post message 22, while click action 2 routes straight
 * to the bookshelf and withholds that message. The host Activity and Handler must be set, by the
 * two-argument constructor or attachActivity, before loadAd, because the ad factory and the
 * intents use adActivity. The callbacks share adClosed, countDownTimer and adIntent, and releaseAd
 * detaches the listener and stops the timer.
 */
package com.vellelor.iReader.ui.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.ad.ui.splash.SplashAd;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.Map;

import app.core.AdEventManager;
import app.core.AdFactory;
import app.core.AdItem;
import app.core.SplashAdListener;

public class WelcomeAdView extends RelativeLayout {
    private Handler handler;
    private Activity adActivity;// 宿主用于广告展示
    private SplashAd splashAd; // 开屏广告
    private boolean adClosed = false; // 广告是否已关闭
    /**
     * Set by onMessage for click actions 1, 2 and 100 to 105 and left unchanged for any other
     * action; getIntent hands it to the host.
     */
    private Intent adIntent;
    private RelativeLayout adContainer;
    private Context adContext;
    /**
     * Created only when the ad reports a show time of at least 1000 ms, so every cancel of it is
     * null-checked.
     */
    private CountDownTimer countDownTimer;
    private TextView skipTextView;
    private AdViewGroup adViewGroup;
    /**
     * Starts fully transparent; startNightAnimation raises its alpha, and dispatchDraw paints it
     * over the children in night mode.
     */
    private Paint maskPaint;

    private SplashAdListener adListener;

    /**
     * The XML-inflation constructors leave adActivity and the host handler unset; init creates a
     * fallback Handler, and attachActivity must supply the real ones before loadAd.
     */
    public WelcomeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adContext = context;
        init();
    }

    public WelcomeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        adContext = context;
        init();
    }

    public WelcomeAdView(Context context) {
        super(context);
        adContext = context;
        init();
    }

    /**
     * The fields are assigned before init runs, so init keeps the host handler instead of creating
     * its own.
     */
    public WelcomeAdView(Activity activity, Handler h) {
        super(activity);
        adContext = activity;
        adActivity = activity;
        handler = h;
        init();
    }

    /**
     * showTime is in milliseconds, and 1000 or more gets a countdown that closes the ad when it
     * runs out. For example, 5000 gives an initial label of 5 by integer division, while shorter
     * times get a plain label and no timer.
     */
    private void createSkipButton(final int showTime) {
        final boolean isShowTimeValid = (showTime >= 1000);
        LOG.I("LOG", "getShowTime:" + showTime);
        skipTextView = new TextView(adContext);
        skipTextView.setBackgroundResource(R.drawable.bg_welcome_countdown_background);
        skipTextView.setTextColor(0xA6FFFFFF);
        skipTextView.setGravity(Gravity.CENTER);
        skipTextView.setTextSize(12);
        skipTextView.setText(isShowTimeValid ? showTime / 1000 + " 跳过" : "跳过");
        skipTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.E("LOG", "mCountDownTextView clicked");
                // Posting the close message first and then cancelling stops onFinish from posting
                // it a second time.
                closeAd();
                // 点击文字立即关闭
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });

        // The label gets 10 dp of horizontal and 4 dp of vertical padding, and 15 dp margins keep
        // it off the top-right corner.
        int pn0 = Util.dipToPixel2(IreaderApplication.getInstance(), 10);
        int pn1 = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
        skipTextView.setPadding(pn0, pn1, pn0, pn1);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(ALIGN_PARENT_RIGHT);
        rlp.topMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        rlp.rightMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        addView(skipTextView, rlp);

        // 开始记时
        if (isShowTimeValid) {
            // Ticks every 500 ms so the label changes close to each whole-second boundary.
            // onFinish closes the ad as the skip button does.
            countDownTimer = new CountDownTimer(showTime, 500) {
                @Override
                @SuppressLint("SetTextI18n")
                public void onTick(long millisUntilFinished) {
                    LOG.E("LOG", "CountDownTimer onTick:" + millisUntilFinished);
                    // Rounds up so the label never reads 0 while time remains. With 5000 ms, ticks
                    // near 5000 and 4500 show 5, 4000 shows 4, and 1500 shows 2.
                    skipTextView.setText((int) Math.ceil((float) millisUntilFinished / 1000) + " 跳过");
                }

                @Override
                public void onFinish() {
                    LOG.E("LOG", "CountDownTimer onFinish");
                    closeAd();
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Logs a launch-page click analytics event whose ext map carries the ad id under "id"; the id
     * is null when no ad object exists.
     */
    private static void reportAdClick(String adId) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_key = "launch_page";
        eventMapData.page_name = "启动画面";
        eventMapData.cli_res_type = "click_page";
        eventMapData.cli_res_name = "点击启动页面";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("id", adId);
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }

    /**
     * adViewGroup fills the parent except for a 92 dp bottom margin, and the logo view, 92 dp tall
     * and aligned to the bottom, fills exactly that strip, so the two do not overlap.
     */
    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        adViewGroup = new AdViewGroup(adContext.getApplicationContext());
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adContainer = new RelativeLayout(adContext.getApplicationContext());
        // The ad is created into adContainer; in this class it is made visible only when loading
        // fails.
        adContainer.setVisibility(GONE);
        adViewGroup.addView(adContainer, adLayoutParams);
        RelativeLayout.LayoutParams adViewLayParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adViewLayParams.bottomMargin = Util.dipToPixel2(adContext, 92);
        addView(adViewGroup, adViewLayParams);

        ImageView logoView = new ImageView(adContext.getApplicationContext());
        logoView.setImageResource(R.drawable.splash_logo);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams logoViewLayParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(adContext, 92));
        logoViewLayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(logoView, logoViewLayParams);
        adViewGroup.setLogoView(logoView);

        // Only the XML constructors reach here without a handler; the fallback lets closeAd post
        // without a null check until attachActivity replaces it.
        if (handler == null) {
            handler = new Handler();
        }

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * The callbacks read splashAd, so the listener is built only after loadAd has obtained a
     * non-null ad.
     */
    private void createAdListener() {
        adListener = new SplashAdListener() {
            @Override
            public void onStart() {
                LOG.E("LOG", "-------------------onLoadAdSuccess-----------------");
                // Skips showing when the ad object already reports itself closed.
                if (!splashAd.isAdClosed()) {
                    splashAd.showAd();
                }
            }

            @Override
            public void onLoadFailed() {
                LOG.E("LOG", "-------------------onLoadAdFailed-----------------");
                // On failure the container is revealed, the ad is told it was dismissed, and
                // message 22 lets the host move on as it would after a normal close.
                adContainer.setVisibility(VISIBLE);
                splashAd.onAdDismissed();
                handler.sendEmptyMessage(22);
            }

            @Override
            public void onCancel() {
                closeAd();
            }

            @Override
            public void onShowAd(int showTime) {
                LOG.E("LOG", "-------------------onShowAd-----------------");
                // The skip label and countdown appear only once the ad is actually showing, so the
                // timer measures display time rather than load time.
                createSkipButton(showTime);

                // Impression report: the device base parameters plus user id (p1) and user name go
                // as event type 0 to the ad and to AdEventManager. A failure in the latter is only
                // logged.
                Map<String, String> dataMap = DeviceInfor.getBaseParams(adContext.getApplicationContext());
                dataMap.put("p1", Account.getInstance().getUserID());
                dataMap.put("user", Account.getInstance().getUserName());
                splashAd.reportEvent(0, dataMap);

                try {
                    AdEventManager.getInstance().onAdEvent(adContext, 0, dataMap);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }

            @Override
            public void onMessage(int action, String data) {
                // Empty payloads and messages that arrive after the ad is closed are ignored; in
                // this class adClosed is set only by action 2.
                if (TextUtils.isEmpty(data))
                    return;

                if (adClosed) {
                    return;
                }

                try {
                    // Each accepted click is reported three ways: an analytics click event, event
                    // type 1 on the ad, and the same event on AdEventManager.
                    reportAdClick(splashAd == null ? null : splashAd.getAdId());

                    Map<String, String> dataMap = DeviceInfor.getBaseParams(adContext.getApplicationContext());
                    dataMap.put("p1", Account.getInstance().getUserID());
                    dataMap.put("user", Account.getInstance().getUserName());
                    splashAd.reportEvent(1, dataMap);

                    AdEventManager.getInstance().onAdEvent(adContext, 1, dataMap);

                    switch (action) {
                        // Actions 100 to 105 and 1 build the same deferred intent for the
                        // bookshelf activity, carrying the action as a string and the raw data.
                        // The host picks it up through getIntent after message 22.
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                            adIntent = new Intent(adActivity, ActivityBookShelf.class);
                            Bundle b3 = new Bundle();
                            b3.putString("action", String.valueOf(action));
                            b3.putString("data", data);
                            adIntent.putExtras(b3);
                            Uri uri3 = Uri.parse("splash://welcome");
                            adIntent.setData(uri3);
                            break;
                        case 1:
                            adIntent = new Intent(adActivity, ActivityBookShelf.class);
                            Bundle b2 = new Bundle();
                            b2.putString("action", String.valueOf(action));
                            b2.putString("data", data);
                            adIntent.putExtras(b2);
                            Uri uri2 = Uri.parse("splash://welcome");
                            adIntent.setData(uri2);
                            break;
                        case 2:
                            // Action 2 navigates here instead of deferring: it closes the ad,
                            // stops the countdown, clears pending message 15 and hands an intent
                            // flagged needStartBookShelf to BookshelfIntentRouter.
                            adClosed = true;
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            handler.removeMessages(15);
                            adIntent = new Intent();
                            Bundle b = new Bundle();
                            b.putString("action", String.valueOf(action));
                            b.putString("data", data);
                            b.putBoolean("needStartBookShelf", true);
                            adIntent.putExtras(b);
                            Uri uri = Uri.parse("splash://welcome");
                            adIntent.setData(uri);

                            BookshelfIntentRouter.handleIntent(adActivity, adIntent);
                            // Removing any queued message 22 and returning early means the host
                            // receives no close message for this click.
                            handler.removeMessages(22);

                            // The transition is picked by the payload: data mentioning
                            // ClubPlayerActivity slides in from the bottom, and anything else
                            // slides in from the side.
                            if (data.contains("ClubPlayerActivity")) {
                                Util.overridePendingTransition(adActivity, R.anim.push_bottom_in, R.anim.push_bottom_exit);
                            } else {
                                Util.overridePendingTransition(adActivity, R.anim.push_left_in, R.anim.push_left_out);
                            }
                            return;
                        default:
                            break;

                    }
                    // Remove-then-send leaves one message 22 queued even if a countdown or skip
                    // already posted one; the default case also arrives here with adIntent
                    // unchanged.
                    handler.removeMessages(22);
                    handler.sendEmptyMessage(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Signals the host to leave the splash screen; it neither sets adClosed nor cancels the
     * countdown.
     */
    private void closeAd() {
        handler.sendEmptyMessage(22);
        LOG.E("LOG", "onCloseAd");
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Paints colorPrimary first so that any area the children leave uncovered shows it; the
        // children draw next and the night mask last, on top of them.
        canvas.drawColor(getResources().getColor(R.color.colorPrimary));
        super.dispatchDraw(canvas);

        // 如果处于夜间模式 绘制黑色遮罩
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            // maskPaint stays transparent until startNightAnimation runs, so before then this rect
            // draws nothing visible.
            canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        }
    }

    public Intent getIntent() {
        return adIntent;
    }

    /**
     * Detaching the listener keeps late ad callbacks from posting messages or building intents;
     * messages already queued on the handler are left as they are.
     */
    public void releaseAd() {
        if (splashAd != null) {
            splashAd.setAdlistener((SplashAdListener) null);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void initAdManager() {
        APP.initAdManager();
    }

    public boolean isAdClosed() {
        return adClosed;
    }

    // 加载广告
    public boolean loadAd(AdItem adItem) {
        // A null result from the factory means there is no ad, and loadAd returns false without
        // building a listener.
        splashAd = (SplashAd) AdFactory.createAd(adActivity, "6", adContainer, adItem);
        if (splashAd != null) {
            createAdListener();
            splashAd.setAdlistener(adListener);
            // Passes the photo's height-to-width ratio, so 1920 by 1080 gives about 1.78; the
            // width check avoids dividing by zero.
            if (adItem.photo != null && adItem.photo.width > 0) {
                adViewGroup.setHwRatio(adItem.photo.height * 1.0f / adItem.photo.width);
            }
            // The listener is attached before tryShow so that callbacks triggered by it reach this
            // view.
            splashAd.tryShow();
        }
        return (splashAd != null);
    }

    /**
     * Supplies the host for views built by the XML constructors and replaces the fallback handler
     * from init.
     */
    public void attachActivity(Activity activity, Handler h) {
        adActivity = activity;
        handler = h;
    }

    // 夜间模式下渐显遮罩
    public void startNightAnimation() {
        // Fades the mask from transparent to black over 800 ms. Alpha is round(v * 255 * 0.6), so
        // it runs from 0 at the start to 153 at the end.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);

            animator.setDuration(800);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    maskPaint.setColor(Color.argb(Math.round((float) animator.getAnimatedValue() * 255 * 0.6f), 0, 0, 0));

                    // The redraw makes dispatchDraw pick up the new mask alpha.
                    postInvalidate();
                }
            });
            animator.start();
        }
    }
}
