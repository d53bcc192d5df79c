/*
 * Shows a popup panel for a tapped English word in the reader, with its phonetic, translation and
 * word-root text, and lets the user play the pronunciation, add the word to the vocabulary list or
 * mark it as mastered. The caller passes the data through setStarDict and then build inflates and
 * fills the views. updateDictLayout, performTranslate or showTranslateResult register a
 * global-layout listener. Once translateDone is true, that listener measures the content, picks a
 * place above, below or in the middle relative to the anchor, and hands off to animateWindow. The
 * translate paths, the plugin callbacks and the layout runnable share translateDone, windowHeight,
 * topMargin, animatedHeight and lastTopMargin, so the order in which they are set matters.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.english.EnglishDataManager;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.HashMap;
import java.util.Map;

import app.core.NetworkUtil;
import app.core.StarDictWord;
import app.core.StringUtil;
import app.core.TtsLogUtil;
import dict.VocabularyBridge;
import app.core.WordBean;

/**
 * The window is its own click listener; onClick tells the play icon, the add-to-vocabulary row and
 * the mastered button apart by reference.
 */
public class WindowEnglishWord extends AbsWindow implements View.OnClickListener {
    /**
     * This dp value, converted to pixels, is used for edgePadding, the base window height and part
     * of the worst-case height in layoutOnGlobalLayout.
     */
    private static final int DEFAULT_MARGIN_DP = 8;
    /**
     * The three position values go into position and midLayout.setPosition. TOP means the panel
     * sits above the anchor, BOTTOM below it, and MIDDLE centred vertically on the screen.
     */
    public static final int SHOW_WINDOW_POS_TOP = 0;
    public static final int SHOW_WINDOW_POS_BOTTOM = 1;
    public static final int SHOW_WINDOW_POS_MIDDLE = 2;
    public static final int DICT_STATUS_UNINSTALL = 1;
    public static final int DICT_STATUS_UPDATE = 2;
    public static final int DICT_STATUS_INSTALLED_OLD = 3;
    public static final int DICT_STATUS_INSTALLED = 4;
    public static final int DICT_ICIBA_FLAG = 4;
    public static final int DICT_YD_FLAG = 5;

    private View rootLayout;
    private DictHighlightLinearLayout midLayout;
    private ScrollView scrollView;
    private LinearLayout dictLayout;
    private TextView contentView;
    private TextView titleView;
    private TextView soundMarkView;
    private TextView wordRootView;
    private ImageView playIcon;

    private View addVocabularyLayout;
    private TextView addVocabularyButton;
    private ImageView addVocabularyIcon;
    private TextView knowButton;
    private View buttonLayout;

    private View loadingView;

    /**
     * setupPopAnimation replaces this animation whenever position becomes TOP or BOTTOM, so it
     * opens from the side next to the anchor.
     */
    private Animation popAnimation; // 弹出动画
    private ValueAnimator heightAnimator; // 高度动画

    private String word;
    private StarDictWord wordInfo;
    private WordBean rootInfo;
    private PluginRely.IDict dictPlugin;

    private boolean isTranslateMode;
    private boolean translateDone;

    private int screenWidth;
    private int screenHeight;
    private int leftMargin;
    private int windowWidth;
    private int windowHeight;

    /**
     * This is the height given to the window by the last call to animateWindow. It is compared
     * with the new windowHeight to choose between a direct resize and a grow animation.
     */
    private int animatedHeight; // 记录动画结束后的高度
    private int topMargin;
    /**
     * This is the top margin from the last sizing; the grow animation starts from it when the
     * panel extends upward.
     */
    private int lastTopMargin;
    /**
     * The constructor sets this first, and layoutOnGlobalLayout overwrites it with the side it
     * actually picks.
     */
    private int position;

    // 真人发音
    private boolean isPlaying;
    /**
     * The listener is created lazily on the first playback and then reused. close clears it and
     * detaches it from the shared TTS manager.
     */
    private K12Rely.IEnglishTtsListener ttsListener;

    private boolean wordMaster; // 标记是否点击了'我已掌握'

    /**
     * The layout reads mPoint1.y as the anchor's top edge and mPoint2.y as its bottom edge. The
     * midpoint of the two x values is the horizontal centre the panel is placed over.
     */
    private TwoPointF anchor;
    private int leftOffset;
    private int popupWidth;
    /**
     * DEFAULT_MARGIN_DP in pixels, computed once in the constructor.
     */
    private int edgePadding;
    private int topOffset;

