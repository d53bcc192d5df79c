/*
 * A coroutine context element that passes each exception handed to handleException on to the
 * Function1 given at construction, without the context argument.
 */
package app.core;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class CoroutineErrorHandler extends AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {


    public final Function1 handler;

    public CoroutineErrorHandler(CoroutineExceptionHandler.Key key, Function1 handler) {
        super(key);
        this.handler = handler;
    }

    @Override
    public final void handleException(CoroutineContext coroutineContext, Throwable t) {
        handler.invoke(t);
    }
}
