/*
 * Receives the result of a single-message delete request and reports it to the presenter's view,
 * passing the item's position and id. Nothing is reported once the view is detached. Success goes
 * through DeleteRunnable on the UI thread, while failure is reported from the thread that delivers
 * the callback.
 */
package app.login;

import com.torbedor.iReader.app.IreaderApplication;

import app.message.ActionCallback;

public class DeleteCallback implements ActionCallback<Object> {

    public final MessageBasePresenter presenter;
    public final int position;
    public final int id;

    public DeleteCallback(MessageBasePresenter preseneter, int position, int id) {
        this.presenter = preseneter;
        this.position = position;
        this.id = id;
    }

    @Override
    public void onActionFailed(final Object result) {
        if (!this.presenter.isViewAttached()) return;
        presenter.getView().onDeleteFailed(position, id);
    }

    @Override
    public void onActionSuccess(final Object result) {
        IreaderApplication.getInstance().runOnUiThread(new DeleteRunnable(this));
    }
}
