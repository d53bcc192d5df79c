/*
 * A 3×3 gesture-pattern view that records which cells the finger crosses and reports them as a
 * comma-joined index string. Cells are laid out lazily on the first draw, centred in a square of
 * the smaller view dimension. A gesture ends on ACTION_UP: a single cell is discarded, a short
 * pattern is marked as an error, reported as "-1" and reset after a delay, and a long enough one
 * disables touch before it is reported. The stored password is read from and written to the
 * general config from ConfigMgr. Delayed resets run on a Timer thread, so selection state is
 * changed in synchronized methods and redraws go through postInvalidate.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.core.MathUtil;

/**
 * 九宫格手势密码视图
 */
public class LocusPassWordView extends View {
	
	private OnCompleteListener listener;
	/**
	 * Row-major grid; initCells assigns each cell index 0..8 in that order.
	 */
	private Cell[][] cells = new Cell[3][3];
	/** 颜色画笔 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** 圆形宽度 */
	private float radius = 0;

	/** 连线透明度 */
	private int alpha = 100;

	private float viewWidth = 0;

	private float viewHeight = 0;

	private boolean isInit = false;

	/**
	 * Cells in the order the finger visited them; this order forms the reported string.
	 */
	private List<Cell> selectCells = new ArrayList<Cell>();

	/**
	 * Set only when the gesture began on a cell; moves from a press outside the grid select
	 * nothing.
	 */
	private boolean isSelect = false;

	private Context context;

	// 正常
	private Bitmap normalBitmap;
	// 按下
	private Bitmap selectedBitmap;
	// 报错
	private Bitmap errorBitmap;

	// 正常
	private Bitmap lineBitmap;
	// 报错
	private Bitmap errorLineBitmap;
	
	/**
	 * Last finger position, used as the end of the trailing line when the finger is not on a new
	 * cell.
	 */
	public float lastX , lastY;

	public boolean isDrawingToTouch = false;
	private Timer timer;

	// UI消失的延时
	private long delayWithMills = 500;
	/**
	 * Pending delayed reset; a new ACTION_DOWN cancels it.
	 */
	private TimerTask timerTask = null;
	
	
	private int min_length = 4;
	
	/**
	 * Cleared after a complete pattern is reported; resetCells sets it again.
	 */
	private boolean isTouch = true;

	public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public LocusPassWordView(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Static entry point used by the timer task to clear the selection.
	 */
	public static void resetView(LocusPassWordView locusPassWordView){
		locusPassWordView.resetCells();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling the timer drops its queued task. If a reset was pending, the selection is
		// cleared here instead, since that task will no longer run.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
			resetCells();
		}
	}

	public void resetWithDefaultDelay() {
		 scheduleReset(delayWithMills);
	}
	
	public void markErrorWithDefaultDelay() {
		 markErrorAndReset(delayWithMills);
	}

	public static class Cell {
		public float x;
		public float y;
		/**0:待选 1:选中 2:错误*/
		public static int STATE_NORMAL = 0;
		public static int STATE_CHECKED = 1;
		public static int STATE_ERROR = 2;

		public int state = 0;
		
		public int index = 0; 
		public Cell() {	}
		public Cell(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
	}
	

	/**
	 * 获取9宫格的位号和行列号
	 */
	public int[] getRowColumn(int position) {
		int[] rowColumn = new int[2];
		// Position 5 gives row 1, column 2.
		rowColumn[0] = position / 3;
		rowColumn[1] = position % 3;
		return rowColumn;
	}

	/**
	 * 设置并保存当前密码
	 */
	public void setPassword(String erectPassword) {
		ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(erectPassword);
	}

	/**
	 * 检查输入密码与本地保存密码是否一致
	 */
	public boolean checkPassword(String checkPassword) {
		// Empty input never matches, even when no password is stored.
		return !TextUtils.isEmpty(checkPassword) && checkPassword.equals(getPassword());
	}

	/**
	 * 返回本地保存的密码
	 */
	private String getPassword() {
		return ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword;
	}
	
	public boolean isPasswordEmpty() {
		return TextUtils.isEmpty(getPassword());
	}

