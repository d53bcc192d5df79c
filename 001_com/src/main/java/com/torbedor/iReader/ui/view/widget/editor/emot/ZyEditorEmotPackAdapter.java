/*
 * Shows the sticker packs as a row of fixed-width tiles, each an icon with an optional buy tag,
 * and highlights the selected tile. Tiles are built in code, without a layout file. Each tile
 * stores its adapter position as its view tag, and the adapter itself handles the clicks. A click
 * selects the tile, repaints the old and new selections, and then notifies the external listener.
 * Ownership can be updated in place by pack id after a purchase or a refresh, and each change
 * redraws only the affected tile.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.read.edu.R;

import java.util.List;

/*************************************************************************
 * 描述： 表情包列表
 *************************************************************************/
public class ZyEditorEmotPackAdapter extends  RecyclerView.Adapter<ZyEditorEmotPackAdapter.ViewHolder> implements View.OnClickListener {
    private List<EmotPackInfo>  dataSource;
    private Context             context;
    private int                 itemWidth;
    private OnItemClickListener onItemClickListener;
    private int normalColor;
    /**
     * Starts at 0 as the int default, so the first pack is highlighted before any click.
     */
    private int selectedPosition;
    private int selectedColor;
    private int buyTagSize;
    private Bitmap buyTagBitmap;
    private int tagTopMargin;
    private int tagLeftMargin;

    public ZyEditorEmotPackAdapter(Context context, List<EmotPackInfo> dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        // All sizes are converted from dp once here and reused for every tile. Each tile is 60dp
        // wide and fills the list height.
        itemWidth = Util.dipToPixel2(context,60);
        normalColor = APP.getResources().getColor(R.color.color_fff5f5f5);
        selectedColor = APP.getResources().getColor(R.color.colorPrimary);

        buyTagSize = Util.dipToPixel2(this.context,23);
        buyTagBitmap = VolleyLoader.getInstance().get(this.context,R.drawable.zyeditor_pack_buytag);
        tagTopMargin = Util.dipToPixel2(this.context,1);
        // Negative margin pulls the buy tag 8dp back over the icon's right edge, so the tag
        // overlaps the icon's corner instead of sitting beside it.
        tagLeftMargin = -Util.dipToPixel2(this.context,8);
    }

    /**
     * 将指定表情包标记为已购买
     * @param packId 表情包ID
     */
    public void markOwned(int packId){
        if(dataSource != null && dataSource.size() > 0) {
            int size = dataSource.size();
            for (int i = 0; i < size; i++){
                if(dataSource.get(i).id == packId) {
                    dataSource.get(i).own = 1;
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * 用传入的表情包数据更新购买状态
     * @param updatePacks 新的表情包数据
     */
    public void updateOwned(List<EmotPackInfo> updatePacks){
        if(dataSource != null && dataSource.size() > 0) {
            if(updatePacks != null && updatePacks.size() > 0) {
                for (EmotPackInfo realPack : updatePacks) {
                    int size = dataSource.size();
                    for (int i = 0; i < size; i++) {
                        if(dataSource.get(i).id == realPack.id) {
                            dataSource.get(i).own = realPack.own;
                            notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Repaints the old position before moving the index and the new one after, so the old tile
     * loses its highlight. It returns false and repaints nothing when the position is already
     * selected.
     */
    public boolean setSelected(int position) {
        if(selectedPosition != position){
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
            return true;
        }
        return false;
    }

    public List<EmotPackInfo> getDataSource() {
        return dataSource;
    }

    @Override
    public int getItemCount() {
        return dataSource == null ? 0 : dataSource.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /*
         * item 布局：RelativeLayout
         *  \_ ImageView : 表情包图标
         *  \_ ImageView : 购买标记
         */
        RelativeLayout itemLayout  = new RelativeLayout(context);
        // The onClick filter checks this id, so only clicks on the tile root are handled.
        itemLayout.setId(R.id.zyeditor_emot_pack_item_layout);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        itemLayout.setLayoutParams(params);
        itemLayout.setOnClickListener(this);

        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.zyeditor_emot_pack_item_img);
        // The icon is sized by buyTagSize (23dp square) and centred in the tile.
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(buyTagSize, buyTagSize);
        imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(imageViewParams);
        itemLayout.addView(imageView);

        ImageView tagImageView = new ImageView(context);
        tagImageView.setId(R.id.zyeditor_emot_pack_item_tag);
        RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.ALIGN_PARENT_TOP);
        tagParams.topMargin = tagTopMargin;
        // Positions the tag to the right of the icon, which is why the icon needs an id. With the
        // negative left margin, the tag ends up over the icon's corner.
        tagParams.addRule(RelativeLayout.RIGHT_OF,imageView.getId());
        tagParams.leftMargin = tagLeftMargin;
        tagImageView.setLayoutParams(tagParams);
        tagImageView.setImageBitmap(buyTagBitmap);
        // Hidden by default; onBindViewHolder shows it per pack.
        tagImageView.setVisibility(View.GONE);
        // The icon must be added first and the tag second, because ViewHolder finds them by child
        // index 0 and 1.
        itemLayout.addView(tagImageView);

        ViewHolder holder = new ViewHolder(itemLayout);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag that onBindViewHolder stores. Views without an Integer
        // tag are ignored rather than cast.
        if (v.getId() == R.id.zyeditor_emot_pack_item_layout && v.getTag() != null && v.getTag() instanceof Integer) {
            int position = (int) v.getTag();
            setSelected(position);
            if(onItemClickListener != null){
                onItemClickListener.onItemClick(v,position);
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Loads the pack icon by pack id and icon value through ZyEditorHelper. The buy tag is
        // then shown or hidden each time the tile is bound, because recycled tiles keep their old
        // visibility.
        ZyEditorHelper.setBitmap(holder.icon,false,dataSource.get(position).id,dataSource.get(position).icon);

        if(ZyEditorHelper.isNeedBuy(dataSource.get(position))){
            holder.tagImage.setVisibility(View.VISIBLE);
        }else{
            holder.tagImage.setVisibility(View.GONE);
        }

        // Stores the position for onClick to read. The background is set on both branches so a
        // recycled tile never keeps a stale highlight.
        holder.rootLayout.setTag(position);
        if(selectedPosition == position){
            holder.rootLayout.setBackgroundColor(selectedColor);
        }else{
            holder.rootLayout.setBackgroundColor(normalColor);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup rootLayout;
        public ImageView icon;
        public ImageView tagImage;
        public ViewHolder(View itemView) {
            super(itemView);
            rootLayout = (ViewGroup) itemView;
            // Depends on the child order set in onCreateViewHolder.
            icon = (ImageView) rootLayout.getChildAt(0);
            tagImage = (ImageView) rootLayout.getChildAt(1);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
