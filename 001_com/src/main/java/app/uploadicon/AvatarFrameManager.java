/*
 * Process-wide holder for the current user's avatar frame. getFrame rereads the stored JSON under
 * the per-user key on each call and replaces the in-memory frame when text is present. save parses
 * new data and persists the raw string, and clear empties only the in-memory record. One
 * ReentrantLock guards all three, so getFrame and save never interleave.
 */
package app.uploadicon;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.plugin.MineRely;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 用户头像挂件 全局管理器
 */

public class AvatarFrameManager {

    public MineRely.IRequestListener requestListener;
    public AvatarFrameInfo frame = new AvatarFrameInfo();

    public ReentrantLock lock = new ReentrantLock();

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object.
     */
    public static volatile AvatarFrameManager instance;

    public static AvatarFrameManager getInstance(){
        if (instance == null){
            synchronized (AvatarFrameManager.class){
                if (instance == null){
                    instance = new AvatarFrameManager();
                    return instance;
                }
            }
        }

        return instance;
    }

    public AvatarFrameInfo getFrame() {
        lock.lock();
        try{
            String key = AvatarFrameParser.buildKey();
            String json = SPHelperTemp.getInstance().getString(key,"");
            // With no stored text the previous in-memory frame is returned; stored text that fails
            // to parse sets frame to null.
            if (!TextUtils.isEmpty(json)){
                frame = AvatarFrameParser.parse(json);
            }
            return frame;

        }finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try{
            if (frame != null){
                // Stored JSON is untouched, so the next getFrame call restores the frame from
                // storage.
                frame.clear();
            }

        }finally {
            lock.unlock();
        }
    }

    public void setRequestListener(MineRely.IRequestListener requestListener){
        this.requestListener = requestListener;
    }

    public void save(String data){
        lock.lock();
        try{
            frame = AvatarFrameParser.parse(data);
            String key = AvatarFrameParser.buildKey();
            SPHelperTemp.getInstance().setString(key,data);

        }finally {
            lock.unlock();
        }
    }

    public void release(){
    }
}
