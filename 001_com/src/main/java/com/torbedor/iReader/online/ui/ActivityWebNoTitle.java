package com.torbedor.iReader.online.ui;

import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.WebFragment;

/**
 * A web page shown without its title bar.
 */
public class ActivityWebNoTitle extends ActivityOnline {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The page fragment is built from the intent extras in ActivityOnline.onCreate.
        getIntent().putExtra(WebFragment.IS_SHOW_TITLE_KEY, false);
        super.onCreate(savedInstanceState);
    }
}
