/*
 * Tracks, for the activity that receives books over Wi-Fi, which files each connected sender
 * device still offers, and imports files as they arrive. onCreate registers a receiver for the
 * file-received, file-list and client-exit broadcasts, and onDestroy unregisters it. A file-list
 * broadcast replaces a device's entry. A received file is imported, announced by an app message,
 * and taken off its device's list. An exiting client's entry is dropped. hasNoPendingFiles sums
 * the lists so the activity can tell whether any device still has files waiting.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.activity.WifiSendActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.BookFile;
import app.core.LocalBookImporter;

public class WifiSendPresenter extends BasePresenter<WifiSendActivity> {

    // key为设备名，value为该设备的文件名列表
    private HashMap<String, ArrayList<String>> deviceFileLists = new HashMap<>();

    public WifiSendPresenter(WifiSendActivity activity) {
        super(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_WIFI_RECEIVE_FILE");
        intentFilter.addAction("ACTION_WIFI_RECEIVE_FILELIST");
        intentFilter.addAction("ACTION_WIFI_CLIENT_EXIT");
        ActionManager.registerBroadcastReceiver(actionReceiver, intentFilter);
    }

    public void onDestroy() {
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    /**
     * 判断所有设备的文件列表是否都为空
     */
    public boolean hasNoPendingFiles() {
        // Sums the list sizes over all devices. An empty map gives 0 and so true. Example: lists
        // of 2 and 3 files give 5, so the result is false.
        int fileNumber = 0;
        for (ArrayList<String> value : deviceFileLists.values()) {
            fileNumber += value.size();
        }
        return fileNumber == 0;
    }

    /**
     * 移除客户端仍可选导入的文件
     */
    private void removeFileFromDevice(String deviceName, String fileName) {
        // An unknown device is ignored. ArrayList.remove deletes only the first equal name, and a
        // name that is not in the list leaves it unchanged.
        ArrayList<String> fileList = deviceFileLists.get(deviceName);
        if (fileList == null) {
            return;
        }

        fileList.remove(fileName);
        if (fileList.size() == 0) {
            deviceFileLists.remove(deviceName);
        }
    }

    /**
     * 更新设备文件列表，列表为空时移除该设备
     *
     * @param deviceName
     * @param fileList
     */
    private void putDeviceFileList(String deviceName, ArrayList<String> fileList) {
        // A null or empty list removes the device instead of storing it, which keeps the
        // no-empty-list rule; a non-empty list replaces any earlier one whole.
        if (fileList == null || fileList.isEmpty()) {
            deviceFileLists.remove(deviceName);
            return;
        }

        // The list from the intent is stored by reference, and removeFileFromDevice later changes
        // that same object in place.
        deviceFileLists.put(deviceName, fileList);
    }

    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final WifiSendActivity view = getView();
            // Broadcasts that arrive while no activity is attached are dropped, file lists
            // included, so they never reach the map.
            if (view == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "ACTION_WIFI_CLIENT_EXIT": { // 客户端退出
                    String name = intent.getStringExtra("device");
                    deviceFileLists.remove(name);
                    break;
                }
                case "ACTION_WIFI_RECEIVE_FILE": {
                    // Each received file is imported as a checked BookFile. The app is then sent a
                    // message whose what is 213 and whose obj is the book name.
                    LocalBookImporter importer = new LocalBookImporter();
                    String filePath = intent.getStringExtra("file");
                    BookFile bookFile = new BookFile(new File(filePath));
                    bookFile.checked = true;
                    importer.importBook(bookFile, true, false);

                    Message msg = Message.obtain();
                    msg.what = 213;
                    msg.obj = bookFile.name;
                    APP.sendMessage(msg);

                    String deviceName = intent.getStringExtra("device");
                    String clientFileName = intent.getStringExtra("clientFileName");
                    // The device's list is keyed by the client-side file name, while the activity
                    // is given the separate fileName extra.
                    removeFileFromDevice(deviceName, clientFileName);  // 客户端确定导入的文件，不再可选导入

                    String fileName = intent.getStringExtra("fileName");
                    view.onFileReceived(fileName);
                    break;
                }
                case "ACTION_WIFI_RECEIVE_FILELIST": {
                    String deviceName = intent.getStringExtra("device");
                    ArrayList<String> fileList = intent.getStringArrayListExtra("list");
                    putDeviceFileList(deviceName, fileList);
                    break;
                }
                default:
                    break;
            }
        }
    };
}
