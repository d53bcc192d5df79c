/*
 * Builds and drives the menu overlay shown over the comic reader: a title bar of action buttons,
 * plus a bottom panel with a chapter-jump seek bar, previous/next chapter links, a row of menu
 * items, an optional danmu input and a bubble-style picker. Callers set menus, listeners, progress
 * range and flags through setters before build(), because build reads those fields once to wire
 * the views; later setters mostly reach only views build already created. Clicks are not handled
 * here but forwarded to injected listeners, with each button identified by its tag. A shared
 * animating flag guards the enter and close animations, and the end of the enter animation may run
 * a once-per-day gift-button shake whose per-book record lives in a file.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.view.DanMuSwitchView;
import com.torbedor.iReader.cartoon.view.DanmuSelectBubbleLayout;
import guide.GuideManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.core.ListenerChangeSeek;
import app.core.StringCallback;
import app.core.StringUtil;

/**
 * 阅读菜单窗口
 */
@SuppressLint("ViewConstructor")
public class WindowCartoonRead extends WindowBase {
    /**
     * Progress values are stored multiplied by this factor, so a chapter count of 12 becomes a
     * seek range of 1200.
     */
    public final int MAX_PROGRESS_PERCENT = 100;

    private IWindowMenu windowMenuListener;
    private ListenerMenuBar menuBarListener;
    private ListenerBright brightListener;

    private ImageView backButton;
    private ImageView moreButton;
    private View moreRedPointView;
    private ImageView giftButton;
    private ImageView danmuStyleButton;

    /**
     * Step size given to the seek bar's two aliquot buttons in build; it is set by
     * initWindowReadProgress, so it only takes effect if that runs before build.
     */
    public int mMuilt = 1;
    /**
     * Stays -1 until initWindowReadProgress or setProgressParam supplies a value.
     */
    public int mCurProgress = -1; // 阅读进度  * MAX_PROGRESS_PERCENT
    public int mMaxValue; // 总进度 * MAX_PROGRESS_PERCENT
    public int mMinValue; // 进度条最小值 * MAX_PROGRESS_PERCENT
    /**
     * Read only while build lays out the panel; changing it afterwards does not hide or show an
     * edit row that already exists.
     */
    private boolean enableShowEdit = true; // 是否允许显示弹幕编辑框
    public boolean mIsGiftSwitchOn;

    public String mBookId;
    private ImageView download_view;
    private UIPointFrameLayout downloadPointView;
    private Line_SeekBar jumpSeekBar;
    private PopupWindow downloadGuidePopup;

    public boolean isInBubbleSelectMode() {
        return bubbleSelectMode;
    }

    /**
     * Unlike writing the field directly, this re-applies the menu/picker swap at once.
     */
    public void setIsInBubbleSelectMode(boolean unlockSelectMode) {
        this.bubbleSelectMode = unlockSelectMode;
        updateBubbleSelectLayout();
    }

    private boolean bubbleSelectMode;
    private PopupWindow overlayPopup;

    /**
     * Refreshes the bubble button icon and swaps the menu list for the bubble picker. It returns
     * early until build has created all three views, so calling it earlier has no effect. Bubble
     * id "0" counts as the default and shows the unselected icon.
     */
    private void updateBubbleSelectLayout() {
        if (menusView == null || bubbleSelectLayout == null || danmuStyleButton == null) {
            return;
        }

        boolean isDefaultSelect = "0".equals(com.torbedor.iReader.cartoon.danmu.Util.BubbleManager.getInstance()
                .getCurrentSelectBubbleId());
        danmuStyleButton.setImageResource(isDefaultSelect ? R.drawable.icon_bubble_unselect :
                R.drawable.icon_bubble_selected);

        if (bubbleSelectMode) {
            menusView.setVisibility(View.GONE);

            // The picker loads its first page only when it is empty, and the soft keyboard is
            // hidden so it does not cover the picker.
            bubbleSelectLayout.loadFirstPageIfEmpty();
            bubbleSelectLayout.setVisibility(View.VISIBLE);
            Util.hideSoftInput(danmuEditText);
        } else {
            menusView.setVisibility(View.VISIBLE);
            bubbleSelectLayout.setVisibility(View.GONE);
        }

    }

