/*
 * Builds and drives a reader settings panel with controls for font size, Chinese script, colour
 * themes, line-spacing styles and a vertical-layout toggle, all inflated from one layout in build.
 * Before build, callers must supply the book and initial modes through the four-argument
 * constructor, and call setListener, setSummaryMap and setUserSet, because build reads the font
 * size, the summary maps and the current names. Font size, script, font loading and the vertical
 * layout are sent to ListenerFont; theme and style picks go to ItemCallback. Selection lives in
 * the views' selected flags and in mDynamicLayoutMode. Font size changes reach the listener
 * through a Handler that collapses bursts of taps into one callback.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.iReader.ui.extension.view.TextViewAutoSize;
import com.torbedor.read.edu.R;

import java.util.List;
import java.util.Map;

import app.core.CustomStyle;
import app.core.ItemCallback;
import app.core.StringUtil;
import app.core.ThemeSettings;

public class WindowReadFont extends WindowBase {
    /**
     * Passed as the second argument of ItemCallback.onItemSelected so the receiver can tell a
     * theme pick from a spacing-style pick.
     */
    public static final  int         CHANGE_THEME      = 1;
    public static final  int         CHANGE_STYLE      = 2;
    /**
     * The message code of the delayed font-size message. postFontSizeMessage removes any pending
     * one before posting, so only the latest size is reported.
     */
    private static final int         MSG_CHANGE_FONT_SIZE = 3;
    /**
     * Static, so the last settings page survives across panel instances. onPageSelected updates
     * it, and build restores the pager to it.
     */
    public static        int         gLastItemIndex;
    private              ViewGroup   tabGroup;
    private              IreaderViewPager viewPager;
    private              List<String> mFontNames;
    private              WindowReadType windowReadType;
    private              ViewGroup   mDynamicLayoutThemeWrapper;
    private              ViewGroup   mDynamicLayoutStyleWrapper;
    private              View mMoreWrapperTheme;
    private              View mMoreWrapperStyle;
    private              View gotoFontView;                // 字体
    /**
     * The size shown and sent to the listener. setListener sets it first, and onAjust keeps it
     * clamped to the range that build computes.
     */
    private              int                               fontSize;
    private              int                               minFontSize;
    private              int                               maxFontSize;
    private              AlphaAnimation                    animation;
    private              Map<String, CustomStyle>   mStyleSummary;
    private              Map<String, CustomStyle> mThemeSummary;
    private              TextViewAutoSize                        autoSizeTextView;
    private              TextView fontSizeSelectlView;
    private              ImageView fontSizeUnSelectlView;
    private              ImageView fontSizeSelectlView1;
    private              ListenerFont          listener;
    private              ItemCallback          styleListener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the window. Its only
     * job is to deliver the debounced font size to the listener.
     */
    private              Handler       fontSizeHandler    = new Handler() {

                              @Override
                              public void handleMessage(Message msg) {
                                  super.handleMessage(msg);
                                  if (msg.what == MSG_CHANGE_FONT_SIZE) {
                                      if (listener != null) {
                                          listener.onChangeFontSize(fontSize);
                                      }
                                  }
                              }
                          };
    /**
     * Assigned in setStyleLayout to the style whose display name matches the default string. The
     * vertical-layout click applies it again, so it stays null if no entry matched.
     */
    private              CustomStyle defaultStyle;

    /**
     * 是否是繁体字模式
     */
    private boolean m_isTraditionalChinese = false;
    /**
     * A value of 1 starts the panel in traditional-script mode; any other value starts it in
     * simplified mode.
     */
    private              int         m_initialTraditional;
    private              String      currentStyle;
    private              String      currentTheme;
    private              String      currentLayout;
    /**
     * Vertical-layout state as the click handlers read it. At 0 the toggle does nothing, at 1 it
     * is off and can be turned on, and at 2 it is on.
     */
    private              int         mDynamicLayoutMode = 1;
    private              ImageView hvLayoutView;
    private              AbstractBook                              bookSearch;
    /**
     * A long press on the minus or plus button starts repeated steps through adjustFontSize.
     * Returning true consumes the event, so Android does not also fire the normal click when the
     * finger lifts.
     */
    private              View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            if (v == fontSizeUnSelectlView) {
                adjustFontSize(v, -1);
            } else if (v == fontSizeSelectlView1) {
                adjustFontSize(v, 1);
            }
            return true;
        }
    };
    private              FrameLayout placeholderViewStyle;
    private              FrameLayout mViewStyleWrapper;
    /**
     * Shared click handler for the language, font, vertical-layout and plus/minus buttons, told
     * apart by view id.
     */
    private              View.OnClickListener clickListener        = new View.OnClickListener() {

                              @Override
                              public void onClick(View v) {
                                  if (v.getId() == R.id.read_style_language) {
                                      if (listener != null) {
                                          // The flag, colour, selected state and accessibility
                                          // text change only when changeLanguage returns true. A
                                          // refused change leaves the button as it was.
                                          if (m_isTraditionalChinese) {
                                              if (listener.changeLanguage(false)) {// 地区语言改变成功
                                                  m_isTraditionalChinese = false;

                                                  languageView.setTextColor(Color.parseColor("#999999"));
                                                  languageView.setSelected(false);
                                                  Util.setContentDesc(languageView, "traditional_chinese/off");
                                              }
                                          } else {
                                              if (listener.changeLanguage(true)) {// 地区语言改变成功
                                                  m_isTraditionalChinese = true;

                                                  languageView.setTextColor(getResources().getColor(R.color.color_common_accent));
                                                  languageView.setSelected(true);
                                                  Util.setContentDesc(languageView, "traditional_chinese/on");
                                              }
                                          }
                                      }
                                  } else if (v.getId() == R.id.goto_font_textview) {
                                      // Depends on setListener having run, because there is no
                                      // null check on this branch.
                                      listener.tryLoadFont();
                                  } else if (v.getId() == R.id.read_style_h_v_layout) {
                                      if (listener != null) {
                                          // Mode 0 means vertical layout is not offered, so the
                                          // click is ignored.
                                          if (mDynamicLayoutMode == 0) {
                                          } else if (mDynamicLayoutMode == 1) {
                                              // The mode becomes 2 only when changeHVLayout
                                              // accepts the change.
                                              if (listener.changeHVLayout(true)) {
                                                  mDynamicLayoutMode = 2;
                                                  hvLayoutView.setSelected(true);
                                                  Util.setContentDesc(hvLayoutView, "vertical_layout/on");
                                                  // setStyleLayout inserts the spacing buttons from
                                                  // index 0 and places hvLayoutView right after them.
                                                  // The bound of child count minus two keeps this loop
                                                  // off the wrapper's last two children.
                                                  for (int i = 0; i < mDynamicLayoutStyleWrapper.getChildCount() - 2; i++) {
                                                      mDynamicLayoutStyleWrapper.getChildAt(i).setSelected(false);
                                                  }
                                                  mMoreWrapperStyle.setSelected(false);
                                                  if (styleListener != null) {
                                                      styleListener.onItemSelected(defaultStyle, CHANGE_STYLE);
                                                  }
                                              }
                                          } else {
                                              // Already vertical: the default style is sent again
                                              // only when the saved config uses a different style,
                                              // and the toggle stays selected.
                                              if (defaultStyle != null && !ConfigMgr.getInstance().getReadConfig().mUseStyle
                                                      .equals(defaultStyle.name)) {
                                                  if (styleListener != null) {
                                                      styleListener.onItemSelected(defaultStyle, CHANGE_STYLE);
                                                  }
                                                  hvLayoutView.setSelected(true);
                                                  Util.setContentDesc(hvLayoutView, "vertical_layout/false");
                                                  mMoreWrapperStyle.setSelected(false);
                                              }
                                          }
                                      }
                                  } else if (v.getId() == R.id.font_size_minus) {
                                      boolean isFontSize = false;
                                      // onAjust returns true only when the step hit a limit.
                                      // Example with max 42: 42 plus 1 clamps back to 42, so a
                                      // toast is shown and the listener gets no message.
                                      isFontSize = onAjust(-1);
                                      if (isFontSize) {
                                          APP.showToast(R.string.toast_font_reach_min);
                                      } else {
                                          postFontSizeMessage();
                                      }
                                  } else if (v.getId() == R.id.font_size_add) {
                                      boolean isFontSize = false;
                                      isFontSize = onAjust(1);
                                      if (isFontSize) {
                                          APP.showToast(R.string.toast_font_reach_max);
                                      } else {
                                          postFontSizeMessage();
                                      }
                                  }
                              }
                          };
    /**
     * Index of the selected spacing button, set in setStyleLayout and used by scrollStyle.
     */
    private              int         mHvSelectPos;         //选择的行间距位置信息
    /**
     * Index of the selected theme swatch, set in setThemeLayout and changeThemeSelected, and used
     * by scrollTheme.
     */
    private              int         mThemeSelectPos;        // 选择的主题位置信息
    private              TextView languageView;
    /**
     * Theme click. The custom "more" view skips re-marking the swatches because it is not one of
     * them. Every click still goes to the style callback, and the context must be an ActivityBase
     * for the brightness step to work.
     */
    private              View.OnClickListener mThemeOnclickListener = new View.OnClickListener() {

                              @Override
                              public void onClick(View v) {
                                  final CustomStyle info = (CustomStyle) v
                                          .getTag();
                                  if (v != mMoreWrapperTheme) {
                                      changeThemeSelected(info);
                                  }

                                  // The auto-brightness flag is read before the callback and
                                  // written back after it, so the user's choice survives whatever
                                  // the theme change does to the config. The activity then applies
                                  // brightness again from the config.
                                  boolean isOpenAutoBri = ConfigMgr.getInstance().getReadConfig()
                                          .mEnableAutoBrightness;
                                  if (styleListener != null) {
                                      styleListener.onItemSelected(info, CHANGE_THEME);
                                  }

                                  ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(isOpenAutoBri);
                                  ((ActivityBase) getContext()).setBrightnessToConfig();
                              }
                          };
    /**
     * Style click. It mirrors the theme handler: swatch selection is updated for any view except
     * the "more" view, then the callback gets CHANGE_STYLE.
     */
    private              View.OnClickListener mStyleOnclickListener = new View.OnClickListener() {

                              @Override
                              public void onClick(View v) {
                                  final CustomStyle info = (CustomStyle) v
                                          .getTag();
                                  if (v != mMoreWrapperStyle) {
                                      changeStyleSelected(info);
                                  }
                                  if (styleListener != null) {
                                      styleListener.onItemSelected(info, CHANGE_STYLE);
                                  }
                              }
                          };
    /**
     * Searched only by getStyle2Layout.
     */
    private              Map<String, CustomStyle> mLayout2Summary;

    public WindowReadFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowReadFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is the only constructor that sets bookSearch and windowReadType, and build and
     * setStyleLayout dereference both. The panel is therefore built through this one.
     */
    public WindowReadFont(Context context, AbstractBook bookSearch, int initialTraditional, int dynamicLayoutMode) {
        super(context);
        this.bookSearch = bookSearch;
        m_initialTraditional = initialTraditional;
        mDynamicLayoutMode = dynamicLayoutMode;
        windowReadType = new WindowReadType(context);
    }

    /**
     * Adds off to fontSize, clamps the result to the min and max, and refreshes the label. Example
     * with min 20: 20 minus 1 gives 19, which is stored as 20 and returns true. With off 1 at 30,
     * it stores 31 and returns false.
     */
    public boolean onAjust(int off) {
        boolean isFontSize = false;
        int size = fontSize + off;
        if (size > maxFontSize) {
            size = maxFontSize;
            isFontSize = true;
        } else if (size < minFontSize) {
            size = minFontSize;
            isFontSize = true;
        }
        fontSize = size;
        setFontSizeText(fontSize);
        return isFontSize;
    }

    /**
     * Adds one icon button per known spacing style to the style wrapper, then the vertical-layout
     * toggle after them. Entries whose name starts with theme_user only configure the "more" view.
     * Entries with an unrecognised display name get no button.
     */
    private void setStyleLayout(Context context) {
        FrameLayout.LayoutParams style_parms;
        ImageView styleView = null;
        int px;
        double sr = APP.getResources().getDisplayMetrics().density;
        // Buttons are 40 dp wide on screens with density up to 1.5 and 48 dp wide above that.
        // Height comes from the menu item dimension.
        if (sr <= 1.5) {
            px = Util.dipToPixel2(getContext(), 40);
        } else {
            px = Util.dipToPixel2(getContext(), 48);
        }

        int height = APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);
        style_parms = new FrameLayout.LayoutParams(px, height);
        style_parms.gravity = Gravity.CENTER;

        int index = 0;
        if (mStyleSummary != null) {
            String name;
            for (Map.Entry<String, CustomStyle> entry : mStyleSummary.entrySet()) {
                final CustomStyle info = entry
                        .getValue();

                // The flag is true when this entry is not the current style, which is why every
                // use below negates it.
                boolean isSelected = !info.name
                        .equals(currentStyle);
                name = APP.getString(info.displayName, APP.getString(R.string.def));
                if (info.name.startsWith("theme_user")) {
                    //自定义
                    mMoreWrapperStyle.setTag(info);
                    mMoreWrapperStyle.setSelected(!isSelected);
                    mMoreWrapperStyle.setOnClickListener(mStyleOnclickListener);
                    continue;
                }
                // The localized display name picks the icon. Whichever branch matches the default
                // string also records defaultStyle.
                if (name.equals(APP.getString(R.string.publish))) {
                    styleView = new ImageView(getContext());
                    styleView.setImageResource(R.drawable.read_style_jingpin);
                    styleView.setScaleType(ScaleType.CENTER_INSIDE);
                    styleView.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.web))) {
                    styleView = new ImageView(getContext());
                    styleView.setScaleType(ScaleType.CENTER_INSIDE);
                    styleView.setImageResource(R.drawable.read_style_wangwen);
                    styleView.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.fresh))) {
                    styleView = new ImageView(getContext());
                    styleView.setScaleType(ScaleType.CENTER_INSIDE);
                    styleView.setImageResource(R.drawable.read_style_qingshuang);
                    styleView.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.def))) {
                    //设置为默认的行间距控制
                    defaultStyle=info;
                    styleView = new ImageView(getContext());
                    styleView.setScaleType(ScaleType.CENTER_INSIDE);
                    styleView.setImageResource(R.drawable.read_style_default);
                    styleView.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else {
                    styleView = null;
                }
                if (styleView != null) {
                    boolean b = isSelected;
                    // With vertical layout active on a book that supports it, every spacing button
                    // starts unselected.
                    if (bookSearch.supportsVLayout() && mDynamicLayoutMode == 2) {
                        b = true;
                    }
                    styleView.setSelected(!b);
                    if (!b) {
                        // index is read before the increment below, so mHvSelectPos is the child
                        // position of the selected button.
                        mHvSelectPos = index;
                    }
                    styleView.setTag(info);
                    styleView.setOnClickListener(mStyleOnclickListener);
                    mDynamicLayoutStyleWrapper.addView(styleView, index++, style_parms);
                    // index has already been incremented here, so the accessibility labels are
                    // numbered from 1.
                    Util.setContentDesc(styleView, "horizontal_spacing_" + index + (!b ? "/on" : "/off"));
                }
            }
        }


        hvLayoutView = new ImageView(getContext());
        hvLayoutView.setId(R.id.read_style_h_v_layout);
        hvLayoutView
                .setImageResource(R.drawable.read_style_vertical);
        hvLayoutView.setScaleType(ScaleType.CENTER_INSIDE);
        hvLayoutView.setBackgroundResource(R.drawable.shape_read_font_bg);
        hvLayoutView
                .setOnClickListener(clickListener);
        // The toggle starts selected only in mode 2, and only when the custom style view is not
        // selected.
        if (mDynamicLayoutMode == 0) {
            hvLayoutView.setSelected(false);
        } else if (mDynamicLayoutMode == 1 || mMoreWrapperStyle.isSelected()) {
            hvLayoutView.setSelected(false);
            Util.setContentDesc(hvLayoutView, "vertical_layout/off");
        } else {
            hvLayoutView.setSelected(true);
            Util.setContentDesc(hvLayoutView, "vertical_layout/on");
        }

        mDynamicLayoutStyleWrapper.addView(hvLayoutView, index, style_parms);
        // A book without vertical support gets a disabled toggle with no listener. The int
        // overload of ImageView.setAlpha takes 0–255, so 51 draws the image at about a fifth of
        // full opacity.
        if (!bookSearch.supportsVLayout()) {
            hvLayoutView.setOnClickListener(null);
            hvLayoutView.setAlpha(51);
            hvLayoutView.setEnabled(false);
            Util.setContentDesc(hvLayoutView, "vertical_layout/off");
        }

    }

    /**
     * Adds one swatch per theme to the theme wrapper. Entries with an empty name are skipped, and
     * theme_user entries only configure the "more" view. Each swatch shows the thumbnail when it
     * loads, or else the theme's background image if the theme uses one, over the theme's
     * background colour.
     */
    private void setThemeLayout(Context context) {
        ImageStyleView styleView = null;
        if (mThemeSummary != null) {
            int index = 0;
            for (Map.Entry<String, CustomStyle> entry : mThemeSummary
                    .entrySet()) {
                final CustomStyle info = entry
                        .getValue();

                LOG.I("LOG", "summary:" + info.displayName + " " + info.name);
                // Unlike the style flag, this one is true for the current theme. A null name gives
                // false.
                boolean isSelected = info.name != null && info.name.equals(currentTheme);

                if (TextUtils.isEmpty(info.name)) {
                    //跳过空数据
                    continue;
                }
                if (info.name.startsWith("theme_user")) {
                    //自定义
                    mMoreWrapperTheme.setTag(info);
                    mMoreWrapperTheme.setSelected(isSelected);
                    mMoreWrapperTheme.setOnClickListener(mThemeOnclickListener);
                    continue;
                }

                Bitmap bmp = null;
                Bitmap imgBmp = null;
                styleView = new ImageStyleView(context);
                final ThemeSettings themeSetting = ThemeSettings.load(info.name);
                bmp = StringUtil.isEmpty(info.thumb)
                        ? null
                        : VolleyLoader.getInstance().get(APP.getAppContext(), info.thumb);
                // If info.thumb is empty or yields no bitmap, the swatch falls back to the theme's
                // own background image, and only when useBgImg is set.
                if (bmp == null) {
                    //本地图片
                    if (themeSetting.useBgImg == true) {
                        imgBmp = VolleyLoader.getInstance().get(APP.getAppContext(), themeSetting.imgPath);
                        if (imgBmp != null) {
                            styleView.setBitmap(imgBmp, true);
                        }
                    }
                } else {
                    styleView.setBitmap(bmp, true);
                }

                styleView.setType(3);
                styleView.setColor(themeSetting.bgColor);
                styleView.setIsSelect(isSelected);
                if (isSelected) {
                    mThemeSelectPos = index;
                }

                // Same sizing as the style buttons: 40 dp at density 1.5 or lower, 48 dp
                // otherwise. The layout params are created fresh for each swatch.
                double sr = APP.getResources().getDisplayMetrics().density;
                int px;
                if (sr <= 1.5) {
                    px = Util.dipToPixel2(getContext(), 40);
                } else {
                    px = Util.dipToPixel2(getContext(), 48);
                }

                int height = APP.getResources().getDimensionPixelSize(
                        R.dimen.menu_setting_item_height);
                final FrameLayout.LayoutParams style_parms = new FrameLayout.LayoutParams(
                        px, height);
                styleView.setTag(info);
                styleView
                        .setOnClickListener(mThemeOnclickListener);
                mDynamicLayoutThemeWrapper.addView(styleView, index++, style_parms);
                Util.setContentDesc(styleView, "bgcolor_" + index);
            }
        }

    }

    /**
     * Steps the size once, then re-schedules itself every 100 ms while the button stays pressed.
     * Holding for one second gives about ten steps. On release it posts one debounced message.
     * Limit toasts are not shown here because the onAjust result is ignored.
     */
    private void adjustFontSize(final View v, final int off) {
        onAjust(off);
        if (v.isPressed()) {
            fontSizeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustFontSize(v, off);
                }
            }, 100);
        } else {
            postFontSizeMessage();
        }
    }

    /**
     * Removing the pending message before posting debounces the taps. Three taps 50 ms apart yield
     * one listener call, 100 ms after the last tap.
     */
    private void postFontSizeMessage() {
        fontSizeHandler.removeMessages(MSG_CHANGE_FONT_SIZE);
        fontSizeHandler.sendEmptyMessageDelayed(MSG_CHANGE_FONT_SIZE, 100);
    }

    private void setFontSizeText(int size) {
        fontSizeSelectlView.setText(String.valueOf(size));
    }

    /**
     * Inflates the panel, computes the font range, wires every control, then fills the theme and
     * style rows before adding the root as the window's content.
     */
    @Override
    public void build(int type) {
        super.build(type);
        enableAnimation();
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_font_style_setting, null);
        minFontSize = 20;
        maxFontSize = 60;
        // Limits are physical sizes converted to pixels: 0.08 inch at minimum, and 0.42 inch
        // maximum on phones or 0.6 inch on pads.
        switch (DeviceInfor.mScreenType) {
            case PHONE:
                minFontSize = Util.inToPixel(APP.getAppContext(), .08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), .42f);
                break;
            case PAD:
                minFontSize = Util.inToPixel(APP.getAppContext(), .08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), .6f);
                break;
            default:
                minFontSize = Util.inToPixel(APP.getAppContext(), .08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), .42f);
                break;
        }
        tabGroup = (ViewGroup) root.findViewById(R.id.pop_font_style_setting_tab);
        viewPager = (IreaderViewPager) root.findViewById(R.id.setting_scroll_h);
        viewPager.setCurrentItem(gLastItemIndex, false);
        // Adds a 10 dp left padding only when DiffShapeScreenUtil reports the screen shape needs
        // it.
        viewPager.setPadding(DiffShapeScreenUtil.isNeedLeftPadding() ? Util.dipToPixel2(10) : 0, 0, 0, 0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // The two tab children act as page dots. The current one shows its number on the
            // "current" background, and the other loses its text and takes the other icon at that
            // drawable's intrinsic size.
            public void onPageSelected(int index) {
                gLastItemIndex = index;
                TextView v_0 = (TextView) tabGroup.getChildAt(0);
                TextView v_1 = (TextView) tabGroup.getChildAt(1);
                Drawable d = APP.getResources().getDrawable(R.drawable.menu_page_other_icon);
                if (index == 0) {
                    v_0.setText("1");
                    v_0.setBackgroundResource(R.drawable.menu_page_curr_icon);
                    v_1.setText(null);
                    v_1.setBackgroundDrawable(d);
                    v_1.setWidth(d.getIntrinsicWidth());
                    v_1.setHeight(d.getIntrinsicHeight());

                } else if (index == 1) {
                    v_0.setText(null);
                    v_0.setBackgroundDrawable(d);
                    v_0.setWidth(d.getIntrinsicWidth());
                    v_0.setHeight(d.getIntrinsicHeight());
                    v_1.setText("2");
                    v_1.setBackgroundResource(R.drawable.menu_page_curr_icon);
                }
            }

        });
        //阅读类型设置
        windowReadType.buildView((LinearLayout) root.findViewById(R.id.menu_read_type_ll));

        mFontNames = FontManager.getInstance().getFontNames();

        // The minimum is lowered by 5 pixels with a floor of 5. For example, 30 becomes 25, while
        // anything up to 10 ends at 5 because 5 minus 5 is not positive.
        minFontSize = minFontSize - 5 > 0 ? minFontSize - 5 : 5;
        fontSizeSelectlView = (TextView) root.findViewById(R.id.font_size_current);
        fontSizeUnSelectlView = (ImageView) root.findViewById(R.id.font_size_minus);
        fontSizeSelectlView1 = (ImageView) root.findViewById(R.id.font_size_add);
        fontSizeUnSelectlView.setOnClickListener(clickListener);
        fontSizeSelectlView1.setOnClickListener(clickListener);

        fontSizeUnSelectlView.setOnLongClickListener(longClickListener);
        fontSizeSelectlView1.setOnLongClickListener(longClickListener);

        // Shows the size given to setListener, so setListener must be called before build.
        setFontSizeText(fontSize);

        gotoFontView = root.findViewById(R.id.goto_font_textview);
        gotoFontView.setOnClickListener(clickListener);
        Util.setContentDesc(gotoFontView, "font_button");
        // Sets the initial language button state without calling the listener, since the script in
        // use is taken as already applied.
        m_isTraditionalChinese = (m_initialTraditional == 1) ? true : false;
        languageView = (TextView) root.findViewById(R.id.read_style_language);
        languageView.setOnClickListener(clickListener);
        if (m_isTraditionalChinese) {
            languageView.setSelected(true);
            languageView.setTextColor(getResources().getColor(R.color.color_common_accent));
            Util.setContentDesc(languageView, "traditional_chinese/on");
        } else {
            languageView.setSelected(false);
            languageView.setTextColor(Color.parseColor("#999999"));
            Util.setContentDesc(languageView, "traditional_chinese/off");
        }
        mDynamicLayoutThemeWrapper = (ViewGroup) root.findViewById(R.id.read_Theme);
        mDynamicLayoutStyleWrapper = (ViewGroup) root.findViewById(R.id.read_Style);
        mMoreWrapperTheme = root.findViewById(R.id.read_Theme_more_cb);
        mMoreWrapperStyle = root.findViewById(R.id.read_style_more_cb);
        Util.setContentDesc(mMoreWrapperStyle, "more_spacing_settings");
        Util.setContentDesc(mMoreWrapperTheme, "more_color_settings");
        // Themes are laid out before styles. Both rely on the wrapper and "more" views found just
        // above, and setStyleLayout reads mMoreWrapperStyle's selected state.
        Context context = getContext();

        setThemeLayout(context);
        setStyleLayout(context);
        addButtom(root);
    }


    /**
     * 更改选中状态
     */
    public void changeStyleSelected(CustomStyle info) {
        if (info == null) {
            return;
        }
        // Every child below this bound was tagged with a CustomStyle in setStyleLayout, so the
        // cast and the name comparison are valid. A missing wrapper gives a count of 0.
        int count = mDynamicLayoutStyleWrapper == null ? 0 : mDynamicLayoutStyleWrapper.getChildCount() - 2;
        for (int i = 0; i < count; i++) {
            View childAt = mDynamicLayoutStyleWrapper.getChildAt(i);
            CustomStyle tag = (CustomStyle) childAt.getTag();
            childAt.setSelected(false);
            if (info.name.equals(tag.name)) {
                childAt.setSelected(true);
            }
        }
        if (mDynamicLayoutMode == 2) {
            boolean isSystem = info.name.startsWith("theme_user");
            if (!isSystem) {
                mDynamicLayoutMode = 1;
                if (listener.changeHVLayout(false)) {
                    hvLayoutView.setSelected(false);
                    Util.setContentDesc(hvLayoutView, "false");
                }
            } else {
                hvLayoutView.setSelected(false);
                Util.setContentDesc(hvLayoutView, "false");
            }
        }

        // The "more" view is selected exactly when the chosen style is a custom theme_user style.
        mMoreWrapperStyle.setSelected(info.name.startsWith("theme_user"));
    }

    /**
     * 更改选中状态
     */
    public void changeThemeSelected(CustomStyle info) {
        // Updates each swatch's selection to match info and records its index in mThemeSelectPos.
        // postInvalidate redraws the swatches because setIsSelect alone may not trigger a redraw.
        if (info == null) {
            return;
        }
        // Swatches are inserted from index 0, and the bound of child count minus one keeps the
        // loop off the wrapper's last child.
        int count = mDynamicLayoutThemeWrapper == null ? 0 : mDynamicLayoutThemeWrapper.getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            View childAt = mDynamicLayoutThemeWrapper.getChildAt(i);
            CustomStyle tag = (CustomStyle) childAt.getTag();
            ImageStyleView view = (ImageStyleView) childAt;
            boolean iq = info.name.equals(tag.name);
            view.setIsSelect(iq);
            if (iq) {
                mThemeSelectPos = i;
            }
            view.postInvalidate();
        }

        mMoreWrapperTheme.setSelected(info.name.startsWith("theme_user"));
    }

    /**
     * Linear search of the layout map by name, returning the first match or null. It needs
     * setSummaryMap to have supplied a non-null layout map.
     */
    public CustomStyle getStyle2Layout(String key) {
        CustomStyle temp = null;
        for (Map.Entry<String, CustomStyle> entry : mLayout2Summary.entrySet()) {
            temp = entry.getValue();
            if (key.equals(temp.name)) {
                return temp;
            }
        }
        return null;
    }

    @Override
    public void onCloseAnimation() {
        super.onCloseAnimation();
        // Builds a 200 ms fade from opaque to transparent that keeps its final state.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setFillAfter(true);
        animation.setDuration(200);
    }

    @Override
    public void onEnterAnimation() {
        super.onEnterAnimation();
        // Stored in the field so the 200 ms fade-in, which keeps its final state, stays reachable
        // after this call.
        animation = new AlphaAnimation(0, 1);
        animation.setFillAfter(true);
        animation.setDuration(200);
    }

    public WindowReadType getWindowReadType() {
        return windowReadType;
    }

    /**
     * Asks the enclosing HorizontalScrollView to scroll the selected spacing button into view. The
     * wrapper's parent must be a HorizontalScrollView, and build must have run.
     */
    public void scrollStyle() {
        View childAt = mDynamicLayoutStyleWrapper.getChildAt(mHvSelectPos);
        final HorizontalScrollView parent = (HorizontalScrollView) mDynamicLayoutStyleWrapper.getParent();

        parent.requestChildFocus(mDynamicLayoutStyleWrapper, childAt);
    }

    public void scrollTheme() {
        // Same as scrollStyle, using the theme row and mThemeSelectPos.
        LinearLayout childAt = (LinearLayout) mDynamicLayoutThemeWrapper.getChildAt(mThemeSelectPos);
        final HorizontalScrollView parent = (HorizontalScrollView) mDynamicLayoutThemeWrapper.getParent();
        parent.requestChildFocus(mDynamicLayoutThemeWrapper, childAt);
    }

    public void setListener(int fontSize, ListenerFont listener) {
        // The size set here is what build displays and what onAjust steps from, so this call must
        // come before build.
        this.fontSize = fontSize;
        this.listener = listener;
    }

    public void setListenerStyleItem(ItemCallback styleListener) {
        this.styleListener = styleListener;
    }

    public void setSummaryMap(Map<String, CustomStyle> themeSummary, Map<String, CustomStyle> styleSummary,
                              Map<String, CustomStyle> layoutSummary) {
        // The theme and style maps are read during build, so they must be set before it. Map
        // iteration order decides the order of the buttons.
        this.mStyleSummary = styleSummary;
        this.mThemeSummary = themeSummary;
        this.mLayout2Summary = layoutSummary;
    }

    /**
     * Compared against CustomStyle.name in the layout methods to decide which items start selected.
     */
    public void setUserSet(String theme, String layout, String style) {
        // build reads the style and theme names to pick the initially selected buttons, so this
        // must be called first.
        currentStyle = style;
        currentLayout = layout;
        currentTheme = theme;
    }
}
