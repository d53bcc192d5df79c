/*
 * Success step that runs only while the presenter's view is attached. It re-enables the like
 * button and, when a payload came back, casts it to String and posts LikeResultRunnable to the
 * application handler for parsing.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.presenter.BasePresenter;

class LikeUiRunnable implements Runnable {
    public final LikeHttpListener listener;
    public final Object result;

    public LikeUiRunnable(LikeHttpListener listener, Object result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        if (((BasePresenter) BookBrowserFragment.getFragmentPresenter(listener.clickListener.adapter.fragment)).isViewAttached()) {
            listener.clickListener.likeButton.setClickable(true);
            // A null payload leaves the optimistic view as it is.
            if (result != null) {
                String t = (String) result;
                IreaderApplication.getInstance().getHandler().post(new LikeResultRunnable(this, t));
            }
        }
    }
}
