package app.core;

public interface ResultCallback10 {

    void onResult(int respCode, Object bundle);

}
