package app.core;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The labels (section headers) of a file list, shown in the label grid; picking one gives the
 * list position of its header row.
 */
public abstract class LabelGridAdapter extends BaseAdapter {
    protected final ArrayList<String> labels = new ArrayList<String>();
    protected final ArrayList<Integer> positions = new ArrayList<Integer>();

    protected void addLabel(String label, int position) {
        labels.add(label);
        positions.add(position);
    }

    /** The list position of the header row of label, 0 when there is none. */
    public int findIndex(String label) {
        int i = labels.indexOf(label);
        return i < 0 ? 0 : positions.get(i);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(labels.get(position));
        return view;
    }
}
