/*
 * Runs one horizontal danmu track. A DanmuTimer calls onUpdate on every animation frame with the
 * elapsed play time, and onUpdate moves queued renderers leftward from the track's right edge. A
 * renderer is drawn while it sits in activeItems and is moved to visibleItems once it has left the
 * track. Each renderer's start time is the play time at which the next renderer starts entering,
 * and updateItemTime derives it from the previous renderer's start time. start, pause and resume
 * only post tasks to the application handler, so the timer itself is changed there.
 */
package app.danmu;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import bubble.DanmuRenderer;
import app.core.DanmuConfig;
import danmu.api.IDanmuController;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 同弹与滚动弹幕的管理类
 * 1.负责同屏滚动弹幕的展示
 * 1.1弹幕的测量
 * 1.2弹幕进出屏幕时间的计算,确认
 * 2.负责弹幕的添加
 */
public class DanmuController implements IDanmuController {

	/**
	 * All renderers in play order; activeItems and visibleItems only ever receive entries taken
	 * from this list.
	 */
	private java.util.List<DanmuRenderer> items;
	// 在屏幕中的弹幕
	private java.util.List<DanmuRenderer> activeItems;
	// 在屏幕外的弹幕
	private java.util.List<DanmuRenderer> visibleItems;
	// 当前所有弹幕
	private java.util.List<Danmu> danmuList;
	private int left;
	private int right;
	private int top;// 弹幕的上边界
	private int bottom;// 弹幕的下边界
	private DanmuTimer timer;
	private View view;
	private int dpPixel;// 1dp的像素值

	private Runnable updateTask, pauseTask, resetTask, resumeTask;
	/**
	 * Speed in px per ms, chosen so a renderer travels 360 dp in duration ms; e.g. 4000 ms at 3 px
	 * per dp gives 360 / 4000 * 3 = 0.27. It stays 0 when duration is not positive, and onUpdate
	 * then only pauses.
	 */
	private float pxPerMs;

	public DanmuController(View viewContainer, long duration, long startOffset) {
		init(viewContainer, duration, startOffset);
	}

	/**
	 * Leaves every list null, so init must run before any other call.
	 */
	public DanmuController() {
	}

	@Override
	public void init(View viewContainer, long duration, long startOffset) {
		items = Collections.synchronizedList(new ArrayList<DanmuRenderer>());
		visibleItems = Collections.synchronizedList(new ArrayList<DanmuRenderer>());
		activeItems = Collections.synchronizedList(new ArrayList<DanmuRenderer>());
		danmuList = Collections.synchronizedList(new ArrayList<Danmu>());
		view = viewContainer;
		dpPixel = Util.dipToPixel2(APP.getAppContext(), 1);
		if (duration > 0) {
			pxPerMs = 360.0F / (float) duration * dpPixel;
		}
		timer = new DanmuTimer(startOffset);
		timer.setListener(this);
		initTasks();
	}

	private void refreshZoomImage() {
		if (view instanceof ZoomImageView) {
			((ZoomImageView) view).refresh();
		}
	}

