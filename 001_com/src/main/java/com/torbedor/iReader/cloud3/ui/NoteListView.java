/*
 * Extends ListView to draw a pinned date header over the top of the list after the normal drawing.
 * In each pass it takes the first visible child tagged as a label row, uses its measured height as
 * the header height and its top to decide how far to shift the header. The header text comes from
 * the first visible item's style field. Drawing is skipped with fewer than two children and when
 * the list sits at its start with the first label below the top. Any exception during the pass is
 * logged instead of thrown.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.Annotation;

public class NoteListView extends ListView {

	private LayoutInflater inflater = null;

	private View headerView;

	private TextView dateText;
	private int headerTop;// 标识头部的顶部位置
	private int headerLeft;// 标识头部的左部位置
	private int headerRight;// 标识头部的右部位置
	private int headerBottom; // 标识头部的底部位置
	private int translateY;
	private int headerHeight = -1; // 头部的高度
	private int childTop; // childView的top

	private NoteListAdapter adapter;
	private Annotation firstNote;

	public NoteListView(Context context) {
		super(context);
		initHeader(context);
	}

	@SuppressLint("InflateParams")
	private void initHeader(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(
				R.layout.cloud_note_book_list_item_label, null);
		dateText = (TextView) headerView
				.findViewById(R.id.cloudnoteDate);

		Resources res = context.getResources();
		// The background is tinted with a theme color using SRC_ATOP, so the drawable's shape is
		// kept and it is recolored.
		Drawable d = res.getDrawable(R.drawable.note_tittle);
		d.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
		dateText.setBackgroundDrawable(d);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int mCount = getChildCount();
		// With one child or none there is no scrolled position to cover, so only the normal
		// drawing is done.
		if (mCount <= 1)
			return;
		try {
			View headerChild = null;
			// The adapter must be a NoteListAdapter; any other type throws here, and the catch
			// below logs it.
			adapter = (NoteListAdapter) getAdapter();
			int firstItemPosition = getFirstVisiblePosition();
			firstNote = (Annotation) adapter.getItem(firstItemPosition);
			for (int i = 0; i < mCount; i++) {
				View childView = getChildAt(i);
				if (childView.getTag() instanceof NoteListAdapter.LabelViewHolder) {
					// If no label row is visible, the previous headerHeight is kept, starting at
					// -1.
					headerHeight = childView.getMeasuredHeight();
					headerChild = childView;
					break;
				}
			}

			headerLeft = getLeft() + getLeftPaddingOffset();
			headerTop = getTop() + getTopPaddingOffset();
			headerRight = getRight() - getRightPaddingOffset();
			headerBottom = headerTop + headerHeight;
			translateY = 0;
			childTop = 0;
			if (headerChild != null) {
				childTop = headerChild.getTop();
			}

			// When the next label row enters the header area, the header moves up by the overlap:
			// with height 60 and a label top of 20, translateY is -40, so the header's bottom
			// meets the incoming label.
			if (childTop > 0 && childTop < headerHeight) {
				translateY = childTop - headerHeight;
			} 
			if(firstNote != null){
				dateText.setText(Util.getyyyy_MM_dd(firstNote.style));
			}
			
			// At the start of the list with the first label below the top, the real label row is
			// already in place and needs no copy over it.
			if (firstItemPosition == 0 && childTop > 0)
				return;
			// The header is laid out at the top of the list, inside its padding offsets, before
			// being drawn on the list's canvas.
			headerView.measure(headerRight - headerLeft, headerHeight);
			headerView.layout(headerLeft, headerTop, headerRight, headerBottom);
			// Save and restore keep the translate from shifting anything drawn afterwards.
			canvas.save();
			canvas.translate(0, translateY);
			headerView.draw(canvas);//重新绘制headerView
			canvas.restore();
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public NoteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public NoteListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}
}
