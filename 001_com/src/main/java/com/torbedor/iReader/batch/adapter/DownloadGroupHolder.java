/*
 * Abstract RecyclerView holder for grouped download rows, where each subclass fills a row through
 * bind and reports through isAvailable whether an item can be shown.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.model.DownloadData;

abstract class DownloadGroupHolder<T extends DownloadData> extends RecyclerView.ViewHolder{

    public DownloadGroupHolder(LinearLayout view, Context context) {
        super(view);
    }

    public abstract void bind(DownloadGroupHolder holder, T itemData);

    public abstract boolean isAvailable(T data);
}
