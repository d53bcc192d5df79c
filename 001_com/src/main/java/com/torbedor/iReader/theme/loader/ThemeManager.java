/*
 * Process-wide holder of the current theme mode and of the Resources a skin package was loaded
 * into. setThemeMode either switches back to the app's own resources at once or hands off to
 * applySkin. applySkin builds a Resources object for a skin file on an AsyncTask and, on the main
 * thread, installs it into the shared ThemeResourceLoader, records the mode and persists mode,
 * path and colour through SPHelperTemp. The resource getters delegate to that loader, so their
 * results follow whichever Resources it holds. The constructor replays the persisted mode.
 */
package com.torbedor.iReader.theme.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

import app.core.ThemeApplyCallback;

public class ThemeManager {
    /**
     * Mode values stored under SP_THEME_MODE. setThemeMode handles COLOR and NIGHT alike and
     * reloads SKIN every time; DEFAULT or any other value switches back to the app's resources.
     */
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_COLOR = 1;
    public static final int THEME_NIGHT = 2;
    public static final int THEME_SKIN = 4;

    public static final String SP_THEME_MODE = "themeMode";
    public static final String SP_THEME_COLOR = "themeColor";
    public static final String SP_THEME_PATH = "themePath";
    @SuppressLint("StaticFieldLeak")
    private static ThemeManager instance;
    private static Object instanceLock = new Object();
    private Context appContext;
    private int themeMode;
    private String themePath;
    private ThemeResourceLoader skinResources;
    /**
     * Resources of the loaded skin, or the app's own after a switch to the default; null until one
     * of those has run.
     */
    private Resources resources;
    private List<WeakReference<OnThemeChangedListener>> listeners;


