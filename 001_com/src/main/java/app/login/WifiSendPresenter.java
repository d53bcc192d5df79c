/*
 * Drives the Wi‑Fi upload list screen from broadcasts. onCreate logs a page-show event, fetches
 * the UploadManager singleton and registers one receiver for six actions; onDestroy unregisters
 * it. The view gets the full list from UploadManager when it is created, then per-item updates,
 * whole-list replacements and messages as broadcasts arrive. requestClose goes through the same
 * broadcast channel, so closing ends in this receiver calling finish on the view.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.read.edu.R;

import java.util.List;

import transfer.FileEntry;
import upload.UploadManager;

public class WifiSendPresenter extends FragmentPresenter<WifiSendlistFragment> {
    public UploadManager uploadManager;
    /**
     * Set when the server-exit broadcast arrives and never reset here; it suppresses later
     * last-failure messages.
     */
    public boolean serverExited;

    public WifiSendPresenter(WifiSendlistFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // uploadManager is only assigned here, so onViewCreated, clearUploadList and deleteItem
        // rely on onCreate having run first.
        this.uploadManager = UploadManager.getInstance();
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("page_type", "upload_list");
        params.put("page_name", "上传列表");
        params.put("cli_res_type", "show");
        BEvent.showEvent(params, true, null);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("ACTION_WIFI_SENDING_PROGRESS");
        iFilter.addAction("ACTION_WIFI_SENDING_STATUS");
        iFilter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
        iFilter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
        iFilter.addAction("ACTION_WIFI_SERVER_EXIT");
        iFilter.addAction("ACTION_CLOSE");
        iFilter.setPriority(1);
        ActionManager.registerBroadcastReceiver(receiver, iFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Initial snapshot; later ACTION_WIFI_SENDING_DATACHANGED broadcasts replace it with the
        // list they carry.
        List<FileEntry> list = uploadManager.getUploadList();
        getView().u(list);
    }

    public void clearUploadList() {
        this.uploadManager.clear();
    }

    public void deleteItem(FileEntry fileEntry) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("page_type", "upload_list");
        params.put("page_name", "上传列表");
        params.put("cli_res_type", "delete");
        BEvent.clickEvent(params, true, null);
        uploadManager.remove(fileEntry);
    }

    public void requestClose() {
        // The receiver registered in onCreate listens for this action, so the view is finished
        // only while it is still attached.
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the view detaches are dropped, so no view method is
            // called on a missing view.
            if (!isViewAttached()) {
                return;
            }
            switch (intent.getAction()) {
                case "ACTION_WIFI_SENDING_PROGRESS":
                    getView().x(((FileEntry)intent.getExtras().getSerializable("item")));
                    break;
                case "ACTION_WIFI_SENDING_STATUS":
                    getView().y(((FileEntry)intent.getExtras().getSerializable("item")));
                    break;
                case "ACTION_WIFI_SENDING_DATACHANGED":
                    // The list extra is cast unchecked, so it must hold FileEntry items or
                    // failures surface later inside the view.
                    getView().u(((List<FileEntry>) intent.getExtras().getSerializable("list")));
                    break;
                case "ACTION_WIFI_SENDING_LAST_FAIL":
                    // After the server has exited, failure messages are dropped so the server-exit
                    // notice stays the last message shown.
                    if (!serverExited) {
                        getView().w(intent.getExtras().getString("msg"));
                    }
                    break;
                case "ACTION_WIFI_SERVER_EXIT":
                    String msg = getView().getResources().getString(R.string.wifi_client_server_exit);
                    getView().w(msg);
                    serverExited = true;
                    break;
                case "ACTION_CLOSE":
                    getView().finish();
                    break;
            }
        }
    };
}
