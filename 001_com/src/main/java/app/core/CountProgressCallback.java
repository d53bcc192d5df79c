/*
 * Single-method callback reporting progress as a current count out of a total.
 */
package app.core;

public interface CountProgressCallback {

    /**
     * 进度回调
     * */
    void onProgress(int current,int total);
}
