/*
 * Base for message list adapters backed by a list of string-keyed maps. getView inflates the
 * layout given to the constructor when no recycled view is offered. It then calls the subclass's
 * bindHolder and bindData, in that order, on that view. The edit flag and checkbox listener are
 * public fields that subclasses read while binding.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 阅读消息适配器基类
 */
public abstract class BaseMessageAdapter extends BaseAdapter {

    private int layoutId;
    public Context context;
    public OnCheckBoxClickListener listener;
    private LayoutInflater inflater;
    private List<? extends Map<String, ?>> data;
    public boolean isEdit;

    public BaseMessageAdapter(Context context, List<? extends Map<String, ?>> data, int layoutId) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
        inflater = LayoutInflater.from(context);
    }

    private View obtainView(int position, View convertView, ViewGroup parent, int layoutId) {
        View view = convertView;
        if (view == null) {
            // Inflated with a null root, so the view is not attached here; the list attaches it
            // after getView returns.
            view = inflater.inflate(layoutId, null);
        }
        // bindHolder must come first because subclasses set up the holder there that bindData then
        // uses.
        bindHolder(view);
        bindData(position, view);
        return view;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    /**
     * 文本为空或全是空格时隐藏该控件
     */
    public boolean hideIfEmpty(TextView t) {
        // Null counts as hidden and returns true without touching anything.
        if (t == null) {
            return true;
        }
        String origin = t.getText().toString();
        int lenght = origin.length();
        int checkTime = 0;
        // Counts only the plain space character, so a tab or newline makes the text count as
        // non-empty. Empty text gives 0 == 0 and is hidden too.
        for (int d = 0; d < lenght; d++) {
            if (origin.charAt(d) == ' ') {
                checkTime++;
            }
        }
        // Only ever hides; subclasses restore visibility in bindHolder before the next bind.
        if (checkTime == lenght) {
            t.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public abstract void bindHolder(View convertView);

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return data == null ? 0 : data.size();
    }

    public List<? extends Map<String, ?>> getData() {
        return data;
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    public abstract void bindData(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, layoutId);
    }

    public void setData(List<? extends Map<String, ?>> data) {
        // Replaces the list reference only; no change notification is sent from here.
        this.data = data;
    }

    public void setOnCheckBoxClickListener(OnCheckBoxClickListener listener) {
        this.listener = listener;
    }

    public interface OnCheckBoxClickListener {
        public void onCheckBoxClick(int position);
    }
}
