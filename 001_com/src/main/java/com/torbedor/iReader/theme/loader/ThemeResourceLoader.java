/*
 * Looks up resources by name in a loaded skin package, falling back to the app's own Resources,
 * and tracks which colours count as theme colours. An app resource id is turned into its full
 * name, re-prefixed with the skin package and resolved in skinResources. While skinResources is
 * null or isDefaultSkin is set, every getter reads the app directly. setThemeColorId registers
 * theme colour ids by entry name, and refreshColors caches their current values. The XML parsers
 * walk colour-state-list and drawable files and store, per resource id and item index, a
 * StateEntry marking colours that point at a registered theme colour.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeResourceLoader {
    /**
     * Package prefix given to every resource name looked up in the skin, and the package
     * getIdentifier2 searches there.
     */
    private static final String THEME_PACKAGE = "com.torbedor.theme";
    /**
     * Outer key: the colour or drawable resource id that was parsed. Inner key: the position of
     * the item or shape inside it.
     */
    private SparseArray<SparseArray<StateEntry>> stateColors;
    /**
     * Registered theme colours keyed by colour resource id. They are matched against other
     * resources by entry name, since ids differ between the app and the skin package.
     */
    private SparseArray<ThemeColorEntry> themeColors;
    private Context appContext;
    /**
     * Resources of the loaded skin; null or isDefaultSkin means the getters read appContext's
     * resources instead.
     */
    private Resources skinResources;
    private boolean isDefaultSkin = false;

    public ThemeResourceLoader(Context context) {
        this.stateColors = new SparseArray<>();
        this.themeColors = new SparseArray<>();
        this.appContext = context;
    }

    // 在皮肤包中查找与应用资源同名的资源 id
    private int resolveSkinId(int resId) {
        // Throwing rather than returning 0 lets each getter's NotFoundException catch fall back to
        // the app resource. getResourceName also throws that exception for an id the app does not
        // define.
        if (resId == 0) {
            throw new Resources.NotFoundException("resource id is 0");
        }
        String resourceName = IreaderApplication.getInstance().getApplicationContext().getResources().getResourceName(resId);
        try {
            // "pkg:color/theme_color" becomes "com.torbedor.theme:color/theme_color". A name
            // without ':' makes substring(-1) throw; that is swallowed and the name is looked up
            // unchanged.
            resourceName = THEME_PACKAGE + resourceName.substring(resourceName.indexOf(":"));
        } catch (Exception e) {
        }
        try {
            // A fully qualified name needs no type or package argument. 0 means the skin has no
            // such resource, and anything thrown is also reported as 0.
            return skinResources.getIdentifier(resourceName, null, null);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Static form used to check Resources that no loader holds yet. It returns 0 for a zero id or
     * null Resources instead of throwing, and lets exceptions from getResourceName or
     * getIdentifier through.
     */
    public static int resolveSkinIdFor(Resources resources, int resId) {
        if (resId == 0 || resources == null) {
            return 0;
        }
        String resourceName_new = IreaderApplication.getInstance().getApplicationContext().getResources().getResourceName(resId);
        try {
            resourceName_new = THEME_PACKAGE + resourceName_new.substring(resourceName_new.indexOf(":"));
        } catch (Exception e) {
        }
        return resources.getIdentifier(resourceName_new, null, null);
    }

    private void parseColorStateList(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, int resId) throws XmlPullParserException, IOException {
        // Items are the children of the root element, one level deeper than where the parser
        // stands. Event codes are XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG.
        // An END_TAG above item depth closes the root and ends the walk.
        int depth = xmlPullParser.getDepth() + 1;
        int index = 0;
        while (true) {
            int next = xmlPullParser.next();
            if (next == 1) {
                return;
            }
            int currentDepth = xmlPullParser.getDepth();
            if (currentDepth < depth && next == 3) {
                return;
            }
            if (next == 2 && currentDepth <= depth && xmlPullParser.getName().equals("item")) {
                // The AttributeSet wraps the same parser, so it yields the attributes of the tag
                // just read. A literal colour has no resource id, giving 0, a null entry name and
                // flags 0; a reference to a registered theme colour gives flags 4.
                TypedArray obtainAttributes = resources.obtainAttributes(attributeSet, new int[]{android.R.attr.color});
                int resourceId = obtainAttributes.getResourceId(0, 0);
                int flags = this.isThemeColorName(getResourceEntryName2(resourceId)) ? 4 : 0;
                obtainAttributes.recycle();
                SparseArray<StateEntry> sparseArray = this.stateColors.get(resId);
                if (sparseArray == null) {
                    sparseArray = new SparseArray<>(1);
                    this.stateColors.put(resId, sparseArray);
                }
                StateEntry stateEntry = new StateEntry();
                stateEntry.flags = flags;
                stateEntry.colorResId = resourceId;
                // index follows item order and counts only item tags, so entry 0 is the first item
                // in the file.
                sparseArray.put(index, stateEntry);
                index++;
            }
        }
    }

    /**
     * Collects the solid and stroke colour references of one shape into a single StateEntry,
     * stored at the given index under resId. A shape with neither still stores an entry with both
     * ids 0 and no flags, replacing what was at that index.
     */
    private void parseShape(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, int resId, int index) throws XmlPullParserException, IOException {
        int depth = xmlPullParser.getDepth() + 1;
        StateEntry stateEntry = new StateEntry();
        while (true) {
            int next = xmlPullParser.next();
            if (next == 1) {
                break;
            }
            int currentDepth = xmlPullParser.getDepth();
            if (currentDepth < depth && next == 3) {
                break;
            }
            if (next == 2 && currentDepth <= depth) {
                String name = xmlPullParser.getName();
                boolean isThemeColor = false;
                if (name.equals("solid")) {
                    TypedArray obtainAttributes = resources.obtainAttributes(attributeSet, new int[]{android.R.attr.color});
                    stateEntry.colorResId = obtainAttributes.getResourceId(0, 0);
                    if (this.isThemeColorName(getResourceEntryName2(stateEntry.colorResId))) {
                        isThemeColor = true;
                    }
                    if (isThemeColor) {
                        stateEntry.flags |= 1;
                    }
                    obtainAttributes.recycle();
                } else if (name.equals("stroke")) {
                    TypedArray obtainAttributes = resources.obtainAttributes(attributeSet, new int[]{android.R.attr.color});
                    stateEntry.strokeResId = obtainAttributes.getResourceId(0, 0);
                    if (this.isThemeColorName(getResourceEntryName2(stateEntry.strokeResId))) {
                        isThemeColor = true;
                    }
                    if (isThemeColor) {
                        stateEntry.flags |= 2;
                    }
                    obtainAttributes.recycle();
                }
            }
        }
        SparseArray<StateEntry> sparseArray = this.stateColors.get(resId);
        if (sparseArray == null) {
            sparseArray = new SparseArray<>(1);
            this.stateColors.put(resId, sparseArray);
        }
        sparseArray.put(index, stateEntry);
    }

    /**
     * Linear scan over registered entries by entry name; a null argument, as for a zero id,
     * matches none of them.
     */
    private boolean isThemeColorName(String name) {
        for (int i = 0; i < this.themeColors.size(); i++) {
            if (this.themeColors.valueAt(i).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With references resolved, a value with no file string is a plain colour and becomes a single
     * entry at index 0 holding the id the value resolved from. A value naming an .xml file is
     * parsed as a colour state list through the hidden loadXmlResourceParser method, reached by
     * reflection. Any exception there is swallowed.
     */
    private void loadColorStateResource(Resources resources, int resId) {
        TypedValue typedValue = new TypedValue();
        resources.getValue(resId, typedValue, true);
        if (TextUtils.isEmpty(typedValue.string)) {
            int flags = this.isThemeColorName(this.getResourceEntryName2(typedValue.resourceId)) ? 4 : 0;
            SparseArray<StateEntry> sparseArray = new SparseArray<>(1);
            StateEntry stateEntry = new StateEntry();
            stateEntry.flags = flags;
            stateEntry.colorResId = typedValue.resourceId;
            sparseArray.put(0, stateEntry);
            this.stateColors.put(resId, sparseArray);
        } else if (typedValue.string.toString().endsWith(".xml")) {
            try {
                XmlResourceParser xmlResourceParser = (XmlResourceParser) Util.getMethod(resources.getClass(), "loadXmlResourceParser", String.class, Integer.TYPE, Integer.TYPE, String.class).invoke(resources, typedValue.string.toString(), resId, typedValue.assetCookie, "colorstatelist");
                AttributeSet asAttributeSet = Xml.asAttributeSet(xmlResourceParser);
                while (true) {
                    int next = xmlResourceParser.next();
                    // Skips leading events to the first START_TAG (2); reaching END_DOCUMENT (1)
                    // first means an empty file and throws.
                    if (next == 2 || next == 1) {
                        if (next == 2) {
                            this.parseColorStateList(resources, xmlResourceParser, asAttributeSet, resId);
                            xmlResourceParser.close();
                            return;
                        }
                        throw new XmlPullParserException("No start tag found");
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * drawableResId 0 means the drawable is resId itself. Both the value and the XML come from the
     * app's own Resources, not from the Resources the caller parsed with. Only .xml drawables are
     * walked, into stateColors under resId at index. Exceptions are logged, and the parser is
     * closed in finally.
     */
    private void loadDrawableResource(int resId, int drawableResId, int index) {
        XmlResourceParser xmlResourceParser = null;
        int valueResId = drawableResId;
        try {
            TypedValue typedValue = new TypedValue();
            if (valueResId == 0) {
                valueResId = resId;
            }
            this.appContext.getResources().getValue(valueResId, typedValue, true);
            if (typedValue.string.toString().endsWith(".xml")) {
                xmlResourceParser = (XmlResourceParser) Util.getMethod(this.appContext.getResources().getClass(), "loadXmlResourceParser", String.class, Integer.TYPE, Integer.TYPE, String.class).invoke(this.appContext.getResources(), typedValue.string.toString(), valueResId, typedValue.assetCookie, "drawable");
                this.loadDrawableXml(this.appContext.getResources(), xmlResourceParser, resId, index);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (xmlResourceParser != null) {
                xmlResourceParser.close();
            }
        }
    }

    /**
     * Example: with a skin active, R.color.x becomes "com.torbedor.theme:color/x"; if the skin
     * defines it, its colour is returned, otherwise the app's. A NotFoundException from either
     * lookup also falls back to the app, which throws again if the app lacks the id too.
     */
    public int getColor2(int resId) {
        try {
            if (this.skinResources == null || this.isDefaultSkin) {
                return this.appContext.getResources().getColor(resId);
            }
            int resolveSkinId = resolveSkinId(resId);
            return resolveSkinId != 0 ? this.skinResources.getColor(resolveSkinId) : this.appContext.getResources().getColor(resId);
        } catch (Resources.NotFoundException e) {
            return this.appContext.getResources().getColor(resId);
        }
    }

    public ColorStateList getColorStateList2(int resId) {
        int identifier;
        ColorStateList colorStateList = null;
        // Never returns null. If neither Resources yields a list, a one-entry list is built from
        // getColor2, with a single state set holding 0.
        boolean useSkin = this.skinResources != null && !this.isDefaultSkin;
        if (useSkin) {
            identifier = resolveSkinId(resId);
            try {
                if (identifier == 0) {
                    colorStateList = this.appContext.getResources().getColorStateList(resId);
                } else {
                    colorStateList = this.skinResources.getColorStateList(identifier);
                }
            } catch (Resources.NotFoundException e) {
            }
        } else {
            try {
                colorStateList = this.appContext.getResources().getColorStateList(resId);
            } catch (Resources.NotFoundException e) {
            }
        }
        if (colorStateList == null) {
            colorStateList = new ColorStateList(new int[1][1], new int[]{this.getColor2(resId)});
        }
        return colorStateList;
    }

    /**
     * Same skin-then-app fallback as getColor2; the boolean, drawable, integer and string getters
     * below follow the same pattern.
     */
    public int getDimensionPixelSize2(int resId) {
        if (this.skinResources == null || this.isDefaultSkin) {
            return this.appContext.getResources().getDimensionPixelSize(resId);
        }
        try {
            int resolveSkinId = resolveSkinId(resId);
            return resolveSkinId != 0 ? this.skinResources.getDimensionPixelSize(resolveSkinId) : this.appContext.getResources().getDimensionPixelSize(resId);
        } catch (Resources.NotFoundException e) {
            return this.appContext.getResources().getDimensionPixelSize(resId);
        }
    }

    public boolean getBoolean2(int resId) {
        if (this.skinResources == null || this.isDefaultSkin) {
            return this.appContext.getResources().getBoolean(resId);
        }
        try {
            int resolveSkinId = resolveSkinId(resId);
            return resolveSkinId != 0 ? this.skinResources.getBoolean(resolveSkinId) : this.appContext.getResources().getBoolean(resId);
        } catch (Resources.NotFoundException e) {
            return this.appContext.getResources().getBoolean(resId);
        }
    }

    public Drawable getDrawable2(int resId, boolean theme) {
        if (this.skinResources == null || this.isDefaultSkin) {
            return this.appContext.getResources().getDrawable(resId);
        }
        try {
            int resolveSkinId = resolveSkinId(resId);
            return resolveSkinId != 0 ? this.skinResources.getDrawable(resolveSkinId) : this.appContext.getResources().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            return this.appContext.getResources().getDrawable(resId);
        }
    }

    /**
     * Searches by name in the app package first, then in the skin's THEME_PACKAGE. With no skin
     * loaded the second call throws, the exception is caught, and 0 is returned.
     */
    public int getIdentifier2(String name, String defType) {
        int identifier;
        try {
            identifier = this.appContext.getResources().getIdentifier(name, defType, this.appContext.getPackageName());
        } catch (Exception e) {
            identifier = 0;
        }
        if (identifier == 0) {
            try {
                identifier = this.skinResources.getIdentifier(name, defType, THEME_PACKAGE);
            } catch (Exception e) {
            }
        }
        return identifier;
    }

    public int getInteger2(int resId) {
        if (this.skinResources == null || this.isDefaultSkin) {
            return this.appContext.getResources().getInteger(resId);
        }
        try {
            int resolveSkinId = resolveSkinId(resId);
            return resolveSkinId != 0 ? this.skinResources.getInteger(resolveSkinId) : this.appContext.getResources().getInteger(resId);
        } catch (Resources.NotFoundException e) {
            return this.appContext.getResources().getInteger(resId);
        }
    }

    /**
     * The app is asked first; an id it does not know, such as one read from a skin file, is looked
     * up in the skin Resources.
     */
    public String getResourceEntryName2(int resId) {
        if (resId == 0) {
            return null;
        }
        try {
            return this.appContext.getResources().getResourceEntryName(resId);
        } catch (Exception e) {
            return this.skinResources.getResourceEntryName(resId);
        }
    }

    public String getString2(int resId) {
        if (this.skinResources == null || this.isDefaultSkin) {
            return this.appContext.getResources().getString(resId);
        }
        try {
            int resolveSkinId = resolveSkinId(resId);
            return resolveSkinId != 0 ? this.skinResources.getString(resolveSkinId) : this.appContext.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            return this.appContext.getResources().getString(resId);
        }
    }

    /**
     * A shape is recorded at the given index, a selector starts its own item numbering, and any
     * other element is ignored.
     */
    public void parseDrawableElement(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, int resId, int index) throws XmlPullParserException, IOException {
        String name = xmlPullParser.getName();
        if (!name.equals("shape")) {
            if (name.equals("selector")) {
                this.parseSelector(resources, xmlPullParser, attributeSet, resId);
            }
        } else {
            this.parseShape(resources, xmlPullParser, attributeSet, resId, index);
        }
    }

    public void parseSelector(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, int resId) throws XmlPullParserException, IOException {
        int depth = xmlPullParser.getDepth() + 1;
        int index = 0;
        while (true) {
            int next = xmlPullParser.next();
            if (next == 1) {
                return;
            }
            int currentDepth = xmlPullParser.getDepth();
            if (currentDepth < depth && next == 3) {
                return;
            }
            // An item whose drawable attribute is a resource reference is loaded and parsed via
            // loadDrawableResource. Without the attribute, the next non-TEXT event (4) must be a
            // child start tag, which is parsed in place. index advances for every item, recorded
            // or not.
            if (next == 2 && currentDepth <= depth && xmlPullParser.getName().equals("item")) {
                TypedArray obtainAttributes = resources.obtainAttributes(attributeSet, new int[]{android.R.attr.drawable});
                Drawable drawable = obtainAttributes.getDrawable(0);
                int resourceId = obtainAttributes.getResourceId(0, 0);
                obtainAttributes.recycle();
                if (drawable == null) {
                    int nextType;
                    do {
                        nextType = xmlPullParser.next();
                    } while (nextType == 4);
                    if (nextType != 2) {
                        throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
                    }
                    this.parseDrawableElement(resources, xmlPullParser, attributeSet, resId, index);
                } else if (resourceId != 0) {
                    this.loadDrawableResource(resId, resourceId, index);
                }
                index++;
            }
        }
    }

    /**
     * Re-reads every theme colour from the current resources, so call it after setResources and
     * setIsDefaultSkin. color is zeroed first so that an exception from getColor2 leaves 0 instead
     * of the previous skin's value.
     */
    public void refreshColors() {
        for (int i = 0; i < this.themeColors.size(); i++) {
            ThemeColorEntry themeColorEntry = this.themeColors.valueAt(i);
            themeColorEntry.color = 0;
            themeColorEntry.color = this.getColor2(themeColorEntry.resId);
        }
    }

    public void loadDrawableXml(Resources resources, XmlPullParser xmlPullParser, int resId, int index) throws XmlPullParserException, IOException {
        AttributeSet asAttributeSet = Xml.asAttributeSet(xmlPullParser);
        while (true) {
            int next = xmlPullParser.next();
            if (next == 2 || next == 1) {
                if (next == 2) {
                    this.parseDrawableElement(resources, xmlPullParser, asAttributeSet, resId, index);
                    return;
                }
                throw new XmlPullParserException("No start tag found");
            }
        }
    }

    public void setIsDefaultSkin(boolean isDefaultSkin) {
        this.isDefaultSkin = isDefaultSkin;
    }

    public void setResources(Resources resources) {
        this.skinResources = resources;
    }

    /**
     * Gives every registered theme colour the same value until the next refreshColors.
     */
    public void setThemeColor(int color) {
        for (int i = 0; i < this.themeColors.size(); i++) {
            this.themeColors.valueAt(i).color = color;
        }
    }

    /**
     * Entries are keyed by resId, so registering an id twice replaces the first entry. The entry
     * name is what the parsers and isThemeColorName compare against.
     */
    public void setThemeColorId(int... colorIds) {
        for (int i = 0; i < colorIds.length; i++) {
            ThemeColorEntry themeColorEntry = new ThemeColorEntry();
            themeColorEntry.resId = colorIds[i];
            if (this.appContext.getResources() != null) {
                themeColorEntry.name = this.appContext.getResources().getResourceEntryName(colorIds[i]);
            }
            this.themeColors.put(themeColorEntry.resId, themeColorEntry);
        }
    }

    public static class StateEntry {
        public int strokeResId;
        public int colorResId;
        // 1: solid 为主题色, 2: stroke 为主题色, 4: item 颜色为主题色
        public int flags;
    }

    public static class ThemeColorEntry {
        /**
         * Cached value, filled by refreshColors or setThemeColor.
         */
        public int color;
        public int resId;
        public String name;
    }
}