    /**
     * Only stores placement inputs; no views exist until build runs.
     */
    public WindowEnglishWord(Context context, TwoPointF anchor, int leftOffset, int popupWidth, int position) {
        super(context);
        this.anchor = anchor;
        this.leftOffset = leftOffset;
        this.popupWidth = popupWidth;
        edgePadding = Util.dipToPixel(APP.getAppContext(), DEFAULT_MARGIN_DP);
        // The first top edge is the anchor's top plus half the padding, using integer division.
        // For example, with 16 px padding and an anchor top of 300, topOffset is 308.
        topOffset = (int) (anchor.mPoint1.y + edgePadding / 2);
        this.position = position;
    }

    @Override
    public void build(int layer) {
        super.build(layer);

        popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
        popAnimation.setDuration(300);
        disableAnimation();

        // The layout is inflated invisible so it can be added to the root and measured without
        // showing. animateWindow makes it visible once its real size is known.
        rootLayout = RelativeLayout.inflate(getContext(), R.layout.read_english_word, null);
        rootLayout.setVisibility(View.INVISIBLE);
        
        // The starting height is just edgePadding; animateWindow later replaces these params with
        // the measured width and height.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(popupWidth, edgePadding);
        lp.leftMargin = leftOffset;
        lp.topMargin = topOffset;
        rootLayout.setLayoutParams(lp);
        
        midLayout = (DictHighlightLinearLayout) rootLayout.findViewById(R.id.layout_read_hight_mid);

        scrollView = (ScrollView) rootLayout.findViewById(R.id.dict_scroll);
        dictLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_dict);
        
        // 词典信息
        contentView = (TextView) rootLayout.findViewById(R.id.tv_stardict_view);
        titleView = (TextView) rootLayout.findViewById(R.id.dict_title);
        soundMarkView = (TextView) rootLayout.findViewById(R.id.tv_stardict_soundmark);
        wordRootView = (TextView) rootLayout.findViewById(R.id.tv_stardict_root);
        playIcon = (ImageView) rootLayout.findViewById(R.id.dict_icon_play);
        
        // 底部按钮
        addVocabularyLayout = rootLayout.findViewById(R.id.ll_add_vocabulary_table);
        addVocabularyButton = (TextView) rootLayout.findViewById(R.id.btn_add_vocabulary_table);
        addVocabularyIcon = (ImageView) rootLayout.findViewById(R.id.iv_add_vocabulary_table);
        // ‘我已掌握’入口
        knowButton = (TextView) rootLayout.findViewById(R.id.btn_i_know);
        buttonLayout = rootLayout.findViewById(R.id.layout_stardict_btn);
        
        // midLayout receives the anchor here; layoutOnGlobalLayout and setupPopAnimation later
        // also give it the chosen left margin and position.
        midLayout.setTwoPointF(anchor);
        playIcon.setOnClickListener(this);
        addVocabularyLayout.setOnClickListener(this);
        knowButton.setOnClickListener(this);

        // 填充数据
        bindWordViews();

        updateVocabularyState(); // 更新添加生词状态
        // At this point position still holds the constructor value, so the first animation matches
        // the side the caller asked for.
        setupPopAnimation();

        addRoot(rootLayout);
        
