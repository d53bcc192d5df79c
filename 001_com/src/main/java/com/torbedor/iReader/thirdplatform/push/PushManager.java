/*
 * Turns incoming push messages into Android notifications, toasts, message-count broadcasts, shelf
 * downloads and network diagnostics, and registers this device's push ids with the server.
 * showPushNotification is the main entry point: it applies the settings and network filters,
 * builds a launch intent from actionType and passes the message id through PushIdFilter. It then
 * hands off to showNotificationByStyle, which picks a simple, text-template, small-picture or
 * big-picture layout, fetching images through PushImageLoader and falling back to simpler layouts
 * when images or popup items are missing. Shelf-update pushes are staged in pendingBookUpdates and
 * consumed once by a renderer, which merges them with earlier text kept in SPHelperTemp under the
 * fixed notification id -1000. A single lazily created instance holds the NotificationManager and
 * this shared state.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.message.MessageDialogHelper;
import com.torbedor.iReader.networkDiagnose.errorUpload.NetworkErrorUploader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushPopupInfo.PopupItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.monitor.MonitorUploadManager;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.nocket.core.NocketClient;
import com.torbedor.nocket.service.NocketService;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.NocketContext;
import app.core.HttpEventListener;
import app.core.NetworkUtil;
import app.core.NocketPushAgent;
import app.core.NotificationChannels;
import app.core.PreferenceStore;
import app.core.PushBookItem;
import app.core.PushBookshelfGroup;
import app.core.PushConfig;
import app.core.PushHelper;
import app.core.PushIdFilter;
import app.core.PushMessage;
import app.core.SubscribeInfo;

/**
 * 此类专门处理push消息的管理和对应事件处理
 */
public class PushManager {
    /**
     * Obtained once in the constructor from the application context; every notify and cancel call
     * in this class goes through it.
     */
    public NotificationManager notificationManager;
    /**
     * Lazily created single instance; getInstance checks it twice, the second time under the class
     * lock.
     */
    public static PushManager instance;
    /**
     * Shared request-code source for activity PendingIntents. It starts at a random non-negative
     * value and each use increments it, so each notification's intent gets a distinct
     * PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier one.
     * Wrapping past Integer.MAX_VALUE just gives negative codes, which are still valid.
     */
    private static int requestCodeCounter = new Random().nextInt(Integer.MAX_VALUE);
    /**
     * Holds the in-flight push-id request so that a repeated getUUIDFromServer call can cancel the
     * previous one before starting another.
     */
    private CacheHttpClient netRequest;
    /**
     * Subscription list, replaced as a whole by loadSubscribeInfo.
     */
    private ArrayList<SubscribeInfo> subscribeInfo;
    /**
     * Unsubscription list, replaced as a whole together with subscribeInfo in loadSubscribeInfo.
     */
    private ArrayList<String> unsubscribeInfo;
    /**
     * Maps a push id to the shelf books from a book-update push that are still in the local
     * database. showNotificationByStyle writes an entry and the renderer removes it, so each entry
     * is used once. The map stays null until the first book-update push arrives.
     */
    private Map<String, ArrayList<PushBookItem>> pendingBookUpdates;// 书架更新通知中的书籍
    /**
     * Group type of the shelf push being handled. Every showNotificationByStyle call resets it to
     * -1, and the value 3 marks a book-update push. showSimpleNotification reads it, so it must be
     * set on the same path before that call.
     */
    private int currentStyle = -1;
    /**
     * Set from onSetAliasResult and cleared by getUUIDFromServer on any HTTP event other than 5.
     */
    private boolean aliasSetResult = false;

