/*
 * Shows a points reward tip at the top of the screen as a global dialog, in a TopTipWindow that
 * lasts 3.5 seconds. DialogManager checks canShow, which needs a logged-in user who matches the
 * data's receiving user, and a current ActivityBase that is not the reading page, a surface-view
 * cover or a rest-reminder screen. showDialog then builds the view from pointData, shows it and
 * reports an exposure event. Tapping the tip opens its jump URL, logging in first if needed,
 * dismisses the window and reports a click; dismissing removes this dialog from DialogManager.
 * setData must be called before any of this.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.ICustomDialog;
import com.torbedor.iReader.globalDialog.bean.AccumulatePointDialogNocket;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_DisableReMinder;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * @description 顶部积分弹窗
 */

public class TopScoreDialog implements ICustomDialog {

    private TopTipWindow tipWindow;
    private TopTipWindow.OnWindowShowListener showListener;
    private AccumulatePointDialogNocket pointData;

    private View createContentView(Activity activity) {
        View contentView = View.inflate(activity, R.layout.layout_score_dialog, null);
        TextView content = (TextView) contentView.findViewById(R.id.top_tip_dialog_text);
        TextView score = (TextView) contentView.findViewById(R.id.top_tip_dialog_score);
        // With null data the view is shown without text and without a click handler.
        if (pointData != null) {
            content.setText(pointData.title);
            score.setText(pointData.integral);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.inQuickClick()) return;
                    if (!TextUtils.isEmpty(pointData.jumpUrl)) {
                        String url;
                        // A path starting with "/" gets PluginRely.URL_BASE_PHP in front, and a
                        // source parameter is always appended. For example, "/task" becomes the
                        // base plus "/task?source=get_coin_popup", while "/task?x=1" gets
                        // "&source=get_coin_popup".
                        if (pointData.jumpUrl.startsWith("/")) {
                            url = PluginRely.URL_BASE_PHP + pointData.jumpUrl;
                        } else {
                            url = pointData.jumpUrl;
                        }
                        if (url.indexOf("?") == -1) {
                            url = url + "?source=get_coin_popup";
                        } else {
                            url = url + "&source=get_coin_popup";
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("newActivity", true);
                        if (PluginRely.isLoginSuccess()) {
                            PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), url, bundle);
                        } else {
                            // An effectively final copy for the Runnable; the page is opened from
                            // the Runnable passed to PluginRely.login.
                            String finalUrl = url;
                            PluginRely.login(PluginRely.getCurrActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), finalUrl, bundle);
                                }
                            });
                        }
                    }
                    // The window is dismissed and the click reported even when jumpUrl is empty.
                    if (tipWindow != null) {
                        tipWindow.dismiss();
                    }
                    reportClickEvent();
                }
            });
        }
        contentView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return contentView;
    }

    private void reportClickEvent() {
        // No event is sent without a non-empty jobId, and the same check applies to the exposure
        // event.
        if (pointData != null && !TextUtils.isEmpty(pointData.jobId)) {
            EventMapData eventMap = new EventMapData();
            eventMap.page_name = "获赠积分提示弹窗";
            eventMap.page_key = "get_coin_popup";
            eventMap.cli_res_name = "点击弹窗时";
            eventMap.cli_res_type = "click_popup";
            SimpleArrayMap maps = new ArrayMap();
            maps.put("task_id", pointData.jobId);
            eventMap.ext = maps;
            Util.clickEvent(eventMap);
        }
    }

    private boolean isActivityTransparent(Activity activity) {
        // Null, or an activity that is not an ActivityBase, counts as not transparent.
        if (activity == null) {
            return false;
        }
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).isTransparentStatusBarAble();
        }
        return false;
    }

    private void reportExposeEvent() {
        if (pointData != null && !TextUtils.isEmpty(pointData.jobId)) {
            EventMapData eventMap = new EventMapData();
            eventMap.page_name = "获赠积分提示弹窗";
            eventMap.page_key = "get_coin_popup";
            eventMap.cli_res_name = "弹窗弹出页面";
            eventMap.cli_res_type = "expose";
            SimpleArrayMap maps = new ArrayMap();
            maps.put("task_id", pointData.jobId);
            maps.put("task_name", pointData.title);
            // A negative coin count is reported as 0.
            maps.put("total_coin", String.valueOf(Math.max(0, Account.getInstance().getUserCoin())));
            eventMap.ext = maps;
            Util.showEvent(eventMap);
        }
    }

    @Override
    public boolean canShow() {//用户已登录
        // Each of login, non-null data and a non-empty receiveUsr is required before the current
        // activity is checked.
        if (PluginRely.isLoginSuccess() && pointData != null && !TextUtils.isEmpty(pointData.receiveUsr)) {
            Activity activity = PluginRely.getCurrActivity();
            // The tip is for the account in receiveUsr only, and it is not shown over a
            // surface-view cover, the reading page or the two reminder activities.
            if (pointData.receiveUsr.equals(Account.getInstance().getkUser()) && activity instanceof ActivityBase) {
                if ((((ActivityBase) activity).getCoverFragmentManager().hasSurfaceView() || ((ActivityBase) activity).isReadingPage()) ||
                        activity instanceof Activity_RestMinder || activity instanceof Activity_DisableReMinder) {
                    return false;
                }
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    @Override
    public boolean showDialog() {
        Activity activity = (Activity) PluginRely.getCurrActivity();
        if (activity != null && pointData != null) {
            // A new TopTipWindow is made on each call, and tipWindow then points to the latest
            // one.
            tipWindow = new TopTipWindow();
            tipWindow.setDuration(3500);
            tipWindow.setContentView(createContentView(activity));
            tipWindow.setAnim(R.animator.anim_top_msg_in, R.animator.anim_top_msg_out);
            tipWindow.setOnWindowDismissListener(new TopTipWindow.OnWindowDismissListener() {
                @Override
                public void onWindowDismiss(View view) {
                    // Dismissal frees the slot in DialogManager so other queued dialogs can show.
                    DialogManager.getInstance().remove(TopScoreDialog.this);
                }
            });
            tipWindow.setOnWindowShowListener(showListener);
            tipWindow.show();
            reportExposeEvent();
            return true;
        }
        return false;
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof TopScoreDialog)) {
            return false;
        }
        // Equal only when both sides have data and their jobId, title and jumpUrl all match; a
        // dialog with null data is not equal even to itself.
        return pointData != null && ((TopScoreDialog) obj).getData() != null && Util.strEquals(pointData.jobId, ((TopScoreDialog) obj).getData().jobId)
                && Util.strEquals(pointData.title, ((TopScoreDialog) obj).getData().title) && Util.strEquals(pointData.jumpUrl, ((TopScoreDialog) obj).getData().jumpUrl);

    }

    public AccumulatePointDialogNocket getData() {
        return pointData;
    }

    public void setData(AccumulatePointDialogNocket data) {
        this.pointData = data;
    }

    /**
     * Stored for windows that showDialog creates later, and also passed to the current window if
     * one exists.
     */
    public void setOnWindowShowListener(TopTipWindow.OnWindowShowListener showListener) {
        this.showListener = showListener;
        if (this.tipWindow != null) {
            tipWindow.setOnWindowShowListener(showListener);
        }
    }

    @Override
    public boolean isShowing() {
        // False before showDialog has created a window.
        return tipWindow != null && tipWindow.isShowing();
    }
}
