/*
 * Abstract list adapter base for chapter lists, holding the chapter items, context, inflater and a
 * list type that subclasses read; item ids are simply positions.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.util.ArrayList;

public abstract class ChapterListAdapter extends BaseAdapter {
    public static final byte LIST_TYPE_1 = (byte) 1;
    public static final byte LIST_TYPE_2 = (byte) 2;
    public static final byte LIST_TYPE_3 = (byte) 3;
    public ArrayList<ChapterItem> chapters;
    public Context context;
    /**
     * Stays -1 until setListType is called; the three constants supply the values 1 to 3.
     */
    public byte listType = (byte) -1;
    public LayoutInflater inflater;

    public abstract void removeItem(Object obj);

    public abstract void refresh();

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    public byte getListType() {
        return this.listType;
    }

    public void setListType(byte listType) {
        this.listType = listType;
    }
}
