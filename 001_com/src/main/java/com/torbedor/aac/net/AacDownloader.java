/*
 * Downloads an HTTP resource into a file-backed AacBuffer cache in byte ranges, so playback can
 * read bytes as they arrive. startDownload asks the buffer for the next missing range and sends
 * one OkHttp request with a Range header. On the OkHttp callback thread the body is written at its
 * offset, progress goes to the state listener, and a finished bounded range chains the next
 * missing one. read serves bytes from the buffer and clears a stored network error once
 * connectivity returns. FileObservers on the cache file and on every parent folder up to external
 * storage cancel the download if any of them is deleted or moved, and release cancels the request
 * and stops that watching.
 */
package com.torbedor.aac.net;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.aac.Utils;
import com.torbedor.aac.datasource.AacNetDataSource;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.core.FileLogger;

public class AacDownloader {

    private String mUrl;
    private AacBuffer mBuffer;
    private OkHttpClient mOkHttp;
    private Handler mHandler;
    private AacNetDataSource.OnStateChangeListener mStateListener;
    private FileObserver mFileObserver;
    private AacError mError;
    private Context mContext;

    /**
     * Range the live request is filling. It is volatile because the OkHttp callback thread, the
     * file observer thread and synchronized callers all read and clear it without a shared lock.
     * The callbacks compare it by identity, so a finished old request never clears it after a
     * newer request has replaced it.
     */
    private volatile AacBuffer.BufferInfo mDownloadingBuffer;

    /**
     * Current OkHttp call; a new startDownload cancels it before replacing it, and the callbacks
     * check isCanceled to drop stale data and errors.
     */
    private Call mCall;
    private volatile boolean mIsErrorByNetDisconnected;  //页面打开后，网络中断后恢复之后，需要重置异常吗？

