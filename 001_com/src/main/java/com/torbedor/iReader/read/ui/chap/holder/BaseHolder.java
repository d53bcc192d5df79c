/*
 * Common RecyclerView row holder: it keeps the context and row view, calls initViews so subclasses
 * can find their views, and stores the bound position for click handling.
 */
package com.torbedor.iReader.read.ui.chap.holder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.read.ui.chap.ClickListener;

public class BaseHolder<T> extends RecyclerView.ViewHolder {

    public int position;

    public Context context;
    public ClickListener itemClickListener;

    public View rootView;

    public BaseHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        rootView = itemView;

        // Runs inside the constructor, before any subclass constructor body or field initializer,
        // so overrides must not read those subclass fields.
        initViews(itemView);
    }

    public void initViews(View view) {

    }

    public void bind(T data, int position) {

        this.position = position;
    }

    public void setOnItemClickListener(ClickListener listener) {

        this.itemClickListener = listener;
    }

    public void onRecycle() {

    }

    /**
     * 应用文字颜色
     */
    public void applyTextColors() {

    }

}
