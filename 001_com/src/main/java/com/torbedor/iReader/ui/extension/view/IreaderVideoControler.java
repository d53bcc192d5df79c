/*
 * A video control bar that inflates its layout into itself and exposes the play button, the
 * fullscreen button and the seek bar to the owning player. Callers push the duration, the played
 * time and the progress through setters, and setIsFull switches between compact and fullscreen
 * modes. The isFull flag starts false, but the seek row keeps whatever visibility the layout gives
 * it until setIsFull is first called.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.read.edu.R;

public class IreaderVideoControler extends LinearLayout {
	private TextView durationText = null;
	public ImageView videoPlayButton = null;
	public ImageView videoFixButton = null;
	public SeekBar videoSeekbar = null;
	private TextView playedTimeText = null;
	private View seekLayout = null;
	private boolean isFull = false;

	public IreaderVideoControler(Context context) {
		super(context);
		initView(context);
	}

	public IreaderVideoControler(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public IreaderVideoControler(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Inflating with this as the root attaches the children, so the lookups that follow must come
	 * after the inflate call.
	 */
	private void initView(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.book_video_controler_layout,
				this);

		durationText = (TextView) findViewById(R.id.book_video_controler_duration_time);
		playedTimeText = (TextView) findViewById(R.id.book_video_controler_played_time);
		videoFixButton = (ImageView) findViewById(R.id.book_video_controler_full);
		videoSeekbar = (SeekBar) findViewById(R.id.book_video_controler_seekbar);
		videoPlayButton = (ImageView) findViewById(R.id.book_video_controler_play);
		seekLayout = findViewById(R.id.book_video_seek_layout);
	}

	public boolean getIsFull() {
		return isFull;
	}

	public void setDurationTime(String time) {
		durationText.setText(time);
	}

	/**
	 * Fullscreen shows the seek row and switches the button to the shrink icon. Compact mode
	 * removes the row from layout with GONE and shows the expand icon.
	 */
	public void setIsFull(boolean b) {
		isFull = b;
		if (b) {
			seekLayout.setVisibility(View.VISIBLE);
			videoFixButton
					.setImageResource(R.drawable.book_video_controler_min);
		} else {
			seekLayout.setVisibility(View.GONE);
			videoFixButton
					.setImageResource(R.drawable.book_video_controler_max);
		}
	}

	/**
	 * Forwards the listener to the inner seek bar, so the caller gets the user's drag events
	 * directly.
	 */
	public void setOnSeekBarChangeListener(
			SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
		videoSeekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	public void setPlayedTime(String time) {
		playedTimeText.setText(time);

	}

	/**
	 * Passes the value straight to the seek bar, which clamps it to its own range.
	 */
	public void setProgress(int position) {
		videoSeekbar.setProgress(position);
	}

}
