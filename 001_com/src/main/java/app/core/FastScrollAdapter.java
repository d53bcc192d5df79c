/*
 * Supplies the cells of a fast-scroll index strip: the first label, then A to Z and "#". getView
 * styles each cell and calls getLetterPosition. That method scans the LocalFileAdapter set through
 * setAdapterLocalFile for the first loaded item whose author field equals the label, ignoring
 * case. Cells with a match get white text, and cells without one get another background. Until
 * setAdapterLocalFile is called, no label matches.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.item.LocalFileAdapter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class FastScrollAdapter extends BaseAdapter {
    private static final String[] INDEX_LABELS = {"文件夹", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};


    private Context context;
    private LocalFileAdapter itemSource;

    public FastScrollAdapter(Context context) {
        this.context = context;

    }

    @Override
    public int getCount() {

        return INDEX_LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        return INDEX_LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView textView;

        // The created view is the TextView itself and is stored as its own tag further down, so a
        // recycled convertView yields the same TextView from getTag.
        if (convertView == null) {
            textView = new TextView(context);
            view = textView;
        } else {
            view = convertView;
            textView = (TextView) view.getTag();
        }

        String label = INDEX_LABELS[position];

        // Only the first label uses text size 15; the letters and "#" use 25.
        if (label.equals(INDEX_LABELS[0])) {
            textView.setTextSize(15);
        } else {
            textView.setTextSize(25);
        }

        textView.setText(label);
        textView.setGravity(Gravity.CENTER);

        // Background and text color are reset on every bind before the match check, because a
        // recycled view may still carry the no-match background.
        view.setBackgroundResource(R.drawable.local_fast_item_s);
        textView.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));
        // The match is found by a linear scan of the item list, run once for each cell bound.
        int findIndex = getLetterPosition(label);
        if (findIndex >= 0) {
            textView.setClickable(false);
            textView.setTextColor(APP.getResources().getColor(com.apm.applog.R.color.white));
        } else {
            view.setClickable(true);
            view.setBackgroundResource(R.color.color_dialog_fast_enabled_no);
        }
        textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        textView.setHeight(Util.dipToPixel(context, 60));
        textView.setWidth(Util.dipToPixel(context, 50));
        view.setTag(textView);

        return view;
    }

    public int getLetterPosition(String label) {

        if (itemSource == null || itemSource.getCount() <= 0)
            return -1;

        ArrayList<BookFile> items = itemSource.getItems();
        for (int i = 0; i < items.size(); i++) {
            BookFile item = items.get(i);
            if (item == null || item.author == null) {

                continue;
            }

            if (item.author.equalsIgnoreCase(label) && item.isLoaded()) {

                return i;
            }
        }
        return -1;
    }

    public void setAdapterLocalFile(LocalFileAdapter itemSource) {
        this.itemSource = itemSource;
    }
}
