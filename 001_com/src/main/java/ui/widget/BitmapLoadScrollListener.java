/*
 * Pauses and resumes bitmap loading in the shared VolleyLoader singleton as a RecyclerView's
 * scroll state changes, then passes each scroll callback on to an optional wrapped listener.
 * Reaching idle always resumes loading, while dragging and settling pause it only when their own
 * flag is set.
 */
package ui.widget;

import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.cache.VolleyLoader;

public class BitmapLoadScrollListener extends RecyclerView.OnScrollListener {

    public boolean pauseOnDrag;
    public boolean pauseOnSettle;
    /**
     * Receives both callbacks after this class has acted on them; when null, nothing is forwarded.
     */
    public RecyclerView.OnScrollListener delegateListener;

    public BitmapLoadScrollListener(boolean pauseOnDrag, boolean pauseOnSettle) {
        this(pauseOnDrag, pauseOnSettle, null);
    }

    public BitmapLoadScrollListener(boolean pauseOnDrag, boolean pauseOnSettle, RecyclerView.OnScrollListener scrollListener) {
        this.pauseOnDrag = pauseOnDrag;
        this.pauseOnSettle = pauseOnSettle;
        this.delegateListener = scrollListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Resume runs on every idle state whatever the two flags are, so a pause made
                // while dragging or settling is undone once the list stops.
                VolleyLoader.getInstance().resumeLoadBitmap();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnDrag) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnSettle) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;
        }
        if (delegateListener != null) {
            delegateListener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (delegateListener != null) {
            delegateListener.onScrolled(recyclerView, dx, dy);
        }
    }
}
