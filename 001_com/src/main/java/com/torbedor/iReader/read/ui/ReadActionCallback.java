package com.torbedor.iReader.read.ui;

/**
 * Callbacks for the outcome of a read action: confirmed, cancelled or dismissed.
 */
interface ReadActionCallback
{
    void onConfirm();

    void onCancel();

    void onDismiss();
}
