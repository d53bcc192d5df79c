/*
 * Skin theme that serves drawables from a skin folder named after the current theme. initVersion
 * must run before theme(): it sets mThemeName, gives VolleyLoader the new skin name, creates the
 * TypedValue that the resource-type checks read, and has SkinFileStore load the theme's resources.
 * theme() then checks that the skin folder exists, classifies the resource by file extension and
 * builds an XML, nine-patch or plain bitmap drawable, yielding null on any failure. Colors come
 * straight from the app's own resources.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

import app.core.SkinFileStore;

/**
 * Skin theme
 *
 */
public final class SkinTheme extends AbsTheme
{
    private SkinFileStore skinStore;

    private Drawable loadXmlDrawable(String fileName, int drawableId)
    {
        return null;
    }

    public SkinTheme(String defaultName, Context mContext)
    {
        this.mDefualtThemeName = defaultName;
        mAppContext = mContext;
        skinStore = new SkinFileStore();
        isSkinDirExist();
    }

    private boolean isSkinDirExist()
    {
        String filePath = PATH.getSkinDir();
        if (filePath != null && !filePath.equals("")) {
            File dir = new File(filePath);
            if (!dir.exists()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isCurrDefaultSkin(String key)
    {
        // A null default name makes every key count as the default skin.
        return mDefualtThemeName == null || mDefualtThemeName.equals(key);
    }

    @Override
    public boolean initThemeVersion(String skinVersion)
    {
        if (skinStore == null)
            skinStore = new SkinFileStore();

        if (skinStore == null) {
            skinStore = new SkinFileStore();
        }
        if (mTypedValue == null) {
            mTypedValue = new TypedValue();
        }
        skinStore.setThemeVersion(skinVersion);
        // The result depends on the static mCurrThemeVersion, not on skinVersion; the argument
        // only goes to the SkinFileStore.
        return "3".equals(mCurrThemeVersion);
    }

    @Override
    public boolean isNinePath(int drawableId)
    {
        return is9PathDrawble(drawableId);
    }

    @Override
    public boolean isXMLDrawable(int drawableId)
    {
        return isXmlDrawble(drawableId);
    }

    @Override
    public Drawable theme(int resId)
    {
        // Created on first use and reused by later calls, since it needs this theme as well as the
        // context.
        if(mParser == null){
            mParser = new ThemeDrawableParser(mAppContext, this);
        }
        if (!FILE.isDirExist(PATH.getSkinDir() + mThemeName)) {
            return null;
        }
        Drawable dr = null;
        try {
            // Order matters: the nine-patch test must come before the plain-bitmap branch, because
            // a .9.png would otherwise be wrapped as a BitmapDrawable and lose its stretch
            // regions.
            if (isXmlDrawble(resId)) {
                dr = loadXmlDrawable(mThemeName, resId);
            } else if (is9PathDrawble(resId)) {

                Bitmap bmpSrc = getBitmapByNoState160(resId);
                if (bmpSrc != null) {
                    dr = mParser.toNinePatchDrawable(bmpSrc);
                }

            } else {

                Bitmap bmpSrc = getBitmapByNoState160(resId);
                if (bmpSrc != null) {
                    dr = new BitmapDrawable(bmpSrc);
                }
            }
        } catch (Exception e) {
        }

        // Any exception while building leaves dr null, so callers get null both for a missing skin
        // folder and for a load failure.
        return dr;

    }

    @Override
    public void initVersion(String name)
    {
        VolleyLoader.getInstance().switchSkinName(name);
        mThemeName = name;

        if (skinStore == null) {
            skinStore = new SkinFileStore();
        }
        if (mTypedValue == null) {
            mTypedValue = new TypedValue();
        }
        skinStore.loadThemeResources(mThemeName);
    }

    @Override
    public void doSkin(String key)
    {
    }

    @Override
    public int loadColor(int resId)
    {
        return APP.getResources().getColor(resId);
    }

    @Override
    public Drawable loadDrawable(int resId)
    {
        return null;
    }

    @Override
    public boolean loadThemeCheckXML(int resId)
    {
        return false;
    }

    @Override
    public Bitmap getBitmapByNoState160(int drawableId)
    {
        return null;
    }

    @Override
    public Bitmap getBitmapByNoState(int drawableId)
    {
        return null;
    }

}
