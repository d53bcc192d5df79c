/*
 * Keeps debug-environment choices as public fields that the fragment edits directly: URL type,
 * config id, build id, topic, channel and host. saveSettings() writes them and clearPreferences()
 * wipes the whole file. restartApp() closes the view and exits the app after a short delay, so the
 * new values take effect on the next launch.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;

/**
 * Holds debug URL and channel settings. They are written to the "com.torbedor.iReader.dg.SP"
 * preferences and reloaded through ServerEnvConfig.applyConfig().
 */
public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {
    public int                   urlType   = ServerEnvConfig.DEFAULT_URL_TYPE;
    public int                   configId  = ServerEnvConfig.DEFAULT_CONFIGURE;
    public int                   buildId   = 14091953;
    /**
     * -1 means no topic, and saveSettings() then leaves the topic key untouched.
     */
    public int                   topicId   = -1;
    public String                channel   = Device.DEFAULT_CHANNEL;
    public String                hostUrl   = URL.URL_BASE_PHP;
    //    当前环境名称
    public SparseArray<String> modeNames;

    public DgConfigPresenter(DgConfigFragment view) {
        super(view);
    }

    private void initEnvNames() {

        // Built in onCreate, so modeNames is null until then.
        modeNames = new SparseArray<String>();
        modeNames.put(1, "灰度");
        modeNames.put(2, "仿真");
        modeNames.put(3, "正式");
    }

    //    退出App，重启后配置生效
    public void restartApp() {
        getView().finish();
        PluginRely.showToast("重启App后生效");
        // The exit is posted 500 ms later on the application handler, after finish() and the toast
        // have been issued.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                APP.onAppExit();
            }
        }, 500);

    }

    public void clearPreferences() {
        IreaderApplication.getInstance().
                getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode())
                .edit()
                .clear()
                .apply();

        ServerEnvConfig.applyConfig();

    }

    public void saveSettings(String configId, String channel, String innerVersion, String hostUrl) {
        SharedPreferences.Editor editor = IreaderApplication.getInstance().
                getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode())
                .edit();
        // urlType is always written, taken from the field rather than from the parameters.
        editor.putInt("com.torbedor.iReader.UrlType", urlType);

        // A config id is stored only when urlType is 2. Integer.parseInt throws
        // NumberFormatException on non-numeric text before apply() runs, so nothing from that call
        // is saved.
        if (urlType == 2) {
            if (!TextUtils.isEmpty(configId)) {
                this.configId = Integer.parseInt(configId);
                editor.putInt("com.torbedor.iReader.configure", this.configId);
            }
        }

        // Null or empty strings are skipped, so they leave any earlier stored value in place
        // rather than clearing it.
        if (!TextUtils.isEmpty(channel)) {
            editor.putString("com.torbedor.iReader.channel", channel);
        }

        if (!TextUtils.isEmpty(innerVersion)) {
            editor.putString("com.torbedor.iReader.innerversion", innerVersion);
        }

        if (!TextUtils.isEmpty(hostUrl)) {
            editor.putString("com.torbedor.iReader.custom_host", hostUrl);
        }

        if (!(-1 == topicId)) {
            editor.putInt("com.torbedor.iReader.topic", topicId);
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        ServerEnvConfig.applyConfig();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEnvNames();

    }
}
