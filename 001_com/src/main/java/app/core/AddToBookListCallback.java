package app.core;

public interface AddToBookListCallback {
    void onError();

    void onSuccess(int bookListId);
}
