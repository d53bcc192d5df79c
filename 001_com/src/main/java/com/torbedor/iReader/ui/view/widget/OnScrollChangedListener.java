package com.torbedor.iReader.ui.view.widget;

public interface OnScrollChangedListener {
    void onScrollChanged(ILibraryTabLinkageItem scrollable, int dx, int dy);
}
