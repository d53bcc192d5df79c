package callback;

import app.core.FetchCallback;

/** The name some callers use for app.core.FetchCallback. */
public interface ListCallback<T> extends FetchCallback<T> {
}
