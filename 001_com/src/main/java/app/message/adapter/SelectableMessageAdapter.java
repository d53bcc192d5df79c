/*
 * Renders message rows with a title, a time and a checkbox; in select mode it shows each row's
 * selection and reports checkbox clicks by row position. setupHolder keeps the child views in a
 * holder stored as the view's tag and resets visibility and check state. bindItem then fills that
 * holder from the row map. A missing title or publish_time is shown as empty text, and a missing
 * is_read is treated as unread.
 */
package app.message.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.read.edu.R;

import java.util.List;
import java.util.Map;

public class SelectableMessageAdapter extends MessageAdapter {

	public SelectableViewHolder holder;
	
	public SelectableMessageAdapter(Context context, List<? extends Map<String, ?>> data, int layoutId) {
		super(context, data, layoutId);
	}
	
	@Override
	public void setupHolder(View view) {
		holder = (SelectableViewHolder) view.getTag();
		if (holder == null) {
			holder = new SelectableViewHolder();
			holder.title = (TextView) view.findViewById(R.id.common_title);
			holder.time = (TextView) view.findViewById(R.id.common_time);
			holder.content = view.findViewById(R.id.common_content_layout);
			holder.checkBox = (CheckBox) view.findViewById(R.id.message_checkbox);
			view.setTag(holder);
		}
		
		holder.title.setVisibility(View.VISIBLE);
		holder.time.setVisibility(View.VISIBLE);
		holder.checkBox.setChecked(false);
	}

	@Override
	public void bindItem(final int position, View target) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) getData().get(position);
		String title = data.get("title") == null ? "" : (String) data.get("title");
		String time = data.get("publish_time") == null ? "" : (String) data.get("publish_time");
		// Only 1 means read; a missing value becomes 0, which selects the unread background.
		int isRead = data.get("is_read") == null ? 0 : (Integer) data.get("is_read");
		holder.title.setText(title);
		holder.time.setText(time);
		if (isRead == 1) {
			holder.content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.message_list_item_bg));
		} else {
			holder.content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.message_unread_selector));
		}
		
		hideIfEmpty(holder.title);

		if (isSelectMode()) {
			holder.checkBox.setVisibility(View.VISIBLE);
			// The box shows the map's is_selected value on every bind, so a click lasts only until
			// the next rebind unless the listener's owner writes the new state into the map.
			boolean isSelect = data.get("is_selected") == null ? false : (Boolean) data.get("is_selected");
			holder.checkBox.setChecked(isSelect);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (listener != null) {
						listener.onItemCheck(position);
					}
				}
			});
		} else {
			// Removing the listener keeps a recycled view from reporting the position of the row
			// it used to show.
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.GONE);
			holder.checkBox.setOnClickListener(null);
		}
	}
	
	public class SelectableViewHolder {
		public TextView title;
		public TextView time;
		public CheckBox checkBox;
		public View content;
	}
}
