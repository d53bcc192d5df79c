/*
 * Presents a grid of share channels and reports the chosen one as a ShareEnum. The owner sets the
 * poster and group flags and a listener, then calls refreshGrid. refreshGrid builds an ordered
 * list of tag strings, sets the column count and installs a ShareGridAdapter. The adapter builds
 * one icon-and-label cell per tag and stores the tag on the cell. shareClickListener maps that tag
 * back to a ShareEnum, dismisses the dialog and passes the value on, so the same tag strings must
 * appear in buildShareItems, bindItem and shareClickListener.
 */
package app.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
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

import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class ShareChannelPickerDialog extends BaseDialog {
	public Activity activity;

	public ShareGridAdapter gridAdapter;
	public CustomGridLayout shareGrid;

	public View cancelButton;

	/**
	 * Read only inside buildShareItems, so a change shows up on the next refreshGrid call, not at
	 * once.
	 */
	public boolean showGroup, showPoster;
	/**
	 * May stay null; a chosen channel is then dropped after the dialog closes.
	 */
	public OnShareChosenListener shareListener;

	/**
	 * 点击分享时触发
	 */
	public View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShareEnum type;
			// Maps the tag that bindItem stored on the clicked cell back to a channel, for example
			// "sina" to WEIBO and "none_group" to GROUP.
			switch ((String) v.getTag()) {
				case "weixin":
					type = ShareEnum.WEIXIN;
					break;
				case "weixin_friend":
					type = ShareEnum.WEIXIN_FRIEND;
					break;
				case "qq":
					type = ShareEnum.QQ;
					break;
				case "qq_zone":
					type = ShareEnum.QQ_ZONE;
					break;
				case "sina":
					type = ShareEnum.WEIBO;
					break;
				case "dingding":
					type = ShareEnum.DING;
					break;
				case "none_group":
					type = ShareEnum.GROUP;
					break;
				case "poster":
					type = ShareEnum.POSTER;
					break;
				// A tag with no case here still closes the dialog and reaches the listener as
				// null.
				default:
					type = null;
					break;
			}
			// The dialog is dismissed first, so the listener runs with the picker already closing.
			dismiss();
			if (shareListener != null) {
				shareListener.onShareChosen(type);
			}
		}
	};

	public View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Only lays out the static content; the grid stays empty until refreshGrid is called.
	 */
	public ShareChannelPickerDialog(@NonNull Activity context) {
		super(context, R.style.DialogYesDimEnabled);
		activity = context;
		build(context);
	}

	public void build(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		setContentView(inflater.inflate(R.layout.book_dialog_share, null));

		// Outside touches leave the dialog open; the cancel button or a channel click closes it.
		setCanceledOnTouchOutside(false);

		shareGrid = (CustomGridLayout) findViewById(R.id.select_share_grid);

		cancelButton = findViewById(R.id.new_share_btn_cancel);
		cancelButton.setOnClickListener(cancelClickListener);
		// When the host is the TXT reading activity, its navigation bar is closed again on cancel
		// and again on dismiss.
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


	/**
	 * 上报进入分享页事件
	 */
	public void reportExposure(String pageSource) {
		// A null or empty source sends no event at all.
		if (TextUtils.isEmpty(pageSource)) return;
		ShareEventData eventData = new ShareEventData();
		eventData.page_key = "share_page";
		eventData.page_name = "分享页面";
		eventData.cli_res_type = "expose";
		eventData.cli_res_name = "页面曝光";
		eventData.pageSource = pageSource;
		Util.showEvent(eventData);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key, touch and trackball events are each forwarded to the host activity's
		// onUserInteraction before normal dispatch, so the activity sees input that lands on the
		// dialog window; activity must be non-null here.
		activity.onUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		activity.onUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		activity.onUserInteraction();
		return super.dispatchTrackballEvent(event);
	}


	/**
	 * The list order is the on-screen order: the poster cell first when enabled, six fixed
	 * channels, then the group cell when enabled, giving 6 to 8 tags.
	 */
	private List<String> buildShareItems() {
		List<String> shareTypes = new ArrayList<>();
		if (showPoster) {
			shareTypes.add("poster");
		}
		shareTypes.add("weixin");
		shareTypes.add("weixin_friend");
		shareTypes.add("sina");
		shareTypes.add("qq");
		shareTypes.add("qq_zone");
		shareTypes.add("dingding");
		if (showGroup) {
			shareTypes.add("none_group");
		}


		return shareTypes;
	}

	public void setShowGroup(boolean showGroup) {
		this.showGroup = showGroup;
	}

	public void setShowPoster(boolean showPoster) {
		this.showPoster = showPoster;
	}

	public void setShareListener(OnShareChosenListener listener) {
		shareListener = listener;
	}

	/**
	 * Rebuilds the grid from the current flags; it returns without doing anything if build found
	 * no grid or no activity is set.
	 */
	public void refreshGrid() {
		if (shareGrid == null || activity == null) return;
		List<String> shareItems = buildShareItems();
		if (Util.isLandscape(PluginRely.getAppContext())) {
			// Landscape uses one column per item, clamped to 5..8: 6 items give 6 columns and 8
			// give 8. Portrait always uses 5 columns.
			int maxColumn = Math.max(5, Math.min(8, shareItems.size()));
			shareGrid.setNumColumns(maxColumn);
		} else {
			shareGrid.setNumColumns(5);
		}
		// A fresh adapter is made on each call, so cells cached by the previous adapter are
		// discarded.
		gridAdapter = new ShareGridAdapter(activity, shareItems, shareClickListener);
		shareGrid.setAdapter(gridAdapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rerunning refreshGrid lets the column count follow an orientation change.
		refreshGrid();
	}

	@Override
	public int getDialogWidth() {
		// Handed to BaseDialog as the requested dialog width.
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * Builds grid cells in code rather than inflating a layout, and caches them by position.
	 */
	public static class ShareGridAdapter extends BaseAdapter {
		public Context context;
		public List<String> items;
		public View.OnClickListener clickListener;
		/**
		 * Holds one cell per position for this adapter's life; it is filled only when the grid
		 * passes no view to reuse.
		 */
		public final SparseArray<LinearLayout> viewCache = new SparseArray<>();

		public ShareGridAdapter(Context context, List<String> items, View.OnClickListener clickListener) {
			this.context = context;
			this.items = items;
			this.clickListener = clickListener;
		}

		/**
		 * Cell layout: vertical and centered, 98dp tall with 10dp padding above and below, a 40dp
		 * square icon, and a 12sp label 15dp below the icon.
		 */
		private LinearLayout createItemLayout() {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			int padding = Util.dipToPixel2(context, 10);
			layout.setPadding(0, padding, 0, padding);

			layout.setGravity(Gravity.CENTER);

			//用于gridLayout的均分
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, Util.dipToPixel2(context, 98));
			layoutParams.weight = 1;
			layout.setLayoutParams(layoutParams);

			ImageView imageView = new ImageView(context);
			// These ids are how bindItem finds the two children again, including in a reused cell.
			imageView.setId(R.id.image_view);
			int imageSize = Util.dipToPixel2(context, 40);
			LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(imageSize, imageSize);
			layout.addView(imageView, imageLayout);

			TextView textView = new TextView(context);
			textView.setId(R.id.text_view);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(context.getResources().getColor(R.color.item_h2_text_color));
			textView.setTextSize(12);

			LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvLayoutParams.topMargin = Util.dipToPixel2(context, 15);
			layout.addView(textView, tvLayoutParams);

			return layout;
		}

		@SuppressLint("SetTextI18n")
		private void bindItem(String shareType, LinearLayout layout) {
			ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);
			TextView textView = (TextView) layout.findViewById(R.id.text_view);

			// A tag not listed here leaves the icon and label as they were, but the cell still
			// gets the tag and click listener below.
			switch (shareType) {
				case "weixin":
					imageView.setImageResource(R.drawable.share_type_icon_weixin);
					textView.setText(R.string.text_wx_friends);
					break;
				case "weixin_friend":
					imageView.setImageResource(R.drawable.share_type_icon_friends_circle);
					textView.setText(R.string.text_wx_circle);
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
				case "poster":
					imageView.setImageResource(R.drawable.share_type_icon_poster);
					textView.setText(R.string.text_build_poster);
					break;
				case "none_group":
					imageView.setImageResource(R.drawable.share_icon_quanzi);
					textView.setText(R.string.text_world);
					break;
			}

			// shareClickListener switches on this tag, so the tag must equal one of that
			// listener's cases.
			layout.setTag(shareType);
			layout.setOnClickListener(clickListener);
		}

		@Override
		public int getCount() {
			// A null list counts as empty; getItem and getView still assume a non-null list.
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
			LinearLayout layout = null;
			View result;
			// With no view to reuse, the cached cell for this position is returned, and it is
			// created on first use. For example, position 2 gets the same LinearLayout on every
			// such call.
			if (convertView == null) {
				layout = viewCache.get(position, null);
				if (layout == null) {
					layout = createItemLayout();
					viewCache.put(position, layout);
				}
				result = layout;
			} else {
				layout = (LinearLayout) convertView;
				result = convertView;
			}

			// Binding runs on every call, so a reused or cached cell always shows the tag at its
			// current position.
			String shareType = items.get(position);
			bindItem(shareType, layout);
			return result;
		}
	}
}
