package gift;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

import app.core.StringUtil;

/**
 * Fetches the user gift over HTTP, parses the JSON reply into a GiftInfo and starts the image
 * download, which ends in the caller's BitmapCallback. requestGift issues the GET request, and its
 * listener forwards event 5 payloads through notifyResult to parseGiftResponse. That method checks
 * the response code, resets the close flag for popup gifts and posts an ImageLoadTask to the
 * application handler.
 */
public class GiftManager {

    /**
     * 通知结果
     * @param object 返回数据 json
     * */
    public static void notifyResult(Object object, final BitmapCallback callback) {
        parseGiftResponse(object, callback);
    }

    /**
     * 图片下载
     * @param gift 礼品信息
     * @param callback 回调
     * */
    public static void downloadImage(GiftInfo gift, BitmapCallback callback) {
        // When the gift or its image URL is missing, nothing happens and the callback is never
        // called.
        if (gift == null || StringUtil.isEmpty(gift.imgUrl)) {
            return;
        }
        ImageLoadTask task = new ImageLoadTask(gift, callback);
        // The load is posted to the application handler instead of running on the calling thread.
        IreaderApplication.getInstance().getHandler().post(task);
    }



    public static void requestGift(final BitmapCallback callback) {
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int msg, Object object) {
                switch (msg) {
                    // Only event 5 with a non-null payload is handled; every other event is
                    // ignored and the callback never fires.
                    case 5: {
                        if (object == null) {
                            return;
                        }
                        GiftManager.notifyResult(object, callback);
                        break;
                    }
                }
            }
        });
        final String url = URL.appendURLParam(URL.URL_USER_GIFT);
        request.get2(url);
    }
    /**
     * 解析礼品数据
     * @param object 返回数据
     * @param callback 回调
     * */
    public static void parseGiftResponse(Object object, BitmapCallback callback) {
        try {
            // The payload is cast to String; a non-string payload throws, and the catch below logs
            // it.
            JSONObject json = new JSONObject((String) object);
            String code = json.getString("code");
            // Any code other than "0" stops here; a missing code makes getString throw, which is
            // logged.
            if (!"0".equals(code)) {
                return;
            }
            GiftInfo gift = GiftHelper.parseGift(json);
            // A popup gift clears this user's close flag, so it can appear again even after it was
            // closed.
            if (gift.isPop) {
                String name = Account.getInstance().getUserName();
                SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX + name, false);
            }
            downloadImage(gift, callback);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

}
