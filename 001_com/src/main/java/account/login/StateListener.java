/*
 * Receives action state changes; the constants give pending, active and failed codes.
 */
package account.login;

public interface StateListener {

    public void onState(int actionState);

    public final static byte STATE_PENDING = 1;
    public final static byte STATE_ACTIVE = 2;
    public final static byte STATE_FAILED = 3;
}
