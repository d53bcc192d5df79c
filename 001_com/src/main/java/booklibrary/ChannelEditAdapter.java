/*
 * Backs an editable channel grid whose list can be appended to, reordered and shrunk in place,
 * while the adapter tracks a selected position, an editing flag and a dirty flag. Every add, move
 * and remove sets dataChanged, and only setDataChanged clears it. getView reads editing and
 * selectedPosition for each cell, so callers set these first and then refresh the view.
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

public class ChannelEditAdapter extends BaseAdapter {

    public List<Channel> channels;
    public int selectedPosition = 0; // 选中位置
    public boolean dataChanged = false;// 数据是否发生改变
    public boolean editing = false;// 是否处于编辑状态

    public ChannelEditAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    public void addChannel(Channel channel) {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        dataChanged = true;
        channels.add(channel);
    }

    /**
     * Inserts before it removes: moving 1 to 3 in [A,B,C,D] inserts at 4, giving [A,B,C,D,B], then
     * removes index 1, giving [A,C,D,B]; moving 3 to 1 inserts at 1, which shifts the original one
     * place right, hence remove(startPosition + 1), giving [A,D,B,C].
     */
    public void moveChannel(int startPosition, int endPosition) {
        Channel Channel = getItem(startPosition);
        if (startPosition < endPosition) {
            channels.add(endPosition + 1, Channel);
            channels.remove(startPosition);
        } else {
            channels.add(endPosition, Channel);
            channels.remove(startPosition + 1);
        }
        dataChanged = true;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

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

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * Keeps selectedPosition on the same channel. Removing an earlier item shifts it down by one,
     * so selected 3 with item 1 removed becomes 2. Removing the selected item resets it to 0, and
     * removing a later item leaves it unchanged.
     */
    public void removeChannel(int position) {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        if (position >= 0 && position < getCount()) {
            if (position == selectedPosition) {
                selectedPosition = 0;
            } else if (position < selectedPosition) {
                selectedPosition -= 1;
            }
            dataChanged = true;
            channels.remove(position);
        }
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(APP.getAppContext()).inflate(
                R.layout.booklibrary_item_grid_channel, null);
        TextView channelText = (TextView) convertView
                .findViewById(R.id.tv_channel);
        ImageView editingView = (ImageView) convertView
                .findViewById(R.id.iv_editing);
        Channel channel = getItem(position);
        channelText.setText(channel.name);
        // The editing marker shows only for editable channels while editing is on.
        editingView.setVisibility(editing && channel.isEditable ? View.VISIBLE
                : View.INVISIBLE);
        // While editing, channels that are not editable are disabled and their background made
        // fully transparent; in every other case the text view is enabled.
        if (!channel.isEditable && editing) {
            channelText.getBackground().setAlpha(editing ? 0 : 255);
            channelText.setEnabled(false);
        } else {
            channelText.setEnabled(true);
        }
        // The selected position gets the accent color and every other cell the primary text color.
        if (position == selectedPosition) {
            channelText.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_accent));
        } else {
            channelText.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_primary));
        }
        return convertView;
    }

}
