/*
 * Wraps a RecyclerView scroll listener so that shared bitmap loading pauses while the list is
 * dragged or flung and resumes once it stops. Each scroll callback is forwarded afterwards to an
 * optional delegate listener.
 */
package com.torbedor.iReader.ui.view.widget;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.cache.VolleyLoader;

public class PauseOnScrollListener extends RecyclerView.OnScrollListener {
    private boolean pauseOnDrag;
    private boolean pauseOnFling;

    private RecyclerView.OnScrollListener delegate;

    public PauseOnScrollListener(boolean pauseOnDrag, boolean pauseOnFling) {
        this(pauseOnDrag, pauseOnFling, null);
    }

    public PauseOnScrollListener(boolean pauseOnDrag, boolean pauseOnFling, RecyclerView.OnScrollListener delegate) {
        this.pauseOnDrag = pauseOnDrag;
        this.pauseOnFling = pauseOnFling;
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // The state values are RecyclerView's scroll states: 2 is settling (fling), 1 is dragging
        // and 0 is idle. Any other value only reaches the delegate.
        switch (newState) {
            default:
                break;
            case 2:
                if (this.pauseOnFling) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;

            case 1:
                if (this.pauseOnDrag) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;

            // Loading resumes on idle whatever the flags, so a pause from either gesture always
            // ends once scrolling stops.
            case 0:
                VolleyLoader.getInstance().resumeLoadBitmap();
                break;
        }
        // The delegate runs after the loader has been paused or resumed, and only when one was
        // passed to the constructor.
        if (this.delegate != null) {
            this.delegate.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (this.delegate != null)
            this.delegate.onScrolled(recyclerView, dx, dy);
    }
}
