/*
 * Delivers a successful single delete to the view on the UI thread, using the position and id held
 * by its DeleteCallback.
 */
package app.login;

public class DeleteRunnable implements Runnable {

    public final DeleteCallback deleteCallback;

    public DeleteRunnable(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    @Override
    public void run() {
        // The view may detach between the request and this runnable, so attachment is checked
        // again here.
        if (!this.deleteCallback.presenter.isViewAttached()) return;
        this.deleteCallback.presenter.getView().onItemDeleted(deleteCallback.position, deleteCallback.id);
    }
}
