/*
 * Theme picker screen that shows a grid of themes, first from locally downloaded files and then
 * from a network list. onCreate builds the list from getLocalTheme and shows it at once.
 * loadThemes then requests URL_THEME through DownloadListLoader, and its callback rebuilds the
 * list and posts it to the UI thread. Every rebuild puts a built-in default theme at position 0
 * and, if the configured reader skin name is not listed, switches the theme mode back to default.
 * Tapping a tile opens ThemeDetailFragment with the theme's preview URLs, except in multi-window
 * mode.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.DownloadListLoader;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.ThemeListRecyclerAdapter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.torbedor.read.edu.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.ThemeApplyCallback;
import app.core.ThemeItem;

public class ActivitySkin extends ActivityPluginBase {
	private RecyclerView themeRecyclerView;
	private ThemeListRecyclerAdapter themeAdapter;
	private ArrayList<ThemeItem> themes = new ArrayList<>();
	private final String defaultThemeTitle = APP.getString(R.string.theme_default_title);
	public static final String SKIN_POS_KEY = "skin_pos";
	private final String previewUrlOne = "http://cdn.example/theme/preview_1.jpg";
	private final String previewUrlTwo = "http://cdn.example/theme/preview_2.jpg";
	private final String previewUrlThree = "http://cdn.example/theme/preview_3.jpg";
	/**
	 * Compared as a BigDecimal against each local theme's applyVersion in getLocalTheme.
	 * BigDecimal accepts this exponent form, which equals 16000003.
	 */
	private final String minThemeSize = "1.6000003E7";
	/**
	 * Set when a tile opens the detail page and cleared when multi-window mode closes it.
	 * onDownloadUpdate forwards item updates to it while it is set.
	 */
	private ThemeDetailFragment detailFragment;
	private ThemeListRecyclerAdapter.OnItemClickListener itemClickListener = new ThemeListRecyclerAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View v, final int pos, ThemeItem item) {
			if (APP.isInMultiWindowMode) {
				APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
				return;
			}
			Bundle bundle = new Bundle();
			// pos is the adapter position, which buildThemeList keeps aligned with its output, so
			// position 0 is the default theme.
			ArrayList<String> previewUrls = parsePreviewUrls(item.previewImg, pos);
			bundle.putString("title", item.name);
			bundle.putStringArrayList("url", previewUrls);
			if (item.downloadInfo != null) {
				bundle.putString("filePath", item.downloadInfo.filePathName);
			}
			detailFragment = ThemeDetailFragment.newInstance(bundle);
			getCoverFragmentManager().startFragment(detailFragment);

			ArrayMap<String, String> args = new ArrayMap<>();
			args.put("page_type", "theme_setting");
			args.put("page_name", "\u4e3b\u9898\u8bbe\u7f6e");
			args.put("cli_res_type", "theme");
			args.put("cli_res_name", item.name);
			BEvent.clickEvent(args, true, null);
		}
	};

	/**
	 * For a JSON array string, returns its entries; on a parse error it returns whatever was added
	 * before the failure, possibly nothing. An empty string gives the three built-in URLs only at
	 * position 0 and null elsewhere. For example, a downloaded theme with no previewImg at
	 * position 3 yields null.
	 */
	private ArrayList<String> parsePreviewUrls(String previewUrls, int pos) {
		ArrayList<String> extraUrls = null;
		if(!TextUtils.isEmpty(previewUrls)) {
		    extraUrls = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(previewUrls);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    String previewUrl = jsonArray.optString(i);
                    extraUrls.add(previewUrl);
                }
            } catch (JSONException e) {
                LOG.e("previewImg json exception");
            }
        } else {
            // the default theme has built-in preview images
            if(pos == 0) {
                extraUrls = new ArrayList<>();
                String periewUrlOne = previewUrlOne;
                String periewUrlTwo = previewUrlTwo;
                String periewUrlThree = previewUrlThree;
                extraUrls.add(periewUrlOne);
                extraUrls.add(periewUrlTwo);
                extraUrls.add(periewUrlThree);
            }
        }
		return extraUrls;
	}

	private ThemeApplyCallback skinCallback = new ThemeApplyCallback() {

		// Runs after the fallback in buildThemeList succeeds, so the stored reader skin becomes
		// the default title and later rebuilds find it at position 0.
		@Override
		public void onSuccess() {
			ConfigMgr.getInstance().getGeneralConfig()
					.changeReaderSkinTo(defaultThemeTitle);
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onFailure() {

		}
	};

	private void initRecyclerView() {
		themeRecyclerView = (RecyclerView) findViewById(R.id.recycler_list);
		themeAdapter = new ThemeListRecyclerAdapter(this);
		int spanCount = DeviceInfor.isTabletDevice() ? 3 : 2;
		GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
		themeAdapter.setOnItemClickListener(itemClickListener);
		themeRecyclerView.setLayoutManager(layoutManager);
        themeRecyclerView.setAdapter(themeAdapter);
		themeAdapter.onAttachedToRecyclerView(themeRecyclerView);
	}

	/**
	 * Cancelling the progress dialog cancels whichever loader downloadTask holds at that moment.
	 * The new loader is assigned only after the dialog is shown.
	 */
	private void loadThemes() {
		APP.showProgressDialog(getString(R.string.dealing_tip),
				new APP.ProgressDialogListener() {

					@Override
					public void onCancel(Object object) {
						if (downloadTask != null) {
							downloadTask.cancelRequest();
						}
					}
				}, null);

		downloadTask = new DownloadListLoader(themeListCallback);
		downloadTask.loadDownloadListFromUrl(URL.URL_THEME, 2);
	}

	private DownloadListLoader.OnLoadListener themeListCallback = new DownloadListLoader.OnLoadListener() {

		@Override
		public void onLoaded(int result, final ArrayList<ThemeItem> items) {
			// Result 0 shows a network error and keeps the local list. Result 5 shows the
			// downloaded items after the default theme. Other codes change nothing and leave the
			// progress dialog showing.
			switch (result) {
				case 0:
					APP.showToast(R.string.tip_net_error);
					APP.hideProgressDialog();
					break;
				case 5:
					APP.showToast(R.string.theme_list_over);
					showThemes(false, buildThemeList(items));
					APP.hideProgressDialog();
					break;
			}
		}
	};

	private void setThemes(ArrayList<ThemeItem> items) {
		themeAdapter.setThemes(items);
		themeAdapter.notifyDataSetChanged();
	}



    /**
     * onCreate passes true because it already runs on the UI thread, so the adapter updates at
     * once. The loader callback passes false, so the update is posted with runOnUiThread.
     */
    private void showThemes(boolean useCache, final ArrayList<ThemeItem> items) {
        if (useCache) {
            setThemes(items);
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setThemes(items);
                }
            });
        }
    }
	

	/**
	 * Clears and refills the themes field, so each call discards the previous list. It returns a
	 * new list holding the same ThemeItem objects, with any empty category replaced by the
	 * other-category label. For example, one downloaded theme named A gives [default, A]; if the
	 * configured skin matches neither name, the theme mode is reset on the UI thread.
	 */
	private ArrayList<ThemeItem> buildThemeList(ArrayList<ThemeItem> items) {
		themes.clear();
		String category = APP.getString(R.string.theme_default_category);
		ThemeItem defaultTheme = new ThemeItem(2, null,
				2304, null, null, defaultThemeTitle, "",
				"1.0", null, null, 0.0, defaultThemeTitle, false, null, category, null);

		themes.add(0, defaultTheme);

		if (items != null && items.size() > 0) {
			themes.addAll(items);
		}

		boolean isUseSkin = false;
		ArrayList<ThemeItem> filterThemes = new ArrayList<>();
		for (int i = 0, size = themes.size(); i < size; i++) {
			ThemeItem themeItem = themes.get(i);
			if (TextUtils.isEmpty(themeItem.category)) {
				themeItem.category = APP.getString(R.string.theme_other_category);
			}
			filterThemes.add(themeItem);
			// Only names are compared, so the default theme counts when the configured skin equals
			// defaultThemeTitle.
			if (!TextUtils.isEmpty(themeItem.name) && themeItem.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				isUseSkin = true;
			}
		}
		// the current skin is no longer listed: fall back to the default theme
		if (!isUseSkin) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ThemeManager.getInstance().setThemeMode(0, null, skinCallback);
				}
			});
		}

		return filterThemes;
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(APP.getString(R.string.theme_title));
	}

	@Override
	public void onDownloadUpdate(ThemeItem item) {
		if (detailFragment != null) {
			detailFragment.onThemeItemUpdated(item);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		switch (msg.what) {
		case 910035:
			themeAdapter.notifyDataSetChanged();
			result = true;
			break;
		case 910036:
			APP.showToast(R.string.download_net_error_tips);
			result = true;
			break;
		default:
			break;
		}
		// Unhandled codes fall through to ActivityPluginBase, which still routes download updates
		// to onDownloadUpdate.
		return result ? result : super.handleMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the layout set by initView during super.onCreate. The grid is looked up in this
		// layout, so initRecyclerView must come after.
		setContentView(R.layout.layout_theme_list);
		initRecyclerView();
        ArrayList<ThemeItem> localTheme = getLocalTheme();
        // getLocalTheme may return null or an empty list; buildThemeList then yields just the
        // default theme.
        ArrayList<ThemeItem> buildThemeList = buildThemeList(localTheme);
        showThemes(true, buildThemeList);
        loadThemes();
	}

    /**
     * Keeps only non-null local themes whose applyVersion is at least minThemeSize, e.g.
     * "16000003" is kept and "16000002" dropped. A non-numeric applyVersion makes the BigDecimal
     * constructor throw NumberFormatException. Returns null when there are no local files.
     */
    private ArrayList<ThemeItem> getLocalTheme() {
	    ArrayList<ThemeItem> filePropertys = FileDownloadManager.getInstance().getFilePropertys(2);
	    if (filePropertys == null || filePropertys.size() == 0) return null;
        ArrayList<ThemeItem> list = new ArrayList<>();
        BigDecimal minThemeSizeNumber = new BigDecimal(minThemeSize);
        for (int i = 0; i < filePropertys.size(); i++) {
            if (filePropertys.get(i)!=null&&filePropertys.get(i).applyVersion!=null) {
                BigDecimal number = new BigDecimal(filePropertys.get(i).applyVersion);
                if (number.compareTo(minThemeSizeNumber) >= 0) {
                    list.add(filePropertys.get(i));
                }
            }
        }
        return list;
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // Entering multi-window mode closes an open detail page with a toast, just as the click
        // listener refuses to open one in that mode.
        if (isInMultiWindowMode) {
            if (detailFragment != null) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                getCoverFragmentManager().finishFragmentWithAnimation(detailFragment);
                detailFragment = null;
            }
        }
    }
}
