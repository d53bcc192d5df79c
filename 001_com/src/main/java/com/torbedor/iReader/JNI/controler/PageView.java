package com.torbedor.iReader.JNI.controler;

import android.content.Context;
import android.view.View;

/** One page of the reader, handed to the draw callback with the page's ad items. */
public class PageView extends View {
    public PageView(Context context) {
        super(context);
    }
}
