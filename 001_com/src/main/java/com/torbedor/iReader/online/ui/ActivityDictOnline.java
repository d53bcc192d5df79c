/*
 * Shows a web page, whose address comes from the intent extra "url", in a CustomWebView with back,
 * forward and refresh items in the toolbar menu. Events from the web view drive an error view, the
 * progress dialog and the icons of the back and forward items. The toolbar menu is built in
 * assembleToolbar, and menu clicks move through the web view's history.
 */
package com.torbedor.iReader.online.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ActivityDictOnline extends ActivityOnlineBase
{
	private String url;
	/**
	 * Handles web view events by type code: 0 shows the error view, 3 and 5 close the progress
	 * dialog, and 6 schedules removal of the error view. Once progress reaches 100, the back and
	 * forward icons are redrawn to match the history.
	 */
	private OnWebViewEventListener webViewListener = new OnWebViewEventListener()
	{
		@Override
		public void onWebViewEvent(CustomWebView v, int type, Object data)
		{
			switch (type)
			{
			case 0:
				showErrorView();
				break;
			case 3:
			case 5:
				hideProgressDialog();
				break;
			case 6:
				scheduleErrorViewRemoval();
				break;
			case 7:
				// 7 reports the loading progress; refresh the navigation icons once loading is done
				if ((Integer) data >= 100)
				{
					hideProgressDialog();
					MenuItem backItem = getBackMenuToolbar(ActivityDictOnline.this).getMenu().findItem(R.id.menu_dict_baidu_goback2_id);
					MenuItem forwardItem = getForwardMenuToolbar(ActivityDictOnline.this).getMenu().findItem(R.id.menu_dict_goforward2_id);
					// Variant 1 of each icon is shown when the history allows that move, and
					// variant 2 when it does not.
					if (backItem != null)
					{
						if (webView.canGoBack())
							backItem.setIcon(R.drawable.dict_baidu_goback1);
						else
							backItem.setIcon(R.drawable.dict_baidu_goback2);
					}
					if (webView.canGoForward())
						forwardItem.setIcon(R.drawable.dict_baidu_goforward1);
					else
						forwardItem.setIcon(R.drawable.dict_baidu_goforward2);
				}
				break;
			}
		}
	};

	@Override
	public boolean isEnableGuesture()
	{
		return false;
	}

	@Override
	public void finish()
	{
		super.finish();
		// Adds only an exit animation; the 0 means no enter animation for the screen that shows
		// next.
		Util.overridePendingTransition(this, 0, R.anim.options_panel_exit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dict_online);
		// ColorDrawable(0) is fully transparent, and the decor background is cleared too, so only
		// the layout draws a background.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().getDecorView().setBackgroundDrawable(null);
		url = getIntent().getStringExtra("url");
		initWebView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This runs after super.onResume on every resume, so it replaces any toolbar colour the
		// base class set.
		mToolbar.setBackgroundColor(-14540254);
	}

	private void initWebView()
	{
		webView = (CustomWebView) findViewById(R.id.dict_webview);
		webView.init(webViewListener);
		loadDictUrl(url);
	}

	private void loadDictUrl(String url)
	{
		// Clearing the history first means the back item starts disabled on the first page.
		webView.clearHistory();
		webView.loadUrl(url);
	}

	@Override
	public boolean onToolMenuItemClick(MenuItem item) {
	        // Back and forward move only when the history allows it, but all three items consume
	        // the click either way. Any other item goes to the base class.
	        switch(item.getItemId()) {
	            case R.id.menu_dict_baidu_goback2_id:
	                if(webView.canGoBack()) {
	                	webView.goBack();
	                }
	                return true;
	            case R.id.menu_dict_goforward2_id:
	                if(webView.canGoForward()) {
	                	webView.goForward();
	                }
	                return true;
	            case R.id.menu_dict_refresh_id:
	            	webView.reload();
	                return true;
	            default:
	                return super.onToolMenuItemClick(item);
	        }
	    }

	@Override
	public void assembleToolbar()
    {
		mToolbar.inflateMenu(R.menu.menu_dict);
		mToolbar.setNavigationIcon(R.drawable.dict_online_back);
    }


	@Override
	public void onNavigationClick(View v)
	{
		try
		{
			// Loading is stopped before the base navigation handling runs. Any Throwable is only
			// logged, so navigation still goes ahead.
			webView.stopLoading();
		}
		catch (Throwable e)
		{
			LOG.e(e);
		}		
		super.onNavigationClick(v);
	}

	@Override
	public boolean isThemeToolbar(){
		return false;
	}

	/**
	 * Both helpers return the same toolbar, because the one inflated menu holds both the back and
	 * forward items.
	 */
	public static ZYToolbar getBackMenuToolbar(ActivityDictOnline activity){
		return activity.mToolbar;
	}

	public static ZYToolbar getForwardMenuToolbar(ActivityDictOnline activity){
		return activity.mToolbar;
	}
}
