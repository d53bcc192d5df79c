/*
 * A static facade over one shared ActionObservable, giving the app an in-process broadcast bus
 * keyed by the action strings declared here. Senders build an Intent with one of these actions.
 * Receivers register with an IntentFilter that lists them. sendBroadcast reaches every live
 * receiver whose filter has the action. sendOrderedBroadcast delivers by filter priority and
 * reports whether a receiver stopped it.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;

public class ActionManager {
    /**
     * Action strings are matched by exact string equality through IntentFilter.hasAction, so the
     * sender and the receiver's filter must use the same constant.
     */
    public static final String ACTION_BATCH_DOWNLOAD_ADD_BOOKSHELFT = "action_batch_download_add_bookshelf";
    public static final String ACTION_BATCH_DOWNLOAD_ASSET = "action_batch_download_query_asset";
    public static final String ACTION_BATCH_DOWNLOAD_CHECK = "action_batch_download_check";
    public static final String ACTION_CARTOON_CHECK = "action_cartoon_check";
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    public static final String ACTION_DEL_IDEA = "action_delete_idea";
    public static final String ACTION_PLUGIN_DOWNLOAD = "action_plugin_download";
    public static final String ACTION_PLUGIN_INFO = "action_plugin_info";
    public static final String ACTION_PLUGIN_INSTALL = "action_plugin_install";
    public static final String ACTION_WIFI_CLIENT_EXIT = "ACTION_WIFI_CLIENT_EXIT";
    public static final String ACTION_WIFI_RECEIVE_FILE = "ACTION_WIFI_RECEIVE_FILE";
    public static final String ACTION_WIFI_RECEIVE_FILELIST = "ACTION_WIFI_RECEIVE_FILELIST";
    public static final String ACTION_WIFI_SENDING = "ACTION_WIFI_SENDING";
    public static final String ACTION_WIFI_SENDING_DATACHANGED = "ACTION_WIFI_SENDING_DATACHANGED";
    public static final String ACTION_WIFI_SENDING_DUMPEPUB = "ACTION_WIFI_SENDING_DUMPEPUB";
    public static final String ACTION_WIFI_SENDING_LAST_FAIL = "ACTION_WIFI_SENDING_LAST_FAIL";
    public static final String ACTION_WIFI_SENDING_PROGRESS = "ACTION_WIFI_SENDING_PROGRESS";
    public static final String ACTION_WIFI_SENDING_STATUS = "ACTION_WIFI_SENDING_STATUS";
    public static final String ACTION_WIFI_SERVER_EXIT = "ACTION_WIFI_SERVER_EXIT";
    /**
     * The one instance behind every static method, so a registration made anywhere is seen by
     * every sender until it is unregistered or its receiver is garbage collected.
     */
    private static ActionObservable observable = new ActionObservable();

    /**
     * Throws IllegalArgumentException when either argument is null and IllegalStateException when
     * the receiver is already registered.
     */
    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver actionReceiver, IntentFilter intentFilter) {
        observable.registerBroadcastReceiver(actionReceiver, intentFilter);
    }

    public static void sendBroadcast(Intent intent) {
        observable.sendBroadcast(intent);
    }

    /**
     * Returns true only when a receiver aborted the broadcast; false also covers the case where no
     * receiver matched.
     */
    public static boolean sendOrderedBroadcast(Intent intent) {
        return observable.sendOrderedBroadcast(intent);
    }

    /**
     * Removes every registration, including those made by other components.
     */
    public static void unregisterAll() {
        observable.unregisterAll();
    }

    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver actionReceiver) {
        observable.unregisterBroadcastReceiver(actionReceiver);
    }
}
