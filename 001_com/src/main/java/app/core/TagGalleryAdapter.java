/*
 * Turns a list of tag strings into carousel items: each tag becomes a FrameLayout holding a
 * CoverImageView that draws the tag text through a TextLabel. Each constructor picks one of two
 * styling schemes, records the start index as the selected one, and builds every view up front.
 * getView then only hands out the prebuilt frames, wrapping positions modulo the item count.
 * setTags replaces the list and rebuilds with the first scheme.
 */
package app.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.List;

public class TagGalleryAdapter extends CarouselAdapter
{
    private List<String> tags;
    /**
     * frames[i] wraps items[i]; both arrays are rebuilt together with one slot per tag.
     */
    private FrameLayout[] frames;

    /**
     * Styles default to -1; the second constructor never sets middleStyle, and its build path does
     * not read it.
     */
    private int firstStyle = -1;
    private int middleStyle = -1;
    private int lastStyle = -1;

    public TagGalleryAdapter(Context context, List<String> tags, int start, int firstStyle, int middleStyle, int lastStyle, String extraTag)
    {
        this.firstStyle = firstStyle;
        this.lastStyle = lastStyle;
        this.middleStyle = middleStyle;

        this.tags = tags;
        // A non-empty extraTag is appended to the caller's own list object, so the caller sees the
        // extra element too.
        if (extraTag != null && !extraTag.equals("")) {
            this.tags.add(extraTag);
        }
        // selectedIndex and previousIndex are inherited; previousIndex is -1 when the build runs,
        // and that value is passed to every CoverImageView.
        selectedIndex = start;
        previousIndex = -1;
        buildItems(context);
    }
    public TagGalleryAdapter(Context context, List<String> tags, int start,int firstImageHighlightStyle,int lastImageHighlightStyle, String extraTag)
    {
        this.firstStyle = firstImageHighlightStyle;
        this.lastStyle = lastImageHighlightStyle;
        this.tags = tags;
        if (extraTag != null && !extraTag.equals("")) {
            this.tags.add(extraTag);
        }
        selectedIndex = start;
        previousIndex = -1;
        buildItemsAlt(context);
    }
    private void buildItems(Context context)
    {
        final int tagsCount = tags.size();
        items = new CoverImageView[tagsCount];
        frames = new FrameLayout[tagsCount];
        for(int i = 0; i < tagsCount; i++)
        {
            frames[i] = new FrameLayout(context);
            frames[i].setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                    Gallery.LayoutParams.WRAP_CONTENT));

            // Style by position: one tag gets middleStyle; three or more get firstStyle,
            // middleStyle for inner ones and lastStyle; exactly two both fall to middleStyle, e.g.
            // ["a","b"] gives two middle-styled items.
            int style = 0;
            if (tagsCount == 1) {
                style = middleStyle;
                items[i] = new CoverImageView(context, style, previousIndex);
            }else if (tagsCount > 2) {
                if(i == 0) {
                    style = firstStyle;
                    items[i] = new CoverImageView(context, style, previousIndex);
                } else if (i == tagsCount - 1) {
                    style = lastStyle;
                    items[i] = new CoverImageView(context, style, previousIndex);
                } else {
                    style = middleStyle;
                    items[i] = new CoverImageView(context, style, previousIndex);
                }
            } else {
                style = middleStyle;
                items[i] = new CoverImageView(context, style, previousIndex);
            }

            // Each label area is 120 by 40 dip converted to pixels, and the TextLabel is given
            // that width; the image is centered both within its view and within the frame.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Util.dipToPixel(context, 120), Util.dipToPixel(context, 40));
            TextLabel drawable = new TextLabel(tags.get(i), R.color.color_common_text_accent, params.width);
            items[i].setImageDrawable(drawable);
            items[i].setScaleType(ImageView.ScaleType.CENTER);
            params.gravity = Gravity.CENTER;
            frames[i].addView(items[i], params);
        }
    }
    private void buildItemsAlt(Context context)
    {
        final int tagsCount = tags.size();
        items = new CoverImageView[tagsCount];
        frames = new FrameLayout[tagsCount];
        for(int i = 0; i < tagsCount; i++)
        {
            frames[i] = new FrameLayout(context);
            frames[i].setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                    Gallery.LayoutParams.WRAP_CONTENT));

            // Here the last tag gets lastStyle and every other tag firstStyle, and a single tag
            // counts as last, so ["a","b","c"] gives first, first, last.
            int style = 0;
            if (tagsCount == 1) {
                style = lastStyle;
                items[i] = new CoverImageView(context, style, previousIndex);
            }else if (tagsCount > 1) {
                if(i == tagsCount -1 ) {
                    style = lastStyle;
                    items[i] = new CoverImageView(context, style, previousIndex);
                } else {
                    style = firstStyle;
                    items[i] = new CoverImageView(context, style, previousIndex);
                }
            } else {
                style = lastStyle;
                items[i] = new CoverImageView(context, style, previousIndex);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Util.dipToPixel(context, 120), Util.dipToPixel(context, 40));
            TextLabel drawable = new TextLabel(tags.get(i), R.color.color_common_text_accent, params.width);
            items[i].setImageDrawable(drawable);
            items[i].setScaleType(ImageView.ScaleType.CENTER);
            params.gravity = Gravity.CENTER;
            frames[i].addView(items[i], params);
        }
    }
    public void setTags(List<String> tags, String mMainTagsStr, Context context)
    {
        // Rebuilds with the first scheme and the current style fields, whichever constructor was
        // used.
        this.tags = tags;
        buildItems(context);
    }


    @Override
    public int getCount()
    {
        return tags == null ? 0 : tags.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int arg0)
    {
        return tags == null ? null : tags.get(arg0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Wrapping keeps any position in range: with 3 items, position 7 returns frames[1]; items
        // must hold at least one entry, since the remainder divides by its length.
        position = position % items.length;
        return frames[position];
    }
}
