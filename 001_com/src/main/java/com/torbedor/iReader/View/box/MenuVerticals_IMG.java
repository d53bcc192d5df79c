/*
 * Stacks one Line_Aliquots row for each Aliquot vertically. boxTitleGravity sets both the row's
 * layout gravity and the gravity passed into the row. Every row shares one AliquotListener. The
 * spacing and listener are read when rows are built, so set them before setAliquots. Rows are
 * appended, never replaced.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

import callback.AliquotListener;

public class MenuVerticals_IMG extends ABSPluginView {

	private AliquotListener listenerAliquot;
	private int space;

	public MenuVerticals_IMG(Context context) {
		this(context, null);
	}

	public MenuVerticals_IMG(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(Context context, AttributeSet attrs, int defStyleAttr) {
		super.init(context, attrs, defStyleAttr);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setAliquots(ArrayList<Aliquot> aliquots, int boxTitleGravity) {
		// A null list adds nothing.
		int s = aliquots == null ? 0 : aliquots.size();
		for (int i = 0; i < s; i++) {
			Aliquot alq = aliquots.get(i);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lps.gravity = boxTitleGravity;
			Line_Aliquots aliquotLiner = new Line_Aliquots(getContext());
			// A spacing of 0 leaves the row's own default.
			if(space!=0)
			aliquotLiner.setSpace(space);
			aliquotLiner.setAliquot(alq, true, boxTitleGravity);
			aliquotLiner.setListenerAliquot(listenerAliquot);
			addView(aliquotLiner, lps);
		}
	}

	/**
	 * 点击监听
	 */
	public void setListenerAliquot(AliquotListener listener) {
		// Passed to each row built by later setAliquots calls; rows already built keep the old
		// listener.
		this.listenerAliquot = listener;
	}

	/**
	 * 间距
	 */
	public void setSpace(int space) {
		this.space = space;
	}

}
