/*
 * Adapts BaseDiagnoseTask to work that takes no parameters: runInBackground ignores its arguments
 * and returns compute().
 */
package com.torbedor.iReader.networkDiagnose.task;

public abstract class CallableDiagnoseTask<T> extends BaseDiagnoseTask<Object, Object, T> {

    @Override
    public T runInBackground(Object... objects) throws Exception {
        return compute();
    }

    public abstract T compute() throws Exception;
}
