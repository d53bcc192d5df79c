/*
 * Drives the bottom menu of a text reading window. It holds a progress strip with a draggable seek
 * bar, a disabled placeholder bar shown while pages are still being divided, previous and next
 * chapter labels, a row of menu item cells, and floating night and idea buttons. Progress is
 * either a page index (page mode) or a position fraction scaled by percentMax (percent mode), and
 * the seek listener turns slider values back into chapter names and labels through the core. The
 * calls must come in this order: the setters (menus, listeners, night flag), then
 * initWindowReadProgress, then build, then setReadJumpRemind. Menu item 14 flips the local
 * nightMode flag, and every click is forwarded to the IWindowMenu callback.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightAnimateLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.read.edu.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.core.ListenerChangeSeek;
import app.core.ColorUtils;

/**
 * Relies on WindowBase for mInflater, the bottom container mButtomLayout, addButtom,
 * enableAnimation and close.
 */
public class WindowTXTBaseMenu extends WindowBase {

    /**
     * Each child is a menu_item cell. setTheme and the click listener expect the icon at child 0
     * and the label at child 1.
     */
    public LinearLayout mMenuLayout;
    /**
     * 夜间模式按钮
     */
    public NightAnimateLayout mNightLayout;
    /**
     * In page mode mMaxValue is the last page index (250 pages gives 249). In percent mode it is
     * percentMax.
     */
    public int mMinValue;// 最小进度
    public int mMaxValue;// 最大进度
    /**
     * Step size for the seek bar's two aliquot buttons, applied as -mMuilt and +mMuilt in build.
     */
    public int mMuilt = 1;
    /**
     * Stays -1 until initWindowReadProgress runs. After that it holds a page index or a position
     * scaled by 10000, and onSeek overwrites it with the slider value.
     */
    public int mCurProgress = -1;// 当前进度
    public ImageView mIdeaEntranceView;
    /**
     * Must be set before build, because the idea button is only created when this is true.
     */
    public boolean mIsOnlineBook;// 标识是否为在线书
    public boolean mIsNotCover;
    /**
     * --------------------底部写进度条--------------------
     * */
    public ViewGroup mSeekLayout;
    /**
     * While false, adjust does not update the percent label or reveal the jump view.
     */
    private boolean pageDivided = true;// 文本是否分页完成
    private boolean pageMode; // 是否是翻页模式
    private core readCore;
    private Line_SeekBar jumpSeekBar;
    /**
     * Made thumbless and disabled in build. It only reports division progress on a 0..99 scale.
     */
    private SeekBar disableSeekBar;// 底部等待分页用滑动条seekbar
    private ImageView resetButton;
    private View readJumpView;
    private TextView percentView;
    private TextView chapterNameView;
    /**
     * Created in initWindowReadProgress, so the percent formatting in setPagePercent needs that
     * call first.
     */
    private DecimalFormat percentFormat;// 底部百分数字格式
    private TextView preChapText;
    private TextView nextChapText;
    private View.OnClickListener preNextClickListener;
    private String chapterName;
    private ArrayList<MenuItem> menuItems;
    /**
     * adjust previews the slider position as labels without touching mCurProgress. onSeek records
     * the value and forwards it to seekChangeListener.
     */
    private ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void adjust(View v, int progress, int maxProgress) {
            // Rejects a negative progress and a zero maximum, which would otherwise divide by zero
            // in percent mode.
            if (progress >= 0 && maxProgress > 0) {
                if (pageDivided) {
                    setPagePercent(progress, maxProgress);
                    // The jump reminder fades in over 400 ms only while it is GONE and progress is
                    // not 0. setFillAfter keeps it fully opaque after the animation ends.
                    if (progress != 0 && readJumpView != null && readJumpView.getVisibility() == View.GONE) {
                        readJumpView.setVisibility(View.VISIBLE);
                        AlphaAnimation alphaAni = new AlphaAnimation(0.0f, 1.0f);
                        alphaAni.setFillAfter(true);
                        alphaAni.setDuration(400);
                        readJumpView.startAnimation(alphaAni);
                    }
                }
                String chapterName = null;
                // Page mode passes the page index directly. Percent mode divides by percentMax, so
                // 2500 becomes 0.25.
                if (pageMode) {
                    chapterName = readCore.getChapterNameByPageIndex(progress);
                } else {
                    chapterName = readCore.getChapterNameByPercent(progress / (float) (percentMax));
                }

                // A null name blanks the label but keeps the previously stored chapterName.
                if (chapterName != null) {
                    WindowTXTBaseMenu.this.chapterName = chapterName;
                    setChapName(chapterName);
                } else {
                    setChapName("");
                }
            }
        }

