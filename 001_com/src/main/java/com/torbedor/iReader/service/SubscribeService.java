/*
 * Configures AudioNotificationServiceBase for subscription audio. The notification's intent
 * targets SubscribeDetailActivity, the show, update and clear actions use subscribe-specific
 * strings, and the service flag is 1.
 */
package com.torbedor.iReader.service;

import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;

public class SubscribeService extends AudioNotificationServiceBase {

    /**
     * Returned by getServiceFlag; VoiceService uses 2.
     */
    public static final int SERVICE_FLAG = 1;

    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";

    @Override
    public Class getIntentComponentClass() {
        return SubscribeDetailActivity.class;
    }


    @Override
    public String getActionStartForeground() {
        // No start-foreground action is supplied, and getActionStopForeground likewise returns
        // null, whereas VoiceService supplies both.
        return null;
    }

    @Override
    public String getActionStopForeground() {
        return null;
    }

    @Override
    public String getActionClearNotification() {
        return ACTION_CLEAR_NOTIFICATION;
    }

    @Override
    public String getActionShowNotification() {
        return ACTION_SHOW_NOTIFICATION;
    }

    @Override
    public String getActionUpdateNotification() {
        return ACTION_UPDATE_NOTIFICATION;
    }

    @Override
    public String getNotificationExit() {
        // The exit and play strings carry a subscribe segment, so they differ from VoiceService's
        // voice strings.
        return "com.torbedor.iReader.subscribe.media.exit";
    }

    @Override
    public String getNotificationPlay() {
        return "com.torbedor.iReader.subscribe.media.play";
    }

    @Override
    public int getServiceFlag() {
        return SERVICE_FLAG;
    }
}
