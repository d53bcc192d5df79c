/*
 * In Wi-Fi mode, onCreate points WifiUploadManager at the server URL from the arguments, requests
 * the remote book list, logs a show event and registers WifiEventReceiver. onViewCreated then asks
 * the server for supported file types, and onDestroy unregisters the receiver and releases the
 * manager. Both callbacks and the receiver check isViewAttached() before touching the view.
 * wifiManager is set only in Wi-Fi mode, and uploadBooks and updateLocalBooks work through it.
 * Sort order is kept under a separate preference key for each mode.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.wifi.WifiUploadManager;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.BookFileFilter;
import app.core.LocalBookItem;
import app.core.PageRouter;

/**
 * Local book list. With IS_FROM_WIFISENDBOOK it works as the Wi-Fi send page: it talks to
 * WifiUploadManager and listens for its broadcasts. Otherwise it only browses local files.
 */
public class LocalBookPresenter extends FragmentPresenter<LocalBookFragment> {

    private boolean fromWifi;
    private WifiUploadManager wifiManager;
    private String wifiServerUrl;
    /**
     * True between onResume and onPause; ACTION_CLOSE uses it to choose an animated or a plain
     * finish.
     */
    private boolean resumed;
    private WifiEventReceiver wifiReceiver;
    /**
     * Set by ACTION_WIFI_SERVER_EXIT and never cleared. After that, last-failure messages are
     * suppressed, so the exit notice is the one shown.
     */
    private boolean serverExited;


    public LocalBookPresenter(LocalBookFragment view) {
        super(view);
    }

    /**
     * Handles the book-list request and existing-book marking. On success the view reloads its
     * list, with null passed as the data; errors are ignored.
     */
    public class ReloadCallback implements WifiUploadManager.ResultListener<Void> {
        private ReloadCallback() {
        }

        @Override
        public void onSuccess(Void data) {
            if (isViewAttached()) {
                getView().updateBookList(null);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
        }
    }


    /**
     * Receives the upload extensions the server supports and hands them to the view. On failure it
     * shows the upload-failure text.
     */
    public class UploadListCallback implements WifiUploadManager.ResultListener<List<String>> {
        private UploadListCallback() {
        }

        @Override
        public void onSuccess(List<String> data) {
            if (isViewAttached()) {
                // Copied element by element into an array of the same size; an empty list gives an
                // empty array.
                String[] extendNames = new String[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    extendNames[i] = data.get(i);
                }
                getView().setFileExtensions(extendNames);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (isViewAttached()) {
                String msg = getView().getResources().getString(R.string.wifi_client_upload_fail_content);
                getView().showMessage(msg);
            }
        }
    }


    /**
     * Wi-Fi mode and plain browsing read different keys, so changing one mode's sort never affects
     * the other.
     */
    public int getSortType(int defaultValue) {
        if (fromWifi) {
            return SPHelper.getInstance().getInt("fileSortTypeIndexWifi", defaultValue);
        } else {
            return SPHelper.getInstance().getInt("fileSortTypeIndex", defaultValue);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            // Missing arguments leave fromWifi false, and the page stays in plain browsing mode.
            fromWifi = bundle.getBoolean("IS_FROM_WIFISENDBOOK");
            wifiServerUrl = bundle.getString("WIFI_SERVER_URL");
        }
        if (fromWifi) {
            wifiManager = WifiUploadManager.getInstance();
            // The server URL is set first, then the book list is requested with ReloadCallback.
            wifiManager.setServerUrl(wifiServerUrl);
            wifiManager.requestBookList(new ReloadCallback());
            ArrayMap<String, String> pars = new ArrayMap<>();
            pars.put("page_type", "directory");
            pars.put("page_name", "文件目录");
            pars.put("cli_res_type", "show");
            BEvent.showEvent(pars, true, null);

            wifiReceiver = new WifiEventReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_WIFI_SENDING");
            filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
            filter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
            filter.addAction("ACTION_WIFI_SERVER_EXIT");
            filter.addAction("ACTION_CLOSE");
            filter.addAction("ACTION_WIFI_SENDING_DUMPEPUB");
            filter.setPriority(0);
            ActionManager.registerBroadcastReceiver(wifiReceiver, filter);
        }
    }

