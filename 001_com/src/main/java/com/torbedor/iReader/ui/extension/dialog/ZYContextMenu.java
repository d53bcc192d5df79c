/*
 * Shows a list dialog built from Aliquot items and hands the tapped item to a ListenerSlideText.
 * The shorter build overloads fill in defaults (empty title, listItem 0, an item height of 20 dp
 * converted to pixels) and all end in the six-argument build. That build creates and shows the
 * dialog and keeps it in a field, so dismiss can close it later.
 */
package com.torbedor.iReader.ui.extension.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@Deprecated
public class ZYContextMenu
{
    private Context     context;
    private AlertDialog dialog;

    public ZYContextMenu(Context context)
    {
        this.context = context;
    }

    public void build(ArrayList<Aliquot> items, int dataIndex, final ListenerSlideText listener)
    {
        build("", items, dataIndex, 0, listener);
    }

    public void dismiss()
    {
        // Does nothing before the first build, when the field is still null, or once the dialog
        // has already closed.
        Dialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing())
        {
            this.dialog.dismiss();
        }
    }

    public void build(ArrayList<Aliquot> items, int dataIndex, int listItem, final ListenerSlideText listener)
    {
        build("", items, dataIndex, listItem, listener);
    }

    public void build(String title, final ArrayList<Aliquot> items, int dataIndex, int listItem, final ListenerSlideText listener)
    {
        build(title, items, dataIndex, listItem, Util.dipToPixel(APP.getAppContext(), 20), listener);
    }

    public void build(String title, final ArrayList<Aliquot> items, final int dataIndex, final int titleH, int itemH, final ListenerSlideText listener)
    {
        // A null list shows no dialog and leaves any earlier dialog reference in place.
        if (items != null)
        {
            // The keys are aliquot ids in insertion order, so the rows follow the order of items;
            // a repeated id keeps its first slot but takes the later content.
            Map<Integer, String> map = new LinkedHashMap<>();
            for (int i = 0; i < items.size(); i++)
            {
                map.put(items.get(i).mAliquotId, items.get(i).mContent);
            }

            OnZYItemClickListener l = new OnZYItemClickListener()
            {
                @Override
                public void onItemClick(ZYDialog dlg, AdapterView<?> parent, View view, int position, long id)
                {
                    if (listener != null) {
                        // onSlideClick receives only a View, so the tapped Aliquot travels to it
                        // as the view's tag; position is used directly as an index into items.
                        view.setTag(items.get(position));
                        listener.onSlideClick(view);
                    }
                }
            };
            ListDialogHelper listDialogHelper = new ListDialogHelper(context, map);
            // A later build overwrites this reference without closing the dialog it held.
            dialog = listDialogHelper.buildDialogSys(context, l, null);
            dialog.show();
        }
    }
}
