/*
 * Implements the host-side platform interface that plugins call back into. It hands each plugin a
 * context, opens web pages and the login screen, builds book cover drawables that fill in
 * asynchronously, searches and opens local books, and forwards the remaining requests to app-wide
 * singletons. The static pluginContexts map is shared by every instance: getAPPContext fills it
 * lazily, removeCachedPlugin and releasePlugin drop entries, and isPluginReady and
 * isPluginAvailable read it. An instance with no plugin name stands for the host itself and falls
 * back to the application context.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.search.LocalBooksHolder;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.util.CloudBookUtil;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.local.filelocal.LocalFileHelper;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.BookCoverInfo;
import app.core.BookDownloadStatusCallback;
import app.core.BookFile;
import app.core.ShelfBookHolder;
import app.core.BookOpener;
import app.core.FileDownloadInfo;
import app.core.PackageUtil;
import app.core.PdfUpdateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PluginPlatform implements IPlatform, Serializable
{
	public static final String PUBLIC_KEY_A = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB";
	public static final String PUBLIC_KEY_B = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNmfyIOtU73DFoqN7XHuo9hnBPGVOitnaVf91YNrXwTJLl7pxmRWA0OEd2RWNC/1ajL4Afal4l8kfMMkfLk5ZW884DS6RUiB0rDbvR9B0+3nsEBOfMae7AazP4bj5RlL8SE6trQ/jZqiSa/zHrkAw0viKpIZGB73/4V8GiMITW3QIDAQAB";
	public static final String PUBLIC_KEY_C =  "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB";
	/**
	 * Shared by all instances and keyed by plugin name. Only getAPPContext adds entries and only
	 * removeCachedPlugin removes them, so a plugin has no entry until its context has been
	 * requested once.
	 */
	public static HashMap<String, PluginContext> pluginContexts = new HashMap<String, PluginContext>();

	/**
	 * Null or empty means the host itself; getAPPContext, isPluginReady and isPluginAvailable all
	 * test it with TextUtils.isEmpty, so both cases behave the same.
	 */
	private String pluginName = null;
	private JavascriptAction javascriptAction = null;
	public PluginPlatform(String pluginName) {
		this.pluginName = pluginName;
		// Backs invokeJavascriptActionDoCommend, which passes plugin JSON straight to do_command.
		this.javascriptAction = new JavascriptAction(null);
	}
	public PluginPlatform() {
		this.javascriptAction = new JavascriptAction(null);
	}

	@Override
	public boolean isDebug() {
		return false;
	}
	
	@Override
	public int getAppVersion() {
		return 206;
	}
	
	@Override
	public String getHostVersion() {
		return Device.APP_UPDATE_VERSION;
	}

	/**
	 * An empty name returns the application context. Otherwise the cached PluginContext is reused,
	 * and a new one is built only on a cache miss. For web plugins, old versions are cleaned up
	 * only at that moment, so the cleanup runs again only after the entry has been removed.
	 */
	@Override
	public Context getAPPContext() {
		Context cont = null;
		if(TextUtils.isEmpty(pluginName)){
			cont = APP.getAppContext();
		}else{
			cont = (Context)pluginContexts.get(pluginName);
			if(null == cont) {
				if(PluginUtil.isWebPlugin(pluginName)){
					//删除插件的老版本
					WebPluginLoader weblibPlugin = (WebPluginLoader)PluginFactory.createPlugin(pluginName);
					weblibPlugin.cleanOldVersions();
				}
				// Wraps the application context and tags it with the plugin name before caching,
				// so later calls for the same name get this same object.
				cont = new PluginContext(IreaderApplication.getInstance().getAppContext());
				((PluginContext)cont).setmPluginName(pluginName);
				pluginContexts.put(pluginName, (PluginContext)cont);
			}
		}
		return cont;
	}

	/**
	 * The event overloads accept plugin calls and discard them; none of them record anything.
	 */
	@Override
	public void event(String evtID){}

	@Deprecated
	@Override
	public void event(String evtID, String value){}
	
	@Deprecated
	@Override
	public void event(String evtID, HashMap<String, String> map){}
	
	@Override
	public void event(String evtID, HashMap<String, String> map, boolean record){}
	
	@Override
	public void event(String evtID, int value){}
		
	@Override
	public void openWebView2Url(String url , int type , String title){
		// The type argument is not consulted; the URL gets the common query parameters and opens
		// in the current online view.
		OnlineLauncher.openOnlineCurrent(appendURLParam(url), title);
	}
	
	@Override
	public void openWebView2UrlInNewWeb(final String url, final int naviIndex, final String rightStr) {
		// Parameters are appended before the hop to the UI thread so the runnable only captures
		// final values.
		final String url_ = appendURLParam(url);
		final Activity activity = APP.getCurrActivity();
		// With no foreground activity the request is silently dropped.
		if(activity == null)
			return;
		// The intent is built and started inside runOnUiThread, so it runs on the UI thread
		// whichever thread the plugin calls from. The result returns to the current activity under
		// request code 4099.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				APP.clearBookStatus();
				Intent intent = new Intent(activity,ActivityWeb.class);
				intent.putExtra("url", url_);
				intent.putExtra("naviIndex", naviIndex);
				intent.putExtra("rightStr", rightStr);
				
				activity.startActivityForResult(intent, 4099);
				Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	@Override
	public void invokeJavascriptActionDoCommend(String json){
		javascriptAction.do_command(json);
	}

	@Override
	public boolean installPackage(String name) {
		// Reports true whatever installApk does, so callers cannot tell whether installation
		// started.
		PackageUtil.installApk(APP.getAppContext(), name);
		return true;
	}

	@Override
	public boolean isPackageInstalled(String name) {
		return PackageUtil.isAppInstalled(APP.getAppContext(), name);
	}

	@Override
	public Drawable getCoverDrawable(Context context, int width, String bookPath, String bookPicPath, String bookName) {
		String coverUrl = bookPicPath;
		if(TextUtils.isEmpty(coverUrl)) {
			String md5 = MD5.getMD5(bookName);
			coverUrl = PATH.getCoverDir() + md5 + ".jpg";
		}
		final String cacheKey = coverUrl;
		Bitmap defaultBitmap = VolleyLoader.getInstance().get(context, width, pluginName);
		// The placeholder's size is reused for both the cache lookup and the load request, so the
		// decoded cover matches the placeholder's dimensions.
		int defaultBitmapW = defaultBitmap.getWidth();
		int defaultBitmapH = defaultBitmap.getHeight();
		Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey, defaultBitmapW, defaultBitmapH);
		final DrawableCover cover = new DrawableCover(context, null, defaultBitmap, coverBitmap, -1);
		// Only a recycled cached bitmap triggers a load; otherwise the drawable already holds the
		// cover passed to its constructor.
		if (BitmapUtil.isRecycled(coverBitmap)) {
			VolleyLoader.getInstance().get(bookName, cacheKey, new ImageListener() {
				@Override
				public void onResponse(ImageContainer result, boolean isImmediate) {
					// ignore responses that belong to another cover request
					if(!BitmapUtil.isRecycled(result.mBitmap) && result.mCacheKey.equals(cacheKey)) {
						cover.setCover(result.mBitmap);
					}
				}

				@Override
				public void onErrorResponse(ErrorVolley error) {
				}
			}, defaultBitmapW, defaultBitmapH);
		}
		return cover;
	}
	
	/**
	 * 获取封面
	 * @param width 封面宽度
	 * @param bookPath 书路径
	 * @param bookPicPath 封面
	 * @param defaultCover 封面
	 * @param view 执行动画view
	 * @return Drawable
	 */
	@Override
	public Drawable getCoverDrawable(Context context, int width, String bookPath, String bookPicPath, String bookName, Drawable defaultCover, View view) {
		String coverUrl = bookPicPath;
		if(TextUtils.isEmpty(coverUrl)) {
			String md5 = MD5.getMD5(bookName);
			coverUrl = PATH.getCoverDir() + md5 + ".jpg";
		}
		Bitmap defaultBitmap = VolleyLoader.getInstance().get(context, width, pluginName);
		// The lookup here is by path alone, without the placeholder size the other overload
		// passes.
		Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(coverUrl);
		DrawableCover cover = null;
		if(null != defaultCover && defaultCover instanceof DrawableCover) {
			cover = (DrawableCover) defaultCover;
			cover.resetDefaultBitmap(defaultBitmap);
		} else {
			cover = new DrawableCover(context, null, defaultBitmap, null, -1);
		}
		// Set before the request is issued. The listener compares the response key with the
		// drawable's current mCoverPath, so if the drawable is reused for another book before an
		// old response arrives, that stale bitmap is ignored.
		cover.mCoverPath = coverUrl;
		if (BitmapUtil.isRecycled(coverBitmap)) {
			cover.resetAnim(view);
			final DrawableCover coverRef = cover;
			VolleyLoader.getInstance().get(bookName, cover.mCoverPath, new ImageListener() {
				@Override
				public void onResponse(ImageContainer result, boolean isImmediate) {
					if(!BitmapUtil.isRecycled(result.mBitmap) && result.mCacheKey.equals(coverRef.mCoverPath)) {
						coverRef.setCoverAnim(result.mBitmap, view);
					}
				}

				@Override
				public void onErrorResponse(ErrorVolley error) {
				}
			});
		} else {
			// A cache hit is set directly, with no animation.
			cover.setCover(coverBitmap);
		}
		return cover;
	}
	
	@Override
	public int getDisplayWidth()	{
		return DeviceInfor.DisplayWidth();
	}
	
	@Override
	public int getDisplayHeight()	{
		return DeviceInfor.DisplayHeight();
	}

	@Override
	public boolean isLoginSuccess() {
		return PluginRely.isLoginSuccess();
	}

	@Override
	public void login(Fragment fragment, int requestCode) {
		if(APP.getCurrActivity() == null){
			return;
		}
		Intent it = null;
		it = new Intent(APP.getCurrActivity(), LoginActivity.class);
		it.putExtra("LauncherBy", LoginEntrySource.SEARCH);
		if (fragment == null) {
			APP.getCurrActivity().startActivityForResult(it, requestCode);
		} else {
			fragment.startActivityForResult(it, requestCode);
		}

		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}
	
	@Override
	public String getPlugDir(String pluginName) {
		return PluginUtil.getPlugDir(pluginName);
	}

	@Override
	public String getPlugDir() {
		return getPlugDir(pluginName);
	}

	@Override
	public String getPlugLibsDir(String pluginName) {
		// The plugin name is not used; every plugin gets the same inside-plugin path.
		return PATH.getInsidePluginPath();
	}
	
	@Override
	public String appendURLParam(String url){
		return URL.appendURLParam(url);
	}

	@Override
	public void sendMessage(int AppMessageId, String data) {
		APP.sendMessage(AppMessageId, data);
	}

	/**
	 * True for the host. For a named plugin it needs a cached context, the APK file and the inside
	 * lib directory. isPluginAvailable below skips the lib directory check.
	 */
	public boolean isPluginReady() {
		return TextUtils.isEmpty(pluginName)
				|| (null != pluginContexts.get(pluginName)
				&& FILE.isExist(PluginUtil.getAPKPath(pluginName))
				&& FILE.isDirExist(PluginUtil.getLibFileInside(pluginName)));
	}
	
	@Override
	public void startCaptureActivity(Fragment fragment) {
		BookshelfIntentRouter.startCaptureFromFragment(fragment);
	}
	
	@Override
	public void startCaptureActivity(Activity activity) {
		BookshelfIntentRouter.startCaptureActivity(activity);
	}
	//离线章节下载接口
	@Override
	public void downloadEbk3(int position, String bookId, int chapCount, String bookName, boolean bookEncrypt, HashMap<String, Object> chapterList) {
		Ebk3DownloadManager.getInstance().downloadChapter(position, bookId, chapCount, bookName, bookEncrypt, chapterList);
		
	}

	@Override
	public void setBookDownloadStatusChangedListener(BookDownloadStatusCallback l){
		DownloadReceiver.getIntance().setIBookDownloadStatusCallback(l);
	}

	@Override
	public LocalSearchBookInfo[] searchLocalBook(String keyword) {
		LocalBooksHolder.getInstance().loadBooks(keyword);
		ArrayList<ShelfBookHolder> bookList = LocalBooksHolder.getInstance().sortByKeyword(keyword);
		if(bookList != null && bookList.size() > 0){
			LocalSearchBookInfo[] infos = new LocalSearchBookInfo[bookList.size()];
			for(int i=0; i<bookList.size(); i++){
				ShelfBookHolder bookInfo = bookList.get(i);
				if(bookInfo != null){
					LocalSearchBookInfo info = new LocalSearchBookInfo();
					info.mID = bookInfo.id;
					info.mBookName = bookInfo.bookName;
					info.mBookPath = bookInfo.bookPath;
					// The cover path is taken from the holder's bookDesc field.
					info.mCoverPath = bookInfo.bookDesc;
					info.mType = bookInfo.bookType;
					info.mBookId = bookInfo.bookId;
					info.mBookAuth = bookInfo.author;
					// Each non-null holder must carry an extra; a null extra throws
					// NullPointerException at the switch.
					BookCoverInfo coverInfo = bookInfo.extra;
					// Statuses 1, 2 and 3 pass through unchanged; 0 and every other value map to
					// 4. For example, status 0 gives 4 and status 7 gives 4.
					switch(coverInfo.status){
					case 0:
						info.mDownloadStatus = 4;
						break;
					case 1:
						info.mDownloadStatus = 1;
						break;
					case 2:
						info.mDownloadStatus = 2;
						break;
					case 3:
						info.mDownloadStatus = 3;
						break;
					default:
						info.mDownloadStatus = 4;
						break;
					}
					info.mDownloadPercent = coverInfo.progress;
					infos[i] = info;
				}
			}
			return infos;
		}
		return null;
	}
	@Override
	public void showToast(String strToast) {
		APP.showToast(strToast);
	}

	public static boolean isPluginAvailable(String pluginName){
		return
		TextUtils.isEmpty(pluginName) ||
		(null != pluginContexts.get(pluginName) && FILE.isExist(PluginUtil.getAPKPath(pluginName)));
	}
	
	/**
	 * Empty names are ignored. After removal, the next getAPPContext for the name builds a fresh
	 * context and, for web plugins, cleans up old versions again.
	 */
	public static void removeCachedPlugin(String pluginName) {
		if(!TextUtils.isEmpty(pluginName)) {
			PluginPlatform.pluginContexts.remove(pluginName);
		}
	}
	
	public void releasePlugin(){
		PluginPlatform.removeCachedPlugin(pluginName);
	}

	@Override
	public LocalSearchBookInfo getLocalBook(int bookId, String fileName) {
		LocalSearchBookInfo b = new LocalSearchBookInfo();
		BookItem item = DBAdapter.getInstance().queryBookID(bookId);
		if(item == null){
			if(TextUtils.isEmpty(fileName)){
				return null;
			}
			String filePath_ = PATH.getBookDir()+fileName;
			if(FILE.isExist(filePath_)){
				b.mBookPath = filePath_;
				b.mDownloadStatus = 4;
			}else{
				return null;
			}
		}else{
			b.mBookName = item.mName;
			b.mBookPath = item.mFile;
			b.mCoverPath = item.mCoverPath;
			b.mID = item.mID;
			b.mType = item.mType;
			b.mBookId = item.mBookID;
			if(CartoonUtil.isCompleteFlag(item.mDownTotalSize)){
				b.mDownloadStatus = 4;
			}else{
				FileDownloadInfo downloadInfo = Ebk3DownloadManager.getInstance().getDownloadInfo(item.mFile);
				if(downloadInfo != null){
					b.mDownloadPercent = (float) downloadInfo.progress;
					b.mDownloadStatus = downloadInfo.downloadStatus;
				}else{
					if(FILE.isExist(item.mFile)){
						b.mDownloadStatus = 4;
					}else{
						return null;
					}
				}
			}
		}
		return b;
	}

	@Override
	public Drawable getLocalBookCover(LocalSearchBookInfo item) {
		BookCoverDrawable dcover = new BookCoverDrawable(
				APP.getAppContext(), item.mBookName, item.mBookPath,
				BitmapUtil.getTypeTag(item.mType), new BookCoverInfo(0), false, false, (byte)3,
				item.mType, item.mBookId == 0);
		return dcover;
	}

	@Override
	public void openLocalBook(LocalSearchBookInfo item, ClearInvalidBookListener listener) {
		if (item == null) {
			return;
		}
		String filePath_ = item.mBookPath;
		int bookId_ = item.mBookId;
		if (TextUtils.isEmpty(filePath_)) {
			// With no path, the book is reloaded with an empty file name, so only a database hit
			// on mBookId can succeed; otherwise the open is abandoned.
			item = getLocalBook(bookId_, "");
			if(item == null){
				return ;
			}
		}
		
		// When the cloud check handles the book itself, local opening stops here.
		if (CloudBookUtil.interceptOpen(APP.getCurrActivity(),
				item.mBookId, item.mBookPath, item.mType, "")) {
			return;
		}
		Class<? extends Activity> local_file_class = null;
		if (BookFile.isEpubType(item.mType) || BookFile.isChmType(item.mType)) {
			local_file_class = Activity_BookBrowser_HTML.class;
		} else if (BookFile.isPdfType(item.mType)) {
			// Without the PDF plugin, the user is offered the plugin dialog and nothing opens.
			if(!PluginManager.isInstall("pluginwebdiff_k12pdf")){
				LocalFileHelper.getInstance().showPdfPluginDialog(APP.getCurrActivity());
				return;
			}
			if (PdfUpdateHelper.isPdfNeedUpdate()) {
				final LocalSearchBookInfo bookInfo = item;
				String message = APP.getString(R.string.tip_confirm_update_pdf);
				APP.showDialog(APP.getString(R.string.update_tip), message,
						R.array.alert_btn_d, new IDefaultFooterListener() {

							@Override
							public void onEvent(int which, Object obj) {
								// Button 1 does nothing and button 11 starts the PDF plugin flow.
								// Any other button still opens the book with the last installed
								// plugin version.
								if (which == 1) {
									return;
								}
								if (which == 11) {
									Plugin.startPluginPDF(APP
											.getCurrActivity());
								} else {
									try {
										PluginManager
												.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
										ClassLoader bookDiffClassLoader = IreaderApplication
												.getInstance()
												.getClassLoader();
										// The class is looked up by name only after
										// loadLastVersionDiffPlugin has run; any failure is logged
										// and the book stays closed.
										Class _pdf2Class = bookDiffClassLoader
												.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
										LocalFileHelper
												.getInstance()
												.openBook(
														APP.getCurrActivity(),
														bookInfo.mType,
														bookInfo.mBookPath,
														_pdf2Class);
									} catch (Throwable t) {
										LOG.e(t);
									}
								}

							}
						}, null);
				// Opening, if it happens, is done inside the dialog callback, so the shared
				// openBook at the end must not run.
				return;
			} else {
				try {
					PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
					ClassLoader bookDiffClassLoader = IreaderApplication
							.getInstance().getClassLoader();
					// asSubclass rejects a loaded class that is not an Activity; that failure
					// lands in the catch, which logs it and abandons the open.
					local_file_class = bookDiffClassLoader
							.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2").asSubclass(Activity.class);
				} catch (Throwable t) {
					LOG.e(t);
					return;
				}
			}
		} else if(BookFile.isOfficeType(item.mType)){
			// office文件
			if(!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)){
				BookshelfIntentRouter.showOfficeInstallDialog();
			}else{
				BookOpener.openDocument(item.mBookPath, 4);
			}
			return;
		} else {
			local_file_class = Activity_BookBrowser_TXT.class;
		}

		// Reached only for the HTML, TXT and already-updated PDF cases, each with local_file_class
		// set.
		LocalFileHelper.getInstance().openBook(APP.getCurrActivity(),
				item.mType, item.mBookPath, local_file_class);
	}

	@Override
	public String getLocalBookSortInfosByFuzzyKey(String key_) {
		// The key goes to the database query unchanged, and its sort information string is
		// returned as is.
		return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(key_);
	}
}
