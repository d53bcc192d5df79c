/*
 * Runs on the activity's handler once a download response has been parsed. It stores the new file
 * path, and the id when it is not -1, in the activity's fragmentArgs. If the overlay is still
 * attached, it re-styles it the same way initReadPage does, with spinner colour, background image
 * or colour, and a half-transparent rate text. Finally, it schedules FragmentReplaceRunnable 200
 * ms later.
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

class DownloadSuccessRunnable implements Runnable {

    public final BookDownloadListener listener;
    public final String filePath;
    public final JSONObject command;

    public DownloadSuccessRunnable(BookDownloadListener bookDownloadListener, String str, JSONObject jSONObject) {
        listener = bookDownloadListener;
        filePath = str;
        command = jSONObject;
    }

    @Override
    public void run() {
        Activity_BookBrowser_TXT activity = listener.activity;
        activity.fragmentArgs.putString(Activity_BookBrowser_TXT.FILE_PATH_KEY, filePath);
        // bookId here is the FileId just written by BookDownloadListener.
        if (activity.bookId != -1) {
            activity.fragmentArgs.putString(Activity_BookBrowser_TXT.BOOK_ID_KEY, String.valueOf(activity.bookId));
        }
        // A detached overlay, for example one already removed by fadeOutPreLayout, is not
        // re-styled and its views are not looked up again.
        if (activity.preLayout != null && activity.preLayout.getParent() != null) {
            activity.loadingProgressBar = (MaterialProgressBar) activity.preLayout.findViewById(R.id.loading_progress);
            int nightColor = Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
            activity.loadingProgressBar.setProgressColor(nightColor);
            activity.downloadRateView = (TextView) activity.preLayout.findViewById(R.id.download_rate);
            ConfigChanger changer = new ConfigChanger();
            if (changer.getRenderConfig().isUseBgImgPath()) {
                Bitmap bitmap = VolleyLoader.getInstance().get(activity, changer.getRenderConfig().getBgImgPath());
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                if (!ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg2")) {
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    drawable.setDither(true);
                }
                activity.preLayout.setBackgroundDrawable(drawable);
            } else {
                activity.preLayout.setBackgroundColor(changer.getRenderConfig().getBgColor());
            }
            int fontColor = changer.getRenderConfig().getFontColor();
            // Alpha 255 / 2 = 127 over the config font colour, matching initReadPage.
            int new_fontColor = Color.argb(255 / 2, Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
            activity.downloadRateView.setTextColor(new_fontColor);
        }
        // The fragment swap and download start are delayed 200 ms rather than run in this task.
        activity.getHandler().postDelayed(new FragmentReplaceRunnable(this), 200);
    }
}
