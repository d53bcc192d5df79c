/*
 * Turns a flat list of chapters into a two-level expandable table of contents, where each level-1
 * chapter is a group and the chapters after it, up to the next level-1 chapter, are its children.
 * setDatas builds that structure, and the rest of the adapter reads it by position. Group rows and
 * child rows both go through bindItemView, which hands the data to a ChapterItemHolder. The
 * holder's click events reach whatever listener was set here. The selected chapter, colour and
 * book are held here and passed to every row on each bind, so changing them only shows after the
 * rows are bound again.
 */
package com.torbedor.iReader.read.ui.chap;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.ui.view.AnimatedExpandableListView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.ChapterListItem;

/**
 * 可扩展目录的adapter
 */
public class ChapterExpandAdapter extends AnimatedExpandableListView.BaseExpandableAdapter {

    /**
     * Callback for row clicks, with ACTION_EXPAND for the arrow and ACTION_SELECT for the title;
     * ChapterItemHolder sends the row's group position as p2, 0 as p3 and the ChapterListItem as
     * obj.
     */
    public interface OnItemActionListener {
        /**
         * 展开
         */
        int ACTION_EXPAND = 1;
        /**
         * 选择
         */
        int ACTION_SELECT = 2;

        void onItemAction(int action, View v1, View v2, int p2, int p3, Object obj);
    }

    private Context context;
    /**
     * Keyed by each level-1 chapter's index in the source list, not by group number; SparseArray
     * keeps keys in ascending order, so valueAt(groupPosition) gives the groups in list order.
     */
    private SparseArray<ChapterListItem> groups;
    /**
     * Uses the same keys as groups, so valueAt(n) in both arrays refers to the same group.
     */
    private SparseArray<List<ChapterListItem>> childrenByGroup;
    private OnItemActionListener itemListener;
    public int normalColor;

    public ChapterItem selectedChapter;
    public AbstractBook book;

    public ChapterExpandAdapter(Context context, List<ChapterItem> objects, ChapterItem chapter, int normalColor, AbstractBook book) {
        this.context = context;
        this.normalColor = normalColor;
        this.selectedChapter = chapter;
        this.book = book;
        groups = new SparseArray<ChapterListItem>();
        childrenByGroup = new SparseArray<List<ChapterListItem>>();
        setDatas(objects);
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

        ChapterListItem chapter = (ChapterListItem) getChild(groupPosition, childPosition);

        return bindItemView(convertView, chapter, groupPosition);
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        int count = 0;
        // A group position outside the range gives 0 children instead of an exception.
        if (childrenByGroup.size() > groupPosition) {
            List<ChapterListItem> children = childrenByGroup.valueAt(groupPosition);
            if (children != null) {
                count = children.size();
            }
        }
        return count;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ChapterListItem item = null;
        // Returns null when either position is out of range; every group key is stored with a
        // non-null list, so children itself is not null.
        if (childrenByGroup.size() > groupPosition) {
            List<ChapterListItem> children = childrenByGroup.valueAt(groupPosition);
            if (children.size() > childPosition) {
                item = children.get(childPosition);
            }
        }

        return item;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        ChapterListItem group = null;
        if (groups.size() > groupPosition) {
            group = groups.valueAt(groupPosition);
        }
        return group;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final ChapterListItem chapter = (ChapterListItem) getGroup(groupPosition);
        return bindItemView(convertView, chapter, groupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * A new row is inflated only when no view is recycled, and its holder is cached under
     * R.id.tag_key. The listener and data are bound again on every call, because a recycled view
     * may still hold another chapter.
     */
    public View bindItemView(View convertView, ChapterListItem chapter, int groupPosition) {
        ChapterItemHolder holder = null;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.pop_read_chap_item, null);
            holder = new ChapterItemHolder(convertView);
            convertView.setTag(R.id.tag_key, holder);
        } else {
            holder = (ChapterItemHolder) convertView.getTag(R.id.tag_key);
        }

        // Stores the group position on the view itself, so it can be read back from the view.
        convertView.setTag(R.id.tag_group_position, groupPosition);
        holder.setOnItemClickListener(itemListener);
        holder.bind(chapter, selectedChapter, groupPosition, book, normalColor);
        holder.refresh();

        return convertView;
    }

    public void setNormalTitleColor(int color) {
        normalColor = color;
    }

    /**
     * For levels [1,2,2,1], groups get keys 0 and 3; key 0 has hasChildren true (the next item is
     * level 2) and two children, while key 3 has hasChildren false (it is last) and an empty list.
     */
    public void setDatas(List<ChapterItem> objects) {
        groups.clear();
        childrenByGroup.clear();

        // A null or empty list leaves the adapter with no groups.
        if (objects == null || objects.size() == 0)
            return;

        List<ChapterListItem> children = null;
        int groupIndex = 0;

        for (int i = 0; i < objects.size(); i++) {
            ChapterItem tmpItem = objects.get(i);

            if (tmpItem.mLevel == 1) {
                // Decided only by the next item's level, so a level-1 chapter followed directly by
                // another level-1 chapter, or one at the end of the list, shows no expand arrow.
                boolean hasChildren = i + 1 < objects.size() && objects.get(i + 1).mLevel != 1;
                ChapterListItem item = new ChapterListItem(tmpItem, groupIndex, hasChildren, true);
                groups.put(i, item);
                ++groupIndex;

                children = new ArrayList<ChapterListItem>();
                childrenByGroup.put(i, children);
            } else {
                // Non-level-1 chapters that come before the first level-1 chapter have no group
                // yet and are dropped.
                if (children != null) {
                    // groupIndex was already incremented when the group was created, so children
                    // are built with a value one higher than the index their group received.
                    ChapterListItem tmp = new ChapterListItem(tmpItem, groupIndex, false, true);
                    children.add(tmp);
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemActionListener l) {
        itemListener = l;
    }

    public void setSelectedChapter(ChapterItem tmpChapter) {
        selectedChapter = tmpChapter;
    }
}
