/*
 * Launches web and online pages from an activity, each method choosing a target class, a URL and
 * extras and starting the page for a result. Every method that starts a page first drops a null
 * activity and calls APP.clearBookStatus. Web pages use request code 24576 with ActivityWeb or
 * ActivityWebNoTitle, and online pages use 4099 with ActivityOnline. openPageOrPlugin hands URLs
 * to PageRouter instead. selectClass returns its class argument unchanged, so the class named at
 * each call site is the one launched.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.ActivityWebNoTitle;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.PageRouter;

public class OnlineLauncher {
    /**
     * naviIndex value meaning no navigation position; openOnlineUrlFull always sends it.
     */
    public static final int  NAVI_NONE   = -1;
    /**
     * 打开在线网页
     *
     * @param url 要打开的在线页地址
     */

    public final static void openWebActivity(final Activity act, final String url, final boolean haveDownloadManager) {
        // The Intent is built and started inside runOnUiThread, so this can be called from another
        // thread and the start still happens on act's UI thread.
        if (act == null) {
            return;
        }
        APP.clearBookStatus();
        act.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(act, webClassFor(url));
                intent.putExtra("url", url);
                intent.putExtra("haveDownloadManager", haveDownloadManager);
                act.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(act);
            }
        });
    }

    /**
     * Same launch as openWebActivity, plus "immediate" set to true and the caller's
     * popWindowStatus.
     */
    public final static void openWebActivityImmediate(final Activity act, final String url, final boolean haveDownloadManager, final boolean popWindowStatus) {
        if (act == null) {
            return;
        }
        APP.clearBookStatus();
        act.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(act, webClassFor(url));
                intent.putExtra("url", url);
                intent.putExtra("haveDownloadManager", haveDownloadManager);
                intent.putExtra("immediate", true);
                intent.putExtra("popWindowStatus", popWindowStatus);
                act.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(act);
            }
        });
    }


    public final static void openWebNoTitle(final Activity act, final String url) {
        if (act == null) {
            return;
        }
        APP.clearBookStatus();
        act.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                // Only this launcher passes the URL through URL.appendURLParam; the others send it
                // as given.
                intent.setClass(act, selectClass(url, ActivityWebNoTitle.class));
                intent.putExtra("url", URL.appendURLParam(url));
                act.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(act);
            }
        });
    }

    /**
     * 打开在线页面
     *
     * @param url 要打开的在线页地址
     */

    public final static void openOnlinePageWithRight(final Activity act, final String url, String rightStr) {
        // Starts directly on the calling thread, without runOnUiThread; rightStr goes to the page
        // as an extra.
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(act, selectClass(url, ActivityOnline.class));
        intent.putExtra("url", url);
        intent.putExtra("rightStr", rightStr);
        act.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(act);
    }

    /**
     * 打开在线页面
     *
     * @param act
     * @param url
     * @param needAnim 是否有动画
     */
    public final static void openOnlinePage(Activity act, String url, boolean needAnim) {
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(act, selectClass(url, ActivityOnline.class));
        intent.putExtra("url", url);
        act.startActivityForResult(intent, 4099);
        // When needAnim is false, 0,0 is passed to overridePendingTransition instead of the shared
        // start transition.
        if (needAnim)
            Util.setStartActivitTransition(act);
        else
            Util.overridePendingTransition(act, 0, 0);
    }

    /**
     * 打开在线页面
     *
     * @param act
     * @param url
     * @param startShelef
     * @param enterAnimation 附加参数
     */
    public final static void openOnlinePageWithBundle(final Activity act, final String url, final boolean startShelef, Bundle enterAnimation) {
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        // This is the only online launcher that names ActivityOnline without selectClass. Every
        // key in enterAnimation is copied after url and startShelef, so a bundle key with the same
        // name overrides them.
        Intent intent = new Intent(act, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("startShelef", startShelef);
        intent.putExtras(enterAnimation);
        act.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(act);
    }

    /**
     * 打开在线页面
     */
    public final static void openOnlinePageWithBackAction(Activity act, String url, int animId, int backAction) {
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        // animId is the caller's enter animation, paired with anim_none; backAction travels as an
        // extra.
        Intent intent = new Intent(act, selectClass(url, ActivityOnline.class));
        intent.putExtra("url", url);
        intent.putExtra("backAction", backAction);
        act.startActivityForResult(intent, 4099);
        Util.overridePendingTransition(act, animId, R.anim.anim_none);
    }

    /**
     * 打开页面或插件地址
     *
     * @param act
     * @param url
     * @param startShelef
     */
    public final static void openPageOrPlugin(final Activity act, final String url, final boolean startShelef, boolean enterAnimation, int enterAnim) {
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        act.runOnUiThread(new Runnable() {
            public void run() {
                // page: and plugin: URLs go through PageRouter. From ShowAdActivity they open in a
                // new activity with push_left_in, elsewhere through PageRouter.openUrl. Any other
                // URL, null included, opens through openUrlWithNewActivity with the same
                // startShelef bundle.
                if (url != null && (url.startsWith("page:") || url.startsWith("plugin:"))) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("startShelef", startShelef);
                    if(act instanceof ShowAdActivity) {
                        PageRouter.openUrlWithNewActivity(act, url, bundle, -1, true);
                        Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.anim_none);
                    }else {
                        PageRouter.openUrl(act,url,bundle);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("startShelef", startShelef);
                    PageRouter.openUrlWithNewActivity(act, url, bundle, -1, true);
                }
            }
        });
    }

    /**
     * 打开在线页面
     *
     * @param url
     */
    public final static void open(Activity act, String url, boolean haveDownloadManager) {
        // open and the four-argument openUrl are plain aliases for the two web launchers; the
        // String-only overloads go to openOnlineCurrent and use APP's current activity.
        openWebActivity(act, url, haveDownloadManager);
    }

    public final static void openUrl(Activity act, String url, boolean haveDownloadManager, boolean popWindowStatus) {
        openWebActivityImmediate(act, url, haveDownloadManager, popWindowStatus);
    }

    public final static void openUrl(String url, String rightStr) {
        openOnlineCurrent(url, rightStr);
    }

    public final static void openUrl(String url) {
        openOnlineCurrent(url, "");
    }

    /**
     * 打开在线页面，并带上导航位置
     * @param url
     * @param naviIndex
     * @param rightStr
     */
    public final static void openOnlinePageAtNavi(String url, int naviIndex, String rightStr) {
        // Uses APP's current activity rather than one from the caller, so nothing opens when none
        // is current.
        Activity act = APP.getCurrActivity();
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(act, selectClass(url, ActivityOnline.class));
        intent.putExtra("url", url);
        intent.putExtra("naviIndex", naviIndex);
        intent.putExtra("rightStr", rightStr);
        act.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(act);
    }

    /**
     * 从当前页面打开在线页
     *
     * @param url
     */
    public final static void openOnlineCurrent(String url, String rightStr) {
        Activity act = APP.getCurrActivity();
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(act, selectClass(url, ActivityOnline.class));
        intent.putExtra("url", url);
        intent.putExtra("rightStr", rightStr);
        act.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(act);
    }

    /**
     * 打开普通的在线页面
     *
     * @param url
     * @param needCloseBack
     */
    public final static void openOnlineUrl(String url, boolean needCloseBack) {
        // Defaults are backfrom false, an empty from and animation on.
        openOnlineUrlFull(url, needCloseBack, false, "", true);
    }

    /**
     * 打开普通的在线页面
     *
     * @param url
     * @param needCloseBack
     * @param backfrom
     * @param from
     * @param needAnim 是否有动画
     */
    public final static void openOnlineUrlFull(String url, boolean needCloseBack, boolean backfrom, String from, boolean needAnim) {
        Activity act = APP.getCurrActivity();
        if(act == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(act, selectClass(url, ActivityOnline.class));
        intent.putExtra("url", url);
        // naviIndex is fixed to NAVI_NONE and rightStr to empty, unlike openOnlinePageAtNavi,
        // which takes both from the caller.
        intent.putExtra("naviIndex", NAVI_NONE);
        intent.putExtra("rightStr", "");
        intent.putExtra("closeback", needCloseBack);
        intent.putExtra("backfrom", backfrom);
        intent.putExtra("from", from);
        act.startActivityForResult(intent, 4099);
        if (needAnim) {
            Util.setStartActivitTransition(act);
        } else {
            Util.overridePendingTransition(act, 0, 0);
        }
    }

    /**
     * 网页使用的Activity
     *
     * @return
     */
    public final static Class webClassFor(String url) {
        // Because selectClass returns its argument, this always yields ActivityWeb.
        return selectClass(url, ActivityWeb.class);
    }

    // 目前总是返回传入的类
    public final static Class selectClass(String url, Class actCls) {
        return actCls;
    }
    public static final String IS_ONLINE_KEY          = "isOnline";
}
