/*
 * Callbacks for a dialog's show, dismiss, page change, button click and cancel.
 */
package app.adui;

public interface DialogListener {

    void onShow();

    void onDismiss();

    void onPageChanged(int i, String s);

    void onButtonClick(int i);

    void onCancel();

}