	/**
	 * Returns the angle in degrees from a to b in screen coordinates, where y grows downward: 0
	 * points right and 90 points down. Axis-aligned pairs get fixed values, and the other
	 * quadrants add to or subtract from those the MathUtil.angle of the two legs. Identical points
	 * fall through to 0.
	 */
	public float getAngle(Cell a, Cell b) {
		float ax = a.x;
		float ay = a.y;
		float bx = b.x;
		float by = b.y;
		if (bx == ax) {
			if (by > ay) {
				return 90;
			} else if ( by < ay) {
				return 270;
			}
		} else if (by == ay) {
			if (bx > ax) {
				return 0;
			} else if (bx < ax) {
				return 180;
			}
		} else {
			if (bx > ax) {
				if (by > ay) {
					return 0 + getDistance(Math.abs(by - ay),
							Math.abs(bx - ax));
				} else if (by < ay) {
					return 360 - getDistance(Math.abs(by - ay),
						Math.abs(bx - ax));
				}
			} else if (bx < ax) {
				if (by > ay) {
					return 90 + getDistance(Math.abs(bx - ax),
					Math.abs(by - ay));
				}else if (by < ay) {
					return 270 - getDistance(Math.abs(bx - ax),
					Math.abs(by - ay));
				}
			}
		}
		return 0;
	}

	private float getDistance(float a, float b) {
		return (float) MathUtil.angle(a, b);
	}

	/**
	 * 判断坐标点在哪个圆里面，先取出每个圆，然后判断坐标点是否在圆里面
	 */
	private Cell getCellAt(float x, float y) {
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				Cell cell = cells[i][j];
				
				if (cell != null) {
					// The hit area is the drawn radius plus 10dp, and the first hit in row order
					// wins.
					if (MathUtil.isInCircle(cell.x,
							cell.y,radius + Util.dipToPixel(context, 10), (int) x,
							(int) y)) {		
						return cell;
					}
				}
			}
		}
		return null;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * 图案设定监听
	 */
	public interface OnCompleteListener {
		void onComplete(String password);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Layout waits for the first draw so that getWidth and getHeight are known. isInit then
		// stays true, so a later size change does not move the cells.
		if (!isInit) {
			initCells();
		}
		drawCells(canvas);
	}

