/*
 * Wraps the AsyncWorkTask hooks so that subclasses implement runInBackground and the onTask*
 * callbacks, which may throw. An exception in the background work is stored and handed to
 * onTaskFinished rather than thrown, and exceptions from the callbacks are logged and swallowed. A
 * separate FinishedListener is told when the task finishes or is cancelled.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.util.Log;

public abstract class BaseDiagnoseTask<Params, Progress, Result> extends AsyncWorkTask<Params, Progress, Result> {

    private static final String TAG = "d";

    /**
     * Written on the worker thread and read in onPostExecute; it stays null when runInBackground
     * succeeds.
     */
    private Exception           exception;
    /**
     * A different listener from AsyncWorkTask's AsyncTaskListener; the setFinishedListener
     * overload below sets this one.
     */
    public FinishedListener     finishedListener;

    @Override
    public final Result doInBackground2(Params... params) {
        try {
            return runInBackground(params);
        } catch (Exception e) {
            Log.e(TAG, "[doInBackground]:: ", e);
            exception = e;
            // Returning null with the exception stored means a failed run still reaches
            // onTaskFinished through onPostExecute.
            return null;
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        if (finishedListener != null) {
            finishedListener.onCancelled();
        }
    }

    @Override
    public final void onPostExecute(Result result) {
        try {
            onTaskFinished(result, exception);
        } catch (Exception e) {
            Log.e(TAG, "[onPostExecute]:: ", e);
        }
    }

    @Override
    public final void onPreExecute() {
        try {
            onTaskStart();
        } catch (Exception e) {
            Log.e(TAG, "[onPreExecute]:: ", e);
        }
    }

    @Override
    public final void onProgressUpdate(Progress... values) {
        try {
            onTaskProgress(values);
        } catch (Exception e) {
            Log.e(TAG, "[onProgressUpdate]:: ", e);
        }
    }

    public void onTaskStart() throws Exception {
    }

    /**
     * This default notifies the FinishedListener; an override that does not call super has to
     * notify it itself.
     */
    public void onTaskFinished(Result result, Exception ex) throws Exception {
        if (finishedListener != null) {
            finishedListener.onFinished();
        }
    }

    public void onTaskProgress(Progress... values) throws Exception {
    }

    public abstract Result runInBackground(Params... params) throws Exception;

    public void setFinishedListener(FinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    public interface FinishedListener {
        public void onFinished();

        void onCancelled();
    }
}
