/*
 * Shows the list of downloadable plugins and, for each row, an icon, a name and a download or
 * install state, and starts, resumes, updates or installs a plugin when the row is tapped.
 * onCreate adds a top spacer, then loadPluginList picks the plugin list from the Intent or
 * SlideConfigManager, builds the adapter and queues background downloads for the paths in
 * downloadUrls. Each row's PluginItemHolder reads its ThemeItem from FileDownloadManager by
 * download path and turns the stored status into a display state through updateStatusView and
 * resolveStatus. Tapping a row leads to checkNetworkAndDownload and then startOrStopDownload, with
 * a non-Wi-Fi confirmation that the static noWifiConfirmed map remembers per file name. Base-class
 * callbacks such as onDownloadUpdate and onCancelDownload refresh the matching visible row or the
 * whole list.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;

import slide.PluginItem;
import slide.Slide;
import slide.SlideLine;

import app.core.FileDownloadInfo;
import app.core.PdfUpdateHelper;
import app.core.RetryState;
import app.core.SlideConfigManager;
import app.core.ThemeItem;

/**
 * The adapter and holder are inner classes so they can reach this activity's mainList,
 * displayDensity, handler and helper methods.
 */
public class ActivityPluginMain extends ActivityPluginBase {

    /**
     * Created only in loadPluginList, and only when a Slide is found. Otherwise it stays null,
     * which is why onResume checks it before notifying.
     */
    private PluginListAdapter adapter;
    /**
     * Keyed by plugin file name. A true value means the user accepted downloading that plugin off
     * Wi-Fi. The map is created lazily in checkNetworkAndDownload and, being static, lasts while
     * the class stays loaded, not just for one activity instance.
     */
    private static ArrayMap<String, Boolean> noWifiConfirmed;

    /**
     * Preference keys under which SPHelperTemp stores, as a float, the last plugin version saved
     * by savePluginVersion. resolveStatus reads them back to decide whether to show the update
     * point.
     */
    public final static String DICT2_VERSION_KEY = "dict2_plug_version";
    public final static String TTS_VERSION_KEY = "tts_plug_version";
    public final static String PDF_VERSION_KEY = "pdf_new_plug_version";


    // ======================================================================
    // PluginListAdapter — 插件列表数据适配器
    // ======================================================================

    public class PluginListAdapter extends BaseAdapter {
        /**
         * Rows in display order. A null list is treated as an empty list by getCount and getItem.
         */
        private ArrayList<PluginItem> slideRows;

        private void setSlideRows(ArrayList<PluginItem> rows) {
            slideRows = rows;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, so the ListView draws nothing before setSlideRows is
            // called.
            return slideRows == null ? 0 : slideRows.size();
        }