    public class WifiEventReceiver extends ActionObservable.ActionReceiver {
        private WifiEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the view detaches are ignored.
            if (!isViewAttached()) {
                return;
            }
            switch (intent.getAction()) {
                case "ACTION_CLOSE":
                    if (resumed) {
                        //动画
                        getView().finish();
                    } else {
                        getView().finishWithoutAnimation();
                    }

                    break;

                case "ACTION_WIFI_SENDING":
                    // 更新列表Title message
                    int current = intent.getIntExtra("current",
                            0);
                    int total = intent.getIntExtra("total", 0);
                    int errorCount = intent.getIntExtra("error", 0);
                    getView().updateSendProgress(current, total,
                            errorCount);
                    break;

                case "ACTION_WIFI_SENDING_DATACHANGED":
                    // 列表数据改变
                    List<LocalBookItem> list = (List<LocalBookItem>) intent.getExtras().getSerializable("list");
                    getView().updateBookList(list);
                    break;

                case "ACTION_WIFI_SENDING_LAST_FAIL":
                    // 弹出提示
                    if (!serverExited) {
                        String message = intent.getExtras().getString("msg");
                        getView().showMessage(message);
                    }
                    break;

                case "ACTION_WIFI_SERVER_EXIT":
                    // 弹出提示
                    serverExited = true;
                    String message = getView().getResources().getString(R.string.wifi_client_server_exit);
                    getView().showMessage(message);
                    break;
                case "ACTION_WIFI_SENDING_DUMPEPUB":
                    // 有重复书籍 弹出提示
                    String writePath = getView().getResources().getString(R.string.wifi_client_send_dump_epub);
                    // The full list and the duplicate list from the broadcast are passed to the
                    // dialog along with its message text.
                    Bundle bundle = intent.getExtras();
                    ArrayList<LocalBookItem> reBoolList = (ArrayList<LocalBookItem>) bundle.getSerializable("list");
                    ArrayList<LocalBookItem> dumpList = (ArrayList<LocalBookItem>) bundle.getSerializable("dumpList");
                    getView().showDumpBooksDialog(writePath, reBoolList, dumpList);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fromWifi) {
            ActionManager.unregisterBroadcastReceiver(wifiReceiver);
            // Matches the getInstance() call in onCreate and runs only in Wi-Fi mode.
            wifiManager.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fromWifi) {
            // In Wi-Fi mode the extensions arrive from the server asynchronously; otherwise the
            // fixed local set is used at once.
            wifiManager.requestSupportType(new UploadListCallback());
        } else {
            mView.setFileExtensions(BookFileFilter.EXTENDED_BOOK_EXTENSIONS);
        }
    }

    public boolean isFromWifi() {
        return fromWifi;
    }

    /**
     * Every registered ACTION_CLOSE receiver, including this presenter's own in Wi-Fi mode, closes
     * its page on this broadcast.
     */
    public void sendCloseBroadcast() {
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public void searchByKeyword(String keyword) {
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", keyword);
        PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
    }

    /**
     * checked decides whether the analytics click event is sent, and it is also passed on to
     * enqueueUploads. wifiManager is set only in Wi-Fi mode.
     */
    public void uploadBooks(ArrayList<LocalBookItem> uploadList, boolean checked) {
        if (checked) {
            ArrayMap<String, String> pars = new ArrayMap<>();
            pars.put("page_type", "directory");
            pars.put("page_name", "文件目录");
            pars.put("cli_res_type", "upload");
            BEvent.clickEvent(pars, true, null);
        }
        wifiManager.enqueueUploads(uploadList, checked);
    }

    public void setSortType(int sortType) {
        if (fromWifi) {
            SPHelper.getInstance().setInt("fileSortTypeIndexWifi", sortType);
        } else {
            SPHelper.getInstance().setInt("fileSortTypeIndex", sortType);
        }
    }

    public void openUploadList() {
        ArrayMap<String, String> pars = new ArrayMap<>();
        pars.put("page_type", "directory");
        pars.put("page_name", "文件目录");
        pars.put("cli_res_type", "upload_list");
        BEvent.clickEvent(pars, true, null);
        // Opens the Wi-Fi send list page through a route built from that fragment's simple class
        // name.
        PageRouter.openUrl(getView().getActivity(), PageRouter.pageUrl(WifiSendlistFragment.class.getSimpleName()), null);
    }

    /**
     * Does nothing outside Wi-Fi mode. In Wi-Fi mode the manager gets the local list and marks
     * books already present, and ReloadCallback then refreshes the view.
     */
    public void updateLocalBooks(List<LocalBookItem> list) {
        if (fromWifi) {
            wifiManager.setLocalBooklist(list);
            wifiManager.markExistingBooks(new ReloadCallback());
        }
    }
}
