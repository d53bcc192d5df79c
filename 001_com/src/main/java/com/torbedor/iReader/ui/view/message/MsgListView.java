/*
 * A ListView whose child drawing catches IndexOutOfBoundsException and logs it with LOG.e, so the
 * exception does not propagate out of the draw pass.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

import com.torbedor.iReader.tools.LOG;

/**dispatchDraw(Canvas) 出现错误**/
public class MsgListView extends ListView {
	public MsgListView(Context context) {
		super(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MsgListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// That frame's drawing stops where the exception was thrown; the next draw calls super
		// again.
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
			new StringBuilder().append("dispathDraw error ")
					.append(e.getLocalizedMessage());
			LOG.e(e);
		}
	}


}
