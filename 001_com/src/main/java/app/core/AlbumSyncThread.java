/*
 * Imports selected cloud albums into the local database on a background thread, reporting 0 at
 * start, 1 on cancel and 2 when finished to the listener. All saves run inside one DBAdapter
 * transaction. cancel sets a volatile flag that run checks before each album.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.voice.fetcher.VoiceFetcher;

import java.util.HashMap;
import java.util.List;

public class AlbumSyncThread extends Thread {
    private volatile boolean mCancel = false;
    private CloudFragment.LoadStateListener mListener;
    public List<CloudAlbum> mAbums;

    public AlbumSyncThread(CloudFragment.LoadStateListener listener, List<CloudAlbum> selectedAlbum) {
        mListener = listener;
        mAbums = selectedAlbum;
        mCancel = false;
    }

    @Override
    public void run() {
        super.run();
        // 0: 开始, 1: 取消, 2: 完成
        if (mListener != null) {
            mListener.onLoadState(0);
        }
        try {
            DBAdapter.getInstance().beginTransaction();
            int size = 0;
            if (mAbums != null) {
                size = mAbums.size();
            }
            // size stays 0 when mAbums is null, so the loop is skipped and the empty transaction
            // is marked successful.
            for (int i = 0; i < size; i++) {
                if (mCancel) {
                    if (mListener != null) {
                        mListener.onLoadState(1);
                    }
                    // Returning here still runs the finally block that ends the transaction, but
                    // setTransactionSuccessful has not been called and state 2 is never reported.
                    return;
                }
                CloudAlbum album = mAbums.get(i);
                // Albums already on the bookshelf are skipped, so only selected albums not yet
                // shelved reach saveBookInfoDefault.
                if(album.mSelect && album.mIsInBookShelf){
                    continue;
                }
                if (album.mSelect) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("albumId", String.valueOf(album.id));
                    map.put("albumName", album.name);
                    map.put("player", album.author);
                    VoiceFetcher.saveBookInfoDefault(album.type, map);
                }
            }
            DBAdapter.getInstance().setTransactionSuccessful();
        } finally {
            DBAdapter.getInstance().endTransaction();
        }

        if (mListener != null) {
            mListener.onLoadState(2);
        }
    }

    public void cancel() {
        mCancel = true;
    }
}
