package com.torbedor.iReader.Platform.Share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.BehaviorEvent;
import app.core.ShareUIListener;

/**
 * Bottom share sheet. A tapped item dismisses the dialog and reports its ShareEnum to the
 * listener. The content view is built in the constructor, so the grid exists before any
 * updateShareGrid call.
 */
public class ShareGridDialog extends BaseDialog {

	private ShareAdapter adapter;
	private ShareUIListener shareListener;
	private Activity activity;

	private CustomGridLayout gridLayout;
	private View cancelButton;

	private boolean shareGroupEnable;
	private boolean sharePosterEnable;

	public ShareGridDialog(@NonNull Activity activity) {
		super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		build(activity);
	}

	@Override
	public int getDialogWidth() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * List order is display order. "poster" comes first, and only when sharePosterEnable is set.
	 * Each tag must match a case in itemClickListener and in bindItem.
	 */
	private List<String> getShareTypeList() {
		List<String> items = new ArrayList<String>();

		if (sharePosterEnable) {
			items.add("poster");
		}

		items.add("weixin");
		items.add("weixin_friend");
		items.add("sina");
		items.add("qq");
		items.add("qq_zone");
		items.add("dingding");

		return items;
	}

	/**
	 * A new adapter is built on every call, so call this after the setters for a changed poster
	 * flag to show up. It also runs on every configuration change.
	 */
	public void updateShareGrid() {
		if (gridLayout == null) return;
		if (activity == null) return;

		List<String> items = getShareTypeList();

		if (Util.isLandscape(PluginRely.getAppContext())) {
			// The landscape column count is clamped to 5..8. Seven items give 7 columns, six items
			// give 6, and it never drops below 5.
			gridLayout.setColumnNumber(Math.max(5, Math.min(8, items.size())));
		} else {
			gridLayout.setColumnNumber(5);
		}

		adapter = new ShareAdapter(activity, items, itemClickListener);
		gridLayout.setAdapter(adapter);
	}

	public void build(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.book_dialog_share, null);
		setContentView(view);
		// Touches outside the sheet do not cancel it. Only back or the cancel button close it
		// without a choice.
		setCanceledOnTouchOutside(false);

		gridLayout = findViewById(R.id.select_share_grid);
		cancelButton = findViewById(R.id.new_share_btn_cancel);
		cancelButton.setOnClickListener(cancelClickListener);

		// In the TXT reader activity the navigation bar is hidden again on close. A cancel is
		// followed by a dismiss, so both listeners may run.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});

	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is set by bindItem. A tag with no matching case leaves type null, and null
			// is still passed to the listener. A null tag would make the string switch throw.
			String tag = (String) v.getTag();
			ShareEnum type = null;

			switch (tag) {
				case "weixin":
					type = ShareEnum.WEIXIN;
					break;
				case "weixin_friend":
					type = ShareEnum.WEIXIN_FRIEND;
					break;
				case "sina":
					type = ShareEnum.WEIBO;
					break;
				case "qq":
					type = ShareEnum.QQ;
					break;
				case "qq_zone":
					type = ShareEnum.QQ_ZONE;
					break;
				case "dingding":
					type = ShareEnum.DING;
					break;
				case "poster":
					type = ShareEnum.POSTER;
					break;
				case "none_group":
					type = ShareEnum.GROUP;
					break;
			}
			// The dialog is dismissed first, for every item, before the listener is told.
			dismiss();
			if (null != shareListener)
				shareListener.onShareSelected(type);
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * A null or empty list sends no event. The caller's string is sent as the event content
	 * unchanged.
	 */
	public void reportExposure(String sharePlatList) {
		if (TextUtils.isEmpty(sharePlatList)) {
			return;
		}
		BehaviorEvent w = new BehaviorEvent();
		w.page_key = "share_page";
		w.page_name = "分享页面";
		w.cli_res_type = "expose";
		w.cli_res_name = "页面曝光";
		w.content = sharePlatList;
		Util.showEvent(w);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The dialog window takes input away from the host activity, so each event is forwarded to
		// keep its user-interaction callback firing. This needs a non-null activity.
		activity.onUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		activity.onUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		activity.onUserInteraction();
		return super.dispatchTrackballEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count depends on orientation, so the grid is rebuilt.
		updateShareGrid();
	}

