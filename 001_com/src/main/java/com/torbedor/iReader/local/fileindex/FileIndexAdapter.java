package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.LocalBookPresenter;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.LocalBookItem;
import app.core.StorageDateUtil;

public class FileIndexAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater = null;
    private Activity activity;
    private ArrayList<LocalBookItem> fileIndexList;

    private Handler handler;

    private int selectedCount;

    private String keyWord;
    private int listType;

    private LocalBookPresenter presenter;

    public FileIndexAdapter(Activity activity, ArrayList<LocalBookItem> list, Handler handler,
                            int listType, LocalBookPresenter presenter) {
        super();
        this.activity = activity;
        layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fileIndexList = list;
        this.handler = handler;
        this.listType = listType;
        selectedCount = 0;
        this.presenter = presenter;
    }


    private void sendSelectionMessage() {
        if (handler == null) return;
        Message msg = Message.obtain();
        msg.what = 8160;
        msg.arg1 = selectedCount;
        msg.arg2 = listType;
        handler.sendMessage(msg);
    }


    public static void notifySelectionChanged(FileIndexAdapter adapter) {
        adapter.sendSelectionMessage();
    }


    public static int incrementSelectedCount(FileIndexAdapter adapter) {
        return adapter.selectedCount++;
    }

    public static int decrementSelectedCount(FileIndexAdapter adapter) {
        return adapter.selectedCount--;
    }


    public void subtractSelectedCount(int count) {
        selectedCount -= count;
        selectedCount = selectedCount <= 0 ? 0 : selectedCount;
        sendSelectionMessage();
    }


    public void sortBy(int type) {
        ArrayList<LocalBookItem> items = null;
        Comparator<LocalBookItem> comparator;

        switch (type) {
            case 1:
                if (presenter.getSortType(1) == 1)
                    return;
                removeInvalidItems();
                items = getFileIndexList();
                comparator = FileIndexComparators.getComparator(1, true);
                if (items != null && !items.isEmpty() && comparator != null) {
                    Collections.sort(items, comparator);
                    FileIndexManager.getInstance().groupByVolume(items);
                }
                notifyDataSetChanged();
                break;

            case 2:
                if (presenter.getSortType(1) == 2)
                    return;
                removeInvalidItems();
                items = getFileIndexList();
                comparator = FileIndexComparators.getComparator(2, true);
                if (items != null && !items.isEmpty() && comparator != null) {
                    Collections.sort(items, comparator);
                    FileIndexManager.getInstance().groupByInitial(items);
                }
                notifyDataSetChanged();
                break;

            case 3:
                if (presenter.getSortType(1) == 3)
                    return;
                removeInvalidItems();
                items = getFileIndexList();
                comparator = FileIndexComparators.getComparator(3, true);
                if (items != null)
                    Collections.sort(items, comparator);
                notifyDataSetChanged();
                break;
        }
        presenter.setSortType(type);
    }

    public void resetSelection() {
        selectedCount = 0;
        if (fileIndexList != null && fileIndexList.size() > 0) {
            int count = fileIndexList.size();
            LocalBookItem item = null;

            for (int i = 0; i < count; i++) {
                item = fileIndexList.get(i);
                if (item.flagged)
                    item.flagged = false;
            }


        }
    }


    /**
     * 重置所有选择
     */
    public void resetSelectionAndNotify() {
        selectedCount = 0;
        if (fileIndexList != null && fileIndexList.size() > 0) {
            int count = fileIndexList.size();
            LocalBookItem item = null;

            for (int i = 0; i < count; i++) {
                item = fileIndexList.get(i);
                if (item.flagged)
                    item.flagged = false;
            }

            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }


    @Override
    public LocalBookItem getItem(int position) {
        if (fileIndexList == null || fileIndexList.size() < position + 1)
            return null;
        return fileIndexList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * @return 未打开且可选择的本地书的数量
     */
    public int getCanSelectCount() {
        if (fileIndexList == null) return 0;
        int count = 0;
        int fsize = fileIndexList.size();
        LocalBookItem item;
        for (int i = 0; i < fsize; i++) {
            item = fileIndexList.get(i);
            if (item.isOpened()) continue;
            if (presenter.isFromWifi()) {
                if (item.pageCount != 0 && item.pageCount != 4)
                    continue;
            } else {

                if (item.isFlagged()) continue;

            }
            count++;
        }
        return count;
    }

    @Override
    public int getCount() {
        return fileIndexList == null ? 0 : fileIndexList.size();
    }


    public ArrayList<LocalBookItem> getFileIndexList() {
        return fileIndexList;
    }


    @Override
    public int getItemViewType(int position) {

        if (fileIndexList == null) {
            return 1;
        }
        return fileIndexList.get(position).state;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * 获取所有已选中的书目
     */
    public ArrayList<LocalBookItem> getSelectNums() {
        ArrayList<LocalBookItem> selectItems = new ArrayList<LocalBookItem>();
        for (int i = 0; i < fileIndexList.size(); i++) {
            LocalBookItem item = fileIndexList.get(i);
            if (item.flagged && (item.pageCount == 0 || item.pageCount == 4)) {
                selectItems.add(item);
            }
        }
        return selectItems;
    }


    private void bindTypeLabel(TextView label, LocalBookItem item) {

        if (label == null || item == null) return;

        int type = item.bookType;

        String s = "";
        int resID = R.drawable.shape_local_book_type_gray;

        switch (type) {
            case 2:
                s = APP.getString(R.string.local_book_type_umd);
                break;

            case 3:
                s = APP.getString(R.string.local_book_type_chm);
                break;

            case 4:
                break;

            case 8:
                s = APP.getString(R.string.local_book_type_ebk2);
                break;

            case 5:
            case 24:
                s = APP.getString(R.string.local_book_type_epub);
                resID = R.drawable.shape_local_book_type_green;
                break;

            case 12:
                s = APP.getString(R.string.local_book_type_pdf);
                resID = R.drawable.shape_local_book_type_orange;
                break;

            case 25:
                s = APP.getString(R.string.local_book_type_mobi);
                break;

            case 9:
                s = APP.getString(R.string.local_book_type_ebk3);
                break;
            case 31:
                s = APP.getString(R.string.local_book_type_azw3);
                break;
            case 14:
                s = APP.getString(R.string.local_book_type_doc);
                resID = R.drawable.shape_local_book_type_blue;
                break;
            case 15:
                s = APP.getString(R.string.local_book_type_docx);
                resID = R.drawable.shape_local_book_type_blue;
                break;
            case 16:
                s = APP.getString(R.string.local_book_type_wps);
                resID = R.drawable.shape_local_book_type_blue;
                break;
            case 17:
                s = APP.getString(R.string.local_book_type_xls);
                resID = R.drawable.shape_local_book_type_green;
                break;
            case 19:
                s = APP.getString(R.string.local_book_type_et);
                resID = R.drawable.shape_local_book_type_green;
                break;
            case 20:
                s = APP.getString(R.string.local_book_type_ppt);
                resID = R.drawable.shape_local_book_type_orange;
                break;
            case 22:
                s = APP.getString(R.string.local_book_type_dps);
                resID = R.drawable.shape_local_book_type_orange;
                break;
            case 18: {
                s = APP.getString(R.string.local_book_type_xlsx);
                resID = R.drawable.shape_local_book_type_green;
                break;
            }
            case 21: {
                s = APP.getString(R.string.local_book_type_pptx);
                resID = R.drawable.shape_local_book_type_orange;
                break;
            }

            default:
                s = APP.getString(R.string.local_book_type_txt);
                resID = R.drawable.shape_local_book_type_blue;
                break;

        }

        label.setText(s);
        label.setBackgroundDrawable(APP.getResources().getDrawable(resID));
        if (s.length() > 3) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_small));
        } else {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_large));
        }


    }


    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        int type = getItemViewType(position);


        if (type == 0) {
            EditHolder holder = null;
            if (v == null) {
                holder = new EditHolder();
                v = layoutInflater.inflate(R.layout.file_browser_edititem_index, null);
                holder.nameText = v.findViewById(R.id.text);
                holder.typeLabel = v.findViewById(R.id.icon_title);
                holder.typeText = (TextView) v.findViewById(R.id.item_type);
                holder.sizeText = (TextView) v.findViewById(R.id.item_size);
                holder.selectBox = v.findViewById(R.id.selectBox);
                holder.includeText = (TextView) v.findViewById(R.id.tvinclude);
                holder.serverIcon = v.findViewById(R.id.item_in_server);
            } else {
                holder = (EditHolder) v.getTag();
            }

            final LocalBookItem item = getItem(position);

            holder.fileIndex = item;

            if (position == 0) {
                ((View) v.findViewById(R.id.file_list_label_line)).setVisibility(View.INVISIBLE);
            } else {
                ((View) v.findViewById(R.id.file_list_label_line)).setVisibility(View.VISIBLE);
            }

            v.setTag(holder);

            bindTypeLabel(holder.typeLabel, item);

            if (!TextUtils.isEmpty(keyWord) && item.fileName.contains(keyWord)) {
                try {
                    String nameStr = item.fileName.replace(keyWord, "<font color='#2BC17C'>" + keyWord + "</font>");
                    holder.nameText.setText(Html.fromHtml(nameStr));
                } catch (Exception e) {
                    holder.nameText.setText(item.fileName);
                }
            } else
                holder.nameText.setText(item.fileName);

            String sizeStr = Util.getFileSizeFormatStr(item.size);
            sizeStr = sizeStr.equals("") ? "0B" : sizeStr;
            holder.typeText.setText(sizeStr);
            String c = StorageDateUtil.formatDate(item.createdTime);
            holder.sizeText.setText(c);

            if (presenter != null && presenter.isFromWifi()) {
                holder.includeText.setText(R.string.wifi_client_sended);
                if (item.pageCount == 0 || item.pageCount == 4) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                    holder.includeText.setVisibility(View.INVISIBLE);
                    v.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.selector_local_item_back));
                    final CheckBox checkBox = holder.selectBox;
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            item.flagged = !item.flagged;
                            if (item.flagged) {
                                incrementSelectedCount(FileIndexAdapter.this);
                            } else {
                                decrementSelectedCount(FileIndexAdapter.this);
                            }
                            checkBox.setChecked(item.flagged);
                            notifySelectionChanged(FileIndexAdapter.this);
                        }
                    });
                } else {
                    holder.selectBox.setVisibility(View.INVISIBLE);
                    holder.includeText.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
                    v.setOnClickListener(null);
                }
            } else {
                if (item.isFlagged()) {
                    holder.selectBox.setVisibility(View.INVISIBLE);
                    holder.includeText.setVisibility(View.VISIBLE);
                } else {
                    holder.selectBox.setVisibility(View.VISIBLE);
                    holder.includeText.setVisibility(View.INVISIBLE);
                }
            }
            int visibility = (item.hidden || item.pageCount == 5) ? View.VISIBLE : View.INVISIBLE;
            holder.serverIcon.setVisibility(visibility);

            holder.selectBox.setChecked(item.flagged);
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.flagged = !item.flagged;
                    if (item.flagged) {
                        incrementSelectedCount(FileIndexAdapter.this);
                    } else {
                        decrementSelectedCount(FileIndexAdapter.this);
                    }

                    notifySelectionChanged(FileIndexAdapter.this);
                }
            });
        } else if (type == 1) {
            LabelHolder holder = null;
            if (v == null) {
                holder = new LabelHolder();
                v = layoutInflater.inflate(R.layout.file_browser_label_layout_index, null);
                holder.labelText = (TextView) v.findViewById(R.id.file_list_label_text);
                v.setTag(holder);
            } else {
                holder = (LabelHolder) v.getTag();
            }

            final LocalBookItem item = getItem(position);
            holder.fileIndex = item;
            if (position == 0) {
                ((View) v.findViewById(R.id.file_list_label_line)).setVisibility(View.INVISIBLE);
            } else {
                ((View) v.findViewById(R.id.file_list_label_line)).setVisibility(View.VISIBLE);
            }

            v.setTag(holder);
            char separator = item.separator;
            String s = null;
            if (separator <= '\u0004' &&
                    separator >= '\u0001') {
                s = StorageDateUtil.getRangeLabel(separator);
            } else {
                s = String.valueOf(separator);
            }

            holder.labelText.setText(s);


        }


        return v;
    }


    public static class LabelHolder {
        public TextView labelText;
        public LocalBookItem fileIndex;
        public CheckBox checkBox;
    }

    public static class EditHolder {
        public TextView typeLabel;
        public TextView nameText;
        public TextView typeText;
        public TextView sizeText;
        public AppCompatCheckBox selectBox;
        public TextView extraText;
        public TextView spareText;
        public LocalBookItem fileIndex;
        public TextView includeText;
        public View serverIcon;
    }

    /**
     * 移除已打开的书目
     */
    public void removeInvalidItems() {
        if (fileIndexList == null) return;
        for (int i = 0; fileIndexList != null && i < fileIndexList.size(); ) {
            //移除已阅读的书目
            if (fileIndexList.get(i).isOpened())
                fileIndexList.remove(i);
            else
                i++;
        }
    }

    public void removeItemWithNeighbor(LocalBookItem item) {

        if (fileIndexList == null || fileIndexList.size() == 0) return;

        int index = fileIndexList.indexOf(item);
        if (index >= 0) {
            if (index == fileIndexList.size() - 1) {        //Last item
                if (index - 1 >= 0) {
                    LocalBookItem secondLast = fileIndexList.get(index - 1);
                    if (secondLast.isOpened()) {
                        fileIndexList.remove(index);
                        fileIndexList.remove(index - 1);
                    } else {
                        fileIndexList.remove(index);
                    }
                } else {
                    fileIndexList.remove(index);
                }
            } else {
                if (index - 1 >= 0 && index + 1 <= fileIndexList.size() - 1) {
                    LocalBookItem secondLast = fileIndexList.get(index - 1);
                    LocalBookItem afterRemoved = fileIndexList.get(index + 1);
                    if (secondLast.isOpened() && afterRemoved.isOpened()) {
                        fileIndexList.remove(index);
                        fileIndexList.remove(index - 1);
                    } else {
                        fileIndexList.remove(index);
                    }
                } else {
                    fileIndexList.remove(index);
                }
            }
        }
    }

    public void removeItem(LocalBookItem item) {
        if (item == null) return;
        removeItemWithNeighbor(item);
        if (item.flagged) {
            selectedCount--;
            sendSelectionMessage();
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        selectedCount = 0;
        if (fileIndexList != null && fileIndexList.size() > 0) {
            int count = fileIndexList.size();

            LocalBookItem item = null;
            for (int i = 0; i < count; i++) {
                item = fileIndexList.get(i);
                if ((!presenter.isFromWifi() && item.isFlagged()) || item.isOpened()
                        || (presenter.isFromWifi() && item.pageCount != 0 && item.pageCount != 4)) {
                    item.flagged = false;
                } else {
                    item.flagged = true;
                    selectedCount++;
                }
            }
            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }


    public void setItemFile(LocalBookItem item, String path) {
        if (item != null && !TextUtils.isEmpty(path)) {
            item.updatePinYin(new File(path));
            notifyDataSetChanged();
        }
    }

    public void setFileIndexList(ArrayList<LocalBookItem> fileIndexList) {
        selectedCount = 0;
        this.fileIndexList = fileIndexList;
        notifyDataSetChanged();
    }

    public void recountSelected() {

        selectedCount = 0;

        if (fileIndexList != null && fileIndexList.size() > 0) {
            int count = fileIndexList.size();

            LocalBookItem item = null;

            for (int i = 0; i < count; i++) {
                item = fileIndexList.get(i);
                if (item.flagged && !item.isOpened()) {
                    selectedCount++;
                }
            }

            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
