/*
 * Wraps a list of labelled rows in a ListView that can be placed in a custom ZYDialog or in a
 * support AlertDialog. Rows come from a map turned into ItemView entries, and a single ListAdapter
 * draws them from the shared items, style, selectPosition and unablePosition fields. Each setter
 * changes one of those fields and calls notifyDataSetChanged so that visible rows redraw. Build
 * the dialog only after init, which the constructors call, has created listView and adapter.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.SmoothCheckBox;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Map;

public class ListDialogHelper {
    public static final int STYLE_TEXT_ONLY = 0;
    public static final int STYLE_TEXT_CHECK_VIEW = 1;

    private ListView listView;
    private ListAdapter adapter;
    private Context context;
    private ArrayList<ItemView> items;
    private int style;// 风格
    /**
     * -1 matches no row, so at first no row is highlighted or checked.
     */
    private int selectPosition = -1;// 选中项
    /**
     * -1 matches no row, so at first every row is enabled.
     */
    private int unablePosition = -1;// 不可用项（置灰）
    /**
     * Holds the dialog from buildDialogSys only until it is dismissed, so tryDimissAlertDialog
     * does nothing once it is gone.
     */
    private AlertDialog alertDialog = null;
    /**
     * Set again for every row that getView inflates, so it refers to the root of the last row
     * built.
     */
    public RelativeLayout rootLayout;

    /**
     * 一个封装列表对话框的帮助类
     *
     * @param map 列表数据
     */
    public ListDialogHelper(Map<Integer, String> map) {
        this(map, -1);
    }

    /**
     * @param map  列表数据
     */
    public ListDialogHelper(Map<Integer, String> map, int item) {
        super();
        if (map != null) {
            // With a null map, items stays null and the adapter reports zero rows.
            items = createItems(map, item);
        }
        style = STYLE_TEXT_ONLY;
        // Must run after items is set, because the adapter it creates reads items for every row.
        init();
    }

    /**
     * 一个封装列表对话框的帮助类
     *
     * @param map 列表数据
     */
    public ListDialogHelper(Context context, Map<Integer, String> map) {
        this(context, map, -1);
    }

    /**
     * @param map     列表数据
     */
    public ListDialogHelper(Context context, Map<Integer, String> map, int item) {
        if (map != null) {
            items = createItems(map, item);
        }
        style = STYLE_TEXT_ONLY;
        init();
    }

    /**
     * 生成ItemView数组，数据可见ItemView的实现
     */
    private ArrayList<ItemView> createItems(Map<Integer, String> map, int item) {
        int size = map.size();
        ArrayList<ItemView> list = new ArrayList<ItemView>();
        Object[] keys = map.keySet().toArray();
        for (int i = 0; i < size; i++) {
            int key = (Integer) keys[i];
            ItemView itemView = new ItemView((Integer) keys[i], map.get(key));
            list.add(itemView);
        }
        return list;
    }

    /**
     * 构建自己的dialog，@param context 是上下文，li 是监听
     */
    public ZYDialog buildDialog(Context context, OnZYItemClickListener li) {
        ZYDialog dialog = ZYDialog.newDialog(context)
                .setBackgroundResource(R.drawable.dialog_rectange_background)
                .setGravity(Gravity.CENTER)
                .setRadius(context.getResources().getDimension(R.dimen.dialog_circle_radius))
                .setContent(getView())
                .setOnZYItemClickListener(li)
                .create();

        return dialog;
    }

    /**
     * 构建系统dialog，@param context 是上下文，itemClicklintener 是监听
     */
    public AlertDialog buildDialogSys(Context context, final OnZYItemClickListener itemClickListener) {
        return buildDialogSys(context, itemClickListener, null);
    }

    /**
     * 构建系统dialog，@param context 是上下文，itemClicklintener 是列表监听，dismissListener dialog隐藏监听
     */
    public AlertDialog buildDialogSys(Context context, final OnZYItemClickListener itemClickListener, DialogInterface.OnDismissListener dismissListener) {
        // 兼容样式，使用兼容包的方法
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // which is the adapter position of the tapped row.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getChildAt counts only the rows on screen, so the position is shifted by the
                // first visible one; with the list scrolled to first visible 3, a tap on row 5
                // passes child 2, and the row's map key goes along as the id.
                itemClickListener.onItemClick(null, alertDialog.getListView(), alertDialog.getListView().getChildAt(which - alertDialog.getListView().getFirstVisiblePosition()), which,
                        (int) adapter.getItemId(which));
            }
        });
        alertDialog = builder.create();
        // The night and screen adjustments run at show time, when the dialog's views exist.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialogController.buildAlertNight(alertDialog);
                AlertDialogController.buildAlertScreen(alertDialog);
            }
        });
        final DialogInterface.OnDismissListener dl = dismissListener;
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The caller's listener runs first, then the field is cleared and message 920008
                // is sent through APP with a delay of 250.
                if (dl != null) {
                    dl.onDismiss(dialog);
                }
                alertDialog = null;
                APP.sendEmptyMessage(920008, 250L);
            }
        });
        return alertDialog;
    }

    /**
     * 返回选中项
     */
    public int getSelectedPosition() {
        return selectPosition;
    }

    /**
     * 返回list的view，并不直接返回dialog，因此可以根据需求自定义dialog
     */
    public ListView getView() {
        return listView;
    }

    /**
     * 初始化list对象
     */
    public void init() {
        // The ListView is built on the application context, not the context passed to the
        // constructor.
        listView = new ListView(APP.getAppContext());
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        // Height 0 hides the divider drawable set on the previous line. Row separators come from each
        // row's view_line instead.
        listView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
        listView.setDividerHeight(0);//去除分割线
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
        ZYDialog.setTagOnZYItemClick(listView);
    }

    /**
     * 设置选中的position，注意，选中的position不要与unenabel的position相同，否则为置灰item
     */
    public void setSelectPosition(int position) {
        this.selectPosition = position;
        // This always redraws, even if the position is unchanged; updateView skips the redraw in
        // that case.
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置风格 文字or文字+选中
     */
    public void setStyle(int style) {
        // Only STYLE_TEXT_ONLY (0) and STYLE_TEXT_CHECK_VIEW (1) are accepted; any other value
        // throws.
        if (style < 0 || style > 1) {
            throw new RuntimeException("style must be 0, 1");
        }
        this.style = style;
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置置灰项
     */
    public void setUnEnbalePosition(int position) {
        this.unablePosition = position;
        adapter.notifyDataSetChanged();
    }

    public void tryDimissAlertDialog() {
        // Only the dialog made by buildDialogSys is tracked here, not the ZYDialog from
        // buildDialog.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * 更新被选条目
     */
    public void updateView(int position) {
        if (selectPosition != position) {
            selectPosition = position;
            adapter.notifyDataSetChanged();
        }
    }

    public class ItemView {
        private Integer id;
        private String text;

        public ItemView(String text) {
            this(0, text);
        }

        public ItemView(Integer id, String text) {
            super();
            this.id = id;
            this.text = text;
        }
    }

    /**
     * 列表的适配器
     *
     */
    public class ListAdapter extends BaseAdapter {

        private ListAdapter() {
        }

        @Override
        public int getCount() {
            // No items gives zero rows, so getView is never called with a null list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Gives the row's map key; if the list or its entry is null it falls back to the
            // position.
            return items != null && items.get(position) != null ? items.get(position).id : position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // A fresh row is inflated on each call and convertView is not reused, so no state
            // carries over from an earlier row.
            View v = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.dialog_list_item, parent, false);
            rootLayout = (RelativeLayout) v.findViewById(R.id.rl_root);
            TextView tvC = (TextView) v.findViewById(R.id.tv_content);
            SmoothCheckBox sc = (SmoothCheckBox) v.findViewById(R.id.sc_check);
            View viewLine = v.findViewById(R.id.view_line);
            // un is true for every enabled row and false only for the row at unablePosition.
            boolean un = (position == unablePosition) ? false : true;
            Drawable drawable = null;
            // The background follows the row's place in the list: with three rows, row 0 gets the
            // top shape, row 1 the middle one and row 2 the bottom one; a single row gets the
            // fully rounded shape.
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
            // A grayed row replaces whatever shape was chosen above with the plain background.
            if (!un) {
                drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle_normal);
            }
            rootLayout.setBackgroundDrawable(drawable);
            tvC.setText(items.get(position).text);
            switch (style) {
                case STYLE_TEXT_ONLY:
                    sc.setVisibility(View.GONE);
                    break;
                case STYLE_TEXT_CHECK_VIEW:
                    // In check style, only the row at selectPosition is made visible and checked;
                    // every other row is set unchecked.
                    if (selectPosition == position) {
                        sc.setVisibility(View.VISIBLE);
                        sc.setChecked(true, true);
                    } else {
                        sc.setChecked(false, true);
                    }
                    break;
            }
            // The last row hides its separator line but keeps its space, since INVISIBLE still
            // takes up room in the layout.
            if (position == getCount() - 1) {
                viewLine.setVisibility(View.INVISIBLE);
            } else {
                viewLine.setVisibility(View.VISIBLE);
            }
            if (un) {
                // Enabled rows use the accent color when selected and the secondary color
                // otherwise; the grayed row always uses the fixed light gray.
                if (selectPosition == position) {
                    tvC.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                } else {
                    tvC.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                }
            } else {
                tvC.setTextColor(APP.getResources().getColor(R.color.color_ffcbcbcb));
            }
            // Only the grayed row is made clickable, so it takes taps itself and they do not reach
            // the list's item click; enabled rows stay non-clickable and pass taps to the list.
            v.setClickable(!un);
            return v;
        }
    }
}
