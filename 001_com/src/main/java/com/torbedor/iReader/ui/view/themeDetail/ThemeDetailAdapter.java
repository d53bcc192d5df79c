/*
 * Binds a list of drawables to gallery items, one drawable per item, each shown as the background
 * of its image view. The list is held by reference, so a null list yields zero items, and changes
 * to the list show only after the adapter is notified.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.read.edu.R;

import java.util.List;

import app.core.RecyclerItemSpacing;

public class ThemeDetailAdapter extends RecyclerView.Adapter<ThemeDetailAdapter.ViewHolder> {

    private Context context;
    private List<Drawable> drawables;
    private RecyclerItemSpacing itemHelper;

    public ThemeDetailAdapter(Context context,List<Drawable> drawables) {
        this.context = context;
        this.drawables = drawables;
        itemHelper = new RecyclerItemSpacing();
    }

    @Override
    public int getItemCount() {
        return drawables == null ? 0 : drawables.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.theme_detail_item, parent, false);
        // Each new item view and its parent are passed to the shared RecyclerItemSpacing helper
        // before the holder is built.
        itemHelper.setupItemView(parent, itemView);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // On every bind, the helper receives the item's root view, its position and the total item
        // count.
        itemHelper.bindItemView(holder.skinRoot,position,getItemCount());
        holder.itemImage.setBackgroundDrawable(drawables.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View itemImage;

        public ViewGroup skinRoot;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemImage = itemView.findViewById(R.id.iv_item);

            skinRoot = (ViewGroup) itemView.findViewById(R.id.skin_root);
        }
    }

}
