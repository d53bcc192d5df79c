package com.torbedor.iReader.theme.listener;

import android.view.View;

/** Registers views whose attributes follow the theme. */
public interface IAddThemeView {
    void addThemeView(View view, String attr, int resId);

    void addThemeView(OnThemeChangedListener listener);
}
