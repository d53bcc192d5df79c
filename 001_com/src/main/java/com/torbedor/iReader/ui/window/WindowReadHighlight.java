/*
 * Shows the floating menu over a text selection in the reader: highlight colours, line/clear,
 * note, copy, translate, share, error and dictionary items, plus an expandable dictionary panel.
 * build inflates the menu and wires the icons to iconClickListener, which maps the tapped view to
 * an int code for the registered OnHighlightClickListener. setParams stores the geometry and
 * setDictText starts a lookup. A DictTranslateWordListener shows a loading row, calls the plugin
 * engine and fills dictContainer from the result. It then sets dictUnavailable, which lets a
 * DictLayoutListener hand off to DictLayoutRunnable to size and place the window through
 * updateWindowHeight. closeWithoutAnimation releases the engine and drops the view references that
 * those deferred callbacks check.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.ObservableHorizontalScrollView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.lang.reflect.Method;

import app.core.NetworkUtil;
import app.core.StringUtil;

@SuppressLint("ViewConstructor")
public class WindowReadHighlight extends AbsWindow {
    /**
     * Vertical placement codes kept in position: TOP above the selection, BOTTOM below it, MIDDLE
     * centred. DictLayoutRunnable picks one, and loadOpenAnimation and updateWindowHeight branch
     * on it.
     */
    public static final int SHOW_WINDOW_POS_TOP = 0;
    public static final int SHOW_WINDOW_POS_BOTTOM = 1;
    public static final int SHOW_WINDOW_POS_MIDDLE = 2;
    /**
     * Non-Chinese text longer than this many characters is not sent to the engine; a hint or
     * cancel is shown instead.
     */
    public static final int DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT = 300;
    /**
     * DICT_YD_FLAG and DICT_BAIKE_FLAG are attached as view tags on baiduText and baikeText, which
     * share dictClickListener.
     */
    public static final int DICT_BAIKE_FLAG = 3, DICT_ICIBA_FLAG = 4, DICT_YD_FLAG = 5, DICT_EN_WORDS_MASKED = 6;
    /**
     * Install states of the dictionary plugin. detectDictInstall writes them, and build reads them
     * to decide whether the dictionary item and its dot appear.
     */
    public static final int DICT_STATUS_UNINSTALL = 1;
    public static final int DICT_STATUS_UPDATE = 2;
    public static final int DICT_STATUS_INSTALLED_OLD = 3;
    public static final int DICT_STATUS_INSTALLED = 4;
    /**
     * Appended by performTranslate to Chinese text when the whole selection is to be translated,
     * as a marker inside the string given to the engine.
     */
    public static final String TRANSLATE_SUFFIX = "##_TRANSLATE_PREFIX_##";
    /**
     * Static, so every window sees the status computed by the most recent detectDictInstall call
     * in any constructor.
     */
    public static int mInstallDictStatus;
    private static final int ANIMATION_DURATION_MS = 400;
    /**
     * Duration of the one-time scroll hint in showGuideAnimation.
     */
    private static final int DICT_MAX_WAIT_MS = 1000;
    /**
     * Height of the bare menu pane in dp; the window height always starts from this value.
     */
    private static final int PANE_HEIGHT_DP = 81;
    /**
     * Duration of each colour-button animation and of the height animation in updateWindowHeight.
     */
    public static final int DICT_ANIMATION_DURATION = 100;
    private View rootView;
    private View menuView;
    private ImageView panIcon;
    private TextView colorSelector;
    private ObservableHorizontalScrollView colorScroll;
    private RelativeLayout colorLayout;
    private RelativeLayout dictEntryLayout;
    private View dictPoint;
    private TextView dictText;
    private TextView baikeText;
    private View scrollShadowLeft;
    private View scrollShadowRight;
    private ImageView orangeButton;
    private ImageView greenButton;
    private ImageView blueButton;
    private ImageView purpleButton;
    private TextView lineClearText;
    private TextView noteText;
    private TextView knowledgeText;
    private TextView copyText;
    private TextView translateText;
    private TextView errorText;
    private TextView shareText;
    /**
     * Selection bounds: mPoint1 serves as the upper edge and mPoint2 as the lower edge when the
     * window is placed.
     */
    private TwoPointF anchorPoint;
    /**
     * Height and top last applied to rootView; growth animations in updateWindowHeight start from
     * these values.
     */
    private int lastHeight;
    private int lastTop;
    private int paintColor;
    private int anchorX;
    /**
     * Initial top margin of the root: the selection's top plus half the pane height.
     */
    private int anchorTop;
    /**
     * Set by the seven- and ten-argument constructors. isSimpleMode reports it, which turns a line
     * tap into code 11.
     */
    private boolean clearAll;
    private boolean showRubber;
    private boolean errorEnabled;
    private boolean knowledgeEnabled = false;
    /**
     * Computed popup geometry. setParams and DictLayoutRunnable write it, and updateWindowHeight
     * applies it to rootView.
     */
    private int windowHeight;
    private int windowTop;
    /**
     * The 81 dp pane height in pixels, fixed at construction.
     */
    private int paneHeight;
    /**
     * Width of the root's first layout params in build, before setParams supplies windowWidth.
     */
    private int windowWidthParam;
    private int windowWidth;
    private int leftX;
    private int position; // SHOW_WINDOW_POS_TOP, SHOW_WINDOW_POS_BOTTOM; SHOW_WINDOW_POS_MIDDLE
    /**
     * anchorY and bottomLimit keep setParams' y and maxBottom so updateDictLayout can schedule a
     * relayout later without the caller.
     */
    private int anchorY;
    private int bottomLimit;
    private String extraKey;
    private String extraValue;
    private Animation openAnimation;
    private DictHighlightLinearLayout highlightMid;
    private ScrollView dictScrollView;
    private LinearLayout dictContainer;
    private TextView dictTitleText;
    private View dictSearchView;
    private TextView baiduText;
    private View dictByView;
    private TextView dictContentText;
    private OnHighlightClickListener clickListener;
    private View loadingView;
    private boolean loadingShown = false;
    private boolean translating;
    /**
     * While true, the window intercepts touches so the guide animation cannot be disturbed.
     */
    private boolean consumeTouch;
    private boolean hasChinese;
    /**
     * Only one height animation runs at a time; updateWindowHeight drops growth requests while it
     * is running.
     */
    private ValueAnimator heightAnimator;
    /**
     * Listener of the latest lookup; each new request replaces it.
     */
    private DictTranslateWordListener currentListener;
    private View.OnClickListener dictClickListener;
    private String dictWord;
    /**
     * Engine given to the last setDictText call. Null selects the isCiba formatting and the
     * high_line_dict_baidu label.
     */
    private PluginRely.IDict dictEngine;
    /**
     * Set true once dictionary content, a cancel or an error is in place, and on unsupported
     * devices. DictLayoutListener waits for true before handing off to the layout runnable.
     */
    private boolean dictUnavailable;
    private boolean dictGuideShown;
    private boolean translateAll;
    private boolean wordSelected;
    /**
     * Maps each tapped view to the code passed to OnHighlightClickListener.onClick: 0 for pan or
     * unknown, 1 to 4 for orange, green, blue and purple, and 5 to 13 for the line, note, copy,
     * error, share, dictionary, knowledge and translate items as below.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickIcons;
            int id = v.getId();
            if (id == R.id.tex_read_highlight_pan) {
                clickIcons = 0;
            } else if (id == R.id.highlight_color_selector) {
                // The colour selector only expands the colour row; no code is reported to the
                // listener.
                refreshColorButtons(WindowReadHighlight.this);
                triggerOpenAnimation(WindowReadHighlight.this);
                return;
            } else if (id == R.id.tex_read_highlight_orange) {
                setPaintColor(WindowReadHighlight.this, -36352);
                refreshColorButtons(WindowReadHighlight.this);
                clickIcons = 1;
            } else if (id == R.id.tex_read_highlight_green) {
                setPaintColor(WindowReadHighlight.this, -11093194);
                refreshColorButtons(WindowReadHighlight.this);
                clickIcons = 2;
            } else if (id == R.id.tex_read_highlight_blue) {
                setPaintColor(WindowReadHighlight.this, -12408335);
                refreshColorButtons(WindowReadHighlight.this);
                clickIcons = 3;
            } else if (id == R.id.tex_read_highlight_purple) {
                setPaintColor(WindowReadHighlight.this, -6004769);
                refreshColorButtons(WindowReadHighlight.this);
                clickIcons = 4;
            } else if (id == R.id.tex_read_highlight_line_clear) {
                // The line item reports 5 in rubber mode and 11 in simple mode. Otherwise it
                // reports the code of the current paint colour, falling back to orange (1) for any
                // other value.
                if (isShowRubber(WindowReadHighlight.this)) {
                    clickIcons = 5;
                } else {
                    if (isSimpleMode(WindowReadHighlight.this)) {
                        clickIcons = 11;
                    } else {
                        switch (getPaintColor(WindowReadHighlight.this)) {
                            case -12408335: // blue
                                clickIcons = 3;
                                break;
                            case -11093194: // green
                                clickIcons = 2;
                                break;
                            case -6004769: // purple
                                clickIcons = 4;
                                break;
                            default:
                                clickIcons = 1;
                        }
                    }
                }
            } else if (id == R.id.tex_read_highlight_note) {
                clickIcons = 6;
            } else if (id == R.id.tex_read_highlight_copy) {
                clickIcons = 7;
            } else if (id == R.id.tex_read_highlight_err) {
                clickIcons = 8;
            } else if (id == R.id.tex_read_highlight_share) {
                clickIcons = 9;
            } else if (id == R.id.tex_read_highlight_dict_layout) {
                clickIcons = 10;
            } else if (id == R.id.tex_read_highlight_knowledge) {
                clickIcons = 12;
            } else if (id == R.id.tex_read_highlight_transalte) {
                clickIcons = 13;
                // The translate item starts a whole-selection translation in this window before
                // the listener is told.
                performTranslate(true);
            } else {
                clickIcons = 0;
            }

            if (getClickListener(WindowReadHighlight.this) != null) {
                getClickListener(WindowReadHighlight.this).onClick(clickIcons);
            }
        }
    };

    /**
     * Delegates without simple mode, then sets clearAll, which isSimpleMode reports.
     */
    public WindowReadHighlight(Context context, TwoPointF rectPoint, int positionTop, int scrollOffset, int scrollRightLimit, int scrollBarOffset, int dir) {
        this(context, rectPoint, positionTop, scrollOffset, scrollRightLimit, scrollBarOffset, dir, false);
        clearAll = true;
    }

    /**
     * Records the anchor geometry and pane height, then runs detectDictInstall, which sets the
     * shared install status and dictUnavailable; views come later in build. For example, with 81
     * dp converting to 162 px and mPoint1.y 300, anchorTop is 300 + 81 = 381.
     */
    public WindowReadHighlight(Context context, TwoPointF rectPoint, int positionTop, int scrollOffset, int scrollRightLimit, int scrollBarOffset, int dir, boolean simpleMode) {
        super(context);
        anchorPoint = rectPoint;
        anchorX = positionTop;
        windowWidthParam = scrollRightLimit;
        paneHeight = Util.dipToPixel(APP.getAppContext(), PANE_HEIGHT_DP);
        anchorTop = (int) (rectPoint.mPoint1.y + paneHeight / 2);
        position = dir;
        detectDictInstall();
        errorEnabled = false;
    }

    /**
     * Forwards revalent into the simpleMode slot of the eight-argument constructor.
     */
    public WindowReadHighlight(Context context, TwoPointF rectPoint, int positionTop, int scrollOffset, int scrollRightLimit, int scrollBarOffset, int dir, boolean simpleMode, boolean revalent) {
        this(context, rectPoint, positionTop, scrollOffset, scrollRightLimit, scrollBarOffset, dir, revalent);
        knowledgeEnabled = false;
    }

    /**
     * Passes positionLeft, positionTop, scrollOffset, scrollRightLimit and scrollBarOffset, in
     * that order, into the five int parameters of the eight-argument constructor. It then keeps
     * rubber and ImageKey in extraKey and extraValue.
     */
    public WindowReadHighlight(Context context, TwoPointF rectPoint, boolean barRubberMode, String rubber, String ImageKey, int positionLeft, int positionTop, int scrollOffset, int scrollRightLimit, int scrollBarOffset) {
        this(context, rectPoint, positionLeft, positionTop, scrollOffset, scrollRightLimit, scrollBarOffset, false);
        clearAll = true;
        knowledgeEnabled = false;
        extraKey = rubber;
        extraValue = ImageKey;
    }

    /**
     * Inflates the menu into rootView, which stays INVISIBLE until updateWindowHeight shows it.
     * showRubber and setDictListener must be set before this call to take effect.
     */
    @Override public void build(int style) {
        super.build(style);
        openAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
        openAnimation.setDuration(300);
        disableAnimation();
        rootView = RelativeLayout.inflate(getContext(), R.layout.read_highlight_menu, null);
        rootView.setVisibility(View.INVISIBLE);
        // The first placement is the bare pane at the constructor's anchor; setParams and
        // DictLayoutRunnable replace it later.
        RelativeLayout.LayoutParams paneParams = new RelativeLayout.LayoutParams(windowWidthParam, paneHeight);
        paneParams.leftMargin = anchorX;
        paneParams.topMargin = anchorTop;
        rootView.setLayoutParams(paneParams);

        panIcon = (ImageView) rootView.findViewById(R.id.tex_read_highlight_pan);
        colorScroll = (ObservableHorizontalScrollView) rootView.findViewById(R.id.highlight_icon_scroll_layout);
        scrollShadowLeft = rootView.findViewById(R.id.scroll_shadow_left);
        scrollShadowRight = rootView.findViewById(R.id.scroll_shadow_right);
        colorSelector = (TextView) rootView.findViewById(R.id.highlight_color_selector);
        colorLayout = (RelativeLayout) rootView.findViewById(R.id.color_layout);
        orangeButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_orange);
        greenButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_green);
        blueButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_blue);
        purpleButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_purple);
        lineClearText = (TextView) rootView.findViewById(R.id.tex_read_highlight_line_clear);
        noteText = (TextView) rootView.findViewById(R.id.tex_read_highlight_note);
        knowledgeText = (TextView) rootView.findViewById(R.id.tex_read_highlight_knowledge);
        copyText = (TextView) rootView.findViewById(R.id.tex_read_highlight_copy);
        translateText = (TextView) rootView.findViewById(R.id.tex_read_highlight_transalte);
        errorText = (TextView) rootView.findViewById(R.id.tex_read_highlight_err);
        shareText = (TextView) rootView.findViewById(R.id.tex_read_highlight_share);
        dictEntryLayout = (RelativeLayout) rootView.findViewById(R.id.tex_read_highlight_dict_layout);
        dictPoint = rootView.findViewById(R.id.tex_read_highlight_dict_point);
        dictText = (TextView) rootView.findViewById(R.id.tex_read_highlight_dict);
        baikeText = (TextView) rootView.findViewById(R.id.tex_read_highlight_baike);
        highlightMid = (DictHighlightLinearLayout) rootView.findViewById(R.id.layout_read_hight_mid);
        dictScrollView = (ScrollView) rootView.findViewById(R.id.dict_scroll);
        dictContainer = (LinearLayout) rootView.findViewById(R.id.layout_dict);
        dictTitleText = (TextView) rootView.findViewById(R.id.dict_title);
        dictSearchView = rootView.findViewById(R.id.dict_search_rl);
        baiduText = (TextView) rootView.findViewById(R.id.dict_baidu);
        dictByView = rootView.findViewById(R.id.dict_by);
        dictContentText = (TextView) rootView.findViewById(R.id.dict_text);
        // Empty click handlers make the attribution and search rows clickable, so taps on them are
        // consumed there instead of reaching their parents.
        dictByView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
        int icon24Height = Util.dipToPixel(getContext(), 24);
        setIconDrawable(shareText, R.drawable.icon_hignlight_share, icon24Height);
        setIconDrawable(noteText, R.drawable.icon_hignlight_idea, icon24Height);
        setIconDrawable(knowledgeText, R.drawable.icon_hignlight_knowledge, icon24Height);
        setIconDrawable(lineClearText, showRubber ? R.drawable.icon_hignlight_lineation_clear : R.drawable.icon_hignlight_lineation, icon24Height);
        setIconDrawable(colorSelector, R.drawable.highlight_color_orange, icon24Height);
        setIconDrawable(copyText, R.drawable.icon_hignlight_copy, icon24Height);
        setIconDrawable(translateText, R.drawable.icon_highlight_translate, icon24Height);
        setIconDrawable(dictText, R.drawable.icon_hignlight_dict, icon24Height);
        setIconDrawable(baikeText, R.drawable.icon_hignlight_baike, icon24Height);
        setIconDrawable(errorText, R.drawable.icon_hignlight_recovery, icon24Height);
        highlightMid.setTwoPointF(anchorPoint);
        dictSearchView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
        // The Baidu and baike items share dictClickListener, which is attached only if it was set
        // before build.
        baiduText.setText(R.string.high_line_dict_baidu);
        baiduText.setTag(DICT_YD_FLAG);
        baikeText.setTag(DICT_BAIKE_FLAG);

        if (dictClickListener != null) {
            baiduText.setOnClickListener(dictClickListener);
            baikeText.setOnClickListener(dictClickListener);
        }

        // lineClearText ends with the clear label in rubber mode, which also hides the pan icon,
        // and with the line label otherwise.
        if (!showRubber) {
            lineClearText.setText(APP.getString(R.string.read_line));
        }
        if (showRubber) {
            lineClearText.setText(APP.getString(R.string.read_clear));
            panIcon.setVisibility(View.GONE);
        } else {
            lineClearText.setText(APP.getString(R.string.read_line));
        }

        // The dictionary item is hidden on unsupported devices, when the dictionarySwitch
        // preference is off, or when the status is DICT_STATUS_INSTALLED. It is shown with its dot
        // for INSTALLED_OLD or UPDATE, and without the dot otherwise, including UNINSTALL.
        // baiduText is hidden in every branch.
        boolean dictSwitch = SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
        final boolean dictUnsupported = DeviceInfor.isDictUnsupportedDevice();

        if (dictUnsupported || !dictSwitch || mInstallDictStatus == DICT_STATUS_INSTALLED) {
            dictEntryLayout.setVisibility(View.GONE);
            dictText.setVisibility(View.GONE);
            dictPoint.setVisibility(View.GONE);
            baiduText.setVisibility(View.GONE);
        } else if (mInstallDictStatus == DICT_STATUS_INSTALLED_OLD || mInstallDictStatus == DICT_STATUS_UPDATE) {
            dictEntryLayout.setVisibility(View.VISIBLE);
            dictText.setVisibility(View.VISIBLE);
            dictPoint.setVisibility(View.VISIBLE);
            baiduText.setVisibility(View.GONE);
        } else {
            dictEntryLayout.setVisibility(View.VISIBLE);
            dictText.setVisibility(View.VISIBLE);
            dictPoint.setVisibility(View.GONE);
            baiduText.setVisibility(View.GONE);
        }

        setupScrollListener();
        refreshHighlightIcon();

        loadOpenAnimation();

        panIcon.setOnClickListener(iconClickListener);
        colorSelector.setOnClickListener(iconClickListener);
        orangeButton.setOnClickListener(iconClickListener);
        greenButton.setOnClickListener(iconClickListener);
        blueButton.setOnClickListener(iconClickListener);
        purpleButton.setOnClickListener(iconClickListener);
        lineClearText.setOnClickListener(iconClickListener);
        dictEntryLayout.setOnClickListener(iconClickListener);
        noteText.setOnClickListener(iconClickListener);
        knowledgeText.setOnClickListener(iconClickListener);
        copyText.setOnClickListener(iconClickListener);
        translateText.setOnClickListener(iconClickListener);
        errorText.setOnClickListener(iconClickListener);
        shareText.setOnClickListener(iconClickListener);
        addRoot(rootView);
        // errorEnabled is cleared in the eight-argument constructor that every path reaches, and
        // knowledgeEnabled is never set true, so both items end hidden after addRoot.
        if (!errorEnabled) {
            errorText.setVisibility(View.GONE);
        }
        if (!knowledgeEnabled) {
            knowledgeText.setVisibility(View.GONE);
        }

        // The scroll hint runs last; it posts its measurement so the row widths exist.
        showGuideAnimation();
    }

    /**
     * Swaps the colour selector for the expanded colour row and animates it in. offsetX is minus
     * one button diameter plus margin, so each colour button slides in by one slot, while copy,
     * dictionary, baike and error slide in by four slots.
     */
    private void triggerOpenAnimation() {
        colorSelector.setVisibility(View.GONE);
        colorLayout.setVisibility(View.VISIBLE);
        orangeButton.setVisibility(View.VISIBLE);
        greenButton.setVisibility(View.INVISIBLE);
        blueButton.setVisibility(View.INVISIBLE);
        purpleButton.setVisibility(View.INVISIBLE);
        setupScrollListener();

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        final float offsetX = -(APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_diameter)
            + APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_margin_left));
        final boolean[] done = new boolean[] { false, false, false, false };
        final ObjectAnimator anim1 = ObjectAnimator.ofFloat(orangeButton, "alpha", 0f, 1.0f);
        anim1.setInterpolator(interpolator);
        anim1.setDuration(DICT_ANIMATION_DURATION);
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(greenButton, "translationX", offsetX, 0);
        anim2.setInterpolator(interpolator);
        anim2.setDuration(DICT_ANIMATION_DURATION);
        final ObjectAnimator anim3 = ObjectAnimator.ofFloat(blueButton, "translationX", offsetX, 0);
        anim3.setInterpolator(interpolator);
        anim3.setDuration(DICT_ANIMATION_DURATION);
        final ObjectAnimator anim4 = ObjectAnimator.ofFloat(purpleButton, "translationX", offsetX, 0);
        anim4.setInterpolator(interpolator);
        anim4.setDuration(DICT_ANIMATION_DURATION);

        final ObjectAnimator anim5 = ObjectAnimator.ofFloat(copyText, "translationX", offsetX * 4, 0);
        final ObjectAnimator anim8 = ObjectAnimator.ofFloat(errorText, "translationX", offsetX * 4, 0);
        final AnimatorSet set = new AnimatorSet();
        // setDuration on the set overrides the durations of its own animators, so the four item
        // slides take 400 ms. The colour animators are started separately and keep their 100 ms.
        set.setDuration(ANIMATION_DURATION_MS);
        set.setInterpolator(interpolator);
        AnimatorSet.Builder builder = set.play(anim5);
        if (dictEntryLayout.getVisibility() == View.VISIBLE) {
            builder.with(ObjectAnimator.ofFloat(dictEntryLayout, "translationX", offsetX * 4, 0));
        }
        if (baikeText.getVisibility() == View.VISIBLE) {
            builder.with(ObjectAnimator.ofFloat(baikeText, "translationX", offsetX * 4, 0));
        }
        builder.with(anim8);
        // done[] starts each colour animation once: orange on the first frame, then green after 25
        // %, blue after 50 % and purple after 75 % of the copy slide. The else-if chain starts at
        // most one per frame, so a skipped threshold fires on the next frame.
        anim5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                if (!done[0]) {
                    done[0] = true;
                    anim1.start();
                    getOrangeButton(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                } else if (!done[1] && fraction > 0.25f) {
                    done[1] = true;
                    anim2.start();
                    getGreenButton(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                } else if (!done[2] && fraction > 0.5f) {
                    done[2] = true;
                    anim3.start();
                    getBlueButton(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                } else if (!done[3] && fraction > 0.75f) {
                    done[3] = true;
                    anim4.start();
                    getPurpleButton(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                }
            }
        });
        set.start();
    }

    /**
     * Toggles the translate item, not the baike one: it is visible only when the dictionary plugin
     * exists and already holds an engine.
     */
    private void refreshBaikeButton() {
        PluginDict pluginDict = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
        if (pluginDict == null) {
            translateText.setVisibility(View.GONE);
            return;
        }

        if (hasDictEngine(pluginDict)) {
            translateText.setVisibility(View.VISIBLE);
        } else {
            translateText.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the scroll hint once. If the icon row is wider than its HorizontalScrollView, the row
     * slides left by the overflow and back over one second while touches are swallowed.
     * guideHighlight is saved only when that animation ends, so a row that fits leaves the hint
     * pending for a later window. The casts require lineClearText to sit in a LinearLayout inside
     * a HorizontalScrollView.
     */
    private void showGuideAnimation() {
        consumeTouch = false;
        boolean guideDone = SPHelperTemp.getInstance().getBoolean("guideHighlight", false);
        if (guideDone) {
            return;
        }
        lineClearText.post(new Runnable() {
            @Override public void run() {
                LinearLayout textContainer = (LinearLayout) getLineClearText(WindowReadHighlight.this).getParent();
                HorizontalScrollView scroller = (HorizontalScrollView) textContainer.getParent();
                // For example, a 600 px row in a 400 px scroller gives an overflow of 200 and a
                // translation of 0, -200, 0.
                float overflow = textContainer.getWidth() - scroller.getWidth();
                if (overflow > 0) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(textContainer, "translationX", 0, -overflow, 0);
                    animator.setDuration(DICT_MAX_WAIT_MS);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setConsumeTouch(WindowReadHighlight.this, false);
                            SPHelperTemp.getInstance().setBoolean("guideHighlight", true);
                        }
                    });
                    animator.start();
                    setConsumeTouch(WindowReadHighlight.this, true);
                }
            }
        });
    }

    /**
     * In rubber mode the colour selector shows the drawable of the current paint colour, with
     * orange for any other value; otherwise the selector is hidden.
     */
    private void refreshHighlightIcon() {
        if (showRubber) {
            colorSelector.setVisibility(View.VISIBLE);
            Drawable colorButtonDrawable;
            switch (paintColor) {
                case -12408335: // blue
                    colorButtonDrawable = getResources().getDrawable(R.drawable.highlight_color_blue);
                    break;
                case -11093194: // green
                    colorButtonDrawable = getResources().getDrawable(R.drawable.highlight_color_green);
                    break;
                case -6004769: // purple
                    colorButtonDrawable = getResources().getDrawable(R.drawable.highlight_color_purple);
                    break;
                case -36352: // orange
                    colorButtonDrawable = getResources().getDrawable(R.drawable.highlight_color_orange);
                    break;
                default:
                    colorButtonDrawable = getResources().getDrawable(R.drawable.highlight_color_orange);
            }
            if (colorButtonDrawable != null) {
                int size = Util.dipToPixel(getContext(), 24);
                colorButtonDrawable.setBounds(0, 0, size, size);
                colorSelector.setCompoundDrawables(null, colorButtonDrawable, null, null);
            }
        } else {
            colorSelector.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all four colour buttons to the blank background, then marks the current colour with
     * the white one; unknown colours mark orange.
     */
    private void updateColorButtons() {
        this.orangeButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        this.greenButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        this.blueButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        this.purpleButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        switch (this.paintColor) {
            case -12408335: // blue
                this.blueButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -11093194: // green
                this.greenButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -6004769: // purple
                this.purpleButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -36352: // orange
                this.orangeButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            default:
                this.orangeButton.setBackgroundResource(R.drawable.img_color_white);
        }
    }

    /**
     * Extra vertical space for the dictionary block: 41 dp while a translation is in progress,
     * else 0. DictLayoutRunnable adds it to the window height.
     */
    private int getDictLayoutChildrenViewMargins() {
        int top = 0;
        if (translating) {
            top = Util.dipToPixel2(41);
        }
        LOG.D("dict_debug", "getDictLayoutChildrenViewMargins= " + top);

        return top;
    }

    /**
     * A bottom placement loads the open-top animation and a top placement the open-bottom one. The
     * middle placement keeps whichever animation was loaded before.
     */
    private void loadOpenAnimation() {
        highlightMid.setPosition(position);

        switch (position) {
            case SHOW_WINDOW_POS_BOTTOM:
                openAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
                openAnimation.setDuration(300);
                break;
            case SHOW_WINDOW_POS_TOP:
                openAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
                openAnimation.setDuration(300);
                break;
            default:
        }
    }

    /**
     * The left shadow shows once the row is scrolled by at least 1 px. The right shadow shows
     * while x is below the content width minus the scroll view's right edge. The posted check sets
     * the starting state after layout, when canScrollHorizontally has real sizes to work with.
     */
    private void setupScrollListener() {
        colorScroll.setScrollViewListener(new ObservableHorizontalScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                getScrollShadowLeft(WindowReadHighlight.this).setVisibility(x < 1 ? View.INVISIBLE : View.VISIBLE);
                getScrollShadowRight(WindowReadHighlight.this).setVisibility(x < getColorScroll(WindowReadHighlight.this).getChildAt(0).getWidth() - scrollView.getRight()
                        ? View.VISIBLE : View.INVISIBLE);
            }
        });
        lineClearText.post(new Runnable() {

            @Override
            public void run() {
                if (getColorScroll(WindowReadHighlight.this).canScrollHorizontally(1)) {
                    getScrollShadowLeft(WindowReadHighlight.this).setVisibility(View.INVISIBLE);
                    getScrollShadowRight(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                } else {
                    getScrollShadowLeft(WindowReadHighlight.this).setVisibility(View.INVISIBLE);
                    getScrollShadowRight(WindowReadHighlight.this).setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * True only when the plugin exists and already holds an engine; any engine kept in this window
     * is not consulted.
     */
    private boolean hasDictEngine(PluginDict pluginDict) {
        return pluginDict != null && pluginDict.getDictEngine() != null;
    }

    /**
     * 更新设置图标
     */
    private void setIconDrawable(TextView item, int resId, int iconHeight) {
        Drawable iconDrawable = getResources().getDrawable(resId);
        iconDrawable.setBounds(0, 0, iconHeight, iconHeight);
        item.setCompoundDrawables(null, iconDrawable, null, null);
    }

    /**
     * Applies windowWidth, windowHeight, leftX and windowTop to rootView. A requested animation,
     * or a height that does not grow, is applied at once, with the open animation when asked.
     * Growth is animated from lastHeight over 100 ms. A bottom placement jumps straight to the new
     * top, while top and middle placements slide the top along with the growth. For example,
     * height 81 to 231 with top 400 to 250 gives height 156 and top 325 at half progress.
     */
    private void updateWindowHeight(boolean needAnimation, final int showPosition) {
        if (rootView != null && rootView.getParent() != null) {
            try {
                if (needAnimation || lastHeight >= windowHeight) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
                    params.leftMargin = leftX;
                    params.topMargin = windowTop;
                    rootView.setLayoutParams(params);
                    rootView.setVisibility(View.VISIBLE);
                    if (needAnimation) {
                        rootView.startAnimation(openAnimation);
                    }
                    lastHeight = windowHeight;
                    lastTop = windowTop;
                    return;
                }
                // A growth request made while the previous animation runs is dropped, and
                // lastHeight and lastTop keep their older values for the next request.
                if (heightAnimator != null && heightAnimator.isRunning()) {
                    return;
                }
                rootView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LOG.E("WindowReadHighlight", "startUpdateWindowHeightAnimation error", e);
                return;
            }
            final int startTop = lastTop;
            final int endTop = windowTop;
            heightAnimator = ValueAnimator.ofFloat(lastHeight, windowHeight);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame rebuilds the params from the current width and left offset. A
                    // detached root or a failing frame cancels the animation.
                    if (getRootView(WindowReadHighlight.this) != null
                            && getRootView(WindowReadHighlight.this).getParent() != null) {
                        try {
                            float height = (Float) animation.getAnimatedValue();
                            float progress = animation.getAnimatedFraction();
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    getWindowWidth(WindowReadHighlight.this), (int) height);
                            params.leftMargin = getLeftX(WindowReadHighlight.this);
                            if (showPosition != SHOW_WINDOW_POS_TOP && showPosition != SHOW_WINDOW_POS_MIDDLE) {
                                params.topMargin = endTop;
                            } else {
                                params.topMargin = (int) (startTop + (endTop - startTop) * progress);
                            }
                            getRootView(WindowReadHighlight.this).setLayoutParams(params);
                        } catch (Exception e) {
                            LOG.E("WindowReadHighlight", "onAnimationUpdate error", e);
                            if (getHeightAnimator(WindowReadHighlight.this) != null) {
                                getHeightAnimator(WindowReadHighlight.this).cancel();
                            }
                        }
                        return;
                    }
                    if (getHeightAnimator(WindowReadHighlight.this) != null) {
                        getHeightAnimator(WindowReadHighlight.this).cancel();
                    }
                }
            });
            heightAnimator.setDuration(DICT_ANIMATION_DURATION);
            heightAnimator.start();
            // lastHeight and lastTop take the target values as soon as the animation starts, not
            // when it ends.
            lastHeight = windowHeight;
            lastTop = windowTop;
        }
    }

    @Override public void onEnterAnimation() {

    }

    @Override public void onCloseAnimation() {

    }

    /**
     * Releases the engine through a reflective release() call, so an engine without that method is
     * only logged. It then drops the listeners, cancels a running height animation and empties the
     * container before nulling the view references. The null fields make pending
     * DictLayoutListener, DictLayoutRunnable and animation callbacks stop at their checks.
     */
    @Override public void closeWithoutAnimation() {
        if (dictEngine != null) {
            try {
                Method releaseMethod = dictEngine.getClass().getMethod("release");
                releaseMethod.invoke(dictEngine);
            } catch (NoSuchMethodException e) {
                LOG.D("WindowReadHighlight", "release() method not found, plugin may be old version");
            } catch (Exception e) {
                LOG.E("WindowReadHighlight", "Failed to release dict engine", e);
            }
            dictEngine = null;
        }
        currentListener = null;
        dictClickListener = null;
        clickListener = null;
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
            heightAnimator = null;
        }
        // Focus is cleared before removeAllViews so that no removed child keeps it.
        if (dictContainer != null) {
            clearLayoutFocus();
            dictContainer.removeAllViews();
            dictContainer = null;
        }
        rootView = null;
        dictScrollView = null;
        highlightMid = null;
        super.closeWithoutAnimation();
    }

    /**
     * Hit test against rootView's bounds in its parent's coordinates; rootView must be set, so
     * this holds only between build and close.
     */
    @Override public boolean contains(float x, float y) {
        Rect rect = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
        return rect.contains((int) x, (int) y);
    }

    /**
     * Clears focus from the focused child and from the container itself; any failure is only
     * logged.
     */
    private void clearLayoutFocus() {
        if (dictContainer == null) {
            return;
        }
        try {
            View focusedChild = dictContainer.getFocusedChild();
            if (focusedChild != null) {
                focusedChild.clearFocus();
            }
            if (dictContainer.hasFocus()) {
                dictContainer.clearFocus();
            }
        } catch (Exception e) {
            LOG.E("WindowReadHighlight", "clearLayoutDictFocus error", e);
        }
    }

    private void clearDictState() {
    }

    /**
     * Fills the point from getLocationInWindow, so it holds window coordinates, not screen
     * coordinates.
     */
    public int[] getNoteLocationOnScreen() {
        int[] point = new int[2];
        noteText.getLocationInWindow(point);
        return point;
    }

    public void setShowRubber(boolean showRubber) {
        this.showRubber = showRubber;
    }

    public void hideError() {
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * While consumeTouch is set, every touch is intercepted. onTouchEvent then consumes only the
     * touches inside rootView and passes the rest to the base window.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (consumeTouch) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (consumeTouch && contains(event.getX(), event.getY())) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setPaintColor(int color) {
        this.paintColor = color;
    }

    /**
     * Stores the layout inputs, resets the height to the bare pane and picks a provisional top
     * before measured layout runs. The top is the selection's top plus half the pane. If that lies
     * below 0 or beyond maxBottom, it becomes (maxBottom - windowHeight) >> 1 instead, since
     * subtraction binds tighter than the shift; for example, maxBottom 1000 and height 81 give
     * 459. The listener registered at the end animates the first appearance.
     */
    public void setParams(int left, int top, int width, int maxHeight, TwoPointF rectPoint, int y, int maxBottom, int dir, int minDist, int maxDist) {
        anchorY = y;
        bottomLimit = maxBottom;
        leftX = left;
        windowWidth = width;
        windowHeight = Util.dipToPixel(APP.getAppContext(), PANE_HEIGHT_DP);

        // 取阅读区域屏幕距中间位置,没有取异常情况居中显示
        float centerY = rectPoint.mPoint1.y + paneHeight / 2;
        windowTop = (int) ((centerY < 0) || (centerY > maxBottom) ? maxBottom - windowHeight >> 1 : centerY);
        position = dir;
        addLayoutListener(rectPoint, y, maxBottom, dir, minDist, maxDist, true);
    }

    /**
     * Registers a new DictLayoutListener only while the container is attached and its observer is
     * alive, passing maxDist as gapWidth and minDist as gap. Each call adds a listener, and each
     * listener removes itself once it posts its runnable.
     */
    private void addLayoutListener(TwoPointF rectPoint, int y, int maxBottom, int dir, int minDist, int maxDist, boolean needAnimation) {
        if (dictContainer != null && dictContainer.getParent() != null) {
            ViewTreeObserver observer = dictContainer.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new DictLayoutListener(this, observer, y, maxDist, maxBottom,
                        rectPoint, minDist, needAnimation));
            }
        }
    }

    /**
     * Relayout after the content changes: 10 dp width reduction, 5 dp gap from the selection,
     * stored anchor and bottom limit, no open animation.
     */
    private void updateDictLayout() {
        int maxDist = Util.dipToPixel(PluginRely.getAppContext(), 10);
        Util.dipToPixel(PluginRely.getAppContext(), 60);
        int minDist = Util.dipToPixel(PluginRely.getAppContext(), 5);
        addLayoutListener(anchorPoint, anchorY, bottomLimit, position, minDist, maxDist, false);
    }

    public void setListener(OnHighlightClickListener listener) {
        clickListener = listener;
    }

    public static interface OnHighlightClickListener extends OnBaseHighlightClickListener {
    }

    /**
     * Builds an engine from the dictionary plugin when it is installed and looks the word up with
     * dimmed set to true. With the dictionarySwitch preference off, the four-argument overload
     * only cancels. If the plugin holds no engine, the method returns and nothing is shown.
     */
    public void setDictText(String text) {
        if (DeviceInfor.isDictUnsupportedDevice()) {
            dictUnavailable = true;
            return;
        }
        PluginRely.IDict dictEngine = null;
        PluginDict dictPlugin = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
        if (dictPlugin != null && dictPlugin.isInstall(0.0, false)) {
            dictEngine = dictPlugin.initDictEngine();
        }

        if (!hasDictEngine(dictPlugin)) {
            return;
        }

        setDictText(text, dictEngine, true, !SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true));
    }

    /**
     * Starts a lookup for text: it clears the container, resets the state, creates a fresh
     * DictTranslateWordListener, then either cancels at once or shows the loading row and calls
     * the engine. It cancels for translateExplicitly, for a single character that
     * StringUtil.isSymbol accepts, for dimmed false, and for non-Chinese text over 300 characters.
     * With dict null, no engine call is made and only the loading row and title appear.
     */
    public void setDictText(String text, PluginRely.IDict dict, boolean dimmed, boolean translateExplicitly) {

        if (StringUtil.isEmpty(text)) {
            return;
        }

        if (DeviceInfor.isDictUnsupportedDevice()) {
            dictUnavailable = true;
            return;
        }

        clearLayoutFocus();
        dictContainer.removeAllViews();

        // The flag is raised up front, so a registered DictLayoutListener can proceed on its next
        // layout pass even before a result arrives.
        dictUnavailable = true;
        dictWord = text;
        wordSelected = dimmed;
        dictEngine = dict;
        translateAll = false;
        translating = false;
        if (dict == null) {
            baiduText.setText(R.string.high_line_dict_baidu);
        } else {
            baiduText.setText(R.string.yd_more_translate);
        }

        boolean isCiba = dict == null;
        DictTranslateWordListener translateListener = new DictTranslateWordListener(text);
        translateListener.setIsCiBa(isCiba);
        currentListener = translateListener;
        hasChinese = StringUtil.isChinese(text);

        if (translateExplicitly) {
            translateListener.TranslateCancel(null);
            translateText.setVisibility(View.GONE);
            return;
        }

        if (text.length() == 1 && StringUtil.isSymbol(text.charAt(0))) {
            translateListener.TranslateCancel(null);
            translateText.setVisibility(View.GONE);
            return;
        }

        // With dimmed false the lookup is always cancelled; Chinese text also hides the translate
        // item, while other text lets refreshBaikeButton decide.
        if (!dimmed) {
            if (hasChinese) {
                translateListener.TranslateCancel(null);
                translateText.setVisibility(View.GONE);
                return;
            }
            translateListener.TranslateCancel(null);
            refreshBaikeButton();
            clearDictState();
            return;
        }

        if (hasChinese) {
            refreshBaikeButton();
            clearDictState();
        } else {
            // 英文不能翻译超过300字符
            translateText.setVisibility(View.GONE);
            if (!StringUtil.isEmpty(dictWord) && dictWord.length() > DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT) {
                translateListener.TranslateCancel(null);
                return;
            }
        }

        // translating is set after the request, so the 41 dp margin applies from the next layout;
        // refreshContent shows the title above the loading row.
        DictTranslateWordListener.startLoading(translateListener);
        if (dict != null) {
            dict.translateWord(text, translateListener);
        }
        translating = true;

        DictTranslateWordListener.refreshContent(translateListener);
    }

    /**
     * The status starts as uninstalled. An installed plugin becomes INSTALLED, or UPDATE when the
     * saved version is older than the newest known one, a download task exists for it and the
     * plugin confirms the update. INSTALLED_OLD is never set here. dictUnavailable ends true only
     * in the uninstalled case.
     */
    private void detectDictInstall() {
        WindowReadHighlight.mInstallDictStatus = DICT_STATUS_UNINSTALL;
        PluginDict pluginDict = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
        if (pluginDict != null && pluginDict.isInstall(0.0, false)) {
            mInstallDictStatus = DICT_STATUS_INSTALLED;
            float nowVersion = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0.0f);
            double latestVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
            if (nowVersion < latestVersion) {
                String path = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
                if (FileDownloadManager.getInstance().getTask(path) != null && pluginDict.hasUpdate(latestVersion)) {
                    mInstallDictStatus = DICT_STATUS_UPDATE;
                }
            }
        }
        if (DICT_STATUS_UNINSTALL == mInstallDictStatus) {
            dictUnavailable = true;

        } else {
            dictUnavailable = false;
        }
    }

    /**
     * Passing false records in preferences that the dictionary guide has been handled.
     */
    public void setDictGuide(boolean isShown) {
        if (!isShown) {
            SPHelperTemp.getInstance().setBoolean("guideDict", true);
        }
        this.dictGuideShown = isShown;
    }

    public void setDictListener(View.OnClickListener dictListener) {
        this.dictClickListener = dictListener;
    }

    /**
     * Reruns the lookup for the stored word with a new listener. The translate item calls it with
     * true, and the retry prompts call it with false. Chinese text gets TRANSLATE_SUFFIX when
     * isAllClicked. Non-Chinese text over 300 characters shows a hint in the loading row instead
     * of calling the engine. Both paths end in updateDictLayout, and showLoading clears the
     * container first.
     */
    public void performTranslate(boolean isAllClicked) {
        if (StringUtil.isEmpty(dictWord)) {
            return;
        }
        if (DeviceInfor.isDictUnsupportedDevice()) {
            dictUnavailable = true;
            return;
        }
        dictUnavailable = true;
        translateAll = isAllClicked;
        translating = true;
        if (dictEngine != null) {
            baiduText.setText(R.string.yd_more_translate);
        } else {
            baiduText.setText(R.string.high_line_dict_baidu);
        }
        boolean isCiba = (dictEngine == null ? true : false);
        DictTranslateWordListener translateListener = new DictTranslateWordListener(dictWord);
        translateListener.setIsCiBa(isCiba);
        currentListener = translateListener;

        Boolean isChinese = StringUtil.isChinese(dictWord);
        String translateText;
        if (isChinese) {
            translateText = isAllClicked ? dictWord + TRANSLATE_SUFFIX : dictWord;
        } else {
            translateText = dictWord;
        }
        DictTranslateWordListener.startLoading(translateListener);
        if (!isChinese && dictWord.length() > DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT) {
            translateListener.TranslateCancel("选中内容太多，请查看百度翻译。");
            updateDictLayout();
            return;
        }
        if (dictEngine != null) {
            dictEngine.translateWord(translateText, translateListener);
        }
        updateDictLayout();
    }

    /**
     * Receives the results for one word and renders them into the window's dictionary container.
     * Each callback sets dictUnavailable so a waiting layout listener proceeds. isCiba suppresses
     * the per-meaning example sentences in addSpellViews.
     */
    public class DictTranslateWordListener implements TranslateWordListener {
        private boolean isCiba;
        private String supportBy;
        private String keyword;

        public DictTranslateWordListener(String word) {
            keyword = word;
        }

        /**
         * Renders a structured result. Results whose source is cishu go to showParaphrasis.
         * Otherwise the CC spell rows come first, then a tiled 1 px divider if mCCInfo has spells,
         * then one row per phonetic entry.
         */
        private void showResult(DictParaphrasisInfo item) {
            hideLoading();
            if (item == null) {
                dictUnavailable = true;
                if (getDictLayout(WindowReadHighlight.this) != null) {
                    getDictLayout(WindowReadHighlight.this).requestLayout();
                }
                return;
            }
            if (getDictContainer(WindowReadHighlight.this) == null) {
                dictUnavailable = true;
                return;
            }

            clearLayoutFocus();
            getDictContainer(WindowReadHighlight.this).removeAllViews();

            if ("cishu".equals(item.dictSource)) {
                showParaphrasis(item);
                return;
            }
            // With several CC entries, each one gets its own rows, with a top divider from the
            // second entry on; otherwise the single mCCInfo is used.
            if (item.mCCInfos != null) {
                for (int i = 0; i < item.mCCInfos.length; ++i) {
                    if (item.mCCInfos[i] != null) {
                        addSpellViews(item.mCCInfos[i], i > 0);
                    }
                }
            } else {
                DictParaphrasisInfo.CCMeanInfo ccInfo = item.mCCInfo;
                if (ccInfo != null && ccInfo.mSpells != null) {
                    addSpellViews(ccInfo, false);
                }
            }

            if (item.mYbsInfos != null) {
                DictParaphrasisInfo.CCMeanInfo ccInfo = item.mCCInfo;
                if (ccInfo != null && ccInfo.mSpells != null) {
                    // 显示分隔Line
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dict_h_line);
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    drawable.setTileModeX(Shader.TileMode.REPEAT); // 平铺
                    drawable.setDither(true);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    params.topMargin = Util.dipToPixel(getContext(), 5);
                    params.bottomMargin = Util.dipToPixel(getContext(), 5);
                    params.leftMargin = Util.dipToPixel(getContext(), 12);
                    params.rightMargin = Util.dipToPixel(getContext(), 12);
                    View lineView = new View(getContext());
                    lineView.setBackgroundDrawable(drawable);
                    lineView.setLayoutParams(params);
                    getDictContainer(WindowReadHighlight.this).addView(lineView, params);
                }

                int count = 0;
                for (DictParaphrasisInfo.DictYbsInfo ybsInfo : item.mYbsInfos) {
                    View itemView = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                    TextView pronElem = itemView.findViewById(R.id.dict_pron);
                    View topDiv = itemView.findViewById(R.id.dict_top_divider);
                    // 音标：
                    String pron = "";
                    // Pronunciation line: for example, mDjFy a and mKkFy b give UK：[a] US：[b]. Any
                    // inflected forms follow on a new line.
                    if (!TextUtils.isEmpty(ybsInfo.mDjFy)) {
                        pron = "UK：[" + ybsInfo.mDjFy + "] ";
                    }
                    if (!TextUtils.isEmpty(ybsInfo.mKkFy)) {
                        pron = pron + "US：[" + ybsInfo.mKkFy + "]";
                    }
                    if (!TextUtils.isEmpty(ybsInfo.mCoFy)) {
                        pron = pron + "[" + ybsInfo.mCoFy + "]";
                    }
                    if (item.mBxInfo != null) {
                        if (!TextUtils.isEmpty(item.mBxInfo.mPast) || !TextUtils.isEmpty(item.mBxInfo.mIng)
                                || !TextUtils.isEmpty(item.mBxInfo.mDone) || !TextUtils.isEmpty(item.mBxInfo.mThird)
                                || !TextUtils.isEmpty(item.mBxInfo.mPl)) {
                            pron = pron + "\n";
                        }
                        if (!TextUtils.isEmpty(item.mBxInfo.mPast)) {
                            pron = pron + "过去式：" + item.mBxInfo.mPast;
                        }
                        if (!TextUtils.isEmpty(item.mBxInfo.mIng)) {
                            pron = pron + "进行时：" + item.mBxInfo.mIng;
                        }
                        if (!TextUtils.isEmpty(item.mBxInfo.mDone)) {
                            pron = pron + "过去分词：" + item.mBxInfo.mDone;
                        }
                        if (!TextUtils.isEmpty(item.mBxInfo.mThird)) {
                            pron = pron + "第三人称：" + item.mBxInfo.mThird;
                        }
                        if (!TextUtils.isEmpty(item.mBxInfo.mPl)) {
                            pron = pron + "复数：" + item.mBxInfo.mPl;
                        }
                    }
                    if (TextUtils.isEmpty(pron)) {
                        pronElem.setVisibility(View.GONE);
                    } else {
                        pronElem.setText(pron);
                        // count tracks the rows that have a pronunciation, so only the second and
                        // later ones show the top divider.
                        if (count > 0) {
                            topDiv.setVisibility(View.VISIBLE);
                        } else {
                            topDiv.setVisibility(View.GONE);
                        }
                        ++count;
                    }

                    // 词性
                    String content = "";
                    // Each part of speech starts a block, with its label on its own line and its
                    // senses joined by a full-width semicolon. For example, n. with senses x and y
                    // gives n., a newline, then x；y.
                    if (ybsInfo.mCxsInfo != null) {
                        for (int i = 0; i < ybsInfo.mCxsInfo.length; i++) {
                            DictParaphrasisInfo.DictCxsInfo cxsInfo = ybsInfo.mCxsInfo[i];
                            if (i != 0) {
                                content = content + "\n";
                            }
                            if (!TextUtils.isEmpty(cxsInfo.mCx)) {
                                content = content + cxsInfo.mCx + "\n";
                            }
                            for (int j = 0; j < cxsInfo.mJxs.length; j++) {
                                content = content + cxsInfo.mJxs[j];
                                if (j < cxsInfo.mJxs.length - 1) {
                                    content = content + "；";
                                }
                            }
                        }
                        TextView contentElem = itemView.findViewById(R.id.dict_content);
                        itemView.findViewById(R.id.dict_lang).setVisibility(View.VISIBLE);
                        contentElem.setText(content);
                    }

                    // A row with neither pronunciation nor meaning is not added.
                    if (!TextUtils.isEmpty(pron) || !TextUtils.isEmpty(content)) {
                        getDictContainer(WindowReadHighlight.this).addView(itemView);
                    }
                }
            }
            // After the rows are added, the title, source line and flag are set and a new relayout
            // is scheduled.
            showWordTitle();
            updateSupportBy();
            dictUnavailable = true;
            triggerDictLayout(WindowReadHighlight.this);
        }

        /**
         * Removes the loading row by its id; loadingShown is cleared even when the container is
         * gone.
         */
        private void hideLoading() {
            loadingShown = false;
            if (getDictContainer(WindowReadHighlight.this) == null) {
                return;
            }
            View loading = getDictContainer(WindowReadHighlight.this).findViewById(R.id.id_dict_translate_loading);
            if (loading != null) {
                if (loading.hasFocus()) {
                    loading.clearFocus();
                }
                getDictContainer(WindowReadHighlight.this).removeView(loading);
            }
            LOG.D("dict_debug", "hideTranslatingView mLayoutDict Height= " + getDictContainer(WindowReadHighlight.this).getHeight());
        }

        /**
         * Reuses one loading row per window, inflated on first use. removeAllViews detaches it
         * before it is added again, since adding a view that still has a parent throws. The source
         * line stays hidden while loading.
         */
        private void showLoading() {
            if (getDictContainer(WindowReadHighlight.this) == null) {
                return;
            }
            if (getLoadingView(WindowReadHighlight.this) == null) {
                setLoadingView(WindowReadHighlight.this,
                        View.inflate(PluginRely.getAppContext(), R.layout.read_highlight_dict_item, null));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                getLoadingView(WindowReadHighlight.this).setLayoutParams(params);
            }
            loadingShown = true;
            View loading = getLoadingView(WindowReadHighlight.this);
            loading.setId(R.id.id_dict_translate_loading);
            loading.findViewById(R.id.dict_top_divider).setVisibility(View.GONE);
            loading.findViewById(R.id.dict_pron).setVisibility(View.GONE);

            TextView contentText = (TextView) loading.findViewById(R.id.dict_content);
            loading.findViewById(R.id.dict_lang).setVisibility(View.GONE);
            contentText.setText("加载中…");

            clearLayoutFocus();
            getDictContainer(WindowReadHighlight.this).removeAllViews();
            getDictContainer(WindowReadHighlight.this).addView(loading);

            getDictContentText(WindowReadHighlight.this).setVisibility(View.INVISIBLE);
        }

        /**
         * Adds one row per spell: the pronunciation in brackets, then the meanings one per line,
         * each followed by its example from mWords at the same index unless isCiba. Labelled lines
         * for source, antonym, synonym, usage and example follow when present. A row is added even
         * when both its parts are empty.
         */
        private void addSpellViews(DictParaphrasisInfo.CCMeanInfo ccInfo, boolean showLine) {
            if (ccInfo.mSpells == null) return;
            if (getDictContainer(WindowReadHighlight.this) == null) return;

            for (int i = 0; i < ccInfo.mSpells.length; i++) {
                DictParaphrasisInfo.CCSpell ccSpell = ccInfo.mSpells[i];
                View itemView = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                View topDiv = itemView.findViewById(R.id.dict_top_divider);
                TextView pronElem = itemView.findViewById(R.id.dict_pron);

                // 音标：
                if (!TextUtils.isEmpty(ccSpell.mSpell)) {
                    String s = "[" + ccSpell.mSpell + "] ";
                    pronElem.setText(s);
                    if (showLine) {
                        topDiv.setVisibility(View.VISIBLE);
                    } else {
                        topDiv.setVisibility(View.GONE);
                    }
                } else {
                    pronElem.setVisibility(View.GONE);
                    topDiv.setVisibility(View.GONE);
                }

                // 词性
                String content = "";
                if (ccSpell.mMeans != null && ccSpell.mMeans.length > 0) {
                    for (int j = 0; j < ccSpell.mMeans.length; j++) {
                        if (!TextUtils.isEmpty(ccSpell.mMeans[j])) {
                            if (j != 0) {
                                content += "\n";
                            }
                            content += ccSpell.mMeans[j];
                            if (!isCiba) {
                                if (!TextUtils.isEmpty(ccSpell.mWords[j])) {
                                    content += "\n";
                                    content += "例句：";
                                    content += ccSpell.mWords[j];
                                }
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(ccSpell.mPhrase)) {
                    content += "\n";
                    content += "出自：";
                    content += ccSpell.mPhrase;
                }
                if (!TextUtils.isEmpty(ccSpell.mAntonym)) {
                    content += "\n";
                    content += "反义词：";
                    content += ccSpell.mAntonym;
                }
                if (!TextUtils.isEmpty(ccSpell.mSynonym)) {
                    content += "\n";
                    content += "同义词：";
                    content += ccSpell.mSynonym;
                }
                if (!TextUtils.isEmpty(ccSpell.mUsage)) {
                    content += "\n";
                    content += "用法：";
                    content += ccSpell.mUsage;
                }
                if (!TextUtils.isEmpty(ccSpell.mSentences)) {
                    content += "\n";
                    content += "例句：";
                    content += ccSpell.mSentences;
                }
                TextView contentElem = itemView.findViewById(R.id.dict_content);
                itemView.findViewById(R.id.dict_lang).setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(content)) {
                    contentElem.setVisibility(View.GONE);
                } else {
                    contentElem.setText(content);
                }

                getDictContainer(WindowReadHighlight.this).addView(itemView);
            }
        }

        /**
         * Shows a plain search result as one row, using its typeface when one is given. Without a
         * result it falls back to showNetworkError, which only rewrites an existing loading row.
         */
        private void showParaphrasis(DictParaphrasisInfo entity) {
            if (entity == null) {
                dictUnavailable = true;
                if (getDictLayout(WindowReadHighlight.this) != null) {
                    getDictLayout(WindowReadHighlight.this).requestLayout();
                }
                triggerDictLayout(WindowReadHighlight.this);
                return;
            }
            if (getDictContainer(WindowReadHighlight.this) == null) {
                dictUnavailable = true;
                return;
            }

            if (entity.mSearchResult != null) {
                View itemView = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                TextView textView = itemView.findViewById(R.id.dict_content);
                if (entity.tf != null) {
                    textView.setTypeface(entity.tf);
                }
                textView.setText(entity.mSearchResult);
                textView.setVisibility(View.VISIBLE);
                TextView pronView = itemView.findViewById(R.id.dict_pron);
                pronView.setVisibility(View.GONE);
                getDictContainer(WindowReadHighlight.this).addView(itemView);

                showWordTitle();

                updateSupportBy();
                dictUnavailable = true;
                if (getDictLayout(WindowReadHighlight.this) != null) {
                    getDictLayout(WindowReadHighlight.this).requestLayout();
                }
                triggerDictLayout(WindowReadHighlight.this);
                return;
            }

            showNetworkError();
        }

        /**
         * Defers rendering by 100 ms by posting showResult to the application handler.
         */
        @Override
        public void TranslateOk(final DictParaphrasisInfo item) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DictTranslateWordListener.showResult(DictTranslateWordListener.this, item);
                }
            }, 100);
        }

        /**
         * Adds a ready-made view below the current content without clearing the container and
         * without scheduling a relayout.
         */
        @Override
        public void TranslateOk(View contentView) {
            hideLoading();
            if (contentView == null) {
                dictUnavailable = true;
                if (getDictLayout(WindowReadHighlight.this) != null) {
                    getDictLayout(WindowReadHighlight.this).requestLayout();
                }
                return;
            }

            if (getDictContainer(WindowReadHighlight.this) != null) {
                getDictContainer(WindowReadHighlight.this).addView(contentView);
            }

            showWordTitle();

            updateSupportBy();
            dictUnavailable = true;
        }

        /**
         * Shows the error text in the loading row and the title, then asks the dictionary item to
         * lay out again.
         */
        @Override
        public void TranslateError() {

            showNetworkError();
            showWordTitle();
            dictUnavailable = true;
            if (getDictLayout(WindowReadHighlight.this) != null) {
                getDictLayout(WindowReadHighlight.this).requestLayout();
            }
        }

        /**
         * Without a hint, the loading row is simply removed. With a hint, the row stays and shows
         * either an offline retry prompt or the hint plus the source line. Both paths raise the
         * flag and request layout.
         */
        public void TranslateCancel(String hint) {
            if (StringUtil.isEmpty(hint)) {
                hideLoading();
            } else {
                loadingShown = false;
                if (getDictContainer(WindowReadHighlight.this) == null) {

                    dictUnavailable = true;
                    return;
                }
                View loading = getDictContainer(WindowReadHighlight.this).findViewById(R.id.id_dict_translate_loading);
                if (loading != null) {
                    TextView textView = (TextView) loading.findViewById(R.id.dict_content);

                    loading.findViewById(R.id.dict_lang).setVisibility(View.GONE);
                    if (NetworkUtil.isNoNetwork()) {
                        textView.setText("网络不可用，点击重试");
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                performTranslate(false);
                            }
                        });
                    } else {
                        textView.setText(hint);

                        updateSupportBy();
                    }
                }
                showWordTitle();
            }
            dictUnavailable = true;
            if (getDictLayout(WindowReadHighlight.this) != null) {
                getDictLayout(WindowReadHighlight.this).requestLayout();
            }
        }

        /**
         * Rewrites the loading row. Offline, it becomes a tap-to-retry prompt that reruns
         * performTranslate(false); otherwise it shows a no-definition message and its tap handler
         * is removed. Nothing happens if the row is already gone.
         */
        private void showNetworkError() {
            loadingShown = false;
            if (getDictContainer(WindowReadHighlight.this) == null) {
                return;
            }

            View loading = getDictContainer(WindowReadHighlight.this).findViewById(R.id.id_dict_translate_loading);
            if (loading != null) {
                loading.findViewById(R.id.dict_lang).setVisibility(View.GONE);

                TextView textView = (TextView) loading.findViewById(R.id.dict_content);
                if (NetworkUtil.isNoNetwork()) {
                    textView.setText("网络不可用，点击重试");
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performTranslate(false);
                        }
                    });
                } else {
                    textView.setText("暂无释义。");
                    textView.setOnClickListener(null);
                }
            }
        }

        public void setSupportBy(String supportBy) {
            this.supportBy = supportBy;
        }

        public void setIsCiBa(boolean isCiba) {
            this.isCiba = isCiba;
        }

        private void updateSupportBy() {
            if (loadingShown || Device.getNetType() == -1) {
                getDictContentText(WindowReadHighlight.this).setVisibility(View.INVISIBLE);
                return;
            } else if (getDictContentText(WindowReadHighlight.this).getVisibility() != View.VISIBLE) {
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        getDictContentText(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
            String supportBy = "";
            if (getDictEngine(WindowReadHighlight.this) == null) {
                supportBy = PluginRely.getAppContext().getString(R.string.high_line_dict_by);
            } else {
                supportBy = getDictEngine(WindowReadHighlight.this).translateSupportBy();
            }
            setSupportBy(supportBy);

            if (TextUtils.equals(supportBy, "在「百度翻译」中查看更多释义")) {
                supportBy = PluginRely.getAppContext().getString(R.string.read_translate_content_from_baidu);
            }

            getDictContentText(WindowReadHighlight.this).setText(supportBy);
        }

        /**
         * Sets the title to the looked-up word and shows the scroll view and title. baike ends
         * hidden in both branches, and the shadow listeners are refreshed.
         */
        private void showWordTitle() {
            if (getDictTitleText(WindowReadHighlight.this) != null) {
                getDictTitleText(WindowReadHighlight.this).setText(keyword);
            }
            if (getDictScrollView(WindowReadHighlight.this) != null) {
                getDictScrollView(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                if (getDictTitleText(WindowReadHighlight.this) != null) {
                    getDictTitleText(WindowReadHighlight.this).setVisibility(View.VISIBLE);
                    if (getBaikeText(WindowReadHighlight.this) != null) {
                        if (getBaiduText(WindowReadHighlight.this).getText().toString().contains("百科")) {
                            getBaikeText(WindowReadHighlight.this).setVisibility(View.GONE);
                        } else {
                            getBaikeText(WindowReadHighlight.this).setVisibility(View.GONE);
                        }
                        refreshScrollListener(WindowReadHighlight.this);
                    }
                }
            }
        }

        /**
         * Static forwarders that let the outer class reach the listener's private methods.
         */
        public static void startLoading(DictTranslateWordListener listener) {
            listener.showLoading();
        }

        public static void showResult(DictTranslateWordListener listener, DictParaphrasisInfo item) {
            listener.showResult(item);
        }

        public static void refreshContent(DictTranslateWordListener listener) {
            listener.showWordTitle();
        }
    }

    /**
     * Schedules a relayout with the stored anchor; it has an effect only while dictContainer is
     * attached.
     */
    public static void triggerDictLayout(WindowReadHighlight highlight) {
        highlight.updateDictLayout();
    }

    public static void refreshColorButtons(WindowReadHighlight highlight) {
        highlight.updateColorButtons();
    }

    public static void triggerOpenAnimation(WindowReadHighlight highlight) {
        highlight.triggerOpenAnimation();
    }

    /**
     * The static setters here return the value they store.
     */
    public static int setPaintColor(WindowReadHighlight highlight, int color) {
        highlight.paintColor = color;
        return color;
    }

    public static int getPaintColor(WindowReadHighlight highlight) {
        return highlight.paintColor;
    }

    public static boolean isShowRubber(WindowReadHighlight highlight) {
        return highlight.showRubber;
    }

    public static boolean isSimpleMode(WindowReadHighlight highlight) {
        return highlight.clearAll;
    }

    public static OnHighlightClickListener getClickListener(WindowReadHighlight highlight) {
        return highlight.clickListener;
    }

    public static ImageView getOrangeButton(WindowReadHighlight highlight) {
        return highlight.orangeButton;
    }

    public static ImageView getGreenButton(WindowReadHighlight highlight) {
        return highlight.greenButton;
    }

    public static ImageView getBlueButton(WindowReadHighlight highlight) {
        return highlight.blueButton;
    }

    public static ImageView getPurpleButton(WindowReadHighlight highlight) {
        return highlight.purpleButton;
    }

    public static TextView getLineClearText(WindowReadHighlight highlight) {
        return highlight.lineClearText;
    }

    /**
     * Extra height for the dictionary block: 41 dp while translating, else 0.
     */
    public static int getDictMargins(WindowReadHighlight highlight) {
        return highlight.getDictLayoutChildrenViewMargins();
    }

    public static boolean setConsumeTouch(WindowReadHighlight highlight, boolean touch) {
        highlight.consumeTouch = touch;
        return touch;
    }

    public static View getScrollShadowLeft(WindowReadHighlight highlight) {
        return highlight.scrollShadowLeft;
    }

    public static ObservableHorizontalScrollView getColorScroll(WindowReadHighlight highlight) {
        return highlight.colorScroll;
    }

    public static View getScrollShadowRight(WindowReadHighlight highlight) {
        return highlight.scrollShadowRight;
    }

    public static int getWindowWidth(WindowReadHighlight highlight) {
        return highlight.windowWidth;
    }

    public static int setWindowWidth(WindowReadHighlight highlight, int windowWidth) {
        highlight.windowWidth = windowWidth;
        return windowWidth;
    }

    public static ScrollView getDictScrollView(WindowReadHighlight highlight) {
        return highlight.dictScrollView;
    }

    public static View getDictSearchView(WindowReadHighlight highlight) {
        return highlight.dictSearchView;
    }

    public static TextView getDictContentText(WindowReadHighlight highlight) {
        return highlight.dictContentText;
    }

    public static int getWindowHeight(WindowReadHighlight highlight) {
        return highlight.windowHeight;
    }

    public static int setWindowHeight(WindowReadHighlight highlight, int windowHeight) {
        highlight.windowHeight = windowHeight;
        return windowHeight;
    }

    public static int getWindowTop(WindowReadHighlight highlight) {
        return highlight.windowTop;
    }

    public static int setWindowTop(WindowReadHighlight highlight, int windowTop) {
        highlight.windowTop = windowTop;
        return windowTop;
    }

    public static int setDictPosition(WindowReadHighlight highlight, int newPosition) {
        highlight.position = newPosition;
        return newPosition;
    }

    public static int getDictPosition(WindowReadHighlight highlight) {
        return highlight.position;
    }

    /**
     * True means content, a cancel or an error is ready for layout; see dictUnavailable.
     */
    public static boolean isDictUnavailable(WindowReadHighlight highlight) {
        return highlight.dictUnavailable;
    }

    public static boolean setDictUnavailable(WindowReadHighlight highlight, boolean unavailable) {
        highlight.dictUnavailable = unavailable;
        return unavailable;
    }

    public static View getLoadingView(WindowReadHighlight highlight) {
        return highlight.loadingView;
    }

    public static View setLoadingView(WindowReadHighlight highlight, View view) {
        highlight.loadingView = view;
        return view;
    }

    /**
     * Null after closeWithoutAnimation, which the listener, runnable and callbacks check.
     */
    public static LinearLayout getDictContainer(WindowReadHighlight highlight) {
        return highlight.dictContainer;
    }

    public static TextView getDictTitleText(WindowReadHighlight highlight) {
        return highlight.dictTitleText;
    }

    public static boolean isLoadingShown(WindowReadHighlight highlight) {
        return highlight.loadingShown;
    }

    public static boolean setLoadingShown(WindowReadHighlight highlight, boolean loadingShown) {
        highlight.loadingShown = loadingShown;
        return loadingShown;
    }

    /**
     * Returns dictEntryLayout, the dictionary item, not the dictionary container; callbacks ask it
     * to lay out again.
     */
    public static RelativeLayout getDictLayout(WindowReadHighlight highlight) {
        return highlight.dictEntryLayout;
    }

    public static TextView getBaikeText(WindowReadHighlight highlight) {
        return highlight.baikeText;
    }

    public static TextView getBaiduText(WindowReadHighlight highlight) {
        return highlight.baiduText;
    }

    public static DictHighlightLinearLayout getHighlightMid(WindowReadHighlight highlight) {
        return highlight.highlightMid;
    }

    public static void refreshScrollListener(WindowReadHighlight highlight) {
        highlight.setupScrollListener();
    }

    public static void refreshOpenAnimation(WindowReadHighlight highlight) {
        highlight.loadOpenAnimation();
    }

    public static PluginRely.IDict getDictEngine(WindowReadHighlight highlight) {
        return highlight.dictEngine;
    }

    public static void updateWindowHeight(WindowReadHighlight highlight, boolean animate, int position) {
        highlight.updateWindowHeight(animate, position);
    }

    public static void clearLayoutFocus(WindowReadHighlight highlight) {
        highlight.clearLayoutFocus();
    }

    /**
     * Null after closeWithoutAnimation; the layout runnable and height animation stop when it is
     * null or detached.
     */
    public static View getRootView(WindowReadHighlight highlight) {
        return highlight.rootView;
    }

    public static ValueAnimator getHeightAnimator(WindowReadHighlight highlight) {
        return highlight.heightAnimator;
    }

    public static int getLeftX(WindowReadHighlight highlight) {
        return highlight.leftX;
    }

    public static int setLeftX(WindowReadHighlight highlight, int x) {
        highlight.leftX = x;
        return x;
    }
}
