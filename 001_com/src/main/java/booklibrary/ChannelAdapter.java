/*
 * Feeds a grid of channels to an Android adapter view from a mutable list that the adapter edits
 * in place. Each cell is inflated fresh and shows the channel name, plus a marker icon when the
 * channel is flagged as new. addChannel and removeChannel change the list but notify no observers,
 * so the grid redraws only when the caller triggers it.
 */
package booklibrary;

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

public class ChannelAdapter extends BaseAdapter {

    /**
     * The list passed to the constructor is kept as is, not copied, so edits made here and by the
     * caller act on the same list; it may be null until addChannel creates one.
     */
    public List<Channel> channels;

    public ChannelAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    public void addChannel(Channel channel) {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        channels.add(channel);
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    /**
     * Positions at or past the end give null instead of throwing.
     */
    @Override
    public Channel getItem(int position) {
        if (null != channels && position < channels.size()) {
            return channels.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions outside 0 to getCount()-1 are ignored, so removing from an empty adapter changes
     * nothing.
     */
    public void removeChannel(int position) {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        if (position >= 0 && position < getCount()) {
            channels.remove(position);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused: every call inflates a new cell.
        convertView = LayoutInflater.from(APP.getAppContext()).inflate(
                R.layout.booklibrary_item_grid_channel, null);
        TextView channelText = (TextView) convertView
                .findViewById(R.id.tv_channel);
        ImageView editingView = (ImageView) convertView
                .findViewById(R.id.iv_tag);
        Channel channel = getItem(position);
        channelText.setText(channel.name);
        channelText
                .setBackgroundResource(R.drawable.booklibrary_channel_manager_grid_item_background);
        // INVISIBLE rather than GONE keeps the cell the same size whether or not the icon shows.
        if (channel.showNewIcon)
            editingView.setVisibility(View.VISIBLE);
        else
            editingView.setVisibility(View.INVISIBLE);
        return convertView;
    }

}