        @Override
        public void onSeek(View v, int progress, int maxProgress) {
            mCurProgress = progress;
            if (seekChangeListener != null) {
                seekChangeListener.onSeekChange(v, mCurProgress);
            }
            // The chapter name comes from the core's current position, not from progress, so the
            // label shows whatever position the core holds after the listener call.
            String chapterName = readCore.getChapterNameCur();
            if (chapterName != null) {
                WindowTXTBaseMenu.this.chapterName = chapterName;
                setChapName(chapterName);
            } else {
                setChapName("");
            }

        }
    };
    private ListenerChangeSeek seekChangeListener;
    private ListenerSeekBtnClick seekBtnClickListener;
    /**
     * Each cell carries its MenuItem as its tag, set in createMenuItemView.
     */
    private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MenuItem curItem = (MenuItem) v.getTag();
            // 14：日/夜间模式切换项
            if (curItem.mId == 14) {
                nightMode = !nightMode;
                ViewGroup vg = (ViewGroup) v;
                ImageView icon = (ImageView) vg.getChildAt(0);
                icon.setImageResource(
                        nightMode ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);
                ColorUtils.setImageDrawable(icon);
                TextView text = (TextView) vg.getChildAt(1);
                text.setText(nightMode ? R.string.menu_setting_read_mode_day
                        : R.string.menu_setting_read_mode_night);
                Util.setContentDesc(v, nightMode ? "daylight_mode_button" : "night_mode_button");
            } else {
                close();
            }
            // The callback is optional, and it runs for item 14 as well.
            if (windowMenu != null) {
                windowMenu.onClickItem(curItem, v);
            }
        }
    };
    private View.OnClickListener buttonClickListener;
    private IWindowMenu windowMenu;
    /** 夜间模式标记 */
    private boolean nightMode;
    /**
     * A scale of 10000 gives two decimal places of percent, for example 4237 shows as 42.37%.
     */
    private final int percentMax = 10000;

    public WindowTXTBaseMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowTXTBaseMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowTXTBaseMenu(Context context) {
        super(context);
    }

    /**
     * For item 14 this overwrites mName and mImageId on the shared MenuItem to match the current
     * nightMode. Items 7 and 5 only get accessibility descriptions, and visibility comes from
     * mVISIBLE.
     */
    private View createMenuItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        TextView name = (TextView) layout.findViewById(R.id.menu_item_text);
        ImageView_TH imageId = (ImageView_TH) layout.findViewById(R.id.menu_item_image);

        switch (item.mId) {
            case 14: // 日/夜间模式
                if (!nightMode) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(layout, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(layout, "daylight_mode_button");
                }
                break;
            case 7: // 设置
                Util.setContentDesc(layout, "settings_button");
                break;

            case 5: // 目录
                Util.setContentDesc(layout, "catalogue_button");
                break;
        }
        name.setText(item.mName);
        imageId.setImageResource(item.mImageId);
        layout.setTag(item);
        layout.setVisibility(item.mVISIBLE);

        ColorUtils.setImageDrawable(imageId);
        ColorUtils.setTextColor(name);
        return layout;
    }

    @Override
    public boolean contains(float x, float y) {
        return super.contains(x, y);
    }

    /**
     * 不添加底部背景
     */
    @Override
    public void addBottomBackground() {
    }

    // 界面初始化，pageMode标识是按页还是按百分比，需要知道当前页和总页数
    public void initWindowReadProgress(core readCore, boolean pageMode, int minValue, int mutil) {
        // Must run before build, which binds the seek bar to these values. Example: 300 pages at
        // page 0 gives range 0..299 with progress 0, and percent mode at 0.4237 gives 4237.
        percentFormat = new DecimalFormat("0.00");
        this.readCore = readCore;
        this.pageMode = pageMode;
        if (pageMode) {
            mMaxValue = readCore.getBookPageCount() - 1;
            mCurProgress = readCore.getPageIndexCur();
        } else {
            mMaxValue = percentMax;
            mCurProgress = (int) (readCore.getPositionPercent() * percentMax);
        }
        // Snapshot only. onChangeDivideStatus refreshes it as division advances.
        pageDivided = this.readCore.isDividePageFinished();

        mMuilt = mutil;
        mMinValue = minValue;
    }

    /**
     * percent is the page division progress shown on the placeholder bar. jumpSeekBar,
     * disableSeekBar and percentView are used directly, so this needs build and setReadJumpRemind
     * to have run.
     */
    public void onChangeDivideStatus(int percent) {
        if (pageMode) {
            mMaxValue = readCore.getBookPageCount() - 1;
            mCurProgress = readCore.getPageIndexCur();
        } else {
            mMaxValue = percentMax;
            mCurProgress = (int) (readCore.getPositionPercent() * percentMax);
        }
        pageDivided = readCore.isDividePageFinished();
        // Only page mode waits for division. Percent mode always shows the live slider.
        if (!pageDivided && pageMode) {
            jumpSeekBar.setVisibility(View.GONE);
            disableSeekBar.setVisibility(View.VISIBLE);
            percentView.setVisibility(View.VISIBLE);
            percentView.setText(APP.getString(R.string.being_paged));
            disableSeekBar.setMax(99);
            disableSeekBar.setProgress(percent);
        } else {
            jumpSeekBar.setVisibility(View.VISIBLE);
            disableSeekBar.setVisibility(View.GONE);
            // For a temp chapter the percent label is hidden and the fixed 附章 name is shown, and
            // the slider range is not updated.
            if (readCore.isTempChapterCur()) {
                percentView.setVisibility(View.GONE);
                setChapName("附章");
            } else {
                setPagePercent(mCurProgress, mMaxValue);
                // Arguments go in the order maximum, minimum, current, the same order as
                // bindAliquots in build.
                jumpSeekBar.setRange(mMaxValue, mMinValue, mCurProgress);
                chapterName = readCore.getChapterNameCur();
                if (chapterName == null) {
                    chapterName = "附章";
                }
                setChapName(chapterName);
                jumpSeekBar.setVisibility(View.VISIBLE);
                if (chapterNameView != null)
                    chapterNameView.setVisibility(View.VISIBLE);
                // An empty book gives mMaxValue of -1. INVISIBLE hides the label but keeps its
                // layout space.
                if (mMaxValue >= 0) {
                    percentView.setVisibility(View.VISIBLE);
                } else {
                    percentView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void build(int r) {
        // Reads preNextClickListener, seekBtnClickListener and buttonClickListener here, and calls
        // menuItems.size(). Their setters and setMenus must therefore run first, or later changes
        // will not reach these views.
        super.build(r);
        enableAnimation();
        mSeekLayout = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
        jumpSeekBar = (Line_SeekBar) mSeekLayout.findViewById(R.id.read_jump_group_id);
        jumpSeekBar.setIsJustDownThumb(true);// 滑动条只可以点滑块，不可以点区域跳
        // Two step buttons that move the slider down and up by mMuilt.
        Aliquot mAli_1 = new Aliquot(0, 0, 1);
        Aliquot mAli_2 = new Aliquot(0, 0, 0);
        mAli_1.mAliquotValue = -mMuilt;
        mAli_2.mAliquotValue = mMuilt;
        disableSeekBar = (SeekBar) mSeekLayout.findViewById(R.id.disable_skbProgress);
        jumpSeekBar.bindAliquots(mMaxValue, mMinValue, mCurProgress, mAli_1, mAli_2, false);
        if (disableSeekBar != null) {
            disableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
            disableSeekBar.setEnabled(false);
        }
        jumpSeekBar.setListenerSeek(seekListener);
        jumpSeekBar.setListenerBtnSeek(seekBtnClickListener);

        nextChapText = (TextView) mSeekLayout.findViewById(R.id.read_next_Chap);
        preChapText = (TextView) mSeekLayout.findViewById(R.id.read_pre_Chap);
        nextChapText.setOnClickListener(preNextClickListener);
        preChapText.setOnClickListener(preNextClickListener);
        // The "Pre", "Next" and "Reset" tags let the single preNextClickListener tell its three
        // buttons apart.
        preChapText.setTag("Pre");
        nextChapText.setTag("Next");
        // The seek strip is added to the bottom container before the menu row.
        addButtom(mSeekLayout);

        int nump = menuItems.size();
        mMenuLayout = new LinearLayout(getContext());
        int dimen = getResources().getDimensionPixelSize(R.dimen.dp_20);
        mMenuLayout.setPadding(dimen, 0, dimen, 0);
        LinearLayout.LayoutParams llps = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                APP.getAppContext().getResources()
                        .getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_60));
        mMenuLayout.setLayoutParams(llps);

        LinearLayout.LayoutParams lp = null;
        // Zero width with weight 1 gives every menu cell an equal share of the row.
        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        for (int i = 0; i < nump; i++) {
            MenuItem curMenu = menuItems.get(i);
            View curMenuItem = createMenuItemView(curMenu);
            // Each view id is the item's position in menuItems.
            curMenuItem.setId(i);
            curMenuItem.setOnClickListener(menuItemClickListener);
            mMenuLayout.addView(curMenuItem, i, lp);
        }

        addButtom(mMenuLayout);
        Util.setContentDesc(mButtomLayout, "window_bottom_bar");
        Util.setContentDesc(preChapText, "pre_chapter_button");
        Util.setContentDesc(nextChapText, "next_chapter_button");

        // 夜间模式按钮
        mNightLayout = new NightAnimateLayout(getContext());
        // Tags 19 and 20 let the shared buttonClickListener tell the night button from the idea
        // button.
        mNightLayout.setTag(19);
        mNightLayout.setOnClickListener(buttonClickListener);
        // Both floating buttons are 53 dp squares anchored bottom-right. The night button sits 120
        // dp up and the idea button 173 dp up, which stacks the idea button above it.
        RelativeLayout.LayoutParams nightParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel2(getContext(), 53), Util.dipToPixel2(getContext(), 53));
        nightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nightParams.rightMargin = Util.dipToPixel(getContext(), 13);
        nightParams.bottomMargin = Util.dipToPixel(getContext(), 120);
        addView(mNightLayout, nightParams);
        if (!nightMode) {
            Util.setContentDesc(mNightLayout, "night_mode_button");
        } else {
            Util.setContentDesc(mNightLayout, "daylight_mode_button");
        }

        // 想法入口（在线书）
        if (mIsOnlineBook) {
            mIdeaEntranceView = new ImageView(getContext());
            mIdeaEntranceView.setTag(20);
            mIdeaEntranceView.setImageResource(R.drawable.icon_idea_enter);
            RelativeLayout.LayoutParams ideaParams = new RelativeLayout.LayoutParams(
                    Util.dipToPixel2(getContext(), 53), Util.dipToPixel2(getContext(), 53));
            ideaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ideaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ideaParams.rightMargin = Util.dipToPixel(getContext(), 13);
            ideaParams.bottomMargin = Util.dipToPixel(getContext(), 173);
            mIdeaEntranceView.setOnClickListener(buttonClickListener);
            addView(mIdeaEntranceView, ideaParams);
            Util.setContentDesc(mIdeaEntranceView, "ideas_button");
            // The button is always created but stays invisible (still taking space) unless
            // mIsNotCover is set.
            setIdeaEntranceVisibility(mIsNotCover ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setButtonClickListener(View.OnClickListener l) {
        buttonClickListener = l;
    }

    public void setIWindowMenu(IWindowMenu windowMenu) {
        this.windowMenu = windowMenu;
    }

    /**
     * @param visibility 想法入口的可见性
     */
    public void setIdeaEntranceVisibility(int visibility) {
        // Does nothing when the idea view was never created, either for a non-online book or
        // before build.
        if (mIdeaEntranceView != null)
            mIdeaEntranceView.setVisibility(visibility);
    }

    public void setListenerChangeSeek(ListenerChangeSeek listener) {
        seekChangeListener = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listenerSeekBtnClick) {
        seekBtnClickListener = listenerSeekBtnClick;
    }

    public void setMenus(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void setNightCheck(boolean check) {
        this.nightMode = check;
    }

    public void setPreNextClickListener(View.OnClickListener onClickListener) {
        preNextClickListener = onClickListener;
    }

    public void setReadJumpRemind(View jumpView, ImageView backButton,
            TextView chapterblock, TextView percentblock) {
        this.readJumpView = jumpView;
        this.resetButton = backButton;
        this.chapterNameView = chapterblock;
        this.percentView = percentblock;
        // The reset button shares preNextClickListener, so setPreNextClickListener must come
        // first. The call to onChangeDivideStatus(0) fills the labels now that they exist.
        resetButton.setTag("Reset");
        resetButton.setOnClickListener(preNextClickListener);
        onChangeDivideStatus(0);
    }

    public void setTheme() {
        // Re-applies theme colors to views built earlier, so this needs build to have run.
        jumpSeekBar.refreshDrawables();
        ColorUtils.setTextColor(nextChapText);
        ColorUtils.setTextColor(preChapText);
        mSeekLayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        ColorUtils.setBackground(mSeekLayout);
        mMenuLayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        ColorUtils.setBackground(mMenuLayout);

        int count = mMenuLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            // Casts assume the menu_item layout with the icon at index 0 and the label at index 1.
            ImageView menuIcon = (ImageView) ((ViewGroup) mMenuLayout.getChildAt(i)).getChildAt(0);
            TextView menuText = (TextView) ((ViewGroup) mMenuLayout.getChildAt(i)).getChildAt(1);
            ColorUtils.setImageDrawable(menuIcon);
            ColorUtils.setTextColor(menuText);

        }
    }

    public void startNightAnim(boolean nightMode) {
        // Only animates the floating button. It does not change the nightMode flag that the menu
        // cells use.
        mNightLayout.applyNightMode(nightMode);
    }

    @SuppressLint("SetTextI18n")
    private void setPagePercent(int current, int all) {
        if (percentView != null) {
            if (pageMode) {
                percentView.setText((current + 1) + "/" + (all + 1));
            } else {
                double percent = Math.floor(percentMax * current / (float) all);
                percentView.setText(percentFormat.format(percent / 100) + "%");
            }
        }
    }

    private void setChapName(String chapName) {
        if (chapterNameView != null) {
            // Non-empty names go through core.convertStrFanJian with mode 1 when the read config's
            // mLanguage flag is on. Nothing happens until setReadJumpRemind has supplied
            // chapterNameView.
            if (!TextUtils.isEmpty(chapName) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
                chapName = core.convertStrFanJian(chapName, 1);
            }
            chapterNameView.setText(chapName);
        }
    }
}
