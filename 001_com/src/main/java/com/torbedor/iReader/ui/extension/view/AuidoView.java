/*
 * Inflates the audio play/stop layout into this LinearLayout and exposes its two TextViews. Both
 * constructors run init, which gives the play view the pause drawable as its background.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.read.edu.R;

/**
 * 音频播放/停止按钮View<br/>
 *
 */
public class AuidoView extends LinearLayout {
	public TextView mPlayView;
	public TextView mStopView;

	public AuidoView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.book_view_audio_layout, this);

		mPlayView = (TextView) findViewById(R.id.book_view_audio_play);
		mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
		mStopView = (TextView) findViewById(R.id.book_view_audio_stop);
	}

	public AuidoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The attach and detach overrides only pass through to LinearLayout.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
