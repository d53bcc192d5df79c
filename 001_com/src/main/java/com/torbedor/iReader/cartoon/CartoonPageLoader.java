/*
 * Loads comic page images for the reader screen and decodes them to bitmaps. createTask builds a
 * PaintPage, and dispatchTask either answers it from the shared memory cache or puts it on a
 * priority queue. One PageWorker thread takes tasks one at a time and tries the memory cache, then
 * a chapter paint file, then a downloaded page file. It downloads only after
 * waitForDownloadPermission allows it, and runs the bytes through a cartcore DRM check before
 * decoding. The worker and other threads coordinate through the static PageLocker and
 * DrmResultHolder, which setDownloadAllowed and destroy notify. Page results reach the UI as
 * message 910015 with a bitmap or 910016 on failure, and only for priorities that
 * CartoonUtil.isSpecialOpenType accepts.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.webp.libwebpJNI;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.download.PaintPage;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.util.LinkedHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import app.core.CartoonDownloadEvent;
import app.core.DrmPaths;
import app.core.MemoryCache;
import app.core.StringUtil;

import app.message.PageInfo;
/**
 * 图片页面加载器，管理图片下载、解码和渲染的核心调度
 * 处理单页图片的完整加载流程：检查缓存 → 检查本地文件 → 下载 → DRM 解密 → 解码 → 显示
 */
public class CartoonPageLoader {

	// ========== 状态常量 ==========
	
	/** 加载状态：空闲 */
	private static final int STATE_IDLE = 0;

	/** 加载状态：已允许 */
	private static final int STATE_ALLOWED = 1;

	/** 加载状态：已阻止 */
	private static final int STATE_BLOCKED = 2;


	// ========== 核心引用 ==========
	
	/** 关联的 Activity 引用 */
	private ActivityCartoon activity;

	/** 待处理任务队列 */
	private final PriorityBlockingQueue<PaintPage> taskQueue;
	/** 已加入处理流程的页面映射表，key 为缓存键 */
	private final LinkedHashMap<String, PaintPage> pageMap;
	/** 单页工作线程，负责从任务队列取任务并处理 */
	private final PageWorker singleWorker;
	/** 图片内存缓存管理器 */
	private MemoryCache memoryCache;

	/** 后台工作线程 */
	private CartoonDiskCacheThread cartoonDecodeThread;

	/** 判断下载器是否已销毁 */
	private boolean destroyed;

	/** 当前下载状态：空闲/允许/阻止 */
	private int loadState = STATE_IDLE;

	/** DRM 结果持有者，用于同步 DRM 鉴权结果 */
	private static final CartoonDrmRequester.DrmResultHolder drmResultHolder = new CartoonDrmRequester.DrmResultHolder();

	/** 页面锁标志，用于控制并发下载流程 */
	private static final PaintPage.PageLocker pageLocker = new PaintPage.PageLocker();

	/**
	 * 构造页面加载器
	 * 初始化缓存、后台线程、任务队列和工作线程
	 * @param activity 关联的阅读器 Activity
	 */
	public CartoonPageLoader(ActivityCartoon activity) {
		// Both background threads start before the constructor returns, so the worker may already
		// be blocked in taskQueue.take() when the first task arrives.
		this.activity = activity;
		// Uses the memory cache owned by VolleyLoader's image loader; this class locks on that
		// object for every read and write it makes.
		memoryCache = VolleyLoader.getInstance().getImageLoader().getMemoryCache();
		cartoonDecodeThread = new CartoonDiskCacheThread();
		cartoonDecodeThread.start();

		taskQueue = new PriorityBlockingQueue<PaintPage>();
		pageMap = new LinkedHashMap<String, PaintPage>();
		// A single worker handles tasks strictly one after another, which matters because the page
		// locker and DRM holder are single static objects.
		singleWorker = new PageWorker("PageWork-Single");
		singleWorker.start();
	}

	/**
	 * 获取 DRM 结果持有者
	 * @return DRM 结果持有者
	 */
	private static CartoonDrmRequester.DrmResultHolder getDrmResultHolder() {
		return drmResultHolder;
	}

	/**
	 * 获取页面锁
	 * @return 页面锁
	 */
	private static PaintPage.PageLocker getPageLocker() {
		return pageLocker;
	}

