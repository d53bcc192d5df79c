/*
 * Runs on the activity's handler after DownloadCallback has parsed a download response. It stores
 * the book file path, and the book id when known, in the activity's arguments. When the loading
 * view is attached, it styles the view's progress bar, background and rate text from the current
 * render config. It then posts a ReloadFragmentRunnable, which reads this object's callback and
 * json fields, so all three objects work on one activity.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

public class ApplyThemeRunnable implements Runnable {

    /**
     * Reaches the activity and the path the callback was built with; ReloadFragmentRunnable gets
     * to the activity through this field.
     */
    public final DownloadCallback downloadCallback;
    /**
     * Local file path built by DownloadCallback from the response's file id and name, stored in
     * the arguments as EXTRA_FILE_PATH.
     */
    public final String path;
    /**
     * The response's "command" object, passed on unchanged to CatalogHandler by
     * ReloadFragmentRunnable.
     */
    public final JSONObject json;

    public ApplyThemeRunnable(DownloadCallback downloadCallback, String path, JSONObject json) {
        this.downloadCallback = downloadCallback;
        this.path = path;
        this.json = json;
    }

    @Override
    public void run() {
        downloadCallback.activity.mArguments.putString(
                Activity_BookBrowser_TXT.EXTRA_FILE_PATH, path);
        // A value of -1 leaves the id key out of the arguments instead of storing "-1".
        if (downloadCallback.activity.mBookId != -1) {
            downloadCallback.activity.mArguments.putString(
                    Activity_BookBrowser_TXT.EXTRA_BOOK_ID,
                    String.valueOf(downloadCallback.activity.mBookId));
        }
        // Styling is skipped when the loading view is null or has no parent, but the reload at the
        // end is still scheduled.
        if (downloadCallback.activity.mLoadingView != null
                && downloadCallback.activity.mLoadingView.getParent() != null) {
            downloadCallback.activity.mLoadingProgress = (MaterialProgressBar)
                    downloadCallback.activity.mLoadingView
                    .findViewById(R.id.loading_progress);
            downloadCallback.activity.mLoadingProgress.setProgressColor(
                    Util.getNightColor(ThemeManager.getInstance()
                            .getColor(R.color.theme_color_font)));
            downloadCallback.activity.mDownloadRateView = (TextView) downloadCallback.activity.mLoadingView
                    .findViewById(R.id.download_rate);
            // 初始化background
            ConfigChanger configChanger = new ConfigChanger();
            // Applies either the configured background image or the plain background color,
            // whichever the render config selects.
            if (configChanger.getRenderConfig().isUseBgImgPath()) {
                Bitmap bkgr = VolleyLoader.getInstance().get(downloadCallback.activity,
                        configChanger.getRenderConfig().getBgImgPath());
                BitmapDrawable bd = new BitmapDrawable(bkgr);
                // 非"theme_bg2"开头的背景图片以平铺方式显示
                if (!ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg2")) {
                    // Repeat tiling on both axes fills the view with copies of the bitmap at its
                    // own size instead of one stretched image.
                    bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    bd.setDither(true);
                }
                downloadCallback.activity.mLoadingView.setBackgroundDrawable(bd);
            } else {
                downloadCallback.activity.mLoadingView.setBackgroundColor(configChanger.getRenderConfig().getBgColor());
            }
            int fontColor = configChanger.getRenderConfig().getFontColor();
            // 设置字体透明度
            fontColor = Color.argb(127, Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
            downloadCallback.activity.mDownloadRateView.setTextColor(fontColor);
        }
        // Posted rather than run inline, so the fragment rebuild runs on the same handler at least
        // 200 ms after the styling above.
        downloadCallback.activity.getHandler().postDelayed(new ReloadFragmentRunnable(this), 200);
    }
}
