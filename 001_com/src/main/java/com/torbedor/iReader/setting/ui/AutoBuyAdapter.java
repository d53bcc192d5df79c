/*
 * Shows a list of books from a JSON array, where each row has the "BookName" text and a switch set
 * from AutoOrderFeeManager.isAutoOrder for that row's "BookId". Rows are recycled through a
 * ViewHolder stored as the row view's tag. The book ID is stored as the switch's tag, so one
 * shared checked listener can tell which book a toggle belongs to. A toggle writes the new value
 * to AutoOrderFeeManager and FlagStore, then calls clearAutoOrderBookID on the manager instance.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.FlagStore;

public class AutoBuyAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each element is expected to be an object with "BookName" and "BookId"; getCount reports the
     * array's length.
     */
    private JSONArray array;

    public AutoBuyAdapter(Context context, JSONArray array) {
        this.context = context;
        this.array = array;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row shares this listener, which reads the book ID from the switch tag set in getView,
     * so that tag must hold an Integer before the listener is attached.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
            int bookId = (int) compoundButton.getTag();
            AutoOrderFeeManager.setAutoOrder(bookId, value);
            FlagStore.getInstance().setFlag(bookId, value);
            AutoOrderFeeManager.getInstance().clearAutoOrderBookID();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.auto_buy_item, null);
            holder.switchButton = (SwitchCompat) view.findViewById(R.id.switch_button);
            holder.bookName = (TextView) view.findViewById(R.id.text_id);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        try {
            JSONObject jsonObject = array.getJSONObject(position);
            holder.bookName.setText(jsonObject.optString("BookName"));
            // optInt gives 0 when "BookId" is missing or not numeric, so such a row reads and
            // writes the setting for book 0.
            int bookId = jsonObject.optInt("BookId");
            // Removing the listener before setChecked stops a recycled switch from writing its new
            // state to the previous row's book.
            holder.switchButton.setOnCheckedChangeListener(null);
            holder.switchButton.setChecked(AutoOrderFeeManager.isAutoOrder(bookId));
            holder.switchButton.setTag(bookId);
            holder.switchButton.setOnCheckedChangeListener(checkedListener);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return view;
    }

    public static class ViewHolder {
        public SwitchCompat switchButton;
        public TextView bookName;
    }
}
