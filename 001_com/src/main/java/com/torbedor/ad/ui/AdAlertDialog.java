package com.torbedor.ad.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialog of the ad pages: up to two buttons; a click reports the button's id.
 */
public class AdAlertDialog extends AlertDialog {

    private int[] buttonIds;
    private String[] buttonTexts;
    private DialogInterface.OnClickListener clickListener;

    public AdAlertDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }

    public void setButtons(int[] ids, String[] texts) {
        this.buttonIds = ids;
        this.buttonTexts = texts;
    }

    public void setOnDialogClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void show() {
        int[] whichOf = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; buttonTexts != null && i < buttonTexts.length && i < whichOf.length; i++) {
            final int id = buttonIds != null && i < buttonIds.length ? buttonIds[i] : i;
            setButton(whichOf[i], buttonTexts[i], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (clickListener != null) {
                        clickListener.onClick(dialog, id);
                    }
                }
            });
        }
        super.show();
    }
}
