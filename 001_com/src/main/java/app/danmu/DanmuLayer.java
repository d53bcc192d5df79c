/*
 * Base type for a danmu layer that draws into a host view and is given layout bounds. It declares
 * the operations a layer offers: loading, drawing, touch, pause and resume, opacity and speed.
 * DanmuLayerGroup and ScrollDanmuLayer implement it.
 */
package app.danmu;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;

import java.util.ArrayList;
import java.util.List;

public abstract class DanmuLayer {
	protected View view;
	protected int width;
	protected int top;
	protected int left;
	protected int right;
	protected int bottom;

	public DanmuLayer(View view) {
		this.view = view;
	}

	public DanmuLayer() {

	}

	public abstract void drawPending(Canvas canvas);

	public abstract List<Danmu> getDanmus();

	public abstract int getOpacity();

	public abstract boolean hasPending();

	public abstract boolean hasItems();

	public abstract void showDanmu(Danmu danmu);

	public abstract void drawItems(Canvas canvas);

	public abstract void layout(int left, int top, int right, int bottom);

	public abstract boolean onTouch(MotionEvent event);

	public abstract void pauseItems();

	public abstract void clearItems();

	public abstract void restartItems();

	public abstract void resumeItems();

	public abstract void loadDanmus(String bookId, int chapterId, int page, ArrayList<Danmu> danmuList, boolean floatRenderer);

	public abstract void setOpacity(int opacity);

	public abstract void setSpeed(float speed, float speedFactor);

	public abstract void releaseItems();

	/**
	 * DanmuLayerGroup overrides this to pass the view to its tracks, and ScrollDanmuLayer stores
	 * it as hostView instead.
	 */
	public void setView(View view) {
		this.view = view;
	}

}
