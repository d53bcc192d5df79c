package app.core;

public interface UploadEventListener {

    void onResult(int respCode, Object bundle);

}
