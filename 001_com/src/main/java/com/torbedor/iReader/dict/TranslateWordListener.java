package com.torbedor.iReader.dict;

/** Told the result of a word look-up. */
public interface TranslateWordListener {
    void TranslateOk(DictParaphrasisInfo info);

    void TranslateError();
}
