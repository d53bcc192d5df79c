package com.torbedor.iReader.View.box.listener;

public interface ListenerSeekBtnClick {
    void onClick(int value, int preValue, boolean isMin, boolean isMax);
}
