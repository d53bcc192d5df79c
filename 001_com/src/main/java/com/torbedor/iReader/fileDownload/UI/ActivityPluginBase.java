/*
 * Base activity for download-list screens: onCreate runs initView, which sets the list layout,
 * reads the "downloads" URL array from the launching intent and binds mainList. showOptions uses
 * an item's download status to pick a one-entry dialog. That dialog's click listener forwards to
 * the onCancelDownload or onDeleteItem hooks, which do nothing unless a subclass overrides them.
 * Download-state messages reach the abstract onDownloadUpdate through handleMessage, and finish
 * adds a slide-out transition.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.fileDownload.DownloadListLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import androidx.appcompat.app.AlertDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.read.edu.R;

import java.util.Map;

import app.core.ThemeItem;

public abstract class ActivityPluginBase extends ActivityBase  {

	public float displayDensity;
	public ListView mainList; 
	public DownloadListLoader downloadTask;
	public String[] downloadUrls;
	private View skinAndFontView;
	public View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	public abstract void onDownloadUpdate(ThemeItem item);			
	

	/**
	 * Map key 6 comes back to the listener as the item id, so the id 6 check matches this single
	 * entry. The helper is stored in the inherited mListDialogHelper, which getSecondDialogHelper
	 * returns.
	 */
	private void showCancelDownloadDialog(final ThemeItem item)
	{
		Map<Integer, String> list = new ArrayMap<>();
		list.put(6, APP.getString(R.string.cancel_download));
		
		mListDialogHelper = new ListDialogHelper(this, list);
		OnZYItemClickListener cancelDownloadListener = new OnZYItemClickListener() {

			@Override
			public void onItemClick(ZYDialog izyDialog, AdapterView<?> a, View v,
									int position, long id) {
				getSecondDialogHelper(ActivityPluginBase.this).updateView(position);
				if ((int) id == 6)
                {
                	onCancelDownload(item);
                }
			}
		};
		
		AlertDialog dlg = mListDialogHelper.buildDialogSys(this, cancelDownloadListener);
		dlg.show();		
	}

	private void showFileMenuDialog(final ThemeItem item)
	{
		Map<Integer, String> list = new ArrayMap<>();
		// Type 17 gets an uninstall label and type 6 a delete-file label, both under key 5, so
		// either one reaches onDeleteItem. Any other type leaves the map empty and the dialog
		// without entries.
		switch(item.type)
		{
		case 17:
			list.put(5, APP.getString(R.string.plugin_uninstall));
			break;
		case 6:
			list.put(5, APP.getString(R.string.market_delete_file));
			break;
		}
				
		mListDialogHelper = new ListDialogHelper(this, list);
		OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {

			@Override
			public void onItemClick(ZYDialog izyDialog, AdapterView<?> a, View v,
									int position, long id) {
				getDialogHelper(ActivityPluginBase.this).updateView(position);
				if ((int) id == 5)
                {
					onDeleteItem(item);
                }
			}
		};
		
		AlertDialog dlg = mListDialogHelper.buildDialogSys(this, itemClickListener);
		dlg.show();		
	}

	public void showOptions(ThemeItem item)
	{
		if(item == null)
		{
			return;
		}
		// downloadInfo is read without a null check, so callers must pass items that carry it.
		if(item.downloadInfo.downloadStatus != 4)
		{
			// 下载中文件弹出框
			showCancelDownloadDialog(item);
		}else{
			//下载完毕 弹出框
			showFileMenuDialog(item);
		}
	}
	

	public static ListDialogHelper getDialogHelper(ActivityPluginBase from)
	{
		return from.mListDialogHelper;
	}
	
	public static ListDialogHelper getSecondDialogHelper(ActivityPluginBase from)
	{
		return from.mListDialogHelper;
	}
	
	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void assembleToolbar() {
		mToolbar.onThemeChanged(true);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		switch (msg.what)
        {
            // download state of an item changed
            case 99999:
            {
                if (msg.obj != null)
                {
                    onDownloadUpdate((ThemeItem) msg.obj);
                }
                result = true;
            }
            break;
        }
        // Messages this switch does not handle go on to ActivityBase. A 99999 message is consumed
        // even when obj is null.
        return result ? result : super.handleMessage(msg);
	}

	

	public void onCancelDownload(ThemeItem item){};

	public void onDeleteItem(ThemeItem item){};

	public void setTitleBarTitle(String title)
	{
		mToolbar.setTitle(title);
	}
	
	public void onCreate(android.os.Bundle savedInstanceState) 
	{
		 super.onCreate(savedInstanceState);
		 initView();
	};
	
	/**
	 * A subclass that calls setContentView after super.onCreate replaces this layout, but mainList
	 * and skinAndFontView still point to the views found here.
	 */
	public void initView()
	{
		setContentView(R.layout.plugin_list_manager);
		skinAndFontView = findViewById(R.id.themell_skin_and_font);
		displayDensity =  DeviceInfor.displayDensity(getApplicationContext());
		Intent in = getIntent();
		if(in != null)
		{
			downloadUrls = in.getStringArrayExtra("downloads");
		}
		initListView();
	}
	
	public void initListView()
	{
		mainList = (ListView)findViewById(R.id.plugin_main_list);
	}
}
