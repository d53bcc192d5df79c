/*
 * Resolves Android resource ids and names by trying up to three sources in turn, so a lookup that
 * misses in one source is retried in the next. Each id-based getter first asks the inherited
 * Resources built from the constructor's AssetManager. On NotFoundException it asks
 * PluginUtil.getPluginResource for a Resources matching the id, and if that returns null or
 * anything in that step throws, it asks the application's baseResources. Only the last
 * baseResources call can throw back to the caller. The class holds no fields, and baseResources is
 * read from IreaderApplication.getInstance() on every fallback, so that singleton must be ready
 * before any lookup misses the first source.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.io.InputStream;

public class PluginResources extends Resources {

    /**
     * The AssetManager given here decides what the first, inherited lookup in every getter can
     * see; metrics and config go unchanged to Resources.
     */
    public PluginResources(final AssetManager assets, final DisplayMetrics metrics,
                           final Configuration config) {
        super(assets, metrics, config);
    }

    /**
     * 通过加载对象所在的插件来获取Resources
     */

    @Override
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        // search is empty, so the first stage is just the super call. For example, an id absent
        // from this object's assets makes super throw NotFoundException, which is dropped.
        // PluginUtil then yields either a Resources to ask or null, and null sends the call to
        // baseResources.
        try {
            search(id);
            return super.getAnimation(id);
        } catch (NotFoundException nfe) {

        }

        // Any exception from the plugin or base call is swallowed here, so baseResources can be
        // queried twice: once inside this try and again below, where a failure does reach the
        // caller.
        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getAnimation(id);
            else
                return IreaderApplication.getInstance().baseResources.getAnimation(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getAnimation(id);
    }

    /**
     * Only NotFoundException from super starts the fallback; any other exception thrown by the
     * inherited lookup leaves the method without trying the plugin or base sources.
     */
    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        try {
            search(id);
            return super.getBoolean(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getBoolean(id);
            else
                return IreaderApplication.getInstance().baseResources.getBoolean(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getBoolean(id);
    }

    /**
     * Requires API 23, where the theme-aware overload exists; the same Theme object is handed to
     * whichever of the three sources answers.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        try {
            search(id);
            return super.getColor(id, theme);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getColor(id, theme);
            else
                return IreaderApplication.getInstance().baseResources.getColor(id, theme);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getColor(id, theme);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        try {
            // Id 0 never names a real resource, so it is answered at once with a one-colour list
            // built from 0, which is fully transparent ARGB, instead of running the lookup chain.
            if (id == 0) {
                //加个容错
                return ColorStateList.valueOf(0);
            }

            search(id);
            return super.getColorStateList(id, theme);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getColorStateList(id, theme);
            else
                return IreaderApplication.getInstance().baseResources.getColorStateList(id, theme);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getColorStateList(id, theme);
    }

    /**
     * The result is already scaled to pixels by the metrics of whichever Resources answers, and
     * each source applies its own metrics.
     */
    @Override
    public float getDimension(int id) throws NotFoundException {
        try {
            search(id);
            return super.getDimension(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getDimension(id);
            else
                return IreaderApplication.getInstance().baseResources.getDimension(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getDimension(id);
    }

    /**
     * Truncates the scaled dimension toward zero: a value that scales to 1.4px gives 1, and one
     * that scales to 0.3px gives 0.
     */
    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        try {
            search(id);
            return super.getDimensionPixelOffset(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getDimensionPixelOffset(id);
            else
                return IreaderApplication.getInstance().baseResources.getDimensionPixelOffset(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getDimensionPixelOffset(id);
    }

    /**
     * Rounds instead of truncating, and a non-zero dimension gives at least 1: 1.4px gives 1,
     * 1.6px gives 2, and 0.3px still gives 1.
     */
    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        try {
            search(id);
            return super.getDimensionPixelSize(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getDimensionPixelSize(id);
            else
                return IreaderApplication.getInstance().baseResources.getDimensionPixelSize(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getDimensionPixelSize(id);
    }

    /**
     * The inherited call is guarded against any Throwable, not only NotFoundException, so even an
     * error from the framework leads to freshly measured metrics of the default display.
     */
    @Override
    public DisplayMetrics getDisplayMetrics() {
        try {
            return super.getDisplayMetrics();
        } catch (Throwable e) {
            // A new object is filled so the caller gets a non-null DisplayMetrics even when the
            // window service lookup fails; it is then simply left unfilled.
            DisplayMetrics metrics = new DisplayMetrics();
            try {
                WindowManager wm = (WindowManager) APP.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                // If no default display is returned, metrics stays unfilled and is still returned.
                if (wm.getDefaultDisplay() != null) {
                    wm.getDefaultDisplay().getMetrics(metrics);
                }
            } catch (Throwable e1) {
                // The failure is logged with only its message and is not rethrown.
                LOG.E("getDisplayMetrics", e1.getMessage());
            }
            return metrics;
        }
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        try {
        	// Id 0 returns a transparent ColorDrawable, so a caller holding no drawable id gets an
        	// empty drawable instead of an exception from the chain.
        	if (id == 0) {
        		//加个容错
        		return new ColorDrawable(0);
        	}
        	
            // This first stage catches any Exception rather than only NotFoundException, so any
            // failure of the inherited drawable load moves on to the plugin lookup.
            search(id);
            return super.getDrawable(id);
        } catch (Exception nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getDrawable(id);
            else
                return IreaderApplication.getInstance().baseResources.getDrawable(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getDrawable(id);
    }

    /**
     * Requires API 21. Both density and theme are passed untouched to each source in turn, so the
     * density bucket chosen is the same whichever source answers.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        try {
            search(id);
            return super.getDrawableForDensity(id, density, theme);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getDrawableForDensity(id, density, theme);
            else
                return IreaderApplication.getInstance().baseResources.getDrawableForDensity(id,
                        density, theme);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getDrawableForDensity(id, density,
                theme);
    }

    /**
     * For a fraction stored as 50% with base 200 the result is 100; a value stored as 50%p is
     * scaled by pbase instead.
     */
    @Override
    public float getFraction(int id, int base, int pbase) {
        try {
            search(id);
            return super.getFraction(id, base, pbase);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getFraction(id, base, pbase);
            else
                return IreaderApplication.getInstance().baseResources.getFraction(id, base, pbase);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getFraction(id, base, pbase);
    }

    /**
     * Name-based lookups skip PluginUtil, whose lookup takes an id. Only a NotFoundException from
     * super falls back to baseResources, so if super returns 0 without throwing, that 0 is passed
     * on as is.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        try {
            return super.getIdentifier(name, defType, defPackage);
        } catch (Resources.NotFoundException e) {
            return IreaderApplication.getInstance().baseResources.getIdentifier(name, defType,
                    defPackage);
        }
    }

    /**
     * The array comes from the first source that answers; arrays from different sources are never
     * merged.
     */
    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        try {
            search(id);
            return super.getIntArray(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getIntArray(id);
            else
                return IreaderApplication.getInstance().baseResources.getIntArray(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getIntArray(id);
    }

    /**
     * Follows the same chain as getBoolean, and only NotFoundException from super leads to the
     * plugin and base lookups.
     */
    @Override
    public int getInteger(int id) throws NotFoundException {
        try {
            search(id);
            return super.getInteger(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getInteger(id);
            else
                return IreaderApplication.getInstance().baseResources.getInteger(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getInteger(id);
    }

    /**
     * The returned parser belongs to the caller, who should close it when inflation ends,
     * whichever source produced it.
     */
    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        try {
            search(id);
            return super.getLayout(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getLayout(id);
            else
                return IreaderApplication.getInstance().baseResources.getLayout(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getLayout(id);
    }

    /**
     * Decodes the movie from the raw data of whichever source has the id.
     */
    @Override
    public Movie getMovie(int id) throws NotFoundException {
        try {
            search(id);
            return super.getMovie(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getMovie(id);
            else
                return IreaderApplication.getInstance().baseResources.getMovie(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getMovie(id);
    }

    /**
     * quantity picks the plural form by the locale's rules of the answering source: in English, 1
     * selects the one form and 5 selects the other form.
     */
    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        try {
            search(id);
            return super.getQuantityString(id, quantity);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getQuantityString(id, quantity);
            else
                return IreaderApplication.getInstance().baseResources.getQuantityString(id,
                        quantity);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getQuantityString(id, quantity);
    }

    /**
     * Same plural selection as getQuantityString, but styling spans in the text are kept.
     */
    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        try {
            search(id);
            return super.getQuantityText(id, quantity);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getQuantityText(id, quantity);
            else
                return IreaderApplication.getInstance().baseResources.getQuantityText(id, quantity);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getQuantityText(id, quantity);
    }

    /**
     * For an id whose full name is pkg:string/title, this returns title.
     */
    @Override
    public String getResourceEntryName(int resid) throws NotFoundException {
        try {
            search(resid);
            return super.getResourceEntryName(resid);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(resid);
            if (resources != null)
                return resources.getResourceEntryName(resid);
            else
                return IreaderApplication.getInstance().baseResources.getResourceEntryName(resid);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getResourceEntryName(resid);
    }

    /**
     * For the same example id, this returns the whole pkg:string/title.
     */
    @Override
    public String getResourceName(int resid) throws NotFoundException {
        try {
            search(resid);
            return super.getResourceName(resid);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(resid);
            if (resources != null)
                return resources.getResourceName(resid);
            else
                return IreaderApplication.getInstance().baseResources.getResourceName(resid);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getResourceName(resid);
    }

    /**
     * For the same example id, this returns pkg, the package part of the name of whichever source
     * knows the id.
     */
    @Override
    public String getResourcePackageName(int resid) throws NotFoundException {
        try {
            search(resid);
            return super.getResourcePackageName(resid);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(resid);
            if (resources != null)
                return resources.getResourcePackageName(resid);
            else
                return IreaderApplication.getInstance().baseResources.getResourcePackageName(resid);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getResourcePackageName(resid);
    }

    /**
     * For the same example id, this returns string.
     */
    @Override
    public String getResourceTypeName(int resid) throws NotFoundException {
        try {
            search(resid);
            return super.getResourceTypeName(resid);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(resid);
            if (resources != null)
                return resources.getResourceTypeName(resid);
            else
                return IreaderApplication.getInstance().baseResources.getResourceTypeName(resid);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getResourceTypeName(resid);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        try {
        	// Id 0 returns an empty string at once, so a caller with no string id gets text it can
        	// still display instead of an exception.
        	if (id == 0) {
        		//加个容错
        		return "";
        	}
        	
            search(id);
            return super.getString(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getString(id);
            else
                return IreaderApplication.getInstance().baseResources.getString(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getString(id);
    }

    /**
     * The whole array comes from a single source; a plugin array is never padded with base
     * entries.
     */
    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        try {
            search(id);
            return super.getStringArray(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getStringArray(id);
            else
                return IreaderApplication.getInstance().baseResources.getStringArray(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getStringArray(id);
    }

    /**
     * Returns styled text with spans kept, unlike getString, which gives plain text.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        try {
            search(id);
            return super.getText(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getText(id);
            else
                return IreaderApplication.getInstance().baseResources.getText(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getText(id);
    }

    /**
     * Like getTextArray's string twin, the entire array comes from the first source that answers.
     */
    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        try {
            search(id);
            return super.getTextArray(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getTextArray(id);
            else
                return IreaderApplication.getInstance().baseResources.getTextArray(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getTextArray(id);
    }

    /**
     * outValue is filled in place rather than returned, so the stages are nested catches instead
     * of early returns. This first stage catches any Exception, not only NotFoundException. When
     * resolveRefs is true, references are followed to the final value.
     */
    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        try {
            search(id);
            super.getValue(id, outValue, resolveRefs);
        } catch (Exception nfe) {
            try {
                Resources resources = PluginUtil.getPluginResource(id);
                if (resources != null)
                    resources.getValue(id, outValue, resolveRefs);
                else
                    IreaderApplication.getInstance().baseResources.getValue(id, outValue,
                            resolveRefs);
            } catch (Exception e) {
                // This last base call is the only one whose exception reaches the caller.
                IreaderApplication.getInstance().baseResources.getValue(id, outValue, resolveRefs);
            }
        }
    }

    /**
     * The parser reads a compiled XML resource from whichever source answered; the caller should
     * close it.
     */
    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {
        try {
            search(id);
            return super.getXml(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getXml(id);
            else
                return IreaderApplication.getInstance().baseResources.getXml(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getXml(id);
    }

    /**
     * The caller owns the returned stream and must close it, whichever source opened it.
     */
    @Override
    public InputStream openRawResource(int id) throws NotFoundException {
        try {
            search(id);
            return super.openRawResource(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.openRawResource(id);
            else
                return IreaderApplication.getInstance().baseResources.openRawResource(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.openRawResource(id);
    }

    /**
     * The caller owns the returned descriptor and must close it.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
        try {
            search(id);
            return super.openRawResourceFd(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.openRawResourceFd(id);
            else
                return IreaderApplication.getInstance().baseResources.openRawResourceFd(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.openRawResourceFd(id);
    }

    /**
     * Empty, so it never throws. The first stage of each getter therefore reduces to the inherited
     * call, and the NotFoundException catches react only to super.
     */
    private void search(int id) {
        // 目前不做任何检查
    }

    /**
     * Only forwards to Resources; the plugin and base Resources objects are not touched here.
     */
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
    }

    /**
     * Unlike getString(int), id 0 is not short-circuited here. The answering source formats with
     * String.format rules, so a string "%1$d pages" with 3 gives "3 pages".
     */
    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        try {
            search(id);
            return super.getString(id, formatArgs);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getString(id, formatArgs);
            else
                return IreaderApplication.getInstance().baseResources.getString(id, formatArgs);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getString(id, formatArgs);
    }

    /**
     * def is what a source hands back when it has no text for the id, and the same def is passed
     * to each source in turn.
     */
    @Override
    public CharSequence getText(int id, CharSequence def) {
        try {
            search(id);
            return super.getText(id, def);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getText(id, def);
            else
                return IreaderApplication.getInstance().baseResources.getText(id, def);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getText(id, def);
    }

    /**
     * Name-based, like getIdentifier, so there is no plugin stage: a NotFoundException from super
     * goes straight to baseResources, and a failure there reaches the caller.
     */
    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        try {
            super.getValue(name, outValue, resolveRefs);
        } catch (NotFoundException nfe) {
            IreaderApplication.getInstance().baseResources.getValue(name, outValue, resolveRefs);
        }
    }

    /**
     * Deprecated overload without a theme; it follows the same three-stage order as getColor(int,
     * Theme).
     */
    @SuppressWarnings("deprecation")
    @Override
    public int getColor(int id) throws NotFoundException {
        try {
            search(id);
            return super.getColor(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getColor(id);
            else
                return IreaderApplication.getInstance().baseResources.getColor(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getColor(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        try {
            // Same id 0 guard as the theme-aware overload, giving a transparent single-colour list
            // without any lookup.
            if (id == 0) {
                //加个容错
                return ColorStateList.valueOf(0);
            }

            search(id);
            return super.getColorStateList(id);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getColorStateList(id);
            else
                return IreaderApplication.getInstance().baseResources.getColorStateList(id);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getColorStateList(id);
    }

    /**
     * Requires API 21. Unlike getDrawable(int), this overload has no id 0 guard, and its first
     * stage catches only NotFoundException.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        try {
            search(id);
            return super.getDrawable(id, theme);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getDrawable(id, theme);
            else
                return IreaderApplication.getInstance().baseResources.getDrawable(id, theme);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getDrawable(id, theme);
    }

    /**
     * First picks the plural form for quantity and then formats it: in English, a pattern "%d
     * books" for the other form, with quantity 3 and argument 3, gives "3 books".
     */
    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs)
            throws NotFoundException {
        try {
            search(id);
            return super.getQuantityString(id, quantity, formatArgs);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.getQuantityString(id, quantity, formatArgs);
            else
                return IreaderApplication.getInstance().baseResources.getQuantityString(id,
                        quantity, formatArgs);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.getQuantityString(id, quantity,
                formatArgs);
    }

    /**
     * value is used as scratch space and is filled with the raw resource's TypedValue by whichever
     * source opens the stream; the caller owns and must close the stream.
     */
    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        try {
            search(id);
            return super.openRawResource(id, value);
        } catch (NotFoundException nfe) {

        }

        try {
            Resources resources = PluginUtil.getPluginResource(id);
            if (resources != null)
                return resources.openRawResource(id, value);
            else
                return IreaderApplication.getInstance().baseResources.openRawResource(id, value);
        } catch (Exception e) {

        }

        return IreaderApplication.getInstance().baseResources.openRawResource(id, value);
    }

}
