/*
 * Shows centered toasts with a custom layout, and suppresses a message identical to the last one
 * when it comes within 2000 ms. The spanned and plain show methods share lastShownTime and
 * lastMessage as static state, comparing spanned text by its toString. Each builds the toast
 * through createToast, writes the text into the layout's first child TextView, and picks its color
 * from the night-mode setting. Any Throwable while building or showing the toast is logged rather
 * than thrown.
 */
package ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import compat.SafeToast;

/**
 * 自定义Toast，短时间内相同文案不重复显示
 */
public class ToastUtil {

    /**
     * Taken from SystemClock.elapsedRealtime, which keeps counting during deep sleep and is not
     * affected by wall-clock changes.
     */
    public static long lastShownTime;
    public static String lastMessage;
    public static final int DUPLICATE_INTERVAL = 2000;

    public static void showToastRes(int textId) {
        showToast(APP.getString(textId));
    }

    public static void showSpannedToast(Spanned content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        //相同文案在2秒内不再显示
        if (SystemClock.elapsedRealtime() - lastShownTime > DUPLICATE_INTERVAL || !Util.strEquals(lastMessage, content.toString())) {
            lastShownTime = SystemClock.elapsedRealtime();
            lastMessage = content.toString();
            // The state is updated before the toast is built, so a toast that fails still counts
            // as shown for the duplicate check.
            try {
                Toast toast = createToast();
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                TextView tv = (TextView) linearLayout.getChildAt(0);
                tv.setText(content);
                tv.setTextColor(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ?
                        linearLayout.getResources().getColor(R.color.color_dark_text_secondary)
                        : linearLayout.getResources().getColor(R.color.color_dark_text_primary)
                );
                toast.show();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    public static void showToast(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        //相同文案在2秒内不再显示
        if (SystemClock.elapsedRealtime() - lastShownTime > DUPLICATE_INTERVAL || !Util.strEquals(lastMessage, content)) {
            lastShownTime = SystemClock.elapsedRealtime();
            lastMessage = content;
            try {
                Toast toast = createToast();
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                TextView tv = (TextView) linearLayout.getChildAt(0);
                tv.setText(content);
                tv.setTextColor(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ?
                        linearLayout.getResources().getColor(R.color.color_dark_text_secondary)
                        : linearLayout.getResources().getColor(R.color.color_dark_text_primary)
                );
                toast.show();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    @SuppressLint("ShowToast")
    public static Toast createToast() {
        Toast toast;
        // API 25 与 17 上使用兼容的 Toast
        if(android.os.Build.VERSION.SDK_INT == 25 || android.os.Build.VERSION.SDK_INT == 17) {
            toast = SafeToast.makeText(APP.getAppContext(), "", Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(APP.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.CENTER, 0, Util.dipToPixel(APP.getResources(), 50));
        LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout replaces the default view. Both show methods cast it to LinearLayout
        // and expect child 0 to be a TextView.
        toast.setView((LinearLayout) inflater.inflate(R.layout.toast, null));
        return toast;
    }
}
