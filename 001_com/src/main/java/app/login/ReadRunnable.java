/*
 * Runs on the UI thread and tells the view that the item at the stored position now has the stored
 * read state, unless the view has detached since the request.
 */
package app.login;

public class ReadRunnable implements Runnable {

    public final ReadCallback readCallback;

    public ReadRunnable(ReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    @Override
    public void run() {
        if (!readCallback.presenter.isViewAttached()) {
            return;
        }
        readCallback.presenter.getView().onItemReadChanged(readCallback.position, readCallback.readState);
    }
}
