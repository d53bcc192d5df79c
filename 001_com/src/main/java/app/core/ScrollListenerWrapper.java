/*
 * Wraps a list scroll listener so that image loading pauses while the list moves and resumes when
 * it stops. Each state change goes first to PluginRely, then drives the ImageLoader, then reaches
 * the optional delegate. Scroll position events go only to the delegate.
 */
package app.core;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.torbedor.iReader.cache.ImageLoader;
import com.torbedor.iReader.plugin.PluginRely;

public class ScrollListenerWrapper implements AbsListView.OnScrollListener {
	private ImageLoader imageLoader;
	private boolean pauseOnTouchScroll;
	private boolean pauseOnFling;
	private AbsListView.OnScrollListener delegate;
	public ScrollListenerWrapper(ImageLoader imageLoader, boolean pauseOnTouchScroll, boolean pauseOnFling) {
		this(imageLoader, pauseOnTouchScroll, pauseOnFling, null);
	}
	public ScrollListenerWrapper(ImageLoader imageLoader, boolean pauseOnTouchScroll, boolean pauseOnFling, AbsListView.OnScrollListener delegate) {
		this.imageLoader = imageLoader;
		this.pauseOnTouchScroll = pauseOnTouchScroll;
		this.pauseOnFling = pauseOnFling;
		this.delegate = delegate;
}
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(delegate != null)
			delegate.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
		PluginRely.onScrollStateChanged(absListView,i);
		// Idle always resumes loading. Touch scrolling and flinging pause loading only if the
		// matching flag was set, and otherwise leave the loader as it was. So a fling with
		// pauseOnFling false, after a touch scroll that paused loading, stays paused until the
		// list goes idle.
		switch (i) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			imageLoader.resumeLoading();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnTouchScroll) {
				imageLoader.pauseLoading();
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			if (pauseOnFling) {
				imageLoader.pauseLoading();
			}
			break;
		}
		if(delegate != null)
			delegate.onScrollStateChanged(absListView, i);
	}
}