        // 预加载真人发音资源
        if(TTSEnglishWordManager.mIsNeedPreLoadTTS) {
            // The TTS player is warmed up ahead of time so the first tap on the play icon does not
            // wait for it to initialise.
            TTSEnglishWordManager.getInstance().initTTSPlayer(null);
        }
    }

    @Override
    public void close() {
        // A running height animator is cancelled so its update listener stops changing the layout
        // params of a closed window.
        super.close();
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
        }
        
        ttsListener = null;
        TTSEnglishWordManager.getInstance().setIEnglishTtsListener(null);
        // Detaching the listener before cancelling keeps the shared TTS manager from calling back
        // into this window after it closes.
        TTSEnglishWordManager.getInstance().cancel(true);
    }

    @Override
    public boolean contains(float x, float y) {
        // The test uses rootLayout's bounds in its parent's coordinates, so x and y must be given
        // in that same space.
        Rect rect = new Rect(rootLayout.getLeft(), rootLayout.getTop(), rootLayout.getRight(), rootLayout.getBottom());
        return rect.contains((int) x, (int) y);
    }

    /**
     * 填充单词数据
     */
    private void bindWordViews() {
        // With a null wordInfo the phonetic and translation views keep whatever they showed
        // before; only the vocabulary state refresh still runs.
        if (wordInfo != null) {
            if (TextUtils.isEmpty(wordInfo.phonetic)) {
                soundMarkView.setText("");
                soundMarkView.setVisibility(View.GONE);
            } else {
                soundMarkView.setVisibility(View.VISIBLE);
                soundMarkView.setText(wordInfo.getSoundMark());
            }

            if (TextUtils.isEmpty(wordInfo.translation)) {
                contentView.setText("");
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setText(wordInfo.translation);
                contentView.setVisibility(View.VISIBLE);
            }
        }


        if (rootInfo != null) {
            // The root line appears only when both structure and rootVariant are non-empty;
            // meaning and explain are optional extra lines.
            if (TextUtils.isEmpty(rootInfo.structure) || TextUtils.isEmpty(rootInfo.rootVariant)) {
                wordRootView.setVisibility(View.GONE);
                wordRootView.setText("");
            } else {
                wordRootView.setVisibility(View.VISIBLE);
                StringBuilder rootInfoStr = new StringBuilder();
                rootInfoStr.append("词根： ").append(rootInfo.rootVariant);
                if (!TextUtils.isEmpty(rootInfo.meaning)) {
                    rootInfoStr.append("\n").append(rootInfo.meaning);
                }
                if (!TextUtils.isEmpty(rootInfo.explain)) {
                    rootInfoStr.append("\n").append(rootInfo.explain);
                }

                SpannableStringBuilder builder = new SpannableStringBuilder(rootInfoStr.toString());
                // The prefix "词根： " is four characters long, so the span from 4 to 4 + length
                // colours exactly the root variant. For example, a five-letter variant is coloured
                // from index 4 to 9. Changing the prefix text means changing the start offset as
                // well.
                builder.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.color_common_text_accent)), 4, 4 + rootInfo.rootVariant.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                wordRootView.setText(builder);
            }
        }
        updateVocabularyState();
    }

    /**
     * 更新添加生词表状态
     */
    private void updateVocabularyState() {
        // Nothing is changed while the views are missing or the word is empty.
        if (addVocabularyButton != null && wordInfo != null && !TextUtils.isEmpty(wordInfo.word)) {
            String trimWord = wordInfo.word;
            if (VocabularyBridge.getInstance().existByWord(trimWord)) {
                addVocabularyButton.setText(APP.getString(R.string.vocabulary_added));
                addVocabularyIcon.setImageResource(R.drawable.icon_vocabulary_added);
                // Disabling the row once the word exists stops onClick from inserting the same
                // word a second time.
                addVocabularyLayout.setEnabled(false);
            } else {
                addVocabularyButton.setText(APP.getString(R.string.vocabulary_add));
                addVocabularyIcon.setImageResource(R.drawable.icon_to_add);
                addVocabularyLayout.setEnabled(true);
            }
        }
    }

    /**
     * 设置窗口高度，位置，显示动画
     */
    private void layoutDictPanel() {
        // This path uses screenWidth and screenHeight as stored by updateDictLayout, so that
        // method must have run first. It passes animate as false, so a panel that is already shown
        // grows instead of popping in again.
        int margin = Util.dipToPixel(PluginRely.getAppContext(), 10);
        int offset = Util.dipToPixel(PluginRely.getAppContext(), 5); // 距离锚点矩形上边距的偏移量
        layoutOnGlobalLayout(screenWidth, screenHeight, offset, margin, false);
    }

    /**
     * 注册监听器以测量展开View后的数据
     * @param width  屏幕宽度
     * @param height 屏幕高度
     * @param gap    距离锚点矩形的上或下边距
     * @param margin 窗口宽度超过屏幕宽度时收缩的宽度
     * @param animate 是否播放弹出动画
     */
    private void layoutOnGlobalLayout(final int width, final int height, final int gap, final int margin, final boolean animate) {
        // Each call adds a new listener. A listener stays registered through layout passes until
        // translateDone is true, and only then removes itself and does its work.
        final ViewTreeObserver viewTreeObserver = dictLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Returning here without removing the listener lets it fire again on the next
                // layout pass, after a translate callback has set translateDone.
                if (!translateDone)
                    return;
                viewTreeObserver.removeGlobalOnLayoutListener(this);
                // 在post里获取View的宽高
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // windowHeight is rebuilt from the base padding on every run, so repeated
                        // layouts do not add up.
                        windowHeight = Util.dipToPixel(APP.getAppContext(), DEFAULT_MARGIN_DP);
                        // 滚动区域最大高度
                        final int maxHeight = Util.dipToPixel(getContext(), 140);
                        int itemMargin = getDictLayoutChildrenViewMargins();
                        // When the content is taller than 140 dp, the scroll view is fixed at that
                        // height and the content scrolls. For example, with a 16 px base, no item
                        // margin, a 280 px cap, a 40 px title and 60 px of buttons, windowHeight
                        // is 16 + 280 + 40 + 60 = 396.
                        if (dictLayout.getHeight() > maxHeight) {
                            // 内容超过最大高度
                            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(windowWidth, maxHeight);
                            ll.height = maxHeight;
                            scrollView.setLayoutParams(ll);
                            scrollView.invalidate();

                            windowHeight += itemMargin;
                            windowHeight += maxHeight + titleView.getHeight() + buttonLayout.getHeight();
                        } else {
                            int tempHeight = 0;
                            // A hidden scroll view adds nothing, so the window is just the base
                            // padding plus the item margin.
                            if (scrollView.getVisibility() == View.VISIBLE) {
                                // 内容未超过最大高度
                                tempHeight = dictLayout.getHeight()
                                        + titleView.getHeight() + buttonLayout.getHeight();
                                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(windowWidth, dictLayout.getHeight());
                                scrollView.setLayoutParams(ll);
                                scrollView.invalidate();
                            }
                            windowHeight += itemMargin;
                            windowHeight += tempHeight;
                        }
                        // The width is clamped after the scroll view has already been given the
                        // old windowWidth. If the panel is wider than the screen it shrinks to
                        // screen width minus margin, for example 1080 - 20 = 1060.
                        windowWidth = windowWidth > width ? (width - margin) : windowWidth;
                        // 定位位置
                        int angleSize = Util.dipToPixel(APP.getAppContext(), DEFAULT_MARGIN_DP)
                                + itemMargin
                                + Util.dipToPixel(getContext(), 20)
                                + maxHeight
                                + titleView.getHeight()
                                + buttonLayout.getHeight();
                        // Below the anchor is tried first, then above, then the middle of the
                        // screen. For example, with a 2000 px screen, an anchor bottom at 1500 and
                        // 500 px needed, the space below is 500, which is not greater than 500, so
                        // the code checks above next.
                        if (height - anchor.mPoint2.y > Math
                                .max(windowHeight, angleSize)) {
                            topMargin = (int) (anchor.mPoint2.y + gap);
                            position = SHOW_WINDOW_POS_BOTTOM;
                        } else if (anchor.mPoint1.y > Math.max(windowHeight, angleSize)) {
                            topMargin = (int) (anchor.mPoint1.y - windowHeight - gap);
                            position = SHOW_WINDOW_POS_TOP;
                        } else {
                            topMargin = (height - windowHeight) / 2;
                            position = SHOW_WINDOW_POS_MIDDLE;
                        }
                        // 上边距不能为负
                        if (topMargin <= 0) {
                            int padding = Util.dipToPixel2(getContext(), 10);
                            topMargin = DiffShapeScreenUtil.isNeedTopPadding() ? Math.max(padding, DiffShapeScreenUtil.mDefaultPadding) : padding;
                        }
                        // The panel is centred over the anchor and clamped between a left and
                        // right limit of 5 dp plus the first DiffShapeScreenUtil padding. For
                        // example, with a 1080 px screen, a 600 px window and 10 px limits, a
                        // centre of 1000 gives 700, which is clamped to 1080 - 600 - 10 = 470.
                        float centerX = (anchor.mPoint1.x + (anchor.mPoint2.x - anchor.mPoint1.x) / 2);
                        leftMargin = (int) (centerX - windowWidth / 2);
                        int currenLimitLeft = Util.dipToPixel(getContext(), 5) + DiffShapeScreenUtil.getPaddingArray()[0]; // 动态计算左边距
                        int currenLimitRight = width - windowWidth - Util.dipToPixel(getContext(), 5) - DiffShapeScreenUtil.getPaddingArray()[0]; // 动态计算右边距
                        if (leftMargin < currenLimitLeft) {
                            leftMargin = currenLimitLeft;
                        } else if (leftMargin > currenLimitRight) {
                            leftMargin = currenLimitRight;
                        }
                        midLayout.setParamsLeft(leftMargin);

                        // The animation is reloaded because position may have just changed.
                        setupPopAnimation();

                        if (rootLayout != null){
                            animateWindow(animate, position);
                        }
                    }
                }, 0);
            }
        });

    }

    /**
     * 设置窗口动画
     */
    private void setupPopAnimation() {
        // For MIDDLE no case matches, so the previously loaded popAnimation is kept.
        midLayout.setPosition(position);

        switch (position) {
            case SHOW_WINDOW_POS_TOP:
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
                popAnimation.setDuration(300);
                break;
            case SHOW_WINDOW_POS_BOTTOM:
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
                popAnimation.setDuration(300);
        }
    }

    /**
     * 设置窗口高度以及动画效果
     *
     * @param animate  是否播放弹出动画
     * @param position 显示的位置
     */
    private void animateWindow(boolean animate, int position) {
        // The window is sized directly on the first show (animate true) or when the new height is
        // not larger than the current one. Only growth of an already visible panel is animated.
        if (animate || animatedHeight >= windowHeight) { // 首次显示或者高度未增加
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;
            rootLayout.setLayoutParams(lp);

            rootLayout.setVisibility(View.VISIBLE);
            if (animate) {
                rootLayout.startAnimation(popAnimation);
            }
        } else { // 如果已经显示，则采用向上或向下拉长的方式显示Window
            // If a grow animation is still running, this returns without updating animatedHeight
            // or lastTopMargin, so the next layout animates from the older values.
            if (heightAnimator != null && heightAnimator.isRunning())
                return;
            rootLayout.setVisibility(View.VISIBLE);

            final int fromHeight = animatedHeight;
            final int toHeight = windowHeight;
            final int fromTop = lastTopMargin;
            final int toTop = topMargin;
            // The grow animation moves the height from the last height to the new one over 100 ms.
            heightAnimator = ValueAnimator.ofFloat(fromHeight, toHeight);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float animatedValue = (Float) valueAnimator.getAnimatedValue();
                    float fraction = valueAnimator.getAnimatedFraction();

                    // windowWidth and leftMargin are read from the fields on each frame, so a
                    // relayout during the animation takes effect immediately.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(windowWidth, (int) animatedValue);
                    lp.leftMargin = leftMargin;
                    // For TOP and MIDDLE the top margin is moved along with the height, so the
                    // panel extends upward. For BOTTOM the top stays at toTop and the panel
                    // extends downward.
                    if (position == SHOW_WINDOW_POS_TOP || position == SHOW_WINDOW_POS_MIDDLE) {
                        // 向上展开
                        float topMarginDelts = (toTop - fromTop);
                        lp.topMargin = (int) (fromTop + topMarginDelts * fraction);
                    } else {
                        // 向下展开
                        lp.topMargin = toTop;
                    }
                    rootLayout.setLayoutParams(lp);

                }
            });
            heightAnimator.setDuration(100);
            heightAnimator.start();
            // These are recorded when the animation starts, not when it ends, so a later relayout
            // compares against the target height.
            animatedHeight = windowHeight;
            lastTopMargin = topMargin;
            return;
        }

        animatedHeight = windowHeight;
        lastTopMargin = topMargin;
    }

    /**
     * 往词典区域添加显示结果的View
     */
    private void addResultViews() {
        // contentView and wordRootView are reused across calls. A view that still has a parent
        // cannot be added again, so callers clear dictLayout before calling this.
        dictLayout.addView(contentView);
        dictLayout.addView(wordRootView);
    }

    /**
     * 移除Loading View
     */
    private void removeLoadingView() {
        // The loading view is found by the id set in showLoadingView; if it is not there, nothing
        // changes.
        View loadingView = dictLayout.findViewById(R.id.id_dict_translate_loading);
        if (loadingView != null)
            dictLayout.removeView(loadingView);
    }

    /**
     * 显示加载中的占位View
     */
    private void showLoadingView() {
        if (dictLayout == null)
            return;

        // The loading view is inflated once and reused, and its layout params are set only at
        // creation.
        if (loadingView == null) {
            loadingView = View.inflate(PluginRely.getAppContext(), R.layout.read_highlight_dict_item, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            loadingView.setLayoutParams(lp);
        }

        // The id is what removeLoadingView, TranslateError and showTranslateError use to find this
        // view.
        loadingView.setId(R.id.id_dict_translate_loading);

        loadingView.findViewById(R.id.dict_top_divider).setVisibility(View.GONE);
        loadingView.findViewById(R.id.dict_pron).setVisibility(View.GONE);

        TextView content = (TextView) loadingView.findViewById(R.id.dict_content);
        loadingView.findViewById(R.id.dict_lang).setVisibility(View.GONE);
        content.setText("加载中…");

        // Clearing first detaches the reused result views so addResultViews can attach them again
        // under the loading view.
        dictLayout.removeAllViews();
        dictLayout.addView(loadingView);
        addResultViews();
    }

    /**
     * 显示标题和释义区域
     */
    private void showTitleAndScroll() {
        if (titleView != null) {
            // The title shows the word passed to setStarDict, not wordInfo.word.
            titleView.setText(word);
        }

        if (scrollView != null) {
            scrollView.setVisibility(View.VISIBLE);
            if (titleView != null)
                titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 手动翻译！
     */
    public void performTranslate() {
        // An empty word does nothing. On an unsupported device only translateDone is set, so any
        // waiting layout listener can go ahead with the current content.
        if (StringUtil.isEmpty(word)) return;
        if (DeviceInfor.isDictUnsupportedDevice()) {
            translateDone = true;
            return;
        }

        // Clearing translateDone makes the layout listener registered below wait for a callback or
        // an error.
        translateDone = false;
        isTranslateMode = true;

        // Local dictionary data is preferred: if a translation is already present, the plugin is
        // skipped and the result is shown straight away.
        if (wordInfo != null && !TextUtils.isEmpty(wordInfo.translation)) {
            showTranslateResult(null);
            return;
        }

        showLoadingView();

        if (dictPlugin != null) {
            DictTranslateWordListener listener = new DictTranslateWordListener();
            dictPlugin.translateWord(word, listener);
        } else {
            // Without a plugin the loading view shows an install hint, and showTranslateError sets
            // translateDone.
            showTranslateError("点击去安装词典插件");
        }
        // The listener is registered after the request. If the plugin answers before the next
        // layout pass, translateDone is already true and that pass goes ahead.
        layoutDictPanel();
        showTitleAndScroll();
    }

    /**
     * 翻译单词！
     */
    public void setDictText() {
        // Unlike performTranslate, this does not check for local data or call layoutDictPanel. It
        // relies on a listener already registered, for example by updateDictLayout.
        if (StringUtil.isEmpty(word))
            return;
        if (DeviceInfor.isDictUnsupportedDevice()) {
            translateDone = true;
            return;
        }

        translateDone = false;
        isTranslateMode = false;
        showLoadingView();
        if (dictPlugin != null) {
            DictTranslateWordListener listener = new DictTranslateWordListener();
            dictPlugin.translateWord(word, listener);
        } else {
            showTranslateError("点击去安装词典插件");
        }
        // isTranslateMode is true again before return, so the posted layout runnable, which runs
        // later, adds the translate-mode item margin.
        isTranslateMode = true;
        showTitleAndScroll();
    }

    /**
     * 翻译接口回调
     */
    public class DictTranslateWordListener implements TranslateWordListener {
        private DictTranslateWordListener() {}

        @Override
        public void TranslateError() {
            // Only the text inside the loading view changes. With no network, a tap retries
            // through performTranslate; otherwise a no-definition message is shown and any earlier
            // retry listener is removed.
            View loadingView = dictLayout.findViewById(R.id.id_dict_translate_loading);
            if (loadingView != null) {
                loadingView.findViewById(R.id.dict_lang).setVisibility(View.GONE);
                TextView tv = (TextView) loadingView.findViewById(R.id.dict_content);
                if (NetworkUtil.isNoNetwork()) {
                    tv.setText("网络不可用，点击重试");
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performTranslate();
                        }
                    });
                } else {
                    tv.setText("暂无释义。");
                    tv.setOnClickListener(null);
                }
            }
            WindowEnglishWord.this.showTitleAndScroll();
            translateDone = true;
        }

        @Override
        public void TranslateOk(final DictParaphrasisInfo paraInfo) {
            // The result is handled from the application handler's queue with zero delay, not
            // inside the plugin's call.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTranslateResult(paraInfo);
                }
            }, 0);
        }

        @Override
        public void TranslateOk(final View result) {
            removeLoadingView();
            if (result == null) {
                translateDone = true;
                return;
            }
            dictLayout.addView(result, 0);
            WindowEnglishWord.this.showTitleAndScroll();
            translateDone = true;
        }
    }

    /**
     * 根据返回结果区分展示结果
     * @param dictParaphrasisInfo 词典插件返回的释义
     */
    private void showTranslateResult(DictParaphrasisInfo dictParaphrasisInfo) {
        // A null info is allowed; buildParaphrase then falls back to local data or returns an
        // empty string.
        removeLoadingView();
        translateDone = true;
        // Clearing the layout detaches the result views so addResultViews can add them again; this
        // also drops any plugin view.
        dictLayout.removeAllViews();

        // 添加插件返回释义
        String translationResult = buildParaphrase(dictParaphrasisInfo);
        contentView.setText(translationResult);
        addResultViews();
        showTitleAndScroll();
        translateDone = true;
        layoutDictPanel();
    }

    /**
     * 拼接返回释义
     * @param dictParaphrasisInfo 词典插件返回的释义
     * @return 拼接后的释义文本
     */
    private String buildParaphrase(DictParaphrasisInfo dictParaphrasisInfo) {
        // A local translation takes priority over whatever the plugin returned.
        if (wordInfo != null && !TextUtils.isEmpty(wordInfo.translation)) {
            return wordInfo.translation;
        }
        StringBuilder result = new StringBuilder("");
        // Only the first group with a non-null mCxsInfo is used. Each part of speech starts on a
        // new line, with its label on its own line and its meanings joined by "；". For example,
        // "n." with "a","b" and "v." with "c" gives "n.\na；b\nv.\nc".
        if (dictParaphrasisInfo != null && dictParaphrasisInfo.mYbsInfos != null) {
            for (DictParaphrasisInfo.DictYbsInfo dictYbsInfo : dictParaphrasisInfo.mYbsInfos) {
                if (dictYbsInfo.mCxsInfo == null)
                    continue;
                for (int j = 0; j < dictYbsInfo.mCxsInfo.length; j++) {
                    DictParaphrasisInfo.DictCxsInfo cxs = dictYbsInfo.mCxsInfo[j];
                    if (j != 0)
                        result.append("\n");
                    // An empty label leaves out the label line, so the meanings start directly
                    // after the separator.
                    if (!TextUtils.isEmpty(cxs.mCx)) {
                        result.append(cxs.mCx).append("\n");
                    }
                    for (int k = 0; k < cxs.mJxs.length; k++) {
                        result.append(cxs.mJxs[k]);
                        if (k < cxs.mJxs.length - 1)
                            result.append("；");
                    }
                }
                // 只取第一组有词性信息的释义
                return result.toString();
            }
        }
        String paraphrase = result.toString();
        return paraphrase;
    }

    /**
     * 显示翻译错误！
     * @param errorHint 错误提示
     */
    private void showTranslateError(String errorHint) {
        // An empty hint just removes the loading view. A non-empty hint replaces the loading text,
        // but only when the loading view is present.
        if (!StringUtil.isEmpty(errorHint)) {
            View loadingView = dictLayout.findViewById(R.id.id_dict_translate_loading);
            if (null != loadingView) {
                TextView tv = (TextView) loadingView.findViewById(R.id.dict_content);
                loadingView.findViewById(R.id.dict_lang).setVisibility(View.GONE);

                // With no network, a retry action is offered first; a missing plugin comes next,
                // where a tap opens the plugin install flow; otherwise the hint is shown as plain
                // text.
                if (NetworkUtil.isNoNetwork()) {
                    tv.setText("网络不可用，点击重试");
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performTranslate();
                        }
                    });
                } else if (dictPlugin == null) {
                    tv.setText(errorHint);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Plugin.startPluginDICT(PluginRely.getCurrActivity());
                        }
                    });
                } else {
                    tv.setText(errorHint);
                    tv.setOnClickListener(null);
                }
            }
            showTitleAndScroll();
        } else {
            removeLoadingView();
        }
        // This is set on every path, so a waiting layout listener is released even when nothing
        // was shown.
        translateDone = true;
    }

    /**
     * 添加到生词本
     */
    private void addToVocabulary() {
        // Nothing is stored without a word; on success the addition is logged, and on failure a
        // toast is shown.
        if (wordInfo == null || TextUtils.isEmpty(wordInfo.word))
            return;

        Map<String, String> map = getWordMap(wordInfo, rootInfo);
        if (map != null) {
            boolean result = VocabularyBridge.getInstance().insertVocabulary(map);
            if (result) {
                TtsLogUtil.logAddVocabulary(wordInfo.word);
            } else {
                APP.showToast(APP.getString(R.string.vocabulary_add_fail));
            }
        }
    }

    /**
     * 获取单词信息Map
     * @param starDictWord 单词信息
     * @param wordBean     词根信息
     * @return 单词信息Map
     */
    public Map<String, String> getWordMap(StarDictWord starDictWord, WordBean wordBean) {
        // The map uses fixed keys and holds only non-empty values. Root fields are added even when
        // starDictWord is null, so the map can be partial or empty.
        Map<String, String> wordMap = new HashMap<String, String>();
        if (starDictWord != null && !TextUtils.isEmpty(starDictWord.word)) {
            wordMap.put("word", starDictWord.word);
            if (!TextUtils.isEmpty(starDictWord.tag)) {
                wordMap.put("wordlevel", starDictWord.tag);
            }
            if (!TextUtils.isEmpty(starDictWord.phonetic)) {
                wordMap.put("soundmark", starDictWord.phonetic);
            }
            if (!TextUtils.isEmpty(starDictWord.translation)) {
                wordMap.put("translation", starDictWord.translation);
            }
        }
        if (wordBean != null) {
            if (!TextUtils.isEmpty(wordBean.rootVariant)) {
                wordMap.put("rootvariant", wordBean.rootVariant);
            }
            if (!TextUtils.isEmpty(wordBean.meaning)) {
                wordMap.put("meaning", wordBean.meaning);
            }
            if (!TextUtils.isEmpty(wordBean.structure)) {
                wordMap.put("structure", wordBean.structure);
            }
            if (!TextUtils.isEmpty(wordBean.explain)) {
                wordMap.put("explain", wordBean.explain);
            }
        }

        return wordMap;
    }

    /**
     * 播放真人发音
     */
    private void playWordSound() {
        // While isPlaying is set, taps are ignored. It is cleared when progress leaves [0, 1) or
        // when the TTS manager reports an error.
        if (isPlaying)
            return;
        if (wordInfo != null && !TextUtils.isEmpty(wordInfo.word)) {
            if (ttsListener == null) {
                ttsListener = new K12Rely.IEnglishTtsListener() {

                    @Override
                    public void onStatusChange(TTSStatus ttsStatus) {
                        // ignore
                    }

                    @Override
                    public void onSpeakProgress(TTSContent ttsContent, float progress) {
                        // 进度在[0,1)内为播放中，否则视为播放结束
                        if (progress >= 0 && progress < 1) {
                            Drawable drawable = playIcon.getDrawable();
                            if (drawable != null && drawable instanceof AnimationDrawable) {
                                AnimationDrawable animaionDrawable = (AnimationDrawable) drawable;
                                if (!animaionDrawable.isRunning()) {
                                    animaionDrawable.start();
                                }
                            }
                        } else {
                            WindowEnglishWord.this.isPlaying = false;
                            Drawable drawable = playIcon.getDrawable();
                            if (drawable != null && drawable instanceof AnimationDrawable) {
                                AnimationDrawable animaionDrawable = (AnimationDrawable) drawable;
                                if (animaionDrawable.isRunning()) {
                                    animaionDrawable.stop();
                                    animaionDrawable.selectDrawable(0);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(ErrorCode ttsErrorCode) {
                        WindowEnglishWord.this.isPlaying = false;
                    }
                };
            }

            // isPlaying is set before the request so a second tap during startup is ignored.
            isPlaying = true;

            TTSEnglishWordManager.getInstance().playWord(wordInfo.word, ttsListener);
            TtsLogUtil.logPlayWord(wordInfo.word);
        }
    }

    @Override
    public void onEnterAnimation() {
        // 入场动画
    }

    @Override
    public void onCloseAnimation() {

    }

    /**
     * This must be called before build, because build fills the views from these fields; word also
     * drives the title and the plugin request.
     */
    public void setStarDict(String word, StarDictWord starWord, WordBean wordBean,
                            PluginRely.IDict dict) {
        this.word = word;
        this.wordInfo = starWord;
        this.rootInfo = wordBean;
        this.dictPlugin = dict;
    }

    public boolean isWordMaster() {
        return wordMaster;
    }

    @Override
    public void onClick(View v) {
        if (v == addVocabularyLayout) {
            addToVocabulary();
            // The state is refreshed right after inserting, so a successful add disables the row.
            updateVocabularyState();
        } else if (v == playIcon) {
            playWordSound();
        } else if (v == knowButton) { // ‘我已掌握’
            if (wordInfo != null && !TextUtils.isEmpty(wordInfo.word)) {
                VocabularyBridge.getInstance().insertMaskedWord(getWordMap(wordInfo, rootInfo));
                // The in-memory masked words follow the repository at once.
                EnglishDataManager.loadWordIds();
                EnglishDataManager.wordIds.put(wordInfo.word, wordInfo.id);
                // The flag stays readable through isWordMaster after the window closes on the next
                // lines.
                wordMaster = true;
                knowButton.setEnabled(false);
                TtsLogUtil.logWordMastered(wordInfo.word);
                close();
            }
        }
    }

    /**
     * Translate mode adds a fixed 41 (through dipToPixel2) to both windowHeight and the worst-case
     * height in layoutOnGlobalLayout; otherwise no margin is added.
     */
    private int getDictLayoutChildrenViewMargins() {
        if (isTranslateMode) {
            return Util.dipToPixel2(41);
        } else {
            return 0;
        }

    }

    /**
     * 更新Dict布局
     * @param leftMargin  左边距
     * @param windowWidth 词典展示框宽度
     * @param anchor      锚点矩形
     * @param width       屏幕宽度
     * @param height      屏幕高度
     * @param position    显示的位置 取值top,middle,bottom
     * @param gap         距离锚点的上边距或者下边距
     */
    public void updateDictLayout(int leftMargin, int windowWidth,
                                 TwoPointF anchor, int width, int height, int position, int gap) {
        // The screen size is stored for later calls through layoutDictPanel. windowHeight is reset
        // to the base padding before measuring starts.
        this.screenWidth = width;
        this.screenHeight = height;
        this.leftMargin = leftMargin;
        this.windowWidth = windowWidth;
        windowHeight = Util.dipToPixel(APP.getAppContext(), DEFAULT_MARGIN_DP);

        float topY = anchor.mPoint1.y + edgePadding / 2;

        // An anchor top outside the screen falls back to a centred top. For example, with a 2000
        // px screen, a 16 px base and topY of -20, the top is (2000 - 16) >> 1 = 992. The layout
        // runnable replaces this value once it has measured.
        int top = (int) ((topY < 0 || topY > height) ? ((height - windowHeight) >> 1) : topY);
        this.topMargin = top;
        this.position = position;
        // The listener is registered with animate true, so the panel's first appearance plays the
        // pop animation. The shrink margin is 10 dp.
        layoutOnGlobalLayout(width, height, gap, Util.dipToPixel(PluginRely.getAppContext(), 10), true);
    }
}
