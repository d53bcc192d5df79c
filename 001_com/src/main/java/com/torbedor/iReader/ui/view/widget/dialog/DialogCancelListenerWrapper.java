/*
 * Forwards a dialog's cancel callback to a listener held only weakly. Once that listener has been
 * collected, cancelling does nothing, so the code that registers it must keep its own strong
 * reference for as long as the callback is wanted.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * 弱引用包裹OnCancelListener
 */
public class DialogCancelListenerWrapper implements DialogInterface.OnCancelListener
{

    private WeakReference<DialogInterface.OnCancelListener> listenerRef;

    public DialogCancelListenerWrapper(DialogInterface.OnCancelListener listener)
    {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (this.listenerRef != null && this.listenerRef.get() != null)
        {
            this.listenerRef.get().onCancel(dialog);
        }
    }
}
