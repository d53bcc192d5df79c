/*
 * Runs a font-management screen with two pages of font lists: Chinese (tab 0, product type 1) and
 * English (tab 1, product type 7). FontPagerAdapter builds one ListView per page when it is first
 * needed, each backed by a FontListAdapter that loadFontList fills from local data, while a
 * DownloadListLoader fetch runs and FontDownloadListener rebuilds the list when it finishes. Each
 * row is a FontItemHolder that reconciles a ThemeItem's download status with the disk, draws it,
 * and on click either applies the font through ConfigChanger or toggles its download through
 * FileDownloadManager. currentTab and the selected Chinese font name and path are shared across
 * these classes, and onResume relies on initView having set viewPager and tabStrip.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.DownloadListLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.core.FileDownloadInfo;
import app.core.FontFileUtil;
import app.core.ThemeItem;

public class ActivityAllFont extends ActivityPluginBase {

    /**
     * Family name written to the reading config when no Chinese font is chosen; it is also the
     * name of the first Chinese row and is skipped when listing local fonts.
     */
    private static final String SYSTEM_DEFAULT_FONT = "\u7cfb\u7edf\u9ed8\u8ba4";
    /**
     * Marker value for the English family meaning the English text uses the Chinese font;
     * getFontFamily(1) returns it when the stored English family is empty or equal to the Chinese
     * one.
     */
    private static final String FOLLOW_CN_FONT = "\u8ddf\u968f\u4e2d\u6587";

    private RelativeLayout rootLayout;

    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;
    /**
     * Visible page index (0 Chinese, 1 English), kept current by tab clicks and page swipes so
     * onResume re-checks the page on screen.
     */
    private int currentTab;
    private FontPagerAdapter pagerAdapter;
    private View headerView;
    /**
     * Set in initView as 10dp in pixels and used as the list divider height, half of it as the
     * list side padding, and as the icon's top and bottom margins.
     */
    private int dividerHeight;
    private ViewStub autoDownloadStub;
    /**
     * Icon path and icon URL of the Chinese font that isCurrentFont last found to be current; the
     * English follow row reuses them for its icon. Empty until a Chinese row matches.
     */
    private String selectedFontPath;
    private String selectedFontName;
    private ConfigChanger configChanger;

    // tag 为数字时按其类型加载字体列表
    private View.OnClickListener fontTypeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An empty tag passes isDigitsOnly but makes Integer.decode throw, which is caught and
            // ignored; decode also reads a leading zero as octal. The value goes to
            // startFontDownload, where 0 means Chinese and any other number means English.
            String tag = v.getTag().toString();
            if (TextUtils.isDigitsOnly(tag)) {
                try {
                    startFontDownload(Integer.decode(tag));
                } catch (NumberFormatException e) {
                }
            }
        }
    };

    @Override
    public void assembleToolbar() {
        setTitleBarTitle(getString(R.string.title_font));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume, creates the two-page adapter, and the pages load their own lists in
        // instantiateItem. On later resumes only the visible tab is re-checked: if the font
        // directory is gone, both families are reset and that tab's list is rebuilt; if only the
        // current font file for its product type is missing, only that tab's family is reset.
        if (pagerAdapter == null) {
            pagerAdapter = new FontPagerAdapter(2);
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            currentTab = 0;
        } else {
            int productType = currentTab == 0 ? 1 : 7;
            int tabIndex = currentTab == 0 ? 0 : 1;
            if (!FILE.isDirExist(PATH.getFontDir())) {
                setDefaultFont(0);
                setDefaultFont(1);
                ArrayList<ThemeItem> fontList = loadFontList(tabIndex);
                showFontList(fontList, tabIndex);
            } else {
                if (!FontFileUtil.isCurrentFontExist(productType)) {
                    // 恢复默认字体并刷新列表
                    setDefaultFont(tabIndex);
                    ArrayList<ThemeItem> fontList = loadFontList(tabIndex);
                    showFontList(fontList, tabIndex);
                }
            }

        }
    }

    @Override
    public void onThemeChanged(boolean isNightTheme) {
        super.onThemeChanged(isNightTheme);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void initView() {
        // Must be computed before the pager builds any pages, because instantiateItem and
        // findItemViews read dividerHeight.
        dividerHeight = Util.dipToPixel(getApplicationContext(), 10);
        setContentView(R.layout.font_manager);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        headerView = findViewById(R.id.rl_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        // 无线网 自动下载弹窗
        if (AutoDownloadHelper.listDownloadTriggered) {
            // 中文字体
            ArrayList<ThemeItem> list_status = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            // Any Chinese-font entry with status 1 sets the flag; the flag is never cleared inside
            // the loops, so one match in either list is enough.
            int m = (list_status == null ? 0 : list_status.size());
            boolean isDownloading = false;
            for (int i = 0; i < m; i++) {
                ThemeItem item = list_status.get(i);
                if (item.downloadInfo.downloadStatus == 1) {
                    isDownloading = true;
                }
            }
            // 英文字体
            list_status = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
            m = (list_status == null ? 0 : list_status.size());
            for (int i = 0; i < m; i++) {
                ThemeItem item = list_status.get(i);
                if (item.downloadInfo.downloadStatus == 1) {
                    isDownloading = true;
                }
            }

            if (isDownloading) {
                // Clearing the trigger makes the banner show once per trigger; later initView
                // calls skip it until AutoDownloadHelper sets the flag again.
                AutoDownloadHelper.listDownloadTriggered = false;
                autoDownloadStub = (ViewStub) findViewById(R.id.font_wifi_auto_download_viewstub);
                autoDownloadStub.inflate();
                // 关闭 按钮
                ImageView colseBotton = ((ImageView) findViewById(R.id.font_wifi_auto_download_colse_botton));
                colseBotton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoDownloadStub.setVisibility(View.GONE);
                    }
                });
            }
        }

        // Created before checkDefaultFonts, which writes the reset families through it.
        configChanger = new ConfigChanger();
        // 检查默认字体是否存在
        checkDefaultFonts();
        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_tab);
        viewPager = (ZYViewPager) findViewById(R.id.fm_view_pager);

        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {

            @Override
            public void onTabClick(int index) {

                // Both tab clicks and swipes update currentTab, so either way of changing pages
                // keeps onResume checking the right list.
                currentTab = index;
                viewPager.setCurrentItem(index);

            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }
        });
        // Cleared here; isCurrentFont fills them again when a current Chinese row is bound.
        selectedFontPath = "";
        selectedFontName = "";
    }

    @Override
    public void onDownloadUpdate(ThemeItem theme) {
        // Only font product types 1 and 7 are handled; other download updates are ignored.
        if (theme != null && theme.type != 1 && theme.type != 7) {
            return;
        }
        // Only rows that currently have a view are searched; a row scrolled off screen picks up
        // its new state in bindFileProperty when it is bound again. Rows are matched by
        // filePathName, and the search stops at the first match, so one row refreshes per update.
        int size = pagerAdapter.getCount();
        for (int i = 0; i < size; i++) {
            ListView lv = pagerAdapter.getListViewAt(i);
            if (lv == null) {
                continue;
            }
            int count = lv.getChildCount();

            for (int j = 0; j < count; j++) {
                View view = lv.getChildAt(j);
                Object tag = view.getTag();
                if (tag != null && tag instanceof FontItemHolder) {
                    FontItemHolder hodler = (FontItemHolder) tag;
                    if (hodler.fileProperty == null) {
                        continue;
                    }
                    if (hodler.fileProperty.downloadInfo.filePathName.equals(theme.downloadInfo.filePathName)) {
                        hodler.refreshProgress();
                        return;
                    }
                }
            }
        }

    }

    /**
     * ListViews are created when a page is first requested and cached in listViews for the
     * adapter's lifetime; destroyItem only detaches them.
     */
    public class FontPagerAdapter extends PagerAdapter {

        private ArrayList<ListView> listViews;
        private int pageCount;

        public FontPagerAdapter(int pageCount) {
            this.pageCount = pageCount;
            // Initial capacity only; the list stays empty until instantiateItem adds pages.
            listViews = new ArrayList<ListView>(pageCount);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page but keeps it cached, so instantiateItem can attach the same
            // ListView, with its adapter and items, again.
            if (position < listViews.size())
                container.removeView(listViews.get(position));
        }

        public FontListAdapter getListAdapter(int index) {
            // Any index other than 0 maps to page 1, so both tab indexes and applyFontFamily types
            // can be passed. It returns null until that page's ListView exists, and it reads the
            // adapter from the view tag set in instantiateItem.
            int position = (index == 0) ? 0 : 1;
            if (position < listViews.size())
                return (FontListAdapter) listViews.get(position).getTag();
            return null;
        }

        public ListView getListViewAt(int position) {
            if (position < listViews.size())
                return listViews.get(position);
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.font_cn);
                    break;
                case 1:
                    title = getResources().getString(R.string.font_en);
                    break;
            }
            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each pass builds and configures one ListView and appends it; the loop stops once
            // listViews has an entry for position, and later calls for the same position skip it
            // and reuse the cached view.
            while (position >= listViews.size()) {
                ListView lv = new ListView(ActivityAllFont.this);
                final int padding = dividerHeight / 2;
                lv.setPadding(padding, 0, padding, 0);
                listViews.add(lv);

                // A transparent divider and selector leave only the dividerHeight gap between rows
                // and no press highlight.
                lv.setDivider(new ColorDrawable(0));
                lv.setDividerHeight(dividerHeight);
                lv.setVerticalScrollBarEnabled(false);
                lv.setHorizontalScrollBarEnabled(false);
                lv.setScrollingCacheEnabled(false);
                lv.setSelector(new ColorDrawable(0));
                lv.setFadingEdgeLength(0);
                lv.setScrollbarFadingEnabled(false);
                int tabIndex = position == 0 ? 0 : 1;
                FontListAdapter adapter = new FontListAdapter(tabIndex);
                lv.setAdapter(adapter);
                // Storing the adapter as the view tag lets getListAdapter reach it from the
                // ListView.
                lv.setTag(adapter);
                ArrayList<ThemeItem> list = loadFontList(position);
                showFontList(list, position);
                // Shows the progress dialog and starts a network fetch of this tab's list;
                // FontDownloadListener reloads the page when it gets state 5.
                startFontDownload(position);
            }
            ListView lv = listViews.get(position);
            container.addView(lv);

            return lv;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * One holder per row view, stored as that view's tag; FontListAdapter sets tabIndex before
     * each bind because the current-font check and the icon choice depend on it.
     */
    public class FontItemHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private UIDownloadStatuTextView statusView;
        private ThemeItem fileProperty;
        public int tabIndex;

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked in order: type 4096 rows (the default or follow row, and local fonts
                // missing from the download list) are applied by name; status 5 does nothing;
                // status 4 applies the file unless it is already current; any other status starts
                // or toggles the download once there is a network and a font directory.
                if (fileProperty == null)
                    return;


                if (fileProperty.type == 4096) {
                        applyFontFamily(fileProperty.name, tabIndex);
                        return;
                }

                if (fileProperty.downloadInfo.downloadStatus == 5) {
                    return;
                }

                String filePath = fileProperty.downloadInfo.filePathName;

                if (fileProperty.downloadInfo.downloadStatus == 4) {
                    if (!isCurrentFont(fileProperty, tabIndex)) {
                        applyDownloadedFont(filePath, tabIndex);
                    }
                    return;
                }

                int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());
                // -1 is the value treated as no network, which is reported with a toast.
                if (netType == -1) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }

                // The directory is created on demand and its existence is checked again, so a
                // failed create shows a toast instead of starting a download.
                FILE.createDir(PATH.getFontDir());
                if (FILE.isDirExist(PATH.getFontDir())) {
                    FileDownloadManager.getInstance().changeStatus(filePath);
                } else {
                    APP.showToast(getString(R.string.create_folder_fail));
                }
            }
        };

        /**
         * 判断字体是否已安装并应用
         * @param theme
         * @param tabIndex: 0.中文 1.英文
         * @return
         */
        private boolean isCurrentFont(ThemeItem theme, int tabIndex) {
            // Compares the stored family for the tab with the row's resolved font name; an empty
            // value on either side gives false. As a side effect, a Chinese match records the
            // row's icon URL and file path for the English follow row.
            String currentFont = getFontFamily(tabIndex);
            String saveFontName = resolveFontName(theme);
            if (TextUtils.isEmpty(saveFontName) || TextUtils.isEmpty(currentFont)) {
                return false;
            }
            boolean b = saveFontName.equals(currentFont);
            if (b && tabIndex == 0) {
                selectedFontName = theme.iconUrl;
                selectedFontPath = theme.getFilePath();
            }
            return b;
        }

        /**
         * Rows with no file on disk use their display name, which matches type 4096 rows whose
         * name is the family. Otherwise FontManager looks the family name up by path, and the
         * result is cached in theme.introduce so later binds skip the lookup.
         */
        private String resolveFontName(ThemeItem theme) {
            if (TextUtils.isEmpty(theme.downloadInfo.filePathName) || !FILE.isExist(theme.downloadInfo.filePathName)) {
                return theme.name;
            }
            if (TextUtils.isEmpty(theme.introduce)) {
                theme.introduce = FontManager.getInstance().findFontPath(theme.downloadInfo.filePathName);
            }
            return theme.introduce;
        }

        /**
         * Reconciles the stored download status with the files on disk before drawing. A null item
         * only clears fileProperty, so clicks are ignored and the row's views keep their old
         * content.
         */
        private void bindFileProperty(ThemeItem fileProperty) {
            this.fileProperty = fileProperty;
            if (fileProperty == null) {
                return;
            }
            double progress = 0;
            sizeView.setVisibility(View.VISIBLE);
            if (this.fileProperty.type == 1 || this.fileProperty.type == 7) {
                boolean isFileExist = FILE.isExist(this.fileProperty.downloadInfo.filePathName);
                int tempStatus = this.fileProperty.downloadInfo.downloadStatus;
                // For status 4 with the file gone, status becomes -1. Status 5 shows progress 100.
                // For any other status, an existing final file promotes the row to 4 with progress
                // 1. Otherwise progress comes from the sizes if the temp file exists, and stays 0
                // if not. Types other than 1 and 7, such as 4096, keep progress 0.
                switch (tempStatus) {
                    case 4:
                        if (!isFileExist) {
                            this.fileProperty.downloadInfo.downloadStatus = -1;
                        }
                        break;
                    case 5:
                        progress = 100;
                        break;
                    default:
                        if (isFileExist) {
                            progress = 1;
                            this.fileProperty.downloadInfo.downloadStatus = 4;
                        } else {
                            if (FILE.isExist(this.fileProperty.downloadInfo.tmpFilePath)) {
                                progress = FileDownloadInfo.calculateProgress(this.fileProperty.downloadInfo.fileTotalSize, this.fileProperty.downloadInfo.downloadedSize);
                            }
                        }
                        break;
                }
            }

            updateViews(progress);
        }

        /**
         * Runs on every getView, recycled rows included, so the click listeners, icon size and
         * margins are applied again each time.
         */
        private void findItemViews(View parentView) {
            iconView = (ImageView) parentView.findViewById(R.id.download_item_Icon);
            nameView = (TextView) parentView.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) parentView.findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) parentView.findViewById(R.id.download_item_Size);
            // The default typeface bitmap is loaded only so the icon view can take its width and
            // height.
            Bitmap bm = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.typeface_default);

            iconView.getLayoutParams().width = bm.getWidth();
            iconView.getLayoutParams().height = bm.getHeight();
            statusView.setOnClickListener(clickListener);
            parentView.setOnClickListener(clickListener);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            params.bottomMargin = dividerHeight;
            params.topMargin = dividerHeight;

            // 小点
            View point_layout = parentView.findViewById(R.id.download_point_layout);
            // The dot marker that the shared row layout includes is always hidden on this screen.
            point_layout.setVisibility(View.GONE);
        }

        /**
         * Called from onDownloadUpdate. Progress is recomputed from the total and downloaded
         * sizes; a row at -1 that already has progress is moved to status 1, and the new status is
         * written back to the item.
         */
        private void refreshProgress() {
            int status = fileProperty.downloadInfo.downloadStatus;

            double progress = FileDownloadInfo.calculateProgress(fileProperty.downloadInfo.fileTotalSize, fileProperty.downloadInfo.downloadedSize);

            if (status == 5) {
                progress = 100;
            } else if (status == -1 && progress > 0) {
                // 已有下载进度，更新下载状态
                status = 1;
                fileProperty.downloadInfo.downloadStatus = status;
            }

            statusView.setDownloadState(status, progress, isCurrentFont(fileProperty, tabIndex));

        }

        /**
         * Reads the family name from the font file and registers it under the tab type before
         * applying it. If reading throws or returns an empty name, the system-default name is
         * applied instead, so the click still switches the font.
         */
        private void applyDownloadedFont(String fontPath, int type) {
            FontNameReader reader = new FontNameReader();
            String fontName = "";
            try {
                fontName = reader.getFontNameFromPath(fontPath);
                FontManager.getInstance().addFontToType(fontName, fontPath, type);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (TextUtils.isEmpty(fontName)) {
                fontName = SYSTEM_DEFAULT_FONT;
            }
            applyFontFamily(fontName, type);
        }

        /**
         * Sets the name, the size (hidden when showSize is empty) and the status, then chooses a
         * bundled icon: the Chinese tab picks by font name; the English follow row mirrors the
         * current Chinese family; other English rows pick by name. Last, it requests the
         * downloaded icon.
         */
        private void updateViews(double progress) {
            nameView.setText(fileProperty.name);

            if (!TextUtils.isEmpty(fileProperty.showSize)) {
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(fileProperty.showSize);
            } else {
                sizeView.setVisibility(View.GONE);
            }

            statusView.setDownloadState(fileProperty.downloadInfo.downloadStatus, progress, isCurrentFont(fileProperty, tabIndex));

            // 字体默认图标
            int defaultImgId;
            if (tabIndex == 0) {
                if (SYSTEM_DEFAULT_FONT.equals(fileProperty.name)) {
                    defaultImgId = R.drawable.typeface_default;
                } else if ("方正悠黑".equals(fileProperty.name)) {
                    defaultImgId = R.drawable.typeface_font_youhei;
                } else {
                    defaultImgId = R.drawable.typeface_other_icon;
                }
            } else {
                if (FOLLOW_CN_FONT.equals(fileProperty.name)) {
                    String fontFamily = getFontFamily(0);
                    if ("方正悠黑".equals(fontFamily)) {
                        defaultImgId = R.drawable.typeface_font_youhei;
                    } else if (SYSTEM_DEFAULT_FONT.equals(fontFamily)) {
                        defaultImgId = R.drawable.typeface_default;
                    } else {
                        defaultImgId = R.drawable.typeface_default_en;
                    }
                } else {
                    if ("Noto Serif".equals(fileProperty.name)) {
                        defaultImgId = R.drawable.typeface_font_notoserif;
                    } else {
                        defaultImgId = R.drawable.typeface_default_en;
                    }
                }
            }
            iconView.setBackgroundResource(defaultImgId);
            // Setting the icon both as background and as image keeps the bundled icon behind a
            // bitmap that loads later and might not fill the view.
            iconView.setImageResource(defaultImgId);

            // 下载的图标
            boolean isFollowCnFont = FOLLOW_CN_FONT.equals(fileProperty.name);
            if (isFollowCnFont) {
                // The follow row borrows the icon URL and path that isCurrentFont recorded while
                // binding the current Chinese row, so it stays blank until such a row has been
                // bound.
                fileProperty.iconUrl = selectedFontName;
            }
            final String iconPath = FileDownloadConfig.getDownloadFullIconPath(isFollowCnFont ? selectedFontPath:fileProperty.getFilePath());
            // The tag records which icon this view expects; a response is drawn only if its cache
            // key equals both the requested path and the current tag, so a recycled row never
            // shows an icon requested for an earlier item. On errors the bundled icon stays.
            iconView.setTag(iconPath);
            VolleyLoader.getInstance().get(fileProperty.iconUrl, iconPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley arg0) {
                }

                @Override
                public void onResponse(ImageContainer container, boolean isFromCache) {
                    String v = (String) iconView.getTag();
                    if (!BitmapUtil.isBitmapInvalid(container.mBitmap) && container.mCacheKey.equals(iconPath) && v.equals(container.mCacheKey)) {
                        iconView.setImageBitmap(container.mBitmap);
                        iconView.postInvalidate();
                    }
                }
            });

        }
    }

    /**
     * Holds one tab's items, which setItems replaces as a whole; getCount reports 0 while the list
     * is null.
     */
    public class FontListAdapter extends BaseAdapter {

        private ArrayList<ThemeItem> items;
        private int tabIndex;

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void setItems(ArrayList<ThemeItem> list) {
            this.items = list;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FontItemHolder holder = null;

            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new FontItemHolder();
            } else {
                holder = (FontItemHolder) convertView.getTag();
            }
            // Runs before the views are bound, because isCurrentFont and the icon choice read
            // tabIndex.
            holder.tabIndex = this.tabIndex;
            convertView.setTag(holder);
            holder.findItemViews(convertView);
            // items is non-null here, since getView is reached only when getCount reported rows.
            holder.bindFileProperty(items.get(position));

            return convertView;
        }

        private FontListAdapter(int tabIndex) {
            this.tabIndex = tabIndex;
        }
    }

    public class FontDownloadListener implements DownloadListLoader.OnLoadListener {

        /**
         * Tab index (0 or 1), not a product type; it is passed to loadFontList and showFontList.
         */
        private int downloadType;

        private FontDownloadListener(int downloadType) {
            this.downloadType = downloadType;
        }

        @Override
        public void onLoaded(int state, ArrayList<ThemeItem> list) {

            // The list from the callback is not used: state 5 rebuilds the tab from
            // FileDownloadManager data, records the KEY_FONT_LIST flag and hides the dialog; state
            // 0 only hides the dialog; other states leave it open.
            switch (state) {
                case 5:
                    showFontList(loadFontList(downloadType), downloadType);
                    SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
                    APP.hideProgressDialog();
                    break;
                case 0:
                    APP.hideProgressDialog();
                    break;
            }

        }

    }

    /**
     * 切换字体
     * @param familyName
     * @param type
     */
    private void applyFontFamily(String familyName, int type) {

        // An empty name is ignored. For the English tab, the follow marker is resolved to the
        // Chinese family before saving. The English-follow check must run before the Chinese
        // family changes: afterwards the stored English value would no longer equal the Chinese
        // one and would stop reading as follow, so both families are written together. The Chinese
        // tab also refreshes the English tab, whose follow row takes its icon and state from the
        // Chinese font.
        if (TextUtils.isEmpty(familyName)) {
            return;
        }
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        if (type == 1 && familyName.equals(FOLLOW_CN_FONT)) {
            familyName = getFontFamily(0);
        }
        if (type == 0 && FOLLOW_CN_FONT.equals(getFontFamily(1))) {
            // 英文字体跟随中文时一并切换
            configChanger.fontFamilyTo(familyName, 1);
        }
        configChanger.fontFamilyTo(familyName, type);
        // 刷新界面
        FontListAdapter adapter = pagerAdapter.getListAdapter(type);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // tab 中文字体 刷新
        if (type == 0) {
            // 刷新 英文
            adapter = pagerAdapter.getListAdapter(1);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private ArrayMap<String, String> invertFontMap(int type) {
        // Turns FontManager's family-to-path map into path-to-family for lookups by file. If two
        // families share a path, the one iterated last wins. Returns an empty map rather than null
        // when there are no fonts.
        ArrayMap<String, String> fontMap = FontManager.getInstance().getFontMap(type);
        ArrayMap<String, String> fontPathMap = new ArrayMap<>();
        if (fontMap == null || fontMap.isEmpty()) {
            return fontPathMap;
        }
        for (Map.Entry<String, String> entry : fontMap.entrySet()) {
            String fontPath = entry.getValue();
            String fontName = entry.getKey();
            fontPathMap.put(fontPath, fontName);
        }
        return fontPathMap;
    }

    /**
     * 获取字体family
     * @param fontType
     * @return
     */
    private String getFontFamily(int fontType) {
        // For the Chinese tab, an empty stored family reads as the system default. For the English
        // tab, an empty family or one equal to the Chinese family reads as follow. Example:
        // Chinese A with English A gives follow, while English B gives B.
        String fontFamily;
        if (fontType == 0) {
            fontFamily = ConfigMgr.getInstance().getReadConfig().mFontFamily;
            if (TextUtils.isEmpty(fontFamily)) {
                // 不存在 默认字体
                fontFamily = SYSTEM_DEFAULT_FONT;
            }
        } else {
            fontFamily = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
            if (TextUtils.isEmpty(fontFamily) || fontFamily.equals(getFontFamily(0))) {
                // 跟随 中文
                fontFamily = FOLLOW_CN_FONT;
            }
        }
        return fontFamily;
    }

    /**
     * 加载字体列表
     * @param tabIndex
     */
    private ArrayList<ThemeItem> loadFontList(int tabIndex) {
        // Builds a tab's rows: it makes sure the font directory exists (resetting both families if
        // it had to be created), fetches this product type's entries, marks locally installed
        // ones, drops blocked ones, removes duplicates by fileName, appends local fonts missing
        // from that list, and puts the default or follow row first.
        int productType;

        if (tabIndex == 0) {
            productType = 1;
        } else {
            productType = 7;
        }

        if (!FILE.isDirExist(PATH.getFontDir())) {
            FILE.createDir(PATH.getFontDir());
            configChanger.fontFamilyTo(SYSTEM_DEFAULT_FONT, 0);
            configChanger.fontFamilyTo(FOLLOW_CN_FONT, 1);
        }

        ArrayList<ThemeItem> list = FileDownloadManager.getInstance().getFilePropertys(productType);
        // Map<filePath,fontName>
        ArrayMap<String, String> downloadFontMap = invertFontMap(tabIndex);
        ArrayList<ThemeItem> list_status = new ArrayList<ThemeItem>();
        ArrayList<ThemeItem> list_all = new ArrayList<ThemeItem>();

        Map<String, ThemeItem> map = new LinkedHashMap<String, ThemeItem>();
        int m = (list == null ? 0 : list.size());
        if (m > 0) {
            for (int i = 0; i < m; i++) {
                boolean isAllow = true;
                ThemeItem t = list.get(i);
                // A matched path is removed from the local map, so what is left there afterwards
                // are only fonts that the download list lacks.
                if (downloadFontMap != null && !downloadFontMap.isEmpty() && downloadFontMap.containsKey(t.downloadInfo.filePathName)) {
                    // 本地下载过
                    t.downloadInfo.downloadStatus = 4;
                    downloadFontMap.remove(t.downloadInfo.filePathName);
                }
                if (t.downloadInfo != null && t.downloadInfo.filePathName != null) {
                    File file = new File(t.downloadInfo.filePathName);
                    // Evaluated as market-dir path OR (exists AND unreadable); such entries are
                    // left out and their download task is removed.
                    if (file.getAbsolutePath().startsWith(PATH.getMarketDir()) || file.exists() && !file.canRead()) {
                        FileDownloadManager.getInstance().removeTask(t.downloadInfo.filePathName);
                        isAllow = false;
                    }
                }
                if (isAllow) {
                    if (map.containsKey(t.fileName)) {
                        // 数据有重复
                        ThemeItem temp = map.get(t.fileName);
                        // For a duplicate fileName, an earlier entry without download info is
                        // replaced; otherwise a later one wins only if its path is under the
                        // storage directory. The LinkedHashMap keeps the first entry's position on
                        // replacement, for example [x, y, x'] gives [x', y] when x' is under
                        // storage.
                        if (temp == null || temp.downloadInfo == null) {
                            // 已有项无下载信息，替换
                            map.put(t.fileName, t);
                        } else {
                            // 位于存储目录下的优先
                            if (t.downloadInfo.filePathName.startsWith(SDCARD.getStorageDir())) {
                                map.put(t.fileName, t);
                            }
                        }
                    } else {
                        map.put(t.fileName, t);
                    }
                }
            }
            Set<String> set = map.keySet();
            for (String key : set) {
                list_status.add(map.get(key));
            }
        }
        if (!list_status.isEmpty()) {
            list_all.addAll(list_status);
        }
        if (downloadFontMap != null && !downloadFontMap.isEmpty()) {
            // 有在本地，但不在字体配置文件中的字体
            for (Map.Entry<String, String> entry : downloadFontMap.entrySet()) {
                String fontName = entry.getValue();
                String filePath = entry.getKey();
                if (SYSTEM_DEFAULT_FONT.equals(fontName)) {
                    // 系统默认，不显示
                    continue;
                }
                // Local fonts outside the download list become type 4096 rows marked status 4,
                // whose clicks apply them by font name.
                ThemeItem theme = new ThemeItem(4096, filePath, "", "", "", "", 0, fontName, false);
                theme.downloadInfo.downloadStatus = 4;
                list_all.add(theme);
            }
        }
        String fontName = SYSTEM_DEFAULT_FONT;//系统默认字体
        if (tabIndex != 0) {
            fontName = FOLLOW_CN_FONT;
        }
        // Index 0 is always the system-default row on the Chinese tab and the follow row on the
        // English tab.
        ThemeItem sys_font = new ThemeItem(4096, "", "", "", "", "", 0, fontName, false);
        sys_font.downloadInfo.downloadStatus = 4;
        list_all.add(0, sys_font);
        return list_all;
    }

    /**
     * 加载字体下载列表
     * @param type
     */
    private void startFontDownload(int type) {
        // Type 0 maps to the Chinese tab and product 1; any other value maps to the English tab
        // and product 7.
        int tabIndex = (type == 0) ? 0 : 1;
        int productType = (type == 0) ? 1 : 7;

        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressDialogListener() {

            @Override
            public void onCancel(Object object) {
                // Cancelling the dialog cancels whatever downloadTask holds then; each call
                // replaces it, so only the latest request is cancelled.
                if (downloadTask != null) {
                    downloadTask.cancelRequest();
                }
            }
        }, null);
        FontDownloadListener listenr = new FontDownloadListener(tabIndex);
        downloadTask = new DownloadListLoader(listenr);
        downloadTask.loadDownloadList(productType);
    }

    private void showFontList(final ArrayList<ThemeItem> list, final int tabIndex) {
        // The adapter is updated through runOnUiThread whatever thread the caller is on. If the
        // tab's page has not been built yet, the list is dropped.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FontListAdapter adapter = (FontListAdapter) pagerAdapter.getListAdapter(tabIndex);
                if (adapter != null) {
                    adapter.setItems(list);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 检查默认字体是否存在
     */
    private void checkDefaultFonts() {
        // Without a font directory, both families are reset. Otherwise each family is reset when
        // FontManager's map lacks it or its file no longer exists: Chinese goes to the system
        // default and English to follow.
        if (!FILE.isDirExist(PATH.getFontDir())) {
            configChanger.fontFamilyTo(SYSTEM_DEFAULT_FONT, 0);
            configChanger.fontFamilyTo(FOLLOW_CN_FONT, 1);
        } else {
            SimpleArrayMap<String, String> cnFonts = FontManager.getInstance().getFontMap(0);
            // 中文字体
            String familyName = getFontFamily(0);
            if (cnFonts == null || !cnFonts.containsKey(familyName) || !FILE.isExist(cnFonts.get(familyName))) {
                configChanger.fontFamilyTo(SYSTEM_DEFAULT_FONT, 0);
            }
            // 英文字体
            SimpleArrayMap<String, String> enFonts = FontManager.getInstance().getFontMap(1);
            familyName = getFontFamily(1);
            if (enFonts == null || !enFonts.containsKey(familyName) || !FILE.isExist(enFonts.get(familyName))) {
                configChanger.fontFamilyTo(FOLLOW_CN_FONT, 1);
            }
        }
    }

    /**
     * 恢复默认字体
     * @param type
     */
    private void setDefaultFont(int type) {
        // 0 resets the Chinese family to the system default; any other value sets the English
        // family to follow.
        if (type == 0) {
            // 选中默认字体
            configChanger.fontFamilyTo(SYSTEM_DEFAULT_FONT, 0);
        } else {
            configChanger.fontFamilyTo(FOLLOW_CN_FONT, 1);
        }
    }
}