	@Override
	public void onUpdate(long playTime) {
		if (pxPerMs > 0 && getWidth() > 0) {
			if (items.size() != 0) {
				// The count of exited renderers is used as the index of the first renderer still
				// to scroll.
				int firstVisibleIndex = visibleItems == null ? 0 : visibleItems.size();

				// 每次最多处理两条弹幕
				int jcount = firstVisibleIndex + 2;
				// E.g. with 3 renderers already exited, indices 3 and 4 are handled in this frame.
				int count = Math.min(jcount, items.size());// 待渲染弹幕的总个数
				for (int i = firstVisibleIndex; i < count; i++) {
					DanmuRenderer item = items.get(i);
					if (!activeItems.contains(item)) {
						activeItems.add(item);
					}
					if (item != null) {
						long startTime2 = i == 0 ? 0 : items.get(i - 1).getStartTime();
						updateItemTime(startTime2, item, false);

						boolean isNotFirst = i != 0;
						// Renderer i starts entering at the previous renderer's start time, and
						// its elapsed time is clamped to 0 before then; e.g. previous start 4000,
						// playTime 5000, pxPerMs 0.27 and width 1080 give x = 1080 - 270 = 810.
						long time = isNotFirst ? Math.max(playTime - items.get(i - 1).getStartTime(), 0) : playTime;
						int absX = (int) (0 + getWidth() - pxPerMs * time);
						item.setPosition(absX, 0);
						if (item.getRight() <= getLeft()) {
							if (!visibleItems.contains(item))// 弹幕出屏,计算下一个弹幕的展示
							{
								visibleItems.add(item);
								activeItems.remove(item);
								// After the last renderer leaves, the timer restarts at play time
								// 0, so the queue replays from the first renderer.
								if (i == items.size() - 1)
								{
									visibleItems.clear();
									timer.start(this);
								}
							}
						}
					}
				}
				refreshZoomImage();
			} else {
				LOG.I("onUpdate", " return (getWidth() <= 0)" + (getWidth() <= 0) + " size: " + items.size());
				pause();
			}
		} else {
			LOG.I("onUpdate", " return (getWidth() <= 0)" + (getWidth() <= 0) + " size: " + items.size());
			pause();
		}
	}

	@Override
	public void start() {
		// Posts resumeTask, which resets the timer and starts it again from play time 0.
		IreaderApplication.getInstance().post(resumeTask);
	}

	@Override
	public void pause() {
		IreaderApplication.getInstance().post(pauseTask);
	}

	@Override
	public void resume() {
		IreaderApplication.getInstance().post(updateTask);
	}

	@Override
	public void onScaleChanged(float mScaleValue) {
	}

	@Override
	public void onOffsetChanged(float mOffsetValue) {
	}

	/**
	 * A danmu already in danmuList (by equals) is ignored, and an index past the end appends. The
	 * refresh that follows rewrites only start times that are still 0 or equal to their
	 * predecessor's.
	 */
	private void insertDanmu(int index, Danmu danmu) {
		if (danmu != null && !danmuList.contains(danmu)) {
			danmuList.add(danmu);
			DanmuRenderer renderer = new DanmuRenderer(danmu);
			renderer.measure();
			if (index <= items.size()) {
				items.add(index, renderer);
			} else {
				items.add(renderer);
			}
			updateAllTimes(false);
		}
	}

