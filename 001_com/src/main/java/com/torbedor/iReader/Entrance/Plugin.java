/*
 * Static launchers that open the skin, download, font and plugin pages with an explicit Intent to
 * their activity. Each launcher may attach a "downloads" String array of full download paths that
 * the target page picks up, then applies the push-left slide animation through
 * Util.overridePendingTransition. The animation is applied to APP.getCurrActivity() rather than
 * the activity passed in. The PDF, TTS, dictionary and office launchers build the downloads array
 * themselves from fixed plugin names via FileDownloadConfig.getDownloadFullPath.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.PdfUpdateHelper;

public class Plugin {
    /**
     * target is passed as the "skin_pos" extra. The downloads extra is added only when fileInfo is
     * non-null, so the page can tell that nothing was requested.
     */
    public static final void startSkin(Activity activity, String[] fileInfo, int target) {
        if (activity == null) return;
        Intent intent = new Intent(activity, ActivitySkin.class);
        intent.putExtra("skin_pos", target);
        if (fileInfo != null) {
            intent.putExtra("downloads", fileInfo);
        }
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /** 启动下载页 */
    public static final void startDownload(Activity activity, String[] fileInfo) {
        // Unlike the other launchers, there is no null check on activity before the Intent is
        // built.
        Intent intent = new Intent(activity, ActivityDownload.class);
        if (fileInfo != null) {
            intent.putExtra("downloads", fileInfo);
        }
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /** 启动字体页 */
    public static final void startFont(Activity activity, String[] fileInfo, int requestCode) {
        if (activity == null) return;

        // Lets the book reader run its own handling before the font page opens.
        if (activity instanceof Activity_BookBrowser_TXT) {
            ((Activity_BookBrowser_TXT) activity).onStartFontPage();
        }
        Intent intent = new Intent(activity, ActivityAllFont.class);
        if (fileInfo != null) {
            intent.putExtra("downloads", fileInfo);
        }
        // A requestCode of 0 means the caller expects no result, so a plain startActivity is used;
        // any other value returns the result to that request code.
        if (requestCode != 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /** 启动插件页 */
    public static final void startPlugin(Activity activity, String[] fileInfo) {
        if (activity == null) return;

        Intent intent = new Intent(activity, ActivityPluginMain.class);
        if (fileInfo != null) {
            intent.putExtra("downloads", fileInfo);
        }
        activity.startActivity(intent);

        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    public static final void startPluginPDF(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, ActivityPluginMain.class);

        // Attaches the PDF plugin download only when the plugin is not installed or
        // PdfUpdateHelper reports an update; otherwise the plugin page opens with no downloads
        // extra.
        if (!PluginManager.isInstall("pluginwebdiff_k12pdf") || PdfUpdateHelper.isPdfNeedUpdate()) {
            String[] fileInfo = new String[1];
            fileInfo[0] = FileDownloadConfig.getDownloadFullPath("pluginwebdiff_k12pdf");
            intent.putExtra("downloads", fileInfo);
        }

        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /** 启动插件页 */
    public static final void startPluginTTS(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, ActivityPluginMain.class);

        // The TTS plugin path is always attached, whether or not it is already installed.
        String[] fileInfo = new String[1];
        fileInfo[0] = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        intent.putExtra("downloads", fileInfo);

        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /** 启动插件页 */
    public static final void startPluginDICT(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, ActivityPluginMain.class);

        // Same single-entry download array as the TTS launcher, here for the dictionary plugin.
        String[] fileInfo = new String[1];
        fileInfo[0] = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        intent.putExtra("downloads", fileInfo);

        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    public static final void startPluginOffice(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, ActivityPluginMain.class);

        // The office plugin path is always attached, so the plugin page receives it on every
        // launch.
        String[] fileInfo = new String[1];
        fileInfo[0] = FileDownloadConfig.getDownloadFullPath("plugin_office");
        intent.putExtra("downloads", fileInfo);

        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }
}
