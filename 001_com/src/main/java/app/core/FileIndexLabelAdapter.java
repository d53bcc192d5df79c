package app.core;

import android.content.Context;

import com.torbedor.iReader.local.fileindex.FileIndexAdapter;

import java.util.ArrayList;

/** The labels of the scanned-books list: its label rows (state 1), named by their separator. */
public class FileIndexLabelAdapter extends LabelGridAdapter {

    public FileIndexLabelAdapter(Context context) {
    }

    public void setAdapterLocalFile(FileIndexAdapter adapter) {
        labels.clear();
        positions.clear();
        ArrayList<LocalBookItem> items = adapter == null ? null : adapter.getFileIndexList();
        for (int i = 0; items != null && i < items.size(); i++) {
            LocalBookItem item = items.get(i);
            if (item != null && item.state == 1) {
                char separator = item.separator;
                addLabel(separator >= '\u0001' && separator <= '\u0004' ? StorageDateUtil.getRangeLabel(separator)
                        : String.valueOf(separator), i);
            }
        }
        notifyDataSetChanged();
    }
}
