package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;

public class PluginSkinResources extends Resources {

    private static HashSet<Integer> skinResIds = new HashSet<Integer>();

    static {
        skinResIds.add(R.drawable.bookshelf__folder_item_view__background);
        skinResIds.add(R.drawable.bookshelf_header_shadow);
        skinResIds.add(R.drawable.bookshelf_menu_open);
        skinResIds.add(R.drawable.bookshelf_sidebar_icon);
        skinResIds.add(R.drawable.cover_default_new);
        skinResIds.add(R.drawable.cover_net);
        skinResIds.add(R.dimen.bookshelf_dock_yoffset);
        skinResIds.add(R.color.bookshelf__header_view__text_color_normal);
        skinResIds.add(R.drawable.bookshelf_search_icon);
        skinResIds.add(R.color.book_shelf_head_loading_color);
        skinResIds.add(R.drawable.bookshelf_book_shop_arrow);
        skinResIds.add(R.drawable.bookshelf_book_shop_arrow);
        skinResIds.add(R.drawable.bookshelf_sort_icon);
    }

    private String skinName = null;

    private Resources skinResources = null;

    public PluginSkinResources(AssetManager assets, DisplayMetrics metrics, Configuration config, String skinName) {
        super(assets, metrics, config);
        this.skinName = skinName;
    }


    public static String getSkinPath(String skinName) {
        return (PATH.getSkinDir() + skinName) + "/zy.skin";
    }

    private void loadSkinResources() throws Exception {
        if (skinResources == null) {
            final AssetManager assetManager = AssetManager.class.newInstance();
            final Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
            if (!(new File(getSkinPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin))).exists()) {
                ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
            }
            addAssetPath.invoke(assetManager, getSkinPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
            skinResources = new Resources(assetManager, getDisplayMetrics(), getConfiguration());
        }
    }

    private int getSkinResourceId(int resId) throws NotFoundException {
        if (resId == 0) {
            throw new NotFoundException("resource id is 0");
        }

        final String name = IreaderApplication.getInstance().getApplicationContext().getResources().getResourceName(resId);
        String finalName = null;
        try {
            finalName = name.replace(APP.getAppContext().getPackageName(), "com.vellelor.iReaderFree");
        } catch (Exception e) {
            finalName = name;
        }

        final int skinId = skinResources.getIdentifier(finalName, null, null);
        if (skinId == 0) {
            throw new NotFoundException("skin resource id is 0");
        }
        return skinId;
    }

    /**
     * 在皮肤资源中查找资源 id
     *
     * @param name       资源名称
     * @param defType    默认资源类型
     * @param defPackage 默认包名
     * @return 资源 id，失败时返回 0
     */
    public int getSkinIdentifier(String name, String defType, String defPackage) {
        int count = 0;
        try {
            loadSkinResources();
            count = skinResources.getIdentifier(name, defType, defPackage);
        } catch (Exception e) {
            LOG.e(e);
        }
        return count;
    }

    @Override
    public int getColor(int resId) throws NotFoundException {
        if (!skinResIds.contains(resId)) {
            return super.getColor(resId);
        }

        try {
            loadSkinResources();
            return skinResources.getColor(getSkinResourceId(resId));
        } catch (Exception e) {
        }
        return super.getColor(resId);
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        if (!skinResIds.contains(id)) {
            return super.getColorStateList(id);
        }

        try {
            loadSkinResources();
            return skinResources.getColorStateList(getSkinResourceId(id));
        } catch (Exception e) {
        }
        return super.getColorStateList(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        if (!skinResIds.contains(id)) {
            return super.getDimensionPixelOffset(id);
        }

        try {
            loadSkinResources();
            return skinResources.getDimensionPixelOffset(getSkinResourceId(id));
        } catch (Exception e) {
        }
        return super.getDimensionPixelOffset(id);
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        if (!skinResIds.contains(id)) {
            return super.getDrawable(id);
        }

        if (id == 0) {
            return null;
        }
        try {
            loadSkinResources();
            final int skinResourceId = getSkinResourceId(id);
            return skinResources.getDrawable(skinResourceId);
        } catch (Exception e) {
            e.getMessage();
            LOG.e(e);
        }

        return super.getDrawable(id);
    }

    /**
     * 获取皮肤
     */
    public String getSkinName() {
        return skinName;
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        if (!skinResIds.contains(id)) {
            return super.openRawResource(id, value);
        }

        try {
            loadSkinResources();
            return skinResources.openRawResource(getSkinResourceId(id), value);
        } catch (Exception e) {
        }
        return super.openRawResource(id, value);
    }

    public Drawable getSkinDrawable(int id) throws NotFoundException {
        if (id == 0) {
            return null;
        }
        try {
            loadSkinResources();
            return skinResources.getDrawable(id);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
        if (skinResources != null) {
            skinResources.updateConfiguration(config, metrics);
        }
    }
}
