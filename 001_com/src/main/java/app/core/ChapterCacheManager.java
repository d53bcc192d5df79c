/*
 * Keeps one process-wide instance that caches chapter files ahead of reading, using the task
 * limits of DownloadTaskManager. getChapterPathOrCache is the entry point. It starts a download
 * task at once while the running count is below getMAXExecNum(), and parks the chapter in the
 * ordered downloadingQueue once that limit is reached. When neither auto-order nor pre-caching is
 * on, it hands the chapter to ChapDownloadManager.requestChap instead. startNextDownload later
 * works from the head of the queue, and cancel, remove and clearPending keep the queue in step
 * with the task map. Every public instance method is synchronized on the instance.
 */
package app.core;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChapterCacheManager extends DownloadTaskManager {
    /**
     * Upper bound that setNextCacheChapMaxNum clamps to.
     */
    public static final int MAX_CACHE_CHAP_NUM = 5;

    /**
     * 预缓存章节的最大数量。
     */
    public int nextCacheChapMaxNum = 0;
    
    /**
     * Set from AutoOrderFeeManager.isAutoOrder in setBookAutoOrder. When true,
     * getChapterPathOrCache caches the chapter even if nextCacheChapMaxNum is 0.
     */
    private boolean bookAutoOrder = false; // 是否自动订购
    
    private static ChapterCacheManager t;
    
    /**
     * Chapters waiting for a free download slot, keyed by chapter path. LinkedHashMap keeps
     * insertion order, so startNextDownload takes the oldest entry.
     */
    private Map<String, ChapDownloadTask> downloadingQueue = new LinkedHashMap<String, ChapDownloadTask>();

    /**
     * Starts with one chapter of pre-caching and auto-order off.
     */
    private ChapterCacheManager() {
    	nextCacheChapMaxNum = 1;
        bookAutoOrder = false;
		initTaskMap();
    }
    
    public static ChapterCacheManager getInstance() {
        synchronized(ChapterCacheManager.class) {
            if (t == null) {
                t = new ChapterCacheManager();
            }
            
            return t;
        }
    }

    @Override
    public synchronized void cancelTask(String chapPathName){
    	super.cancelTask(chapPathName);
    	if(downloadingQueue.containsKey(chapPathName)){
    		downloadingQueue.remove(chapPathName);
    	}
    }
    
    public synchronized boolean getBookAutoOrder() {
        return bookAutoOrder;
    }
    
    public synchronized int getNextCacheChapMaxNum() {
        return nextCacheChapMaxNum;
    }
    
    @Override
    public synchronized void removeTask(String chapPathName){
    	super.removeTask(chapPathName);
    	if(downloadingQueue.containsKey(chapPathName)){
    		downloadingQueue.remove(chapPathName);
    	}
    }

    public synchronized void setBookAutoOrder(int cp) {
        bookAutoOrder = AutoOrderFeeManager.isAutoOrder(cp);
    }

    /**
     * A value of 0 also empties the queue and resets waiting tasks. Values above
     * MAX_CACHE_CHAP_NUM are clamped, so 8 is stored as 5. Negative values are stored as given.
     */
    public synchronized void setNextCacheChapMaxNum(int nextCacheChapMaxNum) {
        this.nextCacheChapMaxNum = nextCacheChapMaxNum;
        if (nextCacheChapMaxNum == 0) {
            clearPending();
        }

        if (this.nextCacheChapMaxNum > MAX_CACHE_CHAP_NUM) {
            this.nextCacheChapMaxNum = MAX_CACHE_CHAP_NUM;
        }
    }

    /** True while the file at path has a download task or waits in the queue. */
    public synchronized boolean isCaching(String path) {
        return hasTask(path) || downloadingQueue.containsKey(path);
    }

    public synchronized void clearPending() {
    	downloadingQueue.clear();
    	resetWaitingTasks();
    }


    /**
     * Looks at the first queued chapter without removing it from the queue. It returns early when
     * the queue is empty, when the task count is at the limit, or when a task for that path
     * already runs. If auto-order is on for cp and a new task is accepted, a fee request for that
     * chapter is added; otherwise the chapter is requested through ChapDownloadManager.
     */
    public synchronized void startNextDownload() {
        if (downloadingQueue.isEmpty()) {
            return;
        }
        
        if(getTaskCount() >= getMAXExecNum()){
        	// 已达最大并发数，等待当前任务下载结束后处理。
        	LOG.I("chap", "runing count:" + getTaskCount());
        	return;
        }
        
        String key = downloadingQueue.keySet().iterator().next();
        ChapDownloadTask task = downloadingQueue.get(key);
        if(task==null){
        	return;
        }
        if(hasTask(task.mDownloadInfo.filePathName)){
        	return;
        }
        
        int cp = task.getBookId();
        int index = task.getChapId();
        if(AutoOrderFeeManager.isAutoOrder(cp) && tryDownloadChapter(cp, index, "",null)){
        	String feeUrl = ChapDownloadManager.getInstance().buildChapFeeUrl(cp,index);
        	// 将该章节的订购请求加入订购队列
        	AutoOrderFeeManager.getInstance().addFee(feeUrl, key, 7);
        }else{
        	ChapDownloadManager.getInstance().requestChap(cp, index, 1);
        }
    }


    /**
     * Returns true only when the file is absent, no task exists for its path, and putTask
     * accepts the new task.
     */
    private boolean tryDownloadChapter(int cp, int index, String originUrl,String pathName) {
        String chapPathName = PATH.getChapPathName(cp, index);
        if(!FILE.isExist(chapPathName)){
        	ChapDownloadTask task = new ChapDownloadTask();
        	task.initChapTask(cp, index, originUrl, chapPathName);
			if(!hasTask(chapPathName)){
				return putTask(task);
			}
        }
        return false;
    }
    
    /**
     * Always returns the chapter's path; all download work is a side effect. If
     * ChapDownloadManager already runs a task for the path, it stops there. Otherwise that
     * manager's waiting task for the path is dropped first.
     */
    public synchronized String getChapterPathOrCache(int cp, int index) {
        String chapPathName = PATH.getChapPathName(cp, index);
        if (ChapDownloadManager.getInstance().hasTask(chapPathName)) {
            return chapPathName;
        }

        ChapDownloadManager.getInstance().removeWaitingTask(chapPathName);
        // With neither auto-order nor pre-caching on, the chapter is left to
        // ChapDownloadManager.requestChap.
        if ( bookAutoOrder || nextCacheChapMaxNum != 0) {
        	if(FILE.isExist(chapPathName) || hasTask(chapPathName)){
        		return chapPathName;
        	}
        	
        	// At the concurrency limit, the chapter is queued once, and only if its file is
        	// absent.
        	if(getTaskCount() >= getMAXExecNum()){
        		if(!downloadingQueue.containsKey(chapPathName)){
        			ChapDownloadTask task = new ChapDownloadTask();
        			if(!FILE.isExist(chapPathName)){
	                    task.initChapTask(cp, index, "", chapPathName);
	                    downloadingQueue.put(chapPathName, task);
        			}
                }
        	}else{
        		ChapDownloadTask task = null;
	        	// A queued chapter is moved out of the queue into a running task, with cp and
	        	// index taken from the queued task, and its fee request is then added.
	        	if (downloadingQueue.containsKey(chapPathName)) {
	        		task = downloadingQueue.remove(chapPathName);
	        		if(task==null){
	        			return chapPathName;
	        		}
	        		cp = task.getBookId();
	                index = task.getChapId();
	                putTask(task);
	        		AutoOrderFeeManager.getInstance().addFee(ChapDownloadManager.getInstance().buildChapFeeUrl(cp,index), chapPathName, 7);
	        	}else{
	        		// Otherwise a new task is tried, and the fee request is added only when
	        		// putTask accepted it.
	        		if(tryDownloadChapter(cp, index, "",null)){
	        			AutoOrderFeeManager.getInstance().addFee(ChapDownloadManager.getInstance().buildChapFeeUrl(cp,index), chapPathName, 7);
	        		}
	        	}
        	}
        } else {
            ChapDownloadManager.getInstance().requestChap(cp, index, 1);
        }

        return chapPathName;
    }
}