	/**
	 * 提交下载任务
	 * 先查缓存，命中则发成功事件，未命中加入队列
	 * @param pageItem 页面信息
	 */
	private void dispatchTask(PaintPage pageItem) {
		// 1. 生成任务唯一标识
		String cacheKey = (pageItem == null) ? "" : pageItem.getPath();
		// The key is read before the null check, so a null task gets an empty key but is then
		// dropped without touching the map or the queue.
		if (pageItem == null) {
			return;// 空任务直接丢弃
		}
		// 2. 检查pageMap中是否已有相同任务
		synchronized (pageMap) {
			// pageMap only holds tasks the worker has already taken from the queue, so this test
			// finds a page being processed now, not one still waiting in taskQueue.
			if (pageMap.containsKey(cacheKey)) {
				// 2.1 任务已存在：更新优先级（如有变化）
				PaintPage existingTask = pageMap.get(cacheKey);
				// For a duplicate, the priority changes only when the new one is a special open
				// type; a duplicate at an ordinary priority leaves the running task as it was.
				if (existingTask != null && existingTask.priority != pageItem.priority) {
					if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
						existingTask.setPriority(pageItem.priority);
						 //更新时间戳
						existingTask.updateTimestamp();
					}
				}
				return;// 任务已存在，不再重复添加
			}
		}
		// 3. 新任务：先查内存缓存
		Bitmap bitmap;
		// Locking the cache object itself keeps this lookup from interleaving with a put from
		// cacheBitmap or a read by the worker.
		synchronized (memoryCache) {
			// 3.1 从缓存获取图片
			bitmap = memoryCache.getBitmap(cacheKey);
			// 3.2 有效性校验
			if (BitmapUtil.isBitmapInvalid(bitmap)) {
				bitmap = memoryCache.getBitmap(cacheKey);// 缓存无效时再取一次
			}
		}
		// 4. 缓存命中：直接返回图片
		if (!BitmapUtil.isBitmapInvalid(bitmap)) {
			// 4.1 仅特殊打开类型需要通知UI
			if (!CartoonUtil.isSpecialOpenType(pageItem.priority)) {
				// A cached page at an ordinary priority needs no message and is not queued either.
				return;// 非特殊类型，缓存命中无需额外处理
			}
			// 4.2 构建事件并发送给UI
			CartoonDownloadEvent event = new CartoonDownloadEvent(pageItem.bookId, pageItem.chapterId, pageItem.pageIndex);
			event.bitmap = bitmap;// 设置图片资源
			sendToActivity(910015, event);//to UI
			return;
		}
		// 5. 缓存未命中：加入任务队列等待处理
		taskQueue.add(pageItem);
	}

	/**
	 * 将页面添加到待处理映射表
	 * @param pageItem 页面信息
	 */
	private void addTask(PaintPage pageItem) {
		// 步骤1：生成任务唯一标识
		String cacheKey = (pageItem == null) ? "" : pageItem.getPath();
		// 步骤2：同步加入待处理映射表，防止重复提交同一任务
		synchronized (pageMap) {
			// The first task stored under a key stays; a later one with the same path does not
			// replace it, so dispatchTask's priority update acts on the first.
			if (!pageMap.containsKey(cacheKey)) {// 仅当不存在时才添加
				pageMap.put(cacheKey, pageItem);
			}
		}
	}

	/**
	 * 单页任务工作线程。
	 * <p>
	 * 调度流程：Task 分发 → 内存缓存检查 → 本地文件检查 → 网络下载 → DRM 验证 → 解码 → 回调 UI
	 * </p>
	 */
	public class PageWorker extends Thread {

		/** 当前递归深度，render→drm→render 等情况会递增，防止死循环 */
		private int depth;

		private PageWorker(String name) {
			super("---Cartoon " + name);
		}

		@Override
		public void run() {
			// ========== 主循环：持续处理队列中的下载任务 ==========
			PaintPage pageItem = null;   // 当前取出的下载任务
			// The loop ends only through destroyed, which is checked before each take, after the
			// terminating task, after the download wait and on interruption.
			while (true) {
				try {

					// 检查页面加载器是否已销毁
					if (destroyed)
						return;
					// ========== 1. 阻塞获取任务 ==========
					pageItem = taskQueue.take();

					// ========== 2. 终止任务检测 ==========
					if (pageItem != null && StringUtil.isValidId(pageItem.bookId) && pageItem.chapterId == 0) {
						// 销毁时提交的空任务（书籍ID为空、章节ID为0）为终止任务

						if (destroyed)
							return;
						// Tasks with a valid bookId and chapterId 0 are never processed: the loop
						// exits if destroy has run, otherwise it moves to the next task.
						continue;	// 否则继续处理下一个任务
					}

					// ========== 3. 缓存检查：优先从内存获取 ==========
					String taskKey = pageItem.getPath(); // 任务唯一标识

					// Registering the task lets dispatchTask see duplicates while it runs; the
					// finally block removes the key again on every path out of this iteration.
					addTask(pageItem);   // 加入待处理映射

					// The locker is shared by every page and every loader instance. Resetting it
					// here stops the previous task's result from deciding this one.
					getPageLocker().reset();
					// depth counts calls to decodeAndSend and decodeFromPaint for this task. Both
					// refuse once it exceeds 1: the first call runs at 0, a retry at 1, and a
					// third call stops, so one DRM retry is allowed.
					depth = 0;	// 重置递归深度

		            Bitmap bitmap;

		            // 3.1 获取内存缓存锁，保证线程安全
		            synchronized (memoryCache) {
		                // 3.2 从内存缓存中获取图片
		                bitmap = memoryCache.getBitmap(taskKey);
		                // 3.3 缓存图片无效时，重新获取一次
		                if (BitmapUtil.isBitmapInvalid(bitmap)) {
		                	bitmap = memoryCache.getBitmap(taskKey);
		                }
		            }

		            // ========== 4. 内存缓存命中：直接返回图片 ==========
		            if (!BitmapUtil.isBitmapInvalid(bitmap)) {
		            	// A memory hit ends the task here, with no file or network work.
		            	sendBitmapResult(pageItem,bitmap);
		            	continue;   // 继续处理下一个任务
		            }

		            // ========== 5. 检查本地渲染文件 ==========
		            String paintFilePath = PATH.getPaintPath(pageItem.bookId, String.valueOf(pageItem.chapterId));
		            // 5.2 渲染文件存在：基于文件渲染
					if (FILE.isExist(paintFilePath)) {
						// A chapter paint file on disk takes precedence over per-page files and
						// downloads.
						decodeFromPaint(pageItem);
						continue;
					}

		             // ========== 6. 检查单页图片文件 ==========
					String fileDstPath = pageItem.getFileDstPath();
					// An already downloaded page file skips both the permission check and the
					// download; marking the locker done lets step 8 pass straight through and step
					// 9 decode the file.
					if (FILE.isExist(fileDstPath)) {
						getPageLocker().markDone();// 文件存在：直接允许处理
					} else {
						// ========== 7. 文件不存在：等待下载许可并执行下载 ==========
						// 7.1 等待用户/系统授权才允许执行下载
						waitForDownloadPermission();
						// 7.2 验证下载权限已授予
						if (!isOnlineFlagSet()) {// 下载权限未授予：广播错误信息
							 //状态广播
							if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
								// A refused permission ends the task. Only special-priority pages
								// report 910016, and they do so through APP.sendMessage rather
								// than sendToActivity.
								APP.sendMessage(910016, new CartoonDownloadEvent(pageItem.bookId, pageItem.chapterId, pageItem.pageIndex));
							}
							continue;
						} else {
							// 7.3 锁定状态：准备执行下载
							if (destroyed)
								return;
							// The locker is cleared again after the permission step set it, so
							// done now reflects only the download that is handed this locker.
							getPageLocker().reset();
							pageItem.setPageLocker(getPageLocker());
							// 7.5 执行下载
							pageItem.download();
						}
					}
					// ========== 8. 等待下载完成信号 ==========
					// 8.1 获取页面锁保证线程安全
					synchronized (getPageLocker()) {
						// This is a single check, not a loop, so any notify ends the wait and step
						// 9 reads done to tell success from failure. wait releases the monitor, so
						// setDownloadAllowed and destroy can enter meanwhile.
						if (!getPageLocker().done) {
							getPageLocker().wait();
							}
					}

					// destroy resets and notifies the locker, so a worker woken by it must stop
					// here rather than send an error for the page.
					if (destroyed)
						return;

					// ========== 9. 下载结果处理 ==========
					if (getPageLocker().done) {
						// A fresh object from cartoonDecodeThread.obtain() is submitted to that
						// thread before the page bytes are read back with getFromDiskCache.
						cartoonDecodeThread.submit(cartoonDecodeThread.obtain());
						byte[] fromDisk = pageItem.getFromDiskCache();
						// Both the file-exists branch and a finished download end here, with
						// decodeAndSend running the DRM check on the raw bytes.
						decodeAndSend(pageItem, fromDisk);

					} else {
						sendError(pageItem);
					}

				} catch (InterruptedException e) {
					// An interrupt outside shutdown is ignored and the loop takes the next task.
					if (destroyed) {
						return;
					}
				} finally {
					// Also runs after every continue. If take itself was interrupted, pageItem
					// still holds the previous task, and removing an absent key does nothing.
					if (pageItem != null) {
						removeFromPageMap(pageItem.getPath());
					}
				}
			}
		}

        /**
         * 发送下载错误事件到UI层
         * @param pageItem 页面信息
         */
		private void sendError(PaintPage pageItem) {
			// Other priorities fail without any message.
			if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
				CartoonDownloadEvent blink = new CartoonDownloadEvent(pageItem.bookId, pageItem.chapterId,
						pageItem.pageIndex);
				sendToActivity(910016, blink);
			}
		}

        /**
         * DRM 解密后解码图片并发送给UI
         * @param pageItem 页面信息
         * @param data 图片数据
         */
		private void decodeAndSend(PaintPage pageItem, byte[] data) {
			CartoonDownloadEvent blink;
			Bitmap bitmap;
			// The event is built first so every exit below, including the depth guard and the
			// catch block, reports the same page.
			blink = new CartoonDownloadEvent(pageItem.bookId, pageItem.chapterId, pageItem.pageIndex);
			// 防止无限递归, 图片 drm->render->drm
			if (depth > 1) {
				// A third entry for one task stops here, so a DRM state that keeps asking for a
				// retry cannot recurse without end.
				if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
					sendToActivity(910016, blink);
				}
				return;
			}
			depth++;
			// cartcore objects are cached per book and chapter in CartoonBook.paintCache under the
			// key built with true, while decodeFromPaint uses the key built with false.
			cartcore local = CartoonBook.paintCache.get(CartoonBook.paintCache.buildCacheKey(pageItem.bookId, pageItem.chapterId, true));
			if (local == null) {
				local = new cartcore(PATH.getPaintPath(String.valueOf(pageItem.bookId), String.valueOf(pageItem.chapterId)));
				CartoonBook.paintCache.put(CartoonBook.paintCache.buildCacheKey(pageItem.bookId, pageItem.chapterId, true), local);
			}
			String token = DrmPaths.getDrmPartPath(Integer.parseInt(pageItem.bookId), pageItem.chapterId);
			// The token path is set on every call, retries included, before the native decode.
			local.setToken(token);
			try {
				pageItem.getPath();
				// The whole downloaded buffer goes to the native check. A result of -1 deletes the
				// page file, so step 6 finds no file next time and downloads it again.
				int ret = local.decodeOnlinePage(Integer.parseInt(pageItem.bookId), pageItem.chapterId, data);
				if (ret == -1) {
					String fileDstPath = pageItem.getFileDstPath();
					if (FILE.isExist(fileDstPath)) {
						FILE.delete(fileDstPath);
					}
					if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
						sendToActivity(910016, blink);
					}
					return;
				}
				// The shared holder is cancelled so a previous page's result cannot decide this
				// one. Its state is then set here or by the CartoonDrmRequester it is passed to,
				// and is read right after that call returns.
				getDrmResultHolder().cancel();
				// Example: ret 0 gives state 1, so the page is decoded, cached and sent as 910015;
				// 408 or any unlisted code gives state 5, a plain failure.
				switch (ret) {
				case 0:
					getDrmResultHolder().state = 1;
					break;
				case 405:
					new CartoonDrmRequester(pageItem.bookId, pageItem.chapterId, false,
							getDrmResultHolder()).requestToken();
					break;
				case 406:
					new CartoonDrmRequester(pageItem.bookId, pageItem.chapterId, false,
							getDrmResultHolder()).requestTimeStamp();
					break;
				case 407:
					new CartoonDrmRequester(pageItem.bookId, pageItem.chapterId, true,
							getDrmResultHolder()).requestToken();
					break;
				case 408:
					getDrmResultHolder().state = 5;
					break;
				default:
					getDrmResultHolder().state = 5;
					break;
				}
				blink.code = getDrmResultHolder().code;
				blink.message = getDrmResultHolder().message;
				blink.status = getDrmResultHolder().detail;
				// 结果：1 成功，2/3 重试，4 DRM 错误，5 失败
				switch (getDrmResultHolder().state) {
				case 1:
					local.setTokenStatus(true);
					// 条形漫画与普通漫画解码方式不同
					if (pageItem.chapterHead.chapter.isLoaded()) {
						// 条形漫画：使用分块解码，传入整张图片的byte数据
						bitmap = decodeTiledRegion(pageItem, data, 0, data.length, pageItem.cacheKey);
					} else {
						// Pages of a chapter whose isLoaded() is true are cut out by region; the
						// rest are decoded whole and scaled toward the screen size.
						bitmap = decodeBitmap(data, 0, data.length, pageItem.cacheKey);
                    }
					// Caching under getPath() lets the next request for this page be answered in
					// dispatchTask or at step 4.
					cacheBitmap(pageItem.getPath(), bitmap);
					blink.bitmap = bitmap;
					sendResult(pageItem, blink);
					break;
				case 2:
				case 3:
					// States 2 and 3 set the token again and rerun the whole check on the same
					// bytes; depth limits this to one retry.
					local.setToken(token);
					decodeAndSend(pageItem, data);
					break;
				case 4:
					// Only DRM codes 20708 to 20712 add the 412 message; the 910016 failure below
					// is sent for special priorities either way.
					sendDrmStatus(pageItem.chapterId, blink,
							getDrmResultHolder().status);
					if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
						sendToActivity(910016, blink);
					}
					break;
				case 5:
					if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
						sendToActivity(910016, blink);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any exception from the native calls or decoding is logged and reported as a
				// failure, and in this case the page file is kept.
				if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
					sendToActivity(910016, blink);
				}
				LOG.e(e);
			}
		}

        /**
         * 发送下载结果
         * @param pageItem 页面信息
         * @param blink 附带图片数据的事件对象
         */
		private void sendResult(PaintPage pageItem, CartoonDownloadEvent blink) {
			if (!CartoonUtil.isSpecialOpenType(pageItem.priority)) {
				return;
			}
			sendToActivity(910015, blink);
		}

        /**
         * 发送下载结果
         * @param pageItem 页面信息
         * @param bitmap 图片数据
         */
        private void sendBitmapResult(PaintPage pageItem, Bitmap bitmap) {
            // ========== 检查任务类型：只有特殊类型才通知 ==========
            if (!CartoonUtil.isSpecialOpenType(pageItem.priority)) {
        		return;// 普通任务不通知，直接返回
            }
            CartoonDownloadEvent blink = new CartoonDownloadEvent(pageItem.bookId, pageItem.chapterId, pageItem.pageIndex);
            // ========== 设置图片数据 ==========
            blink.bitmap = bitmap;
            // ========== 发送成功消息 ==========
            sendToActivity(910015, blink);
        }


        /**
         * 从本地渲染文件解码页面并发送给UI
         * @param pageItem 页面信息
         */
		private void decodeFromPaint(PaintPage pageItem) {
			// Uses the key built with false and sets the token only when the cartcore is first
			// created; later calls reuse the cached instance and its token status.
			String cacheKey = CartoonBook.paintCache.buildCacheKey(pageItem.bookId, pageItem.chapterId, false);
			cartcore local = CartoonBook.paintCache.get(cacheKey);
			if (local == null) {
				local = new cartcore(PATH.getPaintPath(pageItem.bookId, String.valueOf(pageItem.chapterId)));
				CartoonBook.paintCache.put(cacheKey, local);
				local.setToken(DrmPaths.getDrmPartPath(Integer.parseInt(pageItem.bookId), pageItem.chapterId));
			}

			CartoonDownloadEvent blink;
			int ret;
			blink = new CartoonDownloadEvent(pageItem.bookId, pageItem.chapterId, pageItem.pageIndex);

			// 防止无限递归, 图片 drm->render->drm
			if (depth > 1) {
				if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
					sendToActivity(910016, blink);
				}
				return;
			}
			depth++;

			// openBook and the DRM requests run only while this instance's token is not yet
			// accepted; once it is, later pages go straight to reading the paint file.
			if (!local.isTokenStatus()) {
				ret = local.openBook();
				// Unlike decodeAndSend, this path uses a fresh local holder, so destroy's cancel
				// and notifyAll on the shared holder do not reach it.
				CartoonDrmRequester.DrmResultHolder drmResultHolder = new CartoonDrmRequester.DrmResultHolder();
				switch (ret) {
				case 0:
					drmResultHolder.state = 1;
					break;
				case 405:
					new CartoonDrmRequester(pageItem.bookId, pageItem.chapterId, false, drmResultHolder)
							.requestToken();
					break;
				case 406:
					new CartoonDrmRequester(pageItem.bookId, pageItem.chapterId, false, drmResultHolder)
							.requestTimeStamp();
					break;
				case 407:
					new CartoonDrmRequester(pageItem.bookId, pageItem.chapterId, true, drmResultHolder)
							.requestToken();
					break;
				case 408:
					drmResultHolder.state = 5;
					break;
				default:
					break;
				}
				blink.code = drmResultHolder.code;
				blink.message = drmResultHolder.message;
				blink.status = drmResultHolder.detail;
				// 结果：1 成功，2/3 重试，4 DRM 错误，5 失败
				switch (drmResultHolder.state) {
				case 1:
					local.setTokenStatus(true);
					break;
				case 2:
				case 3:
					// A retry sets the token again and restarts from the top; the raised depth
					// means a second retry ends in the depth guard with 910016.
					local.setToken(DrmPaths.getDrmPartPath(Integer.parseInt(pageItem.bookId), pageItem.chapterId));
					decodeFromPaint(pageItem);

					return;
				case 4:

					sendDrmStatus(pageItem.chapterId, blink, drmResultHolder.status);
					if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
						sendToActivity(910016, blink);
					}
					break;
				case 5:
					if (CartoonUtil.isSpecialOpenType(pageItem.priority)) {
						sendToActivity(910016, blink);
					}
					break;
				default:
					break;
				}
			}
			// This is reached after a success above or when the token was already accepted. States
			// 4 and 5 leave the flag false, so nothing is decoded.
			if (local.isTokenStatus()) {
				Bitmap bitmap ;
				// Example: a page with length 0 gets a 512000-byte buffer, and one with length
				// 80000 gets exactly 80000 bytes; getImageData's return value becomes the decode
				// length.
				int readLength = pageItem.length == 0 ? 512000 : pageItem.length ;
				byte[] imageData = new byte[readLength];
						// Locking on the cartcore class serialises reading and decoding from any
						// paint file across all instances and threads.
						synchronized(cartcore.class) {
							int imageDataSize = 0;
							//条形漫画解码
							if (pageItem.chapterHead.chapter.isLoaded()){
								imageDataSize = local.getImageData(pageItem.chapterHead.lineIndex, readLength, imageData);
								bitmap = decodeTiledRegion(pageItem, imageData, 0, imageDataSize, pageItem.cacheKey);
							}else{
								imageDataSize = local.getImageData(pageItem.pageIndex, readLength, imageData);
								bitmap = decodeBitmap(imageData, 0, imageDataSize, pageItem.cacheKey);
							}
						}
				cacheBitmap(pageItem.getPath(), bitmap);
				if (!CartoonUtil.isSpecialOpenType(pageItem.priority)) {
					return;
				}
				blink.bitmap = bitmap;
				sendResult(pageItem, blink);
			}
		}
	}

	/**
	 * 清空待处理映射表和任务队列
	 */
	public void clearAll() {
		// Both are cleared under the pageMap lock. A task the worker is already running is not
		// stopped, and its finally block still removes its own key.
		synchronized (pageMap) {
			pageMap.clear();    // 清空任务映射表
			taskQueue.clear();  // 清空任务队列
		}
	}

	/**
	 * 恢复被暂停的加载状态
	 * 如果当前状态为阻止，重置为空闲状态
	 */
	public final void resumeIfPaused() {
		// Only a refusal is forgotten; an earlier permission stays in force.
		if (loadState == STATE_BLOCKED) {
			loadState = STATE_IDLE;// 重置状态，允许重新加载
		}
	}

	/**
	 * 重置加载状态为空闲
	 */
	public final void resetLoadState() {
		// This also drops a granted permission, so the next download may ask the user again when
		// the network alert is enabled.
		loadState = STATE_IDLE;
	}

	/**
	 * 检查下载权限，必要时阻塞线程。
	 * 根据网络类型和状态走不同策略
	 */
	public final void waitForDownloadPermission() {
		synchronized (getPageLocker()) {
			// Runs on the worker thread while it holds the locker monitor. The outcome is left in
			// the locker's done flag, which isOnlineFlagSet reads.
			int netType = Device.getNetType();

			// Net type -1 always refuses and type 3 always allows, whatever loadState holds; other
			// types follow loadState.
			if (netType != -1) {
				if (netType != 3) {

					// Once setDownloadAllowed has stored an answer, later pages reuse it through
					// loadState instead of asking again.
					int state = loadState;

					if (state == STATE_ALLOWED) {
						getPageLocker().markDone();

					} else if (state == STATE_BLOCKED) {
						getPageLocker().reset();

					} else if (state == STATE_IDLE) {

						// When idle with the alert enabled, message 910025 is posted to the
						// current handler after 1000 ms and the worker waits until
						// setDownloadAllowed notifies it. With no handler, the download is
						// refused.
						if (CartoonHelper.isNetworkAlertEnable()) {
							getPageLocker().done = false;
							try {
								Handler h = APP.getCurrHandler();
								if (h != null) {
									// 请求UI询问用户，等待 setDownloadAllowed 唤醒
									h.sendEmptyMessageDelayed(910025, 1000);
									getPageLocker().wait();
								} else {
									getPageLocker().reset();
								}
							} catch (InterruptedException e) {
								// After an interrupt, done keeps the false value set above, so the
								// download is refused.
								LOG.e(e);
							}
						} else {
							getPageLocker().markDone();
						}
					}
				} else {
					getPageLocker().markDone();
				}
			} else {
				getPageLocker().reset();
			}
		}
	}

	/**
	 * 设置线程是否可以继续
	 * 
	 * @param allow 是否允许下载
	 */
	public final void setDownloadAllowed(boolean allow) {
		// Sets done and loadState together under the locker monitor; notify then wakes one waiter,
		// the single worker.
		synchronized (getPageLocker()) {
			getPageLocker().done = allow;
			if (allow) {
				loadState = STATE_ALLOWED;
			} else {
				loadState = STATE_BLOCKED;
			}
			getPageLocker().notify();
		}
	}

	/**
	 * 判断当前下载允许标志是否已设置
	 * @return true表示允许下载，false表示不允许
	 */
	public static final boolean isOnlineFlagSet() {
		// Reads done without taking the locker monitor; the worker calls it on its own thread
		// right after waitForDownloadPermission.
		return getPageLocker().done;
	}

	/**
	 * 将Bitmap放入内存缓存
	 * @param path 图片路径（缓存键）
	 * @param bitmap 待缓存的Bitmap对象
	 */
	private void cacheBitmap(String path, Bitmap bitmap) {
		// 步骤1：同步访问内存缓存，防止并发问题
		synchronized (memoryCache) {
			// 步骤2：验证参数有效性
			if (BitmapUtil.isBitmapInvalid(bitmap) || StringUtil.isEmpty(path)) {
				// A null or invalid bitmap, or an empty path, is never cached, so a failed decode
				// leaves no entry and the next request tries again.
				return;// 无效参数，不进行缓存
			}
			// 步骤3：将Bitmap存入内存缓存
			memoryCache.put(path, bitmap);
		}
	}

	/**
	 * 从待处理映射表中移除页面
	 * @param path 页面缓存键
	 */
	private void removeFromPageMap(String path) {
		synchronized (pageMap) {
			pageMap.remove(path);
		}
	}

	/**
	 * 创建页面任务并提交处理
	 * 
	 * @param chapter 页面所属章节信息
	 * @param path 页面路径
	 * @param priority 加载优先级
	 * @return 页面对象
	 */

	public PaintPage createTask(CartoonChapter.Page chapter, String path, int priority) {
		// The cacheKey combines path, chapterId and pageIndex, while pageMap and the memory cache
		// use getPath(). length comes from the page's size and sizes the buffer in
		// decodeFromPaint.
		PaintPage image = new PaintPage(chapter.paintUrl, path, chapter.chapter.chapterId, chapter.pageIndex, chapter.chapter.getPageSize(), priority, CartoonUtil.buildPageCacheKey(path, chapter.chapter.chapterId, chapter.pageIndex));
		image.chapterHead = chapter;
		image.length = chapter.size;
		// The task is returned whether it was queued, answered from cache or dropped as a
		// duplicate.
		dispatchTask(image);

		return image;
	}

	/**
	 * 销毁加载器：唤醒等待中的线程并让工作线程退出
	 */

	public void destroy() {
		// 标记已销毁，阻止生产者提交新任务
		destroyed = true;

		// Order matters: destroyed is set first so the worker exits after any wake-up, the queued
		// task unblocks take(), and notifyAll frees a worker waiting on the locker. An exception
		// in any step is swallowed and skips the steps after it.
		try {
			// 1. 提交终止任务，唤醒工作线程
			dispatchTask(new PaintPage("", "", 0, 0, 0, 0, ""));
			// 2. 通知等待许可的线程醒来
			synchronized (getPageLocker()) {
				getPageLocker().reset();
				getPageLocker().notifyAll();
			}
			// 3. 唤醒等待DRM结果的线程
			synchronized (getDrmResultHolder()) {
				// Wakes any thread waiting on the shared DRM holder, after cancelling it.
				getDrmResultHolder().cancel();
				getDrmResultHolder().notifyAll();
			}
			// 4. 清理待处理映射表
			synchronized (pageMap) {
				pageMap.clear();
			}
			if (cartoonDecodeThread != null) {
				cartoonDecodeThread.shutdown();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * 对 DRM 错误码发送 DRM 状态消息
	 * @param chapterId 章节ID
	 * @param blink 下载事件对象
	 * @param drmStatus DRM 检查返回的状态
	 */
	private void sendDrmStatus(final int chapterId, CartoonDownloadEvent blink, int drmStatus) {
		// The range is inclusive. Message 412 carries chapterId in arg1, drmStatus in arg2, the
		// text in obj and blink.status under KEY_DRM_STATUS.
		if (blink.code >= 20708 && blink.code <= 20712) {
			Handler h = APP.getCurrHandler();
			if (h != null) {
				Message msg = h.obtainMessage();
				msg.what = 412;
				msg.arg1 = chapterId;
				msg.arg2 = drmStatus;
				msg.obj = blink.message;
				Bundle b = new Bundle();
				b.putInt("KEY_DRM_STATUS", blink.status);				
				msg.setData(b);
				h.sendMessage(msg);
			}
		}

	}

	/**
	 * 将事件发送给UI
	 * @param id 事件类型ID（910015 下载成功，910016 下载失败）
	 * @param obj 事件数据对象
	 */
	public void sendToActivity(int id, Object obj) {
   		// Without an activity the event goes through APP.sendMessage; if the activity's handler is
   		// null, the event is not sent.
   		if (activity == null) {
			APP.sendMessage(id, obj);// 若Activity为空，通过APP直接发送
		} else {
			Handler h = activity.getHandler();
			if (h != null) {
				Message msg = h.obtainMessage();
				msg.what = id;
				msg.obj = obj;
				h.sendMessage(msg);// 通过Activity的Handler发送
			}
		}
	}

	/**
	 * 判断数据是否为 WebP 格式（RIFF....WEBP 文件头）
	 *
	 * @param rawdata 图片数据
	 * @return 是 WebP 返回 true
	 */
	private final boolean isWebp(byte[] rawdata) {
		// Needs more than 12 bytes, then matches "RIFF" at bytes 0 to 3 and "WEBP" at bytes 8 to
		// 11; bytes 4 to 7 are not checked.
		if (rawdata != null && rawdata.length > 12 && rawdata[0] == 0x52 && rawdata[1] == 0x49
				&& rawdata[2] == 0x46 && rawdata[3] == 0x46 && rawdata[8] == 0x57
				&& rawdata[9] == 0x45 && rawdata[10] == 0x42 && rawdata[11] == 0x50) {
			return true;
		}

		return false;
	}

	/**
	 * 单张图片解码方法，支持 WebP 格式。
	 *
	 * @param rawdata 图片数据
	 * @param offset 数据起始偏移量
	 * @param length 数据长度
	 * @param cacheKey 缓存键
	 * @return 解码后的 Bitmap，失败返回 null
	 */
	private final Bitmap decodeBitmap(byte[] rawdata, int offset, int length, String cacheKey) {
		// A zero length returns null before any decoder runs.
		if (length == 0) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			if (isWebp(rawdata)) {
				// WebP 格式特殊处理：先获取尺寸信息，再解码
				int[] ret_width = new int[] { 0 };
				int[] ret_height = new int[] { 0 };
				// The WebP path reads from the start of the array, which matches the offset 0 that
				// every caller here passes.
				libwebpJNI.webPGetInfo(rawdata, length, ret_width, ret_height);
				// The bitmap is sized from the dimensions webPGetInfo wrote into the one-element
				// arrays.
				bitmap = Bitmap.createBitmap(ret_width[0], ret_height[0], Bitmap.Config.RGB_565);
				boolean ok = libwebpJNI.webPDecodeRGB565ToBitmap(rawdata, length, ret_width,
						ret_height, bitmap);
				if (!ok) {
					if (!BitmapUtil.isBitmapInvalid(bitmap))
						bitmap.recycle();
					// If decoding straight into the bitmap fails, the bitmap is recycled and the
					// RGBA pixel array is copied into a new RGB_565 bitmap instead.
					int[] result = libwebpJNI.webPDecodeRGBA(rawdata, length, ret_width, ret_height);
					if (result != null && result.length > 0) {
						bitmap = Bitmap.createBitmap(result, ret_width[0], ret_height[0],
								Bitmap.Config.RGB_565);
					}
				}
			} else {
				// 单张图片统一使用 decodeSampledBitmap 解码
				bitmap = CartoonUtil.decodeSampledBitmap(rawdata, offset, length, DeviceInfor.DisplayWidth(), DeviceInfor.DisplayHeight());
			}
			// 读取位图边缘处理开关（当前未使用）
			boolean enableBitmapEdger = ConfigMgr.getInstance().getReadConfig().mEnableBitmapEdger;
		} catch (OutOfMemoryError e) {
			// 内存不足：提示并关闭当前页面
			final Activity currActivity = APP.getCurrActivity();
			// On OutOfMemoryError the user is shown a low-memory message and the current activity
			// is finished on the UI thread; the method still returns whatever bitmap was assigned.
			if (currActivity != null) {
				currActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						APP.showToast(APP.getResources().getString(R.string.low_memory_tip));
						currActivity.finish();
					}
				});
			}
		} catch (Throwable e2) {
			// Other errors are logged, and the bitmap built so far or null is returned.
			LOG.e(e2);
		}
		return bitmap;
	}

	/**
	 * 条形漫画按区域解码图片。
	 *
	 * @param page 页面对象（包含 chapterHead）
	 * @param rawdata 图片数据
	 * @param offset 数据起始偏移量
	 * @param length 数据长度
	 * @param cacheKey 缓存 Key
	 * @return 解码后的区域图片，失败返回 null
	 */
	private final Bitmap decodeTiledRegion(PaintPage page, byte[] rawdata, int offset, int length, String cacheKey) {
		BitmapRegionDecoder decoder = null;
		 Bitmap mCachedBitmap = null;
		try {
			// Only the region rectangle below is decoded, not the whole image.
			decoder = BitmapRegionDecoder.newInstance(rawdata, 0, length, false);
			CartoonChapter.PageInfo chapterHead = page.chapterHead;
			// chapterHead.index gives the width, and the strip spans offsetY to height. Example:
			// index 1080, offsetY 1000 and height 2500 give region (0,1000)-(1080,2500), 1500
			// pixels tall.
			int imgWidth = chapterHead.index;
			int imgHeight = chapterHead.height - chapterHead.offsetY;

			// 计算合理的缩放比例
			int realTW = DeviceInfor.DisplayWidth();
			int realTH = imgHeight;
			BitmapFactory.Options options = CartoonUtil.createDecodeOptions(realTW, realTH, false);

			// 检测图片是否过大，需要缩放
			if (imgHeight > DeviceInfor.DisplayHeight() || imgWidth > DeviceInfor.DisplayWidth()) {
				// A sample size is computed only when the strip is taller or wider than the
				// display; otherwise the options from createDecodeOptions are used as they are.
				options.inSampleSize = CartoonUtil.calcSampleSize(options, DeviceInfor.DisplayWidth(), imgHeight);
			}

			Rect rect = new Rect(0, chapterHead.offsetY, chapterHead.index, chapterHead.height);
			mCachedBitmap = decoder.decodeRegion(rect, options);

		} catch (OutOfMemoryError oom) {
			// After an OutOfMemoryError, the region is decoded once more at a sample size of 4 in
			// RGB_565. The image loader is then told to free memory whether or not that worked.
			LOG.E("CartoonParserPage", "条形漫画解码OOM，尝试降级方案", oom);
			try {
				// 降级方案：尝试使用采样率方式解码
				if (decoder != null && !decoder.isRecycled()) {
					BitmapFactory.Options fallbackOptions = new BitmapFactory.Options();
					fallbackOptions.inSampleSize = 4; // 使用较大采样率
					fallbackOptions.inPreferredConfig = Bitmap.Config.RGB_565;

					CartoonChapter.PageInfo chapterHead = page.chapterHead;
					Rect rect = new Rect(0, chapterHead.offsetY, chapterHead.index, chapterHead.height);
					mCachedBitmap = decoder.decodeRegion(rect, fallbackOptions);
				}
			} catch (Exception fallbackEx) {
				LOG.E("CartoonParserPage", "条形漫画降级方案也失败", fallbackEx);
			}

			// 清理内存
			if (VolleyLoader.getInstance().getImageLoader() != null)
				VolleyLoader.getInstance().getImageLoader().onLowMemory();

		} catch (Exception e) {
			LOG.e(e);
		} catch (Throwable t) {
			// 其他错误：释放图片缓存内存
			if (VolleyLoader.getInstance().getImageLoader() != null)
				VolleyLoader.getInstance().getImageLoader().onLowMemory();
		} finally {
			// The decoder is recycled on every path, including after the fallback decode.
			if (decoder != null && !decoder.isRecycled()) decoder.recycle();
		}

		return mCachedBitmap;
	}

}
