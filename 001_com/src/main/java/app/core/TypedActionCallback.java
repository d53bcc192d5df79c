package app.core;

import app.message.ActionCallback;

/** The action callback (success or failure, both carrying a T) as the fee and message clients name it. */
public interface TypedActionCallback<T> extends ActionCallback<T> {
}
