package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** A dialog that shows a snapshot of the reading page; clearSnapshot frees the picture once it is closed. */
public class ReadSnapshotDialog extends Dialog {
    private Bitmap snapshot;

    public ReadSnapshotDialog(Context context, Bitmap snapshot) {
        super(context);
        this.snapshot = snapshot;
        ImageView view = new ImageView(context);
        view.setImageBitmap(snapshot);
        setContentView(view);
    }

    public void clearSnapshot() {
        if (snapshot != null && !snapshot.isRecycled()) {
            snapshot.recycle();
        }
        snapshot = null;
    }
}