        @Override
        public Object getItem(int position) {
            return slideRows == null ? null : slideRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable when the row list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PluginItemHolder holder;
            if (convertView == null) {
                // The view is inflated without a parent, so layout params from the item layout's
                // root are not applied against the ListView.
                convertView = View.inflate(
                        getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new PluginItemHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PluginItemHolder) convertView.getTag();
            }

            PluginItem info = (PluginItem) getItem(position);
            // Rebinding a recycled holder replaces its slideRow and downloadPath, so its listeners
            // act on the new row from then on.
            holder.bindRow(info);

            // 最后一项不显示分割线
            if (position == slideRows.size() - 1) {
                convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    // ======================================================================
    // PluginItemHolder — 插件列表项 ViewHolder
    //
    // 职责：持有单个插件列表项的所有 UI 引用，管理该项的下载/安装状态展示。
    // ======================================================================

    public class PluginItemHolder {

        /**
         * The row this holder currently shows. bindRow keeps the previous value when it is given
         * null.
         */
        private PluginItem slideRow;
        /**
         * Full local download path derived from slideRow.name. It serves as the key for every
         * FileDownloadManager lookup and for matching rows in onDownloadUpdate.
         */
        private String downloadPath;

        private ImageView iconView;
        private TextView nameText;
        private UIDownloadStatuTextView statusText;
        private UIPointFrameLayout pointLayout;

        /**
         * 绑定 View 引用并设置点击/长按监听。
         */
        private void bindViews(View itemView) {
            iconView = (ImageView) itemView.findViewById(R.id.download_item_Icon);
            nameText = (TextView) itemView.findViewById(R.id.download_item_Name);
            statusText = (UIDownloadStatuTextView) itemView.findViewById(R.id.tv_download_item_Status);
            pointLayout = (UIPointFrameLayout) itemView.findViewById(R.id.download_point_layout);

            // The status text and the whole row share one click listener, so tapping either one
            // runs the same download, install or update decision.
            statusText.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        /**
         * 绑定数据 — 设置图标、标题、图片加载、下载状态。
         */
        private void bindRow(PluginItem row) {
            // With a null row, the previously bound slideRow and downloadPath are kept and used
            // for the rest of the binding.
            if (row != null) {
                slideRow = row;
                downloadPath = FileDownloadConfig.getDownloadFullPath(slideRow.name);
            }

            // 默认图标
            int iconRes = R.drawable.module_lack;
            // Names are compared case-insensitively, and any other plugin gets module_lack. The
            // drawable is set as the background so it shows until a network bitmap is drawn over
            // it.
            if (slideRow.name.equalsIgnoreCase("pluginwebdiff_k12pdf")) {
                iconRes = R.drawable.module_pdf;
            } else if (slideRow.name.equalsIgnoreCase("plugin_tts")) {
                iconRes = R.drawable.module_tts;
            } else if (slideRow.name.equalsIgnoreCase("plugin_dict2")) {
                iconRes = R.drawable.module_dict;
            } else if (slideRow.name.equalsIgnoreCase("plugin_office")) {
                iconRes = R.drawable.module_office;
            }
            // Clears any bitmap left from the row this recycled view showed before.
            iconView.setImageBitmap(null);
            iconView.setBackgroundResource(iconRes);
            nameText.setText(slideRow.showName);

            // 从网络加载图标
            VolleyLoader.getInstance().get(
                    slideRow.iconUrl, FileDownloadConfig.getDownloadFullIconByUrlPath(slideRow.iconUrl),
                    new ImageListener() {
                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // Drops recycled bitmaps and stale responses. If the holder was
                            // rebound to another row while loading, the response's cache key no
                            // longer equals the current row's icon path and the bitmap is ignored.
                            if (BitmapUtil.isRecycled(response.mBitmap)
                                    || !response.mCacheKey.equals(FileDownloadConfig.getDownloadFullIconByUrlPath(slideRow.iconUrl))) {
                                return;
                            }
                            // Bitmap density is set to 240 times displayDensity. For example, a
                            // displayDensity of 2.0 gives 480, which changes how the bitmap is
                            // scaled when drawn.
                            response.mBitmap.setDensity((int) (240.0f * displayDensity));
                            iconView.setImageBitmap(response.mBitmap);
                            iconView.postInvalidate();
                        }

                        // On a load error the built-in background icon stays visible.
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                        }
                    });

            // 查询并显示当前下载状态
            updateStatusView(FileDownloadManager.getInstance().getProperty(downloadPath));
        }

        /**
         * 刷新当前项的下载状态显示。
         * 供 Activity 级生命周期方法从外层调用。
         */
        private void reloadStatus() {
            // Looks the property up again each time, so it reflects whatever FileDownloadManager
            // currently holds for this path.
            ThemeItem file = FileDownloadManager.getInstance().getProperty(downloadPath);
            updateStatusView(file);
        }

        /**
         * 保存插件版本号到 SPHelperTemp。
         */
        private void savePluginVersion(String fileName, double version) {
            // Only the pdf, dict2 and tts plugins have a key, and other names are ignored. The
            // double is narrowed to float, so for example 1.2 is stored as the nearest float
            // value.
            if ("pluginwebdiff_k12pdf".equalsIgnoreCase(fileName)) {
                SPHelperTemp.getInstance().seFloat(PDF_VERSION_KEY, (float) version);
            } else if ("plugin_dict2".equalsIgnoreCase(fileName)) {
                SPHelperTemp.getInstance().seFloat(DICT2_VERSION_KEY, (float) version);
            } else if ("plugin_tts".equalsIgnoreCase(fileName)) {
                SPHelperTemp.getInstance().seFloat(TTS_VERSION_KEY, (float) version);
            }
        }

        /**
         * 创建插件目录。
         */
        private boolean ensurePluginDir(String fileName) {
            // An empty name returns false without touching the file system.
            if (TextUtils.isEmpty(fileName)) {
                return false;
            }
            String dir = PluginUtil.getPlugDir(fileName);
            // The result of createDir is not checked. Success is judged by whether the directory
            // exists afterwards, so a directory that already exists also returns true.
            FILE.createDir(dir);
            return FILE.isDirExist(dir);
        }

        /**
         * 状态不为 4 时置为 4 并重新加入下载管理器。
         */
        private void markDownloading(ThemeItem file) {
            // A null file is ignored. The file is re-added to the manager only when its status
            // actually changes to 4, so repeated calls do not add it again.
            if (file != null) {
                FileDownloadInfo downloadInfo = file.downloadInfo;
                if (downloadInfo.downloadStatus != 4) {
                    downloadInfo.downloadStatus = 4;
                    FileDownloadManager.getInstance().add(file);
                }
            }
        }

        /**
         * 根据下载信息判定实际显示状态。
         */
        private int resolveStatus(ThemeItem file) {
            // -1.0 is used when the row has no version or the version is not numeric. For example,
            // "2.5" gives 2.5 and "abc" gives -1.0.
            double remoteVersion = -1.0;
            try {
                if (!TextUtils.isEmpty(slideRow.version)) {
                    remoteVersion = Double.parseDouble(slideRow.version);
                }
            } catch (NumberFormatException ignored) {
            }

            // A missing property or one that fails verify is shown as state 0.
            if (file == null || !file.verify()) {
                return 0;
            }

            // A file name PluginFactory cannot map to a plugin is shown as state 0.
            AbsPlugin plugin = PluginFactory.createPlugin(file.fileName);
            if (plugin == null) {
                return 0;
            }

            // 检查是否有新版本可用
            if (plugin.hasUpdate(remoteVersion)) {
                // An available update forces the stored status to 4 before the install and
                // red-point checks below.
                markDownloading(file);
                // An install already running for this plugin is shown as state 5, and the point is
                // left cleared.
                if (PluginInstaller.getInstance().isInstalling(plugin)) {
                    return 5;
                }

                // 检查缓存中保存的旧版本号
                float cachedVersion = 0.0f;
                // Only the pdf, dict2 and tts plugins have a cached version; any other plugin
                // compares from 0.0f.
                if (file.fileName.equalsIgnoreCase("pluginwebdiff_k12pdf")) {
                    cachedVersion = SPHelperTemp.getInstance().getFloat(PDF_VERSION_KEY, 0.0f);
                } else if (file.fileName.equalsIgnoreCase("plugin_dict2")) {
                    cachedVersion = SPHelperTemp.getInstance().getFloat(DICT2_VERSION_KEY, 0.0f);
                } else if (file.fileName.equalsIgnoreCase("plugin_tts")) {
                    cachedVersion = SPHelperTemp.getInstance().getFloat(TTS_VERSION_KEY, 0.0f);
                }

                // mState 0 shows the point, -1 hides it. Example: cached 1.0 and remote 1.2 give
                // 0, and for the pdf plugin PdfUpdateHelper is flagged. After a later update click
                // saves 1.2 through savePluginVersion, the same comparison gives -1.
                RetryState signPoint = new RetryState();
                // Both sides are compared as floats, matching how savePluginVersion stored the
                // cached value.
                if (cachedVersion < (float) remoteVersion) {
                    // 有新版本，缓存版本低于远程版本
                    signPoint.mState = 0;
                    pointLayout.setPoint(signPoint);
                    if ("pluginwebdiff_k12pdf".equalsIgnoreCase(slideRow.name)) {
                        PdfUpdateHelper.setPdfNeedUpdate(true);
                    }
                } else {
                    signPoint.mState = -1;
                    pointLayout.setPoint(signPoint);
                }
                // Any update case that is not currently installing is shown as state 7.
                return 7;
            }

            // 无更新
            if ("pluginwebdiff_k12pdf".equalsIgnoreCase(slideRow.name)) {
                // Without an update, the pdf update flag is cleared so it does not stay set from
                // an earlier check.
                PdfUpdateHelper.setPdfNeedUpdate(false);
            }

            // An installed plugin with no update is stored as status 4 and shown as state 6.
            if (plugin.isInstall(0.0, false)) {
                markDownloading(file);
                return 6;
            }

            // 检查文件是否存在但未安装
            String localPath = FileDownloadConfig.getDownloadFullPath(file.fileName);
            // The file is present but the plugin is not installed. Type 4 plugins wait in state 4
            // until a click installs them, and other types start an asynchronous install and show
            // state 5.
            if (FILE.isExist(localPath)) {
                if (plugin.getType() == 4) {
                    return 4;
                }
                PluginInstaller.getInstance().installAsync(plugin, file);
                return 5;
            }

            // 无本地文件
            file.downloadInfo.clearState();
            // Redraws the row after clearState. The calling updateStatusView then draws the
            // returned 0 with the progress it computed earlier.
            updateStatusView(file);
            return 0;
        }

        /**
         * 根据文件状态更新列表项的下载状态文字和按钮。
         */
        private void updateStatusView(ThemeItem file) {
            // Resets the point first, and resolveStatus may set it again for the update case.
            pointLayout.setPoint(0);
            int state = 0;
            double progress = 0.0;

            // With no registered property, an old-version zip is moved into place and a property
            // is registered when the plugin is already installed or its file exists.
            if (file == null) {
                // 尝试从旧版本迁移
                if (!FILE.isExist(downloadPath) && FILE.isExist(PluginUtil.getOldVersionZipPath(slideRow.name))) {
                    FILE.rename(PluginUtil.getOldVersionZipPath(slideRow.name), downloadPath);
                }
                AbsPlugin plugin = PluginFactory.createPlugin(slideRow.name);
                // dict2 is stricter than other plugins. It needs either an install with
                // plugin.meta present in its directory, or a downloaded file larger than 0 bytes.
                if (plugin != null && "plugin_dict2".equals(slideRow.name)) {
                    boolean shouldCreate = false;
                    if (plugin.isInstall(0.0, false)
                            && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) {
                        shouldCreate = true;
                    } else if (FILE.isExist(downloadPath) && FILE.getSize(downloadPath) > 0L) {
                        shouldCreate = true;
                    }
                    if (shouldCreate) {
                        // createProperty registers the item. It is then marked status 4 and added
                        // again with status 4, so the checks below go through resolveStatus.
                        file = createProperty(slideRow);
                        if (file != null) {
                            file.downloadInfo.downloadStatus = 4;
                            FileDownloadManager.getInstance().add(file, 4);
                        }
                    }
                } else if ((plugin != null && plugin.isInstall(0.0, false)) || FILE.isExist(downloadPath)) {
                    file = createProperty(slideRow);
                    if (file != null) {
                        file.downloadInfo.downloadStatus = 4;
                        FileDownloadManager.getInstance().add(file, 4);
                    }
                }
            }

            if (file != null) {
                FileDownloadInfo downloadInfo = file.downloadInfo;
                // Progress is taken from the total and downloaded sizes before the status is
                // resolved, so a resolved state still carries the download progress.
                progress = FileDownloadInfo.calculateProgress(downloadInfo.fileTotalSize, downloadInfo.downloadedSize);
                state = file.downloadInfo.downloadStatus;
                // 状态为 4 或 5 时重新判定
                if (state == 4 || state == 5) {
                    // Only statuses 4 and 5 are resolved again from plugin and file state. Any
                    // other status is drawn as stored.
                    state = resolveStatus(file);
                }
                // 类型 4 的插件已安装时显示为状态 6
                AbsPlugin plugin = PluginFactory.createPlugin(slideRow.name);
                // An installed type 4 plugin is always drawn as state 6, overriding whatever
                // resolveStatus returned.
                if (plugin != null && plugin.getType() == 4
                        && plugin.isInstall(0.0, false)) {
                    state = 6;
                }
            }

            statusText.setDownloadState(state, progress, false);
        }

        // ---- 点击/长按事件监听器 ----

        private View.OnClickListener clickListener = new View.OnClickListener() {
            // The click reads the current property by downloadPath. With none, it starts a first
            // download. Status 5 does nothing, status 4 updates or installs, and any other status
            // starts or toggles the download after network checks.
            @Override
            public void onClick(View v) {
                // 检查词典功能开关
                if (!SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true)
                        && "plugin_dict2".equals(slideRow.name)) {
                    // With the dictionarySwitch preference off, the dict2 row only shows a toast:
                    // the network error text when the net type is -1, otherwise a fixed message.
                    if (-1 == DeviceInfor.getNetType(APP.getAppContext())) {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                    } else {
                        APP.showToast("词典功能暂不可用");
                    }
                    return;
                }

                ThemeItem file = FileDownloadManager.getInstance()
                        .getProperty(downloadPath);
                int state;
                if (file != null) {
                    state = file.downloadInfo.downloadStatus;
                    // 状态 5 → 点击无操作
                    if (state == 5) {
                        // Status 5 clicks are ignored.
                        return;
                    }
                    // 状态 4：已安装则检查更新，未安装则安装
                    if (state == 4) {
                        // Status 4 with no plugin mapped for the file name shows the install
                        // failure toast.
                        AbsPlugin plugin = PluginFactory.createPlugin(file.fileName);
                        if (plugin == null) {
                            APP.showToast(APP.getString(R.string.install_fail_and_update));
                            return;
                        }
                        if (plugin.isInstall(0.0, false)) {
                            // Parsed the same way as in resolveStatus: an empty or non-numeric
                            // version stays -1.0.
                            double ver = -1.0;
                            try {
                                if (!TextUtils.isEmpty(slideRow.version)) {
                                    ver = Double.parseDouble(slideRow.version);
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            if (plugin.hasUpdate(ver)) {
                                // For an update, the current task is cancelled with true, then a
                                // fresh property is built with status 7. It is downloaded with
                                // isUpdateInstall true and this version, so startOrStopDownload
                                // saves the version and clears the point.
                                FileDownloadManager.getInstance().cancel(
                                        downloadPath, true);
                                ThemeItem updateFile = buildProperty(ActivityPluginMain.this, slideRow);
                                updateFile.downloadInfo.downloadStatus = 7;
                                checkAndDownload(ActivityPluginMain.this, updateFile, true, ver, PluginItemHolder.this);
                                return;
                            }
                            // An installed plugin with no update does nothing on click.
                            return;
                        }
                        // 未安装
                        if (plugin.getType() == 4) {
                            // A type 4 plugin that is downloaded but not installed is installed on
                            // click. Other types do nothing here.
                            PluginInstaller.getInstance().installAsync(plugin, file);
                        }
                        return;
                    }
                    // 下载或恢复下载
                    if (-1 == DeviceInfor.getNetType(APP.getAppContext())) {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                    } else if (ensurePluginDir(file.fileName)) {
                        // isUpdateInstall false makes startOrStopDownload call changeStatus on
                        // this row's path, instead of always starting.
                        checkAndDownload(ActivityPluginMain.this, file, false, -1.0, PluginItemHolder.this);
                    } else {
                        APP.showToast(R.string.create_folder_fail);
                    }
                } else {
                    // 首次下载
                    if (-1 == DeviceInfor.getNetType(APP.getAppContext())) {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                        return;
                    }
                    // buildProperty registers a new ThemeItem with FileDownloadManager before the
                    // directory is created.
                    file = buildProperty(ActivityPluginMain.this, slideRow);
                    if (ensurePluginDir(file.fileName)) {
                        // Only dict2 passes its version, so only dict2 has its version saved on a
                        // first download. Other plugins pass -1.0, which startOrStopDownload does
                        // not save.
                        double dictVer = -1.0;
                        if ("plugin_dict2".equals(slideRow.name)) {
                            dictVer = Double.parseDouble(slideRow.version);
                        }
                        checkAndDownload(ActivityPluginMain.this, file, true, dictVer, PluginItemHolder.this);
                    } else {
                        APP.showToast(R.string.create_folder_fail);
                    }
                }
            }
        };

        /**
         * Always consumes the long click. A type 4 plugin that is not installed and has status 4
         * or 0 shows no menu. An installed type 4 plugin is set to status 4 first, and a status 5
         * file never shows the options.
         */
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ThemeItem file = FileDownloadManager.getInstance()
                        .getProperty(downloadPath);
                if (file != null) {
                    AbsPlugin plugin = PluginFactory.createPlugin(slideRow.name);
                    if (plugin != null && plugin.getType() == 4) {
                        if (!plugin.isInstall(0.0, false)) {
                            int state = file.downloadInfo.downloadStatus;
                            if (state == 4 || state == 0) {
                                return true;
                            }
                        }
                        if (plugin.isInstall(0.0, false)) {
                            file.downloadInfo.downloadStatus = 4;
                        }
                    }
                    if (file.downloadInfo.downloadStatus != 5) {
                        showOptions(file);
                    }
                }
                return true;
            }
        };
    }

