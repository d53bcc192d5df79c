package com.torbedor.iReader.uploadicon;

import android.app.Dialog;

/**
 * State shared by the avatar pick and edit pages: which page is showing (0 = album list) and the
 * progress dialog to close when they go.
 */
public class UploadIconState {
    public static int pageState;
    public static Dialog progressDialog;
}
