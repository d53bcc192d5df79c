package com.torbedor.iReader.ui.extension.pop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.BookFileFilter;
import app.core.StringArrayCallback;

/**
 * List of file types to scan; a click hands the chosen row's extensions to the
 * StringArrayCallback. Row 0 is always the "all" entry.
 */
public class ScanFilterPop
{

    private Context        context;
    private LayoutInflater mInflater;
    private ListView       listView;
    private View           contentView;
    private boolean        isCoverMode;
    private StringArrayCallback    mListener;
    private ScanAdapter    adapter;

    @SuppressLint("InflateParams")
    public ScanFilterPop(Context context, boolean isCoverMode)
    {
        super();
        this.isCoverMode = isCoverMode;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = mInflater.inflate(R.layout.file_scan, null);
        listView = contentView.findViewById(R.id.file_checked_list);

        adapter = new ScanAdapter(buildItems());
        listView.setAdapter(adapter);
    }

    private ArrayList<ScanItem> buildItems()
    {
        ArrayList<ScanItem> items = new ArrayList<ScanItem>();
        ScanItem allItem = new ScanItem();
        allItem.title = APP.getString(R.string.all);
        String[] types = null;
        if (isCoverMode) {
            types = BookFileFilter.IMAGE_EXTENSIONS;
            allItem.paths = types;
        } else {
            types = BookFileFilter.BOOK_EXTENSIONS;
            // In book mode "all" uses the extended list while single rows come from
            // BOOK_EXTENSIONS, so "all" may cover types that have no row of their own.
            allItem.paths = BookFileFilter.EXTENDED_BOOK_EXTENSIONS;
        }
        items.add(allItem);
        int size = types == null ? 0 : types.length;
        for (int i = 0; i < size; i++) {
            final String type = types[i];
            ScanItem item = new ScanItem();
            // Any extension containing EBK, in any case, becomes one row covering EBK2 and EBK3;
            // if the list holds both, two identical EBK rows appear.
            final int index = type.toUpperCase().indexOf("EBK");
            if (index >= 0) {//EBK统一收录EBK2和EBK3
                item.title = "EBK";// EBK2,EBK3
                item.paths = new String[] { "EBK2", "EBK3" };
            } else {
                item.paths = new String[] { type };
                item.title = type;
            }
            items.add(item);
        }
        // Set here because listView already exists; adapter is read only at click time, after the
        // constructor has assigned it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                ScanItem item = (ScanItem) adapter.getItem(arg2);
                // Clicks before setListenerScan are ignored.
                if (mListener != null && item != null) {
                    mListener.onResult(item.paths);
                }
            }
        });
        return items;
    }

    public View getContentView()
    {
        return contentView;
    }

    public void setListenerScan(StringArrayCallback listener)
    {
        this.mListener = listener;
    }

    public class ScanItem
    {
        public String   title;
        public String[] paths;
    }

    public class ScanAdapter extends BaseAdapter
    {
        private ArrayList<ScanItem> items;

        public ScanAdapter(ArrayList<ScanItem> itmes)
        {
            this.items = itmes;
        }

        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        public Object getItem(int position)
        {
            return items == null ? null : items.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup root = null;
            if (convertView == null)
            {
                convertView = (ViewGroup) mInflater.inflate(R.layout.pop_check_item, null);
                root = (ViewGroup) convertView;
            }
            else
                root = (ViewGroup) convertView.getTag();
            TextView title = convertView.findViewById(R.id.item_name);
            ScanItem item = (ScanItem) getItem(position);
            if (item != null)
                title.setText(item.title);
            // The tag holds the row root itself, so the recycled branch gets the same view back.
            convertView.setTag(root);
            return convertView;
        }
    }
}
