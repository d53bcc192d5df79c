/*
 * Backs the Wi-Fi upload list screen. It reads pending uploads from the WifiUploadManager
 * singleton and keeps the fragment in step through app-wide broadcasts. onCreate logs a page-show
 * event and registers one receiver for the progress, status, list-change, last-failure,
 * server-exit and close actions; onDestroy unregisters it. The receiver drops intents while the
 * view is detached and sends each action to a view update. It remembers a server exit so that
 * later failure messages are suppressed. User actions clear the queue, cancel one item after
 * logging a click event, or broadcast ACTION_CLOSE, which this same receiver handles by finishing
 * the view.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.wifi.WifiUploadManager;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.LocalBookItem;

public class WifiSendListPresenter extends FragmentPresenter<WifiSendlistFragment> {

    /**
     * Set once the server-exit broadcast arrives and never cleared, so last-failure messages are
     * not shown after that.
     */
    private boolean serverExited;
    private WifiUploadManager sendManager;

    public WifiSendListPresenter(WifiSendlistFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendManager = WifiUploadManager.getInstance();

        // The analytics fields mark the upload-list page as shown; deleteSendItem sends the same
        // page fields with a delete type.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "upload_list");
        map.put("page_name", "上传列表");
        map.put("cli_res_type", "show");
        BEvent.showEvent(map, true, null);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_WIFI_SENDING_PROGRESS");
        intentFilter.addAction("ACTION_WIFI_SENDING_STATUS");
        intentFilter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
        intentFilter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
        intentFilter.addAction("ACTION_WIFI_SERVER_EXIT");
        intentFilter.addAction("ACTION_CLOSE");
        intentFilter.setPriority(1);
        // Registered here and unregistered in onDestroy; broadcasts that arrive in between while
        // the view is detached are dropped by the isViewAttached check.
        ActionManager.registerBroadcastReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first list comes straight from the manager; later changes arrive as
        // ACTION_WIFI_SENDING_DATACHANGED.
        getView().setSendList(sendManager.getUploadBooks());
    }

    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isViewAttached()) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "ACTION_CLOSE":
                    getView().finish();
                    break;
                case "ACTION_WIFI_SENDING_PROGRESS": // 局域网文件发送进度
                    // Progress and status extras carry a serialized LocalBookItem under "item";
                    // the list-change extra is cast to a raw List.
                    getView().updateProgress((LocalBookItem) intent.getExtras().getSerializable("item"));
                    break;
                case "ACTION_WIFI_SENDING_STATUS": // 文件发送状态
                    getView().updateStatus((LocalBookItem) intent.getExtras().getSerializable("item"));
                    break;
                case "ACTION_WIFI_SENDING_DATACHANGED": // 将发送文件列表传递至列表页面进行渲染
                    getView().setSendList( (List) intent.getExtras().getSerializable("list"));
                    break;
                case "ACTION_WIFI_SENDING_LAST_FAIL": // 异常退出信息
                    // 如果已收到服务端退出的信息，就不再显示该信息
                    if (!serverExited)
                        getView().showMessage(intent.getExtras().getString("msg"));
                    break;
                case "ACTION_WIFI_SERVER_EXIT": {// 服务端退出
                    String exitMsg = getView().getResources().getString(R.string.wifi_client_server_exit);
                    getView().showMessage(exitMsg);
                    // The exit message is shown first and the flag set after it, so any later
                    // ACTION_WIFI_SENDING_LAST_FAIL is ignored.
                    serverExited = true;
                    break;
                }
            }
        }
    };

    public void stopSending() {
        // Clears the whole queue in the manager; this method does not update the list view itself.
        sendManager.clearUploadQueue();
    }

    public void deleteSendItem(LocalBookItem item) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "upload_list");
        map.put("page_name", "上传列表");
        map.put("cli_res_type", "delete");
        BEvent.clickEvent(map, true, null);
        // The click event is logged before the manager cancels the item.
        sendManager.cancelItem(item);
    }

    public void sendCloseBroadcast() {
        // This presenter's own receiver catches the close broadcast and finishes the view.
        Intent intent = new Intent("ACTION_CLOSE");
        ActionManager.sendBroadcast(intent);
    }
}
