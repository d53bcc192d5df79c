package app.core;

import java.util.List;

/**
 * Receives one page of a cloud list (books, albums) or the failure to load it.
 */
public interface ListCallback<T> {
    void onError(String errorMsg);

    /**
     * @param category the page number or list type the request was made for
     * @param data     the items of this page
     * @param minseq   the total page count, or 0 when the list is not paged
     * @param total    the total item count, or 0 when unknown
     */
    void onSuccess(int category, List<T> data, int minseq, int total);
}