	private void initCells() {

		viewWidth = getWidth();
		viewHeight = getHeight();
		// 偏移量
		float px = 0, py = 0;
		// Example: a 1080×1500 view gets py = 210 and a 1080 square.
		if (viewWidth > viewHeight) {
			px = (viewWidth - viewHeight) / 2;
			viewWidth = viewHeight;
		} else {
			py = (viewHeight - viewWidth) / 2;
			viewHeight = viewWidth;
		}

		normalBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.locus_round_original);
		selectedBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.locus_round_click);
		errorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.locus_round_click);
		lineBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.locus_line);
		errorLineBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.locus_line);

		// The cell image targets one sixth of the square: 1080 gives 180 and pan 90. Images are
		// only ever scaled down, and pan then follows the scaled width.
		float bitmapWidth = (viewWidth > viewHeight ? viewHeight : viewWidth) / 12 * 2;
		float pan = bitmapWidth / 2;
		
		if (normalBitmap.getWidth() > bitmapWidth) {
			float bitmapScale = bitmapWidth * 1.0f
					/ normalBitmap.getWidth();
			normalBitmap = BitmapUtil.scaleBitmap(
					normalBitmap, bitmapScale);
			selectedBitmap = BitmapUtil.scaleBitmap(
					selectedBitmap, bitmapScale);
			errorBitmap = BitmapUtil.scaleBitmap(errorBitmap,
					bitmapScale);
			lineBitmap = BitmapUtil.scaleBitmap(lineBitmap,
					bitmapScale);
			errorLineBitmap = BitmapUtil.scaleBitmap(
					errorLineBitmap, bitmapScale);
			pan = normalBitmap.getWidth() / 2;
		}

		// ox = 2.5 × pan: with pan 90, the outer cells sit 225 from the square's edges and the
		// middle column sits at half the side.
		float ox = (pan * 3 / 2) + pan;
		float oy = (pan * 3 / 2) + pan;

		cells[0][0] = new Cell(px + ox, py + oy);
		cells[0][1] = new Cell(px + viewWidth / 2, py + oy);
		cells[0][2] = new Cell(px + viewWidth - ox, py + oy);

		cells[1][0] = new Cell(px + ox, py + viewHeight / 2);
		cells[1][1] = new Cell(px + viewWidth / 2, py + viewHeight / 2);
		cells[1][2] = new Cell(px + viewWidth - ox, py + viewHeight / 2);

		cells[2][0] = new Cell(px + ox, py + viewHeight - oy);
		cells[2][1] = new Cell(px + viewWidth / 2, py + viewHeight - oy);
		cells[2][2] = new Cell(px + viewWidth - ox, py + viewHeight - oy);
		
		int  i = 0;
		for (Cell[] c : cells) {
			for (Cell c1 : c) {
				c1.index = i;
				i++;
			}
		}
		// Half the bitmap height, used both to position each cell image and in the hit test.
		radius = normalBitmap.getHeight() / 2;

		isInit = true;
	}

	private Matrix matrix = new Matrix();

	private synchronized void drawCells(Canvas canvas) {
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				Cell cell = cells[i][j];
				if (cell.state == Cell.STATE_CHECKED) {
					// State_Checked状态的Cell
					canvas.drawBitmap(selectedBitmap, cell.x - radius, cell.y
							- radius, paint);
				} else if (cell.state == Cell.STATE_ERROR) {
					// State_Error状态的Cell
					canvas.drawBitmap(errorBitmap, cell.x - radius, cell.y
							- radius, paint);
				} else {
					// State_Normal状态的Cell
					canvas.drawBitmap(normalBitmap, cell.x - radius, cell.y
							- radius, paint);
				}
			}
		}

		if (selectCells.size() > 0) {
			// Connecting lines use the field alpha. Afterwards the field takes the paint's own
			// restored alpha, so 100, or the 130 set by scheduleReset, lasts for only one draw
			// that has a selection.
			int a = paint.getAlpha();
			paint.setAlpha(alpha);
			Cell tpCell = selectCells.get(0);
			for (int i = 1; i < selectCells.size(); i++) {
				Cell cell = selectCells.get(i);
				drawLine(canvas, tpCell, cell);
				tpCell = cell;
			}

			if (isDrawingToTouch) {
				// A trailing segment runs from the last selected cell to the finger.
				drawLine(canvas, tpCell, (new Cell((int) lastX, (int) lastY)));
			}
			paint.setAlpha(a);
			alpha = paint.getAlpha();
		}

	}

	private void drawLine(Canvas canvas, Cell start, Cell end) {
		float dis = (float) MathUtil.distance(start.x, start.y, end.x, end.y);
		float angle = getAngle(start, end);
		// The canvas is rotated about the start point so the line bitmap can be stretched
		// horizontally to the distance; the rotation is undone afterwards.
		canvas.rotate(angle, start.x, start.y);

		// The line's style follows the state of its start cell.
		if (start.state == Cell.STATE_ERROR) {
			matrix.setScale(dis / errorLineBitmap.getWidth(), 1);
			matrix.postTranslate(start.x, start.y - errorLineBitmap.getHeight()
					/ 2f);
			canvas.drawBitmap(errorLineBitmap, matrix, paint);

		} else {
			matrix.setScale(dis / lineBitmap.getWidth(), 1);
			matrix.postTranslate(start.x, start.y - lineBitmap.getHeight() / 2f);
			canvas.drawBitmap(lineBitmap, matrix, paint);
		}
		canvas.rotate(-angle, start.x, start.y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		//触摸被禁用时不处理
		if(!isTouch){
			return false;
		}
		// Cleared on every event and set again only when the finger is off any cell, or over an
		// earlier selected cell.
		isDrawingToTouch = false;
		float x = event.getX();
		float y = event.getY();
		Cell cell = null;
		boolean isfinish = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture cancels any pending delayed reset and starts from an empty selection.
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			resetCells();
			cell = getCellAt(x, y);
			if (cell != null) { // 点中才设置状态，否则状态为false
				isSelect = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isSelect) {
				cell = getCellAt(x, y);

				if (cell == null) {
					isDrawingToTouch = true;
					lastX = x;
					lastY = y;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			cell = getCellAt(x, y);
			isSelect = false;
			isfinish = true;
			break;
		}
		// During down and move only: status 0 selects the cell, status 2 just draws the trailing
		// line to the finger, and status 1 does nothing. The cell under ACTION_UP is never added.
		if (!isfinish && isSelect) {
			if (cell != null) {
				int status = getCellStatus(cell);
				if (status == 2) {
					isDrawingToTouch = true;
					lastX = x;
					lastY = y;
				} else if (status == 0) {
					// 设置指定状态
					cell.state = Cell.STATE_CHECKED;
					addSelectedCell(cell);
				}
			}

		}

		if (isfinish) {
			// With min_length 4: one cell is silently reset, 2–3 cells are shown as an error and
			// reported as "-1", and 4 or more lock touch and report something like "0,1,2,5". An
			// empty selection reaches the last branch and reports nothing.
			if (selectCells.size() == 1) { // 只选中一个点时重置
				resetCells();
				
			}
			else if (selectCells.size() < min_length 
					&& selectCells.size() > 0 ) {	
				
				markSelectedAsError();
				resetWithDefaultDelay();
				if (listener != null) {
					listener.onComplete("-1");
				}
			}
			
			else {
				if (listener != null
						&& selectCells.size() >= min_length) {
					disableTouch();
					listener.onComplete(getSelectedIds());
				} 
			}
		}
		postInvalidate();

		return true;

	}
	
	
	private synchronized int getCellStatus(Cell cell) {
		// Returns 1 for a selected cell when at most two are selected or it is the newest one, 2
		// for any other selected cell, and 0 for an unselected cell.
		if (selectCells.contains(cell)) {
			if (selectCells.size() <= 2
					|| selectCells.get(selectCells.size() - 1).index == cell.index)
				return 1;
			else {
				return 2;
			}
		}
		return 0;
	}

	private synchronized void addSelectedCell(Cell cell) {
		selectCells.add(cell);
	}

	private synchronized String getSelectedIds() {
			if (selectCells.size() >= min_length) {
				// Each index is prefixed with a comma and the leading comma is removed: 0,4,8,5
				// yields "0,4,8,5".
				StringBuffer sb = new StringBuffer();
				for (Cell c1 : selectCells) {
					sb.append(",");
					sb.append(c1.index);
				}
				return sb.deleteCharAt(0).toString();
			}
		return "";
	}

	private synchronized void resetCells() {
		for (Cell c : selectCells) {
			c.state = Cell.STATE_NORMAL;
		}
		selectCells.clear();
		// Clearing the selection also ends the touch lock set after a successful pattern.
		enableTouch();
	}


	public synchronized void markSelectedAsError() {
		for (Cell c : selectCells) {
			c.state = Cell.STATE_ERROR;
		}
	}
	
	public void scheduleReset(long delayWithMills) {
		// A delay of 1 ms or less resets immediately on the calling thread.
		if (delayWithMills > 1) {
			if (timerTask != null) {
				timerTask.cancel();
			}
			// Lines are dimmed to 130 for the next redraw while the reset waits.
			this.alpha = 130;
			postInvalidate();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread; resetCells is synchronized, and postInvalidate
					// requests the redraw from off the UI thread.
					resetView(LocusPassWordView.this);
					postInvalidate();
				}
			};
			if (timer == null) {
				// One Timer is created lazily and reused for later resets until the view is
				// detached.
				timer = new Timer();
			}
			timer.schedule(timerTask, delayWithMills);
			
		} else {
			resetCells();
			postInvalidate();
		}
	}
	
	public void markErrorAndReset(long delayWithMills) {		
		markSelectedAsError();
		scheduleReset(delayWithMills);
	}
	
	public void disableTouch() {
		this.isTouch = false;
	}
	
	public void enableTouch() {
		this.isTouch = true;
	}

	public void setPasswordMinLength(int min_length) {
		// Used both for the ACTION_UP decision and for getSelectedIds, which returns "" below this
		// length.
		this.min_length = min_length;
	}

	public int getPasswordMinLength() {
		return min_length;
	}
}
