package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * List footer made of an 8dp divider and an inflated footer layout. The footer state decides the
 * progress and tip shown.
 */
public class FooterView extends LinearLayout {

	/**
	 * A value other than these four leaves the footer visible with its contents unchanged.
	 */
	public static final int STATE_HIDDEN = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_NO_MESSAGE = 2;
	public static final int STATE_CLICK_TIP = 3;

	private ImageView progressView;
	private TextView tipsView;

	private View footerView;
	private int footerState = STATE_HIDDEN;

	private OnFooterClickListener listener;

	public FooterView(Context context) {
		super(context);
		initView();
		initListener();
	}

	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		// Inflating with a non-null root attaches the layout and returns the root. footerView is
		// therefore this view itself, so the click area and STATE_HIDDEN both cover the divider
		// too.
		footerView = LayoutInflater.from(getContext()).inflate(
				R.layout.footer_view, this);

		View viewLine = new View(getContext());
		viewLine.setId(R.id.view_divider);
		viewLine.setBackgroundColor(getResources().getColor(R.color.color_fff5f5f5));

		// Index 0 places the divider above the inflated content.
		addView(viewLine, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
				Util.dipToPixel2(getContext(), 8)));

		progressView = (ImageView) footerView.findViewById(R.id.load_progress);
		tipsView = (TextView) footerView.findViewById(R.id.tips);

	}

	private void initListener() {
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current state is passed so the listener can tell, for example, a click-tip
				// tap from a tap while loading.
				if (FooterView.this.listener != null)
					listener.onFooterClick(getFooterState());
			}

		});
	}

	public int getFooterState() {
		return footerState;
	}

	public void setFooterState(int footerState) {
		// The state is stored before the null check, so getFooterState reports it even if nothing
		// is shown.
		this.footerState = footerState;
		if (footerView == null)
			return;
		// The footer is made visible first so that every state except STATE_HIDDEN shows it again
		// after it was hidden.
		footerView.setVisibility(View.VISIBLE);
		switch (footerState) {
		case STATE_HIDDEN:
			footerView.setVisibility(View.GONE);
			break;
		case STATE_LOADING:
			progressView.setVisibility(View.VISIBLE);
			if(progressView!=null)
			((AnimationDrawable) progressView.getBackground()).start();
			progressView.setVisibility(View.VISIBLE);
			tipsView.setText(APP.getString(R.string.message_loading_process));
			break;
		case STATE_NO_MESSAGE:
			progressView.setVisibility(View.GONE);
			tipsView.setText(APP.getString(R.string.message_loading_not_message));
			break;
		case STATE_CLICK_TIP:
			progressView.setVisibility(View.GONE);
			tipsView.setText(APP.getString(R.string.message_loading_click_tip));
			break;
		}
		footerView.invalidate();
	}

	public void setOnFooterClickListener(OnFooterClickListener listener) {
		this.listener = listener;
	}

	public interface OnFooterClickListener {
		public void onFooterClick(int footerState);
	}
}
