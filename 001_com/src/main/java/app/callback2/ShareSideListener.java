/*
 * Reports whether the left or the right Side was selected.
 */
package app.callback2;

public interface ShareSideListener {

    public enum Side {
        left, right
    }
    public void onSideSelected(Side side);
}