    /**
     * The cache file is observed from construction on, so a deletion is noticed even before the
     * first download; failure callbacks are posted through the main-looper handler.
     */
    public AacDownloader(String url, byte[] buf) {
        mUrl = url;
        File file = AacCache.instance().get(url, buf);
        mBuffer = new AacBuffer(file);
        mFileObserver = new FileListener(file.getAbsolutePath());
        mFileObserver.startWatching();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Two ranges count as the same download when their start offsets match; the end is not
     * compared, so a request with the same start but another end is treated as already running.
     */
    private boolean isDownloadingBuffer(AacBuffer.BufferInfo buffer) {
        if (mDownloadingBuffer == null) {
            return false;
        } else {
            return mDownloadingBuffer.mStart == buffer.mStart;
        }
    }

    /**
     * After cancel, OkHttp reports the call as canceled, so onFailure, the read loop and the catch
     * in onResponse all stop without setting mError.
     */
    public synchronized void cancelDownload() {
        if (mCall != null) {
            FileLogger.debug("Chw5", "AacDownloader, cancelDownload, mCall.cancel(), mCall=" + mCall);
            mCall.cancel();
        }
        mDownloadingBuffer = null;
    }

    /**
     * 下载发生异常时返回错误信息，网络恢复后读取时会重置为null。
     */
    public AacError getError() {
        return mError;
    }

    /**
     * Returns the byte count the buffer copied from offset start, or -1 when that data is not
     * there yet or the read threw. A -1 while the error is marked as caused by a lost connection,
     * with the network now back, clears mError so getError no longer reports it.
     */
    public int read(int start, byte[] buffer) {
        int length = -1;
        try {
            length = mBuffer.read(start, buffer);
            if (length == -1 && mIsErrorByNetDisconnected && Utils.isNetConnected(mContext)){
                FileLogger.debug("Chw5", "AacDownloader, read, 设置mError为null");
                mError = null;  //清除网络异常
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Cancelling first makes the read loop stop at its next isCanceled check before the buffer is
     * released; then the folder observers stop.
     */
    public void release() {
        cancelDownload();
        mBuffer.release();
        mFileObserver.stopWatching();
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * If the cache already holds the whole file no request will report progress, so the new
     * listener is told at once that all bytes are present.
     */
    public void setOnStateChangeListener(AacNetDataSource.OnStateChangeListener listener) {
        mStateListener = listener;
        if (mBuffer.isDownloadAll() && mStateListener != null) {
            int length = mBuffer.getContentLength();
            mStateListener.onDownloadData(null, 0, length, length, length);
        }
    }

    /**
     * A zero-length range at start lets the buffer choose the first missing range from that
     * offset; a null result is ignored by the overload, and a fully cached file then gets only the
     * full-progress report below.
     */
    public void startDownload(int start) {
        FileLogger.debug("Chw4", "startDownload " + start);
        AacBuffer.BufferInfo info = new AacBuffer.BufferInfo(start, start);
        startDownload(mBuffer.getDownloadBuffer(info));

        if (mBuffer.isDownloadAll() && mStateListener != null) {
            int length = mBuffer.getContentLength();
            mStateListener.onDownloadData(null, 0, length, length, length);
        }
    }

    /**
     * Called by users and again from onResponse to chain ranges; synchronized so the duplicate
     * check, the cancel and the replacement of mCall and mDownloadingBuffer happen as one step.
     */
    public synchronized void startDownload(final AacBuffer.BufferInfo bufferInfo) {
        if (bufferInfo == null || isDownloadingBuffer(bufferInfo)) {
            return;
        }

        if (mCall != null) {
            FileLogger.debug("Chw5", "AacDownloader, startDownload, mCall.cancel(), mCall=" + mCall);
            mCall.cancel();
         }
        // Integer.MAX_VALUE marks an open-ended range: start 1000 and end 4999 give
        // bytes=1000-4999, while start 1000 with end MAX_VALUE gives bytes=1000- up to the end of
        // the resource.
        final String range;
        if (bufferInfo.mEnd != Integer.MAX_VALUE) {
            range = "bytes=" + bufferInfo.mStart + "-" + bufferInfo.mEnd;
        } else {
            range = "bytes=" + bufferInfo.mStart + "-";
        }
        FileLogger.debug("Chw4", "startDownload "
                + " req " + bufferInfo + " download " + mBuffer.getCacheInfo().mBufferList + " " + range);
        mDownloadingBuffer = bufferInfo;
        // The disconnect mark belongs to a failed earlier request; dropping it means read will not
        // clear an error this request raises while the network is up.
        mIsErrorByNetDisconnected = false;
        Request request = new Request.Builder()
                    .url(mUrl)
                    .addHeader("RANGE", range).build();

        mOkHttp = new OkHttpClient();
        mCall = mOkHttp.newCall(request);
        FileLogger.debug("Chw5", "AacDownloader, startDownload, mOkHttp.newCall, mCall="+ mCall);
        try {
        	if(mCall.isExecuted()) return;
            mCall.enqueue(new Callback() {
            	
            	@Override
                public void onFailure(Call call, IOException e) {
            		FileLogger.debug("Chw5", "AacDownloader, startDownload, onFailure, call.isCanceled()=" + call.isCanceled()
            				+", call="+call + ", onFailure " + e.getMessage());
            		// Clears the marker only if it still refers to this request's range, since a
            		// later startDownload may already have set another.
            		if (mDownloadingBuffer == bufferInfo) mDownloadingBuffer = null;
            		// A canceled call is an expected stop, not an error to report.
            		if (call.isCanceled()) return;
                    mError = new AacError(EnumError.NET_CONNECT_FAIL);
                    
                    if (mStateListener != null) {
                    	// OkHttp calls back on its own thread, so onFail is posted to the main
                    	// looper; it reads mError when it runs, which may by then hold a newer
                    	// value.
                    	mHandler.post(new Runnable() {
                    		@Override
                    		public void run() {
                    			mStateListener.onFail(mError);
                    		}
                    	});
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    
                	// Any response, even an error status, clears the previous error before the
                	// body is checked.
                	mError = null;
                    InputStream in = null;
                    byte[] buf = new byte[8 * 1024];
                    try {
                        in = response.body().byteStream();
                        // For a non-zero start the server must answer 206 Partial Content, because
                        // a 200 would carry the body from byte 0, which would be written at offset
                        // start. Failures throw so the catch below records the error.
                        if (!response.isSuccessful() || (response.code() != 206 && bufferInfo.mStart != 0)) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // contentLength is -1 when the server sends no length. The total follows
                        // from the range (start 1000 with a 4000 byte body gives 5000), but it is
                        // stored only for open-ended requests, as a bounded range says nothing
                        // about the file's end.
                        int length = (int) response.body().contentLength();
                        int contentLength = length + bufferInfo.mStart;
                        FileLogger.debug("Chw4", "contentLength " + contentLength + " range " + range + " start " + bufferInfo.mStart);
                        if (bufferInfo.mEnd == Integer.MAX_VALUE && length >= 0) {
                        	//下载到结尾时，据此得到contentLength
                            mBuffer.setContentLength(contentLength);
                        }
                        int progress = 0;
                        int count;
                        while ((count = in.read(buf)) != -1) {
                            // Each chunk goes to its absolute offset, so progress is both the
                            // bytes received and the distance past start.
                            mBuffer.write(bufferInfo.mStart + progress, buf, 0, count);
                            progress += count;
                            // Cancel is checked only after a chunk is written, so one more chunk
                            // can land in the buffer after cancelDownload.
                            if (call.isCanceled()) {
                            	FileLogger.debug("Chw5", "AacDownloader, startDownload, onResponse, call.isCanceled()="+true);
                                break;
                            }

                            if (mStateListener != null){
                                // Reported on this OkHttp thread, not the main looper. Once
                                // progress reaches 32 KB every later chunk is reported, and so is
                                // every chunk when less than 32 KB lie between start and the known
                                // end, plus the last chunk; with start 0, total 20000 and 8 KB
                                // chunks, each chunk is reported.
                                if (progress >= 32 * 1024 || mBuffer.getContentLength() - bufferInfo.mStart < 32 * 1024 || progress == length){
                                    mStateListener.onDownloadData(null, bufferInfo.mStart, progress, bufferInfo.mStart + progress, mBuffer.getContentLength());                               
                                }
                            }
                        }

                        // Without a length header the end is known only at EOF: start 1000 plus
                        // 4000 bytes read sets the total to 5000.
                        if (length < 0 && !call.isCanceled() && bufferInfo.mEnd == Integer.MAX_VALUE) {
                            mBuffer.setContentLength(bufferInfo.mStart + progress);
                        }

                        // A bounded range that ends without cancel asks the buffer for the next
                        // missing range after it and requests it, so the file fills in range by
                        // range. This re-enters startDownload, which replaces mDownloadingBuffer
                        // before the finally below checks it.
                        synchronized (AacDownloader.this) {
                            if (!call.isCanceled() && bufferInfo.mEnd != Integer.MAX_VALUE) {
                                startDownload(mBuffer.getDownloadBuffer(bufferInfo));
                            }
                        }
                    } catch (Exception e) {
                        FileLogger.debug("Chw", e.getMessage());
                        FileLogger.debug("Chw5", "AacDownloader, " +
                                "startDownload, onResponse, catch, call.isCanceled()=" + call.isCanceled() +", call="+call);
                        // Errors after cancel are dropped; otherwise the error is kept, and if the
                        // network is down at this moment it is marked so read can clear it once
                        // connectivity returns. No onFail is posted here, unlike onFailure.
                        if (!call.isCanceled()){
	                        mError = new AacError(EnumError.NET_CONNECT_FAIL);                        
	                        if (!Utils.isNetConnected(mContext)){
	                            FileLogger.debug("Chw5", "AacDownloader, mIsErrorByNetDisconnected=true");
	                            mIsErrorByNetDisconnected = true;
	                        }    
                        }
                        
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                        // Identity check: after a chained startDownload the field holds the next
                        // range and must stay set.
                        if (mDownloadingBuffer == bufferInfo) {
                            mDownloadingBuffer = null;
                        }
                    }
                }
            });
            
        } catch (Throwable e) {
        }
    }

    /**
     * Its startWatching and stopWatching only drive the SubFileListeners and never call super, so
     * this observer itself receives no events.
     */
    public class FileListener extends FileObserver {
        //A set of files or directories to monitor changes from
        private ArrayList<SubFileListener> mSubListener;

        public FileListener(String file) {
            super(file);
            mSubListener = initSubListener(file);
        }

        /**
         * Builds one observer for the file and one for each folder up to the external storage
         * root, each filtered to the next name down the path. For <ext>/a/b/c.aac the names are a,
         * b, c.aac and the list is: the file unfiltered, <ext>/a/b for c.aac, <ext>/a for b, and
         * <ext> for a. The prefix is cut by its length, so the path must lie under external
         * storage; a /mnt/sdcard path is first rewritten to that root.
         */
        private ArrayList<SubFileListener> initSubListener(String file) {
            ArrayList<SubFileListener> listeners = new ArrayList<>();
            file = file.replace("/mnt/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
            String[] dir = file.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1).split(File.separator);
            String subDir = null;

            for (int i = dir.length - 1; i >= 0; i--) {
                listeners.add(new SubFileListener(file, subDir));
                file = file.substring(0, file.lastIndexOf(File.separator));
                subDir = dir[i];
            }
            listeners.add(new SubFileListener(file, subDir));
            return listeners;
        }

        @Override
        public void onEvent(int event, String file) {
        	
        }

        @Override
        public void startWatching() {
            if (mSubListener != null) {
                for (SubFileListener listener : mSubListener) {
                    listener.startWatching();
                }
            }
        }

        @Override
        public void stopWatching() {
            if (mSubListener != null) {
                for (SubFileListener listener : mSubListener) {
                    listener.stopWatching();
                }
            }
        }
    }

    public class SubFileListener extends FileObserver {
        private String mSubDir;

        public SubFileListener(String path, String subDir) {
            super(path);
            mSubDir = subDir;
        }

        /**
         * FileObserver passes names relative to the watched folder, so a filtered observer reacts
         * only to the entry on the cache file's path and ignores siblings, while the unfiltered
         * one watches the file itself.
         */
        @Override
        public void onEvent(int event, String file) {
            if (mSubDir != null && !mSubDir.equals(file)) {
                return;
            }
            // Masking with ALL_EVENTS drops flag bits such as IN_ISDIR so the case labels match.
            // Removing or moving the file or any folder above it cancels the request and tells the
            // buffer its file is gone; other events are ignored.
            switch (event & FileObserver.ALL_EVENTS) {
                case FileObserver.DELETE:
                case FileObserver.MOVED_FROM:
                case FileObserver.MOVE_SELF:
                case FileObserver.DELETE_SELF:
                    FileLogger.info("Chw", "DELETE " + file + " " + Integer.toHexString(event));
                    cancelDownload();
                    mDownloadingBuffer = null;
                    mBuffer.onFileDeleted();
                    break;
                default:
                    break;
            }
        }
    }

   
}