    public static interface MenuOpenCloseListener {
        public void menuOpen();

        public void menuClose();
    }

    /**
     * Passes the clicked view's Integer tag to menuBarListener as the position: 33 back, 36 more,
     * 34 download, 38 gift, all set in build. x is fixed at 0 and y is the title bar's inner top
     * edge. Every view given this listener needs an Integer tag, because a missing tag fails when
     * it is unboxed.
     */
    private View.OnClickListener menuBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            int ex = 0;
            int ey = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (menuBarListener != null) {
                menuBarListener.onMenuBar(WindowCartoonRead.this.getId(), position, ex, ey);
            }
        }
    };

    /**
     * Forwards the MenuItem held in the view's tag. createMenuItemView sets that tag for menu
     * items, and build sets it for the danmu switch.
     */
    private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();

            if (windowMenuListener != null) {
                windowMenuListener.onClickItem(item, v);
            }
        }
    };
    private EditText danmuEditText;
    private TextView danmuCommitView;
    private DanMuSwitchView danmuSwitchView;
    private View readJumpRemindView;
    private ArrayList<MenuItem> menuItems;
    private View menusView;
    private int col;
    private Activity activity;
    private View.OnClickListener chapterClickListener;
    private ListenerSeekBtnClick seekBtnListener;
    private ListenerSeek seekListener;
    private SeekBar disableSeekBar;
    private ListenerChangeSeek cartoonCallback;
    private TextView nextChapterView;
    private TextView preChapterView;
    private ImageView_TH nightModeIcon;
    private TextView nightModeText;
    private TextView chapterNameView;
    private TextView pagePercentView;
    private ImageView resetButton;
    private AlphaAnimation remindShowAnimation;
    private StringCallback danmuContentCallback;
    private DanmuSelectBubbleLayout bubbleSelectLayout;
    private PlayTrendsView audioPlayEntryView;
    private PlayTrendsView.EventListener audioShowClickListener;
    private GuideManager guideHelper;
    private WindowMenu_Bar.IRedPointListener redPointListener;
    public int cataPointCount = 0;
    private boolean addBkVisible;
    private boolean nightMode;
    /**
     * When true, build widens the bottom view's right padding by
     * DiffShapeScreenUtil.mDefaultPadding.
     */
    private boolean needAdjustPadding = false;

    /**
     * The inflation constructors leave mBookId null, which makes playGiftShadowAnimation return
     * early.
     */
    public WindowCartoonRead(Activity context, AttributeSet attrs) {
        super(context, attrs);
        activity = context;
    }

    public WindowCartoonRead(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = context;
    }

    /**
     * The gift switch state is only stored here; the book id keys the daily gift-guide record.
     */
    public WindowCartoonRead(Activity context, String bookId, boolean isOn) {
        super(context);
        activity = context;
        mIsGiftSwitchOn = isOn;
        mBookId = bookId;
    }

    /**
     * Picks the icon from the global night config, not from this window's nightMode field.
     */
    private Drawable getAddBookshelfDrawable() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night);
        } else {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
    }

    /**
     * 首次创建View方法
     */
    @SuppressLint("InflateParams")
    @Override
    public void build(int mTitleBarHeight) {
        // Animation is enabled before the base build lays out the title and bottom bars.
        enableAnimation();
        super.build(mTitleBarHeight);

        // Danmu is off unless the preference is stored. This flag decides both whether the edit
        // row shows and whether the switch icon is added below.
        boolean danmuSwitch = SPHelper.getInstance().getBoolean("key_danmu_switch", false);

        // 添加菜单
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.height = (int) (getResources().getDimension(R.dimen.menu_setting_lineitem_height_75));
        ViewGroup menuView;
        // Portrait and landscape inflate different layouts, and both must expose the view ids
        // looked up below.
        if (Util.isLandscape(getContext())) {
            menuView = (ViewGroup) mInflater.inflate(R.layout.cartoon_pop_adjust_view_land, null);
        } else {
            menuView = (ViewGroup) mInflater.inflate(R.layout.cartoon_pop_adjust_view, null);
        }
        editLayoutView = menuView.findViewById(R.id.cartoon_danmu_edit_layout);
        // 不需要显示弹幕编辑框，则隐藏
        MAIN:
        if (!danmuSwitch || !enableShowEdit) {
            // The edit row is hidden whenever danmu is off or editing is disabled; the divider is
            // hidden too if the layout has one.
            if (editLayoutView != null) {
                editLayoutView.setVisibility(GONE);
            }
            View view = menuView.findViewById(R.id.divide_0);
            // Leaves only the labelled if-block when this layout has no divider, so the later
            // setup still runs.
            if (view == null) break MAIN;
            view.setVisibility(GONE);
        }

        menusView = menuView.findViewById(R.id.cartoon_menu_menus);
        bubbleSelectLayout = menuView.findViewById(R.id.danmu_select_style_view);
        // This listener only refreshes the icon; which layout is visible stays under
        // updateBubbleSelectLayout.
        bubbleSelectLayout.setOnSelectChangedListener(new DanmuSelectBubbleLayout.OnSelectChangedListener() {
            @Override
            public void onBubbleSelectChanged() {
                if (danmuStyleButton == null) {
                    return;
                }
                boolean isDefaultSelect = "0".equals(com.torbedor.iReader.cartoon.danmu.Util.BubbleManager.getInstance()
                        .getCurrentSelectBubbleId());
                danmuStyleButton.setImageResource(isDefaultSelect ? R.drawable.icon_bubble_unselect :
                        R.drawable.icon_bubble_selected);
            }
        });
        // Opens the purchase URL for a result with request code 8480. When the user is not logged
        // in, the same launch is wrapped in a Runnable and handed to the login flow instead.
        bubbleSelectLayout.setOnGoToBuyBubbleClickListener(new DanmuSelectBubbleLayout.OnGoToBuyBubbleClickListener() {
            @Override
            public void onGoToBuyBubbleClick(final String url) {
                if (PluginRely.isLoginSuccess()) {
                    PluginRely.startActivityOrFragmentForResult(activity, url, null, 8480, true);
                } else {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            PluginRely.startActivityOrFragmentForResult(activity, url, null, 8480, true);
                        }
                    };
                    PluginRely.login(PluginRely.getCurrActivity(), r);
                }
            }
        });

        danmuStyleButton = menuView.findViewById(R.id.danmu_style_btn);
        danmuStyleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the menu list and the bubble picker.
                bubbleSelectMode = !bubbleSelectMode;
                updateBubbleSelectLayout();
            }
        });

        jumpSeekBar = menuView.findViewById(R.id.read_jump_group_id);
        // The aliquot built with a final argument of 1 steps by -mMuilt and the other by +mMuilt;
        // with mMuilt 1 the steps are -1 and +1.
        Aliquot right = new Aliquot(0, 0, 1);
        Aliquot left = new Aliquot(0, 0, 0);
        right.mAliquotValue = -mMuilt;
        left.mAliquotValue = mMuilt;

        // This second bar has a transparent thumb and is disabled, so it only displays and never
        // takes touches.
        disableSeekBar = menuView.findViewById(R.id.disable_skbProgress);
        // The range comes from the fields set by initWindowReadProgress, and both seek listeners
        // are read here, so all of them must be set before build.
        jumpSeekBar.bindAliquots(mMaxValue, mMinValue, mCurProgress, right, left, true);
        disableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        disableSeekBar.setEnabled(false);
        jumpSeekBar.setListenerSeek(seekListener);
        jumpSeekBar.setListenerBtnSeek(seekBtnListener);

        danmuEditText = menuView.findViewById(R.id.cartoon_danmu_edit);
        // The commit button is enabled while any text exists, including text that is only spaces.
        // That is why the click handler checks the trimmed text again.
        danmuEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (danmuCommitView != null) {
                    danmuCommitView.setEnabled(s.length() > 0);
                }
            }
        });
        danmuCommitView = menuView.findViewById(R.id.cartoon_danmu_edit_commit);
        danmuCommitView.setEnabled(false);

        danmuCommitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input shows a toast. Otherwise the untrimmed text goes to the
                // callback, if one is set.
                String danmuStr = danmuEditText.getText().toString();
                if (TextUtils.isEmpty(danmuStr.trim())) {
                    APP.showToast("弹幕内容不能为空");
                } else if (danmuContentCallback != null) {
                    danmuContentCallback.onMessage(danmuStr);
                }
            }
        });

        nextChapterView = menuView.findViewById(R.id.read_next_Chap);
        preChapterView = menuView.findViewById(R.id.read_pre_Chap);
        // Both chapter links and the reset button share chapterClickListener and are told apart by
        // the string tags "Pre", "Next" and "Reset". setOnProgressClickListener therefore has to
        // run before build.
        nextChapterView.setOnClickListener(chapterClickListener);
        preChapterView.setOnClickListener(chapterClickListener);
        preChapterView.setTag("Pre");
        nextChapterView.setTag("Next");
        Util.setContentDesc(preChapterView, "pre_chapter_button");
        Util.setContentDesc(nextChapterView, "next_chapter_button");

        LinearLayout menu_ll = menuView.findViewById(R.id.menu_ll);
        menu_ll.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_20), 0,
                getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
        // setMenus must run before build, and every item must be non-null, because each view is
        // given its list index as its id.
        int colCount = menuItems.size();
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        for (int i = 0; i < colCount; i++) {
            MenuItem item = menuItems.get(i);
            View menuItemView = createMenuItemView(item);

            menuItemView.setId(i);
            menuItemView.setOnClickListener(menuItemClickListener);
            menu_ll.addView(menuItemView, i, menuParams);
        }
        addButtom(menuView); // 添加底部菜单
        // The danmu switch goes in as the first child of the bottom layout, aligned right with
        // 20dp and 6dp margins. It carries its own MenuItem tag so menuItemClickListener forwards
        // it like any other item.
        if (danmuSwitch) {
            danmuSwitchView = new DanMuSwitchView(getContext());
            danmuSwitchView.refreshIcon();
            MenuItem item = new MenuItem("", 0, 15);
            danmuSwitchView.setTag(item);
            danmuSwitchView.setOnClickListener(menuItemClickListener);
            LinearLayout.LayoutParams danmuSwitchParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            danmuSwitchParams.rightMargin = Util.dipToPixel(getContext(), 20);
            danmuSwitchParams.bottomMargin = Util.dipToPixel(getContext(), 6);
            danmuSwitchParams.gravity = Gravity.RIGHT;
            mButtomLayout.addView(danmuSwitchView, 0, danmuSwitchParams);
        }

        ViewGroup titleBarView = (ViewGroup) mInflater.inflate(R.layout.cartoon_read_menu_head, null);// 标题栏
        backButton = titleBarView.findViewById(R.id.read_back);
        moreButton = titleBarView.findViewById(R.id.read_more);
        moreRedPointView = titleBarView.findViewById(R.id.redpoint_more);
        // Position 36 matches the tag given to the more button, whose red dot is handed over here.
        if (redPointListener != null) {
            redPointListener.onViewShow(36, moreRedPointView);
        }
        download_view = titleBarView.findViewById(R.id.menu_head_item_download);
        downloadPointView = titleBarView.findViewById(R.id.point_down_num);
        giftButton = titleBarView.findViewById(R.id.menu_head_item_gift);
        audioPlayEntryView = titleBarView.findViewById(R.id.audio_playentry_read_cartoon);
        // initAudioPlayEntry reads audioShowClickListener, so setAudioShowClickListener has to be
        // called before build.
        initAudioPlayEntry();

        backButton.setOnClickListener(menuBarClickListener);
        moreButton.setOnClickListener(menuBarClickListener);
        download_view.setOnClickListener(menuBarClickListener);
        giftButton.setOnClickListener(menuBarClickListener);
        // These tags are the positions that menuBarListener receives.
        backButton.setTag(33);
        moreButton.setTag(36);
        download_view.setTag(34);
        giftButton.setTag(38);
        addTitleBar(titleBarView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        //阅读页点下一章 上一章出现提示框
        readJumpRemindView = RelativeLayout.inflate(getContext(), R.layout.read_jump_remind, null);
        readJumpRemindView.setVisibility(View.GONE);
        ImageView read_jump_reset = readJumpRemindView.findViewById(R.id.read_jump_reset);
        TextView read_currJump = readJumpRemindView.findViewById(R.id.read_chap_currJump);
        TextView read_chap_Name = readJumpRemindView.findViewById(R.id.read_chap_Name);
        setReadJumpRemind(readJumpRemindView, read_jump_reset, read_chap_Name, read_currJump);
        // Posting defers placement until mButtomLayout is laid out, so getTop returns its real
        // position. The remind box is 200dp wide, centred, and sits 60dp above the top of the
        // bottom bar.
        mButtomLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        Util.dipToPixel(getContext(), 200), RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.topMargin = mButtomLayout.getTop() - Util.dipToPixel(getContext(), 60);
                addView(readJumpRemindView, lp);
            }
        });

        // The extra right padding is added to this window's own right padding, not to the bottom
        // view's.
        if (needAdjustPadding && getBottomView() != null) {
            getBottomView().setPadding(getBottomView().getPaddingLeft(), getBottomView().getPaddingTop(),
                    getPaddingRight() + DiffShapeScreenUtil.mDefaultPadding, getBottomView().getPaddingBottom());
        }
        // Sets the bubble icon and the initial menu/picker state now that the views exist.
        updateBubbleSelectLayout();
    }

    /**
     * 设置夜间和日间图标
     */
    public void setNightCheck(boolean check) {
        // Stored so createMenuItemView can pick the right labels. The icon and text update at once
        // only if the day/night item (id 14) has already been built. In night mode the item shows
        // the day icon and text, offering the switch back.
        nightMode = check;
        if (nightModeIcon != null && nightModeText != null) {
            View nightModeLayout = (View) nightModeIcon.getParent();
            if (nightMode) {
                nightModeIcon.setBackgroundResource(R.drawable.menu_day_icon);
                nightModeText.setText(R.string.menu_setting_read_mode_day);
                Util.setContentDesc(nightModeLayout, "daylight_mode_button");
            } else {
                nightModeIcon.setBackgroundResource(R.drawable.menu_night_icon);
                nightModeText.setText(R.string.menu_setting_read_mode_night);
                Util.setContentDesc(nightModeLayout, "night_mode_button");
            }
        }
    }

    public void setCartoonDanmuCheck(boolean check) {
        // Does nothing until build has created the danmu switch, which happens only when danmu is
        // enabled; the switch then refreshes its icon.
        if (danmuSwitchView == null) return;
        danmuSwitchView.refreshIcon();
    }

    private View editLayoutView;

    @SuppressLint("InflateParams")
    private View createMenuItemView(MenuItem item) {
        // A null item yields no view.
        if (item == null)
            return null;

        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        TextView tv = (TextView) layout.findViewById(R.id.menu_item_text);
        ImageView_TH view = (ImageView_TH) layout.findViewById(R.id.menu_item_image);
        // Ids 1, 4 and 14 get accessibility descriptions. Item 14 also has its name and image
        // rewritten from nightMode, and its views are kept for setNightCheck.
        switch (item.mId) {
            case 1: // 目录
                Util.setContentDesc(layout, "catalogue_button");
                break;
            case 4: // 设置
                Util.setContentDesc(layout, "settings_button");
                break;
            case 14: // 日间/夜间模式
                if (!nightMode) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(layout, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(layout, "daylight_mode_button");
                }
                nightModeIcon = view;
                nightModeText = tv;
                break;
        }
        tv.setText(item.mName);
        view.setBackgroundResource(item.mImageId);
        layout.setTag(item);
        // The view's visibility comes straight from the item.
        layout.setVisibility(item.mVISIBLE);

        layout.setPadding(0, Util.dipToPixel2(getContext(), 5), 0,
                Util.dipToPixel2(getContext(), 5));

        return layout;
    }

    public void changeDownloadNum(int num) {
        // Only valid after build has found the download badge.
        downloadPointView.setPoint(num);
    }

    /**
     * @param maxValue 最大值
     * @param minValue 最小值
     */
    public void setProgressParam(int maxValue, int minValue, int progress) {
        // Each argument is scaled by 100, so (20, 1, 5) gives the seek bar a max of 2000, a min of
        // 100 and a progress of 500. This needs build to have run first.
        mMaxValue = maxValue * MAX_PROGRESS_PERCENT;
        mMinValue = minValue * MAX_PROGRESS_PERCENT;
        mCurProgress = progress * MAX_PROGRESS_PERCENT;
        jumpSeekBar.setRange(mMaxValue, mMinValue, mCurProgress);
    }

    public void setProgress(int progress) {
        // Takes unscaled units like setProgressParam; a progress of 7 moves the bar to 700.
        jumpSeekBar.setProgress(progress * MAX_PROGRESS_PERCENT);
    }

    public void setMenus(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public DanmuSelectBubbleLayout getBubbleSelectLayout() {
        return bubbleSelectLayout;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setListenerMenuBar(
            ListenerMenuBar menuBarListener) {
        this.menuBarListener = menuBarListener;
    }

    public void setListenerBright(
            ListenerBright brightListener) {
        this.brightListener = brightListener;
    }

    public void setIWindowMenu(IWindowMenu windowMenu) {
        this.windowMenuListener = windowMenu;
    }

    @Override
    public void onEnterAnimation() {
        // Ignores a new enter while an animation is running. The flag is cleared when the title
        // slide-in ends.
        if (animating) {
            return;
        }
        animating = true;

        Animation mAnimationBottomIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        mAnimationBottomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                animating = false;
                TranslateAnimation leftInAnim = new TranslateAnimation(0, 0,
                        Util.dipToPixel(getContext(), 170), 0);
                leftInAnim.setInterpolator(new OvershootInterpolator(2f));
                leftInAnim.setDuration(500);
                // The gift shake starts only after the title slide-in has finished.
                playGiftShadowAnimation();
            }
        });

        super.onEnterAnimation();
        onStartTitleAnimation(mAnimationBottomIn);

        // Builds the fade-in that setRemindVisible plays; each entry also starts with the remind
        // box hidden.
        remindShowAnimation = new AlphaAnimation(0, 1);
        remindShowAnimation.setFillAfter(true);
        remindShowAnimation.setDuration(200);
        readJumpRemindView.setVisibility(View.GONE);
    }

    @Override
    public void onCloseAnimation() {
        // Both popups are dismissed before the animating guard, so they close even when that guard
        // ignores this close request.
        if (overlayPopup != null) {
            overlayPopup.dismiss();
        }
        if (downloadGuidePopup != null) {
            downloadGuidePopup.dismiss();
        }
        if (animating) {
            return;
        }
        animating = true;

        // Pairs with AudioPlayEntryUtils.addView in initAudioPlayEntry.
        AudioPlayEntryUtils.removeView(audioPlayEntryView);
        // The slide-out reports to the base class's mAnimationListener, not to the enter listener
        // above.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        animation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(animation);

        // A 100ms fade-out, and fillAfter keeps the remind box transparent afterwards.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(100);
        readJumpRemindView.startAnimation(alphaAnimation);
    }

    public void setListenerSeek(ListenerSeek seekListener) {
        this.seekListener = seekListener;
    }

    public void setChapName(String cName) {
        // Has no effect before build has inflated the remind box.
        if (chapterNameView != null) {
            chapterNameView.setText(cName);
        }
    }

    public void setPagePercent(int pager, int total) {
        if (pagePercentView != null) {
            // Shown as "page/total", for example 3 and 20 display "3/20".
            pagePercentView.setText(pager + "/" + total);
        }
    }

    public void setOnProgressClickListener(View.OnClickListener chapterClickListener) {
        this.chapterClickListener = chapterClickListener;
    }

    /**
     * Called from build, and reads chapterClickListener at that moment, so a listener set later
     * never reaches the reset button.
     */
    public void setReadJumpRemind(View readJumpView, ImageView resetButton,
                                  TextView chapName, TextView pagerPercent) {
        this.resetButton = resetButton;
        this.chapterNameView = chapName;
        this.pagePercentView = pagerPercent;
        this.resetButton.setTag("Reset");
        this.resetButton.setOnClickListener(chapterClickListener);
    }

    public void setRemindVisible(int visible) {
        // The fade-in runs only on a change from GONE to VISIBLE, so repeated VISIBLE calls do not
        // restart it.
        if (readJumpRemindView != null && readJumpRemindView.getVisibility() == View.GONE
                && visible == View.VISIBLE) {
            readJumpRemindView.startAnimation(remindShowAnimation);
        }
        if (readJumpRemindView != null)
            readJumpRemindView.setVisibility(visible);
    }

    public void setDanmuContentCommitCallback(StringCallback danmuContentCallback) {
        this.danmuContentCallback = danmuContentCallback;
    }

    public String getPublishText() {
        // Returns an empty string before build has created the edit field.
        if (danmuEditText == null) return "";
        return danmuEditText.getText().toString();
    }

    public EditText getDanmuEditText() {
        return danmuEditText;
    }

    /**
     * Only stores the scaled values, which build later binds to the seek bar; after build, use
     * setProgressParam instead. For example (10, 1, 3, 2) stores a max of 1000, a min of 100, a
     * current value of 300 and a step of 2.
     */
    public void initWindowReadProgress(int maxProgress, int minProgress, int curProgress, int muilt) {
        mMaxValue = maxProgress * MAX_PROGRESS_PERCENT;
        mCurProgress = curProgress * MAX_PROGRESS_PERCENT;
        mMuilt = muilt;
        mMinValue = minProgress * MAX_PROGRESS_PERCENT;
    }

    public void setEditTextString(String danmuStr) {
        if (danmuEditText == null) return;
        danmuEditText.setText(danmuStr);
    }

    public boolean isEditLayoutVisible() {
        // False before build, and false whenever build hid the row because danmu or editing was
        // off.
        return editLayoutView != null && editLayoutView.getVisibility() == VISIBLE;
    }

    public void setIsEnableShowEdit(boolean enable) {
        this.enableShowEdit = enable;
    }

    public void setNeedAdjustPadding(boolean flag) {
        this.needAdjustPadding = flag;
    }

    /**
     * Registers the view with AudioPlayEntryUtils; onCloseAnimation removes it again.
     */
    private void initAudioPlayEntry() {
        audioPlayEntryView.setTag(R.id.playentryview_jump_activity, new Object());
        audioPlayEntryView.setDefaultPadding();
        audioPlayEntryView.setViewBig();
        audioPlayEntryView.getPaint().setColor(getResources().getColor(R.color.audio_play_entry_read));
        audioPlayEntryView.setEventListener(audioShowClickListener);
        AudioPlayEntryUtils.addView(audioPlayEntryView);
    }

    public void setAddBkVisible(boolean visible) {
        addBkVisible = visible;
    }

    public void setAudioShowClickListener(PlayTrendsView.EventListener listener) {
        this.audioShowClickListener = listener;
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener listener) {
        this.redPointListener = listener;
    }

    /**
     * 日夜间模式切换时刷新各子视图
     */
    public void refreshWhenNightChanged() {
        // Only repaints views that are currently visible: the remind box, each title-bar child and
        // each bottom-bar child. It only invalidates them and loads no new resources.
        if (readJumpRemindView != null && readJumpRemindView.getVisibility() == VISIBLE) {
            readJumpRemindView.invalidate();
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == VISIBLE) {
            int childNum = mTitleBarLayout.getChildCount();
            for (int i = 0; i < childNum; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == VISIBLE) {
            int childNum = mButtomLayout.getChildCount();
            for (int i = 0; i < childNum; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    public void setBarPadding(int padding) {
        // Sets only the top padding and resets left, right and bottom to 0.
        mTitleBarLayout.setPadding(0, padding, 0, 0);
    }

    @SuppressLint("RtlHardcoded")
    private void showDownloadGuidePopup() {
        // Measuring with unspecified specs (0, 0) gives the popup's natural width before it is
        // shown.
        View rootView = RelativeLayout.inflate(getContext(), R.layout.cartoon_menu_download_guide_layout, null);
        downloadGuidePopup = new PopupWindow(rootView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        downloadGuidePopup.setBackgroundDrawable(new BitmapDrawable());
        rootView.measure(0, 0);
        int width = rootView.getMeasuredWidth();
        rootView.getMeasuredHeight();
        int[] location = new int[2];
        download_view.measure(0, 0);
        download_view.getLocationInWindow(location);
        int downloadViewWidth = download_view.getWidth();
        downloadGuidePopup.setClippingEnabled(true);
        downloadGuidePopup.setFocusable(true);
        // Closing this popup also closes the overlay popup.
        downloadGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (overlayPopup != null) {
                    overlayPopup.dismiss();
                }
                if (downloadGuidePopup != null) {
                    downloadGuidePopup.dismiss();
                }
            }
        });
        // Places the popup so that the point at 330/500 of its width sits under the centre of the
        // download button, overlapping the button's bottom by 10dp. For example, a width of 500
        // and a button centre at x=600 give x=270.
        downloadGuidePopup.showAtLocation(download_view, Gravity.LEFT | Gravity.TOP,
                location[0] + downloadViewWidth / 2 - 330 * width / 500,
                location[1] + download_view.getHeight() - Util.dipToPixel(APP.getAppContext(), 10));
    }

    /**
     * The file holds comma-separated "bookId=millis" entries, newest first and at most 100. The
     * first entry for this book decides the result: a record from today returns false, while an
     * older one is removed and the method returns true. A true result also prepends a fresh
     * record, dropping index 99 when the list is full. The file is rewritten on every call, so a
     * second call on the same day returns false.
     */
    private boolean shouldShowGiftGuideToday(String bookId) {
        String str = FILE.read(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        List<String> list = new ArrayList<>();

        if (!StringUtil.isEmpty(str) && !StringUtil.isEmpty(str.trim())) {
            list.addAll(Arrays.asList(str.split(",")));
        }
        // 当前Id未记录或记录不是今天时需要展示，今天已记录则不展示
        boolean shouldShow = true;
        for (String s : list) {
            String[] pair = s.split("=");
            // Skips entries that are not a pair, belong to another book, or have an empty time.
            if (pair.length != 2 || !pair[0].equals(bookId) || StringUtil.isEmpty(pair[1])) {
                continue;
            }
            if (!isToday(Long.parseLong(pair[1]))) {
                list.remove(s);
            } else {
                shouldShow = false;
            }
            // Leaving the loop right after the remove keeps the for-each from stepping past the
            // changed list.
            break;
        }
        if (shouldShow) {
            if (list.size() >= 100) {
                list.remove(99);
            }
            list.add(0, bookId + "=" + System.currentTimeMillis());
        }

        StringBuilder aa = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                aa.append(",");
            }
            aa.append(list.get(i));
        }
        FILE.writeFile(aa.toString().getBytes(), ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        return shouldShow;
    }

    /**
     * Compares calendar days in the default time zone by formatting both dates as yyyy-MM-dd; a
     * new formatter is built on each call.
     */
    public boolean isToday(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date).equals(sdf.format(new Date()));
    }

    private ObjectAnimator shadowAnimator;
    /**
     * Shared by the enter and close animations to ignore overlapping requests.
     */
    private boolean animating = false;

    public boolean isGiftShown() {
        return giftButton != null && giftButton.getVisibility() == VISIBLE;
    }

    private void playGiftShadowAnimation() {
        // The file check runs last, so today's record is written only when a book id exists and
        // the gift button is not GONE.
        if (StringUtil.isEmpty(mBookId) || giftButton.getVisibility() == GONE||!shouldShowGiftGuideToday(mBookId)) {
            return;
        }
        // A running shake is cancelled first so two animators never move the button at once.
        if (shadowAnimator != null) {
            shadowAnimator.cancel();
            shadowAnimator = null;
        }
        int distance = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);
        // Shakes the button sideways 0, -d, d, -d, 0 over 300ms after a 200ms delay, with d taken
        // from the dimension resource.
        shadowAnimator = ObjectAnimator.ofFloat(giftButton, "translationX", 0, -distance, distance, -distance, 0);
        shadowAnimator.setDuration(300);
        shadowAnimator.setStartDelay(200);
        shadowAnimator.start();
    }

    private Runnable pendingRunnable;
}
