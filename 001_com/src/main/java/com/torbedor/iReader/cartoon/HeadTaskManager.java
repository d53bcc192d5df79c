/*
 * Fetches chapter head information one task at a time on a single worker thread. addHeadTask puts
 * a HeadTask into a priority queue and into pendingTasks, keyed by path, so a path that is already
 * pending is not queued twice but can have its priority raised. If the task's file exists and
 * CartoonHeadManager has not marked the paint as newly downloaded, the worker reads the header
 * locally and posts message 910012. Otherwise it either sends the chapter CartoonHeadManager
 * already holds, or hands over a PaintHeadTask with a fee URL and waits on the static headLocker.
 * stop sets the flag, wakes the locker and queues an empty task so take can return.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.PaintHeadTask;
import com.torbedor.iReader.cartoon.download.PaintPage;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import app.core.AutoOrderFeeManager;
import app.core.CartoonPageRef;
import app.core.DrmPaths;
import app.core.StringUtil;

/**
 * 头部队列管理类
 */
public class HeadTaskManager {

	/************* inner class ****************/
	public static class HeadTask implements Comparable<HeadTask> {
		public String bookId;
		public int paintId;
		public int pageIndex;
		public String filePath;
		public String url;
		public int priority;
		public String path; // to mark unique

		/**
		 * Set at creation, and again by updateTimestamp when submitTask raises the priority;
		 * compareTo puts newer tasks first.
		 */
		private long createTime;

		public HeadTask(String bookId, int paintId, int pageIndex, String filePath,
				int priorty, String path) {
			this.bookId = bookId;
			this.paintId = paintId;
			this.pageIndex = pageIndex;
			this.filePath = filePath;
			// An empty bookId leaves url empty. Otherwise bookId must parse as an int, or
			// Integer.parseInt throws.
			this.url = StringUtil.isEmpty(bookId) ? "" : DrmPaths
					.getDrmPartPath(Integer.parseInt(bookId), paintId);
			this.priority = priorty;
			this.path = path;

			updateTimestamp();
		}

		private void updateTimestamp() {
			this.createTime = System.currentTimeMillis();
		}

