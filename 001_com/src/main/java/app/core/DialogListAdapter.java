/*
 * Provides a generic list adapter for dialogs that keeps its rows in an ArrayList, which may start
 * as null and grows through addItems. The count and item lookups treat a null list as empty, and
 * subclasses build row views with the shared LayoutInflater. On a configuration change, the
 * attached ListDialogHelper, if there is one, is asked to dismiss its dialog while the app is in
 * multi-window mode.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;

public abstract class DialogListAdapter<T> extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public ArrayList<T> items;
    public ListDialogHelper dialogHelper;
    public String label;

    public DialogListAdapter(Context context, ArrayList<T> listdata, String label) {
        this.context = context;
        this.items = listdata;
        this.label = label;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public int getCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // The position is not range-checked, so an index outside the list throws from
        // ArrayList.get.
        return this.items == null ? null : this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void onConfigChanged(Configuration newConfig) {
        if (APP.isInMultiWindowMode && this.dialogHelper != null) {
            this.dialogHelper.tryDimissAlertDialog();
        }
    }

    public void addItems(ArrayList<T> arrayList) {
        if (arrayList != null && !arrayList.isEmpty()) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            // New rows are appended after the existing ones. A null or empty argument leaves the
            // list untouched, and a null list is created on the first real add.
            this.items.addAll(this.items.size(), arrayList);
        }
    }
}
