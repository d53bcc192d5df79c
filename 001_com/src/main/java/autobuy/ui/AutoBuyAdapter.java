/*
 * Shows each book from a JSON array as a row with its title and a switch that reflects the book's
 * auto-buy flag, and writes any switch change back. getView binds a row, puts the book id in the
 * switch's tag and attaches the shared checkListener. That listener reads the id from the tag,
 * then updates the store, notifies sync and saves, in that order.
 */
package autobuy.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import autobuystore.AutoBuyStore;
import autobuysync.AutoBuySync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBuyAdapter extends BaseAdapter {
    public Context context;
    public JSONArray books;
    
    public AutoBuyAdapter(Context context, JSONArray books) {
        this.context = context;
        this.books = books;
    }

    /**
     * One listener serves every row, and it depends on getView putting the row's Integer book id
     * in the switch tag before attaching it.
     */
    public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int bookId = (int) buttonView.getTag();
            AutoBuyStore.setAutoBuy(bookId, isChecked);
            AutoBuySync.getInstance().onAutoBuyChanged(bookId, isChecked);
            AutoBuyStore.getInstance().save();
        }
    };

    @Override
    public int getCount() {
        return books.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        ViewHolder holder;
        // Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused view
        // hands back the holder it was given here.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.auto_buy_item, null);
            holder.switchButton = (SwitchCompat) view.findViewById(R.id.switch_button);
            holder.title = (TextView) view.findViewById(R.id.text_id);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        try {
            JSONObject item = (JSONObject) books.getJSONObject(position);
            holder.title.setText(item.optString("BookName"));

            // A missing BookId reads as 0 through optInt, so the switch then shows and writes the
            // flag for id 0.
            int bookId = item.optInt("BookId");
            boolean checked = AutoBuyStore.isAutoBuy(bookId);
            // setChecked fires any attached listener, so the listener is removed first; otherwise
            // binding a recycled row would save this book's flag under the previous book's id,
            // which is still in the tag.
            holder.switchButton.setOnCheckedChangeListener(null);
            holder.switchButton.setChecked(checked);
            holder.switchButton.setTag(bookId);
            holder.switchButton.setOnCheckedChangeListener(checkListener);
        } catch (JSONException e) {
            LOG.e(e);
        }

        return view;
    }

    public static class ViewHolder {
        public SwitchCompat switchButton;
        public TextView title;
    }
}
