package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.text.InputFilter;
import android.widget.EditText;

import com.torbedor.iReader.tools.Util;

/** Builds the one-line input shown as the content of an edit dialog. */
public class EditDialogHelper {

    public static EditText getView(Activity activity, int maxLength) {
        return getView(activity, null, maxLength);
    }

    /** The text is cut at maxLength characters. */
    public static EditText getView(Activity activity, String hint, int maxLength) {
        EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        if (hint != null) {
            editText.setHint(hint);
        }
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        int padding = Util.dipToPixel(activity, 16);
        editText.setPadding(padding, padding / 2, padding, padding / 2);
        return editText;
    }
}
