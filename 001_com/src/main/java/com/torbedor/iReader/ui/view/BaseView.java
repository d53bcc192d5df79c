package com.torbedor.iReader.ui.view;

/** A screen driven by a presenter. */
public interface BaseView<P> {
    void setPresenter(P presenter);
}
