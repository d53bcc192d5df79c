/*
 * Builds a reader settings panel of font-color and background swatches, laid out on one or two
 * scrollable lines per group, and tracks the chosen font color, background color and background
 * image. build reads the current theme and gathers swatches from ThemeSettings presets and
 * resource color arrays. It sizes them from the window size given by setWindowInfo, creates the
 * views and scrolls each group to its selected item. A swatch click updates the shared selection
 * fields, copies them into the theme_user ThemeSettings and notifies the OnViewClickListener. When
 * needSave is set, the close animation writes the fields to UserThemeStore; reset restores them
 * from that store.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.CustomStyle;
import app.core.ThemeSettings;
import app.core.UserThemeStore;

public class WindowCustomBackgroundTheme extends WindowBase implements View.OnClickListener
{

    private View                      backButton;

    private TextView                  addButton;
    private ViewGroup                 fontColorLayout;
    private ViewGroup                 backColorLayout;
    private HorizontalScrollView      fontColorScroll;
    private HorizontalScrollView      backgroundScroll;
    private View                      fontColorText;
    private View                      backgroundText;
    private View                      resetButton;
    /**
     * Receives swatch and button events; while it is null, swatch clicks change neither the
     * selection marks nor the state fields.
     */
    private OnViewClickListener       listener;
    /**
     * Set by loadThemes to the style whose name starts with theme_user; passed along with every
     * listener call and read by isCustomStyle.
     */
    private CustomStyle               customSummary;
    /**
     * Mixes ThemeSettings presets with Integer colors from a resource array; addBackgroundItems
     * and updateBackgroundSelect branch on the element type.
     */
    private List<Object>              backgroundItems;
    private List<Integer>             fontColors;

    private boolean                   isTabletLayout;
    private boolean                   isFullScreen;
    private int                       windowWidth;
    private int                       windowHeight;

    /**
     * Set by any swatch click, by resetCurrentTheme, or by updateViewState when the custom style
     * is active without a stored day theme; onCloseAnimation then writes the fields to
     * UserThemeStore.
     */
    private boolean                   needSave = false;
    private boolean                   useBgImage; // 是否使用背景图片
    /**
     * Selection state shared by the click handlers, resetTheme and both save methods.
     */
    private int                       fontColor;
    private int                       bgColor;
    private String                    bgImagePath;

    /**
     * List index of the selected swatch, kept for scrollTo; when several swatches match, the last
     * one wins.
     */
    private int                       fontColorIndex;
    private int                       bgColorIndex;

    /**
     * Pixel sizes from computeSizes; itemSpacing and itemLeftMargin scale with itemSize.
     */
    private int                       itemSize;
    private int                       itemSpacing;
    private int                       itemLeftMargin;
    private int                       itemMargin;

    /**
     * Each group is split into this many lines; computeSizes replaces the default with 1 or 2.
     */
    private int                       columns = 2;

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLists();
    }

    /**
     * Runs in every constructor so that loadThemes can clear the lists.
     */
    private void initLists() {
        fontColors = new ArrayList<Integer>();
        backgroundItems = new ArrayList<Object>();
    }

    /**
     * Must be called before build: computeSizes takes the swatch size from the smaller of width
     * and height, so zero gives zero-size swatches.
     */
    public void setWindowInfo(boolean isTabletLayout, boolean isFullScreen, int width, int height) {
        this.isTabletLayout = isTabletLayout;
        this.isFullScreen = isFullScreen;
        this.windowWidth = width;
        this.windowHeight = height;
    }

    @Override
    public void build(int type) {
        super.build(type);
        enableAnimation();
        ViewGroup bodyView = (ViewGroup) mInflater.inflate(R.layout.window_theme_setting, null);
        addButton = (TextView) bodyView.findViewById(R.id.window_theme_setting_add_btn);
        resetButton = bodyView.findViewById(R.id.window_theme_setting_reset_btn);
        backButton = bodyView.findViewById(R.id.window_theme_setting_back);
        fontColorLayout = (ViewGroup) bodyView.findViewById(R.id.window_theme_font_color_layout);
        backColorLayout = (ViewGroup) bodyView.findViewById(R.id.window_theme_back_color_layout);
        fontColorScroll = (HorizontalScrollView) bodyView.findViewById(R.id.window_theme_font_color_scrollview);
        backgroundScroll = (HorizontalScrollView) bodyView.findViewById(R.id.window_theme_background_scrollview);
        fontColorText = bodyView.findViewById(R.id.window_theme_font_color_text);
        backgroundText = bodyView.findViewById(R.id.window_theme_background_text);

        // Order matters: the current theme must be read before swatches are created so they can be
        // marked selected, sizes must exist before the views get layout params, and
        // updateViewState needs customSummary from loadThemes.
        setCurrentTheme();
        loadThemes();
        computeSizes();
        addFontColorItems();
        addBackgroundItems();
        updateViewState();
        // Posted so the scroll runs after the scroll views have been laid out.
        post(new Runnable() {

            @Override
            public void run() {
                scrollTo(fontColorScroll, fontColors, fontColorIndex);
                scrollTo(backgroundScroll, backgroundItems, bgColorIndex);
            }
        });

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        bodyView.setPadding(DiffShapeScreenUtil.getLeftPadding(), 0, 0, 0);
        addButtom(bodyView);
    }

    /**
     * Scrolls a group so the selected swatch is visible. row is the number of swatches on one
     * line, and index modulo row is the position within its line. Positions up to 5 scroll back to
     * the start. With one line the offset is (position − 5) swatch slots minus the current scroll,
     * which makes smoothScrollBy act as an absolute move; the last swatch stops half a swatch
     * short. Example: itemSize 84, itemSpacing 72, position 8 of 12, scroll 0 gives 156 × 3 = 468
     * px. With two lines it always scrolls by six slots.
     */
    private void scrollTo(HorizontalScrollView scrollView, List<?> colors, int index) {

        int row;
        if (this.columns == 1) {
            row = colors.size();
        } else {
            row = colors.size() / 2 + colors.size() % 2;
        }
        index = index % row;
        if (index > 5) {
            int lastItem = 0;
            if (this.columns == 1) {
                if (index == row - 1) {
                    // 最后一个时，需要留出空
                    lastItem = (itemSize + itemSpacing) * (index - 5) - itemSize / 2;
                } else {
                    lastItem = (itemSize + itemSpacing) * (index - 5);
                }
                lastItem -= scrollView.getScrollX();
            } else {
                lastItem = (itemSize + itemSpacing) * 6;
            }
            scrollView.smoothScrollBy(lastItem, 0);
        } else {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Enables reset only when UserThemeStore holds a day theme. Without one, being on the custom
     * style sets needSave, so the current values are stored at close. Then applies the computed
     * margins.
     */
    private void updateViewState() {
        UserThemeStore userTheme = ConfigMgr.getInstance().getConfig_UserStore();
        if (userTheme.hasDayTheme()) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            if (isCustomStyle()) {
                needSave = true;
            }
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) addButton.getLayoutParams();
        lp.leftMargin = itemLeftMargin;
        addButton.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) fontColorText.getLayoutParams();
        lp.topMargin = lp.bottomMargin = itemMargin;
        fontColorText.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) backgroundText.getLayoutParams();
        lp.topMargin = lp.bottomMargin = itemMargin;
        backgroundText.setLayoutParams(lp);
        updateAddImageBtnSelect();
    }

    /**
     * Returns a preset's background image through VolleyLoader, or null when the preset uses no
     * image or the loader returns none.
     */
    private Bitmap loadBackgroundBitmap(ThemeSettings settings)
    {
        Bitmap result = null;
        if (settings.useBgImg)
        {
            result = VolleyLoader.getInstance().get(APP.getAppContext(), settings.imgPath);
        }
        return result;
    }

    /**
     * An empty or null path counts as an asset, so updateAddImageBtnSelect leaves the add button
     * unselected for it.
     */
    private boolean isAssetPath(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return true;
        }
        return path.contains("/assets/");
    }

    /**
     * Creates one swatch per background item and starts a new horizontal line every row items,
     * matching the layout scrollTo assumes. For example, 7 items on two lines give row 4, so the
     * lines hold 4 and 3. An empty list adds nothing.
     */
    private void addBackgroundItems() {
        int row;
        if (this.columns == 1) {
            row = this.backgroundItems.size();
        } else {
            row = this.backgroundItems.size() / 2 + this.backgroundItems.size() % 2;
        }
        LinearLayout line = null;
        for (int i = 0, l = backgroundItems.size(); i < l; i++) {
            if (i == 0 || i % row == 0) {
                line = new LinearLayout(getContext());
                backColorLayout.addView(line);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = itemMargin;
                lp.leftMargin = itemLeftMargin;
                lp.rightMargin = itemSpacing;
                line.setLayoutParams(lp);
            }

            ImageStyleView view = new ImageStyleView(getContext());
            view.setType(2);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
            lp.rightMargin = itemSpacing;
            view.setLayoutParams(lp);
            Object colorItem = backgroundItems.get(i);
            boolean isSelect = false;
            if (colorItem instanceof Integer) {
                isSelect = false;
                int color = ((Integer) colorItem).intValue();
                view.setColor(color);
                view.setTag(Integer.valueOf(color));
                // A color matches only while no background image is in use.
                if (!useBgImage && color == bgColor) {
                    isSelect = true;
                }
            } else {
                ThemeSettings theme = (ThemeSettings) colorItem;
                int bc = theme.bgColor;
                Bitmap bg = loadBackgroundBitmap(theme);
                if (bg == null) {
                    isSelect = false;
                    view.setColor(bc);
                    view.setTag(Integer.valueOf(bc));
                    if (!useBgImage && bc == bgColor) {
                        isSelect = true;
                    }
                } else {
                    isSelect = false;
                    view.setBitmap(bg, true);
                    view.setTag(theme);
                    // Image presets match on imgPath, not on color.
                    if (useBgImage && theme.imgPath.equals(bgImagePath)) {
                        isSelect = true;
                    }
                }
            }

            view.setIsSelect(isSelect);
            if (isSelect) {
                // Later matches overwrite earlier ones, so the last matching swatch is the one
                // scrolled to.
                bgColorIndex = i;
            }
            // The add button is deselected even without a listener; the rest needs one. Only the
            // clicked swatch stays marked, its tag decides whether a color or an image path is
            // taken, and theme_user is updated before the listener is told.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addButton.setSelected(false);
                    if (listener != null) {
                        for (int i = 0, l = backColorLayout.getChildCount(); i < l; i++) {
                            ViewGroup line = (ViewGroup) backColorLayout.getChildAt(i);
                            for (int j = 0, ll = line.getChildCount(); j < ll; j++) {
                                ImageStyleView child = (ImageStyleView) line.getChildAt(j);
                                child.setIsSelect(v == child);
                            }
                        }

                        if (v.getTag() instanceof Integer) {
                            int color = ((Integer) v.getTag()).intValue();
                            useBgImage = false;
                            bgColor = color;
                        } else {
                            ThemeSettings theme = (ThemeSettings) v.getTag();
                            useBgImage = true;
                            bgImagePath = theme.imgPath;
                        }
                        needSave = true;
                        saveUserTheme();
                        listener.onItemClick(v, OnViewClickListener.TYPE_BACK_COLOR, customSummary);
                    }
                }
            });
            line.addView(view);
        }
    }

    /**
     * Builds the font swatches the same way as addBackgroundItems. Each swatch is compared with
     * the font color of the read config's theme, and that value also overwrites the fontColor
     * field set by setCurrentTheme.
     */
    private void addFontColorItems() {
        int row;
        if (this.columns == 1) {
            row = this.fontColors.size();
        } else {
            row = this.fontColors.size() / 2 + this.fontColors.size() % 2;
        }
        LinearLayout line = null;
        for (int i = 0, l = fontColors.size(); i < l; i++) {
            int color = fontColors.get(i).intValue();
            if (i == 0 || i % row == 0) {
                line = new LinearLayout(getContext());
                fontColorLayout.addView(line);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = itemMargin;
                lp.leftMargin = itemLeftMargin;
                lp.rightMargin = itemSpacing;
                line.setLayoutParams(lp);
            }

            ImageStyleView view = new ImageStyleView(getContext());
            view.setColor(color);
            view.setTag(Integer.valueOf(color));
            view.setType(1);
            boolean isSelect = false;
            fontColor = ConfigMgr.getInstance().getReadConfig().mRead_Theme.fontColor;
            if (color == fontColor) {
                isSelect = true;
            }
            view.setIsSelect(isSelect);
            if (isSelect) {
                fontColorIndex = i;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
            lp.rightMargin = itemSpacing;
            view.setLayoutParams(lp);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        for (int i = 0, l = fontColorLayout.getChildCount(); i < l; i++) {
                            ViewGroup line = (ViewGroup) fontColorLayout.getChildAt(i);
                            for (int j = 0, ll = line.getChildCount(); j < ll; j++) {
                                ImageStyleView child = (ImageStyleView) line.getChildAt(j);
                                child.setIsSelect(v == child);
                            }
                        }
                        needSave = true;
                        fontColor = ((Integer) v.getTag()).intValue();
                        saveUserTheme();
                        listener.onItemClick(v, OnViewClickListener.TYPE_FONT_COLOR, customSummary);
                    }
                }
            });
            line.addView(view);
        }
    }

    /**
     * Works from the smaller window side. Above 600dp it uses one line and 18dp margins; otherwise
     * it uses 15dp margins, with two lines only in tablet layout. itemSize is 7.8% of that side,
     * capped at 42dp. Spacing and left margin are itemSize scaled by 0.067/0.078 and 0.090/0.078.
     * Example: 1080 px at density 3 is 360dp, giving margin 45, itemSize 84 (under the 126 cap),
     * spacing 72 and left margin 96.
     */
    private void computeSizes() {
        int width = Math.min(windowWidth, windowHeight);
        float density = getResources().getDisplayMetrics().density;
        if (width/density > 600) {
            columns = 1;
            itemMargin = Util.dipToPixel(getResources(), 18);
        } else {
            itemMargin = Util.dipToPixel(getResources(), 15);
            columns = isTabletLayout ? 2 : 1;
        }

        itemSize = (int) (0.078f * width);
        itemSize = Math.min(itemSize, Util.dipToPixel(getResources(), 42));
        itemSpacing = (int) (0.067f * itemSize / 0.078f);
        itemLeftMargin = (int) (0.090f * itemSize / 0.078f);
    }

    /**
     * Presets come first, then the colors from the resource arrays. ThemeSettings.load must
     * return non-null for each listed name.
     */
    private void loadThemes() {
        fontColors.clear();
        backgroundItems.clear();
        Map<String, CustomStyle> themes = ConfigMgr.getInstance().getThemes();
        if (themes != null) {
            for (Map.Entry<String, CustomStyle> entry : themes.entrySet()) {
                CustomStyle theme = entry.getValue();
                if (TextUtils.isEmpty(theme.name)) {
                    continue;
                }
                if (theme.name.startsWith("theme_user")) {
                    // User Theme应该放在一个单独的列表中，不用加到这里显示
                    customSummary = theme;
                    continue;
                }
                // Each preset adds one font color and one background item, so both lists share
                // indices up to the preset count; their order follows the map's iteration order.
                ThemeSettings setting = ThemeSettings.load(theme.name);
                fontColors.add(Integer.valueOf(setting.fontColor));
                backgroundItems.add(setting);
            }
        }
        // Resource colors come after the presets; the two arrays may differ in length, so the
        // lists can too.
        int[] custom_fontColors = APP.getResources().getIntArray(R.array.custom_color_font_array);
        int[] custom_backgroundColors = APP.getResources().getIntArray(R.array.custom_color_bg_array);
        for (int color : custom_fontColors) {
            this.fontColors.add(color);
        }
        for (int color : custom_backgroundColors) {
            this.backgroundItems.add(color);
        }
    }

    /**
     * Takes the selection state from the ThemeSettings named by mUseTheme in the read config.
     */
    public void setCurrentTheme() {
        ThemeSettings theme = ThemeSettings.load(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        useBgImage = theme.useBgImg;
        fontColor = theme.fontColor;
        bgColor = theme.bgColor;
        bgImagePath = theme.imgPath;
    }

    /**
     * Replaces the selection state, re-marks both groups and the add button, then scrolls;
     * re-marking comes first because it recomputes the indices the scroll uses.
     */
    public void resetTheme(boolean useBg, String bgImagePath, int bgColor, int fontColor) {
        // 重置用户主题，更新相关界面
        this.useBgImage = useBg;
        this.bgImagePath = bgImagePath;
        this.bgColor = bgColor;
        this.fontColor = fontColor;
        updateFontColorSelect();
        updateBackgroundSelect();
        updateAddImageBtnSelect();
        scrollTo(fontColorScroll, fontColors, fontColorIndex);
        scrollTo(backgroundScroll, backgroundItems, bgColorIndex);
    }

    /**
     * Walks the lines in order, so the running index equals the swatch's list index as scrollTo
     * expects; if nothing matches, fontColorIndex keeps its old value.
     */
    private void updateFontColorSelect() {
        int index = -1;
        for (int i = 0, count = fontColorLayout.getChildCount(); i < count; i++) {
            ViewGroup lineView = (ViewGroup) fontColorLayout.getChildAt(i);
            for (int j = 0, c = lineView.getChildCount(); j < c; j++) {
                ImageStyleView view = (ImageStyleView) lineView.getChildAt(j);
                int color = ((Integer) view.getTag()).intValue();
                index++;
                boolean isSelect = color == fontColor;
                view.setIsSelect(isSelect);
                if (isSelect) {
                    fontColorIndex = index;
                }
            }
        }
    }

    /**
     * Uses the same rules as addBackgroundItems: a color tag matches only when no image is in use,
     * and a ThemeSettings tag matches by imgPath only when an image is in use.
     */
    public void updateBackgroundSelect() {
        int index = -1;
        for (int i = 0, count = backColorLayout.getChildCount(); i < count; i++) {
            ViewGroup lineView = (ViewGroup) backColorLayout.getChildAt(i);
            for (int j = 0, c = lineView.getChildCount(); j < c; j++) {
                ImageStyleView view = (ImageStyleView) lineView.getChildAt(j);
                Object tag = view.getTag();
                boolean isSelect = false;
                index++;
                if (tag instanceof Integer) {
                    int color = ((Integer) tag).intValue();
                    isSelect = (useBgImage == false && color == bgColor);
                } else {
                    ThemeSettings theme = (ThemeSettings) tag;
                    isSelect = (useBgImage && theme.imgPath.equals(bgImagePath));
                }
                view.setIsSelect(isSelect);
                if (isSelect) {
                    bgColorIndex = index;
                }
            }
        }
    }

    /**
     * Selected only when the background is an image whose path is non-empty and has no /assets/
     * segment.
     */
    public void updateAddImageBtnSelect() {
        if (useBgImage && !isAssetPath(bgImagePath)) {
            addButton.setSelected(true);
        } else {
            addButton.setSelected(false);
        }
    }
    public CustomStyle getCustomSummary() {
        return customSummary;
    }

    /**
     * Back closes the window. Add notifies the listener only after the SD card permission check
     * runs its callback. Reset restores the stored day background and font color, updates
     * theme_user and notifies the listener.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        } else if (v == addButton) {
            final View view = v;
            K12Rely.checkSDCardPermission(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onViewClick(view, OnViewClickListener.TYPE_ADD_BACKGROUND, customSummary);
                    }
                }
            });
        } else if (v == resetButton) {
            // 重置用户主题，首先需要判断是否进行过修改
            UserThemeStore user = ConfigMgr.getInstance().getConfig_UserStore();
            if (!user.hasDayTheme()) {
                return;
            }
            resetTheme(user.dayUseBgImg, user.dayBgImgPath, user.dayBgColor, user.fontColor);

            // 重置user theme
            saveUserTheme();
            if (listener != null) {
                listener.onViewClick(v, OnViewClickListener.TYPE_RESET, customSummary);
            }
        }
    }

    /**
     * Writes to UserThemeStore before the base close animation runs, and only when something
     * changed.
     */
    @Override
    public void onCloseAnimation() {
        if (needSave) {
            saveToUserStore();
        }
        super.onCloseAnimation();
    }

    /**
     * Persists to UserThemeStore. saveUserTheme instead updates the ThemeSettings registered as
     * theme_user.
     */
    private void saveToUserStore() {
        UserThemeStore theme = ConfigMgr.getInstance().getConfig_UserStore();
        theme.setFontColor(fontColor);
        theme.setUseBgImg(useBgImage);
        theme.setBgImgPath(bgImagePath);
        theme.setBgColor(bgColor);
    }

    /**
     * True when the read config's style name equals that of the theme_user style found by
     * loadThemes.
     */
    public boolean isCustomStyle()
    {
        return ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(customSummary.name);
    }

    /**
     * Reloads from the current theme and re-marks the background swatches and add button, but not
     * the font swatches. needSave makes the reloaded values reach UserThemeStore at close.
     */
    public void resetCurrentTheme() {
        setCurrentTheme();
        updateBackgroundSelect();
        updateAddImageBtnSelect();
        needSave = true;
    }

    /**
     * Copies the four selection fields into the ThemeSettings named theme_user; called after each
     * swatch click and on reset.
     */
    private void saveUserTheme() {
        ThemeSettings userTheme = ThemeSettings.load("theme_user");
        userTheme.setUseBgImg(useBgImage);
        userTheme.setFontColor(fontColor);
        userTheme.setBgColor(bgColor);
        userTheme.setImgPath(bgImagePath);
    }

    /**
     * onItemClick reports swatch clicks (TYPE_FONT_COLOR, TYPE_BACK_COLOR); onViewClick reports
     * the add and reset buttons (TYPE_ADD_BACKGROUND, TYPE_RESET). customSummary goes along with
     * each call.
     */
    public static interface OnViewClickListener {
        int TYPE_FONT_COLOR = 1;
        int TYPE_BACK_COLOR = 2;
        int TYPE_ADD_BACKGROUND = 3;
        int TYPE_RESET = 4;

        void onItemClick(View v, int type, CustomStyle customView);
        void onViewClick(View v, int type, CustomStyle customView);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }
}
