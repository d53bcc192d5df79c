/*
 * Backs a grid of channel cells with a mutable list of Channel objects, showing each channel's
 * name and a tag icon when the channel is marked new. The list may start as null; getCount treats
 * that as empty, and the add and remove methods create an empty list before changing it. Neither
 * add nor remove calls notifyDataSetChanged.
 */
package app.core;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择频道 adapter
 *
 */
public class ChannelAdapter extends BaseAdapter {

    private List<Channel> channels;

    public ChannelAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    public void removeChannel(int position) {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        // Positions outside 0 to getCount()-1 are ignored, e.g. removing position 5 from a
        // three-item list changes nothing.
        if (position >= 0 && position < getCount()) {
            channels.remove(position);
        }
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public Channel getItem(int position) {
        if (channels != null && position < channels.size()) {
            return channels.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when an earlier item is removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.booklibrary_item_grid_channel, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_channel);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_tag);
        Channel channel = getItem(position);
        textView.setText(channel.name);
        textView.setBackgroundResource(R.drawable.booklibrary_channel_manager_grid_item_background);
        if (channel.showNewIcon) {//显示new
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public void addChannel(Channel channel) {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        channels.add(channel);
    }
}
