/*
 * Adapts a list of Channel objects for a grid in which channels can be selected, added, removed
 * and reordered. Each mutation sets listChanged, and only setListChanged clears it, so a caller
 * can tell whether the list was edited. In delete mode, editable channels show an editing icon,
 * while non-editable ones get a transparent background and are disabled. The selected channel's
 * text uses the accent colour.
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

public class MyChannelAdapter extends BaseAdapter {
    /**
     * removeChannel adjusts this index, but moveChannel does not, so after a move it may point at
     * another channel.
     */
    private int selectedPosition = 0;
    private List<Channel> channels;
    private boolean listChanged = false;
    private boolean inDeleteMode = false;

    public MyChannelAdapter(List<Channel> channelList) {
        this.channels = channelList;
    }

    public boolean isListChanged() {
        return listChanged;
    }

    public void removeChannel(int position) {
        if (this.channels == null)
            this.channels = new ArrayList<Channel>();
        // An out-of-range position is ignored. Removing the selected channel resets the selection
        // to 0, and removing one before it shifts it left: selected 3, remove 1, gives 2.
        if ((position >= 0) && (position < getCount())) {
            if (position == this.selectedPosition)
                this.selectedPosition = 0;
            else if (position < this.selectedPosition)
                this.selectedPosition = (-1 + this.selectedPosition);
            this.listChanged = true;
            this.channels.remove(position);
        }
    }

    public Channel getItem(int position) {
        // Returns null when there is no list or the position is past the end.
        if ((this.channels != null) && (position < this.channels.size()))
            return (Channel) this.channels.get(position);
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        if (this.channels == null)
            return 0;
        return this.channels.size();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @SuppressLint({"InflateParams"})
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call; convertView is never reused.
        View itemView = LayoutInflater.from(APP.getAppContext()).inflate(
                R.layout.booklibrary_item_grid_channel, null);
        TextView channelText = (TextView) itemView.findViewById(R.id.tv_channel);
        ImageView editingIcon = (ImageView) itemView.findViewById(R.id.iv_editing);
        Channel channel = getItem(position);
        channelText.setText(channel.name);
        // The editing icon shows only on editable channels, and only while in delete mode.
        editingIcon.setVisibility(this.inDeleteMode
                && channel.isEditable ? View.VISIBLE
                : View.INVISIBLE);
        // A non-editable channel in delete mode gets a fully transparent background and disabled
        // text.
        if ((!channel.isEditable) && (this.inDeleteMode)) {
            boolean deleteMode = this.inDeleteMode;
            int alpha = 0;
            if (!deleteMode)
                alpha = 255;
            channelText.getBackground().setAlpha(alpha);
            channelText.setEnabled(false);
        } else {
            channelText.setEnabled(true);
        }
        if (position == this.selectedPosition) {
            channelText.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_accent));
        } else {
            channelText.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_primary));
        }
        return itemView;
    }

    public void moveChannel(int from, int to) {
        Channel channel = getItem(from);
        // A forward move inserts after the target, then removes the original: [A,B,C,D] from 1 to
        // 2 becomes [A,B,C,B,D], then [A,C,B,D].
        if (from < to) {
            this.channels.add(1 + to, channel);
            this.channels.remove(from);
        } else {
            // A backward move inserts first, which shifts the original right by one: [A,B,C,D]
            // from 2 to 0 becomes [C,A,B,C,D], then removing index 3 gives [C,A,B,D].
            this.channels.add(to, channel);
            this.channels.remove(1 + from);
        }
        this.listChanged = true;
    }

    public void addChannel(Channel channel) {
        if (this.channels == null)
            this.channels = new ArrayList<Channel>();
        this.listChanged = true;
        // New channels are always appended at the end.
        this.channels.add(channel);
    }

    public void setInDeleteMode(boolean inDeleteMode) {
        this.inDeleteMode = inDeleteMode;
    }

    public void setListChanged(boolean listChanged) {
        this.listChanged = listChanged;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }


}
