/*
 * Receives the result of a mark-read request for one list item. On success, it posts ReadRunnable
 * to the UI thread so the view can update the item at the stored position with the stored read
 * state. A failure does nothing.
 */
package app.login;

import com.torbedor.iReader.app.IreaderApplication;

import app.message.ActionCallback;

public class ReadCallback implements ActionCallback<Object> {

    public final MessageBasePresenter presenter;
    public final int position;
    public final int readState;

    public ReadCallback(MessageBasePresenter presenter, int position, int readState) {
        this.presenter = presenter;
        this.position = position;
        this.readState = readState;
    }

    @Override
    public void onActionSuccess(Object result) {
        // Checks attachment before posting, and ReadRunnable checks it again when it runs.
        if (!this.presenter.isViewAttached()) return;
        IreaderApplication.getInstance().runOnUiThread(new ReadRunnable(this));
    }

    @Override
    public void onActionFailed(Object result) {
    }
}
