/*
 * Runs after the update-count animation. If the shelf's empty view is present and attached, it
 * hides the footer, shows the header title and slides that title in. The title shows either the
 * number of updated books or the no-update text.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

class UpdateCountEndTask implements Runnable {
    public final UpdateCountAnimListener outer;

    public UpdateCountEndTask(UpdateCountAnimListener listener) {
        this.outer = listener;
    }

    @Override
    public void run() {
        // Does nothing unless the empty view exists and currently has a parent.
        if (BookShelfFragment.getEmptyView(this.outer.fragment) != null && BookShelfFragment.getEmptyView(this.outer.fragment).getParent() != null) {
            BookShelfFragment.getFooterView(this.outer.fragment).clearAnimation();
            BookShelfFragment.getFooterView(this.outer.fragment).setVisibility(View.GONE);
            BookShelfFragment.getHeaderTitle(this.outer.fragment).setVisibility(View.VISIBLE);
            AnimationSet animationSet = new AnimationSet(false);
            // The title slides from 60 dp to the right of its place back into place while fading
            // from transparent to opaque. AnimationSet(false) lets each child animation keep its
            // own interpolator.
            animationSet.addAnimation(new TranslateAnimation(Util.dipToPixel(this.outer.fragment.getContext(), 60), 0.0F, 0.0F, 0.0F));
            animationSet.addAnimation(new AlphaAnimation(0.0F, 1.0F));
            animationSet.setDuration(300L);
            BookShelfFragment.getHeaderTitle(this.outer.fragment).startAnimation(animationSet);
            // A count of 3 shows 3 followed by the count_book_update string. Zero or a negative
            // count shows book_no_update.
            if (this.outer.updateCount > 0) {
                BookShelfFragment.getHeaderTitle(this.outer.fragment).setText(this.outer.updateCount + APP.getString(R.string.count_book_update));
            } else {
                BookShelfFragment.getHeaderTitle(this.outer.fragment).setText(APP.getString(R.string.book_no_update));
            }
        }

    }
}
