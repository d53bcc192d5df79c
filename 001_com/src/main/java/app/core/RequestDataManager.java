/*
 * Keeps the avatar-frame data as a ThrottleState in memory and mirrors its JSON text in
 * SPHelperTemp under AvatarFrameUtil.buildCacheKey(). init loads the stored text, or fetches it
 * through refreshData when none is stored. A successful response goes through updateAvatarFrame,
 * which stores it with saveData and notifies the listener. A ReentrantLock serializes access to
 * data, and getData re-parses the stored text on each call.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.util.concurrent.locks.ReentrantLock;

public class RequestDataManager {
    private static volatile RequestDataManager instance;

    private ThrottleState data;

    private MineRely.IRequestListener requestListener;

    private ReentrantLock lock = new ReentrantLock();

    private RequestDataManager() {
        data = new ThrottleState();
    }

    public static RequestDataManager getInstance() {
        if (instance == null) {
            synchronized (RequestDataManager.class) {
                if (instance == null) {
                    instance = new RequestDataManager();
                }
            }
        }
        return instance;
    }

    public void release() {
    }

    // 存储ThrottleState数据 （覆盖）
    public void saveData(String str) {
        lock.lock();
        try {
            // Parses, then stores the text, both under the lock; the previous ThrottleState is
            // replaced, not updated.
            data = AvatarFrameUtil.parseAvatarFrame(str);
            SPHelperTemp.getInstance().setString(AvatarFrameUtil.buildCacheKey(), str);
        } finally {
            lock.unlock();
        }

    }

    // 获取ThrottleState数据
    public ThrottleState getData() {
        lock.lock();
        try {
            // Storage is read on every call, so stored text overrides memory; with nothing stored,
            // the in-memory object is returned, which may be the empty one from the constructor or
            // resetData.
            String str = SPHelperTemp.getInstance().getString(AvatarFrameUtil.buildCacheKey(), "");
            if (!TextUtils.isEmpty(str)) {
                data = AvatarFrameUtil.parseAvatarFrame(str);
            }
            return data;
        } finally {
            lock.unlock();
        }
    }

    // 清除数据
    public void clear() {
        lock.lock();
        try {
            // Resets the current ThrottleState in place rather than replacing it; the stored text
            // is kept, so the next getData re-parses it.
            data.reset();
        } finally {
            lock.unlock();
        }
    }

    public void setRequestListener(MineRely.IRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    /** Loads the stored avatar frame, or asks the server when none is stored for this user. */
    public void init() {
        if (TextUtils.isEmpty(SPHelperTemp.getInstance().getString(AvatarFrameUtil.buildCacheKey(), ""))) {
            refreshData();
        } else {
            getData();
        }
    }

    /** Forgets the in-memory frame (the user changed). */
    public void resetData() {
        lock.lock();
        try {
            // Only memory is replaced; while the key still holds text, a later getData loads it
            // again.
            data = new ThrottleState();
        } finally {
            lock.unlock();
        }
    }

    /** Fetches the user's avatar frame from the server and stores it. */
    public void refreshData() {
        // Without a session no request is sent and nothing changes.
        if (!Account.getInstance().hasSession()) {
            return;
        }
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int event, Object obj) {
                // Only event 5 with a payload is handled; the payload is cast to String and must
                // be JSON with code 0 and a body object, otherwise it is dropped, and parse errors
                // are swallowed.
                if (event != 5 || obj == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject((String) obj);
                    JSONObject body = json.optJSONObject("body");
                    if (json.optInt("code", -1) == 0 && body != null) {
                        updateAvatarFrame(body.toString());
                    }
                } catch (Exception e) {
                }
            }
        });
        client.get2(URL.appendURLParam(URL.URL_AVATAR_FRAME));
    }

    /** Stores frame data handed over by a page or the server and tells the listener. */
    public void updateAvatarFrame(String json) {
        // Null or empty text is ignored, so neither storage nor the listener sees it.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        saveData(json);
        // The listener is read without the lock and may be null; it fires only after the data is
        // saved.
        if (requestListener != null) {
            requestListener.onLoadComplete();
        }
    }
}
