/*
 * Routes JSON commands from H5 pages shown in a WebView to native app actions, and reports results
 * and download progress back to pages through javascript: URLs or system broadcasts.
 * handleJsAction reads the "Enable" field and picks a branch by case-insensitive comparison; many
 * branches then read an "Action" string and a "Data" object for details. dispatchWebDownload uses
 * the bundle's "DownloadType" to split download events between the book handler and the app
 * download handler. The callback helpers build strings of the form javascript:callback(args) and
 * load them into the WebView. notifyDownloadStatus and sendDownloadItemBroadcast turn numeric
 * event codes into broadcast action strings. Every member is static, and the four handler
 * instances are created once, when the class is loaded.
 */
package com.torbedor.iReader.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.CloudLauncher;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.account.AccountInfoRequester;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListCreater;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.PackageUtil;
import app.core.BookListNavigator;
import app.core.CommentNavigator;
import app.core.FileDownloadInfo;
import app.core.NoteBook;
import app.core.PageRouter;
import app.core.RequestDataManager;
import app.core.AddToBookListCallback;
import app.core.StringUtil;
import app.core.ThemeItem;

/**
 * H5 JS交换处理
 */
public class ProtocolHandler
{
    /**
     * Half a second, in milliseconds, exposed as a public constant.
     */
    public static final long DEBOUNCE_MS = 500L;

    /**
     * Static, so one value is shared by every caller; it starts at 0 by Java default.
     */
    public static long lastRequestTime;

    /**
     * Receives web download events whose DownloadType is anything other than 1, including events
     * that have no DownloadType at all.
     */
    public static final BookDownloadProtocol webHandler = new BookDownloadProtocol();

    /**
     * Created once when the class loads and shared by every caller.
     */
    public static final ChargeOrderHandler actionHandler = new ChargeOrderHandler();

    /**
     * Receives download events that JS started for an app, marked by DownloadType 1.
     */
    public static final ApkProtocol downloadHandler = new ApkProtocol();

    /**
     * Created once when the class loads and shared by every caller.
     */
    public static final AccountProtocol searchHandler = new AccountProtocol();

    /**
     * Forwards one download event to the matching handler; if the view or the bundle is null,
     * nothing is forwarded.
     */
    public static final void dispatchWebDownload(CustomWebView webView, String url, Bundle bundleData)
    {
        if (webView != null && bundleData != null)
        {
            // A missing key reads as 0, so such bundles go to webHandler.
            int nDownType = bundleData.getInt("DownloadType", 0);
            // 1 表示由 JS 发起的应用下载
            if (nDownType != 1)
            {
                webHandler.notifyWebDownloadStatus(webView, url, bundleData);
            } else
            {
                downloadHandler.onDownloadEvent(webView, url, bundleData);
            }
        }
    }