    private ThemeManager() {
        this.appContext = IreaderApplication.getInstance();
        this.skinResources = new ThemeResourceLoader(IreaderApplication.getInstance());
        // A saved mode other than the default is reloaded from the saved path. onFailure runs from
        // onPostExecute after this constructor has returned, so getInstance() there yields this
        // instance. It resets the mode to default, persists that and sets the reader skin to the
        // default name.
        int theme = SPHelperTemp.getInstance().getInt(SP_THEME_MODE, THEME_DEFAULT);
        if(theme != THEME_DEFAULT){
            this.setThemeMode(theme, SPHelperTemp.getInstance().getString(SP_THEME_PATH,null), new ThemeApplyCallback() {

                @Override
                public void onSuccess() {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {
                    getInstance().setThemeMode(ThemeManager.THEME_DEFAULT,null,null);
                    SPHelperTemp.getInstance().setInt(SP_THEME_MODE, THEME_DEFAULT);
                    ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
                }
            });
        }
    }

    /**
     * Double-checked lazy creation under instanceLock; the first call also starts the
     * persisted-skin reload.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }


    public void attach(OnThemeChangedListener listener) {
    }

    public void detach(OnThemeChangedListener listener) {
    }

    //根据字符串加载皮肤资源
    private void applySkin(final String path, final int mode , final ThemeApplyCallback taskCallback) {

        //获取到全路径加载皮肤资源

        new AsyncTask<String, Void, Resources>() {
            @Override
            protected void onPreExecute() {
                if (taskCallback != null) {
                    taskCallback.onStart();
                }
            }

            @Override
            protected Resources doInBackground(String... params) {
                try {
                    if (params.length != 1)
                        return null;
                    String skinPkgPath = params[0];
                    String skinPath = PATH.getSkinDir();
                    if (skinPkgPath.startsWith("asset://")) {//如果皮肤是在asset之中，我们需要把它拷贝出来
                        String assetSkinPath = path.substring(8);
                        Util.copy(appContext, assetSkinPath, skinPath, assetSkinPath);
                        skinPkgPath = skinPath + assetSkinPath;
                    }
                    themePath = path;

                    // A missing file yields null, which onPostExecute reports as a failure.
                    if (!new File(skinPkgPath).exists()) return null;
                    //利用反射生成可调用addAssetPath的方法的assetManager对象
                    @SuppressLint("PrivateApi") AssetManager assetManager = AssetManager.class.newInstance();

                    // addAssetPath is reached by reflection and points the new AssetManager at the
                    // skin package. The Resources built from it shares the app's display metrics
                    // and configuration, so sizes and qualifiers resolve the same way.
                    Method method = assetManager.getClass().getMethod("addAssetPath", String.class);
                    method.invoke(assetManager, skinPkgPath);

                    //生成皮肤包的Resource对象
                    Resources superRes = appContext.getResources();
                    Resources skinResource = new Resources(assetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());
                    //检查皮肤包中是否包含主色调资源
                    int themeColor = com.torbedor.iReader.theme.loader.ThemeResourceLoader.resolveSkinIdFor(skinResource, R.color.theme_color);
                    // A skin counts as valid only if it defines a resource named like the app's
                    // R.color.theme_color; otherwise null is returned.
                    if (themeColor <= 0) return null;

                    return skinResource;
                } catch (Exception e) {
                    LOG.e(e);
                    return null;
                }
            }

            // resources and themeMode change only when the skin loaded. A failed load keeps the
            // current theme, so the same mode can be requested again.
            @Override
            protected void onPostExecute(Resources resources) {
                if (resources == null) {
                    if (taskCallback != null) {
                        taskCallback.onFailure();
                    }
                    return;
                }
                // The loader gets the new Resources and leaves default mode before refreshColors,
                // so cached theme colours are re-read from the skin.
                ThemeManager.this.resources = resources;
                skinResources.setIsDefaultSkin(false);
                skinResources.setResources(getResources());
                skinResources.refreshColors();
                themeMode = mode;
                if (getResources() != null) {
                    if (taskCallback != null) {
                        taskCallback.onSuccess();
                    }
                    // In colour mode the persisted colour (0 if none was saved) is applied on top
                    // of the skin's colours. Mode and path are persisted only after the callback's
                    // onSuccess.
                    if (getThemeMode() == THEME_COLOR) {
                        setThemeColor(SPHelperTemp.getInstance().getInt(SP_THEME_COLOR, 0));
                    } else {
                        notifySkinUpdate(true);
                    }
                    SPHelperTemp.getInstance().setInt(SP_THEME_MODE, getThemeMode());
                    SPHelperTemp.getInstance().setString(SP_THEME_PATH, themePath);
                } else {
                    if (taskCallback != null) {
                        taskCallback.onFailure();
                    }
                }
            }
        }.execute(path);
    }

    /**
     * 设置主题色
     */
    public void setThemeColorId(int... colors) {
        skinResources.setThemeColorId(colors);
    }

    private boolean hasListener(OnThemeChangedListener listener) {
        return false;
    }

    private void registerListener(OnThemeChangedListener listener) {

    }

    /**
     * Overrides every registered theme colour with one value and persists it; a later
     * refreshColors re-reads them from resources.
     */
    public void setThemeColor(int color) {
        skinResources.setThemeColor(color);
        notifySkinUpdate(false);
        SPHelperTemp.getInstance().setInt(SP_THEME_COLOR, color);
    }

    /**
     * 加载皮肤信息
     */

    public void setThemeMode(int mode, String path, ThemeApplyCallback taskCallback) {
        // THEME_DEFAULT reports success before anything changes. COLOR and NIGHT load only when
        // the mode differs from the current one, so asking again for the active mode, even with
        // another path, neither loads nor calls back. SKIN reloads every time. Both return,
        // leaving the block below to DEFAULT and unlisted values.
        switch (mode) {
            case THEME_DEFAULT:
                if (taskCallback != null) {
                    taskCallback.onSuccess();
                }
                break;
            case THEME_COLOR:
            case THEME_NIGHT:
                if (mode != this.themeMode) {
                    applySkin(path,mode, taskCallback);
                }
                return;
            case THEME_SKIN:
                applySkin(path, mode , taskCallback);
                return;
        }
        // Points the loader back at the app's own Resources and re-reads theme colours; when the
        // mode already matches, nothing is done. Only the mode is persisted here, not the path.
        if (mode != this.themeMode) {
            skinResources.setIsDefaultSkin(true);
            resources = appContext.getResources();
            skinResources.setResources(resources);
            skinResources.refreshColors();
            themeMode = mode;
            notifySkinUpdate(true);
            SPHelperTemp.getInstance().setInt(SP_THEME_MODE, themeMode);
        }
    }

    public void notifySkinUpdate(boolean isDefault) {


    }

    public int getThemeMode() {
        return themeMode;
    }

    public boolean isDefaultTheme() {
        return themeMode == THEME_DEFAULT;
    }

    @Deprecated
    public boolean isDarkTheme() {
        // True for THEME_DEFAULT as well as THEME_NIGHT, false for COLOR and SKIN.
        return themeMode == THEME_DEFAULT || themeMode == THEME_NIGHT;
    }

    /**
     * Each getter returns the skin's same-named resource when a skin is active and defines it,
     * else the app's own.
     */
    public boolean getBoolean(int id) {
        return this.skinResources.getBoolean2(id);
    }

    public int getDimensionPixelSize(int id) {
        return this.skinResources.getDimensionPixelSize2(id);
    }

    public int getColor(int id) {
        return skinResources.getColor2(id);
    }

    public ColorStateList getColorStateList(int id) {
        return skinResources.getColorStateList2(id);
    }

    public Drawable getDrawable(int id) {
        return getDrawable(id, false);
    }

    public Resources getResources() {
        return this.resources;
    }

    public Drawable getDrawable(int id, boolean theme) {
        return skinResources.getDrawable2(id, theme);
    }

    public String getString(int id) {
        return skinResources.getString2(id);
    }

    public int getIdentifier(String str1, String str2) {
        return skinResources.getIdentifier2(str1, str2);
    }

    public int getInteger(int id) {
        return skinResources.getInteger2(id);
    }
}
