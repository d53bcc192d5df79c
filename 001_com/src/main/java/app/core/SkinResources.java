/*
 * Chooses the Resources used for drawing. The application's own are used when the app isn't
 * initialised or the configured reader skin is empty or the default. Otherwise a
 * PluginSkinResources built for that skin is cached. The cache is rebuilt when the skin name
 * changes and has its configuration updated when the application's configuration differs. Any
 * failure while building or updating returns the application's resources instead.
 */
package app.core;

import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginSkinResources;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.LOG;

public class SkinResources {
    private Resources skinResources;

    public Resources getResources() {
        if (!APP.isInited() || TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                || ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(ITheme.DEFAULT_SKIN_NAME)) {
            // Dropping the cache here makes a later switch back to a custom skin build fresh
            // resources.
            this.skinResources = null;
            return IreaderApplication.getInstance().getResources();
        } else if (this.skinResources == null) {
            try {
                this.skinResources = new PluginSkinResources(
                        IreaderApplication.getInstance().getResources().getAssets(),
                        IreaderApplication.getInstance().getResources().getDisplayMetrics(),
                        IreaderApplication.getInstance().getResources().getConfiguration(),
                        ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                return this.skinResources;
            } catch (Exception e) {
                LOG.e(e);
                return IreaderApplication.getInstance().getResources();
            }
        } else {
            // The cast holds because the field is only assigned PluginSkinResources or null, and
            // null was taken by the previous branch.
            if (!(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin
                    .equals(((PluginSkinResources) this.skinResources).getSkinName()))) {
                try {
                    this.skinResources = new PluginSkinResources(
                            IreaderApplication.getInstance().getResources().getAssets(),
                            IreaderApplication.getInstance().getResources().getDisplayMetrics(),
                            IreaderApplication.getInstance().getResources().getConfiguration(),
                            ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                } catch (Exception e) {
                    // If the rebuild fails, the field keeps the previous skin's resources while
                    // this call returns the application's.
                    LOG.e(e);
                    return IreaderApplication.getInstance().getResources();
                }
            } else if (!(IreaderApplication.getInstance().getResources().getConfiguration() == null
                    || IreaderApplication.getInstance().getResources().getConfiguration()
                    .equals(this.skinResources.getConfiguration()))) {
                // Reached only when the skin name is unchanged; a null application configuration,
                // or one equal to the cached one, skips this update.
                try {
                    this.skinResources.updateConfiguration(
                            IreaderApplication.getInstance().getResources().getConfiguration(),
                            IreaderApplication.getInstance().getResources().getDisplayMetrics());
                } catch (Exception e) {
                    LOG.e(e);
                    return IreaderApplication.getInstance().getResources();
                }
            }
            return this.skinResources;
        }
    }
}
