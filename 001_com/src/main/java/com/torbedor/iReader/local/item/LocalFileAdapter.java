package com.torbedor.iReader.local.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;

import app.core.BookFile;

/**
 * Items for which isLoaded() is true are shown as group labels. Every other item is a file row.
 * viewMode 1 is edit mode, where local, unlocked rows get a checkbox.
 */
public class LocalFileAdapter extends BaseAdapter {
    public LayoutInflater inflater = null;
    public ArrayList<BookFile> items;
    public Context context;
    private int checkedCount;
    private int viewMode = 2;
    public Handler handler;

    public LocalFileAdapter(Context context, Handler handler, ArrayList<BookFile> items, int viewMode) {
        this.items = items;
        this.viewMode = viewMode;
        this.context = context;
        this.handler = handler;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(BookFile item) {
        if (items == null)
            items = new ArrayList<BookFile>();
        items.add(item);
    }

    public void subtractChecked(int count) {
        checkedCount = checkedCount - count;
        if (checkedCount <= 0)
            checkedCount = 0;
        sendCheckedMessage();
    }

    public void clearSelection() {
        checkedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                BookFile item = items.get(i);
                if (item.checked)
                    item.checked = false;
            }
        }
        sendCheckedMessage();
        notifyDataSetInvalidated();
    }

    /**
     * The loop stops after unchecking the first other checked item, so it assumes at most one
     * other is checked. checkedCount is zeroed but no count message is sent.
     */
    public void clearSelectionExcept(String pathName) {
        checkedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                BookFile item = items.get(i);
                if (!item.getFullPath().equals(pathName) && item.checked) {
                    item.checked = false;
                    return;
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    public View getEditItemView(int index, View convertView, ViewGroup parent) {

        final BookFile item = (BookFile)getItem(index);
        try {
            if (convertView == null || convertView.findViewById(R.id.selectBox) == null) {
                convertView = inflater.inflate(R.layout.file_browser_edititem, null);
            }
            bindEditItem(index, convertView, item);
            convertView.setTag(item);
        } catch (Exception e) {
            LOG.e(e);
        }
        return convertView;
    }

    private void bindEditItem(int position, View convertView, final BookFile item) {
        ImageView icon = (ImageView)convertView.findViewById(androidx.media.R.id.icon);
        TextView fileSize = (TextView)convertView.findViewById(R.id.item_size);
        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.selectBox);
        TextView name = (TextView)convertView.findViewById(androidx.media.R.id.text);
        TextView type = (TextView)convertView.findViewById(R.id.item_type);
        View tvLocked = convertView.findViewById(R.id.tvinclude);
        int resId = 0;
        // 编辑模式
        if (viewMode == 1) {
            if (item.isLocal()) {
                type.setVisibility(View.VISIBLE);
                checkBox.setChecked(item.checked);
                type.setText(item.extension.toLowerCase());
                if (item.locked) {
                    tvLocked.setVisibility(View.VISIBLE);
                    checkBox.setVisibility(View.INVISIBLE);
                } else {
                    tvLocked.setVisibility(View.INVISIBLE);
                    checkBox.setVisibility(View.VISIBLE);
                }
            } else {
                tvLocked.setVisibility(View.INVISIBLE);
                type.setVisibility(View.GONE);
                checkBox.setVisibility(View.INVISIBLE);
            }
        }
        switch (item.bookType) {
            default:
                resId = R.drawable.file_type_txt;
                break;
            case 12:
                resId = R.drawable.file_type_pdf;
                break;
            case 5:
                resId = R.drawable.file_type_epub;
                break;
            case 2:
                resId = R.drawable.file_type_umd;
                break;
            case 14:
                resId = R.drawable.file_type_doc;
                break;
            case 15:
                resId = R.drawable.file_type_docx;
                break;
            case 16:
                resId = R.drawable.file_type_wps;
                break;
            case 3:
                resId = R.drawable.file_type_chm;
                break;
            case 17:
                resId = R.drawable.file_type_xls;
                break;
            case 18:
                resId = R.drawable.file_type_xlsx;
                break;
            case 19:
                resId = R.drawable.file_type_et;
                break;
            case 22:
                resId = R.drawable.file_type_dps;
                break;
            case 20:
                resId = R.drawable.file_type_ppt;
                break;
            case 21:
                resId = R.drawable.file_type_pptx;
                break;
            case 8:
            case 9:
                resId = R.drawable.file_type_ebk;
                break;
            case 4:
            // resId stays 0 for these types, so setImageResource(0) leaves the icon empty instead
            // of reusing a recycled row's icon.
            case 6:
                // 这两种类型不设置图标
                break;
        }
        icon.setImageResource(resId);
        name.setText(item.name);

        if (checkBox != null) {
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    item.checked = !item.checked;
                    if (item.checked) {
                        LocalFileAdapter.incrementChecked(LocalFileAdapter.this);
                    } else {
                        decrementChecked(LocalFileAdapter.this);
                    }
                    sendCheckedCount(LocalFileAdapter.this);
                }
            });
        }
    }

    /**
     * Post-decrement returns the value before the change. For example, a count of 3 returns 3 and
     * leaves 2. The same applies to incrementChecked.
     */
    public static int decrementChecked(LocalFileAdapter adapter) {
        return adapter.checkedCount--;
    }

    public static int incrementChecked(LocalFileAdapter adapter) {
        return adapter.checkedCount++;
    }

    public static void sendCheckedCount(LocalFileAdapter adapter) {
        adapter.sendCheckedMessage();
    }

    /**
     * The message carries the current count in arg1 and the view mode (boxed) in obj.
     */
    private void sendCheckedMessage() {
        if (handler == null)
            return;

        Message msg = Message.obtain();
        msg.what = 808;
        msg.obj = viewMode;
        msg.arg1 = checkedCount;
        handler.sendMessage(msg);
    }

    @SuppressLint("InflateParams")
    public View getLabelView(int index, View convertView, ViewGroup parent) {

        if (index >= getCount() || index < 0) {
            return null;
        }

        final BookFile item = (BookFile)getItem(index);
        if (convertView == null || convertView.findViewById(R.id.file_list_label_text) == null) {
            convertView = inflater.inflate(R.layout.file_browser_label_layout, null);
        }
        TextView text = (TextView)convertView.findViewById(R.id.file_list_label_text);
        text.setText(item.name);
        convertView.setTag(item);
        return convertView;
    }

    @Override
    public int getCount() {
        return items != null && items.size() > 0 ? items.size() : 0;
    }

    /**
     * Counts only selectable rows: labels, folders and locked files are excluded.
     */
    public int getSize() {
        if (items == null)
            return 0;
        int size = 0;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            BookFile f = items.get(i);
            if (f.isLoaded())
                continue;
            if (f.isFolder())
                continue;
            if (f.locked)
                continue;
            size++;
        }
        return size;
    }

    @Override
    public Object getItem(int i) {
        if (items == null)
            return null;
        else if (i >= items.size())
            return null;
        else
            return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // Outside edit mode, non-label rows come back unchanged. Subclasses override this to draw
        // them.
        if (items == null || items.size() <= 0 || index >= items.size())
            return convertView;
        final BookFile item = items.get(index);
        if (item.isLoaded()) {
            convertView = getLabelView(index, convertView, parent);
        } else if (viewMode == 1) {
            convertView = getEditItemView(index, convertView, parent);
        }
        return convertView;
    }

    private void removeItemAndLabel(BookFile item) {
        int index = items.indexOf(item);
        //处理删除书籍item的同时也要删除对应label
        if (index == items.size() - 1) {
            int beforeIndex = index - 1;
            if (beforeIndex >= 0) {
                BookFile before = items.get(beforeIndex);
                if (before.isLoaded()) {
                    items.remove(index);
                    items.remove(beforeIndex);
                } else {
                    items.remove(index);
                }
            } else {
                items.remove(index);
            }
        } else {
            int beforeIndex = index - 1;
            int afterIndex = index + 1;
            if (beforeIndex >= 0 && afterIndex <= items.size() - 1) {
                BookFile before = items.get(beforeIndex);
                BookFile after = items.get(afterIndex);
                if (before.isLoaded() && after.isLoaded()) {
                    items.remove(index);
                    items.remove(beforeIndex);
                } else {
                    items.remove(index);
                }
            } else {
                items.remove(index);
            }
        }
    }

    public void removeItem(BookFile item) {
        if (items != null && items.size() > 0) {
            removeItemAndLabel(item);
            if (item.checked) {
                // The count is adjusted only for checked items, and the handler is told of the new
                // value.
                checkedCount--;
                sendCheckedMessage();
            }
            notifyDataSetChanged();
        }
    }

    public void removeLabels() {
        if (items == null)
            return;
        int i = 0;
        while (items != null && i < items.size()) {
            BookFile item = items.get(i);
            if (item.isLoaded()) {
                // i does not advance after a removal, because the next element shifts into slot i.
                items.remove(i);
            } else {
                i++;
            }
        }
    }

    public void setItems(ArrayList<BookFile> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public BookFile findLabelBefore(BookFile item) {
        if (items == null)
            return null;
        // The search starts at the item itself, so a label returns itself. An item not in the list
        // gives -1 and so null.
        int index = items.indexOf(item);
        while (index >= 0) {
            BookFile aItem = items.get(index);
            if (aItem.isLoaded())
                return aItem;
            index--;
        }
        return null;
    }

    public void updateItemPath(BookFile item, String newPath) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (item.getFullPath().equals(items.get(i).getFullPath())) {
                    // The item passed in is reloaded with the new file. The list is only searched
                    // for an element with the same path, and nothing happens when none matches.
                    item.load(new File(newPath), null);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    public ArrayList<BookFile> getItems() {
        return items;
    }
}
