package com.torbedor.iReader.dict;

import android.view.View;

/** Told the result of a word look-up. */
public interface TranslateWordListener {
    void TranslateOk(DictParaphrasisInfo info);

    /** The dictionary plugin's own result view (null: nothing to show). */
    void TranslateOk(View view);

    void TranslateError();
}
