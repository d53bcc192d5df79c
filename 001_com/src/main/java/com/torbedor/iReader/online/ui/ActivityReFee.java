package com.torbedor.iReader.online.ui;

import android.os.Bundle;

/**
 * A payment page opened again from a page or a running order; it behaves as ActivityFee.
 */
public class ActivityReFee extends ActivityFee {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // every starter gives the page's address as "url"
        getIntent().putExtra(FEE_URL, getIntent().getStringExtra("url"));
        super.onCreate(savedInstanceState);
    }
}
