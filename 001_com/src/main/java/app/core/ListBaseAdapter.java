/*
 * Base list adapter that keeps its own copy of the items, answers count, item and id queries from
 * it, and leaves row views to subclasses.
 */
package app.core;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseAdapter extends BaseAdapter {
    public List datas = new ArrayList();
    public LayoutInflater inflater;
    public int viewType;

    public ListBaseAdapter(List list, int i) {
        if (list != null) {
            // Copies the items, so later changes to the caller's list do not show up here; a null
            // list leaves the adapter empty.
            this.datas.clear();
            this.datas.addAll(list);
        }
        this.inflater = (LayoutInflater) APP.getAppContext().getSystemService("layout_inflater");
        this.viewType = i;
    }

    public List getDatas() {
        return this.datas;
    }

    public void setDatas(List list) {
        // A null list is ignored and the current items stay.
        if (list != null) {
            this.datas.clear();
            this.datas.addAll(list);
        }
    }

    public void clear() {
        if (this.datas != null) {
            this.datas.clear();
        }
    }

    @Override
    public int getCount() {
        return this.datas == null ? 0 : this.datas.size();
    }

    @Override
    public Object getItem(int menuPosition) {
        return this.datas == null ? null : this.datas.get(menuPosition);
    }

    public boolean removeItem(Object object) {
        return this.datas.remove(object);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when earlier items are removed.
        return position;
    }
}
