package app.core;

import java.util.ArrayList;

/** The outcome of a cloud note request: the rows it returned, or an error code. */
public interface DeleteCallback {
    void onSuccess(ArrayList list);

    void onError(int errorCode);
}
