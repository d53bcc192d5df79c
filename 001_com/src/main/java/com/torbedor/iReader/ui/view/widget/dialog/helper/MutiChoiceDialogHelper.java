/*
 * Shows a list of labelled checkboxes in the activity's AlertDialogController and, when its event
 * 11 arrives, reports which rows differ from their starting state. The caller's selected array
 * keeps the starting states, and original starts as a copy of it. Checkbox toggles write the
 * current state into original, and the callback overwrites that array in place with per-row change
 * flags. The adapter and the footer listener share these arrays, so every index in items must also
 * be valid in original.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

public class MutiChoiceDialogHelper {
    private ListView listView;
    private String[] items;// 显示内容
    private boolean[] selected;// 初始选中状态
    /**
     * Although filled from selected, this array holds the live checkbox states until the callback
     * turns it into change flags.
     */
    private boolean[] original;// 勾选状态，由selected拷贝而来

    /**
     * @param items
     *            数据源
     * @param selected
     *            当前选中状态
     */
    public MutiChoiceDialogHelper(String[] items, boolean[] selected) {
        this.items = items;
        this.selected = selected;
        // selected must not be null, and it needs at least as many entries as items, because the
        // adapter indexes original by row position.
        original = new boolean[selected.length];
        System.arraycopy(selected, 0, original, 0, selected.length);
        init();
    }

    /**
     * 构建对话框
     *
     * @param context
     *            上下文
     * @param title
     *            对话框标题
     * @param mutiChoiceListener
     *            对话框确定按钮回调
     */
    public void buildDialog(Context context, String title, final IMutiChangeListener mutiChoiceListener) {
        // Any other kind of context shows nothing and never calls the listener.
        if (!(context instanceof ActivityBase)) {
            return;
        }
        final AlertDialogController mAlertDialog = ((ActivityBase) context).getAlertDialogController();
        mAlertDialog.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int eventType, Object paralist) {
                // Only event type 11 produces a callback; every other event is ignored.
                if (eventType == 11) {
                    if (mutiChoiceListener != null) {
                        // 回调每项是否与初始状态不同
                        for (int i = 0; i < selected.length; i++) {
                            // Each entry becomes true when the row differs from its start: with
                            // selected {true, false} and the first box unchecked, original goes
                            // from {false, false} to {true, false}.
                            original[i] = original[i] != selected[i];
                        }
                        mutiChoiceListener.mutiChangeData(original);
                    }
                }
            }
        });
        mAlertDialog.showDialog(context, listView, title);
    }

    /**
     * 初始化view以及适配器
     */
    public void init() {
        // Built once per helper on the application context; buildDialog shows this same ListView
        // each time.
        listView = new ListView(APP.getAppContext());
        listView.setAdapter(new MutiChoiceAdapter());
        listView.setDividerHeight(0);//去除分割线
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
    }

    public interface IMutiChangeListener {
        public void mutiChangeData(boolean[] selected);
    }

    /**
     * 适配器
     */
    public class MutiChoiceAdapter extends BaseAdapter {

        private MutiChoiceAdapter() {
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View v = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.dialog_muti_list_item, parent, false);
            RelativeLayout rlRoot = (RelativeLayout) v.findViewById(R.id.rl_root);
            TextView tvC = (TextView) v.findViewById(R.id.tv_content);
            final CheckBox sc = (CheckBox) v.findViewById(R.id.sc_check);
            // The position tag on the checkbox lets its change listener find the row to update.
            rlRoot.setTag(position);
            sc.setTag(position);
            rlRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row toggles the box, which runs the change listener
                    // below.
                    sc.toggle();
                }
            });
            sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int tag = (Integer) buttonView.getTag();
                    // Records the new state by row, so it outlasts the row views, which are
                    // inflated fresh on each call.
                    original[tag] = isChecked;
                }
            });

            Drawable drawable = null;
            if (getCount() == 1) {
                drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle);
            } else if (getCount() > 1) {
                if (position == 0) {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_top_rectangle);
                } else if (position == getCount() - 1) {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bottom_rectangle);
                } else {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bg);
                }
            }
            rlRoot.setBackgroundDrawable(drawable);
            tvC.setText(items[position]);
            // The listener is already attached, so this call can only write the same value back
            // into original.
            sc.setChecked(original[position]);
            return v;
        }
    }
}
