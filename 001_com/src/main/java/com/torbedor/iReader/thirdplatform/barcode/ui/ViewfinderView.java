/*
 * Draws the scanning overlay on top of the camera preview: a dimming mask outside the framing
 * rectangle, L-shaped marks at its four corners, and a bitmap line that moves down one step each
 * time the view is drawn. The framing rectangle is fetched lazily from CameraManager and cached
 * until resetFramingRect clears it, and nothing is drawn until one is available. setDrawFlags can
 * turn off the whole overlay or just the moving line, and requests a redraw.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdplatform.barcode.CameraManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 二维码扫描取景框<br>
 * 
 */
public final class ViewfinderView extends View {

	private static final int[] scannerAlphas = { 0, 128, 255, 128 };

	public static final long animationDelay = 30L; // 刷动间隔
	private final int maskColor; // 遮蔽层颜色
	private final int cornerColor; // 边角颜色

	/**
	 * Both pixel sizes are computed once at class load from the application context, so that
	 * context must exist before this class is first used.
	 */
	private final static int cornerThickness = Util.dipToPixel2(APP.getAppContext(), 4); // 边角线宽度
	private final static int scanSpeed = Util.dipToPixel2(APP.getAppContext(), 4);// 扫描线纵向移动速度
	private Bitmap scanLineBitmap; // 横线图片
	private int lineStart = 0;

	private Rect scanRect;
	private int cornerLength; // 边角线长度
	private int scanLineInset; // 扫描线左右内边距
	private Paint paint;
	public boolean animating;
	/**
	 * Distance in pixels from the frame top to the line; it grows by scanSpeed on each draw and
	 * wraps back to 0.
	 */
	private int scanLineOffset = 0; // 扫描线初始位置
	private Rect framingRect;

	private boolean drawEnabled = true;
	private boolean showScanLine = true;

	public void resetFramingRect() {
		framingRect = null;
	}

	public void setDrawFlags(boolean drawEnabled, boolean showScanLine) {
		this.drawEnabled = drawEnabled;
		this.showScanLine = showScanLine;
		invalidate();
	}

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources resources = getResources();
		paint = new Paint();
		lineStart = 0;
		cornerLength = Util.dipToPixel2(context, 30);
		scanLineInset = Util.dipToPixel2(context, 16);

		maskColor = resources.getColor(R.color.barcode_viewfinder_mask_color); // 遮蔽层颜色
		cornerColor = resources.getColor(R.color.barcode_corner_color); // 边角颜色
		scanLineBitmap = VolleyLoader.getInstance().get(context, R.drawable.barcode_viewfinder_divide); // 横线图片
		scanRect = new Rect();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!drawEnabled) {
			return;
		}

		if (framingRect == null) {
			framingRect = CameraManager.getInstance().getFramingRect();
		}

		// If the camera manager still has no rectangle, nothing is drawn; the next onDraw asks
		// again because the cache is still null.
		if (framingRect == null) {
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// 画边框外的背景
		paint.setColor(maskColor);
		// The four mask rectangles tile the canvas without overlap: full-width bands above and
		// below the frame, and left and right strips spanning only the frame's height.
		canvas.drawRect(0, 0, width, framingRect.top, paint);
		canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, paint);
		canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, paint);
		canvas.drawRect(0, framingRect.bottom, width, height, paint);

		// 画4个边角
		paint.setColor(cornerColor);
		// Each corner is two rectangles, one cornerLength wide by cornerThickness tall and one
		// cornerThickness wide by cornerLength tall, meeting at the frame's corner point.
		canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + cornerLength, framingRect.top + cornerThickness, paint);
		canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + cornerThickness, framingRect.top + cornerLength, paint);
		canvas.drawRect(framingRect.right - cornerLength, framingRect.top, framingRect.right, framingRect.top + cornerThickness, paint);
		canvas.drawRect(framingRect.right - cornerThickness, framingRect.top, framingRect.right, framingRect.top + cornerLength, paint);
		canvas.drawRect(framingRect.left, framingRect.bottom - cornerThickness, framingRect.left + cornerLength, framingRect.bottom, paint);
		canvas.drawRect(framingRect.left, framingRect.bottom - cornerLength, framingRect.left + cornerThickness, framingRect.bottom, paint);
		canvas.drawRect(framingRect.right - cornerLength, framingRect.bottom - cornerThickness, framingRect.right, framingRect.bottom, paint);
		canvas.drawRect(framingRect.right - cornerThickness, framingRect.bottom - cornerLength, framingRect.right, framingRect.bottom, paint);

		// 画横向扫描线
		if (showScanLine) {
			// The line is stretched to the frame width minus scanLineInset on each side. Its top
			// sits cornerThickness above framingRect.top + scanLineOffset, so at offset 0 it
			// overlaps the top corner marks.
			scanRect.set(framingRect.left + scanLineInset, framingRect.top + scanLineOffset - cornerThickness, framingRect.right - scanLineInset, framingRect.top + scanLineOffset - cornerThickness + scanLineBitmap.getHeight());
			canvas.drawBitmap(scanLineBitmap, null, scanRect, paint);
			int scanLineHeight = framingRect.bottom - framingRect.top;
			scanLineOffset += scanSpeed;
			// Wrap check, e.g. a 600px frame, a 10px bitmap and an 8px step: offsets go 0, 8, ...
			// 584, then 592 >= 590 resets to 0, so the line's bottom stays inside the frame.
			if (scanLineOffset >= scanLineHeight - scanLineBitmap.getHeight()) {
				scanLineOffset = 0;
			}
		}
	}
}