    /**
     * Dispatches one JS command on its "Enable" value, compared case-insensitively; only the first
     * matching branch runs. A null JSON object returns at once, and a missing "Enable" reads as
     * "", which matches no branch, so nothing happens.
     */
    public static final void handleJsAction(Activity activity, WebView webView, JSONObject jsonObject)
    {
        if (jsonObject == null)
        {
            return;
        }
        String strAction = jsonObject.optString("Enable", "");
        if (strAction.equalsIgnoreCase("exp"))
        {
        } else if (strAction.equalsIgnoreCase("app"))
        {
            // Opens another installed app by package name; any exception in this branch is logged
            // and the page gets no reply.
            try
            {
                String packageName = jsonObject.optString("packageName", "");
                String notFindInstall = jsonObject.optString("install", ""); //没有的话是否安装
                if (TextUtils.isEmpty(packageName))
                {
                    return;
                }
                // An installed package is launched, and the "install" flag is then ignored.
                if (PackageUtil.isAppInstalled(APP.getAppContext(), packageName))
                {
                    PackageUtil.launchApp(APP.getAppContext(), packageName);
                } else
                {
                    // Only the value "1" (any case) opens "Url" in the browser; any other value,
                    // or an empty Url, leaves the missing app alone.
                    if (notFindInstall.equalsIgnoreCase("1"))
                    {
                        String url = jsonObject.optString("Url", "");
                        if (TextUtils.isEmpty(url))
                        {
                            return;
                        }
                        APP.openURLByBrowser(url);
                    }
                }
            } catch (Exception e)
            {
                LOG.e(e);
            }
        } else if (strAction.equalsIgnoreCase("soft"))
        {
            OnlineLauncher.open(activity, URL.URL_MARKET, true);
        } else if (strAction.equalsIgnoreCase("plugin"))
        {
            Plugin.startPlugin(activity, null);
        } else if (strAction.equalsIgnoreCase("lbs"))
        {
        } else if (strAction.equalsIgnoreCase("barcode"))
        {
            BookshelfIntentRouter.startCaptureActivity(activity);
        } else if (strAction.equalsIgnoreCase("download"))
        {
            Plugin.startDownload(activity, null);
        } else if (strAction.equalsIgnoreCase("cloudshelf"))
        {
            CloudLauncher.openCloudShelf(activity);
        } else if (strAction.equalsIgnoreCase("cloudnote"))
        {
            CloudLauncher.openCloudNote(activity);
        } else if (strAction.equalsIgnoreCase("upfile"))
        {
            // Passes the whole command object on, so the upload reads its own fields from it.
            UploadIconUtils.uploadFromJson(activity, null, jsonObject);
        } else if (strAction.equalsIgnoreCase("booklist"))
        {
            // Book-list commands are chosen by a second "Action" field, and an empty Action
            // returns. Errors such as a missing or non-numeric "bid" are caught below and logged.
            try
            {
                String action = jsonObject.optString("Action", "");
                if (TextUtils.isEmpty(action))
                {
                    return;
                }
                if ("BookListChannel".equals(action))
                {
                    Intent intent = new Intent(activity, ActivityBookListChannel.class);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                } else if ("BookListSearch".equals(action))
                {
                    Intent intent = new Intent(activity, ActivityBookListChannel.class);
                    // Uses the same activity as BookListChannel; entry_type 2 is what marks this
                    // launch as the search entry.
                    intent.putExtra("entry_type", 2);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                } else if ("BookListSearchFruit".equals(action))
                {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    if (data != null)
                    {
                        String booklist_tag_str = data.optString("bookListTag");

                        // A missing or empty tag shows the network-error toast instead of opening
                        // the list.
                        if (TextUtils.isEmpty(booklist_tag_str))
                        {
                            APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                        } else
                        {
                            Intent intent = new Intent(activity, ActivityBookListChannelMore.class);
                            intent.putExtra("booklist_tag_str", booklist_tag_str);
                            intent.putExtra("booklist_type", 2);
                            activity.startActivity(intent);
                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                } else if ("MyBookList".equals(action))
                {
                    Intent intent = new Intent(activity, ActivityMyBookList.class);
                    // The result comes back to the calling activity's onActivityResult under this
                    // request code.
                    activity.startActivityForResult(intent, 36864);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                } else if ("CreateBookList".equals(action))
                {
                    Intent intent = new Intent(activity, ActivityBookListCreater.class);
                    intent.putExtra("CreateType", 0);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                } else if ("BookListDetail".equals(action))
                {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    if (data != null)
                    {
                        String id = data.optString("bookListId");
                        // optString gives "" when bookListId is absent, so that case shows the
                        // error toast.
                        if ("".equals(id))
                        {
                            APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                        } else
                        {
                            BookListNavigator.openBookListDetail(activity, id);
                        }
                    }
                } else if ("Add2BookList".equals(action))
                {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    if (data != null)
                    {
                        // getInt throws when "bid" is missing or not numeric; the outer catch logs
                        // it and no dialog opens.
                        int bid = data.getInt("bid");
                        final String callback = data.optString("CallBack", "");

                        // Ids of zero or below are refused with a toast, e.g. bid 0 returns before
                        // the dialog opens.
                        if (bid <= 0)
                        {
                            APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
                            return;
                        }
                        String[] bids = {String.valueOf(bid)};
                        // The dialog gets a one-element array holding the bid as text, e.g.
                        // {"123"}.
                        APP.showAdd2BookListDialog(bids, new AddToBookListCallback()
                        {

                            @Override
                            public void onSuccess(int id)
                            {
                                // With no callback name the page is not told. Otherwise, for
                                // callback "onAdd" and list id 7, the page runs
                                // javascript:onAdd({"id":7}).
                                if (!TextUtils.isEmpty(callback))
                                {
                                    JSONObject obj = new JSONObject();
                                    try
                                    {
                                        obj.put("id", id);
                                    } catch (JSONException e)
                                    {
                                        LOG.e(e);
                                    }
                                    StringBuilder sbJs = new StringBuilder();
                                    sbJs.append("javascript:").append(callback).append("(").append(obj).append(")");
                                    webView.loadUrl(sbJs.toString());
                                }
                            }

                            @Override
                            public void onError()
                            {
                            }
                        });
                    }
                } else if ("BookListCommentDetail".equals(action))
                {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    if (data != null)
                    {
                        String bookListId = data.optString("bookListId");
                        String commentId = data.optString("commentId");
                        String bookFormatName = data.optString("bookListName");
                        // Passed on as a string; it is "true" when the page leaves it out.
                        String isShowTitle = data.optString("isShowTitle", "true");
                        String isAdd2Shelf = data.optString("canAdd", "true");
                        // canAdd defaults to "true". Only "true" in any case maps to "yes";
                        // "false", "0" or any other text maps to "no".
                        if ("true".equalsIgnoreCase(isAdd2Shelf))
                        {
                            isAdd2Shelf = "yes";
                        } else
                        {
                            isAdd2Shelf = "no";
                        }
                        CommentNavigator.startCommentDetail(activity, bookListId, commentId, bookFormatName, isShowTitle, isAdd2Shelf);
                    }
                }
            } catch (Exception e)
            {
                LOG.e(e);
            }

        } else if (strAction.equalsIgnoreCase("apkUpdate"))
        {
            // The update check runs only when ShowUpdateWindow is false or missing; true skips it.
            boolean isShowUpdateWindow = jsonObject.optBoolean("ShowUpdateWindow", false);
            if (!isShowUpdateWindow)
            {
                SoftUpdateManager.checkAndUpdate();
            }
        } else if (strAction.equalsIgnoreCase("MessageCenter"))
        {
            // Only an ActivityBase has the cover fragment manager; in any other activity this
            // command does nothing.
            if (activity instanceof ActivityBase)
            {
                ActivityBase owner = (ActivityBase) activity;
                MessageFragment fragmentMessage = new MessageFragment();
                owner.getCoverFragmentManager().startFragment(fragmentMessage);
            }
        } else if (strAction.equalsIgnoreCase("Experience"))
        {
        } else if (strAction.equalsIgnoreCase("telephone"))
        {
            try
            {
                // getJSONObject throws when telephoneData is missing, and the catch then shows the
                // no-phone toast.
                JSONObject jsondata = jsonObject.getJSONObject("telephoneData");
                final String phone = jsondata.optString("phone");
                APP.showDialog(APP.getString(R.string.movie_telphone),
                        APP.getString(R.string.do_telephone), R.array.tel_alert_btn, new IDefaultFooterListener()
                        {
                            @Override
                            public void onEvent(int which, Object msg)
                            {
                                // Only the footer event reported with code 11 starts the dialer;
                                // other events do nothing here.
                                if (which == 11)
                                {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.DIAL");
                                    // The phone number goes to the dialer as a tel: URI, so the
                                    // user still has to place the call.
                                    Uri data = Uri.parse("tel:" + phone);
                                    intent.setData(data);
                                    if (intent.resolveActivity(activity.getPackageManager()) != null)
                                    {//判断当前启动的Activity是否存在，如果不存在返回null
                                        activity.startActivity(intent);
                                        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                                    } else
                                    {
                                        APP.showToast(R.string.telphone_null);
                                    }
                                }
                            }
                        }, null);
            } catch (Exception e)
            {
                APP.showToast(R.string.telphone_null);
            }
        } else if (strAction.equalsIgnoreCase("timeout"))
        {
            //webView加载超时
            try
            {
                // Only a CustomWebView carries the fragment that records the timeout; for other
                // views, or a null fragment, nothing is flagged.
                if (webView instanceof CustomWebView)
                {
                    CustomWebView customWebView = (CustomWebView) webView;
                    JavascriptAction.TitleBarCallback fragment = customWebView.getFragment();
                    if (fragment != null)
                    {
                        fragment.setIsTimeOut(true);
                    }
                }
            } catch (Exception e)
            {
                LOG.e(e);
            }
        } else if (strAction.equalsIgnoreCase("User"))
        {
            // A blank Action is ignored; logout and StatusChanges are matched case-insensitively.
            String strUserAction = jsonObject.optString("Action");
            if (!StringUtil.isBlank(strUserAction))
            {
                if (strUserAction.equalsIgnoreCase("logout"))
                {  //退出
                    // The app logs out first, and then the hosting activity is closed if there is
                    // one.
                    APP.logout();
                    if (activity != null)
                    {
                        activity.finish();
                    }
                } else if (strUserAction.equalsIgnoreCase("StatusChanges"))
                {
                    AccountInfoRequester.refreshAccountInfo();
                }
            }
            //搜索
        } else if (strAction.equalsIgnoreCase("search"))
        {
            try
            {
                String strSearchAction = jsonObject.optString("Action");
                if (!StringUtil.isBlank(strSearchAction))
                {
                    //搜索结果
                    if (strSearchAction.equalsIgnoreCase("result"))
                    {
                        // "Data" is forwarded as a raw string in the bundle, under action
                        // "searchResult".
                        String searchStr = jsonObject.optString("Data");
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "searchResult");
                        bundle.putString("data", searchStr);
                        PluginFactory.launchSearchPlugin(activity, bundle, 4);
                    }
                }
            } catch (Exception e)
            {
                LOG.e(e);
            }
            // 页面标识
        } else if (strAction.equalsIgnoreCase("pageIdentify"))
        {
            String strSearchAction = jsonObject.optString("Action");
            if (!StringUtil.isBlank(strSearchAction))
            {
                // 帮助中心
                if (strSearchAction.equalsIgnoreCase("helpcenter") && activity != null)
                {
                    // Posted to the application handler instead of run directly. Any Throwable
                    // inside the task, including one from a missing fragment, is logged there.
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The instanceof test already fails for null, so a null view skips
                                // the call.
                                if (webView != null && webView instanceof CustomWebView)
                                {
                                    CustomWebView customWebView = (CustomWebView) webView;
                                    customWebView.getFragment().onHelpCenterPage();
                                }
                            } catch (Throwable t)
                            {
                                LOG.e(t);
                            }
                        }
                    });

                }
            }
            // 签到
        } else if (strAction.equalsIgnoreCase("Sign"))
        {
            // A sign request is made only when the page reports Signed as true; false or a missing
            // value does nothing.
            if (jsonObject.optBoolean("Signed", false))
            {
                SignManager.getInstance().requestSign(APP.getAppContext());
            }
        } else if (strAction.equalsIgnoreCase("Movie"))
        {
            try
            {
                // When MovieData is present the command ends the current movie screen with a
                // result; without it, the command opens the movie plugin's activity instead.
                JSONObject movieData = jsonObject.optJSONObject("MovieData");
                if (movieData != null)
                {
                    // optLong yields 0 for missing ids, so any missing id sends the result with no
                    // extras, e.g. cinemaid 5, roomid 0.
                    Long cinemaId = movieData.optLong("cinemaid");
                    Long roomId = movieData.optLong("roomid");
                    Long scheduleId = movieData.optLong("mpid");
                    if (cinemaId > 0 && roomId > 0 && scheduleId > 0)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("cinemaid", cinemaId);
                        intent.putExtra("roomid", roomId);
                        intent.putExtra("scheduleid", scheduleId);
                        // -1 is Activity.RESULT_OK, so the caller always sees success, with or
                        // without the seat extras.
                        activity.setResult(-1, intent);
                    } else
                    {
                        activity.setResult(-1);
                    }
                    activity.finish();
                    Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
                } else
                {
                    String strMovieAction = jsonObject.optString("Action");
                    String data = jsonObject.optString("Data");
                    // Data must hold a JSON string; invalid text throws JSONException, which the
                    // Throwable catch below logs.
                    JSONObject json = new JSONObject(data);
                    int cityId = json.optInt("cityId");
                    int movieId = json.optInt("movieId");
                    long cinemaId = json.optLong("cinemaId");
                    int roomId = json.optInt("roomId");
                    String scheduleId = json.optString("scheduledId");
                    // Stays -1 unless Action is Season (2) or SeatSelection (3).
                    int type = -1;
                    if (strMovieAction.equalsIgnoreCase("Season"))
                    {
                        type = 2;
                    } else if (strMovieAction.equalsIgnoreCase("SeatSelection"))
                    {
                        type = 3;
                    }
                    // Loaded before the name lookup below. loadClass resolves MovieActivity
                    // through the application class loader and throws ClassNotFoundException if
                    // the class is not present; the catch logs that.
                    PluginManager.loadDiffPlugin("pluginwebdiff_movie");
                    ClassLoader loader = IreaderApplication.getInstance().getClassLoader();
                    Class clsMovieActivity = loader
                            .loadClass("com.torbedor.iReader.movie.ui.activity.MovieActivity");
                    Intent intent = new Intent();
                    intent.putExtra("movie_id", movieId);
                    intent.putExtra("page_type", type);
                    intent.putExtra("city_id", cityId);
                    intent.putExtra("cinema_id", cinemaId);
                    intent.putExtra("room_id", roomId);
                    intent.putExtra("scheduele_id", scheduleId);
                    // The launch uses the app's current activity, not the activity passed in.
                    intent.setClass(APP.getCurrActivity(), clsMovieActivity);
                    APP.getCurrActivity().startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }

            } catch (Throwable e)
            {
                LOG.e(e);
            }

        } else if (strAction.equalsIgnoreCase("Location"))
        {
            // The page's callback name is passed along with the activity and view.
            String callback = jsonObject.optString("Callback");
            requestLocation(activity, webView, callback);

        } else if (strAction.equalsIgnoreCase("AvatarFrame"))
        {
            // The frame data goes on as the raw string from the page, or "" when it is absent.
            String data = jsonObject.optString("AvatarFrameData");
            RequestDataManager.getInstance().updateAvatarFrame(data);
        } else if (strAction.equalsIgnoreCase("getBookShelfIds"))
        {
            if (webView != null)
            {
                final String strCallback = jsonObject.optString("Callback");
                // The shelf ids are read and the page is called back inside this posted task. For
                // callback "f" the page runs javascript:f('<ids>'), with the ids string placed
                // between single quotes.
                IreaderApplication.getInstance().getHandler().post(new Runnable()
                {
                    public void run()
                    {
                        String bookShlefIds = DBAdapter.getInstance().getBookShelfIds();
                        webView.loadUrl("javascript:" + strCallback + "('" + bookShlefIds + "')");
                    }
                });
            }
        } else if (strAction.equalsIgnoreCase("cloudNoteDetail")) //进入云笔记详情页面
        {
            if (activity != null)
            {
                // Only bookUuid is set, from "Id" ("" when missing), before the note list page
                // opens with it.
                NoteBook noteBook = new NoteBook();
                String id = jsonObject.optString("Id");
                noteBook.bookUuid = id;
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoteBook", noteBook);
                // The page opens on the app's current activity, while the transition is applied to
                // the passed activity.
                PageRouter.open(APP.getCurrActivity(), PageRouter.buildPath("BookNoteListFragment"), bundle, 5, false);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    /**
     * Sends a numeric result and a message to the page. For callback "done", result 0 and message
     * "ok" the page runs javascript:done(0,'ok'); an empty callback name sends nothing.
     */
    public static final void onJSCallBackResult(WebView webView, String callback, int result, String message)
    {
        if (StringUtil.isEmpty(callback))
        {
            return;
        }

        webView.loadUrl("javascript:" + callback + "(" + result + ",'" + message + "')");
    }

    /**
     * Calls a one-argument page function, e.g. "show" and "abc" give javascript:show('abc'); an
     * empty callback name does nothing.
     */
    public static final void callJsFunctionWithString(WebView webView, String callback, String data)
    {
        if (StringUtil.isEmpty(callback))
        {
            return;
        }

        webView.loadUrl("javascript:" + callback + "('" + data + "')");
    }

    /**
     * Calls a two-argument page function, e.g. javascript:cb('a','b'), and logs the script before
     * loading it.
     */
    public static final void onJSCallBackServer(WebView webView, String callback, String first, String second)
    {
        if (StringUtil.isEmpty(callback))
        {
            return;
        }

        String js = "javascript:" + callback + "('" + first + "','" + second + "')";
        LOG.I("LOG", "onJSCallBackServer:" + js);
        webView.loadUrl(js);
    }

    /**
     * Calls the page's fixed function clientUnClock with no arguments; the view must not be null.
     */
    public static final void callClientUnClock(WebView webView)
    {
        webView.loadUrl("javascript:clientUnClock()");
    }

    private static void requestLocation(final Activity activity, final WebView webView, String callback)
    {
    }

    /**
     * Opens targetClass for a result, with the URL (after URL.appendURLParam) in the "url" extra.
     * The work is posted with runOnUiThread, so the call is allowed from any thread; a null
     * activity returns at once.
     */
    public static final void startWebActivityForResult(final Activity activity, final String url, final Class targetClass, final int requestCode)
    {
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent();
                intent.setClass(activity, targetClass);
                intent.putExtra("url", URL.appendURLParam(url));
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    public static final void handleJsonNoOp(JSONObject json)
    {
    }

    public static final String getDefaultString(String defaultValue)
    {
        return "";
    }

    /**
     * Broadcasts the status of one book download. Codes -2, -1, 1, 2, 3 and 4 map to Start, Error,
     * Change, Pause, Wait and Finish; any other code, 0 included, stays Cancel. Only Change
     * carries "percent", e.g. code 1 with 42.5 sends Change with bookid and percent 42.5.
     */
    public static final void notifyDownloadStatus(int nBookID, int eventType, float fPercent)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("bookid", nBookID);

        String strEventAction = "com.torbedor.iReader.download.Cancel";

        switch (eventType)
        {
            case -2:
                strEventAction = "com.torbedor.iReader.download.Start";
                break;
            case -1:
                strEventAction = "com.torbedor.iReader.download.Error";
                break;
            case 1:
                bundle.putFloat("percent", fPercent);
                strEventAction = "com.torbedor.iReader.download.Change";
                break;
            case 2:
                strEventAction = "com.torbedor.iReader.download.Pause";
                break;
            case 3:
                strEventAction = "com.torbedor.iReader.download.Wait";
                break;
            case 4:
                strEventAction = "com.torbedor.iReader.download.Finish";
                break;
            default:
                break;
        }

        Intent g_intent = new Intent();
        g_intent.setAction(strEventAction);
        g_intent.putExtras(bundle);
        // Sent through the application context, so any registered receiver of the action gets it,
        // whatever screen is open.
        APP.getAppContext().sendBroadcast(g_intent);
    }

    /**
     * Broadcasts the state of an app download item. Only items of type 6 that have a non-null
     * extra are sent; anything else returns silently.
     */
    public static final void sendDownloadItemBroadcast(ThemeItem mLastseItem, int eventType)
    {
        // 只处理类型为 6 的条目
        if (mLastseItem != null && mLastseItem.extra != null && mLastseItem.type == 6)
        {
            if (APP.getAppContext() == null)
            {
                return;
            }

            Bundle bundle = new Bundle();
            // DownloadType 1 is the same value under which dispatchWebDownload hands a bundle to
            // downloadHandler.
            bundle.putInt("DownloadType", 1);
            bundle.putString("FileName", mLastseItem.fileName);

            String strEventAction = "com.torbedor.iReader.download.Cancel";

            switch (eventType)
            {
                // Code 3 sends the Error action, and also includes the item's current progress as
                // percent.
                case 3:
                    bundle.putFloat("percent", (float) mLastseItem.downloadInfo.progress);
                    strEventAction = "com.torbedor.iReader.download.Error";
                    break;
                case 4:
                {
                    // Code 4 derives the action from the item's own downloadStatus, e.g. status 1
                    // with progress 30 sends Change with percent 30.0.
                    FileDownloadInfo downloadInfo = mLastseItem.downloadInfo;
                    int nState = downloadInfo.downloadStatus;
                    // Status 0 keeps the Cancel action. Statuses 1 to 4 map to Change, Pause, Wait
                    // and Finish, and any other status maps to Error.
                    if (nState != 0)
                    {
                        if (nState == 1)
                        {
                            bundle.putFloat("percent", (float) downloadInfo.progress);
                            strEventAction = "com.torbedor.iReader.download.Change";
                        } else if (nState == 2)
                        {
                            strEventAction = "com.torbedor.iReader.download.Pause";
                        } else if (nState == 3)
                        {
                            strEventAction = "com.torbedor.iReader.download.Wait";
                        } else if (nState == 4)
                        {
                            strEventAction = "com.torbedor.iReader.download.Finish";
                        } else
                        {
                            strEventAction = "com.torbedor.iReader.download.Error";
                        }
                    }
                    break;
                }
                case 5:
                    // Code 5 keeps the Cancel action and adds the package name taken from the
                    // item's extra.
                    bundle.putString("PackageName", mLastseItem.extra.getPackName());
                    break;
                default:
                    // Any code other than 3, 4 or 5 sends Error.
                    strEventAction = "com.torbedor.iReader.download.Error";
                    break;
            }
            Intent g_intent = new Intent();
            g_intent.setAction(strEventAction);
            g_intent.putExtras(bundle);
            APP.getAppContext().sendBroadcast(g_intent);
        }
    }

}
