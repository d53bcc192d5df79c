/*
 * Splits a layer into 12 stacked DanmuController tracks, and a danmu goes to a track by its arc
 * value. layout places the tracks one below another and removes any that would not fit, and most
 * of the other calls are forwarded to every track. Pending items, touch handling and the danmu
 * list are not used by this layer.
 */
package app.danmu;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;

import app.core.DanmuConfig;

import java.util.ArrayList;
import java.util.List;

public class DanmuLayerGroup extends DanmuLayer {
	private List<DanmuController> controllers;

	private int[] arcOffsets;

	public DanmuLayerGroup() {
		initControllers();
	}

	private void initControllers() {
		arcOffsets = DanmuConfig.getArcOffsets(12);
		controllers = new ArrayList<DanmuController>();
		for (int i = 0; i < 12; i++) {
			DanmuController controller = new DanmuController();
			// A track's start delay is its offset entry times 500 ms. view is still null when this
			// runs from the constructor, so setView must supply the real view later.
			controller.init(view, getDuration(i),
					arcOffsets[i] * 500L);
			controllers.add(controller);
		}
	}

	/**
	 * 弹幕时长设置
	 */
	private long getDuration(int i) {
		// Even tracks move 360 dp in 4 s and odd tracks in 6 s, so neighbouring tracks scroll at
		// different speeds.
		if (i % 2 == 0) {
			return 4 * 1000;
		} else {
			return 6 * 1000;
		}
	}

	@Override
	public void setView(View view) {
		if (this.view != view) {
			this.view = view;
			for (int i = 0; i < controllers.size(); i++) {
				controllers.get(i).setView(this.view);
			}
		}
	}

	@Override
	public void showDanmu(Danmu danmu) {
		if (controllers.size() == 0 || danmu.arc < 0) {
			return;
		}
		// arc values past the last track wrap around; e.g. arc 14 with 12 tracks goes to track 2.
		int arc = danmu.arc < controllers.size() ? danmu.arc : danmu.arc
				% controllers.size();
		if (controllers.get(arc) != null) {
			controllers.get(arc).addLiveDanmu(danmu);
		}
	}

	@Override
	public void drawItems(Canvas canvas) {
		int count = controllers == null ? 0 : controllers.size();
		for (int i = 0; i < count; i++) {
			controllers.get(i).draw(canvas);
		}
	}

	@Override
	public void layout(int left, int top, int right, int bottom) {
		this.top = top;
		this.width = right - left;
		int count = controllers == null ? 0 : controllers.size();
		if (count > 0) {
			// Runs from the last track down, so removing an index does not shift tracks not yet
			// visited. Removed tracks are never recreated.
			for (int i = count - 1; i >= 0; i--) {
				int tempTop = computeTop(i, top, bottom);
				int tempBottom = tempTop + DanmuConfig.ITEM_HEIGHT;
				if (tempBottom > bottom) {

					if (controllers.get(i).getItemList() != null) {
						controllers.get(i).getItemList().size();
					}
					controllers.remove(i);
				} else {
					controllers.get(i).layout(left, tempTop, right, tempBottom);
				}
			}
		}
		// When exactly one track remains, it is restarted from play time 0.
		if (controllers != null && controllers.size() == 1) {
			controllers.get(0).start();
		}
	}

	private int computeTop(int i, int top, int bottom) {
		int height = bottom - top;
		// Tracks sit LINE_SPACING + ITEM_HEIGHT apart, below TOP_OFFSET unless the layer is too
		// short for one track under it; e.g. track 2's top is top + TOP_OFFSET + 2 * (LINE_SPACING
		// + ITEM_HEIGHT).
		int adjust = height < DanmuConfig.TOP_OFFSET + DanmuConfig.ITEM_HEIGHT ? 0
				: DanmuConfig.TOP_OFFSET;
		return top + adjust + i * (DanmuConfig.LINE_SPACING + DanmuConfig.ITEM_HEIGHT);
	}

	@Override
	public void pauseItems() {
		int count = controllers == null ? 0 : controllers.size();
		for (int i = 0; i < count; i++) {
			controllers.get(i).pause();
		}
	}

	@Override
	public void clearItems()

	{
		int count = controllers == null ? 0 : controllers.size();
		for (int i = 0; i < count; i++) {
			controllers.get(i).clearAll();
		}

	}

	@Override
	public void restartItems() {
		int count = controllers == null ? 0 : controllers.size();
		for (int i = 0; i < count; i++) {
			controllers.get(i).start();
		}
	}

	@Override
	public void resumeItems() {
		int count = controllers == null ? 0 : controllers.size();
		for (int i = 0; i < count; i++) {
			controllers.get(i).resume();
		}
	}

	@Override
	public void loadDanmus(String bookId, int chapterId, int page,
			ArrayList<Danmu> danmus, boolean isNight) {
		// Every track is emptied first. Only danmu whose book id, chapter and page all match as
		// strings are added, so bookId must be non-null.
		clearItems();
		int count = danmus == null ? 0 : danmus.size();
		for (int i = 0; i < count; i++) {
			Danmu danmu = danmus.get(i);
			if (danmu != null && bookId.equals(danmu.bookId)
					&& String.valueOf(chapterId).equals(danmu.chapterId)
					&& String.valueOf(page).equals(danmu.bookPage)) {
				addDanmuToController(danmu);
			}
		}
	}

	@Override
	public void setOpacity(int opacity) {
		int count = controllers == null ? 0 : controllers.size();
		for (int i = 0; i < count; i++) {
			controllers.get(i).setVisibility(opacity);
		}
	}

	public void addDanmuToController(Danmu danmu) {
		// Unlike showDanmu, this rejects arcs outside 0 to 11.
		if (danmu.arc < 0 || danmu.arc >= 12) {
			return;
		}
		danmu.formatContent();
		if (controllers.size() == 0) {
			LOG.E("mDanmuPath", " mdanmuPath size = 0");
		} else {
			int arc = danmu.arc < controllers.size() ? danmu.arc : danmu.arc
					% controllers.size();
			if (controllers.get(arc) != null) {
				controllers.get(arc).addDanmu(danmu);
			}
		}

	}

	@Override
	public void drawPending(Canvas canvas) {

	}

	@Override
	public List<Danmu> getDanmus() {
		return null;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public boolean hasPending() {
		return false;
	}

	@Override
	public boolean hasItems() {
		return false;
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		return false;
	}

	@Override
	public void releaseItems() {

	}

	@Override
	public void setSpeed(float speed, float speedFactor) {

	}

}
