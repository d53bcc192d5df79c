/*
 * Shows a book's bookmarks as one list split into chapter sections. The raw marks live in the
 * inherited datas list, while items holds the flattened rows: a GroupItem header followed by that
 * chapter's marks. Every count, lookup and view type reads items. The constructor and setDatas
 * rebuild items at once. refresh copies datas, sorts and groups the copy on a pool thread, then
 * swaps both lists on the handler's thread. removeMark and removeAll edit only datas, so the rows
 * shown stay stale until the next refresh or setDatas.
 */
package com.torbedor.iReader.read.ui.chap;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.read.edu.R;

import app.core.ListBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookMarkListAdapter extends ListBaseAdapter {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;
    /**
     * Flattened rows in display order, where each GroupItem is directly followed by its BookMark
     * entries; the list is always replaced whole, never edited in place.
     */
    private List<Object> items = new ArrayList<>();
    private AbstractBook book;
    private LayoutCore layoutCore;

    public BookMarkListAdapter(List list, int color, AbstractBook book, LayoutCore layoutCore) {
        super(list, color);
        this.book = book;
        this.layoutCore = layoutCore;
        // Groups the parent's datas field, not the argument, so the rows follow whatever list the
        // parent holds.
        items = groupByChapter(datas);
    }

    /**
     * Builds the flat row list in one pass. Chapters appear in order of their first mark, so marks
     * A(ch1), B(ch2), C(ch1) give [ch1 header, A, C, ch2 header, B]. Entries that are not BookMark
     * are dropped, and a null or empty list yields no rows, not even a header.
     */
    private List<Object> groupByChapter(List list) {
        List<Object> result = new ArrayList<>();
        if (list == null || list.isEmpty()) return result;

        // Group marks by chapter name, preserving input order within groups
        LinkedHashMap<String, List<Object>> groups = new LinkedHashMap<>();
        for (Object obj : list) {
            if (!(obj instanceof BookMark)) continue;
            BookMark mark = (BookMark) obj;
            // Marks with no position, or every mark when there is no book, fall under a single
            // header with an empty name; so does a chapter name that comes back empty.
            String chapName = (book != null && !TextUtils.isEmpty(mark.mPositon))
                    ? book.getChapterName(mark.mPositon) : "";
            if (TextUtils.isEmpty(chapName)) chapName = "";
            List<Object> group = groups.get(chapName);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(chapName, group);
            }
            group.add(mark);
        }

        // Flatten groups: header + marks for each group
        for (Map.Entry<String, List<Object>> entry : groups.entrySet()) {
            result.add(new GroupItem(entry.getKey()));
            result.addAll(entry.getValue());
        }
        return result;
    }

    private int getCatalogIndex(BookMark mark) {
        // Falls back to 0 without a layout core or mark, so such marks all tie on catalog index.
        if (layoutCore != null && mark != null) {
            return layoutCore.getPositionCatalogIndex(mark.mPositon);
        }
        return 0;
    }

    private int getChapIndex(BookMark mark) {
        return core.getPositionChapIndexContainNegative(mark.mPositon);
    }

    // Orders marks by catalog index, then by date, then by chapter index
    private List sortMarks(List list) {
        // Sorts a copy and leaves the caller's list untouched; this copy is what refresh later
        // writes back into datas.
        List sorted = new ArrayList(list);
        Collections.sort(sorted, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // An entry that is not a BookMark compares equal to anything, so it gets no
                // defined place in the order.
                if (!(o1 instanceof BookMark) || !(o2 instanceof BookMark)) return 0;
                BookMark a = (BookMark) o1, b = (BookMark) o2;
                int ci1 = getCatalogIndex(a), ci2 = getCatalogIndex(b);
                if (ci1 == ci2) {
                    // Within the same catalog entry the smaller mDate comes first, and only exact
                    // date ties fall back to chapter index.
                    if (a.mDate == b.mDate)
                        return Float.compare(getChapIndex(a), getChapIndex(b));
                    else
                        return a.mDate - b.mDate > 0 ? 1 : -1;
                }
                return Integer.compare(ci1, ci2);
            }
        });
        return sorted;
    }

    /**
     * Returns null for header rows and out-of-range positions, so callers must check the result
     * before use.
     */
    public BookMark getBookMark(int position) {
        Object item = getItem(position);
        if (item instanceof BookMark) return (BookMark) item;
        return null;
    }

    @Override
    public int getCount() {
        // Counts header rows as well as marks, so it can exceed datas.size(); after removeMark it
        // still counts the old rows until a regroup.
        return items.size();
    }

    @Override
    public List getDatas() {
        // Returns the raw marks without headers; positions in this list do not match adapter
        // positions.
        return datas;
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Indexes items directly, so position must lie within getCount().
        return items.get(position) instanceof GroupItem ? TYPE_GROUP : TYPE_CHILD;
    }

    @SuppressLint({"DefaultLocale", "InflateParams"})
    @Override
    public View getView(int position, View sv, ViewGroup parent) {
        // Two view types let the list recycle header rows and mark rows separately, so the tag
        // cast in each branch meets the holder type it expects.
        if (getItemViewType(position) == TYPE_GROUP) {
            return getHeaderView(position, sv);
        } else {
            return getChildView(position, sv);
        }
    }

    private View getHeaderView(int position, View sv) {
        GroupViewHolder holder;
        if (sv == null) {
            sv = inflater.inflate(R.layout.pop_read_mark_group_header, null);
            holder = new GroupViewHolder();
            holder.chapterName = sv.findViewById(R.id.mark_group_chapter_name);
            // The holder is kept in the tag so a recycled view skips the findViewById lookups.
            sv.setTag(holder);
        } else {
            holder = (GroupViewHolder) sv.getTag();
        }
        GroupItem group = (GroupItem) items.get(position);
        holder.chapterName.setText(!TextUtils.isEmpty(group.chapterName) ? group.chapterName : "");
        return sv;
    }

    private View getChildView(int position, View sv) {
        ChildViewHolder holder;
        if (sv == null) {
            sv = inflater.inflate(R.layout.pop_read_mark_child_item, null);
            holder = new ChildViewHolder();
            holder.textView = sv.findViewById(R.id.mark_child_text);
            holder.dateView = sv.findViewById(R.id.mark_child_date);
            holder.dotView = sv.findViewById(R.id.mark_child_div);
            // Captures the layout's own bottom padding once, at inflation. A recycled row that was
            // last in its group has 0 padding, and this saved value restores it.
            holder.paddingBottom = sv.getPaddingBottom();
            sv.setTag(holder);
        } else {
            holder = (ChildViewHolder) sv.getTag();
        }

        BookMark mark = (BookMark) items.get(position);
        if (mark != null) {
            String summary = mark.mSummary;
            // When the language setting is on, the summary goes through core.convertStrFanJian
            // with mode 1 before display.
            boolean convTW = ConfigMgr.getInstance().getReadConfig().mLanguage;
            if (convTW) summary = core.convertStrFanJian(summary, 1);
            holder.textView.setText(summary);
            // A date of 0 or less shows an empty date instead of the epoch.
            holder.dateView.setText(mark.mDate > 0 ? DATE_FORMAT.get().format(new Date(mark.mDate)) : "");
        }

        // Last item in a group drops its bottom padding and shows the divider
        boolean isLast = isLastInGroup(position);
        int paddingBottom = isLast ? 0 : holder.paddingBottom;
        sv.setPadding(sv.getPaddingLeft(), sv.getPaddingTop(),
                sv.getPaddingRight(), paddingBottom);
        holder.dotView.setVisibility(isLast ? View.VISIBLE : View.GONE);

        // The inherited viewType field holds a text color here; 0 leaves the layout's own colors.
        int color = viewType;
        if (color != 0) {
            holder.textView.setTextColor(color);
            holder.dateView.setTextColor(color);
            int dividerColor = color;
            // The divider keeps the text RGB at 10% of its alpha. For 0xFF333333 this is 255 * 0.1
            // = 25.5, truncated to 25, giving 0x19333333. The addition acts as a bitwise OR
            // because the masked RGB never reaches the alpha byte.
            int alpha = (int) ((color >>> 24) * 0.1f);
            dividerColor = (alpha << 24) + (dividerColor & 0x00FFFFFF);
            holder.dotView.setBackgroundColor(dividerColor);
        }
        return sv;
    }

    private boolean isLastInGroup(int position) {
        // A row ends its group when it is the final row or the next row is a header.
        int next = position + 1;
        return next >= items.size() || items.get(next) instanceof GroupItem;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable; only mark rows can be selected.
        return getItemViewType(position) != TYPE_GROUP;
    }

    public void refresh() {
        // Copies datas on the calling thread so the background sort works on a list that later
        // edits to datas do not touch.
        final List snapshot = new ArrayList(datas);
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                // Without a layout core the marks keep their current order and are only regrouped.
                List sorted = layoutCore != null ? sortMarks(snapshot) : snapshot;
                final List finalGrouped = groupByChapter(sorted);
                final List finalSorted = sorted;
                Handler handler = APP.getCurrHandler();
                // With no current handler the sorted result is discarded and neither list changes.
                if (handler == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are replaced in the same posted task, so once it runs the
                        // rows match the sorted marks.
                        datas.clear();
                        datas.addAll(finalSorted);
                        items = finalGrouped;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Works like refresh(), but runs callback after the swap instead of calling
     * notifyDataSetChanged. The callback is run without a null check, so it must be non-null.
     */
    public void refresh(final Runnable callback) {
        final List snapshot = new ArrayList(datas);
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                List sorted = layoutCore != null ? sortMarks(snapshot) : snapshot;
                final List finalGrouped = groupByChapter(sorted);
                final List finalSorted = sorted;
                Handler handler = APP.getCurrHandler();
                if (handler == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        datas.clear();
                        datas.addAll(finalSorted);
                        items = finalGrouped;
                        callback.run();
                    }
                });
            }
        });
    }

    /** Drops the mark from the data; the next refresh regroups the rows. */
    public void removeMark(Object mark) {
        datas.remove(mark);
    }

    public void removeAll() {
        // Clears only datas; items and getCount() keep the old rows until refresh or setDatas
        // regroups them.
        datas.clear();
    }

    @Override
    public void setDatas(List list) {
        super.setDatas(list);
        // Regroups after the parent call so the rows follow the new data.
        items = groupByChapter(datas);
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values, TYPE_GROUP and TYPE_CHILD, that getItemViewType returns.
        return 2;
    }

    public static class GroupViewHolder {
        public TextView chapterName;
    }

    public static class ChildViewHolder {
        public TextView textView;
        public TextView dateView;
        public ImageView dotView;
        public int paddingBottom;
    }

    /**
     * Header row marker; chapterName is empty for marks with no resolvable chapter.
     */
    public static class GroupItem {
        public final String chapterName;

        public GroupItem(String chapterName) {
            this.chapterName = chapterName;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, formatting
     * year-month-day hour:minute:second in the default locale.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
    };
}
