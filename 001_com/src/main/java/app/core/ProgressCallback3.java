package app.core;

public interface ProgressCallback3 {

    /**
     * 进度回调
     * */
    void onProgress(int current,int total);
}
