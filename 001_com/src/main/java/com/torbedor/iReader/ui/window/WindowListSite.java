package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.List;

/**
 * Popup list of menu items at the top right, below the given margin; a click reports the item.
 */
public class WindowListSite extends AbsWindow {

	private int width;
	private int topMargin;
	private boolean isTXT;
	private List<MenuItem> items;
	private ListenerSite listenerSite;
	private LinearLayout bodyView;

	public WindowListSite(Context context) {
		super(context);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	/** A TXT book shows the list on a light panel, the others on a dark one. */
	public void setIsTXT(boolean isTXT) {
		this.isTXT = isTXT;
	}

	public void setItems(List<MenuItem> items) {
		this.items = items;
	}

	public void setListenerSite(ListenerSite listener) {
		this.listenerSite = listener;
	}

	@Override
	public void build(int id) {
		super.build(id);
		enableAnimation();
		bodyView = new LinearLayout(getContext());
		bodyView.setOrientation(LinearLayout.VERTICAL);
		bodyView.setBackgroundColor(isTXT ? Color.WHITE : 0xFF333333);
		int padding = Util.dipToPixel2(getContext(), 12);
		if (items != null) {
			for (final MenuItem item : items) {
				TextView itemView = new TextView(getContext());
				itemView.setText(item.mName);
				itemView.setTextColor(isTXT ? 0xFF333333 : Color.WHITE);
				itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				itemView.setGravity(Gravity.CENTER_VERTICAL);
				itemView.setPadding(padding, padding, padding, padding);
				itemView.setVisibility(item.mVISIBLE);
				if (item.mImageId != 0) {
					itemView.setCompoundDrawablesWithIntrinsicBounds(item.mImageId, 0, 0, 0);
					itemView.setCompoundDrawablePadding(padding / 2);
				}
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listenerSite != null) {
							listenerSite.onSite(item);
						}
					}
				});
				bodyView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.topMargin = topMargin;
		bodyView.setLayoutParams(lp);
		addRoot(bodyView);
	}

	@Override
	public boolean contains(float x, float y) {
		Rect rect = new Rect(bodyView.getLeft(), bodyView.getTop(), bodyView.getRight(), bodyView.getBottom());
		return rect.contains((int) x, (int) y);
	}

	@Override
	public void onEnterAnimation() {
		Animation anim = new AlphaAnimation(0.5f, 1f);
		anim.setDuration(200);
		onOpenAnimation(bodyView, anim);
	}

	@Override
	public void onCloseAnimation() {
		Animation anim = new AlphaAnimation(1f, 0.10f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(200);
		onCloseAnimation(bodyView, anim);
	}
}
