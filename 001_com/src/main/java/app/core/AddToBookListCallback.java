package app.core;

/**
 * Reports either an error without details or a success that carries the book list id.
 */
public interface AddToBookListCallback {

    void onError();

    void onSuccess(int bookListId);

}
