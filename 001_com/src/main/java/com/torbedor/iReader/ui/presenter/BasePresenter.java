package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.ui.view.BaseView;

/** Holds its view until the view is destroyed; the view passes its lifecycle on. */
public class BasePresenter<V extends BaseView> {

    protected V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public boolean handleMessage(Message msg) {
        return false;
    }

    public void destroyUI() {
        mView = null;
    }
}
