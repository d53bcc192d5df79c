/*
 * Builds the content of the sort popup. getContentView inflates the day or night layout, wires the
 * time, name and size entries to one click listener, applies custom labels and highlights the
 * selected entry. Clicks are routed by view id to OnSortItemClickListener. setItemText takes
 * effect only if called before getContentView, and setItemClickListener must be called before the
 * first click.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.read.edu.R;

public class SortMenuView {

    private Context context;
    private ViewGroup contentView;
    private OnSortItemClickListener itemClickListener;
    private TextView timeView;
    private TextView nameView;
    private TextView sizeView;

    /**
     * Entry to highlight: 1 is name, 2 is size, and any other value is time. This differs from the
     * sortType numbering in FileSortComparator, where 1 is time, 2 is author and 3 is size.
     */
    private int selectedIndex;
    private String[] itemTexts;

    public SortMenuView(Context context, int selectedIndex) {
        this.context = context;
        this.selectedIndex = selectedIndex;
    }

    public ViewGroup getContentView() {
        // A new view tree is inflated on every call, so the TextView fields always refer to the
        // tree returned last.
        contentView = (LinearLayout) LayoutInflater
                .from(context)
                .inflate(
                        ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.layout.localbook_sort_menu_night
                                : R.layout.localbook_sort_menu, null);
        timeView = (TextView) contentView.findViewById(R.id.localbook_menu_time);
        nameView = (TextView) contentView.findViewById(R.id.localbook_menu_name);
        sizeView = (TextView) contentView.findViewById(R.id.localbook_menu_size);
        timeView.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
        sizeView.setOnClickListener(clickListener);
        // Labels are replaced only when at least three are given, in time, name, size order;
        // otherwise the layout's own texts stay.
        if (itemTexts != null && itemTexts.length >= 3) {
            timeView.setText(itemTexts[0]);
            nameView.setText(itemTexts[1]);
            sizeView.setText(itemTexts[2]);
        }
        TextView tv = timeView;
        switch (selectedIndex) {
            case 1:
                tv = nameView;
                break;
            case 2:
                tv = sizeView;
                break;

            default:
                break;
        }
        // Only the selected entry is recolored; the other entries keep the layout's colors.
        boolean isNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        int selectedColor = ThemeManager.getInstance().getColor(isNightMode ? R.color.theme_red_font_night_color : R.color.theme_red_font_color);
        tv.setTextColor(selectedColor);

        return contentView;
    }

    public void setItemClickListener(OnSortItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemText(String[] renderNames) {
        this.itemTexts = renderNames;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // itemClickListener is called without a null check, so it must be set before any entry
            // is clicked.
            switch (view.getId()) {
                case R.id.localbook_menu_time:// 时间排序
                    itemClickListener.onTimeSelected();
                    break;
                case R.id.localbook_menu_name:// 作者排序
                    itemClickListener.onNameSelected();
                    break;
                case R.id.localbook_menu_size:// 大小排序
                    itemClickListener.onSizeSelected();
                    break;
                default:
                    break;
            }
        }
    };

    public interface OnSortItemClickListener {
        public void onTimeSelected();

        public void onSizeSelected();

        public void onNameSelected();
    }
}