    /**
     * Private, so getInstance is the only way to create the object.
     */
    private PushManager() {
        notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The first call, on any thread, creates the instance. Later calls return the same object
     * without taking the lock.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /** Fetches this device's push id from the server (the shelf calls it once it is shown). */
    public void syncState() {
        getUUIDFromServer();
    }

    /**
     * Sends a GET for the push id and stores the "body" of the JSON reply through
     * PushHelper.saveYunbaCid only when "code" is 0 and the body is not empty. For example,
     * {"code":0,"body":"abc"} stores "abc", while code 1 or an empty body leaves the stored value
     * unchanged.
     */
    private void getUUIDFromServer() {
        // Cancelling the earlier request means only the newest reply can reach the listener.
        if (netRequest != null) {
            netRequest.cancel();
            netRequest = null;
        }

        netRequest = new CacheHttpClient();
        netRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpRequest, int event, Object data) {
                switch (event) {
                    // Event 5 carries the reply text as a String. Parse failures are logged and
                    // leave the stored id untouched.
                    case 5:
                        try {
                            String responseData = (String) data;
                            if (!TextUtils.isEmpty(responseData)) {
                                JSONObject json = new JSONObject(responseData);
                                int code = json.optInt("code");
                                String uuid = json.optString("body");
                                if (code == 0 && !TextUtils.isEmpty(uuid)) {
                                    PushHelper.saveYunbaCid(uuid);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                    default:
                        // Every event other than 5 resets the alias flag.
                        aliasSetResult = false;
                        break;

                }
            }
        });
        // The common query parameters are appended to the push-id URL before the GET.
        String url = URL.appendURLParam(URL.URL_UUID_YUNBA);
        netRequest.get2(url);

    }

    /**
     * 弹窗的点击按钮 事件 intent
     */
    private PendingIntent buildPushPendingIntent(Context context, PushMessage pushMessage, String link,
                                                 String pushType) {
        // Whatever the message's own actionType, a button tap always carries action "2" with data
        // {"url": link}. The pushType argument is stored under "bid" and tells the buttons apart,
        // for example "push_button_02" for the left big-picture button. A null link is dropped by
        // JSONObject.put, leaving data as "{}".
        int actionType = 2;
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("action", String.valueOf(actionType));
        JSONObject json = new JSONObject();
        try {
            json.put("url", link);
        } catch (JSONException e) {
            LOG.e(e);
        }
        bundle.putString("data", json.toString());
        bundle.putString("pushId", pushMessage.id);
        bundle.putString("pushExtral", pushMessage.extra);
        bundle.putString("pushType", "anis");
        bundle.putBoolean("fromPush", true);
        bundle.putString("bid", pushType);

        intent.putExtras(bundle);
        // Every push intent shares this data URI, so only the distinct request code keeps one
        // button's PendingIntent apart from another's.
        intent.setData(Uri.parse("three://push/getui"));
        int requestCode = requestCodeCounter++;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * 从服务器拉取推送数据并显示
     */
    private void fetchSafeDataFromServer(final Context context, final PushMessage pushMessage) {
        // Used for actionType 6. It reads a URL from the message data and returns at once if there
        // is none. On event 5 it parses the reply into a new PushMessage and passes it to
        // showPushNotification, which applies every filter again; a reply that is itself
        // actionType 6 schedules another delayed fetch. Unparseable replies are dropped.
        final String url = PushHelper.getUrlFromJsonQuiet(pushMessage.data);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int event, Object obj) {
                switch (event) {
                    case 0:
                        LOG.E("dalongTest", "error: getSafeData2Server");
                        break;
                    case 5:
                        String json = (String) obj;
                        PushMessage pushMsg = PushHelper.parsePushMessage(json, null, false);
                        // 解析错误 无须处理
                        if (pushMsg == null) {
                            return;
                        }
                        showPushNotification(context, pushMsg);
                        break;
                    default:
                        break;
                }
            }
        });
        request.get2(URL.appendURLParam(url));
    }

    /**
     * 读取云巴订阅信息
     */
    private void loadSubscribeInfo() {
        // Both lists are reloaded from PushHelper together, replacing any earlier contents.
        subscribeInfo = PushHelper.getYunbaSubscribeInfo();
        unsubscribeInfo = PushHelper.getYunbaUnSubscribeInfo();
    }

    /**
     * 根据弹窗类型显示通知
     */
    private void showNotificationByStyle(final Context context, final PushMessage pushMsg, final Intent intent) {
        // Resetting currentStyle first stops a previous book-update push from steering this one
        // into the shelf branch of showSimpleNotification.
        currentStyle = -1;
        int type;
        int id;
        // 解析错误 不显示
        try {
            // Any failure here ends the call with no notification: a null popup, or a non-numeric
            // popup type, message id or actionType. The catch below covers all of these cases.
            type = Integer.valueOf(pushMsg.popup.type);
            id = Integer.valueOf(pushMsg.id);

            // 书架类推送
            if ((Integer.valueOf(pushMsg.actionType).intValue() == 3)) {
                // Only actionType 3 messages are read as shelf commands. A group type of 3 marks a
                // book-update push.
                PushBookshelfGroup group = BookshelfIntentRouter.parseShelfCommand(pushMsg.data);
                if (group != null) {
                    currentStyle = Integer.valueOf(group.type);
                    if (currentStyle == 3) {
                        ArrayList<PushBookItem> updateBooks = group.books;
                        if (pendingBookUpdates == null) {
                            pendingBookUpdates = new HashMap<String, ArrayList<PushBookItem>>();
                        }
                        // 排除已删除的书籍
                        if (updateBooks != null && updateBooks.size() > 0) {
                            ArrayList<PushBookItem> booksInShelf = new ArrayList<PushBookItem>();
                            for (PushBookItem book : updateBooks) {
                                if (DBAdapter.getInstance().queryBookID(book.bookId) != null) {
                                    booksInShelf.add(book);
                                }
                            }
                            if (booksInShelf.size() == 0) {
                                return;
                            }
                            pendingBookUpdates.put(pushMsg.id, booksInShelf);
                        } else {
                            // An update with no book list still stores an empty entry. The
                            // renderer returns on an empty list, so nothing is shown for it
                            // either.
                            pendingBookUpdates.put(pushMsg.id, new ArrayList<PushBookItem>());
                        }
                    }
                }
            }
        } catch (Exception e) {
            return;
        }

        // Popup type 4 and unknown types give a plain system notification. Type 5 uses the custom
        // templates of showPushByStyle, first fetching pushMsg.imageUrl as the icon when one is
        // set.
        switch (type) {
            case 4:
                LOG.E("dalongTest", "PushItem.STYLE_ONE");
                showSimpleNotification(context, pushMsg, intent, id);
                break;
            case 5:
                LOG.E("dalongTest", "PushItem.STYLE_TWO");
                if (TextUtils.isEmpty(pushMsg.imageUrl)) {
                    showPushByStyle(context, pushMsg, intent, null);
                } else {
                    HashSet<String> imageUrls = new HashSet<String>();
                    imageUrls.add(pushMsg.imageUrl);
                    // The loaded map goes from URL to local file path. A null map means the icon
                    // could not be fetched, so the template is shown without it. Decode errors are
                    // logged and nothing is shown.
                    PushImageLoader.loadImages(context, new PushImageLoader.LoadCallback() {
                        @Override
                        public void onLoaded(Map<String, String> imagePaths) {
                            try {
                                if (imagePaths == null) {
                                    showPushByStyle(context, pushMsg, intent, null);
                                } else {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    Bitmap bitmap = BitmapUtil.decodeBitmapFromPath(
                                            imagePaths.get(pushMsg.imageUrl),
                                            options);
                                    showPushByStyle(context, pushMsg, intent, bitmap);

                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                    }, imageUrls);
                }
                break;

            default:
                LOG.E("dalongTest", "default");
                showSimpleNotification(context, pushMsg, intent, id);
                break;
        }

    }

    /**
     * 大图样式通知
     */
    private void buildBigPicNotification(Context context, PushMessage pushMessage, String bigPicPath,
                                         String smallPicPath, Intent intent, Bitmap iconBitmap) {
        // Builds an expanded big-picture view from popup item 0 and a collapsed view from item 1,
        // then shows both under the numeric message id. If there is no item 0, the device is older
        // than Jelly Bean, or the big picture cannot be decoded, it falls back to
        // showSmallPicNotification.
        if (context == null || pushMessage == null || intent == null) {
            return;
        }
        int id;
        try {
            // A non-numeric message id cannot be a notification id, so nothing is shown.
            id = Integer.valueOf(pushMessage.id);
        } catch (NumberFormatException e) {
            return;
        }
        String title = pushMessage.title;
        String content = pushMessage.content;

        PopupItem itemBig = null;
        PopupItem itemSmall = null;
        // Item 0 describes the expanded big picture and item 1 the collapsed small picture. A list
        // with a single item leaves itemSmall null.
        if (pushMessage.popup != null && pushMessage.popup.items != null && pushMessage.popup.items.size() > 0) {
            itemBig = pushMessage.popup.items.get(0);
        }
        if (pushMessage.popup != null && pushMessage.popup.items != null && pushMessage.popup.items.size() > 1) {
            itemSmall = pushMessage.popup.items.get(1);
        }

        if (itemBig != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bitmap bigPic, smallPic;
            BitmapFactory.Options options = new BitmapFactory.Options();
            bigPic = BitmapUtil.decodeBitmapFromPath(bigPicPath, options);
            smallPic = BitmapUtil.decodeBitmapFromPath(smallPicPath, options);
            // With no usable big picture there is nothing to expand, so the collapsed-only
            // small-picture form is used.
            if (BitmapUtil.isBitmapInvalid(bigPic)) {
                showSmallPicNotification(context, pushMessage, itemSmall, smallPicPath, intent, iconBitmap);
                return;
            }
            RemoteViews viewBigPic = new RemoteViews(context.getPackageName(), R.layout.push_style_bigpic);
            viewBigPic.setImageViewBitmap(R.id.iv_bigpic_bg, bigPic);
            // Each button appears only when it has label text. Either button makes the shared
            // button row visible.
            if (!TextUtils.isEmpty(itemBig.leftButtonText)) {
                viewBigPic.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
                viewBigPic.setInt(R.id.tv_action_left, "setVisibility", View.VISIBLE);
                String link = itemBig.leftButtonLink;
                PendingIntent pi = buildPushPendingIntent(context, pushMessage, link, "push_button_02");
                viewBigPic.setTextViewText(R.id.tv_action_left, itemBig.leftButtonText);
                viewBigPic.setOnClickPendingIntent(R.id.tv_action_left, pi);
            }
            if (!TextUtils.isEmpty(itemBig.rightButtonText)) {
                viewBigPic.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
                viewBigPic.setInt(R.id.tv_action_right, "setVisibility", View.VISIBLE);
                viewBigPic.setTextViewText(R.id.tv_action_right, itemBig.rightButtonText);
                String link = itemBig.rightButtonLink;
                PendingIntent pi = buildPushPendingIntent(context, pushMessage, link, "push_button_03");
                viewBigPic.setOnClickPendingIntent(R.id.tv_action_right, pi);
            }
            RemoteViews view = null;
            if (itemSmall != null) {
                // An item of type 3 with a decodable small picture gets the layout with an action
                // button. A type-3 item without a picture falls through to the plain small-picture
                // layout, as do all other item types.
                switch (itemSmall.type) {
                    // 显示按钮样式
                    case 3:
                        if (!BitmapUtil.isBitmapInvalid(smallPic)) {
                            view = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                            view.setTextViewText(R.id.btn_action, itemSmall.rightButtonText);
                            String link = itemSmall.rightButtonLink;
                            PendingIntent pi = buildPushPendingIntent(context, pushMessage, link, "push_button_01");
                            view.setOnClickPendingIntent(R.id.btn_action, pi);
                            break;
                        }
                        // 显示备用样式
                    default:
                        view = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                        view.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
                        break;
                }
            } else {
                view = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                view.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
            }
            // popup cannot be null here, because itemBig was taken from its item list. Custom
            // colours are applied only when hasAllColors reports a full set.
            if (pushMessage.popup.hasAllColors()) {
                try {
                    view.setTextColor(R.id.tv_title, pushMessage.popup.getTitleColor());
                    view.setTextColor(R.id.tv_content, pushMessage.popup.getContentColor());
                    // 自定义背景和图片同时存在时 只显示图片
                    if (BitmapUtil.isBitmapInvalid(smallPic)) {
                        view.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushMessage.popup.getBackgroundColor());
                    }
                    view.setTextColor(R.id.tv_time, pushMessage.popup.getContentColor());
                    view.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
            if (!BitmapUtil.isBitmapInvalid(smallPic)) {
                view.setImageViewBitmap(R.id.iv_smallpic_bg, smallPic);
            }
            view.setTextViewText(R.id.tv_title, title);
            view.setTextViewText(R.id.tv_content, content);
            // Falls back to the app's launcher icon when no valid icon bitmap was loaded.
            if (!BitmapUtil.isBitmapInvalid(iconBitmap)) {
                view.setImageViewBitmap(R.id.iv_icon, iconBitmap);
            } else {
                view.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
            }

            Notification notification = null;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // The tap target of the notification body is the launch intent built by
            // showPushNotification, with a fresh request code.
            int requestCode = requestCodeCounter++;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setChannelId(NotificationChannels.getChannelId(1));

            notification = builder.build();
            // Setting contentView after build replaces the builder's default collapsed layout with
            // the custom one.
            notification.contentView = view;
            try {
                // The expanded view is written into Notification's bigContentView field by
                // reflection. If that fails, the small-picture notification is shown instead, so
                // the user still gets one notification.
                Field bigContentView = Notification.class.getDeclaredField("bigContentView");
                bigContentView.setAccessible(true);
                bigContentView.set(notification, viewBigPic);
            } catch (Exception e) {
                showSmallPicNotification(context, pushMessage, itemSmall, smallPicPath, intent, iconBitmap);
                return;
            }
            // Sound is added only when PushHelper allows push sound at the current time. Otherwise
            // the notification posts silently.
            if (PushHelper.isPushTimeAllowed()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (!BitmapUtil.isBitmapInvalid(bigPic)) {
                notificationManager.notify(id, notification);
            } else {
                showSmallPicNotification(context, pushMessage, itemSmall, smallPicPath, intent, iconBitmap);
            }
        } else {
            showSmallPicNotification(context, pushMessage, itemSmall, smallPicPath, intent, iconBitmap);
        }
    }

    /**
     * 普通样式通知
     */
    private void showStyleOneNotification(Context context, PushMessage pushMessage, Intent intent, Bitmap iconBitmap) {
        // Renders the push_style_one custom layout. A message whose id is not numeric shows
        // nothing.
        int id;
        try {
            id = Integer.valueOf(pushMessage.id);
        } catch (Exception e1) {
            return;
        }

        int requestCode = requestCodeCounter++;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String title = pushMessage.title;
        String content = pushMessage.content;
        // For a book-update push, this consumes the staged book list and merges it with the stored
        // text. It then posts under the fixed id -1000, so successive updates replace one
        // notification instead of piling up. Example: stored "A已更新至10" with count 1, plus new book
        // B at "5", gives content "B已更新至5,A已更新至10" and title "2本书有更新".
        if (pendingBookUpdates != null && pendingBookUpdates.containsKey(pushMessage.id)) {
            ArrayList<PushBookItem> bookUpdates = pendingBookUpdates.remove(pushMessage.id);
            if (bookUpdates == null || bookUpdates.size() == 0) {
                return;
            }
            // 添加侧滑删除
            Intent delIntent = new Intent();
            delIntent.setAction("com.torbedor.iReader.push.remove");
            // Request code 0 and a fixed action mean every book-update notification shares the
            // same delete broadcast.
            PendingIntent pedIntent = PendingIntent.getBroadcast(context, 0, delIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(pedIntent);
            // 加上以前的
            String oldContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
            StringBuilder builder1 = new StringBuilder();
            for (PushBookItem up : bookUpdates) {
                builder1.append(up.name + "已更新至");
                builder1.append(up.updateInfo);
                builder1.append(",");
            }
            // 删除后面的","
            if (builder1.length() > 0) {
                builder1.deleteCharAt(builder1.length() - 1);
            }
            // When the stored text is empty, the count restarts at this batch size and ignores any
            // stored number.
            if (!TextUtils.isEmpty(oldContent)) {
                content = builder1.toString() + "," + oldContent;
                oldNum = oldNum + bookUpdates.size();
                title = oldNum + "本书有更新";
                LOG.E("dalongTest", "content:" + content);
                LOG.E("dalongTest", "oldNum:" + oldNum);
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            } else {
                content = builder1.toString();
                oldNum = bookUpdates.size();
                title = oldNum + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            }
            // 把所有的提示都放一块去
            id = -1000;
        }
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
        view.setTextViewText(R.id.tvTitlePush, title);
        view.setTextViewText(R.id.tvContentPush, content);
        view.setTextViewText(R.id.tvTimePush, PushHelper.formatTime(System.currentTimeMillis()));
        // Only null is checked here. The picture templates also check validity through BitmapUtil.
        if (iconBitmap != null) {
            view.setImageViewBitmap(R.id.ivIcon, iconBitmap);
        } else {
            // 错误用APP icon
            view.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
        }

        // The custom view supplies what the user sees. Title, content and ticker are also set on
        // the builder, and DEFAULT_SOUND is used only within the allowed push time.
        Notification notification = builder.setSmallIcon(Util.getNotificationIconId())
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setTicker(title)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(PushHelper.isPushTimeAllowed() ? Notification.DEFAULT_SOUND : 0)
                .setContent(view)
                .setChannelId(NotificationChannels.getChannelId(1)).build();
        notificationManager.notify(id, notification);
    }

    /**
     * 小图样式通知
     */
    private void showSmallPicNotification(Context context, PushMessage pushMessage, PopupItem item, String filePath,
                                          Intent intent, Bitmap iconBitmap) {
        // Shows the collapsed small-picture template for one popup item. Without an item or a
        // decodable picture at filePath, it falls back to showStyleOneNotification.
        if (context == null || pushMessage == null || intent == null) {
            return;
        }
        int id;
        try {
            id = Integer.valueOf(pushMessage.id);
        } catch (NumberFormatException e) {
            return;
        }
        String title = pushMessage.title;
        String content = pushMessage.content;

        Bitmap smallPic;
        BitmapFactory.Options options = new BitmapFactory.Options();
        smallPic = BitmapUtil.decodeBitmapFromPath(filePath, options);
        // 无可用图片时显示普通样式
        if (item == null || BitmapUtil.isBitmapInvalid(smallPic)) {
            showStyleOneNotification(context, pushMessage, intent, iconBitmap);
            return;
        }
        RemoteViews view = null;
        switch (item.type) {
            // 显示按钮样式
            case 3:
                // Type 3 adds an action button wired through buildPushPendingIntent with the label
                // "push_button_01". Type 1 shows a timestamp instead. Any other item type falls
                // back to style one.
                view = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                view.setTextViewText(R.id.btn_action, item.rightButtonText);
                String link = item.rightButtonLink;
                PendingIntent pi = buildPushPendingIntent(context, pushMessage, link, "push_button_01");
                view.setOnClickPendingIntent(R.id.btn_action, pi);
                break;
            case 1:
                view = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                view.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
                break;
            default:
                // 其他类型显示普通样式
                showStyleOneNotification(context, pushMessage, intent, iconBitmap);
                return;
        }
        // Callers take item from popup's list, so popup is not null here.
        if (pushMessage.popup.hasAllColors()) {
            try {
                view.setTextColor(R.id.tv_title, pushMessage.popup.getTitleColor());
                view.setTextColor(R.id.tv_content, pushMessage.popup.getContentColor());
                // 自定义背景和图片同时存在时 只显示图片
                if (BitmapUtil.isBitmapInvalid(smallPic)) {
                    view.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushMessage.popup.getBackgroundColor());
                }
                view.setTextColor(R.id.tv_time, pushMessage.popup.getContentColor());
                view.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        // smallPic was checked as valid above, so the picture is always set on this layout.
        view.setImageViewBitmap(R.id.iv_smallpic_bg, smallPic);
        view.setTextViewText(R.id.tv_title, title);
        view.setTextViewText(R.id.tv_content, content);
        if (!BitmapUtil.isBitmapInvalid(iconBitmap)) {
            view.setImageViewBitmap(R.id.iv_icon, iconBitmap);
        } else {
            view.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        }

        Notification notification = null;
        // Unlike the other templates, no ticker or when-time is set here; the timestamp comes from
        // the custom view.
        int requestCode = requestCodeCounter++;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContent(view)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(Util.getNotificationIconId())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setChannelId(NotificationChannels.getChannelId(1));
        notification = builder.build();
        if (PushHelper.isPushTimeAllowed()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notificationManager.notify(id, notification);
    }

    /**
     * 根据类型显示
     */
    private void showPushByStyle(final Context context, final PushMessage pushMessage, final Intent intent,
                                 final Bitmap iconBitmap) {
        // Without popup items, it shows the plain style-one template.
        PushPopupInfo popup = pushMessage.popup;
        if (popup == null || popup.items == null || popup.items.size() <= 0) {
            showStyleOneNotification(context, pushMessage, intent, iconBitmap);
            return;
        }
        // 按钮样式只显示第一个的模板
        final PopupItem item = pushMessage.popup.items.get(0);
        switch (item.type) {
            case 0:
                showStyleOneNotification(context, pushMessage, intent, iconBitmap);
                break;
            case 1:
            case 3:
                String url = item.imageUrl;
                HashSet<String> imageUrls = new HashSet<String>();
                imageUrls.add(url);
                PushImageLoader.loadImages(context, new PushImageLoader.LoadCallback() {
                    @Override
                    public void onLoaded(Map<String, String> imagePaths) {
                        // A null path map means the images could not be prepared, so the text-only
                        // template is used. The same fallback applies if rendering throws.
                        if (imagePaths == null) {
                            showStyleOneNotification(context, pushMessage, intent, iconBitmap);
                            return;
                        }
                        try {
                            showSmallPicNotification(context, pushMessage, item, imagePaths.get(item.imageUrl),
                                    intent, iconBitmap);
                        } catch (Exception e) {
                            LOG.e(e);
                            showStyleOneNotification(context, pushMessage, intent, iconBitmap);
                        }
                    }
                }, imageUrls);
                break;
            case 2:
            case 4:
                PopupItem itemBig = item;
                PopupItem itemSmall = null;
                if (pushMessage.popup.items.size() > 1) {
                    itemSmall = pushMessage.popup.items.get(1);
                }
                url = itemBig.imageUrl;
                // When there is only one item, url2 is null and is still added to the set, so the
                // loader receives it alongside the big-picture URL.
                String url2 = itemSmall == null ? null : itemSmall.imageUrl;
                // Final copies of the two URLs, so the callback can look up their local paths once
                // loading finishes.
                final String url1temp = url;
                final String url2temp = url2;
                imageUrls = new HashSet<String>();
                imageUrls.add(url);
                imageUrls.add(url2);
                PushImageLoader.loadImages(context, new PushImageLoader.LoadCallback() {
                    @Override
                    public void onLoaded(Map<String, String> imagePaths) {
                        if (imagePaths == null) {
                            showStyleOneNotification(context, pushMessage, intent, iconBitmap);
                            return;
                        }
                        try {
                            buildBigPicNotification(context, pushMessage, imagePaths.get(url1temp),
                                    imagePaths.get(url2temp), intent, iconBitmap);
                        } catch (Exception e) {
                            LOG.e(e);
                            showStyleOneNotification(context, pushMessage, intent, iconBitmap);
                        }
                    }
                }, imageUrls);
                break;
            default:
                break;
        }
    }

    /**
     * 上报请求的网络诊断信息
     */
    private void reportNetDiagnose(String id, boolean wantMtr, CacheHttpClient req, boolean ifUpload, String uploadUrl) {
        // Builds a JSON record from the request's host, encoded path and requestInfo fields under
        // the keys below. It adds local network details and, if asked, ping output and the upload
        // target, then uploads it tagged "ireader.client.force_test". A JSONException stops
        // filling but the partial record is still uploaded.
        JSONObject reqInfoJson = new JSONObject();

        try {
            reqInfoJson.put("id", id);
            reqInfoJson.put("protocol", req.requestInfo.message);
            reqInfoJson.put("host", req.host);
            reqInfoJson.put("path", req.encodedPath);
            reqInfoJson.put("connect_latency", req.requestInfo.endTime);
            reqInfoJson.put("tls_latency", req.requestInfo.durationMs);
            reqInfoJson.put("request_latency", req.requestInfo.minTime);
            reqInfoJson.put("response_latency", req.requestInfo.sumTime);
            reqInfoJson.put("total_latency", req.requestInfo.startTime);
            reqInfoJson.put("err_name", req.requestInfo.pluginId);
            reqInfoJson.put("err_detail", req.requestInfo.pageName);
            reqInfoJson.put("socket_reused", req.requestInfo.enabled);
            NetworkErrorUploader.getInstance().appendLocalNetInfo(reqInfoJson);
            if (wantMtr) {
                StringBuffer mtrRet = new StringBuffer();
                // Pings the address held in requestInfo.state, passing 1 as the second argument,
                // and collects the output text in mtrRet.
                NetworkUtil.ping(req.requestInfo.state, 1, mtrRet);
                reqInfoJson.put("ping", mtrRet.toString());
            }
            if (ifUpload) {
                reqInfoJson.put("uploaded_to", uploadUrl);
            }
        } catch (JSONException ex) {
            LOG.e(ex);
        }
        NetworkErrorUploader.getInstance().upload(reqInfoJson, "ireader.client.force_test");
    }

    //执行收藏夹书籍下载的action
    public void downloadBookshelfBooks(PushBookshelfGroup group) {
        // Downloads or registers every book of a shelf group. A null group or book list does
        // nothing.
        if (group == null || group.books == null) {
            return;
        }
        // The group's auto value sets the network rule. For example, auto 1 gives wifionly true;
        // auto 0 gives true only when the current net type is 3; any other value gives false.
        int networkRequirement = group.auto;
        // 网络类型3为wifi
        boolean wifionly = (networkRequirement == 1)
                || (networkRequirement == 0 && Device.getNetType() == 3);
        for (PushBookItem book : group.books) {
            // 不下载已存在书籍
            if (DBAdapter.getInstance().queryBook(book.getFileBookPath()) != null) {
                continue;
            }
            // 本地文件存在 不下载并直接插入到书架
            if (FILE.isExist(book.getFileBookPath())) {
                insertBookToShelf(book);
                continue;
            }
            // Metadata passed with the chapter download: no DRM authorisation, book version 0, and
            // the genre and order fields of the push entry.
            HashMap<String, Object> downloadInfo = new HashMap<String, Object>();
            downloadInfo.put("getDRMAuth", false);
            downloadInfo.put("bookVersion", 0);
            downloadInfo.put("resourceName", book.genreName);
            downloadInfo.put("resourceId", book.genreId);
            downloadInfo.put("resourceType", book.type);
            downloadInfo.put("resourceVersion", book.orderId);
            Ebk3DownloadManager.getInstance().downloadChapter(book.bookId, book.getFileBookPath(), 0, book.url,
                    wifionly, downloadInfo);
        }
        // Message 3004 is always sent to the app after the loop, even when every book was skipped.
        Message msg = Message.obtain();
        msg.what = 3004;
        APP.sendMessage(msg);
    }

    //插入书架
    public void insertBookToShelf(PushBookItem book) {
        // Builds a shelf record for a book file: the name is the file name without its extension,
        // it goes into the shelf's current class, and type is 9. Any exception is swallowed, so a
        // failed insert leaves no trace.
        if (book == null) {
            return;
        }
        try {
            BookItem bookItem = new BookItem();
            bookItem.mFile = book.getFileBookPath();
            bookItem.mName = FILE.getNameNoPostfix(bookItem.mFile);
            bookItem.mCoverPath = PATH.getCoverPathName(bookItem.mFile);
            bookItem.mBookID = book.bookId;
            bookItem.mDownStatus = 0;
            bookItem.mDownTotalSize = 0;
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            bookItem.mType = 9;
            DBAdapter.getInstance().insertBook(bookItem);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels one posted notification by id. Exceptions from the system service are logged rather
     * than thrown.
     */
    public void cancelNotification(int id) {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(id);
            }
        } catch (Exception ex) {
            LOG.e(ex);
        }
    }

    /**
     * type为0时显示通知
     */
    public void handleCommandPush(Context context, PushMessage push) {
        // Missing data does nothing. The "type" field is read with optInt, so absent or
        // non-numeric types count as 0 and are shown.
        if (push == null) {
            return;
        }
        String dataStr = push.data;
        if (TextUtils.isEmpty(dataStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(dataStr);
            int type = json.optInt("type");
            if (type == 0) {
                showPushNotification(context, push);
            }
        } catch (JSONException e) {
            LOG.E("PushManager", "PushManager:doAction2Push exception");
        }
    }

    /**
     * 根据type处理推送数据
     */
    public void dispatchPushAction(Context context, PushMessage push) {
        // The "data" object is required: getJSONObject throws when it is missing, and the catch
        // then skips every action. Types other than 1, 2, 3, 4 and 6 are ignored.
        if (push == null) {
            return;
        }
        String dataStr = push.data;
        if (TextUtils.isEmpty(dataStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(dataStr);
            int action = json.optInt("type");
            JSONObject data = json.getJSONObject("data");
            if (action == 1) { // 显示 Toast
                String desc = data.optString("desc");
                Activity curr = APP.getCurrActivity();
                boolean isStop = false;
                // A toast shows only when a current activity exists and is not stopped. An
                // activity that is neither an ActivityBase nor a WelcomeActivity counts as not
                // stopped.
                if (curr != null) {
                    if (curr instanceof ActivityBase) {
                        isStop = ((ActivityBase) curr).isStoped();
                    } else if (curr instanceof WelcomeActivity) {
                        isStop = ((WelcomeActivity) curr).isStopped();
                    }
                    if (!isStop)
                        APP.showToast(desc);
                }
            } else if (action == 2) { // 增加消息数量推送
                // Adds the pushed count to the stored total. For example, a stored 3 plus num 2
                // stores 5 and broadcasts 5; a total of 0 or less is stored but not broadcast.
                int num = data.optInt("num") + MsgCenterManager.getInstance().getMsgNum();
                MsgCenterManager.getInstance().setMsgNum(num);
                if (num > 0)
                    PushBroadcastReceiver.sendNumRequest(context, num);
            } else if (action == 3) { // 新增消息 & 增加消息数量 & 更新消息来源
                // source_type is read with getInt, so a missing value throws and ends processing.
                // Only 0 (count) and 1 (source pull) are handled.
                int source_type = data.getInt("source_type");
                if (source_type == 0) { // 仅更新数量
                    int num = data.optInt("num") + MsgCenterManager.getInstance().getMsgNum();
                    MsgCenterManager.getInstance().setMsgNum(num);
                    if (num > 0)
                        PushBroadcastReceiver.sendNumRequest(context, num);
                } else if (source_type == 1) { // 仅更新来源
                    String notifyUrl = null;
                    String moduleType = null;
                    JSONObject subject = data.optJSONObject("source");
                    if (subject != null) {
                        notifyUrl = subject.optString("notify_url");
                        moduleType = subject.optString("module_type");
                    }
                    PushBroadcastReceiver.sendPullRequest(context, notifyUrl, moduleType);
                }
            } else if (action == 4) { // 显示通知或保存消息提示
                String desc = data.optString("desc");
                String url = data.optString("url");
                // A notification is shown only when MessageDialogHelper.isNotificationShown is
                // true. Otherwise desc and url are saved for later.
                if (MessageDialogHelper.isNotificationShown())
                    showPushNotification(context, push);
                else
                    MessageDialogHelper.saveDialogInfo(desc, url);
            } else if (action == 6) { // 仅更新最新章节数量
                // Keeps the larger of the pushed and saved chapter counts under "bookKey" plus the
                // book id. For example, saved 12 and pushed 10 keeps 12. The notification is shown
                // only when the book is on the shelf.
                int bookID = data.optInt("book_id");
                int newChapterCount = data.optInt("chapterCount");
                BookItem mBook = DBAdapter.getInstance().queryBookID(bookID);// 从书架中查询书籍信息
                int savedChapterCount = PreferenceStore.getInstance().getInt("bookKey" + bookID, 0);
                PreferenceStore.getInstance().putInt("bookKey" + bookID, Math.max(newChapterCount, savedChapterCount));// 保存最新章节数量到本地
                if (mBook != null) {
                    showPushNotification(context, push);
                }
            }
        } catch (JSONException e) {
            LOG.E("PushManager", "PushManager:doAction8Push() exception");
        }
    }

    /**
     * Type 1 updates monitor uploading from bit 0 of monitor_flag; for example, flag 3 gives true
     * and flag 2 gives false. Type 2 downloads each listed URL into the cache directory and
     * reports diagnostics for it. JSON errors are silently ignored.
     */
    public void handleMonitorPush(Context context, PushMessage push) {
        if (push == null) {
            return;
        }
        String dataStr = push.data;
        if (TextUtils.isEmpty(dataStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(dataStr);
            int action = json.optInt("type");
            JSONObject data = json.getJSONObject("data");
            if (action == 1) {
                int flag = data.optInt("monitor_flag", 0);
                MonitorUploadManager.uploadInBackground((flag & 0x01) == 1);// 更新flag位
            } else if (action == 2) {
                final String pushId = data.optString("id");
                final boolean uploadBody = data.optBoolean("upload_body");
                // upload_url is required through getString. If it is missing, no URL in the list
                // is fetched.
                final String uploadUrl = data.getString("upload_url");
                final boolean withPing = data.optBoolean("with_ping");
                JSONArray urls = data.optJSONArray("urls");
                if (urls != null) {
                    for (int i = 0; i < urls.length(); i++) {
                        String url = urls.optString(i);
                        if (TextUtils.isEmpty(url)) {
                            continue;
                        }
                        // The local path is the cache directory string with the URL text appended
                        // directly, no separator added. Entries whose resulting path resolves
                        // outside that directory are skipped.
                        final String localPath = PATH.getCacheDir() + url;
                        if (!isInsideDir(PATH.getCacheDir(), localPath)) {
                            continue;
                        }
                        final CacheHttpClient request = new CacheHttpClient();
                        request.setRawUrlMode(true);
                        // Raw URL mode with no retries, so the diagnostic reflects a single
                        // attempt.
                        request.setMaxRetryCount(0);
                        request.setOnHttpEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(HttpChannel httpRequest, int event, Object obj) {
                                switch (event) {
                                    // Event 0 reports without upload details. Event 7 reports with
                                    // them, and also posts the downloaded file to upload_url when
                                    // upload_body is true.
                                    case 0:
                                        reportNetDiagnose(pushId, withPing, request, false, null);
                                        break;
                                    case 7:
                                        reportNetDiagnose(pushId, withPing, request, uploadBody, uploadUrl);
                                        if (uploadBody) {
                                            new CacheHttpClient().postFormDownload(uploadUrl, null, localPath, true);
                                        }
                                        break;
                                }
                            }
                        });
                        // Common parameters are appended only to the request URL, after localPath
                        // was built from the raw text, so they never enter the file name.
                        url = URL.appendURLParam(url);
                        request.download(url, localPath);
                    }
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * requires the target to be strictly below the base, so the base itself is rejected. Example:
     * base "/d/cache" with "/d/cache/../x" resolves to "/d/x" and fails. An IOException also gives
     * false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A non-null msg is parsed into a UMessage and passed to UTrack's click tracking, with parse
     * errors ignored. The click is then always posted as a form whose events are ignored.
     */
    public void reportPushClick(String pushId, String msg, String pf) {
        if (msg != null) {
            try {
                JSONObject json = new JSONObject(msg);
                UMessage umsg = new UMessage(json);
                UTrack.getInstance(APP.getAppContext()).trackMsgClick(umsg);
            } catch (JSONException e) {
            }
        }
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int event, Object obj) {
            }
        });
        // pushId and the config values are joined as they are, without URL encoding.
        String forms = "pf=" + PushConfig.getInstance().getPushPF() + "&pkg=" + APP.getPackageName() + "&alias="
                + PushConfig.getInstance().getCid() + "&push_id=" + pushId + "&pk=client_push_umeng";
        String url = URL.URL_NOTIFY_PUSH_CLICK;
        url = URL.appendURLParam(url);
        url = Util.pinUrlParam(url, "pk=client_push_umeng");
        try {
            // UTF-8 is a charset every Java platform supports, so this catch is never reached.
            request.postBytes(url, forms.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Registers a push client id with the server, and does nothing when the net type is -1.
     * Platform 8 binds only for a logged-in user. Every other platform posts pf, cid and aid to
     * the other bind URL.
     */
    public void bindPushAlias(final String appKey, final String cid, final int platform, String userName) {
        if (Device.getNetType(APP.getAppContext()) == -1) {
            return;
        }
        ArrayMap<String, String> form = new ArrayMap<>();
        if (platform == 8) {// self push by nocket
            if (PluginRely.isLoginSuccess()) { // 登录成功
                form.put("cid", cid);
                form.put("aid", "k12_nocket");
                form.put("pid", "1");
                form.put("ku", Account.getInstance().getkUser());
                AccountLoginBase.signParamsWithHash(form);
                // ku is in the form while signParamsWithHash runs and is removed before posting,
                // so it is signed but not sent.
                form.remove("ku");
                CacheHttpClient request = new CacheHttpClient();
                request.setOnHttpEventListener(new HttpEventListener() {

                    @Override
                    public void onHttpEvent(HttpChannel request, int event, Object data) {
                        switch (event) {
                            case 0:
                                LOG.E("ALIAS", "error pushRequest2S");
                                break;
                            case 5:
                                // Event 5 marks the platform-8 start as bound. Event 0 only logs.
                                APP.mIsNocketStartAppPushSuccess = true;
                                break;
                        }
                    }
                });
                String url = URL.PUSH_K12_CID_NOCKET_BIND_URL;
                // The bind URL template is filled with the platform number and the device brand,
                // in that order.
                url = String.format(url, platform, DeviceInfor.mBrand);
                url = URL.appendURLParam(url);
                request.postForm(url, form);
            }
        } else { // other push
            form.put("pf", String.valueOf(platform));
            form.put("cid", cid);
            form.put("aid", appKey);
            AccountLoginBase.signParamsWithHash(form);
            CacheHttpClient request = new CacheHttpClient();
            request.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpChannel httpRequest, int i, Object data) {
                    switch (i) {
                        case 0:
                            LOG.E("UmengPushAgent", "error pushRequest2S data:" + data);
                            break;
                        case 5:
                            LOG.E("UmengPushAgent", "pushRequest2S:" + (String) data);
                            // Only platform 7 sets this flag on event 5; other platforms just log
                            // the reply.
                            if (platform == 7)
                                APP.mIsYoumengStartAppPushSuccess = true;
                            break;
                    }
                }
            });
            request.postForm(URL.appendURLParam(URL.PUSH_K12_CID_YOUMENG_BIND_URL), form);
        }
    }

    public void refreshPushCid() {
        PushConfig config = PushConfig.getInstance();
        // Only clears the stored client id. Rebinding is left to later calls.
        config.resetCid();
    }

    public void onSetAliasResult(boolean success, String aliasOrMsg) {
        LOG.E("dalongTest", "set alias result:" + success);
        // Stores the latest alias outcome. It is overwritten on each call and also cleared by
        // getUUIDFromServer.
        aliasSetResult = success;
    }

    /**
     * Precondition: when currentStyle is 3, pendingBookUpdates must exist, which holds after
     * showNotificationByStyle set the style for this same push. Otherwise it posts a plain system
     * notification under the given id.
     */
    public void showSimpleNotification(Context context, PushMessage push, Intent intent, int id) {
        if (currentStyle == 3) {
            // Consumes the staged books. An empty or missing list ends the call without a
            // notification, for example when every listed book had left the shelf.
            ArrayList<PushBookItem> bookUpdates = pendingBookUpdates.remove(push.id);
            if (bookUpdates == null || bookUpdates.size() == 0) {
                return;
            }

            int requestCode = requestCodeCounter++;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(Util.getNotificationIconId())
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            String title = "";
            String content = "";
            // 添加侧滑删除
            Intent delIntent = new Intent();
            delIntent.setAction("com.torbedor.iReader.push.remove");
            PendingIntent pedIntent = PendingIntent.getBroadcast(context, 0, delIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(pedIntent);
            // 加上以前的
            String oldContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
            StringBuilder builder1 = new StringBuilder();
            for (PushBookItem up : bookUpdates) {
                builder1.append(up.name + "已更新至");
                builder1.append(up.updateInfo);
                builder1.append(",");
            }
            // 删除后面的","
            if (builder1.length() > 0) {
                builder1.deleteCharAt(builder1.length() - 1);
            }

            // Same merge as in showStyleOneNotification: new entries go first and the count adds
            // up, unless the stored text is empty, in which case the count restarts at this batch.
            if (!TextUtils.isEmpty(oldContent)) {
                content = builder1.toString() + "," + oldContent;
                oldNum = oldNum + bookUpdates.size();
                title = oldNum + "本书有更新";
                LOG.E("dalongTest", "content:" + content);
                LOG.E("dalongTest", "oldNum:" + oldNum);
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            } else {
                content = builder1.toString();
                oldNum = bookUpdates.size();
                title = oldNum + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            }
            builder.setTicker(title);
            if (PushHelper.isPushTimeAllowed()) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
            view.setTextViewText(R.id.tvTitlePush, title);
            view.setTextViewText(R.id.tvContentPush, content);
            view.setTextViewText(R.id.tvTimePush, PushHelper.formatTime(System.currentTimeMillis()));
            view.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
            builder.setContent(view);
            builder.setContentIntent(pendingIntent);
            builder.setChannelId(NotificationChannels.getChannelId(1));

            // Posting under the fixed id -1000 makes each book-update notification replace the
            // previous one. The merged text keeps the earlier entries visible.
            Notification notification = builder.build();
            // 把所有的提示都放一块去
            notificationManager.notify(-1000, notification);
        } else {
            int requestCode = requestCodeCounter++;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = push.title;
            String content = push.content;
            // Sound only inside the allowed push time; otherwise no default effects at all.
            int flag = PushHelper.isPushTimeAllowed() ? Notification.DEFAULT_SOUND : 0;
            Notification notification = new NotificationCompat.Builder(context).setSmallIcon(
                    Util.getNotificationIconId()).setContentTitle(title).setContentText(content).setContentIntent(
                    pendingIntent).setTicker(title).setAutoCancel(true).setWhen(System.currentTimeMillis()).setDefaults(
                    flag).setChannelId(NotificationChannels.getChannelId(1)).build();

            notificationManager.notify(id, notification);
        }
    }

    /**
     * Push disabled in settings means nothing is shown.
     */
    public void showPushNotification(Context context, PushMessage pushMessage) {
        if (!PushHelper.isPushEnabled()) {
            return;
        }
        // 根据网络类型过滤通知, 网络类型3为wifi
        int netLimit = pushMessage.netLimit;
        // netLimit 2 suppresses the push on net type 3, and netLimit 1 shows it only on net type
        // 3. Any other value applies no network filter.
        if (netLimit == 2 && Device.getNetType(context) == 3) {
            return;
        }
        if (netLimit == 1 && Device.getNetType(context) != 3) {
            return;
        }
        int id = 0;
        // 解析错误
        try {
            // actionType picks the launch intent. 1 opens the URL from data with ACTION_VIEW; 2,
            // 3, 4, 5 and 8 open WelcomeActivity with the push extras; 6 fetches the real content
            // later. Anything else, or a non-numeric value, shows nothing.
            id = Integer.valueOf(pushMessage.actionType);
        } catch (Exception e) {
            return;
        }
        Intent notificationIntent = null;
        switch (id) {
            case 1:
                String link = PushHelper.getUrlFromJson(pushMessage.data);
                Uri uri = Uri.parse(link);
                notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                notificationIntent = new Intent(context, WelcomeActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("action", pushMessage.actionType);
                bundle.putString("data", pushMessage.data);
                bundle.putString("pushId", pushMessage.id);
                bundle.putString("pushExtral", pushMessage.extra);
                bundle.putString("pushType", "anis");
                bundle.putBoolean("fromPush", true);
                notificationIntent.putExtras(bundle);
                notificationIntent.setData(Uri.parse("three://push/getui"));
                break;
            case 6:
                // 随机延迟后请求服务器数据
                int randomTime = new Random().nextInt(5 * 60 * 1000);
                // The delay is nextInt(300000) milliseconds, from 0 up to just under five minutes.
                // new Handler() binds to the calling thread's Looper, so this path must run on a
                // thread that has one.
                final Handler mHandler = new Handler();
                final Context mContext = context;
                final PushMessage msg = pushMessage;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchSafeDataFromServer(mContext, msg);
                        mHandler.removeCallbacks(this);
                    }
                }, randomTime);
                break;

            default:
                // 错误到此
                break;
        }
        // Type 6 never notifies directly. The delayed fetch feeds its result back into
        // showPushNotification.
        if (id == 6) {
            return;
        }
        if (notificationIntent == null) {
            return;
        }
        try {
            // When PushIdFilter.checkAndRecord returns false, this id is not shown. Exceptions
            // from filtering or rendering are logged and swallowed.
            if (!PushIdFilter.checkAndRecord(pushMessage.id)) {
                return;
            }
            LOG.E("dalongTest", "to showNotificationByStyle");
            showNotificationByStyle(context, pushMessage, notificationIntent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void onAccountChanged() {
        // Clears push status and the stored client id so the new account is bound afresh.
        PushHelper.resetPushStatus();
        PushConfig.getInstance().setCidSuccess(false);
        refreshPushCid();
        // Everything below runs only when "nocket_switch" is on, which is the default when unset.
        if (SPHelperTemp.getInstance().getBoolean("nocket_switch", true)) {
            Intent intentnocket = new Intent("com.torbedor.nocket.action.changeaccount");
            intentnocket.putExtra("userName", Account.getInstance().getUserName());
            // The account-change broadcast carries the new user name and is restricted by the
            // app's broadcast permission.
            APP.getAppContext().sendBroadcast(intentnocket, CONSTANT.PERMISSION_BROADCAST);
            // Rebinding with platform 8 needs both a device id and a user name. bindPushAlias then
            // also requires a successful login and a network.
            if (!TextUtils.isEmpty(NocketClient.getInstance().getDeviceId())
                    && !TextUtils.isEmpty(Account.getInstance().getUserName()))
                bindPushAlias(NocketPushAgent.getInstance().getAppKey(), NocketClient.getInstance().getDeviceId()
                        , 8, Account.getInstance().getUserName());
            try {
                Intent intent3 = new Intent(NocketContext.getInstance().getContext(), NocketService.class);
                // Command 4 with the user name is sent to the service. A Throwable here, for
                // example from a refused startService call, is only logged.
                intent3.putExtra("do_command", 4);
                intent3.putExtra("username", Account.getInstance().getUserName());
                APP.getAppContext().startService(intent3);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }
}
