package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.plugin.MineRely;

import java.util.concurrent.locks.ReentrantLock;

public class RequestDataManager {
    private static RequestDataManager instance;

    private ThrottleState data;

    private MineRely.IRequestListener requestListener;

    /**
     * Guards both the in-memory data and its stored preference string.
     */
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
            data = ThrottleDataHelper.parse(str);
            SPHelperTemp.getInstance().setString(ThrottleDataHelper.prefKey(), str);
        } finally {
            lock.unlock();
        }

    }

    // 获取ThrottleState数据
    public ThrottleState getData() {
        lock.lock();
        try {
            // The stored string is re-read and re-parsed on every call, so it overrides in-memory
            // state. With nothing stored, the current object is returned.
            String str = SPHelperTemp.getInstance().getString(ThrottleDataHelper.prefKey(), "");
            if (!TextUtils.isEmpty(str)) {
                data = ThrottleDataHelper.parse(str);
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
            data.clear();
        } finally {
            lock.unlock();
        }
    }

    public void setRequestListener(MineRely.IRequestListener requestListener) {
        this.requestListener = requestListener;
    }
}
