/*
 * Forwards a dialog's dismiss callback to a listener held through a soft reference, so the
 * callback runs only while that listener is still reachable. Any Throwable the listener raises is
 * logged rather than thrown out of the dismiss path.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.DialogInterface;

import com.torbedor.iReader.tools.LOG;

import java.lang.ref.SoftReference;

public class DialogDismissListenerWrapper implements DialogInterface.OnDismissListener
{

    private SoftReference<DialogInterface.OnDismissListener> listenerRef;

    public DialogDismissListenerWrapper(DialogInterface.OnDismissListener listener)
    {
        this.listenerRef = new SoftReference<>(listener);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        //如果内部OnDismissListener已被GC，则包裹类也不要执行
        if (this.listenerRef != null && this.listenerRef.get() != null)
        {
            try
            {
                this.listenerRef.get().onDismiss(dialog);
            } catch (Throwable e)
            {
                LOG.e(e);
            }
        }
    }
}
