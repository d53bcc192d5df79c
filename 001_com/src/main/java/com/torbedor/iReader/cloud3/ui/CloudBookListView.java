/*
 * Extends ListView with a label view that is inflated without a parent and whose taps are handled
 * by a gesture detector. setListenerLabelCall attaches that detector once and stores the Task to
 * run. On a single tap whose height falls within the label, GestureListener calls the Task's run2
 * while the adapter holds at least one item. The drawing and touch overrides only pass through to
 * ListView.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.read.edu.R;

import app.core.CloudShelfItem;
import app.core.Task;

public class CloudBookListView extends ListView {

	private LayoutInflater inflater = null;
	/**
	 * Stays -1 until the first single tap reads the label's height.
	 */
	private int stickyHeight = -1;

	private View labelView;

	private TouchDetector gestureDetector;
	public Task listener;
	private TextView labelText;
	private int headerTop;// 标识头部的顶部位置
	private int headerLeft;// 标识头部的左部位置
	private int headerRight;// 标识头部的右部位置
	private int headerBottom; // 标识头部的底部位置
	private int childTop; // childView的top
	private CloudShelfItem bookItem;

	private int labelIndex;

	private Rect tempRect = new Rect();
	
	public CloudBookListView(Context context) {
		super(context);
		initLabel(context);
	}

	@SuppressLint("InflateParams")
	private void initLabel(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		labelView = inflater.inflate(
				R.layout.file_browser_label_listview_layout, null);
		labelText = (TextView) labelView
				.findViewById(R.id.file_list_label_text);
	}
	
	/**
	 * Static accessors so code outside this instance can read the sticky height and the detector.
	 */
	public static int getStickyHeightOf(CloudBookListView fileListView) {
		return fileListView.stickyHeight;
	}
	
	public static TouchDetector getGestureDetectorOf(CloudBookListView fileListView) {
		return fileListView.gestureDetector;
	}
	
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	public CloudBookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLabel(context);
	}

	public CloudBookListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLabel(context);
	}
	
	public void setListenerLabelCall(Task l) {
		listener = l;
		// The detector and touch listener are installed only on the first call; later calls only
		// swap the Task.
		if (gestureDetector == null) {
			gestureDetector = new TouchDetector(new GestureListener());
			labelView.setClickable(true);
			labelView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					// Returning true takes every touch on the label, so the label never passes
					// touches to views under it.
					return true;
				}
			});
		}
	}
	
	public class TouchDetector extends GestureDetector{

		public TouchDetector(android.view.GestureDetector.OnGestureListener listener) {
			super(listener);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return super.onScroll(arg0, arg1, arg2, arg3);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			Adapter adapter = getAdapter();
			// The height is read again on each tap so later size changes count. The event comes
			// from the label's own touch listener, so its Y is relative to the label: with a
			// 48-pixel label, a tap at y=30 triggers run2 and one at y=50 does not.
			stickyHeight = labelView.getHeight();
			if(ev.getY() < getStickyHeightOf(CloudBookListView.this) && listener != null && adapter !=null && adapter.getCount() > 0){
				listener.run2();
				return true;
			}

			return super.onSingleTapUp(ev);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}
	}


}
