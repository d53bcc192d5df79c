/*
 * Shows the update dialog through a global dialog manager: showUpdate stores the description and
 * version and queues this object, and showDialog does the display. showDialog inflates the layout,
 * sets the version text, and fills a list from the description parsed as a JSON array of strings.
 * It shows one shared ZYDialog that ignores back presses and outside touches. The submit button
 * hands off to SoftUpdateManager, and the close button exits the app when the update is forced;
 * both dismiss and unregister from the manager.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialogBuilder;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.FragmentDialog;
import app.core.StringUtil;

public class SoftUpdateDialog extends FragmentDialog<BaseFragment> {

	/**
	 * Static, so one dialog is shared by all instances. isShowing and dismiss act on it whichever
	 * object calls them, and showDialog builds it only when it is null.
	 */
	public static ZYDialog dialog;
	private String updateDesc;
	private String updateVersion;
	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Dismisses after handing the click to the update manager.
			SoftUpdateManager.handleUpdateClick(v.getContext());
			dismiss();
		}
	};
	private View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A forced update cannot be declined: closing exits the app before the dismiss.
			if (SoftUpdateManager.isForceUpdate()) {
				APP.onAppExit();
			}
			dismiss();
		}
	};

	public SoftUpdateDialog(BaseFragment fragment) {
		super(fragment);
	}

	private void bindViews(View parent, String updateDesc, String updateVersion) {

		ImageView head = (ImageView) parent.findViewById(R.id.dialog_public_top_bar_title_close);
		TextView mTxtVersion = (TextView) parent.findViewById(R.id.tv_new_version);
		final WHRatioImageView top = (WHRatioImageView) parent.findViewById(R.id.dialog_public_top_head);
		top.setRatio(1.9285715f);

		//按屏幕宽度适配顶部间距
		RelativeLayout.LayoutParams headParams = (RelativeLayout.LayoutParams) head.getLayoutParams();
		// Margins scale from a 1080-pixel-wide reference with truncating integer division; a
		// 720-wide display gives 93*720/1080 = 62 and 138*720/1080 = 92.
		headParams.topMargin = 93 * DeviceInfor.DisplayWidth() / 1080;
		RelativeLayout.LayoutParams versionParams = (RelativeLayout.LayoutParams) mTxtVersion.getLayoutParams();
		versionParams.topMargin = 138 * DeviceInfor.DisplayWidth() / 1080;
		mTxtVersion.setText(updateVersion);

		Button button = (Button) parent.findViewById(R.id.soft_update_submit);
		ListView listView = (ListView) parent.findViewById(R.id.soft_update_listViewId);
		try {
			// updateDesc must be a JSON array. If parsing fails, the error is logged, the list
			// gets no adapter, and the buttons are still wired.
			JSONArray array = new JSONArray(updateDesc);
			UpdateDescAdapter adapter = new UpdateDescAdapter(array);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			LOG.e(e);
		}

		button.setOnClickListener(submitListener);
		head.setOnClickListener(closeListener);
	}

	public void showUpdate(Activity activity, String content, String version) {
		// The texts are stored before queueing because equals compares them and showDialog reads
		// them later.
		this.updateDesc = content;
		this.updateVersion = version;
		addToDialogManager();
	}

	@Override
	public boolean canShow() {
		return !isShowing();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SoftUpdateDialog) {
			SoftUpdateDialog other = (SoftUpdateDialog) obj;
			return StringUtil.isEqual(this.updateDesc, other.updateDesc) && StringUtil.isEqual(this.updateVersion, other.updateVersion);
		}
		return super.equals(obj);
	}

	@Override
	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	@Override
	public void dismiss() {
		// Nulls the shared dialog even if it was never shown, so the next showDialog builds a new
		// one, then removes this object from the manager.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
		DialogManager.getInstance().remove(this);
	}

	@Override
	public boolean showDialog() {
		Activity activity = APP.getCurrActivity();
		// Returns false without showing anything when no activity is current.
		if (activity == null) {
			return false;
		}
		View root = View.inflate(activity, R.layout.soft_update_des, null);
		bindViews(root, updateDesc, updateVersion);
		if (dialog == null) {

			ZYDialogBuilder builder = ZYDialog.newDialog(activity).setTheme(R.style.DialogYesDimEnabled)
					.setRootView(root).setCanceledOnTouchOutside(false).setCancelable(false);
			// In landscape, the width is 3/4 and the height 3/5 of the display width, centered; a
			// 1920-wide display gives 1440 by 1152. In portrait only the height is set, to 2/3 of
			// the display height.
			if (K12Rely.isLandscape()) {
				builder.setWindowHeight(DeviceInfor.DisplayWidth() * 3 / 5).setWindowWidth(DeviceInfor.DisplayWidth() * 3 / 4).setGravity(Gravity.CENTER);
			} else {
				builder.setWindowHeight(DeviceInfor.DisplayHeight() * 2 / 3);
			}

			dialog = builder.create();
		}
		dialog.show();
		// The tip time is saved on every successful show, including when an existing dialog is
		// reused.
		SoftUpdateManager.saveTipTime();
		return true;
	}

	@Override
	public int getPriority() {
		return 1000;
	}

	/**
	 * 升级描述的adapter
	 */
	public static class UpdateDescAdapter extends BaseAdapter {

		private ArrayList<String> items = null;

		/**
		 * Copies the array's strings, skips empty entries and logs any entry that cannot be read;
		 * a null array gives an empty list.
		 */
		private UpdateDescAdapter(JSONArray array) {
			int size = array == null ? 0 : array.length();
			items = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				try {
					String item = array.getString(i);
					if (!StringUtil.isEmpty(item)) {
						items.add(item);
					}
				} catch (JSONException e) {
					LOG.e(e);
				}

			}

		}

		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			return items == null ? "" : items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row stores its TextView as the view tag, which is how a recycled convertView
			// returns its TextView later.
			String item = (String) getItem(position);
			View view = null;
			TextView child = null;
			if (convertView == null) {
				view = View.inflate(parent.getContext(), R.layout.soft_update_des_item, null);
				child = (TextView) view.findViewById(R.id.soft_update_des);
			} else {
				view = convertView;
				child = (TextView) convertView.getTag();
			}
			child.setText(item);
			view.setTag(child);
			return view;
		}
	}
}
