/*
 * Renders message rows with a title, a time and a checkbox, tints the content background by read
 * state and, in select mode, forwards checkbox clicks by row position. setupHolder caches the
 * child views in the view's tag and resets visibility and check state. bindItem, called right
 * after on the same view, fills them from the row map. A missing title or publish_time becomes
 * empty text, and a missing is_read counts as unread.
 */
package app.message.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.read.edu.R;

import java.util.List;
import java.util.Map;

public class ManagedMessageAdapter extends MessageAdapter {

	public ManagedViewHolder holder;
	
	public ManagedMessageAdapter(Context context, List<? extends Map<String, ?>> data, int layoutId) {
		super(context, data, layoutId);
	}
	
	@Override
	public void setupHolder(View view) {
		holder = (ManagedViewHolder) view.getTag();
		if (holder == null) {
			holder = new ManagedViewHolder();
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
		// Only 1 means read; a missing value becomes 0 and so gets the unread selector background.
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
			// The checked state is read from is_selected rather than kept by the view, so a click
			// changes the box only until the next rebind unless the listener's owner updates the
			// map.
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
			// Clearing the click listener stops a recycled view from reporting the position of the
			// row it showed before.
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.GONE);
			holder.checkBox.setOnClickListener(null);
		}
	}
	
	public class ManagedViewHolder {
		public TextView title;
		public TextView time;
		public CheckBox checkBox;
		public View content;
	}
}
