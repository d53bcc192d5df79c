/*
 * Callback interface that reports a left or right side choice.
 */
package com.torbedor.iReader.account.Login.ui;

public interface SideListener {

    void onSide(Side side);

    public enum Side {
        left,
        right;
    }
}
