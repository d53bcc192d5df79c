/*
 * Adapter base that tracks one selected cover among items. setSelect clears the cover and calls
 * the deselect hook on the old entry, then marks the new one.
 */
package app.core;

import android.widget.BaseAdapter;

public abstract class CarouselAdapter extends BaseAdapter {
    public int firstIndex = 0;
    public int lastIndex = 0;
    public int previousIndex = -1;
    public int selectedIndex = -1;
    public CoverImageView[] items;

    public void setSelect(int flag) {
        if (selectedIndex != -1) {
            items[selectedIndex].setCover(false);
            // The cast requires each item's drawable, when it has one, to be a BaseDrawable.
            BaseDrawable previousDrawable = (BaseDrawable) items[selectedIndex].getDrawable();
            if (previousDrawable != null) {
                previousDrawable.onDeselected();
            }
        }
        // Modulo wraps the index: with 5 items, flag 7 selects index 2.
        selectedIndex = flag % items.length;
        items[selectedIndex].setCover(true);
        BaseDrawable selectedDrawable = (BaseDrawable) items[selectedIndex].getDrawable();
        if (selectedDrawable != null) {
            selectedDrawable.onSelected();
        }
    }
}
