package com.torbedor.iReader.read.ui.chap;

/** Click and long click on the item at a position of the notes list. */
public interface ClickListener {
    void onClick(int position);

    void onItemLongClick(int position);
}
