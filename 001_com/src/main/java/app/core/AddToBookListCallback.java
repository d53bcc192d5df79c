package app.core;

/**
 * Reports either an error without details or a success that carries an int count.
 */
public interface AddToBookListCallback {

    void onError();

    void onSuccess(int times);

}
