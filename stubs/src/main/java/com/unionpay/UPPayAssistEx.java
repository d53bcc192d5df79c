// Stand-in for the UnionPay payment entry (com.unionpay.UPPayAssistEx): no UnionPay plugin here, every order answers failed.
package com.unionpay;

import android.content.Context;

public final class UPPayAssistEx {
    /** The order could not be handed to UnionPay. */
    public static final int PLUGIN_NOT_FOUND = -1;

    private UPPayAssistEx() {
    }

    /** Starts paying the order tn; answers PLUGIN_NOT_FOUND: nothing is paid. */
    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        return PLUGIN_NOT_FOUND;
    }
}
