/*
 * Marks a request's start and later tells whether it is still current.
 */
package account.login;

public interface RequestGuard {

    public abstract boolean isRequestValid();

    public abstract void markRequestStart();
}
