package account.login;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 账户变更事件分发器,用于管理和通知账户变更的回调。
 * 提供全局共享实例,支持多个回调的注册和注销。
 * 采用弱引用持有回调。
 */
public class AccountChangeDispatcher {
    /**
     * 共享实例
     */
    public static AccountChangeDispatcher instance = new AccountChangeDispatcher();
    
    /**
     * 同步锁对象
     */
    public Object lock = new Object();
    
    /**
     * 存储所有已注册的回调(使用弱引用)
     */
    public List<WeakReference<IAccountChangeCallback>> callbacks = new ArrayList<WeakReference<IAccountChangeCallback>>();

    /**
     * 获取共享实例
     * @return AccountChangeDispatcher实例
     */
    public static AccountChangeDispatcher getInstance() {
        return instance;
    }

    /**
     * 注册账户变更回调
     * @param callback 要注册的回调接口
     */
    public void register(IAccountChangeCallback callback) {
        if (callback == null) {
            return;
        }
        
        // Duplicates are detected by identity (==), so an equal but distinct object is added
        // again. Only a weak reference is kept, so the caller must hold the callback itself or it
        // may vanish before any notice.
        synchronized (lock) {
            // 避免重复注册
            if (!hasCallback(callback)) {
                callbacks.add(new WeakReference<IAccountChangeCallback>(callback));
            }
        }
    }

    /**
     * 注销指定的账户变更回调,同时清除已失效的引用
     * @param callback 要注销的回调接口
     */
    public void unregister(IAccountChangeCallback callback) {
        if (callback == null) {
            return;
        }
        
        synchronized (lock) {
            // 从列表末尾开始遍历,避免删除元素时索引混乱
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                WeakReference<IAccountChangeCallback> callbackRef = callbacks.get(i);
                // 如果引用无效或找到目标回调,则移除
                if (callbackRef == null || callbackRef.get() == null || callbackRef.get() == callback) {
                    // Cleared references are pruned only here; register and the notify methods
                    // leave them in the list.
                    callbacks.remove(i);
                }
            }
        }
    }

    /**
     * 注销所有已注册的回调
     */
    public void unregisterAll() {
        synchronized (lock) {
            if (callbacks != null) {
                callbacks.clear();
            }
        }
    }

    /**
     * 通过应用的 Handler 通知所有回调账户已发生变更
     * @param fromUserName 变更前的用户名
     * @param toUserName 变更后的用户名
     */
    public void notifyAfterAccountChange(final String fromUserName, final String toUserName) {
        // With no callbacks registered, nothing is posted and setSwitchUser is not called.
        if (callbacks.size() == 0) {
            return;
        }
        
        // 标记应用为用户切换状态
        APP.setSwitchUser(true);
        
        // 通过 Handler 分发事件
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the application Handler's thread while holding lock. A callback
                // that registers or unregisters from inside this loop changes the list, not the
                // copy that the for-each loop walks.
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> callbackRef : new ArrayList<WeakReference<IAccountChangeCallback>>(callbacks)) {
                        if (callbackRef != null && callbackRef.get() != null)
                            callbackRef.get().onAfterAccountChange(fromUserName, toUserName);
                    }
                }
            }
        });
    }
    
    /**
     * 通过应用的 Handler 通知所有回调账户即将发生变更
     * @param fromUserName 变更前的用户名
     * @param toUserName 变更后的用户名
     */
    public void notifyBeforeAccountChange(final String fromUserName, final String toUserName) {
        // Posted like the after-notice, so callbacks run after this method has returned. Any
        // result of onBeforeAccountChange is discarded here and cannot stop the change.
        if (callbacks.size() == 0) {
            return;
        }
        
        // 通过 Handler 分发事件
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> callbackRef : callbacks) {
                        if (callbackRef != null && callbackRef.get() != null)
                            callbackRef.get().onBeforeAccountChange(fromUserName, toUserName);
                    }
                }
            }
        });
    }

    /**
     * 检查是否已注册相同回调
     * @param callback 要检查的回调接口
     * @return 如果已注册返回true,否则返回false
     */
    private boolean hasCallback(IAccountChangeCallback callback) {
        // Called only while lock is held. Cleared references never match a non-null callback.
        for (WeakReference<IAccountChangeCallback> callbackRef : callbacks) {
            if (callbackRef != null && callbackRef.get() == callback) {
                return true;
            }
        }
        return false;
    }
}
