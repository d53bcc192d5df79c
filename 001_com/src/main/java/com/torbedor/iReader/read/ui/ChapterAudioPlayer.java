/*
 * Plays a chapter's audio track through the shared MediaPlayerManager player, streaming it via the
 * local HttpProxyManager fed by the book's media stream. Once playback is prepared, it shows an
 * AuidoView play/stop control at the bottom of the container. Calling startPlayback again with the
 * same URL toggles pause or resume. A new URL tears down the old session, requests audio focus,
 * registers a receiver for headset and call broadcasts, and prepares the player asynchronously.
 * stopPlayback undoes each of those steps, and AudioFocusListener pauses, ducks or resumes the
 * shared player as focus changes.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AuidoView;
import com.torbedor.read.edu.R;

import app.core.HttpProxyManager;
import app.core.MediaPlayerManager;

public class ChapterAudioPlayer {

    /**
     * Fixed view id for mAudioFrame, used to find and remove the frame from the container between
     * sessions.
     */
    private static int FRAME_ID = 2701234;
    private Activity mActivity;
    private ViewGroup mContainer;
    private AudioManager mAudioManager;
    private AudioFocusListener audioFocusListener;
    /**
     * Music stream volume saved before ducking; -1 means there is no ducked volume to restore.
     */
    private int mSavedVolume = -1;
    private AbstractBook mBook;
    private AuidoView mAudioView;
    private FrameLayout mAudioFrame = null;
    /**
     * Set to false on each registration. Android delivers the current headset state as a sticky
     * broadcast as soon as the receiver registers, and that first broadcast must not pause
     * playback.
     */
    private boolean mHeadsetPlugged = false;
    /**
     * Lets stopPlayback abandon focus and unregister only after startPlayback actually registered,
     * so stopping twice or before any start does not unregister an unknown receiver.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Set only in onPrepared, so a URL that is still preparing does not count as current and a
     * repeat call prepares it again.
     */
    private String mCurrentUrl = null;

    public boolean isAudioPlaying() {
        return MediaPlayerManager.getInstance().isPlaying();
    }

    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action))
                    return;

                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // Ignore the first headset broadcast received after registering.
                    if (!mHeadsetPlugged) {
                        mHeadsetPlugged = true;
                        return;
                    }
                    int state = intent.getIntExtra("state", -1);
                    String devName = intent.getStringExtra("name");
                    // State 0 is an unplugged headset, so playback pauses instead of continuing;
                    // plugging in never resumes it.
                    if (state == 0)
                        pausePlayback();
                } else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) || action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    // Any outgoing call or phone state change pauses playback; resuming is left to
                    // the user's play button.
                    pausePlayback();
                }
            }
        }
    };
    private AudioStateListener mStateListener = null;

    public ChapterAudioPlayer(Activity context, ViewGroup container, AbstractBook cur) {
        mActivity = context;
        mContainer = container;
        mAudioManager = (AudioManager) APP.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioFocusListener();
        mBook = cur;

        mAudioView = new AuidoView(mActivity);
        mAudioFrame = new FrameLayout(mActivity);
        mAudioFrame.setId(FRAME_ID);
    }

    /**
     * Returns true for every key code, reporting each event as consumed.
     */
    public boolean consumeKeyEvent(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Only the two volume keys are handled, adjusting the music stream with the system volume UI
     * shown; other keys return false so the caller can process them.
     */
    public boolean handleVolumeKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
		    		AudioManager audioMgr = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		    		audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		    		return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: {
		    		AudioManager audioMgr = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		    		audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		    		return true;
            }
	}

	return false;
    }

    /**
     * The player is paused only when it exists and is playing, but the play button is switched to
     * the play drawable whenever the view exists.
     */
    public void pausePlayback() {
        if (null != MediaPlayerManager.getInstance().getPlayer() && MediaPlayerManager.getInstance().getPlayer().isPlaying()) {
            MediaPlayerManager.getInstance().getPlayer().pause();
        }

        if (mAudioView != null && null != mAudioView.mPlayView) {
            mAudioView.mPlayView.setBackgroundResource(R.drawable.book_view_audio_play);
        }
    }

    public void startPlayback(final String url) {
        // Same URL while playing acts as a toggle to pause.
        if (url.equals(mCurrentUrl) && isAudioPlaying()) {
            pausePlayback();
            return;
        }

        // Same URL while paused resumes the existing player instead of preparing the stream again.
        if (url.equals(mCurrentUrl)) {
            resumePlayback();
            return;
        }

        // The previous session's frame is detached before its shared player is released.
        if (mContainer.findViewById(FRAME_ID) != null) {
            final ViewGroup container = (ViewGroup) (mContainer.findViewById(FRAME_ID).getParent());
            container.removeView(mContainer.findViewById(FRAME_ID));
		}

        MediaPlayerManager.getInstance().release();

		// If focus is denied, the old player is already released and no receiver is registered, so
		// nothing is left playing.
		int result = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	            APP.showToast(R.string.book_video_trun_off_other);
	            return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Reset so this registration ignores its own sticky headset broadcast.
		mHeadsetPlugged = false;
		APP.getAppContext().registerReceiver(mHeadsetReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
		mReceiverRegistered = true;

		HttpProxyManager proxy = HttpProxyManager.getInstance();
		// The proxy serves mBook's media stream, and the player requests the chapter through it as
		// proxy address + "/?path=" + the URL-encoded chapter url.
		proxy.start(mBook.getMediaStream(), 0);

		try {
			MediaPlayer player = MediaPlayerManager.getInstance().getPlayer();
			// reset returns the shared player to its idle state, which setDataSource requires.
			player.reset();
			player.setDataSource(mActivity, Uri.parse(proxy.getHttpAddr() + "/?path=" + Util.urlEncode(url)));
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    MediaPlayerManager.getInstance().getPlayer().start();
                    mCurrentUrl = url;

                    FrameLayout.LayoutParams lpAudio = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lpAudio.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    mAudioView.mPlayView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MediaPlayerManager.getInstance().getPlayer().isPlaying()) {
                                pausePlayback();
                            } else {
                                resumePlayback();
                            }
                        }
                    });
                    mAudioView.mStopView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopPlayback();
                        }
                    });

                    // The AuidoView is added to the reused frame only once; later sessions
                    // reattach the same frame.
                    if (mAudioFrame.getChildCount() == 0) {
                        mAudioFrame.addView(mAudioView);
                    }
                    // The frame has no parent here because startPlayback detached any previous one
                    // before preparing.
                    mContainer.addView(mAudioFrame, lpAudio);
                    if (mStateListener != null) {
                        mStateListener.onPlayStarted();
                    }
                }
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Reaching the end tears down the whole session, the same as pressing stop.
					stopPlayback();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					stopPlayback();
					// Returning false makes MediaPlayer also call the completion listener. That
					// runs stopPlayback again, which with mReceiverRegistered now false only
					// releases the player and notifies the listener.
					return false;
				}
			});

			player.prepareAsync();
		} catch (Exception e) {
			LOG.e(e);
		}
    }

    /**
     * Focus is requested again because it may have been lost while paused. The button is set to
     * the pause drawable even when the player was already playing.
     */
    public void resumePlayback() {
        if (null != MediaPlayerManager.getInstance().getPlayer() && !MediaPlayerManager.getInstance().getPlayer().isPlaying()) {
            int result = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                APP.showToast(R.string.book_video_trun_off_other);
                return;
            }
            MediaPlayerManager.getInstance().getPlayer().start();
        }

        if (mAudioView != null && null != mAudioView.mPlayView) {
            mAudioView.mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
        }
    }

    /**
     * Each step checks its own state, so stopPlayback can run when no session exists.
     */
    public void stopPlayback() {
        if (mContainer.findViewById(FRAME_ID) != null) {
            final ViewGroup container = (ViewGroup) (mContainer.findViewById(FRAME_ID).getParent());
            container.removeView(mContainer.findViewById(FRAME_ID));
		}
        MediaPlayerManager.getInstance().release();

		if (mReceiverRegistered) {
			mAudioManager.abandonAudioFocus(audioFocusListener);
			APP.getAppContext().unregisterReceiver(mHeadsetReceiver);
			mReceiverRegistered = false;
		}

		mCurrentUrl = null;
		if (mStateListener != null) {
			mStateListener.onPlayStopped();
		}
	}

	public void setonAudioViewStateChangeListener(AudioStateListener listener) {
    	mStateListener = listener;
	}

	public interface AudioStateListener {
    	void onPlayStarted();
    	void onPlayStopped();
	}

	/**
	 * Registered with every focus request of this player; its state persists across sessions
	 * because one instance is created per ChapterAudioPlayer.
	 */
	public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

		/**
		 * True only when playback was running at the moment focus was lost, so regaining focus
		 * resumes only audio that the loss paused.
		 */
		private boolean mPausedByFocus = false;

		private AudioFocusListener() {
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mPausedByFocus = isAudioPlaying();
				pausePlayback();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				if (null != MediaPlayerManager.getInstance().getPlayer() && MediaPlayerManager.getInstance().getPlayer().isPlaying()) {
					mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Ducking halves the music volume with integer division, e.g. 10 becomes 5 and
					// 7 becomes 3; the original is kept in mSavedVolume.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume / 2, 0);
				}
				break;

			// Regaining focus resumes focus-paused audio and restores any ducked volume, then
			// clears the saved value so it is restored only once.
			case AudioManager.AUDIOFOCUS_GAIN:
				if (mPausedByFocus) {
					mPausedByFocus = false;
					resumePlayback();
				}
				if (mSavedVolume != -1) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
					mSavedVolume = -1;
				}
				break;
			}
		}
	}
}
