package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.read.edu.R;

import java.util.List;
import java.util.Map;

public class SelectableMessageAdapter2 extends BaseMessageAdapter {

    private ViewHolder holder;

    public SelectableMessageAdapter2(Context context, List<? extends Map<String, ?>> data,
                                     int resource) {
        super(context, data, resource);

    }

    /**
     * The holder is cached in the view tag, so a recycled row skips findViewById. It also becomes
     * the field that bindData reads next.
     */
    @Override
    public void bindHolder(View convertView) {
        holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.setTitleView((TextView) convertView.findViewById(R.id.common_title));
            holder.setTimeView((TextView) convertView.findViewById(R.id.common_time));
            holder.setContentLayout(convertView.findViewById(R.id.common_content_layout));
            holder.setCheckBox((CheckBox) convertView.findViewById(R.id.message_checkbox));
            convertView.setTag(holder);
        }

        // A recycled row may have its title hidden by hideIfEmpty or its box checked, so both are
        // reset here.
        holder.getTitleView().setVisibility(View.VISIBLE);
        holder.getTimeView().setVisibility(View.VISIBLE);
        holder.getCheckBox().setChecked(false);
    }

    @Override
    public void bindData(final int position, View convertView) {
        Map<String, ?> data = (Map<String, ?>) getData().get(position);
        String title = data.get("title") != null ? (String) data.get("title")
                : "";
        String time = data.get("publish_time") != null ? (String) data.get("publish_time")
                : "";
        // Missing keys fall back to "", "" and 0. A present value of another type throws
        // ClassCastException.
        int is_read = data.get("is_read") != null ? (Integer) data.get("is_read")
                : 0;

        ViewHolder holder = this.holder;

        holder.getTitleView().setText(title);
        holder.getTimeView().setText(time);
        // Only is_read == 1 counts as read. Any other value gets the unread background.
        if (is_read == 1) {
            holder.getContentLayout().setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.message_list_item_bg));
        } else {
            holder.getContentLayout().setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.message_unread_selector));
        }

        // Runs after setText, so it tests this row's title. A title that is empty or all spaces is
        // hidden.
        hideIfEmpty(holder.getTitleView());

        if (isEdit()) {
            holder.getCheckBox().setVisibility(View.VISIBLE);
            boolean isSelected = data.get("is_selected") != null ? (Boolean) data.get("is_selected")
                    : false;
            holder.getCheckBox().setChecked(isSelected);
            // The listener is replaced on every bind, so the captured position always matches the
            // row the view shows now.
            holder.getCheckBox().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCheckBoxClick(position);
                    }
                }
            });
        } else {
            holder.getCheckBox().setChecked(false);
            holder.getCheckBox().setVisibility(View.GONE);
            // Outside edit mode, the listener is cleared so a click cannot report an earlier row's
            // position.
            holder.getCheckBox().setOnClickListener(null);
        }
    }

    /**
     * Setters return their argument. Instances are cached per row view through setTag.
     */
    public class ViewHolder {

        private TextView titleView;
        private TextView timeView;
        private View contentLayout;
        private CheckBox checkBox;

        private ViewHolder() {
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView setTitleView(TextView titleView) {
            this.titleView = titleView;
            return titleView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView setTimeView(TextView timeView) {
            this.timeView = timeView;
            return timeView;
        }

        public View getContentLayout() {
            return contentLayout;
        }

        public View setContentLayout(View contentLayout) {
            this.contentLayout = contentLayout;
            return contentLayout;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public CheckBox setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
            return checkBox;
        }

    }
}
