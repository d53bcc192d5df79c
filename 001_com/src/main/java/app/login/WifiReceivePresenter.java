/*
 * Tracks, per remote device, the file names still expected over Wi‑Fi, and handles each file as it
 * arrives. onCreate registers the receiver for the file and file-list actions, and onDestroy must
 * unregister it. A file-list broadcast replaces a device's pending list; a file broadcast hands
 * the file to FileSender, posts an app message carrying its data, then strikes the client file
 * name from that device's list, which hasNoFiles reads.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import files.FileItem;
import sender.FileSender;

public class WifiReceivePresenter extends BasePresenter<WifiSendActivity> {
    /**
     * Pending client file names per device name; this class drops a device as soon as its list
     * becomes empty.
     */
    public HashMap<String, ArrayList<String>> deviceFiles = new HashMap<>();

    public WifiReceivePresenter(WifiSendActivity view) {
        super(view);
    }

    public void onCreate(Bundle savedInstanceState) {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("ACTION_WIFI_RECEIVE_FILE");
        iFilter.addAction("ACTION_WIFI_RECEIVE_FILELIST");
        ActionManager.registerBroadcastReceiver(receiver, iFilter);
    }

    public void onDestroy() {
        ActionManager.unregisterBroadcastReceiver(receiver);
    }

    public ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no view attached the broadcast is ignored entirely, including the bookkeeping
            // in deviceFiles.
            if (getView() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "ACTION_WIFI_RECEIVE_FILE": {
                    FileSender fileSender = new FileSender();
                    String sFile = intent.getStringExtra("file");
                    File targetFile = new File(sFile);
                    FileItem fileItem = new FileItem(targetFile);
                    fileItem.selected = true;
                    fileSender.send(fileItem, true, false);
                    // 发送通知
                    Message msg = Message.obtain();
                    msg.what = 213;
                    msg.obj = fileItem.data;
                    APP.sendMessage(msg);

                    // Bookkeeping uses the clientFileName extra, while the view receives the
                    // separate fileName extra, so the two names may differ.
                    String device = intent.getStringExtra("device");
                    String fileName = intent.getStringExtra("clientFileName");
                    removeFile(device, fileName);
                    getView().L((intent.getStringExtra("fileName"))); //显示
                } break;
                case "ACTION_WIFI_RECEIVE_FILELIST": {
                    String device = intent.getStringExtra("device");
                    ArrayList<String> fileList = intent.getStringArrayListExtra("list");
                    updateDeviceFiles(device, fileList);
                } break;
                case "ACTION_WIFI_CLIENT_EXIT": { // 接收端不会触发
                    String device = intent.getStringExtra("device");
                    deviceFiles.remove(device);
                } break;
            }
        }
    };

    private void removeFile(String deviceName, String fileName) {
        ArrayList<String> list = deviceFiles.get(deviceName);
        if (list != null) {
            // Only the first equal entry is removed: with [a, a], receiving a leaves [a] and the
            // device stays pending.
            list.remove(fileName);
            if (list.size() == 0) {
                deviceFiles.remove(deviceName);
            }
        }
    }

    private void updateDeviceFiles(String deviceName, ArrayList<String> fileList) {
        // A null or empty list clears the device, so hasNoFiles no longer counts it; otherwise the
        // new list replaces the old one wholesale.
        if (fileList == null || fileList.isEmpty()) {
            deviceFiles.remove(deviceName);
        } else {
            deviceFiles.put(deviceName, fileList);
        }
    }

    /**
     * Sums list sizes over all devices: {A: [x, y], B: [z]} gives 3 and returns false; an empty
     * map returns true.
     */
    public boolean hasNoFiles() {
        int count = 0;
        for (ArrayList<String> val : deviceFiles.values()) {
            count += val.size();
        }
        return count == 0;
    }
}
