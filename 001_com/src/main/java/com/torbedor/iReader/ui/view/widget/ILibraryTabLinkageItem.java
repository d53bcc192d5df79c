package com.torbedor.iReader.ui.view.widget;

/** A scrolling page of the library tab whose scroll the tab follows. */
public interface ILibraryTabLinkageItem {
    boolean canScrollUp();

    int getCustomScrollY();

    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
