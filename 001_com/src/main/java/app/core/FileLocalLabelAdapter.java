package app.core;

import android.content.Context;

import com.torbedor.iReader.local.filelocal.FileLocalAdapter;

import java.util.ArrayList;

/** The labels of the folder file list: its label rows (isLoaded entries, text in author). */
public class FileLocalLabelAdapter extends LabelGridAdapter {

    public FileLocalLabelAdapter(Context context) {
    }

    public void setAdapterFileLocal(FileLocalAdapter adapter) {
        labels.clear();
        positions.clear();
        ArrayList<BookFile> items = adapter == null ? null : adapter.getItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            BookFile item = items.get(i);
            if (item != null && item.isLoaded()) {
                addLabel(item.author, i);
            }
        }
        notifyDataSetChanged();
    }
}