	public void setShareGroupEnable(boolean shareGroupEnable) {
		this.shareGroupEnable = shareGroupEnable;
	}

	public void setSharePosterEnable(boolean sharePosterEnable) {
		this.sharePosterEnable = sharePosterEnable;
	}

	public void setUIListenerShare(ShareUIListener listener) {
		this.shareListener = listener;
	}

	/**
	 * Builds grid cells in code. Layouts are cached per position for the life of this adapter.
	 */
	public static class ShareAdapter extends BaseAdapter {
		private final SparseArray<LinearLayout> viewCache = new SparseArray<>();

		private Context context;
		private List<String> items;
		private View.OnClickListener clickListener;

		public ShareAdapter(Context context, List<String> items, View.OnClickListener clickListener) {
			this.context = context;
			this.items = items;
			this.clickListener = clickListener;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			if (convertView == null) {
				// With no convertView, the layout already made for this position is reused instead
				// of inflating again.
				view = viewCache.get(position, null);
				if (view == null) {
					view = createItemLayout();
					viewCache.put(position, view);
				}
				convertView = view;
			} else {
				// Any convertView passed here is assumed to be a LinearLayout from
				// createItemLayout.
				view = (LinearLayout) convertView;
			}

			// Binding runs on every call, so a reused view always shows the current item.
			bindItem(items.get(position), view);
			return convertView;
		}

		private LinearLayout createItemLayout() {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			int padding = Util.dipToPixel2(context, 10);
			layout.setPadding(0, padding, 0, padding);
			layout.setGravity(Gravity.CENTER);
			// Zero width with weight 1 splits the row evenly among the cells. The fixed 98dp
			// height holds 10dp+10dp padding, the 40dp icon, the 15dp margin and the text.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, Util.dipToPixel2(context, 98));
			layoutParams.weight = 1;
			layout.setLayoutParams(layoutParams);

			{
				ImageView imageView = new ImageView(context);
				// These ids are how bindItem finds the children again.
				imageView.setId(R.id.image_view);
				int imageWH = Util.dipToPixel2(context, 40);
				LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(imageWH, imageWH);
				layout.addView(imageView, imageViewLayoutParams);
			}

			{
				TextView textView = new TextView(context);
				textView.setId(R.id.text_view);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(context.getResources().getColor(R.color.item_h2_text_color));
				textView.setTextSize(12.f);
				LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textViewLayoutParams.topMargin = Util.dipToPixel2(context, 15);
				layout.addView(textView, textViewLayoutParams);
			}
			return layout;
		}

		@SuppressLint("SetTextI18n")
		private void bindItem(String type, LinearLayout view) {
			ImageView imageView = view.findViewById(R.id.image_view);
			TextView textView = view.findViewById(R.id.text_view);

			// An unknown type leaves icon and text unset, but the view is still tagged and
			// clickable.
			switch (type) {
				case "weixin_friend":
					imageView.setImageResource(R.drawable.share_type_icon_friends_circle);
					textView.setText(R.string.text_wx_circle);
					break;
				case "weixin":
					imageView.setImageResource(R.drawable.share_type_icon_weixin);
					textView.setText(R.string.text_wx_friends);
					break;
				case "qq":
					imageView.setImageResource(R.drawable.share_type_icon_qq);
					textView.setText(R.string.text_qq_friends);
					break;
				case "qq_zone":
					imageView.setImageResource(R.drawable.share_type_icon_qzone);
					textView.setText(R.string.text_qq_zone);
					break;
				case "sina":
					imageView.setImageResource(R.drawable.share_type_icon_weibo);
					textView.setText(R.string.text_weibo);
					break;
				case "dingding":
					imageView.setImageResource(R.drawable.share_icon_ding);
					textView.setText(R.string.text_dingding);
					break;
				case "none_group":
					imageView.setImageResource(R.drawable.share_icon_quanzi);
					textView.setText(R.string.text_world);
					break;
				case "poster":
					imageView.setImageResource(R.drawable.share_type_icon_poster);
					textView.setText(R.string.text_build_poster);
					break;
			}

			// itemClickListener reads this tag to pick the ShareEnum.
			view.setTag(type);
			view.setOnClickListener(clickListener);
		}
	}

}