	/**
	 * 更新弹幕的时间属性,确定弹幕何时进出屏幕
	 */
	private void updateAllTimes(boolean isForce) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) != null) {
				long startTime = i == 0 ? 0 : items.get(i - 1).getStartTime();
				updateItemTime(startTime, items.get(i), isForce);
			}
		}
	}

	/**
	 * A renderer narrower than the track delays the next one by width / pxPerMs. A wider renderer
	 * delays it by (own width + ITEM_GAP) / pxPerMs, which leaves ITEM_GAP before the next one;
	 * e.g. width 1080 and pxPerMs 0.27 give 4000 ms for a 500 px renderer.
	 */
	private void updateItemTime(long beforeItemTime, DanmuRenderer danmuTemplate, boolean isForce) {
		if (danmuTemplate != null && (danmuTemplate.getStartTime() == 0 || danmuTemplate.getStartTime() == beforeItemTime || isForce)) {
			boolean longPeriodOverFlow = danmuTemplate.getWidth() >= getWidth();
			danmuTemplate.setStartTime(beforeItemTime + (long) (longPeriodOverFlow ? getWidth() * 1.0f / pxPerMs + (danmuTemplate.getWidth() + DanmuConfig.ITEM_GAP - getWidth()) * 1.0f / pxPerMs : getWidth() * 1.0f / pxPerMs));
		}
	}

	private void initTasks() {
		if (updateTask == null) {
			updateTask = new Runnable() {
				@Override
				public void run() {
					// The view is cast to ZoomImageView here. The timer is paused when there is
					// nothing to play or paging is disabled.
					if (items == null || items.size() == 0 || (view == null || !((ZoomImageView) view).isPagingEnabled())) {
						timer.pause();
					} else {
						timer.resume(DanmuController.this);
					}
				}
			};
		}

		if (pauseTask == null) {
			pauseTask = new Runnable() {
				@Override
				public void run() {
					timer.pause();
				}
			};
		}

		if (resumeTask == null) {
			resumeTask = new Runnable() {
				@Override
				public void run() {
					timer.reset();
					timer.start(DanmuController.this);
				}
			};
		}

		if (resetTask == null) {
			resetTask = new Runnable() {
				@Override
				public void run() {
					timer.reset();
					refreshZoomImage();
				}
			};
		}
	}

	@Override
	public void clearAll() {
		if (items.size() != 0) {
			items.clear();
			activeItems.clear();
			visibleItems.clear();
			danmuList.clear();
			IreaderApplication.getInstance().post(resetTask);
		}
		Handler handler = IreaderApplication.getInstance().getHandler();
		if (handler != null) {
			handler.removeCallbacks(updateTask);
			handler.removeCallbacks(pauseTask);
			handler.removeCallbacks(resumeTask);
			handler.removeCallbacks(resetTask);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Renderer positions are local to the track, so the canvas is shifted to the track's
		// top-left first. Any throwable is logged and the canvas is still restored.
		int size = activeItems == null ? 0 : activeItems.size();
		if (size > 0) {
			canvas.save();
			try {
				canvas.translate(getLeft(), getTop());
				for (int i = 0; i < size; i++) {
					DanmuRenderer item = activeItems.get(i);
					item.draw(canvas);
				}
			} catch (Throwable e) {
				LOG.e(e);
			}
			canvas.restore();
		}
	}

	@Override
	public void setView(View view) {
		this.view = view;
	}

	@Override
	public void addDanmu(Danmu danmu) {
		if (danmu != null) {
			insertDanmu(items.size(), danmu);
		}
	}

	@Override
	public void addLiveDanmu(Danmu danmu) {
		if (danmu != null) {
			if (!danmuList.contains(danmu)) {
				danmuList.add(danmu);
				DanmuRenderer renderer = new DanmuRenderer(danmu);
				renderer.measure();
				// Inserting after the exited and on-screen renderers makes a live danmu the next
				// to enter. Its start time stays 0 until onUpdate fills it in.
				int index = visibleItems.size() + activeItems.size();
				items.add(index, renderer);
			}
			resume();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		for (int i = 0; i < (items == null ? 0 : items.size()); i++) {
			items.get(i).setState(visibility);
		}
		for (int i = 0; i < (visibleItems == null ? 0 : visibleItems.size()); i++) {
			visibleItems.get(i).setState(visibility);
		}
		for (int i = 0; i < (activeItems == null ? 0 : activeItems.size()); i++) {
			activeItems.get(i).setState(visibility);
		}
	}

	@Override
	public void layout(int left, int top, int right, int bottom) {
		// Width is compared before the fields change. A new width forces every start time to be
		// recomputed, and a running or paused timer then restarts from 0 with both on-screen lists
		// emptied.
		boolean widthChanged = getWidth() != right - left;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		if (widthChanged) {
			updateAllTimes(widthChanged);
			if (timer != null && (timer.isRunning() || timer.isPaused())) {
				visibleItems.clear();
				activeItems.clear();
				start();
			} else {
				resume();
			}
		} else {
			resume();
		}
	}

	public int getLeft() {
		return left;
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	@Override
	public java.util.List<DanmuRenderer> getItemList() {
		return items;
	}

	public boolean isRunning() {
		return timer != null ? timer.isRunning() : false;
	}
}
