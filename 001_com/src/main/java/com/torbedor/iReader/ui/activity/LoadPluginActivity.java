/*
 * Shows a LoadPluginFragment built from the launching intent's extras inside the viewroot
 * container of a plain layout. Because replace is used, any fragment already in that container is
 * swapped out rather than stacked under it.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.read.edu.R;

@SuppressLint("Registered")
public class LoadPluginActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluginactivity_layout);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.viewroot, LoadPluginFragment.newInstance(getIntent().getExtras()));
        ft.commit();
    }

}