    // ======================================================================
    // Property 构建
    // ======================================================================

    /**
     * 将 PluginItem 远程信息构建为 ThemeItem 本地文件/下载属性。
     * 同时注册到 FileDownloadManager 并返回其管理的 ThemeItem。
     */
    private ThemeItem createProperty(PluginItem search_result) {
        // The version is parsed first, so a null or non-numeric version ends in the catch and
        // returns null without registering anything. On success, the method returns mFileProperty
        // of the FileDownload given by add, or null when add returns null.
        try {
            double ver = Double.parseDouble(search_result.version);
            // Type 17 is the value that onDeleteItem and onDownloadUpdate filter on to recognize
            // plugin downloads.
            ThemeItem themeItem = new ThemeItem(
                    17,
                    FileDownloadConfig.getDownloadFullPath(search_result.name),
                    0,
                    search_result.url,
                    search_result.iconUrl,
                    search_result.name,
                    "",
                    search_result.applyVersion,
                    search_result.crc,
                    "", ver,
                    search_result.showName, true, null);
            themeItem.crc = search_result.crc;
            FileDownloadManager fdm = FileDownloadManager.getInstance();
            FileDownload fileDownload = fdm.add(themeItem);
            return fileDownload != null ? fileDownload.mFileProperty : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ======================================================================
    // 下载任务分发
    // ======================================================================

    /**
     * 开始或切换下载 — holder 为空时直接开始下载；isUpdateInstall 为真时开始下载，
     * 版本号大于 0 时保存版本并刷新列表；否则切换该项的下载状态。
     *
     * @param file              文件信息
     * @param isUpdateInstall   是否直接开始下载
     * @param currentVersion    版本号，大于 0 时保存
     * @param holder            列表项 ViewHolder（非 null 表示需更新 UI）
     */
    private void startOrStopDownload(ThemeItem file, boolean isUpdateInstall, double currentVersion, PluginItemHolder holder) {
        // A null holder comes from the background queueing in loadPluginList: the download is
        // started by file path with no UI work.
        if (holder == null) {
            FileDownloadManager.getInstance().start(file.getFilePath());
            return;
        }

        // For an update install, the download starts and, for a positive version, the version is
        // saved, the list is refreshed and the point cleared. For example, version 1.2 is stored
        // as a float under the plugin's key.
        if (isUpdateInstall) {
            FileDownloadManager.getInstance().start(file.getFilePath());
            if (currentVersion > 0.0) {
                holder.savePluginVersion(file.fileName, currentVersion);
                adapter.notifyDataSetChanged();
                holder.pointLayout.setPoint(0);
            }
        } else {
            // Uses the holder's downloadPath, not the file's path, as the key for changeStatus.
            FileDownloadManager.getInstance().changeStatus(holder.downloadPath);
        }
    }

    // ======================================================================
    // 网络检查与下载
    // ======================================================================

    /**
     * 网络检查 — 无网络时提示；非 Wi-Fi 且未确认过时弹窗由用户确认后再下载。
     *
     * @param file            文件信息
     * @param isUpdateInstall 传递给 startOrStopDownload 的 isUpdateInstall 参数
     * @param currentVersion  版本号，-1.0 表示不保存
     * @param holder          列表项 ViewHolder
     */
    private void checkNetworkAndDownload(ThemeItem file, boolean isUpdateInstall, double currentVersion, PluginItemHolder holder) {
        // A null file is ignored.
        if (file == null) {
            return;
        }

        int netType = DeviceInfor.getNetType(APP.getAppContext());
        // Net type -1 shows the network error toast and stops.
        if (-1 == netType) {
            APP.showToast(APP.getString(R.string.tip_net_error));
            return;
        }

        // Downloading goes ahead without asking when the stored status is 1 or the net type is 3,
        // which the code treats as Wi-Fi.
        boolean allowDownload = file.downloadInfo.downloadStatus == 1;
        if (!allowDownload && 3 == netType) {
            // 当前为 Wi-Fi，直接允许
            allowDownload = true;
        }

        // 非 Wi-Fi 环境下检查用户是否已确认过
        if (!allowDownload) {
            // Created on first use, so getNoWifiConfirmed returns null until a non-Wi-Fi check has
            // run.
            if (noWifiConfirmed == null) {
                noWifiConfirmed = new ArrayMap<String, Boolean>();
            }
            // A file name confirmed earlier skips the dialog.
            if (noWifiConfirmed.containsKey(file.fileName) && noWifiConfirmed.get(file.fileName)) {
                allowDownload = true;
            }
        }

        if (allowDownload) {
            startOrStopDownload(file, isUpdateInstall, currentVersion, holder);
        } else {
            String msg = APP.getString(R.string.voice_network_not_wifi);
            // In the dialog, event 1 returns without downloading. Event 11 downloads this once
            // without recording it, and any other event records the confirmation and downloads.
            // The listener calls startDownloadTask directly, so the network checks are not
            // repeated.
            APP.showDialog_custom(
                    APP.getString(R.string.download_tip),
                    msg,
                    R.array.alert_voice_btn_d,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int event, Object arg1) {
                            if (event == 1) {
                                return;
                            }
                            if (event != 11) {
                                noWifiConfirmed.put(file.fileName, true);
                            }
                            startDownloadTask(ActivityPluginMain.this, file, isUpdateInstall, currentVersion, holder);
                        }
                    },
                    true, null);
        }
    }

