/*
 * Base type for one network check against an address. start runs the check and reports the outcome
 * to the Callback; the FinishedListener is told that the check is over so that a TaskQueue can
 * move on.
 */
package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

public abstract class DiagnoseTask<T> {

    public Callback<T> listener;                       //返回结果
    public String            address;

    /**
     * Set by TaskQueue; each subclass calls it itself, both from start and from cancel.
     */
    public FinishedListener  finishedListener;               //取消或完成通知

    public DiagnoseTask(Callback<T> listener, String address) {
        super();
        this.listener = listener;
        this.address = address;
    }

    public void setFinishedListener(FinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    public abstract void start();

    public abstract void cancel();

    public interface Callback<T> {
        public void onFailure(DiagnoseException exception);

        public void onSuccess(T dt);
    }

    public interface FinishedListener {
        public void onFinished();

        public void onCancelled();
    }
}
