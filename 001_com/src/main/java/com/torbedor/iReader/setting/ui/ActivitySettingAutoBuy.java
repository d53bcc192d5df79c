/*
 * Lists the books marked for automatic purchase of the next chapter. The list comes from
 * AutoOrderFeeManager as a JSON array and is shown with AutoBuyAdapter. An empty-state view shows
 * instead when the array is null or empty.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AutoOrderFeeManager;

public class ActivitySettingAutoBuy extends ActivityBase {
	private ListView bookListView;
	private View emptyView;
	private View rootView;


	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.setting_auto_buy);
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	
	private void loadAutoBuyList(){
		bookListView=(ListView)findViewById(R.id.auto_buy_next_book_lv);
		emptyView=findViewById(R.id.no_autobuy_next_books_ll);
		// May be null, so both uses below check for null.
		JSONArray array= AutoOrderFeeManager.getAutoOrderBookList();
		if(array!=null){
			try {
				if(array.length()>0){
					// Joins each entry's BookId with commas, so ids 11 and 12 give "11,12". A JSON
					// error stops the loop and is swallowed.
					StringBuilder strBuilder=new StringBuilder();
					for(int i=0;i<array.length();i++){
						JSONObject obj=array.getJSONObject(i);
						String bookId=obj.optString("BookId");
						if(i==0){
							strBuilder.append(bookId);
						}else{
							strBuilder.append(",").append(bookId);
						}
					}
				}
			} catch (Exception e) {
			}
		}
		// Visibility is toggled so exactly one of the list and the empty view shows.
		if(array!=null&&array.length()>0){
			bookListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			AutoBuyAdapter adapter=new AutoBuyAdapter(this, array);
			bookListView.setAdapter(adapter);
		}else{
			bookListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_auto_buynext);
		rootView = findViewById(R.id.rl_root);
		// Views are looked up inside loadAutoBuyList, so it has to run after setContentView.
		loadAutoBuyList();
	}
}
