/*
 * Shows one downloadable reader theme: a horizontal, snapping gallery of its cover images and a
 * single status button that downloads, applies or reflects the current theme. onCreateView reads
 * the arguments, looks up the ThemeItem for the given file path, binds the inner
 * DownloadButtonController to the button and then fills the gallery. Clicks and download updates
 * from onThemeItemUpdated go through the controller, which may call applyTheme. themeListener
 * finishes each apply by saving the skin or resetting the download, and rebinds the button. The
 * themeApplying flag, shared between the controller and the callback, keeps at most one apply in
 * flight.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.CacheUtils;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;
import com.torbedor.iReader.ui.view.themeDetail.ThemeDetailAdapter;
import com.torbedor.iReader.ui.view.themeDetail.ThemeDetailSnapHelper;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;

import app.core.CenteredBitmapDrawable;
import app.core.FileDownloadInfo;
import app.core.ThemeApplyCallback;
import app.core.ThemeItem;
import app.core.ThemePresenter;

public class ThemeDetailFragment extends BaseFragment<ThemePresenter> {
    /**
     * Argument keys read in onCreateView: the file path selects the ThemeItem from
     * FileDownloadManager, the title feeds the toolbar, and the url entry is a string list of
     * cover addresses.
     */
    public static final String KEY_FILE_PATH = "filePath";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    /**
     * 封面的下载地址
     */
    private ArrayList<String> urls;
    /**
     * 下载任务的文件路径
     */
    private String filePath;
    /**
     * 页面标题
     */
    private String title = "";

    private GalleryRecyclerView recyclerView;
    /**
     * Gallery contents, kept index-aligned with urls; an entry holds the shared placeholder until
     * its bitmap arrives.
     */
    private ArrayList<Drawable> drawables;
    private ThemeDetailAdapter adapter;
    private DownloadButtonController downloadController;
    private ThemeItem themeItem;
    private ThemeDetailSnapHelper snapHelper = null;

    //封面加载完成前的占位图片
    private Drawable placeholderDrawable = new CenteredBitmapDrawable(Color.parseColor("#F2F2F2"), BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));

    /**
     * Name from the latest applyTheme call, written into the reader config by
     * themeListener.onSuccess, so it is set before setThemeMode runs.
     */
    private String skinName;
    /**
     * Set when an apply starts and cleared by the callback or when no apply is needed;
     * updateStatusView checks it so repeated refreshes schedule only one apply, and volatile makes
     * writes visible across threads.
     */
    private volatile boolean themeApplying = false;

    /**
     * With no URLs the gallery gets three placeholders; with two URLs where only the first is
     * cached, the list becomes [bitmap, placeholder] and slot 1 is replaced when its download
     * answers.
     */
    private void loadCovers() {
        int size = urls == null ? 0 : urls.size();
        if (size == 0) {
            for (int i = 0; i < 3; i++) {
                drawables.add(placeholderDrawable);
            }
        }
        for (int i = 0; i < size; i++) {

            // The same key is compared in onResponse, so a response carrying another cache key
            // cannot overwrite this slot.
            final String cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(String.valueOf(urls.get(i)));
            final int position = i;
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
            if (!CacheUtils.isInvalidBitmap(bitmap)) {
                // The list grows by one per iteration, so adding at index i appends and keeps
                // position i matching urls.get(i).
                drawables.add(i, new BitmapDrawable(bitmap));
            } else {
                drawables.add(i, placeholderDrawable);//加载完成之前，先放一张默认的logo图片占位
                VolleyLoader.getInstance().get(urls.get(i), cacheKey, new ImageListener() {
                    // Errors are ignored, so a failed cover keeps the placeholder.
                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                            if (response.mCacheKey.equals(cacheKey)) {
                                drawables.set(position, new BitmapDrawable(response.getBitmap()));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // Refreshes once for the entries added synchronously; async results notify again on their
        // own.
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs recyclerView already found; the list is created before the adapter and only then
     * filled by loadCovers.
     */
    private void initRecycler() {
        drawables = new ArrayList<>();
        adapter = new ThemeDetailAdapter(getActivity(), drawables);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        snapHelper = new ThemeDetailSnapHelper();
        snapHelper.setCurrentItemPos(0);
        snapHelper.attachTo(recyclerView);
        loadCovers();
    }

    private ThemeApplyCallback themeListener = new ThemeApplyCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onFailure() {
            // Download info is reset and the button rebound only if the unzipped zy.skin was
            // actually deleted; the apply flag is cleared in every case.
            if (FILE.delete(FileDownloadConfig.getSkinUnzipDstPath(themeItem.name) + File.separator + "zy.skin")) {
                themeItem.downloadInfo.reset();
                DownloadButtonController.bindItemTo(downloadController, themeItem);
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
            themeApplying = false;
        }

        @Override
        public void onSuccess() {
            // Persists the applied skin and rebinds the button, so its current-skin flag is
            // recomputed against the new config value.
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
            DownloadButtonController.bindItemTo(downloadController, themeItem);
            // 通知主题已切换
            Message msg = Message.obtain();
            // Broadcasts the change through APP so other screens can react; the what value is the
            // code receivers match on.
            msg.what = 910035;
            APP.sendMessage(msg);
            themeApplying = false;
        }
    };

    /**
     * The presenter is attached at construction; use the Bundle overload to supply the argument
     * keys.
     */
    public static ThemeDetailFragment newInstance() {
        ThemeDetailFragment instance = new ThemeDetailFragment();
        instance.setPresenter(new ThemePresenter(instance));
        return instance;
    }

    public static ThemeDetailFragment newInstance(Bundle bundle) {
        ThemeDetailFragment instance = newInstance();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(title);
        mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        mToolbar.onThemeChanged(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without arguments urls and filePath stay null, giving three placeholder covers; a
        // missing title key sets title to null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(KEY_TITLE);
            urls = bundle.getStringArrayList(KEY_URL);
            filePath = bundle.getString(KEY_FILE_PATH);
        }
        View view = inflater.inflate(R.layout.layout_theme_detail, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        downloadController = new DownloadButtonController();
        // The view must be bound before bindItemTo, because bindItem ends by writing to
        // statusView.
        DownloadButtonController.bindViewTo(downloadController, view);
        // When no entry matches, themeItem may be null; bindItem then replaces it with a built-in
        // default theme item.
        themeItem = FileDownloadManager.getInstance().getProperty(filePath);
        DownloadButtonController.bindItemTo(downloadController, themeItem);
        initRecycler();
        return view;
    }

    @Override
    public void onNavigationClick(View v) {
        getCoverFragmentManager().finishFragmentWithAnimation(this);
    }

    /**
     * If name equals the current reader skin, or is empty, only the flag is cleared. The default
     * title uses mode 0 with a null path, so skinPath is ignored; any other name uses mode 4 with
     * skinPath.
     */
    public void applyTheme(String name, String skinPath) {
        skinName = name;

        if (!TextUtils.isEmpty(name) && !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(name)) {
            themeApplying = true;
            if (name.equals(APP.getString(R.string.theme_default_title))) {
                ThemeManager.getInstance().setThemeMode(0, null, themeListener);
            } else {
                ThemeManager.getInstance().setThemeMode(4, skinPath, themeListener);
            }
        } else {
            themeApplying = false;
        }
    }

    /**
     * Updates that name another download file are ignored; a match copies in the new download info
     * and may trigger an apply through refresh.
     */
    public void onThemeItemUpdated(ThemeItem item) {
        if (themeItem != null && themeItem.downloadInfo.filePathName.equals(item.downloadInfo.filePathName)) {
            themeItem.downloadInfo = item.downloadInfo;
            DownloadButtonController.refresh(downloadController);
        }
    }

    /**
     * Inner class so it can read and replace the fragment's themeItem and call applyTheme; callers
     * go through the static helpers.
     */
    public class DownloadButtonController {

        private UIDownloadRoundTextView statusView;
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the theme already in use does nothing.
                if (!TextUtils.isEmpty(themeItem.name) && themeItem.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                    return;
                }
                // At status 4, the default theme or one whose zy.skin exists is applied directly
                // instead of going to the download manager.
                if (themeItem.downloadInfo.downloadStatus == 4) {
                    //主题已下载完毕，且为默认主题或已解压出zy.skin时直接应用
                    if (themeItem.name.equals(APP.getString(R.string.theme_default_title)) || FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(themeItem.name) + File.separator + "zy.skin")) {
                        applyTheme(themeItem.name, FileDownloadConfig.getSkinUnzipDstPath(themeItem.name) + File.separator + "zy.skin");
                        return;
                    }
                }
                // Every other case is handed to FileDownloadManager by file path.
                FileDownloadManager.getInstance().changeStatus(themeItem.downloadInfo.filePathName);
            }
        };

        private void bindView(View v) {
            statusView = v.findViewById(R.id.tv_download_item_Status);
            statusView.setOnClickListener(clickListener);
        }

        /**
         * Works on the fragment's themeItem field. For a null item it builds the default theme
         * with status 4, full progress 1 and an empty size text.
         */
        private void bindItem(ThemeItem item) {
            //下载进度
            double progress = 1;
            //文件总大小的字符串
            String totalSizeStr = "";

            if (themeItem == null) { //themeItem为空时使用默认主题
                themeItem = new ThemeItem(2, null, 2304, null, null, //
                        APP.getString(R.string.theme_default_title), "", "1.0", null, null, 0, APP.getString(R.string.theme_default_title), false, null, //
                        APP.getString(R.string.theme_default_category), null);
                themeItem.downloadInfo.downloadStatus = 4;
            } else {
                //下载进度
                progress = themeItem.downloadInfo.getDownloadProgress();

                //文件总大小的字符串
                totalSizeStr = FileDownloadInfo.getSizeText(themeItem.downloadInfo.currentSize, themeItem.downloadInfo.fileTotalSize);
            }

            //主题不是默认主题、不是当前主题，状态为下载完成但未解压出zy.skin时，重新标记状态
            if (!TextUtils.isEmpty(themeItem.name) //
                    && !themeItem.name.equals(ITheme.DEFAULT_SKIN_NAME) //
                    && !themeItem.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) //
                    && themeItem.downloadInfo.downloadStatus == 4 //
                    && !FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(themeItem.name) + File.separator + "zy.skin")) {
                // A non-default, non-current theme at status 4 whose zy.skin is missing is shown
                // with status 10000 instead.
                themeItem.downloadInfo.downloadStatus = 10000;
            }
            updateStatus(themeItem.name, progress, totalSizeStr, themeItem.downloadInfo.downloadStatus);
        }

        /**
         * Called for each download update. Progress and size text come from the current and total
         * sizes, and the view is updated only while status is not 4.
         */
        private void updateStatusView() {
            double downlodProgrss = FileDownloadInfo.calculateProgress(themeItem.downloadInfo.fileTotalSize, themeItem.downloadInfo.currentSize);
            String totalSizeStr = FileDownloadInfo.getSizeText(themeItem.downloadInfo.currentSize, themeItem.downloadInfo.fileTotalSize);
            if (themeItem.downloadInfo.downloadStatus != 4) {
                // The last argument is true only when this item is the current skin and its
                // zy.skin exists.
                statusView.setDownloadState(themeItem.downloadInfo.downloadStatus, downlodProgrss, totalSizeStr, themeItem.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && FILE.isExist(//
                        FileDownloadConfig.getSkinUnzipDstPath(themeItem.name) + File.separator + "zy.skin"));
            }
            // At status 4 and while shown, one apply is scheduled; the flag is set before posting
            // so later updates skip it.
            if (themeItem.downloadInfo.downloadStatus == 4 && isShowing()) {
                if (!themeApplying) {
                    themeApplying = true;
                    // The no-argument Handler posts to the looper of the calling thread, running
                    // the apply 100 ms later.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            applyTheme(themeItem.name, FileDownloadConfig.getSkinUnzipDstPath(themeItem.name) + File.separator + "zy.skin");
                        }
                    }, 100);
                }
            }
        }

        /**
         * The last argument compares only the name with the current reader skin.
         */
        private void updateStatus(String name, double progress, String totalSize, int status) {
            statusView.setDownloadState(status, progress, totalSize, name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
        }

        /**
         * Static entry points that delegate to the private instance methods of the given
         * controller.
         */
        public static void refresh(DownloadButtonController controller) {
            controller.updateStatusView();
        }

        public static void bindViewTo(DownloadButtonController controller, View view) {
            controller.bindView(view);
        }

        public static void bindItemTo(DownloadButtonController controller, ThemeItem item) {
            controller.bindItem(item);
        }
    }
}
