/*
 * Fragment that routes its view inflation through a ThemeInflater. onAttach prepares an inflater,
 * wraps that inflater's existing Factory2 in the ThemeInflater and registers with ThemeManager.
 * Theme changes then reach onThemeChanged, which forwards them to the ThemeInflater. onDetach
 * removes the registration, releases the ThemeInflater and drops both inflaters.
 */
package com.torbedor.iReader.theme.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.theme.loader.ThemeInflater;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

public class ThemeFragment extends Fragment implements IAddThemeView, OnThemeChangedListener
{
    private LayoutInflater layoutInflater;
    private ThemeInflater themeInflater;

    public ThemeFragment()
    {
    }

    public void setLayoutInflater(LayoutInflater layoutInflater)
    {
        this.layoutInflater = layoutInflater;
    }

    /**
     * The inflater that onAttach installs the theme factory on; null until onAttach or
     * setLayoutInflater runs, and again after onDetach.
     */
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState)
    {
        return layoutInflater;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (layoutInflater == null) {
            // A clone is used so the theme factory goes on an inflater owned by this fragment, not
            // on the activity's shared one.
            layoutInflater = LayoutInflater.from(activity).cloneInContext(activity);
        }
        if (themeInflater == null) {
            themeInflater = new ThemeInflater(layoutInflater, layoutInflater.getFactory2());
        }
        try {
            // LayoutInflater rejects a second setFactory2 while mFactorySet is true, so the flag
            // is cleared by reflection first; if reflection fails the error is only logged and the
            // inflater keeps its previous factory.
            Field factoryField = LayoutInflater.class.getDeclaredField("mFactorySet");
            factoryField.setAccessible(true);
            factoryField.setBoolean(layoutInflater, false);

            layoutInflater.setFactory2(themeInflater);
            Util.setField(layoutInflater, "mFactory2", themeInflater);
        } catch (Exception e) {
            LOG.e(e);
        }
        ThemeManager.getInstance().attach(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        ThemeManager.getInstance().detach(this);
        themeInflater.release();
        themeInflater = null;
        layoutInflater = null;
    }

    @Override
    public void onThemeChanged(boolean isSkin)
    {
        // themeInflater is null before onAttach and after onDetach, so this method and both
        // addThemeView methods work only while the fragment is attached.
        themeInflater.notifyThemeChanged(isSkin);
    }

    @Override
    public void addThemeView(View view, String attr, int defStyleAttr)
    {
        themeInflater.addThemeView(getActivity(),view, attr, defStyleAttr);
    }

    @Override
    public void addThemeView(OnThemeChangedListener themeChangedListener)
    {
        themeInflater.addThemeListener(themeChangedListener);
    }
}
