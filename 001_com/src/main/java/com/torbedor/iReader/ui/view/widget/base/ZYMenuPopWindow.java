/*
 * Popup menu made of a ListView of MenuItem names, with one optional highlighted row and one
 * optional disabled row. Every constructor calls initView, which builds the list and adapter,
 * picks a night or day background and sets the list as content view. Callers store items with
 * setData and a handler with setOnItemClick, then show through showPopupAt, which adjusts x and y
 * from the anchor and item count, fades the list in and marks the anchor selected. dismiss fades
 * out, clears the anchor's selected state and closes the window 200 ms later.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class ZYMenuPopWindow extends PopupWindow {
    /**
     * 30dp in pixels, the margin showPopupAt uses both for flipping left and for vertical
     * placement.
     */
    public static final int EDGE_OFFSET = Util.dipToPixel2(APP.getAppContext(), 30);

    private Context context;
    private ArrayList<MenuItem> menuItems;
    private BaseAdapter adapter;
    private int highlightIndex = -1;  //默认高亮项的下标
    private int disabledIndex = -1;  //禁用点击的下标项
    private ListView listView;
    private View anchorView;
    private RelativeLayout rootLayout;

    public ZYMenuPopWindow(Context context) {
        super(context);
        initView();
    }

    public ZYMenuPopWindow(View contentView) {
        super(contentView);
        initView();
    }

    public ZYMenuPopWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ZYMenuPopWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        initView();
    }

    public ZYMenuPopWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public ZYMenuPopWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        initView();
    }

    public ZYMenuPopWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        initView();
    }

    /**
     * Reads menuItems, highlightIndex and disabledIndex from the window on every call, so changes
     * to them appear once the list redraws.
     */
    public class menuAdapter extends BaseAdapter {

        private menuAdapter() {
        }

        @Override
        public int getCount() {
            return (menuItems == null) ? 0 : menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return (menuItems != null) ? menuItems.get(position) : null;
        }

        /**
         * Uses the item's mId when the item is present, otherwise the row position.
         */
        @Override
        public long getItemId(int position) {
            if (menuItems != null && menuItems.get(position) != null)
                return menuItems.get(position).mId;
            else
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position; convertView is not reused.
            View v = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.pop_menu_list_item, parent, false);
            TextView tvContent = (TextView)v.findViewById(R.id.tv_content);

            // A disabled row gets the grey color whatever highlightIndex is; an enabled row is
            // accent-colored when highlighted, secondary otherwise.
            boolean isEnabled = (position != disabledIndex);
            tvContent.setText(menuItems.get(position).mName);
            if (isEnabled) {
                if (highlightIndex == position) {
                    tvContent.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                } else {
                    tvContent.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                }
            } else {
                tvContent.setTextColor(APP.getResources().getColor(R.color.color_ffcbcbcb));
            }
            v.setClickable(!isEnabled);
            return v;
        }
    }

    public void initView() {

        setBackgroundDrawable(new BitmapDrawable());
        listView = new ListView(APP.getAppContext());
        adapter = new menuAdapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
        listView.setSelector(R.color.transparent);
        // The background is picked once from the night-mode setting, so a later mode change does
        // not alter an existing window.
        listView.setBackgroundResource((ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
                ?R.drawable.pop_list_shadow_neight:R.drawable.pop_list_shadow);
        listView.setVerticalScrollBarEnabled(false);
        setContentView(listView);
        setFocusable(true);
        setTouchable(true);// 弹窗的所有View接收Touch事件
        setOutsideTouchable(true);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);

    }

    public void showAtAnchor(View view) {
        // Passes fixed offsets x = 14, y = 0, which showPopupAt may still adjust.
        showPopupAt(view, Gravity.LEFT | Gravity.TOP, 14, 0);
    }

    public void showAtAnchorY(View view, int gravity) {
        showPopupAt(view, gravity, 14, 0);
    }

    @Override
    public void dismiss() {
        // The fade runs on the content view while the window stays open; the real close is posted
        // 200 ms later so it can finish, and is skipped when there is no current activity or it is
        // finishing.
        getContentView().clearAnimation();
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(200);
        getContentView().startAnimation(aa);

        if(anchorView != null)
            anchorView.setSelected(false);

        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (APP.getCurrActivity() != null && !APP.getCurrActivity().isFinishing())
                    ZYMenuPopWindow.super.dismiss();
            }
        }, 200);
    }

    public void showAtAnchorXY(View view, int x, int y) {
        showPopupAt(view, Gravity.LEFT | Gravity.TOP, x, y);
    }

    public void showPopupAt(View anchor, int gravity, int x, int y) {
        this.anchorView = anchor;
        Rect visibleFrame = new Rect();
        anchor.getGlobalVisibleRect(visibleFrame);

        // If the popup would reach within EDGE_OFFSET of the anchor's right edge, x moves left by
        // the popup width: with width 300, x 14, anchor width 400 and EDGE_OFFSET 90, 314 >= 310,
        // so x becomes -286.
        if (getWidth() + x >= anchor.getWidth() - EDGE_OFFSET) {
            x -= getWidth();
        }
        int numberItem = adapter.getCount();
        int heightPx = APP.getResources().getDimensionPixelSize(R.dimen.pop_list_item_height);
        // Puts the list's bottom EDGE_OFFSET above y: with y 1000, 5 rows of 100 px and
        // EDGE_OFFSET 90, y becomes 410. If the result is zero or less, y is only pushed down by
        // half EDGE_OFFSET.
        int needHeight = y - numberItem * heightPx - EDGE_OFFSET;
        if (needHeight <= 0)
            y += EDGE_OFFSET/2;
        else {
            y = needHeight;
        }
        
        // Any Throwable from showing is logged and swallowed, and the fade-in and anchor selection
        // are then skipped.
        try {
            super.showAtLocation(anchor, gravity, x, y);
            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(200);
            getContentView().startAnimation(aa);

            anchorView.setSelected(true);
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

    public ListView getView() {
        return listView;
    }

    public void setBackgroundColorId(int id) {
        if (listView != null)
            listView.setBackgroundColor(APP.getAppContext().getResources().getColor(id));
    }

    /**
     * Only stores the list; the adapter is not notified, so items should be set before showing.
     */
    public void setData(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * Wraps the listener so the menu dismisses after every item click, once the caller's handler
     * has run.
     */
    public void setOnItemClick(final AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                listener.onItemClick(arg0, arg1, arg2, arg3);
                dismiss();
            }
        });
    }

    public void setPopWidth(int w) {
        // w is in dp. The window takes it, so it holds also before the popup is shown, when the
        // list has no layout params yet.
        setWidth(Util.dipToPixel(APP.getAppContext(), w));
        // When the list already has layout params, they get the same pixel width so the list
        // matches the window.
        if (listView != null && listView.getLayoutParams() != null) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = Util.dipToPixel(APP.getAppContext(), w);
            listView.setLayoutParams(params);
        }

    }
}
