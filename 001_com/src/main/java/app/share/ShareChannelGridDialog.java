/*
 * Shows a bottom-anchored dialog with a three-column grid of share channels and tells an
 * OnShareChosenListener which one was tapped. The constructor only builds the view tree through
 * the overridden create(). The adapter is made in onCreate() from
 * Share.getInstance().getShareTypes(), which the platform calls when show() first creates the
 * dialog. A tap dismisses the dialog and passes the channel's ShareEnum to the listener, if set.
 * Input is forwarded to the owning activity, and cancel or dismiss calls
 * SystemBarUtil.closeNavigationBar when that activity is an Activity_BookBrowser_TXT.
 */
package app.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ShareChannelGridDialog extends Dialog {

    public Activity activity;
    public int animStyle;
    public int gravity;
    /**
     * Zero means "use the default chosen in show()"; any other value, including WRAP_CONTENT (-2)
     * or MATCH_PARENT (-1), is applied as given.
     */
    public int width;
    public int height;
    public GridView gridView;
    public BaseAdapter adapter;
    public OnShareChosenListener listener;
    /**
     * The dialog is dismissed before the listener runs; the item is cast to ShareChannel, which is
     * what ShareItemAdapter holds.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismiss();
            ShareChannel channel = (ShareChannel) adapter.getItem(position);
            if (listener != null) {
                listener.onShareChosen(channel.getShareEnum());
            }
        }
    };

    public ShareChannelGridDialog(Activity activity) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        animStyle = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        create();
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    @Override
    public void create() {
        RelativeLayout.LayoutParams params = null;
        NightShadowRelativeLayout root = new NightShadowRelativeLayout(activity);
        gridView = new GridView(activity.getApplicationContext());
        gridView.setSelector(android.R.color.transparent);
        gridView.setNumColumns(3);
        gridView.setDrawingCacheEnabled(true);
        int padding = Util.dipToPixel(getContext(), 10);
        // If pop_up_bg cannot be applied the error is swallowed and the root keeps no background.
        try {
            root.setBackgroundResource(R.drawable.pop_up_bg);
        } catch (Throwable e) {

        }
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        root.addView(gridView, params);
        // Top padding is one and a half times the bottom: if padding is 20 px, top is 20 + (20 >>
        // 1) = 30 and bottom is 20.
        gridView.setPadding(0, padding + (padding >> 1), 0, padding);
        setContentView(root);
        // A touch outside cancels the dialog, which runs the cancel listener set in show().
        setCanceledOnTouchOutside(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }

    public void setListener(OnShareChosenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel list is fetched here, at first show, not in the constructor.
        adapter = new ShareItemAdapter(Share.getInstance().getShareTypes(), activity.getApplicationContext());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void show() {
        if (!isShowing()) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            // With width 0, CENTER gravity wraps the content; any other gravity, such as the
            // constructor's BOTTOM, spans the window width.
            if (width != 0)
                layoutParams.width = width;
            else
                layoutParams.width = gravity == Gravity.CENTER ? WindowManager.LayoutParams.WRAP_CONTENT
                        : WindowManager.LayoutParams.MATCH_PARENT;

            if (height != 0)
                layoutParams.height = height;
            else
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = gravity;
            getWindow().setAttributes(layoutParams);

            if (animStyle != 0)
                getWindow().setWindowAnimations(animStyle);
        }
        // Both listeners are replaced on every show(), so a dismiss listener a caller sets before
        // show() is lost. A cancel also dismisses, so one cancel can call closeNavigationBar
        // twice.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        super.show();
    }
}
