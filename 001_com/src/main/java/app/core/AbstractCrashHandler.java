/*
 * Abstract contract whose subclasses check and handle a throwable raised on a thread.
 */
package app.core;

public abstract class AbstractCrashHandler {
	public abstract void handleCrash(Throwable exception, Thread thread);

	public abstract int checkCrash(Throwable exception, Thread thread);

}
