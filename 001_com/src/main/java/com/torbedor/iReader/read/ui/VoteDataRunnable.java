/*
 * Runs on the UI thread after a vote reply arrives. It makes the like button clickable again and
 * passes the reply text to VoteResponseRunnable through the application handler.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.IreaderApplication;


final class VoteDataRunnable implements Runnable {
    final VoteHttpListener httpListener;
    private final Object data;

    VoteDataRunnable(VoteHttpListener httpListener, Object data) {
        this.httpListener = httpListener;
        this.data = data;
    }

    @Override
    public void run() {
        // Does nothing once the fragment's view is detached, so views of a closed page are not
        // touched.
        if (!BookBrowserFragment.getPresenter(httpListener.clickListener.adapter.fragment).isViewAttached()) {
            return;
        }
        httpListener.clickListener.likeButton.setClickable(true);
        if (data != null) {
            // A null reply only re-enables the button. Any other payload is cast to String here.
            IreaderApplication.getInstance().getHandler().post(new VoteResponseRunnable(this, (String) data));
        }
    }
}
