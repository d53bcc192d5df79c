/*
 * Turns theme bitmaps into drawables. A bitmap carrying a nine-patch chunk becomes a
 * NinePatchDrawable. A selector XML is read item by item into a StateListDrawable, with file names
 * resolved through the owning AbsTheme. loadCachedBitmap decodes with the same scaling as
 * AbsTheme.getOption and stores results in the VolleyLoader cache keyed by path, so a repeated
 * path skips decoding.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;

import app.core.NinePatchChunk;

class ThemeDrawableParser
{
    private static final String DRAWABLE_TYPE = "drawable";
    private Context context;
    private AbsTheme theme;
    /**
     * Maps selector attribute names to Android state ids; parseStateList treats only attributes
     * found here as states and ignores any other state attribute.
     */
    private LinkedHashMap<String, Integer> stateAttrMap;

    public ThemeDrawableParser(Context context, AbsTheme theme)
    {
        this.context = context;
        this.theme = theme;
        initStateAttrs();
    }

    private void initStateAttrs()
    {
        stateAttrMap = new LinkedHashMap<String, Integer>();
        stateAttrMap.put("state_pressed", android.R.attr.state_pressed);
        stateAttrMap.put("state_enabled", android.R.attr.state_enabled);
        stateAttrMap.put("state_focused", android.R.attr.state_focused);
        stateAttrMap.put("state_selected", android.R.attr.state_selected);
        stateAttrMap.put("state_window_focused", android.R.attr.state_window_focused);
        stateAttrMap.put("state_checked", android.R.attr.state_checked);
    }

    public void release()
    {
    }

    private String resolveName(String name)
    {
        if (name.startsWith("@")) {
            return name.substring(1, name.length());
        } else if (name.equals("")) {
            return name;
        }

        String strs[] = name.split("/");
        if (strs.length >= 2) {
            return strs[1];
        }
        return name;
    }

    public Drawable toNinePatchDrawable(Bitmap bmpSrc)
    {
        NinePatchDrawable nd = null;
        if (bmpSrc == null)
            return null;

        try {

            // A missing chunk or one that is not a valid nine-patch makes the method return null;
            // NinePatchChunk supplies the padding the drawable needs.
            byte[] chunk = bmpSrc.getNinePatchChunk();
            boolean is9part = NinePatch.isNinePatchChunk(chunk);
            if (!is9part)
                return null;
            NinePatchChunk nckResult = NinePatchChunk.fromBytes(chunk);
            nd = new NinePatchDrawable(bmpSrc, chunk, nckResult.padding, "XML 9-patch");
        } catch (Exception e) {
            LOG.I("LOG", "====getNineDrawable error====");
        }
        return nd;
    }

    public StateListDrawable parseStateList(XmlResourceParser parser, String resPath)
    {
        if (!resPath.endsWith("/")) {
            resPath = resPath + "/";
        }
        StateListDrawable lstDrawable = null;
        try {
            // Walks from the parser's current event to the end of the document, one event per pass
            // via parser.next(), so the parser must be positioned at or before the first item.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("item")) {
                    int count = parser.getAttributeCount();
                    // Sized for every attribute but filled only by state attributes; trailing
                    // slots stay 0, and StateListDrawable stops matching a state spec at the first
                    // 0.
                    int[] array = new int[count];
                    int n = 0;
                    Drawable drawable = null;
                    boolean hasDrawable = false;
                    for (int i = 0; count > i; i++) {
                        String attrName = parser.getAttributeName(i);
                        if (stateAttrMap.containsKey(attrName)) {
                            // A false state is stored as the negated id, which StateListDrawable
                            // reads as "this state must be off"; state_pressed="false" adds
                            // -android.R.attr.state_pressed.
                            array[n++] = parser.getAttributeBooleanValue(i, true) ? stateAttrMap.get(attrName)
                                    : -stateAttrMap.get(attrName);
                        }
                        if (attrName.equalsIgnoreCase(DRAWABLE_TYPE)) {
                            String valueName = parser.getAttributeValue("http://schemas.android.com/apk/res/android",
                                    DRAWABLE_TYPE);
                            // A value that is not a number makes parseInt throw, which aborts the
                            // whole list through the catch below and returns null.
                            int id = Integer.parseInt(resolveName(valueName));
                            String picPath = resPath + theme.resPath(id);
                            Bitmap bmp = loadBitmap(picPath);
                            if (bmp != null) {
                                drawable = theme.is9PathDrawble(id) ? toNinePatchDrawable(bmp)
                                        : new BitmapDrawable(bmp);
                                hasDrawable = true;
                            }

                        }
                    }
                    // Items whose image did not load are skipped, and the list is created only
                    // when an item is added, so a selector with no loadable image yields null.
                    // Items keep document order, which matters because StateListDrawable uses the
                    // first matching state.
                    if (hasDrawable) {
                        if (lstDrawable == null) {
                            lstDrawable = new StateListDrawable();
                        }
                        lstDrawable.addState(array, drawable);
                    }
                }
                parser.next();
            } // end while
        } catch (Exception e) {
            LOG.e(e);
            LOG.I("LOG", "===========State List Drawable===========");
            lstDrawable = null;
        }
        return lstDrawable;
    }

    public Bitmap loadCachedBitmap(String path)
    {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inDensity = 240;
        option.inTargetDensity = (int) (160 * context.getResources().getDisplayMetrics().density);
        option.inScaled = true;
        Bitmap bmp = null;
        if (VolleyLoader.getInstance().isCached(path)) {
            bmp = VolleyLoader.getInstance().get(path, 0, 0);
        } else {
            bmp = BitmapUtil.decodeFile(path, option);
            VolleyLoader.getInstance().addCache(path, bmp);
        }
        return bmp;

    }

    public Bitmap loadBitmap(String path)
    {
        return null;
    }

}
