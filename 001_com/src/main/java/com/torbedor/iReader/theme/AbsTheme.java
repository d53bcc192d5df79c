/*
 * Base for themes that swap app resources: it holds the theme name, context, parser and one shared
 * TypedValue, and gives subclasses helpers that read a resource's packaged file path to tell XML,
 * nine-patch and plain bitmap drawables apart. isXmlDrawble, is9PathDrawble and resPath all refill
 * the same mTypedValue, so a subclass must create it first and the helpers are not meant for
 * concurrent calls. getOption builds the decode options used to scale theme bitmaps.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;

public abstract class AbsTheme implements ITheme
{
    public static String mCurrThemeVersion = "";

    public Context mAppContext;

    public String mThemeName;
    public String mDefualtThemeName;

    public ArrayList<ThemeItem> mThemeItems;

    public ThemeDrawableParser mParser;

    public abstract Drawable theme(int resId);

    public abstract Drawable loadDrawable(int resId);

    public abstract boolean initThemeVersion(String skinVersion);

    public abstract void initVersion(String name);

    public abstract boolean isXMLDrawable(int drawableId);

    public abstract boolean isNinePath(int drawableId);

    public abstract int loadColor(int resId);

    /**
     * getValue with resolveRefs true fills string with the resource's packaged file path, so the
     * check is on that file's extension; a resource with no path gives false.
     */
    public boolean isXmlDrawble(int resId)
    {
        APP.getAppContext().getResources().getValue(resId, mTypedValue, true);
        if (!isNull(mTypedValue.string)) {
            return ((String) mTypedValue.string).endsWith(".xml");
        }
        return false;
    }

    public boolean is9PathDrawble(int resId)
    {
        APP.getAppContext().getResources().getValue(resId, mTypedValue, true);
        if (!isNull(mTypedValue.string)) {
            return ((String) mTypedValue.string).endsWith(".9.png");
        }
        return false;
    }

    public abstract Bitmap getBitmapByNoState160(int drawableId);

    public abstract Bitmap getBitmapByNoState(int drawableId);

    /**
     * File name of the resource, without its directory
     */
    public String resPath(int resId)
    {
        // Example: a path of res/drawable-hdpi/bg.png yields bg.png; a path with no slash gives
        // lastIndexOf -1, so the whole path is kept.
        APP.getAppContext().getResources().getValue(resId, mTypedValue, true);
        String name;
        if (!isNull(mTypedValue.string)) {
            String path = (String) mTypedValue.string;
            name = path.substring(path.lastIndexOf("/") + 1, path.length());
        } else {
            name = "";
        }
        return name;
    }

    public static boolean isNull(CharSequence str)
    {
        return (str == null || str.equals(""));
    }

    public TypedValue mTypedValue;

    public Bitmap loadBitmap(String path, int type)
    {
        return null;
    }

    public Bitmap loadBitmap160(int rid)
    {
        return null;
    }

    public BitmapFactory.Options getOption()
    {
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Bitmaps are read as 240 dpi and scaled to 160 times the screen density: at density 2.0
        // the target is 320, so images grow by 320/240.
        option.inDensity = 240;
        option.inTargetDensity = (int) (160 * mAppContext.getResources().getDisplayMetrics().density);
        option.inScaled = true;
        return option;
    }

    @Override
    public void addThemeByThemeName(String themeName)
    {
    }

    @Override
    public void updateThemeByThemeName(String themeName)
    {
    }

    @Override
    public void deleteThemeByThemeName(String themeName)
    {
    }

}
