/*
 * Presents the network diagnosis screen. The toolbar gets its title, a new NetworkDiagnoseFragment
 * is added to the layout's fragment container, and finishing plays a slide-right animation.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.torbedor.read.edu.R;

public class NetworkDiagnoseActivity extends ActivityBase {

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.diagnose_network_button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, NetworkDiagnoseFragment.newInstance());
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish so that the slide-right pair replaces the default
        // closing transition.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

}
