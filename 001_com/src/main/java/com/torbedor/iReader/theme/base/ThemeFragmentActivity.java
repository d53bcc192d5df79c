/*
 * Activity counterpart of the theme fragment. onCreate registers with ThemeManager and wraps the
 * activity inflater's factory in a ThemeInflater. Theme changes are forwarded to that
 * ThemeInflater and also reapply the status bar cover. onDestroy unregisters and releases it.
 */
package com.torbedor.iReader.theme.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.theme.loader.ThemeInflater;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

import app.core.StatusBarHelper;

@SuppressLint("Registered")
public class ThemeFragmentActivity extends AppCompatActivity implements OnThemeChangedListener, IAddThemeView
{

    private LayoutInflater layoutInflater;
    private ThemeInflater themeInflater;

    /**
     * set this handle layoutInflater
     */
    public void setlayoutInflater(LayoutInflater inflater)
    {
        this.layoutInflater = inflater;
    }

    @Override
    @NonNull
    public LayoutInflater getLayoutInflater()
    {
        // Until an inflater is set here or by onCreate, the activity's own inflater is returned,
        // which is how onCreate picks up the default one.
        return layoutInflater == null ? super.getLayoutInflater() : layoutInflater;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().attach(this);
        layoutInflater = getLayoutInflater();
        // The Factory2 present after super.onCreate, normally AppCompat's, is passed to the
        // ThemeInflater along with the inflater.
        themeInflater = new ThemeInflater(layoutInflater, layoutInflater.getFactory2());
        try {
            // mFactorySet is cleared by reflection because LayoutInflater rejects setFactory2 once
            // a factory is set; a reflection failure is only logged.
            Field factoryField = LayoutInflater.class.getDeclaredField("mFactorySet");
            factoryField.setAccessible(true);
            factoryField.setBoolean(layoutInflater, false);
            layoutInflater.setFactory2(themeInflater);
            Util.setField(layoutInflater, "mFactory2", themeInflater);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ThemeManager.getInstance().detach(this);
        // The fields are not cleared here, so getLayoutInflater keeps returning the same inflater
        // after destruction.
        themeInflater.release();
    }

    @Override
    public void onThemeChanged(boolean isSkin)
    {
        themeInflater.notifyThemeChanged(isSkin);
        StatusBarHelper.applyStatusCover(this, ThemeUtil.needAddStatusCover());
    }

    @Override
    public void addThemeView(View view, String attr, int defStyleAttr)
    {
        themeInflater.addThemeView(this,view, attr, defStyleAttr);
    }

    @Override
    public void addThemeView(OnThemeChangedListener themeChangedListener)
    {
        themeInflater.addThemeListener(themeChangedListener);
    }
}
