/*
 * Handles a tap on a row's like control by sending a like request for the item's comment id under
 * the adapter's label. A reply is acted on only when the callback code is 5 and the result is
 * non-null. On a JSON reply whose msg is "OK", it shows a success toast and bumps the item's like
 * count.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.CommentItem;
import app.core.NetCallback;

class LikeClickListener implements View.OnClickListener {
	final ReplenishListAdapter adapter;
	final CommentItem item;
	final ReplenishListAdapter.ReplenishHolder holder;

	public LikeClickListener(ReplenishListAdapter adapter, CommentItem item,
			ReplenishListAdapter.ReplenishHolder holder) {
		this.adapter = adapter;
		this.item = item;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		BookListDetailApi api = new BookListDetailApi();
		
		api.likeReplenish2(adapter.label, item.cmntId, new NetCallback() {

			@Override
			public void onResult(int code, Object target) {
				// Any other code, or a null result, ends the callback with no feedback.
				if(code==5){
					if(target!=null){
						String result = (String)target;
						try{
							JSONObject object = new JSONObject(result);
							if ("OK".equalsIgnoreCase(object.getString("msg"))) {
								APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
								// The count and its text change inside a posted Runnable, so both
								// updates run on the UI thread of the like view.
								holder.likeNumView.post(new Runnable() {
									
									@SuppressLint("SetTextI18n")
									@Override
									public void run() {
										item.likeNum +=1;
										holder.likeNumView.setText(""+item.likeNum);
									}
								});
							} else {
								String errorCode = object.getString("code");
								// Only error code "31201" produces a toast; other error codes are
								// ignored.
								if(errorCode.equalsIgnoreCase("31201")){
									APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
								}
							}
						}catch(Exception e){
							// A reply that is not valid JSON or lacks the msg or code key lands
							// here and shows the same already-liked message.
							APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
						}
						
					}
				}
			}
		});
	}

}
