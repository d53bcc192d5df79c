/*
 * Shows a popup that holds the dictionary or translation result for text selected in the reader,
 * plus a button that reads the text aloud. The constructor records the anchor and checks whether
 * the dictionary plugin is installed. build inflates the views and wires the play button to the
 * English TTS manager. setDictText or performTranslate then shows a loading row and asks the
 * dictionary for a result through a DictTranslateWordListener. Each callback rewrites dictLayout
 * and sets isDictShown, which lets the layout listener from waitForLayout measure the content.
 * That listener then places the popup below, above or in the middle of the selection, and
 * animateDictLayout applies the result.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.NetworkUtil;
import app.core.StringUtil;
import app.core.TtsLogUtil;

public class WindowEnglishSentence extends AbsWindow implements View.OnClickListener {
    private static final int DICT_PADDING_DP = 8;
    public static final int DICT_ANIMATION_DURATION = 100;
    private View dictView;
    private View dictByView;
    private TextView dictTextView;
    private TextView baiduButton;
    private ImageView playIcon;
    private int dictWidth;
    private int dictHeight;
    private TextView titleView;
    private View searchView;
    /**
     * Gate read by the layout listener in waitForLayout: measuring waits until this is true.
     * Requests set it to false, and each translate callback sets it back to true once content is
     * in dictLayout.
     */
    private boolean isDictShown;
    public static final int DICT_STATUS_UNINSTALL = 1;
    public static final int DICT_STATUS_UPDATE = 2;
    public static final int DICT_STATUS_INSTALLED_OLD = 3;
    public static final int DICT_STATUS_INSTALLED = 4;
    /**
     * Static, so it is shared by every instance. Each constructor call recomputes it through
     * initDictStatus.
     */
    public static int mInstallDictStatus;
    private LinearLayout dictLayout;
    private int viewportBottom;
    private ScrollView dictScroll;
    private DictHighlightLinearLayout highlightLayout;
    private int dictTopMargin;
    private int position;
    private Animation popAnimation;
    private View.OnClickListener clickListener;
    private PluginRely.IDict dict;
    private int viewportTop;
    private int leftMargin;

    private String sentence;
    /**
     * Appended to English-only text by performTranslate(true) before the request is sent to the
     * dictionary.
     */
    public static final String TRANSLATE_SUFFIX = "##_TRANSLATE_PREFIX_##";

    public static final int DICT_ICIBA_FLAG = 4;
    public static final int DICT_YD_FLAG = 5;
    /**
     * Top margin the popup last ended at. Together with currentHeight it is the start point of the
     * next grow animation.
     */
    private int lastTop;

    public static final int SHOW_WINDOW_POS_TOP = 0;
    public static final int SHOW_WINDOW_POS_BOTTOM = 1;
    public static final int SHOW_WINDOW_POS_MIDDLE = 2;

    private boolean isWordSentence;
    private View loadingView;
    private boolean isPlaying;
    private boolean isLoading = false;
    private TwoPointF anchor;
    private int anchorLeft;
    private int viewHeight;
    private int viewWidth;
    private boolean isTranslateMode;
    /**
     * Height the popup was last set or animated to. It starts at 0, so the first call to
     * animateDictLayout always sees a larger target.
     */
    private int currentHeight;
    private int topOffset;
    private K12Rely.IEnglishTtsListener ttsListener;

    /**
     * performTranslate compares the sentence length against this only when the text is not
     * English-only.
     */
    public static final int DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT = 300;
    /**
     * Kept so a second grow request can be skipped while one is still running.
     */
    private ValueAnimator sizeAnimator;
    /**
     * Extra height added when the content height is computed in waitForLayout: 41dp in translate
     * mode, nothing otherwise.
     */
    private int getDictLayoutChildrenViewMargins() {
        return isTranslateMode ? Util.dipToPixel2(41) : 0;
    }


    public WindowEnglishSentence(Context context, TwoPointF anchor, boolean isVertical, String selectedText,
                                 String sentence, int left, int top, int width,
                                 int height, int position) {
        // Delegates to the main constructor with canAnim set to false.
        this(context, anchor, left, top, width, height, position, false);
    }
    public WindowEnglishSentence(Context context, TwoPointF anchor, int left, int top, int width,
                                 int height, int position, boolean canAnim) {
        super(context);
        this.anchor = anchor;
        this.anchorLeft = left;
        this.viewWidth = width;

        // The starting height is only the 8dp padding. The real height is worked out later in
        // waitForLayout. For example, at density 3 this is 24 px.
        viewHeight = Util.dipToPixel(APP.getAppContext(), DICT_PADDING_DP);
        // Integer division halves the padding. With mPoint1.y = 500.7 and viewHeight = 24, the sum
        // is 512.7, which the cast truncates to 512.
        topOffset = (int) (anchor.mPoint1.y + viewHeight / 2);
        this.position = position;
        // Must run in the constructor, because build reads mInstallDictStatus and isDictShown must
        // be set before any layout listener fires.
        initDictStatus();
    }


    @Override
    public void build(int mode) {
        super.build(mode);

        // Default pop animation. initAnimation may replace it once the position is known.
        popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
        popAnimation.setDuration(300);
        disableAnimation();

        dictView = RelativeLayout.inflate(getContext(), R.layout.read_english_sentence, null);
        // stays invisible until its final size and position are known
        dictView.setVisibility(View.INVISIBLE);
        // Placeholder size and position taken from the constructor. waitForLayout and
        // animateDictLayout replace these params later.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        rl.leftMargin = anchorLeft;
        rl.topMargin = topOffset;
        dictView.setLayoutParams(rl);

        highlightLayout = (DictHighlightLinearLayout) dictView.findViewById(R.id.layout_read_hight_mid);

        dictScroll = (ScrollView) dictView.findViewById(R.id.dict_scroll);
        dictLayout = (LinearLayout) dictView.findViewById(R.id.layout_dict);
        titleView = (TextView) dictView.findViewById(R.id.dict_title);
        searchView = (View) dictView.findViewById(R.id.dict_search_rl);
        baiduButton = (TextView) dictView.findViewById(R.id.dict_baidu);
        dictByView = dictView.findViewById(R.id.dict_by);
        playIcon = (ImageView) dictView.findViewById(R.id.dict_icon_play);
        dictTextView = (TextView) dictView.findViewById(R.id.dict_text);
        dictByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consumes the click without any action
            }

        });
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a sentence is already being spoken.
                if (isPlaying) {
                    return;
                }
                if (sentence == null || TextUtils.isEmpty(sentence)) {
                    return;
                }
                // The listener is created once and reused for later taps. close clears it.
                if (ttsListener == null) {
                    ttsListener = new K12Rely.IEnglishTtsListener() {
                        @Override
                        public void onStatusChange(TTSStatus status) {
                        }

                        @Override
                        public void onSpeakProgress(TTSContent content, float progress) {
                            // A progress value in [0, 1) means speech is running, so the speaker
                            // icon's frame animation starts if it is an AnimationDrawable.
                            if ((progress >= 0f) && (progress < 1f)) {
                                Drawable drawable = playIcon.getDrawable();
                                if(drawable != null && (drawable instanceof AnimationDrawable)){
                                    AnimationDrawable animationDrawable = (AnimationDrawable)drawable;
                                    if(!animationDrawable.isRunning()) {
                                        animationDrawable.start();
                                    }
                                }
                            } else {
                                // Any other progress value, such as 1, ends playback. The flag is
                                // cleared and the animation is stopped and reset to its first
                                // frame.
                                isPlaying = false;
                                Drawable drawable = playIcon.getDrawable();
                                if(drawable != null && (drawable instanceof AnimationDrawable)){
                                    AnimationDrawable animationDrawable = (AnimationDrawable)drawable;
                                    if(animationDrawable.isRunning()){
                                        animationDrawable.stop();
                                        animationDrawable.selectDrawable(0);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            // An error only clears the flag, so the button can be tapped again.
                            // The icon animation is left as it is.
                            isPlaying = false;
                        }
                    };
                }
                // The flag is set before playWord, so a callback fired during that call can still
                // reset it.
                isPlaying = true;
                TTSEnglishWordManager.getInstance().playWord(sentence, ttsListener);
                TtsLogUtil.logWordPlay();
            }
        });
        highlightLayout.setTwoPointF(anchor);

        baiduButton.setText(R.string.high_line_dict_baidu);
        baiduButton.setTag(DICT_YD_FLAG);
        baiduButton.setOnClickListener(this);

        // The switch preference defaults to true when it was never saved. Unsupported devices or a
        // switched-off preference hide the button.
        boolean menuDictSwitch = SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
        if (DeviceInfor.isDictUnsupportedDevice() || !menuDictSwitch) {
            baiduButton.setVisibility(View.GONE);
        } else {
            switch (mInstallDictStatus) {
                case DICT_STATUS_INSTALLED:
                    baiduButton.setVisibility(View.GONE);
                    break;
                case DICT_STATUS_INSTALLED_OLD:
                    baiduButton.setVisibility(View.GONE);
                    break;
                case DICT_STATUS_UPDATE:
                    baiduButton.setVisibility(View.GONE);
                    break;
                case DICT_STATUS_UNINSTALL:
                default:
                    baiduButton.setVisibility(View.GONE);
                    break;
            }

        }

        setupViews();
        initAnimation();
        addRoot(dictView);

        // Warms up the TTS player ahead of the first tap when the manager's static flag asks for
        // it.
        if(TTSEnglishWordManager.mIsNeedPreLoadTTS){
            TTSEnglishWordManager.getInstance().initTTSPlayer(null);
        }
    }

    private void initDictStatus(){
        // Reset on every construction. It is raised to INSTALLED only when the plugin reports
        // itself installed.
        mInstallDictStatus = DICT_STATUS_UNINSTALL;
        PluginDict pluginDict = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
        if (pluginDict != null && pluginDict.isInstall(0, false)) {
            mInstallDictStatus = DICT_STATUS_INSTALLED;

            // UPDATE needs three things: the saved version is older than the newest one, a
            // download task already exists for the plugin's save path, and the plugin reports a
            // version below the newest. For example, saved 1.0, newest 1.2, with a task present
            // and isVersionBelow true, gives UPDATE.
            float version = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0);
            double versionNewest = PluginUtil.getPluginNewestVersion("plugin_dict2");
            if (version < versionNewest) {
                String savePath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
                FileDownloadManager manager = FileDownloadManager.getInstance();

                if (manager.getTask(savePath) != null && pluginDict.isVersionBelow(versionNewest)) {
                    mInstallDictStatus = DICT_STATUS_UPDATE;
                }
            }
        }
        // With no plugin there is nothing to wait for, so the layout gate starts open. Otherwise
        // it stays closed until a result arrives.
        if (DICT_STATUS_UNINSTALL == mInstallDictStatus) {
            isDictShown = true;
        } else {
            isDictShown = false;
        }
    }
    private void setupViews() {
    }

    private void initAnimation() {
        // The TOP position loads the open_bottom animation and BOTTOM loads open_top. MIDDLE keeps
        // whichever animation was loaded last.
        highlightLayout.setPosition(position);
        switch (position) {
            case SHOW_WINDOW_POS_TOP:
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
                popAnimation.setDuration(300);
                break;
            case SHOW_WINDOW_POS_BOTTOM:
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
                popAnimation.setDuration(300);
                break;
        }
    }


    /**
     * 查词加载动画，动态，词意，单词等外部布局的显示，以及位置的控制
     */
    private void animateDictLayout( boolean animate, int position) {

        // Grow path. It is taken only for non-animated calls, from computeLayout, when the new
        // height is larger than the current one. Shrinking, or the first call with animate true,
        // jumps straight to the final params below.
        if (!animate &&  currentHeight < dictHeight) {

            // A second grow request during a running animation is dropped. The currentHeight and
            // lastTop it set at its start already hold the latest targets.
            if (sizeAnimator != null && sizeAnimator.isRunning()) {
                return;
            }
            dictView.setVisibility(View.VISIBLE);
            final int startHeight = currentHeight;
            final int finalHeight = dictHeight;
            final int fromY = lastTop;
            final int toY = dictTopMargin;
            // Animates the height from the old to the new pixel value over DICT_ANIMATION_DURATION
            // ms.
            sizeAnimator = ValueAnimator.ofFloat(startHeight, finalHeight);
            sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator arg0) {
                    float nowSize = (float) arg0.getAnimatedValue();
                    float fraction = arg0.getAnimatedFraction();


                    RelativeLayout.LayoutParams _anim_rl = new RelativeLayout.LayoutParams(
                            dictWidth, (int) nowSize);
                    _anim_rl.leftMargin = leftMargin;
                    // For TOP and MIDDLE, the top margin moves together with the height. For
                    // example, fromY 800, toY 600 and fraction 0.5 give a margin of 700. For
                    // BOTTOM, the top stays fixed and only the bottom edge grows.
                    switch (position) {
                        case SHOW_WINDOW_POS_TOP:
                        case SHOW_WINDOW_POS_MIDDLE:
                             _anim_rl.topMargin = (int) (fromY + (toY - fromY) * fraction);
                             break;
                        default:
                            _anim_rl.topMargin = toY;

                    }
                    dictView.setLayoutParams(_anim_rl);

                }
            });
            sizeAnimator.setDuration(DICT_ANIMATION_DURATION);
            sizeAnimator.start();
            // Final values are stored as soon as the animator starts, not when it ends, so the
            // next call compares against the target.
            currentHeight = dictHeight;
            lastTop = dictTopMargin;
            return;
        }

        RelativeLayout.LayoutParams _anim_rl = new RelativeLayout.LayoutParams(
                dictWidth, dictHeight);
        _anim_rl.leftMargin = leftMargin;
        _anim_rl.topMargin = dictTopMargin;
        dictView.setLayoutParams(_anim_rl);
        dictView.setVisibility(View.VISIBLE);
        // The pop animation plays only on the first, animated placement that setParams requests.
        if (animate) {
            dictView.startAnimation(popAnimation);
        }
        currentHeight = dictHeight;
        lastTop = dictTopMargin;
    }

    @Override
    public void onEnterAnimation() {
    }

    @Override
    public void onCloseAnimation() {
    }

    @Override
    public void close() {
        super.close();
        // The listener is dropped and detached from the shared TTS manager before playback is
        // cancelled, so no progress callback reaches this closed window.
        ttsListener = null;
        TTSEnglishWordManager.getInstance().setIEnglishTtsListener(null);
        TTSEnglishWordManager.getInstance().cancel(true);
    }

    @Override
    public boolean contains(float x, float y) {
        // Uses dictView's bounds in its parent's coordinates, so x and y must be in that same
        // space.
        Rect rect = new Rect(dictView.getLeft(), dictView.getTop(),
                dictView.getRight(), dictView.getBottom());
        return rect.contains((int) x, (int) y);
    }

    @Override
    public void onClick(View v) {
        // Only the baidu button is handled, and only by forwarding to the listener given to
        // setDictListener.
        if (v == baiduButton) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }

    }

    /**
     * Translates the stored sentence again, for example from the retry text in TranslateCancel and
     * showNetworkError, which pass false.
     */
    public void performTranslate(boolean b) {
        if (StringUtil.isEmpty(sentence)) {
            return;
        }

        isDictShown = false;
        isTranslateMode = true;

        baiduButton.setText(dict == null ? R.string.high_line_dict_baidu
                : R.string.yd_more_translate);

        DictTranslateWordListener listener = new DictTranslateWordListener(sentence);
        listener.setIsCiBa(dict == null);

        String wordPrefix;
        Boolean isEnOnly = StringUtil.isEnglish(sentence);
        // The suffix marker is added only when b is true and the text is English-only. Any other
        // text is sent unchanged.
        if (isEnOnly) {
            wordPrefix = b ? sentence + TRANSLATE_SUFFIX : sentence;
        } else {
            wordPrefix = sentence;
        }

        // The loading row is shown first, so the cancel message below can rewrite its text in
        // place.
        listener.startLoading(listener);
        // Text that is not English-only and longer than 300 characters is not sent. It gets a
        // message instead and the layout is measured again.
        if (!isEnOnly && sentence.length() > DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT) {
            listener.TranslateCancel("选中内容太多，请查看百度翻译。");
            computeLayout();
            return;
        }

        if (dict != null) {
            dict.translateWord(wordPrefix, listener);
        } else {
            // Without a dictionary plugin, the cancel message turns the row into an install
            // prompt, because TranslateCancel checks that dict is null.
            listener.TranslateCancel("点击去安装词典插件");
        }


        // The listener registered here only measures once the callback has set isDictShown.
        computeLayout();
    }

    public void setDictListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Starts a lookup for a new word. It stores word and pDict, which later retries through
     * performTranslate reuse, then shows loading and sends the request. Terms and single
     * punctuation marks skip the request and only clear the loading state.
     */
    public void setDictText(String word, PluginRely.IDict pDict, boolean isTerm) {
        if (StringUtil.isEmpty(word)) {
            return;
        }

        // On unsupported devices, the gate opens and nothing is stored or requested.
        if (DeviceInfor.isDictUnsupportedDevice()) {
            isDictShown = true;
            return;
        }

        isDictShown = false;
        sentence = word;
        dict = pDict;

        isTranslateMode = false;

        baiduButton.setText(pDict == null ? R.string.high_line_dict_baidu
                : R.string.yd_more_translate);

        DictTranslateWordListener sentenceListener = new DictTranslateWordListener(word);
        sentenceListener.setIsCiBa(pDict == null);

        isWordSentence = StringUtil.isEnglish(word);
        if (isTerm) {
            // A null message makes TranslateCancel only remove the loading row and open the gate.
            sentenceListener.TranslateCancel(null);
            return;
        }

        if (word.length() == 1 && StringUtil.isPunctuation(word.charAt(0))) {
            sentenceListener.TranslateCancel(null);
            return;
        }

        sentenceListener.startLoading(sentenceListener);


        if (pDict != null) {
            pDict.translateWord(word, sentenceListener);
        } else {
            sentenceListener.TranslateCancel("点击去安装词典插件");
        }

        isTranslateMode = true;
        // Makes the title and the scroll area visible right after the request, even before any
        // result arrives.
        sentenceListener.showDictResult(sentenceListener);
    }

    /**
     * 初始位置和view尺寸的设置，其中view的最终尺寸（宽度，高度， topMargin）在计算完当前视图准确尺寸之后通过下面的
     * waitForLayout函数进行最终的计算，并通过动画来显示加载
     */
    public void setParams(int offsetX, final int offsetY, final int screenWidth, final int screenHeight,
                          TwoPointF twoPointF, int top, int bottom, final int position, final int line, int paragrapTop) {
        viewportTop = top;
        viewportBottom = bottom;
        leftMargin = offsetX;
        dictWidth = screenWidth;
        // Height is reset to the bare padding. The content height is added later in waitForLayout.
        dictHeight = Util.dipToPixel(APP.getAppContext(), DICT_PADDING_DP);
        float selectMidPoint = twoPointF.mPoint1.y + viewHeight / 2;
        // A selection midpoint inside [0, bottom] becomes the initial top. Otherwise the popup is
        // centred: with bottom 2000 and dictHeight 24, (2000 − 24) >> 1 gives 988.
        if (selectMidPoint >= 0 && selectMidPoint <= bottom) {
            dictTopMargin = (int) selectMidPoint;
        } else {
            dictTopMargin = dictHeight;
            dictTopMargin = (bottom - dictTopMargin) >> 1;
        }
        this.position = position;
        // The first placement asks for the pop animation. Later placements come from computeLayout
        // without it.
        waitForLayout(twoPointF, top, bottom, position, line, paragrapTop, true);
    }

    /**
     * Measures the popup again after its content changed, with a 10dp width inset and a 5dp gap to
     * the selection, and no pop animation.
     */
    private void computeLayout() {
        int offsetYItem = Util.dipToPixel(PluginRely.getAppContext(), 10);
        Util.dipToPixel(PluginRely.getAppContext(), 60);
        int offsetYItemLine = Util.dipToPixel(PluginRely.getAppContext(), 5);
        // Reuses the viewport and position saved by setParams and the anchor from the constructor.
        waitForLayout(anchor, viewportTop, viewportBottom, position, offsetYItemLine, offsetYItem, false);
    }

    /**
     * Once the dictionary layout has been laid out, computes the final size and position of the popup and shows it.
     */
    private void waitForLayout(final TwoPointF twoPointF, final int top, final int screenHeight,
                               final int position, final int offsetYItemLine, final int offsetYItem, final boolean anim) {
        final ViewTreeObserver viewTreeObserver = dictLayout
                .getViewTreeObserver();
        // Every call registers a new listener. Each one stays attached through layout passes,
        // returning early, until isDictShown becomes true. It then removes itself and runs once.
        viewTreeObserver
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (!isDictShown) {
                            return;
                        }
                        viewTreeObserver.removeGlobalOnLayoutListener(this);

                        // Posting with a 0 ms delay defers measuring until after the current
                        // layout pass, so the heights read below are settled.
                        IreaderApplication.getInstance()
                                .getHandler()
                                .postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        dictHeight = Util.dipToPixel(APP.getAppContext(), DICT_PADDING_DP);
                                        int scrollViewMaxHeight = Util.dipToPixel(getContext(), 140);
                                        final int finalLayoutHeightFromOnGlobalLayoutListener = getDictLayoutChildrenViewMargins();


                                        // Content taller than 140dp is clipped by fixing the
                                        // scroll view at 140dp. For example, at density 3 with
                                        // 41dp margins (123 px), search 60 and text 40, the height
                                        // is 24 + 123 + 420 + 60 + 40 = 667 px.
                                        if (dictLayout.getHeight() > scrollViewMaxHeight) {
                                            LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(
                                                    dictWidth,
                                                    scrollViewMaxHeight);
                                            textParams2.height = scrollViewMaxHeight;
                                            dictScroll.setLayoutParams(textParams2);
                                            dictScroll.invalidate();

                                            dictHeight += finalLayoutHeightFromOnGlobalLayoutListener
                                                    + scrollViewMaxHeight
                                                    + searchView.getHeight()
                                                    + dictTextView.getHeight();

                                        } else {
                                            int extraScrollHeight = 0;
                                            // Shorter content sets the scroll view to the content
                                            // height. If the scroll view is hidden, only the
                                            // margins are added to the padding.
                                            if (dictScroll.getVisibility() == View.VISIBLE) {
                                                extraScrollHeight = dictLayout.getHeight()
                                                        + searchView
                                                        .getHeight()
                                                        + dictTextView.getHeight();
                                                LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(
                                                        dictWidth,
                                                        dictLayout.getHeight());
                                                dictScroll.setLayoutParams(textParams2);
                                                dictScroll.invalidate();
                                            }
                                            dictHeight += finalLayoutHeightFromOnGlobalLayoutListener
                                                    + extraScrollHeight;
                                        }

                                        // The width is capped using the top argument. For example,
                                        // with top 1080, offsetYItem 30 and dictWidth 1200, the
                                        // width becomes 1050.
                                        dictWidth = (dictWidth > top) ? top
                                                - offsetYItem
                                                : dictWidth;

                                        // Height the popup would need with its scroll view at full
                                        // size. The space test below uses the larger of this and
                                        // the measured height, so a short result still keeps room
                                        // to grow.
                                        int subMinHeight = Util.dipToPixel(APP.getAppContext(), DICT_PADDING_DP)
                                                + finalLayoutHeightFromOnGlobalLayoutListener
                                                + scrollViewMaxHeight
                                                + searchView.getHeight()
                                                + dictTextView.getHeight();
                                        // Below is tried first, then above, then the middle. For
                                        // example, with screenHeight 2000, mPoint2.y 1500 and a
                                        // needed height of 600, only 500 fits below. If mPoint1.y
                                        // is 1450, the popup goes above at 1450 − dictHeight −
                                        // gap.
                                        if (screenHeight - twoPointF.mPoint2.y > Math.max(dictHeight, subMinHeight)) {
                                            dictTopMargin = (int) ((twoPointF.mPoint2.y)
                                                    + offsetYItemLine);
                                            // Position is rewritten here, so initAnimation and
                                            // animateDictLayout use the side actually chosen.
                                            WindowEnglishSentence.this.position = SHOW_WINDOW_POS_BOTTOM;
                                        } else if (twoPointF.mPoint1.y > Math.max(dictHeight, subMinHeight)) {
                                            dictTopMargin = (int) ((twoPointF.mPoint1.y - dictHeight)
                                                    - offsetYItemLine);
                                            WindowEnglishSentence.this.position = SHOW_WINDOW_POS_TOP;
                                        } else {
                                            dictTopMargin = (screenHeight - dictHeight) / 2;
                                            WindowEnglishSentence.this.position = SHOW_WINDOW_POS_MIDDLE;
                                        }

                                        // A non-positive top is pushed to 10dp, or to the larger
                                        // of 10dp and the screen's default top padding when that
                                        // padding is needed.
                                        if (dictTopMargin <= 0) {
                                            int _dp_10_ = Util.dipToPixel2(getContext(), 10);
                                            dictTopMargin = (DiffShapeScreenUtil
                                                    .isNeedTopPadding() ? Math.max(_dp_10_,
                                                    DiffShapeScreenUtil.mDefaultPadding) : _dp_10_);

                                        }

                                        // Horizontal centre of the selection, halfway between the
                                        // x values of the two anchor points.
                                        float _curMidX = (twoPointF.mPoint1.x)
                                                + (twoPointF.mPoint2.x
                                                - twoPointF.mPoint1.x)
                                                / 2;
                                        WindowEnglishSentence.this.leftMargin = (int) (_curMidX - dictWidth / 2);

                                        // keep the popup horizontally inside the screen
                                        final int leftValidMin = Util.dipToPixel(getContext(), 5)
                                                + DiffShapeScreenUtil.getPaddingArray()[0];
                                        // The right limit comes from top minus the width, the 5dp
                                        // inset and the screen padding. A left margin below the
                                        // minimum is raised first. Otherwise one above the maximum
                                        // is lowered. For example, midX 100 with width 600 gives
                                        // −200, which is raised to leftValidMin.
                                        final int leftValidMax = top - dictWidth - Util.dipToPixel(getContext(), 5)
                                                - DiffShapeScreenUtil.getPaddingArray()[0];

                                        if (leftMargin < leftValidMin) {
                                            leftMargin = leftValidMin;
                                        } else if (leftMargin > leftValidMax) {
                                            leftMargin = leftValidMax;
                                        }

                                        // Passes the final left margin to the highlight layout.
                                        highlightLayout
                                                .setParamsLeft(leftMargin);
                                        initAnimation();

                                        if (dictView != null) {
                                            animateDictLayout(anim, WindowEnglishSentence.this.position);
                                        }
                                    }
                                },0);
                    }
                });
    }

    /**
     * Receives the dictionary plugin's callbacks for one word or sentence and turns them into rows
     * in dictLayout. isCiBa, set when there is no plugin, leaves out the example sentences in
     * addSpellItems. Each final callback sets isDictShown so the pending layout listener can
     * measure.
     */
    public class DictTranslateWordListener implements TranslateWordListener {

        private String word;
        private String supportBy;
        private boolean isCiBa;

        public DictTranslateWordListener(String selectedText) {
            word = selectedText;

        }

        public void setIsCiBa(boolean isCiBa) {
            this.isCiBa = isCiBa;
        }

        public void setSupportBy(String supportBy) {
            this.supportBy = supportBy;
        }

        private void addSpellItems(final DictParaphrasisInfo.CCMeanInfo mCCInfo, boolean showTopDivider) {
            // Adds one item view per spell of this meaning. Nothing is added when the spell array
            // is null.
            if (mCCInfo.mSpells == null) {
                return;
            }
            for (int i = 0; i < mCCInfo.mSpells.length; i++) {
                DictParaphrasisInfo.CCSpell mSpell = mCCInfo.mSpells[i];
                View dictItem = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                View _divider = dictItem.findViewById(R.id.dict_top_divider);
                TextView tv_dict_pron = (TextView) dictItem
                        .findViewById(R.id.dict_pron);

                String spell = "";
                // A pronunciation looks like "[spell] ". The divider shows only for entries after
                // the first meaning, and only when a pronunciation exists.
                if (!TextUtils.isEmpty(mSpell.mSpell)) {
                    spell = "[" + mSpell.mSpell + "] ";
                    tv_dict_pron.setText(spell);
                    if (showTopDivider) {
                        _divider.setVisibility(View.VISIBLE);
                    } else {
                        _divider.setVisibility(View.GONE);
                    }
                } else {
                    tv_dict_pron.setVisibility(View.GONE);
                    _divider.setVisibility(View.GONE);
                }

                String cont = "";
                // Non-empty meanings are joined with newlines. When isCiBa is false, the example
                // at the same index in mWords is appended, so mWords must have at least as many
                // entries as mMeans.
                if (mSpell.mMeans != null && mSpell.mMeans.length > 0) {
                    for (int j = 0; j < mSpell.mMeans.length; j++) {
                        String means = mSpell.mMeans[j];
                        if (!TextUtils.isEmpty(means)) {
                            if (j != 0) {
                                cont += "\n";
                            }
                            cont += means;
                            if (!isCiBa) {
                                String word = mSpell.mWords[j];
                                if (!TextUtils.isEmpty(word)) {
                                    cont = cont + "\n";
                                    cont = cont + "例句：";
                                    cont = cont + word;
                                }
                            }
                        }
                    }
                }
                // Optional fields are appended in a fixed order, each on its own labelled line:
                // source, antonym, synonym, usage, then example sentences.
                if (!TextUtils.isEmpty(mSpell.mPhrase)) {
                    cont = cont + "\n";
                    cont = cont + "出自：";
                    cont = cont + mSpell.mPhrase;
                }

                if (!TextUtils.isEmpty(mSpell.mAntonym)) {
                    cont = cont + "\n";
                    cont = cont + "反义词：";
                    cont = cont + mSpell.mAntonym;
                }

                if (!TextUtils.isEmpty(mSpell.mSynonym)) {
                    cont = cont + "\n";
                    cont = cont + "同义词：";
                    cont = cont + mSpell.mSynonym;
                }

                if (!TextUtils.isEmpty(mSpell.mUsage)) {
                    cont = cont + "\n";
                    cont = cont + "用法：";
                    cont = cont + mSpell.mUsage;
                }

                if (!TextUtils.isEmpty(mSpell.mSentences)) {
                    cont = cont + "\n";
                    cont = cont + "例句：";
                    cont = cont + mSpell.mSentences;
                }

                TextView contentSentences = (TextView) dictItem
                        .findViewById(R.id.dict_content);
                dictItem.findViewById(R.id.dict_lang).setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(cont)) {
                    contentSentences.setVisibility(View.GONE);
                } else {
                    contentSentences.setText(cont);
                }
                dictLayout.addView(dictItem);
            }
        }

        /**
         * Removes the loading row and rebuilds dictLayout from a parsed result. A null result only
         * opens the gate and skips re-measuring.
         */
        private void showDictInfo(final DictParaphrasisInfo _info) {
            hideLoading();
            if (_info == null) {
                isDictShown = true;
                return;
            }
            dictLayout.removeAllViews();
            // An array of meanings takes priority over the single mCCInfo. Each meaning after the
            // first gets a top divider.
            if (_info.mCCInfos != null) {
                for (int i = 0; i < _info.mCCInfos.length; i++) {
                    DictParaphrasisInfo.CCMeanInfo mCCInfo = _info.mCCInfos[i];
                    if (mCCInfo != null) {
                        addSpellItems(mCCInfo, i > 0);
                    }

                }
            } else if (_info.mCCInfo != null && _info.mCCInfo.mSpells != null) {
                final DictParaphrasisInfo.CCMeanInfo mCCInfo = _info.mCCInfo;
                addSpellItems(mCCInfo, false);
            }

            if (_info.mYbsInfos != null) {
                // A tiled separator line is added only when single-meaning spells were also
                // present, so it divides them from the phonetic entries.
                if (_info.mCCInfo != null && _info.mCCInfo.mSpells != null) {
                    // 显示水平分割线
                    Bitmap hline = BitmapFactory.decodeResource(getResources(),
                            R.drawable.dict_h_line);
                    BitmapDrawable d = new BitmapDrawable(hline);
                    d.setTileModeX(Shader.TileMode.REPEAT);
                    d.setDither(true);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    params.topMargin = Util.dipToPixel(getContext(), 5);
                    params.bottomMargin = Util.dipToPixel(getContext(), 5);
                    params.leftMargin = Util.dipToPixel(getContext(), 12);
                    params.rightMargin = Util.dipToPixel(getContext(), 12);
                    View line = new View(getContext());
                    line.setBackgroundDrawable(d);
                    line.setLayoutParams(params);
                    dictLayout.addView(line, params);
                }

                int i = 0;
                for (final DictParaphrasisInfo.DictYbsInfo info : _info.mYbsInfos) {
                    View dictItem = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                    String p = "";
                    TextView tv_dict_pron = (TextView) dictItem
                            .findViewById(R.id.dict_pron);
                    View _divider = dictItem.findViewById(R.id.dict_top_divider);
                    // Builds the pronunciation line. For example, mDjFy "a" and mKkFy "b" give
                    // "UK：[a] US：[b]".
                    if (!TextUtils.isEmpty(info.mDjFy)) {
                        p = "UK：[" + info.mDjFy + "] ";
                    }

                    if (!TextUtils.isEmpty(info.mKkFy)) {
                        p = p + "US：[" + info.mKkFy + "]";
                    }

                    if (!TextUtils.isEmpty(info.mCoFy)) {
                        p = p + "[" + info.mCoFy + "]";
                    }

                    if(_info.mBxInfo != null) {
                        // A line break goes before the inflection forms only when at least one of
                        // them is non-empty. The forms are appended one after another without
                        // separators.
                        if (!(TextUtils.isEmpty(_info.mBxInfo.mPast) && TextUtils.isEmpty(_info.mBxInfo.mIng) && TextUtils.isEmpty(_info.mBxInfo.mDone)
                                && TextUtils.isEmpty(_info.mBxInfo.mThird) && TextUtils.isEmpty(_info.mBxInfo.mPl))) {
                            p += "\n";
                        }

                        if (!TextUtils.isEmpty(_info.mBxInfo.mPast)) {
                            p = p + "过去式：" + _info.mBxInfo.mPast;
                        }

                        if (!TextUtils.isEmpty(_info.mBxInfo.mIng)) {
                            p = p + "进行时：" + _info.mBxInfo.mIng;
                        }

                        if (!TextUtils.isEmpty(_info.mBxInfo.mDone)) {
                            p = p + "过去分词：" + _info.mBxInfo.mDone;
                        }

                        if (!TextUtils.isEmpty(_info.mBxInfo.mThird)) {
                            p = p + "第三人称：" + _info.mBxInfo.mThird;
                        }

                        if (!TextUtils.isEmpty(_info.mBxInfo.mPl)) {
                            p = p + "复数：" + _info.mBxInfo.mPl;
                        }
                    }

                    if (TextUtils.isEmpty(p)) {
                        tv_dict_pron.setVisibility(View.GONE);
                    } else {
                        tv_dict_pron.setText(p);
                        // i counts only entries that have a pronunciation line, so the divider is
                        // hidden on the first such entry and shown on later ones.
                        if(i > 0) {
                            _divider.setVisibility(View.VISIBLE);
                        } else {
                            _divider.setVisibility(View.GONE);
                        }
                        i++;
                    }

                    String cont = "";
                    if (info.mCxsInfo != null) {
                        // Each part of speech adds its label line followed by its meanings joined
                        // with "；". For example, "n." with x and y, then "v." with z, gives
                        // "n.\nx；y\nv.\nz".
                        for (int j = 0; j < info.mCxsInfo.length; j++) {
                            DictParaphrasisInfo.DictCxsInfo c = info.mCxsInfo[j];
                            if (j != 0) {
                                cont += "\n";
                            }
                            if (!TextUtils.isEmpty(c.mCx)) {
                                cont += c.mCx + "\n";
                            }
                            for (int p1 = 0; p1 < c.mJxs.length; p1++) {
                                cont += c.mJxs[p1];
                                if (p1 < c.mJxs.length - 1) {
                                    cont += "；";
                                }
                            }
                        }

                        TextView contentSentences = (TextView) dictItem
                                .findViewById(R.id.dict_content);
                        dictItem.findViewById(R.id.dict_lang).setVisibility(View.VISIBLE);
                        contentSentences.setText(cont);
                    }
                    // Entries with neither a pronunciation nor content are not added.
                    if (!TextUtils.isEmpty(p) || !TextUtils.isEmpty(cont)) {
                        dictLayout.addView(dictItem);
                    }
                }
            }
            showResult();
            updateSupportBy();
            isDictShown = true;
            // Content changed, so the popup is measured again. The gate was opened just before, so
            // the new listener can run.
            computeLayout();
        }

        /**
         * A non-empty message rewrites the loading row in place: a retry prompt when offline, an
         * install-plugin prompt when dict is null, or the plain message. A null or empty message
         * just removes the loading row. Both paths open the gate.
         */
        public void TranslateCancel(String _errMsg) {
            if (!StringUtil.isEmpty(_errMsg)) {
                isLoading = false;
                View layout = dictLayout
                        .findViewById(R.id.id_dict_translate_loading);
                if (layout != null) {
                    TextView dictText = (TextView) layout
                            .findViewById(R.id.dict_content);
                    layout.findViewById(R.id.dict_lang).setVisibility(View.GONE);
                    if (NetworkUtil.isNoNetwork()) {
                        dictText.setText("网络不可用，点击重试");
                        dictText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                performTranslate(false);
                            }
                        });
                    } else {
                        if (dict == null) {
                            dictText.setText(_errMsg);
                            dictText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    // 生成字典插件下载页面
                                    Plugin.startPluginDICT(PluginRely.getCurrActivity());
                                }
                            });
                        } else {
                            dictText.setText(_errMsg);
                            dictText.setOnClickListener(null);
                            updateSupportBy();

                        }
                    }
                }
                showResult();
            } else {
                hideLoading();
            }
            isDictShown = true;
        }

        @Override
        public void TranslateError() {
            showNetworkError();
            showResult();
            isDictShown = true;
        }

        @Override
        public void TranslateOk(final DictParaphrasisInfo _info) {
            IreaderApplication.getInstance().getHandler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDictInfo(_info);
                        }
                    }, 0);
        }

        @Override
        public void TranslateOk(final View view) {
            hideLoading();
            if (view == null) {
                isDictShown = true;
                return;
            }
            dictLayout.addView(view, 0);
            showResult();
            updateSupportBy();
            isDictShown = true;
        }

        /**
         * Finds the loading row by its id and removes it, if present.
         */
        private void hideLoading() {
            isLoading = false;
            View layout = dictLayout
                    .findViewById(R.id.id_dict_translate_loading);
            if (layout != null) {
                dictLayout.removeView(layout);
            }
        }

        private void updateSupportBy() {
            // While loading, or when Device.getNetType() returns -1, the credit line is hidden as
            // INVISIBLE, which still takes up space.
            if (isLoading || Device.getNetType() == -1) {
                dictTextView.setVisibility(View.INVISIBLE);
                return;
            }
            if (dictTextView.getVisibility() != View.VISIBLE) {
                // A hidden credit line is shown 100 ms later. Its text and supportBy are set at
                // once.
                IreaderApplication.getInstance().getHandler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDictText();
                            }
                        }, 100);
            }
            String supportedText;
            if (dict == null) {
                supportedText = PluginRely.getAppContext().getString(R.string.high_line_dict_by);
            } else {
                supportedText = PluginRely.getAppContext().getString(R.string.read_translate_content_from_baidu);
            }
            setSupportBy(supportedText);
            dictTextView.setText(supportedText);
            dictTextView.setOnClickListener(null);
        }

        private void showDictResult(DictTranslateWordListener listener) {
            listener.showResult();
        }

        private void showDictText() {
            dictTextView.setVisibility(View.VISIBLE);
        }

        private void showNetworkError() {
            isLoading = false;
            View layout = dictLayout
                    .findViewById(R.id.id_dict_translate_loading);
            if (layout != null) {
                layout.findViewById(R.id.dict_lang).setVisibility(View.GONE);
                TextView dictText = (TextView) layout
                        .findViewById(R.id.dict_content);
                if (NetworkUtil.isNoNetwork()) {
                    dictText.setText("网络不可用，点击重试");
                    dictText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            performTranslate(false);

                        }
                    });
                } else {
                    dictText.setText("暂无释义。");
                    dictText.setOnClickListener(null);
                }
            }
        }

        /**
         * Shows the loading row. Called as listener.startLoading(listener) from the outer window.
         */
        public void startLoading(DictTranslateWordListener listener) {
            listener.showLoadingView();
        }

        private void showLoadingView() {
            if (dictLayout == null) {
                return;
            }
            // A single loading view is created once and kept on the window, so every listener
            // reuses it.
            if (loadingView == null) {
                loadingView = View.inflate(PluginRely.getAppContext(),
                        R.layout.read_highlight_dict_item, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                loadingView.setLayoutParams(params);
            }
            isLoading = true;
            loadingView.setId(R.id.id_dict_translate_loading);
            loadingView.findViewById(R.id.dict_top_divider).setVisibility(View.GONE);
            loadingView.findViewById(R.id.dict_pron).setVisibility(View.GONE);
            TextView tv_dict_rect = (TextView) loadingView
                    .findViewById(R.id.dict_content);
            loadingView.findViewById(R.id.dict_lang).setVisibility(View.GONE);
            tv_dict_rect.setText("加载中…");
            // Clearing dictLayout before adding the loading view detaches the reused view from any
            // earlier parent. It also drops any previous result rows.
            dictLayout.removeAllViews();
            dictLayout.addView(loadingView);
        }

        private void showResult() {
            // Sets the title to this listener's word. The title and scroll view are made visible
            // only when the scroll view exists.
            if (titleView != null) {
                titleView.setText(word);
            }
            if (dictScroll != null) {
                dictScroll.setVisibility(View.VISIBLE);
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        }

    }


}