		/**
		 * 定义优先级队列排序
		 */
		@Override
		public int compareTo(HeadTask another) {
			// A positive value places another ahead of this task, so a special open type goes
			// first and, otherwise, the newer task goes first.
			boolean anotherSpecial = CartoonUtil.isSpecialOpenType(another.priority);
			// Priority decides only when exactly one of the two tasks is a special open type. In
			// every other case the timestamps decide, and equal timestamps compare as 0.
			if (another.priority != this.priority
					&& anotherSpecial != CartoonUtil.isSpecialOpenType(this.priority)) {
				return anotherSpecial ? 1 : -1;
			}

			if (another.createTime > this.createTime) {
				return 1;
			} else if (another.createTime < this.createTime) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/************* inner class ****************/

	public class HeadWorkThread extends Thread {
		private HeadWorkThread() {
			super("---Cartoon HeadWork Thread");
		}

		/**
		 * 直接读取本地缓存里的头部文件并发送消息
		 * 
		 * @param headTask
		 */
		private void sendCachedHead(HeadTask headTask) {
			String header = cartcore.getEpubHeader(headTask.filePath);
			CartoonChapter chapter = CartoonUtil.parseHeader2(header);
			CartoonPageRef result = new CartoonPageRef(headTask.priority, headTask, chapter);
			APP.sendMessage(910012, result);
		}

		/**
		 * waitAndTake
		 */
		@Override
		public void run() {
			HeadTask headTask = null;
			while (true) {
				try {
					if (stopped) {
						return;
					}
					headTask = queue.take();
					// 检查下锁是不是解了 防止越界
					getHeadLocker().reset();
					if (headTask == null) {
						continue;
					}

					// A task with an empty bookId and paintId 0, such as the one stop queues, does
					// no work and goes straight to the stopped check.
					if (!StringUtil.isEmpty(headTask.bookId) || headTask.paintId != 0) {
						String cachePath = PATH
								.getCartoonPaintHeadPath(headTask.bookId,
										String.valueOf(headTask.paintId));

						boolean isDownloadNew = CartoonHeadManager.getInstance().downloadedIds
								.contains(headTask.paintId);
						// A paint in downloadedIds is fetched again even when its head file
						// exists.
						if (!FILE.isExist(headTask.filePath) || isDownloadNew) {
							String url = URL.appendURLParam(buildFeeUrl(
									headTask.bookId,headTask.paintId));
							PaintHeadTask task = new PaintHeadTask(url, headTask);
							CartoonChapter cacheChapter = CartoonHeadManager.getInstance()
									.loadHead(headTask.path);
							// Only a fresh fetch blocks the worker; a chapter CartoonHeadManager
							// already holds is sent at once.
							if (cacheChapter == null || isDownloadNew) {
								task.setHeadLocker(getHeadLocker());
								// 添加任务
								CartoonHeadManager.getInstance().addTask(task);
								// 启动任务
								CartoonHeadManager.getInstance()
										.startTask(headTask.path);

								// 阻塞，待获取到头信息后释放下一任务
								synchronized (getHeadLocker()) {
									// Checking notified covers a release that happened before this
									// point, so the worker does not wait for a notification that
									// was already sent.
									if (!getHeadLocker().notified) {
										getHeadLocker().wait();
									}
								}
							} else {
								CartoonHeadManager.getInstance().sendHeadMessage(
										headTask.priority, headTask, cacheChapter);
							}
						} else {
							sendCachedHead(headTask);
							// continue still runs the finally block, so the task is removed from
							// pendingTasks on this path too.
							continue;
						}
					}
					if (stopped) {
						return;
					}
				} catch (InterruptedException ex) {
					if (stopped) {
						return;
					}
				} finally {
					// Runs on every exit from the try, including continue, return and
					// interruption.
					if (headTask != null) {
						removePending(headTask);
					}
				}
			}
		}
	}

	private PriorityBlockingQueue<HeadTask> queue;
	/**
	 * The methods below lock the whole map so that a containsKey check and the following put or
	 * queue change cannot interleave with another submit.
	 */
	private ConcurrentHashMap<String, HeadTask> pendingTasks; // 排重 防止有相同的在执行
	/**
	 * Static, so every HeadTaskManager and every PaintHeadTask that is given it share this one
	 * lock.
	 */
	private static final PaintPage.PageLocker headLocker = new PaintPage.PageLocker(); // 头信息任务锁
	private HeadWorkThread worker;
	private boolean stopped;

	public HeadTaskManager() {
		stopped = false;
		pendingTasks = new ConcurrentHashMap<String, HeadTask>();
		queue = new PriorityBlockingQueue<HeadTask>();
		worker = new HeadWorkThread();

		worker.start();
	}

	/**
	 * 添加图的头信息抓取任务
	 * @param filePath
	 * @param path
	 * @param bookId
	 * @param paintId
	 * @param pageIndex
	 * @param priority
	 */
	public void addHeadTask(String filePath, String path, String bookId, int paintId,
					 int pageIndex, int priority) {
		HeadTask headTask = new HeadTask(bookId,paintId,pageIndex,filePath,priority,path);
		submitTask(headTask);
	}

	public static PaintPage.PageLocker getHeadLocker() {
		return headLocker;
	}

	/**
	 * 任务已存在时刷新权重，否则加入队列
	 */
	private void submitTask(HeadTask newPaintTask) {
		synchronized (pendingTasks) {
			if(!pendingTasks.containsKey(newPaintTask.path)){
				if (addPending(newPaintTask)) {
					queue.add(newPaintTask);
				}
			}else{
				HeadTask old = pendingTasks.get(newPaintTask.path);
				// Unless the worker was just let go from this very task unfinished (its head paused, as
				// loadChapter's resetFee does to an unpaid chapter) and has yet to drop it: queued anew.
				if (headLocker.notified && !headLocker.done && !queue.contains(old)) {
					pendingTasks.put(newPaintTask.path, newPaintTask);
					queue.add(newPaintTask);
					return;
				}
				if(newPaintTask.priority != old.priority
						&& CartoonUtil.isSpecialOpenType(newPaintTask.priority)){
					// Removing and re-adding makes the queue reorder the task by its new priority
					// and timestamp. A task the worker has already taken is not re-added and only
					// gets the new priority.
					boolean queued = queue.remove(old);
					old.priority = newPaintTask.priority;
					old.updateTimestamp();
					if (queued) {
						queue.add(old);
					}
				}
			}
		}
	}
	/**
	 * 加入待完成队列
	 * 
	 * @param headTask
	 * @return true for add done, oterwise return false
	 */
	private boolean addPending(HeadTask headTask) {
		synchronized (pendingTasks) {
			if (!pendingTasks.containsKey(headTask.path)) {
				LOG.I("LOG","PaintId:" + headTask.paintId + " Path:" + headTask.path);
				pendingTasks.put(headTask.path, headTask);
				return true;
			}
			return false;
		}
	}
	
	private String buildFeeUrl(String bid, int cpid) {		
		String url = URL.URL_CHAP_FEE + bid + "&cp=" + cpid + "&rt=3" + AutoOrderFeeManager.getInstance().getPk();
		return url;
	}

	private void clearPending() {
		synchronized (pendingTasks) {
			pendingTasks.clear();
		}
	}

	private void removePending(HeadTask task) {
		synchronized (pendingTasks) {
			// Removes the entry only if the path still maps to this exact task, so a replacement
			// put by submitTask's re-queue branch survives the old task's finally.
			pendingTasks.remove(task.path, task);
		}
	}

	/**
	 * 停止任务
	 */
	public void stop() {
		// The worker returns at its next stopped check. notifyAll releases it if it is waiting on
		// the head locker.
		stopped = true;
		try {
			synchronized (headLocker) {
				headLocker.notifyAll();
			}
		} catch (Exception e) {
		}
		//地址任意保证runnable退出死循环
		submitTask(new HeadTask("", 0, 0, "", -1, ""));
		// 清空任务
		clearPending();
	}

}
