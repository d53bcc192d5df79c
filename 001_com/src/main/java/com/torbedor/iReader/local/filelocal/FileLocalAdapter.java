package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.BookFile;
import app.core.StringUtil;

public class FileLocalAdapter extends BaseAdapter {
    private Handler handler; //主要处理选中数量提示
    private Activity activity;
    private ArrayList<BookFile> items = new ArrayList<>();
    private String bookName;
    private LayoutInflater inflater = null;
    public int selectedCount;//选中的数目

    public FileLocalAdapter(Activity activity, Handler handler, ArrayList<BookFile> items, String bookName) {
        this.activity = activity;
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.handler = handler;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedCount = 0;
        this.bookName = bookName;
    }
    /**
     * Reports the current selectedCount in arg1 with what = 808. It does nothing when no handler
     * was given.
     */
    private void sendSelectionMessage() {
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 808;
        msg.arg1 = selectedCount;
        handler.sendMessage(msg);
    }

    /**
     * Picks the badge text and background for a file from its bookType. Unknown types fall to the
     * default branch. Type 4 keeps empty text on the gray background.
     */
    private void bindTypeLabel(TextView view, BookFile file) {
        if (view == null || file == null) {
            return;
        }
        String txt = "";
        int resId = R.drawable.shape_local_book_type_gray;
        switch (file.bookType) {
            default:
                txt = APP.getString(R.string.local_book_type_txt);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 2:
                txt = APP.getString(R.string.local_book_type_umd);
                break;
            case 3:
                txt = APP.getString(R.string.local_book_type_chm);
                break;
            case 4:
                break;
            case 5:
                txt = APP.getString(R.string.local_book_type_epub);
                resId = R.drawable.shape_local_book_type_green;
                break;
            // Type 24 shares the epub text and colour with type 5.
            case 24:
                txt = APP.getString(R.string.local_book_type_epub);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 8:
                txt = APP.getString(R.string.local_book_type_ebk2);
                break;
            case 9:
                txt = APP.getString(R.string.local_book_type_ebk3);
                break;
            case 12:
                txt = APP.getString(R.string.local_book_type_pdf);
                resId = R.drawable.shape_local_book_type_orange;
                break;
            case 25:
                txt = APP.getString(R.string.local_book_type_mobi);
                break;
            case 31:
                txt = APP.getString(R.string.local_book_type_azw3);
                break;
            case 14:
                txt = APP.getString(R.string.local_book_type_doc);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 15:
                txt = APP.getString(R.string.local_book_type_docx);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 16:
                txt = APP.getString(R.string.local_book_type_wps);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 17:
                txt = APP.getString(R.string.local_book_type_xls);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 18:
                txt = APP.getString(R.string.local_book_type_xlsx);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 19:
                txt = APP.getString(R.string.local_book_type_et);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 20:
                txt = APP.getString(R.string.local_book_type_ppt);
                resId = R.drawable.shape_local_book_type_orange;
                break;
            case 21:
                txt = APP.getString(R.string.local_book_type_pptx);
                resId = R.drawable.shape_local_book_type_orange;
                break;
            case 22:
                txt = APP.getString(R.string.local_book_type_dps);
                resId = R.drawable.shape_local_book_type_orange;
                break;
        }
        view.setText(txt);
        view.setBackgroundDrawable(APP.getResources().getDrawable(resId));
        // Labels longer than three characters get the smaller font. getDimension already returns
        // pixels, so the unit must stay COMPLEX_UNIT_PX or the size would be scaled twice.
        if (txt.length() > 3) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_small));
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_large));
        }
    }

    public static void notifySelectionChanged(FileLocalAdapter adapter) {
        adapter.sendSelectionMessage();
    }

    /**
     * Applies a sort and stores sortType under "fileSortType" (default 2). If the stored type
     * already equals the request, it returns before sorting and before storing. Unknown types sort
     * nothing but are still stored.
     */
    public void sortItems(int sortType) {
        switch (sortType) {
            case 1:
                int fileSorTye = SPHelper.getInstance().getInt("fileSortType", 2);
                if (fileSorTye == 1) {
                    return;
                }
                // Sorts 1 and 3 drop the label rows first so the comparator orders only real
                // entries. Sort 2 keeps them and then regroups folders first.
                removeLabelItems();
                // This is the adapter's own list, not a copy, so sorting here reorders the rows in
                // place.
                ArrayList<BookFile> items = getItems();
                Comparator<BookFile> comparator = FileSortComparator.getComparator(1, true); // 排序规则
                if (items != null && !items.isEmpty() && comparator != null) {
                    Collections.sort(items, comparator);
                }
                notifyDataSetChanged();
                break;
            case 2:
                fileSorTye = SPHelper.getInstance().getInt("fileSortType", 2);
                if (fileSorTye == 2) {
                    return;
                }
                items = getItems();
                comparator= FileSortComparator.getComparator(2, true); // 排序规则
                if (items != null && !items.isEmpty() && comparator != null) {
                    Collections.sort(items, comparator);
                    LocalFileHelper.getInstance().addInitialHeaders(items);
                }
                notifyDataSetChanged();
                break;
            case 3:
                fileSorTye = SPHelper.getInstance().getInt("fileSortType", 2);
                if (fileSorTye == 3) {
                    return ;
                }
                removeLabelItems();
                items = getItems();
                comparator= FileSortComparator.getComparator(3, true); // 排序规则
                if (items != null && !items.isEmpty() && comparator != null) {
                    Collections.sort(items, comparator);
                }
                notifyDataSetChanged();
                break;
            default: break;
        }
        SPHelper.getInstance().setInt("fileSortType", sortType);
    }

    /**
     * 取消所有选择标记
     */
    public void clearSelection() {
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                BookFile item = items.get(i);
                if (item.checked) {
                    item.checked = false;
                }
            }
            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }

    /**
     * Clamps at zero, so a count of 2 reduced by 5 becomes 0.
     */
    public void reduceSelection(int count) {
        selectedCount -= count;
        selectedCount = selectedCount <= 0 ? 0 : selectedCount;
        sendSelectionMessage();
    }

    /**
     * 取消当前文件之外第一个选中项的选择标记
     */
    public void clearSelectionExcept(String currentPath) {
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                BookFile item = items.get(i);
                if (!item.getFullPath().equals(currentPath)) {
                    if (item.checked) {
                        item.checked = false;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public BookFile getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The value returned here must be 0 (file row) or 1 (label row). getViewTypeCount() is 2, and
     * ListView needs every view type to be below that count. An empty list reports type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (items == null) {
            return 1;
        }
        return items.get(position).state;
    }

    /**
     * Drops every entry whose isLoaded() is true; these are treated as label rows here.
     */
    public void removeLabelItems() {
        if (items == null) {
            return ;
        }
        int i = 0;
        while (true) {
            if (items != null) {
                if (i < items.size()) {
                    BookFile item = items.get(i);

                    if (item.isLoaded()) {
                        // The index is not advanced after a removal, because the next entry has
                        // shifted into position i.
                        items.remove(i);
                    } else {
                        i++;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    public String getBookName() {
        return bookName;
    }

    /**
     * Counts entries that are neither isLoaded(), folders nor locked.
     */
    public int getCanSelectSize() {
        if (items == null) {
            return 0;
        }
        int size = items.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            BookFile item = items.get(i);
            if (!item.isLoaded() && !item.isFolder() && !item.locked) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<BookFile> getItems() {
        return items;
    }


    @Override
    @SuppressLint({"DefaultLocale", "InflateParams"})
    public View getView(int position, View convertView, ViewGroup parent) {
        // Records whether this row was just inflated, so the shake below plays once per new view
        // and not on every rebind of a recycled one.
        boolean newView = false;
        if (convertView == null) {
            newView = true;
        }
        View view = convertView;
        switch (getItemViewType(position)) {
            case 0:
                FileItemHolder fileHolder;
                if (convertView == null) {
                    fileHolder = new FileItemHolder();
                    view = inflater.inflate(R.layout.file_browser_edititem, null);
                    FileItemHolder.setNameView(fileHolder, (TextView) view.findViewById(R.id.text));
                    FileItemHolder.setIconView(fileHolder, (ImageView) view.findViewById(R.id.icon));
                    FileItemHolder.setIconTitleView(fileHolder, (TextView) view.findViewById(R.id.icon_title));
                    FileItemHolder.setTypeView(fileHolder, (TextView) view.findViewById(R.id.item_type));
                    FileItemHolder.setSizeView(fileHolder, (TextView) view.findViewById(R.id.item_size));
                    FileItemHolder.setCheckBox(fileHolder, (AppCompatCheckBox) view.findViewById(R.id.selectBox));
                    FileItemHolder.setIncludeView(fileHolder, view.findViewById(R.id.tvinclude));
                    FileItemHolder.setCountView(fileHolder, (TextView) view.findViewById(R.id.item_file_sum));
                    FileItemHolder.setSelectBoxLayout(fileHolder, view.findViewById(R.id.flselectBox));
                } else {
                    fileHolder = (FileItemHolder) view.getTag();
                }
                final BookFile item = getItem(position);
                FileItemHolder.setItem(fileHolder, item);

                // The holder is re-tagged after setItem so the view always carries the holder
                // bound to the current entry.
                view.setTag(fileHolder);
                if (item.isFolder()) {
                    FileItemHolder.getIconTitleView(fileHolder).setVisibility(View.INVISIBLE);
                    FileItemHolder.getIconView(fileHolder).setVisibility(View.VISIBLE);
                } else {
                    FileItemHolder.getIconTitleView(fileHolder).setVisibility(View.VISIBLE);
                    FileItemHolder.getIconView(fileHolder).setVisibility(View.INVISIBLE);

                    bindTypeLabel(FileItemHolder.getIconTitleView(fileHolder), item);
                }

                FileItemHolder.getNameView(fileHolder).setText(item.name);

                // A folder whose name equals bookName is shown in the theme red. Both other
                // branches reset the colour, because recycled views may still carry the red.
                if (item.file != null) {
                    if (!StringUtil.isEmpty(bookName) && bookName.equals(item.file.getName())) {
                        FileItemHolder.getNameView(fileHolder).setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
                        if (newView) {
                            final View animTarget = view;
                            // The 500 ms delay lets the row be laid out before the shake starts.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animTarget.startAnimation(AnimationUtils.loadAnimation(animTarget.getContext(), R.anim.shake));
                                }
                            }, 500);
                        }
                    } else {
                        FileItemHolder.getNameView(fileHolder).setTextColor(activity.getResources().getColor(R.color.color_common_text_primary));
                    }
                } else {
                    FileItemHolder.getNameView(fileHolder).setTextColor(activity.getResources().getColor(R.color.color_common_text_primary));
                }

                // The type view is always hidden in this layout.
                FileItemHolder.getTypeView(fileHolder).setVisibility(View.INVISIBLE);

                if (item.isFile()) {//文件
                    FileItemHolder.getSizeView(fileHolder).setVisibility(View.VISIBLE);
                    FileItemHolder.getCountView(fileHolder).setVisibility(View.INVISIBLE);
                    String size = Util.getFileSizeFormatStr(item.size);
                    // An empty formatted size is shown as "0B".
                    if (size.equals("")) {
                        size = "0B";
                    }
                    FileItemHolder.getSizeView(fileHolder).setText(size);

                    // Locked files show the include marker in place of the checkbox, so they
                    // cannot be toggled here.
                    if (item.locked) {
                        FileItemHolder.getCheckBox(fileHolder).setVisibility(View.INVISIBLE);
                        FileItemHolder.getIncludeView(fileHolder).setVisibility(View.VISIBLE);
                    } else {
                        FileItemHolder.getCheckBox(fileHolder).setVisibility(View.VISIBLE);
                        FileItemHolder.getIncludeView(fileHolder).setVisibility(View.INVISIBLE);
                    }
                } else {//文件夹
                    FileItemHolder.getCountView(fileHolder).setVisibility(View.VISIBLE);
                    FileItemHolder.getSizeView(fileHolder).setVisibility(View.INVISIBLE);

                    // For folders, item.size is shown as an entry count, not a byte size.
                    FileItemHolder.getCountView(fileHolder).setText(String.format("%d %s", item.size, APP.getString(R.string.item)));

                    FileItemHolder.getCheckBox(fileHolder).setVisibility(View.INVISIBLE);
                    FileItemHolder.getIncludeView(fileHolder).setVisibility(View.INVISIBLE);
                }

                // The checked state and listener are set on every bind. A recycled checkbox would
                // otherwise show the old entry's state and toggle the old entry.
                FileItemHolder.getCheckBox(fileHolder).setChecked(item.checked);
                FileItemHolder.getCheckBox(fileHolder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.checked = !item.checked;
                        if (item.checked) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        notifySelectionChanged(FileLocalAdapter.this);
                    }
                });
                break;
            case 1:
                LabelHolder holder;
                if (convertView == null) {
                    holder = new LabelHolder(); // label holder
                    view = inflater.inflate(R.layout.file_browser_label_layout_index, null);
                    holder.labelView = (TextView) view.findViewById(R.id.file_list_label_text);
                    holder.lineView = view.findViewById(R.id.file_list_label_line);
                    view.setTag(holder);
                } else {
                    holder = (LabelHolder) convertView.getTag();
                }
                BookFile labelItem = getItem(position);
                holder.item = labelItem;
                view.setTag(holder);
                // Label rows take their text from the entry's author field.
                holder.labelView.setText(labelItem.author);
                break;
        }
        return view;
    }
    /**
     * Removes an entry together with its label row when it was the only entry under that label.
     * With [L1, A, L2, B], removing B (index 3) leaves [L1, A], since the label before it has
     * nothing left. Removing A leaves [L2, B], since labels sit on both sides of it.
     */
    public void removeItemWithLabel(BookFile removeItem) {
        if (items == null || items.size() == 0) {
            return;
        }
        int index = items.indexOf(removeItem);
        if (index < 0) {
            return;
        }
        if (index == items.size() - 1) {
            if (index - 1 >= 0) {
                if (items.get(index - 1).isLoaded()) {
                    // The higher index goes first, so index - 1 still points at the label
                    // afterwards.
                    items.remove(index);
                    items.remove(index - 1);
                } else {
                    items.remove(index);
                }
            } else {
                items.remove(index);
            }
        } else {
            // A first entry (index 0) or an entry with a non-label neighbour is removed alone.
            if (index - 1 >= 0 && index + 1 <= items.size() - 1) {
                BookFile prevItem = items.get(index - 1);
                BookFile nextItem = items.get(index + 1);
                if (prevItem.isLoaded() && nextItem.isLoaded()) {
                    items.remove(index);
                    items.remove(index - 1);
                } else {
                    items.remove(index);
                }
            } else {
                items.remove(index);
            }
        }
    }
    /**
     * Decrements the count and reports it only if the removed book was checked. Its label row may
     * go with it.
     */
    public void deleteItem(BookFile book) {
        if (book == null) {
            return;
        }
        removeItemWithLabel(book);
        if (book.checked) {
            selectedCount--;
            sendSelectionMessage();
        }
        notifyDataSetChanged();
    }
    /**
     * Checks only entries where isLoadedFolder() is true and that are not locked. Every other
     * entry is unchecked, and the count is rebuilt from scratch.
     */
    public void selectAll() {
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                BookFile item = items.get(i);
                if (item.isLoadedFolder() && !item.locked) {
                    item.checked = true;
                    ++selectedCount;
                } else {
                    item.checked = false;
                }
            }
            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }
    /**
     * A null item is ignored. Otherwise the item is appended at the end, after any label rows.
     */
    public void addItem(BookFile item) {
        if (item == null) {
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
        notifyDataSetChanged();
    }
    /**
     * 设置当前行文件
     */
    public void setItemFile(BookFile item, String path) {
        if (item == null || TextUtils.isEmpty(path)) {
            return;
        }
        item.load(new File(path), null);
        notifyDataSetChanged();
    }
    /**
     * 不通知刷新的修改Item
     */
    public void replaceItemsQuietly(ArrayList<BookFile> items) {
        // Entries are copied into this adapter's own list, so later changes to the caller's list
        // do not reach the adapter. selectedCount restarts at 0.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        selectedCount = 0;
    }

    /**
     * Same as replaceItemsQuietly, but refreshes the list.
     */
    public void replaceItems(ArrayList<BookFile> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Counts only entries that are both checked and isLoadedFolder(). Other checked entries are
     * not counted.
     */
    public void recountSelection() {
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                BookFile item = items.get(i);
                if (item.checked && item.isLoadedFolder()) {
                    ++selectedCount;
                }
            }
            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    /**
     * Same as replaceItemsQuietly, without a refresh.
     */
    public void setItems(ArrayList<BookFile> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        selectedCount = 0;
    }

    /**
     * 本地书籍item holder
     *
     */
    public static class FileItemHolder {

        private TextView nameView;

        private AppCompatCheckBox checkBox;
        private TextView typeView;
        private TextView sizeView;
        private TextView countView;
        private View includeView;
        private ImageView iconView;
        private TextView iconTitleView;
        private BookFile item;

        private View selectBoxLayout;

        private FileItemHolder() {
        }

        public static ImageView getIconView(FileItemHolder fileItemHolder) {
            return fileItemHolder.iconView;
        }

        public static ImageView setIconView(FileItemHolder fileItemHolder, ImageView iconView2) {
            fileItemHolder.iconView = iconView2;
            return iconView2;
        }

        public static TextView getIconTitleView(FileItemHolder fileItemHolder) {
            return fileItemHolder.iconTitleView;
        }

        public static TextView setNameView(FileItemHolder fileItemHolder, TextView nameView2) {
            fileItemHolder.nameView = nameView2;
            return nameView2;
        }

        public static TextView setIconTitleView(FileItemHolder fileItemHolder, TextView iconTitleView2) {
            fileItemHolder.iconTitleView = iconTitleView2;
            return iconTitleView2;
        }

        public static TextView getTypeView(FileItemHolder fileItemHolder) {
            return fileItemHolder.typeView;
        }

        public static TextView setTypeView(FileItemHolder fileItemHolder, TextView typeView2) {
            fileItemHolder.typeView = typeView2;
            return typeView2;
        }

        public static TextView getSizeView(FileItemHolder fileItemHolder) {
            return fileItemHolder.sizeView;
        }

        public static TextView setSizeView(FileItemHolder fileItemHolder, TextView sizeView2) {
            fileItemHolder.sizeView = sizeView2;
            return sizeView2;
        }

        public static AppCompatCheckBox getCheckBox(FileItemHolder fileItemHolder) {
            return fileItemHolder.checkBox;
        }

        public static AppCompatCheckBox setCheckBox(FileItemHolder fileItemHolder, AppCompatCheckBox checkBox2) {
            fileItemHolder.checkBox = checkBox2;
            return checkBox2;
        }

        public static BookFile setItem(FileItemHolder fileItemHolder, BookFile item2) {
            fileItemHolder.item = item2;
            return item2;
        }

        public static View getIncludeView(FileItemHolder fileItemHolder) {
            return fileItemHolder.includeView;
        }

        public static View setIncludeView(FileItemHolder fileItemHolder, View includeView2) {
            fileItemHolder.includeView = includeView2;
            return includeView2;
        }

        public static TextView getCountView(FileItemHolder fileItemHolder) {
            return fileItemHolder.countView;
        }

        public static TextView setCountView(FileItemHolder fileItemHolder, TextView countView2) {
            fileItemHolder.countView = countView2;
            return countView2;
        }

        public static View setSelectBoxLayout(FileItemHolder fileItemHolder, View selectBoxLayout2) {
            fileItemHolder.selectBoxLayout = selectBoxLayout2;
            return selectBoxLayout2;
        }

        public static TextView getNameView(FileItemHolder fileItemHolder) {
            return fileItemHolder.nameView;
        }
    }

    // 标签布局
    public static class LabelHolder {
        public TextView labelView;
        public View lineView;
        public BookFile item;
        public CheckBox checkBox;
    }
}
