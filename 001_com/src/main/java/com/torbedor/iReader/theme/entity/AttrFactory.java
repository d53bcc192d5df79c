/*
 * Maps a view attribute name to a new ThemeApplier and stamps it with the attribute and the
 * resource it points to. isSupportedAttr says whether a name is handled. get reads the resource's
 * entry and type names from the context's Resources, picks a concrete applier class by exact name
 * match, then copies attrName, resId, entryName and typeName onto it.
 */
package com.torbedor.iReader.theme.entity;

import android.content.Context;

import app.core.DimenAttrUpdater;
import app.core.DimenThemeHandler;
import app.core.DimenThemeSetter;
import app.core.DividerApplier;
import app.core.ListSelectorApplier;
import app.core.PaddingTopApplier;
import app.core.SrcApplier;
import app.core.TextColorApplier;
import app.core.TextColorThemer;
import app.core.ThemeApplier;
import app.core.ThemeBackgroundSetter;
import app.core.BackgroundApplier;
import app.core.ThemeVisibilityAttribute;

public class AttrFactory {

    public static final String LAYOUT_WIDTH = "layout_width";
    public static final String LAYOUT_HEIGHT = "layout_height";
    public static final String PADDING_TOP = "paddingTop";
    public static final String PADDING_BOTTOM = "paddingBottom";
    public static final String BACKGROUND = "background";
    public static final String TEXT_COLOR = "textColor";
    public static final String COLOR_CONTROL_ACTIVATED = "colorControlActivated";
    public static final String LIST_SELECTOR = "listSelector";
    public static final String DIVIDER = "divider";
    public static final String SRC = "src";
    public static final String DYNCBACKGROUND = "dyncBackground";

    /**
     * Only layout_width, layout_height and paddingTop depend on isView. The other names count as
     * supported even when isView is false, so paddingBottom passes with isView false. src is
     * matched ignoring case here, while get matches it exactly. The dyncVisible and dyncBackground
     * names that get handles are not listed here.
     */
    public static boolean isSupportedAttr(final String attrName, boolean isView) {
        if ((isView && (LAYOUT_WIDTH.equals(attrName) || LAYOUT_HEIGHT.equals(attrName) || PADDING_TOP.equals(attrName)))
                || PADDING_BOTTOM.equals(attrName)
                || BACKGROUND.equals(attrName)
                || TEXT_COLOR.equals(attrName)
                || COLOR_CONTROL_ACTIVATED.equals(attrName)
                || LIST_SELECTOR.equals(attrName)
                || DIVIDER.equals(attrName)
                || SRC.equalsIgnoreCase(attrName) ) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a name with no branch, such as "foo". The entry and type name lookups run
     * before the name is checked, so a resId the context's Resources cannot resolve throws
     * Resources.NotFoundException even for an unhandled name.
     */
    public static ThemeApplier get(Context context, String attrName, int resId) {
        ThemeApplier mTheme = null;
        String entryName = context.getResources().getResourceEntryName(resId);
        String typeName = context.getResources().getResourceTypeName(resId);
        if (BACKGROUND.equals(attrName)) {
            mTheme = new BackgroundApplier();
        } else if (TEXT_COLOR.equals(attrName)) {
            mTheme = new TextColorApplier();
        } else if (COLOR_CONTROL_ACTIVATED.equals(attrName)) {
            mTheme = new TextColorThemer();
        } else if (LIST_SELECTOR.equals(attrName)) {
            mTheme = new ListSelectorApplier();
        } else if (DIVIDER.equals(attrName)) {
            mTheme = new DividerApplier();
        } else if (SRC.equals(attrName)) {
            mTheme = new SrcApplier();
        } else if (LAYOUT_HEIGHT.equals(attrName)) {
            mTheme = new DimenAttrUpdater();
        } else if (LAYOUT_WIDTH.equals(attrName)) {
            mTheme = new DimenThemeSetter();
        } else if (PADDING_TOP.equals(attrName)) {
            mTheme = new PaddingTopApplier();
        } else if (PADDING_BOTTOM.equals(attrName)) {
            mTheme = new DimenThemeHandler();
        } else if ("dyncVisible".equals(attrName)) {
            mTheme = new ThemeVisibilityAttribute();
        } else if (DYNCBACKGROUND.equals(attrName)) {
            mTheme = new ThemeBackgroundSetter();
        } else {
            return mTheme;
        }
        // Reached only after a branch has created mTheme, so it is non-null here.
        mTheme.attrName = attrName;
        mTheme.resId = resId;
        mTheme.entryName = entryName;
        mTheme.typeName = typeName;

        return mTheme;
    }
}
