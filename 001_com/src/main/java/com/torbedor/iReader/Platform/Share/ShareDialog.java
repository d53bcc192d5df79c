/*
 * Shows a bottom-anchored dialog with a three-column grid of share channels and reports the chosen
 * channel to a ShareUIListener. The constructor calls create(), which only builds the views. The
 * framework runs onCreate before the first display, and that is where the grid gets its adapter
 * from Share.getInstance().getShareTypes() and its click handler. show() sizes and places the
 * window, then registers listeners that hide the navigation bar again when the host is the TXT
 * reading activity. Every key, touch and trackball event reaching the dialog is first reported to
 * the host activity as user interaction.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ShareChannelItem;
import app.core.ShareUIListener;

public class ShareDialog extends Dialog {
	private GridView mGridView;
	/**
	 * Zero means no explicit size, and show() then picks a default for that dimension.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Window animation applied by show(). A value of 0 skips setWindowAnimations.
	 */
	private int mAnimStyle = R.style.Animation_menuAnim;
	/**
	 * Set to BOTTOM by the constructor. Any value other than CENTER makes show() default to full
	 * width.
	 */
	private int gravity;

	private BaseAdapter mAdapter;
	private Activity activity;

	public ShareDialog(Activity activity) {
		super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		this.gravity = Gravity.BOTTOM;
		// Builds the layout at once, so mGridView exists when onCreate later sets its adapter.
		create();
	}

	private void notifyUserInteraction() {
		// Lets the host activity's onUserInteraction see input that this dialog's window consumes
		// instead of the activity.
		activity.onUserInteraction();
	}

	@Override
	public void create() {
		RelativeLayout mLayoutMain = new NightShadowRelativeLayout(activity);
		mGridView = new GridView(activity.getApplicationContext());
		mGridView.setSelector(android.R.color.transparent);
		mGridView.setNumColumns(3);
		mGridView.setDrawingCacheEnabled(true);

		// At density 1, px10 is 10, so the grid padding below is 5 + 10 = 15 px on top and 10 px
		// at the bottom.
		int px10 = Util.dipToPixel(getContext(), 10);

		// A failure loading the background leaves the layout unstyled instead of aborting dialog
		// construction.
		try {
			mLayoutMain.setBackgroundResource(R.drawable.pop_up_bg);
		} catch (Throwable e) {
		}
		RelativeLayout.LayoutParams paramsGrid = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutMain.addView(mGridView, paramsGrid);

		mGridView.setPadding(0, (px10>>1)+px10, 0, px10);

		// 把主要的UI放入Dialog中
		setContentView(mLayoutMain);
		// 监听用户点击Dialog以外的区域
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		notifyUserInteraction();
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		notifyUserInteraction();
		return super.dispatchTrackballEvent(ev);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The channel list is read once per dialog creation. Later changes to the share types need
		// a new dialog.
		mAdapter = new ShareItemAdapter(Share.getInstance()
				.getShareTypes(), activity.getApplicationContext());

		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mItemClickListener);
	}

	private ShareUIListener mShareListener;

	public void setUIListenerShare(ShareUIListener listener) {
		this.mShareListener = listener;
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Dismissing first lets the dismiss listener restore the navigation bar before the
			// share starts. The chosen item's enum goes out only when a listener has been set.
			dismiss();
			ShareChannelItem info = (ShareChannelItem)mAdapter.getItem(position);
			if (null != mShareListener) {
				mShareListener.onShareSelected(info.getEnum());
			}
		}
	};

	@Override
	public void show() {
		// Window attributes are only touched when the dialog is not already showing, but the
		// listeners below are registered on every call.
		if (!isShowing()) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			if (mWidth != 0) {
				lp.width = mWidth;
			} else {
				// With the constructor's BOTTOM gravity and mWidth 0, this yields MATCH_PARENT.
				lp.width = this.gravity != Gravity.CENTER ? WindowManager.LayoutParams.MATCH_PARENT
						: WindowManager.LayoutParams.WRAP_CONTENT;
			}
			if (mHeight != 0) {
				lp.height = mHeight;
			} else {
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			lp.gravity = gravity;

			getWindow().setAttributes(lp);

			if (mAnimStyle != 0) {
				getWindow().setWindowAnimations(mAnimStyle);
			}
		}
		// Cancelling a Dialog also dismisses it, so on cancel both this listener and the dismiss
		// listener run.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != activity && activity instanceof Activity_BookBrowser_TXT) {
					// 阅读页中关闭弹框后重新隐藏导航栏
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (null != activity && activity instanceof Activity_BookBrowser_TXT) {
					// 阅读页中关闭弹框后重新隐藏导航栏
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		
		super.show();
	}
}
