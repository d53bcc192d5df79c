/*
 * Base for plugin fragments that run inside a host `FragmentActivity`. `attach` must be called
 * first, because it stores the proxy activity and the plugin package. The Activity-style methods
 * here all forward to that proxy, so calling them before `attach` throws a `NullPointerException`.
 * The back and key handlers return false unless a subclass overrides them.
 */
package com.torbedor.iReader.Plug.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.torbedor.iReader.Plug.IPlatform;

public abstract class BasePluginFragmentActivity implements FragmentPlugin {
	
	private static final String TAG = "BasePluginFragmentActivity";
	
	/**
	 * 代理Activity
	 */
	public FragmentActivity mProxyActivity;	
	/**
	 * 插件的包信息
	 */
	public PluginPackage mPluginPackage;
	/**
	 * 代理Activity
	 */
	public FragmentActivity that;

	@Override
	public void attach(Activity proxyActivity, PluginPackage pluginPackage) {
		new StringBuilder().append("attach: proxyActivity= ").append(proxyActivity);
		// The cast needs the proxy to be a `FragmentActivity`; a plain `Activity` throws
		// `ClassCastException`.
		this.mProxyActivity = (FragmentActivity) proxyActivity;
		// `that` and `mProxyActivity` refer to the same object.
		this.that = this.mProxyActivity;
		this.mPluginPackage = pluginPackage;
	}	
	
	public Intent getIntent() {
		return mProxyActivity.getIntent();
	}
	
	public Context getBaseContext() {
		return mProxyActivity.getBaseContext();
	}
	
	public void setContentView(int layoutID) {
		mProxyActivity.setContentView(layoutID);
	}	
	
	public void setContentView(View layoutView) {
		mProxyActivity.setContentView(layoutView);
	}
	
	public View findViewById(int id){
		return  mProxyActivity.findViewById(id);
	}
	
	 public FragmentManager getSupportFragmentManager() {
		 return mProxyActivity.getSupportFragmentManager();
	 }
		
	 public LoaderManager getSupportLoaderManager() {
		 return mProxyActivity.getSupportLoaderManager();
	 }
	 
	/**
	 * Reads from the package given to `attach`, so it is null-unsafe before that call.
	 */
	public IPlatform getPlatform() {
		return mPluginPackage.mPlatForm;
	}

	public String getPackageName() {
		return mPluginPackage.mPackageName;
	}
	
	/**
	 * Returns false by default; subclasses override it to return true.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
