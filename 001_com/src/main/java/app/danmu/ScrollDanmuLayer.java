/*
 * Shows danmu as animated bubbles. The list is loaded with loadDanmus, restartItems launches up to
 * 12 bubbles, and each bubble whose animation ends is reused for the next danmu by launchNext.
 * computeDelay staggers start times so that overlapping bubbles enter one after another. showDanmu
 * plays one bubble through drawPending, and the empty listener fires once no danmu and no bubble
 * remain.
 */
package app.danmu;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;

import danmu.api.DanmuEmptyListener;
import danmu.bubble.DanmuBubbleDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

//同弹与滚动弹幕的管理类
//1.负责同屏滚动弹幕的展示
//1.1弹幕的测量
//1.2弹幕进出屏幕时间的计算
//2.负责弹幕的添加
//3.负责弹幕为空状态的反馈
public class ScrollDanmuLayer extends DanmuLayer implements DanmuBubbleDrawable.BubbleAnimationEndListener,
		DanmuBubbleDrawable.BubbleClickListener {
	private List<DanmuBubbleDrawable> layerItems;
	private int opacity = 0;
	private float speed = 1;
	private DanmuEmptyListener listener;
	private DanmuBubbleDrawable pendingItem;
	private DanmuBubbleDrawable activeItem;
	/**
	 * Index in danmus of the latest danmu launched; launchNext takes the one after it.
	 */
	private int index = 0;
	private View hostView;
	private List<Danmu> danmus;
	// 随机数,用于错开相邻弹幕的出现时间
	private Random random;

	private void initLists() {
		danmus = new ArrayList<Danmu>();
		layerItems = new ArrayList<DanmuBubbleDrawable>();
		random = new Random();
	}

	@Override
	public void setView(View view) {
		this.hostView = view;
	}

	public ScrollDanmuLayer() {
		this.initLists();
	}

	/**
	 * 完成一条弹幕的所有配置之后,开始动画
	 */
	private void launchItem(DanmuBubbleDrawable item) {
		item.startDelay = computeDelay(item);
		layerItems.add(item);
		item.startAnimation();
	}

	// 计算该条弹幕的出现时间
	private long computeDelay(DanmuBubbleDrawable item) {
		// When the new bubble overlaps an earlier one, it waits for that bubble's remaining delay
		// plus 2000–3499 ms if that bubble is the newest, or 4000–5499 ms otherwise; e.g. delay
		// 1000 with 300 ms elapsed gives 700 + 2000–3499. If the overlapped bubble has already
		// started, 4000–5499 ms are added to the negative remainder, with a floor of 0. Without
		// overlap, the bubble follows the newest non-overlapping bubble not marked animating by
		// 350–849 ms.
		if (layerItems.size() <= 0) {
			return random.nextInt(200);
		}
		DanmuBubbleDrawable drawable = null;// 上一条未进入动画的弹幕
		for (int i = layerItems.size() - 1; i >= 0; i--) {
			DanmuBubbleDrawable last = layerItems.get(i);
			if (Rect.intersects(item.getBounds(), last.getBounds())) {
				item.animating = true;
				long res = last.startDelay - (System.currentTimeMillis() - last.startTime);
				return res < 0 ? Math.max(0, res + 4000 + random.nextInt(1500)) : res
						+ (i == layerItems.size() - 1 ? 2000 + random.nextInt(1500) : 4000 + random
								.nextInt(1500));
			} else {
				if (drawable == null && !last.animating)
					drawable = last;
			}
		}
		return drawable == null ? 350 + random.nextInt(500) : drawable.startDelay + 350
				+ random.nextInt(500);
	}

	/**
	 * 让下一条弹幕进入展示
	 */
	private void launchNext(DanmuBubbleDrawable v) {
		if (index + 1 >= danmus.size())
			return;
		index++;
		Danmu remove = danmus.get(index);
		v = prepareItem(v, remove);
		launchItem(v);
	}

	/**
	 * 布局滚动条幕,限制边界
	 */
	@Override
	public void layout(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.width = right - left;
		// 设置边界等于页面的边界,
		for (int i = layerItems.size() - 1; i >= 0; i--) {
			DanmuBubbleDrawable drawable = layerItems.get(i);
			drawable.setBoundaryLimits(left, top, right, bottom);
		}

	}

	/**
	 * 绘制运行过程以及暂停过程中的弹幕
	 */
	@Override
	public void drawItems(Canvas canvas) {
		for (int i = 0; i < layerItems.size(); i++) {
			DanmuBubbleDrawable drawable = layerItems.get(i);
			drawable.setSpeed(speed);
			// A clicked bubble is skipped here and drawn last, so it stays on top.
			if (activeItem == null || drawable != activeItem)
				drawable.draw(canvas);
		}

		if (activeItem != null)
			activeItem.draw(canvas);
	}

	/**
	 * 绘制等待展示的弹幕
	 */
	@Override
	public void drawPending(Canvas canvas) {
		if (pendingItem != null) {
			pendingItem.draw(canvas);
		}
	}

	/**
	 * 立即显示一条弹幕
	 * 
	 * @param danmu
	 *            实例
	 */
	@Override
	public void showDanmu(Danmu danmu) {
		// Inserting at the front shifts the list by one, so index is incremented to keep pointing
		// at the same danmu.
		danmus.add(0, danmu);
		index++;
		DanmuBubbleDrawable v = prepareItem(null, danmu);
		pendingItem = v;
		v.startDelay = 200;
		v.startAnimation();
	}

	/**
	 * 配置一条新的弹幕
	 */
	private DanmuBubbleDrawable prepareItem(DanmuBubbleDrawable v, Danmu danmu) {
		DanmuBubbleDrawable item = null;
		if (v == null) {
			item = new DanmuBubbleDrawable(hostView);
		} else {
			item = v;
			// A finished bubble is reset and reused instead of being created again.
			v.reset();
		}
		item.setDanmu(danmu);
		item.measureContent();// 测量该条弹幕的尺寸

		item.setBoundaryLimits(left, top, right, bottom);
		// 设置入场动画的结束调用
		item.setAnimationEndListener(this);
		// 设置弹幕点击的调用
		item.setClickListener(this);
		// 设置弹幕透明度
		item.setAlpha(0);
		return item;
	}

	/**
	 * 提供给外部的接口,用于响应touch事件
	 */
	@Override
	public boolean onTouch(MotionEvent event) {
		for (int i = layerItems.size() - 1; i >= 0; i--) {
			DanmuBubbleDrawable drawable = layerItems.get(i);
			if (drawable.onTouchEvent(event)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasPending() {
		return pendingItem != null;
	}

	@Override
	public int getOpacity() {
		return opacity;
	}

	/**
	 * 暂停滚动弹幕层的所有弹幕的滚动
	 */
	@Override
	public void pauseItems() {
		for (int i = 0; i < layerItems.size(); i++) {
			DanmuBubbleDrawable v = layerItems.get(i);
			v.pauseAnimator();
		}
	}

	/**
	 * 释放资源,清理当前弹幕
	 */
	@Override
	public void releaseItems() {
		for (int i = 0; i < layerItems.size(); i++) {
			DanmuBubbleDrawable v = layerItems.get(i);
			v.cancelAnimation();
		}
		layerItems.clear();
		index = 0;
		activeItem = null;
	}

	/**
	 * 重新开始滚动弹幕
	 */
	@Override
	public void restartItems() {
		if (pendingItem != null) {
			pendingItem.cancelAnimation();
			pendingItem = null;
		}
		// index ends at the last danmu launched, so later launches continue after it.
		int total = Math.min(12, danmus.size());
		for (int i = 0; i < total; i++) {
			Danmu danmu = danmus.get(i);
			index = i;
			DanmuBubbleDrawable v = prepareItem(null, danmu);
			launchItem(v);
		}
	}

	/**
	 * 恢复滚动弹幕层的所有弹幕的滚动
	 */
	@Override
	public void resumeItems() {
		for (int i = 0; i < layerItems.size(); i++) {
			DanmuBubbleDrawable v = layerItems.get(i);
			v.resumeAnimator();
		}
	}

	@Override
	public boolean hasItems() {
		return layerItems.size() > 0;
	}

	@Override
	public List<Danmu> getDanmus() {
		return danmus;
	}

	/**
	 * 清理舞台(当前屏幕中播放的弹幕)
	 */
	@Override
	public void clearItems() {
		for (int i = 0; i < layerItems.size(); i++) {
			DanmuBubbleDrawable v = layerItems.get(i);
			v.reset();
		}
		layerItems.clear();
	}

	// 滚动弹幕为空时的监听器
	public void setListener(DanmuEmptyListener listener) {
		this.listener = listener;
	}

	private void notifyEmpty() {
		if (this.listener != null) {
			this.listener.onStateChanged(0);
		}
	}

	@Override
	public void loadDanmus(String bookId, int chapterId, int page, ArrayList<Danmu> danmus,
			boolean auction) {
		ArrayList<Danmu> recorded = danmus == null ? new ArrayList<Danmu>() : danmus;
		this.danmus.clear();
		// The list is only copied, and nothing is launched until restartItems.
		this.danmus.addAll(recorded);
	}

	@Override
	public void setOpacity(int opacity) {
		this.opacity = opacity;
		for (int i = 0; i < layerItems.size(); i++) {
			DanmuBubbleDrawable v = layerItems.get(i);
			v.setVisibility(opacity);
		}
	}

	@Override
	public void setSpeed(float speed, float factor) {
		// Stored speed is applied to every bubble on each drawItems call; factor is not used.
		this.speed = speed;
	}

	@Override
	public void onBubbleAnimationEnd(DanmuBubbleDrawable drawable, Animator animation) {
		// The end of a pending bubble only clears it and does not launch another.
		if (drawable == pendingItem) {
			pendingItem = null;
			return;
		}
		layerItems.remove(drawable);
		if (danmus.size() > 0) {
			// When no danmu is left to launch, state 0 is reported after the last bubble finishes.
			// Otherwise the finished drawable is reused for the next danmu.
			if (index + 1 >= danmus.size()) {
				if (layerItems.size() == 0)
					notifyEmpty();
			} else {
				launchNext(drawable);
			}
		}
	}

	/**
	 * 监听点击弹幕的事件,将被点击的弹幕放入顶层
	 */
	@Override
	public void onClick(DanmuBubbleDrawable drawable) {
		activeItem = drawable;
	}

}