    // ======================================================================
    // 插件列表加载
    // ======================================================================

    /**
     * 加载插件列表 — 从 Intent 或 SlideConfigManager 获取，设置适配器，处理已有文件
     */
    private void loadPluginList() {
        // The Intent extra "SliedeRow" takes precedence over SlideConfigManager. When neither
        // yields a list, no adapter is created.
        Slide pluginList = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("SliedeRow")) {
            pluginList = (Slide) intent.getSerializableExtra("SliedeRow");
        } else {
            pluginList = SlideConfigManager.getInstance().getPluginList();
        }
        if (pluginList == null) {
            return;
        }

        adapter = new PluginListAdapter();
        adapter.setSlideRows(pluginList.plugins);
        // setAdapter is posted to the handler, so it runs after this method returns. The loop
        // below reads rows from the adapter itself, not from the list.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mainList.setAdapter(adapter);
            }
        });

        // 检查已有本地文件
        if (downloadUrls != null) {
            // Each entry of downloadUrls is matched to a plugin row by comparing it with the row's
            // derived download path, and entries with no matching row are skipped.
            int len = downloadUrls.length;
            int count = len == 0 ? 0 : downloadUrls.length;
            for (int i = 0; i < count; i++) {
                final String filePath = downloadUrls[i];

                // 在列表中匹配对应的插件信息
                int matchIndex = adapter.getCount();
                PluginItem row = null;
                // row is reset to null after each mismatch, so only a matching row is left when
                // the loop ends.
                for (int j = 0; j < matchIndex; j++) {
                    row = adapter.slideRows.get(j);
                    if (FileDownloadConfig.getDownloadFullPath(row.name).equals(filePath)) {
                        break;
                    }
                    row = null;
                }
                if (row == null) {
                    continue;
                }

                ThemeItem fileProperty = FileDownloadManager.getInstance().getProperty(filePath);
                if (fileProperty == null) {
                    // 未注册到 FileDownloadManager
                    try {
                        // Takes the last path segment for the old-version zip lookup. That zip is
                        // moved into place only when the new path is missing.
                        String lastName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                        if (!FILE.isExist(filePath) && FILE.isExist(PluginUtil.getOldVersionZipPath(lastName))) {
                            FILE.rename(PluginUtil.getOldVersionZipPath(lastName), filePath);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        LOG.e(e);
                    }

                    // An existing local file is registered with status 4 and not downloaded.
                    // Otherwise a property is registered and queued with a null holder, so the
                    // download starts directly through the manager.
                    if (FILE.isExist(FileDownloadConfig.getDownloadFullPath(row.name))) {
                        // 本地文件存在 → 补注册
                        fileProperty = createProperty(row);
                        if (fileProperty == null) continue;
                        fileProperty.downloadInfo.downloadStatus = 4;
                        FileDownloadManager.getInstance().add(fileProperty, 4);
                    } else {
                        // 首次下载
                        fileProperty = createProperty(row);
                        if (fileProperty == null) continue;
                        // dict2's version is saved as the download is queued, because a null
                        // holder means startOrStopDownload saves nothing.
                        if ("plugin_dict2".equals(fileProperty.fileName)) {
                            SPHelperTemp.getInstance().seFloat(DICT2_VERSION_KEY, (float) fileProperty.version);
                        }
                        checkNetworkAndDownload(fileProperty, true, -1.0, null);
                    }
                } else {
                    // 检查是否需要重新下载
                    fileProperty.enabled = false;
                    // The plugin is needed only to check for an update when the stored status is
                    // 4.
                    AbsPlugin plugin = PluginFactory.createPlugin(fileProperty.fileName);
                    int currentState = fileProperty.downloadInfo.downloadStatus;

                    // 状态为 0，或状态为 4 且有新版本时重新下载
                    boolean needReDownload = false;
                    // The download is redone when the status is 0, or when the status is 4 and the
                    // newest known version is an update for the installed plugin.
                    if (currentState == 0) {
                        needReDownload = true;
                    } else if (currentState == 4 && plugin != null) {
                        double remoteVer = PluginUtil.getPluginNewestVersion(fileProperty.fileName);
                        if (plugin.hasUpdate(remoteVer)) {
                            needReDownload = true;
                        }
                    }

                    if (needReDownload) {
                        // The old task is cancelled with true before a fresh property is created
                        // for the same path.
                        FileDownloadManager.getInstance().cancel(filePath, true);
                        fileProperty = createProperty(row);
                        fileProperty.enabled = false;
                        if ("plugin_dict2".equals(fileProperty.fileName)) {
                            SPHelperTemp.getInstance().seFloat(DICT2_VERSION_KEY, (float) fileProperty.version);
                        }
                        checkNetworkAndDownload(fileProperty, true, -1.0, null);
                    }
                }
            }
        }
    }

    // ======================================================================
    // 以下为 ActivityPluginBase 基类需要的回调与原有方法
    // ======================================================================

    @Override
    public void onDeleteItem(ThemeItem file) {
        // Only type 17 items with status 4 are uninstalled when deleted.
        if (file.type == 17 && file.downloadInfo.downloadStatus == 4) {
            AbsPlugin plugin = PluginFactory.createPlugin(file.fileName);
            PluginInstaller.getInstance().uninstallAsync(plugin, file);
        }
    }

    /**
     * 在插件列表中查找当前选中的插件项
     */
    public Slide findSelectedPlugin(ArrayList<SlideLine> pluginList) {
        // A null list or null line counts as empty. The first selected Slide, scanning lines in
        // order and slides within each line, is returned, or null when none is selected.
        int holderCount = pluginList == null ? 0 : pluginList.size();
        for (int i = 0; i < holderCount; i++) {
            SlideLine holder = pluginList.get(i);
            int itemCount = holder == null ? 0 : holder.slides.size();
            for (int j = 0; j < itemCount; j++) {
                Slide item = holder.slides.get(j);
                if (item.isSelected()) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void assembleToolbar() {
        // Sets the title bar text from the title_skin_plugin string.
        setTitleBarTitle(APP.getString(R.string.title_skin_plugin));
    }

    @Override
    public void onAttachedToWindow() {
        // Only delegates to the base class.
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // addTopSpacer runs before loadPluginList so the header view is added before the adapter
        // is attached.
        super.onCreate(savedInstanceState);
        addTopSpacer();
        loadPluginList();
    }

    /**
     * 在列表顶部添加间距 View
     */
    private void addTopSpacer() {
        Context context = getApplicationContext();
        Util.dipToPixel2(context, 15);
        View view = new View(getApplicationContext());
        // Width -1 is MATCH_PARENT, and the height is 8 dp converted to pixels.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, Util.dipToPixel(context, 8));
        view.setLayoutParams(layoutParams);
        mainList.addHeaderView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears dict2's in-memory meta when its plugin.meta file no longer exists, then refreshes
        // the list so rows are drawn again on return.
        PluginDict dict2 = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
        if (dict2 != null && dict2.getMeta() != null) {
            if (!FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) {
                dict2.setMeta(null);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelDownload(ThemeItem file) {
        // A null file is ignored, and only statuses 0 to 3 are handled.
        if (file == null) return;
        int state = file.downloadInfo.downloadStatus;
        if (state == 0 || state == 1 || state == 2 || state == 3) {
            AbsPlugin plugin = PluginFactory.createPlugin(file.fileName);
            // If an installed plugin has an update, cancelling its download puts it back to status
            // 4 and re-adds it, so the row returns to its installed state. If it is not installed,
            // the download is cancelled with true.
            if (plugin != null && plugin.isInstall(0.0, false)) {
                double ver = PluginUtil.getPluginNewestVersion(file.fileName);
                if (plugin.hasUpdate(ver)) {
                    FileDownloadManager.getInstance().cancel(file.getFilePath());
                    file.downloadInfo.downloadStatus = 4;
                    FileDownloadManager.getInstance().add(file);
                }
            } else {
                FileDownloadManager.getInstance().cancel(file.getFilePath(), true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadUpdate(ThemeItem file) {
        // Only type 17 files are handled, and only among the ListView's visible children.
        // Off-screen rows pick up their state when getView binds them again, and the header spacer
        // has no tag so it is skipped.
        if (file != null && file.type == 17) {
            // 根据 downloadPath 找到对应的列表项并刷新状态
            int childCount = mainList.getChildCount();
            PluginItemHolder holder = null;
            for (int i = 0; i < childCount; i++) {
                View item = mainList.getChildAt(i);
                Object tag = item.getTag();
                if (tag != null) {
                    holder = (PluginItemHolder) tag;
                    if (holder.slideRow != null
                            && holder.downloadPath.equals(file.downloadInfo.filePathName)) {
                        holder.reloadStatus();
                        return;
                    }
                }
            }
        }
    }


    // ======================================================================
    // 供内部类调用的静态访问方法
    // ======================================================================

    /**
     * 网络检查后下载（调用 checkNetworkAndDownload）
     */
    public static void checkAndDownload(ActivityPluginMain instance, ThemeItem file, boolean isUpdateInstall, double currentVersion, PluginItemHolder holder) {
        // Static entry point the inner listeners use to reach checkNetworkAndDownload on a given
        // instance.
        instance.checkNetworkAndDownload(file, isUpdateInstall, currentVersion, holder);
    }

    /**
     * 获取非 Wi-Fi 下载确认缓存
     */
    public static ArrayMap getNoWifiConfirmed() {
        // Returns the shared confirmation map, which is null before its first use.
        return noWifiConfirmed;
    }

    /**
     * 根据远程配置构建 Property（调用 createProperty）
     */
    public static ThemeItem buildProperty(ActivityPluginMain instance, PluginItem remote) {
        // Static entry point for createProperty. It returns null when the version cannot be parsed
        // or nothing is registered.
        return instance.createProperty(remote);
    }

    /**
     * 开始或切换下载任务（调用 startOrStopDownload）
     */
    public static void startDownloadTask(ActivityPluginMain instance, ThemeItem file, boolean isUpdateInstall, double currentVersion, PluginItemHolder holder) {
        // Static entry point for startOrStopDownload, used by the non-Wi-Fi dialog listener.
        instance.startOrStopDownload(file, isUpdateInstall, currentVersion, holder);
    }

    /**
     * 获取适配器
     */
    public static PluginListAdapter getAdapter(ActivityPluginMain instance) {
        // Returns the instance's adapter, which is null when no plugin list was loaded.
        return instance.adapter;
    }
}
