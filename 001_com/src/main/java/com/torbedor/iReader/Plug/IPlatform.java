/*
 * Declares the services the host application offers to plugins. These cover scanning, toasts,
 * plugin directories and package installation, book download and local search, covers, login,
 * analytics events, web views, messaging, display size and URL parameters. `PLATFORM_VERSION` lets
 * both sides compare the contract level they were built against.
 */
package com.torbedor.iReader.Plug;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;

import java.util.HashMap;

import app.core.BookDownloadStatusCallback;

public interface IPlatform {
	/**
	 * The value is a compile-time constant, so each class that reads it inlines 206 when compiled.
	 */
	public static final int 		PLATFORM_VERSION = 206;
	/**
	 * The two overloads differ only in whether a `Fragment` or an `Activity` starts the capture.
	 */
	public void startCaptureActivity(Fragment fragment);
	public void startCaptureActivity(Activity activity);	
	public void showToast(String strToast);
	public String getPlugDir();
	/**
	 * The no-argument form takes no plugin name, while the other two take one.
	 */
	public String getPlugDir(String plugName);
	public String getPlugLibsDir(String plugName);
	public boolean installPackage(String strFilePath);
	public boolean isPackageInstalled(String packageName);
	/**
	 * Type, path, id and time identify the book, and `isOpenEbook` and `hashMap` are passed along
	 * to the host.
	 */
	public void downloadEbk3(int bookType, String bookPath, int bookId, String bookTime, boolean isOpenEbook, HashMap<String, Object> hashMap);
	public void setBookDownloadStatusChangedListener(BookDownloadStatusCallback l);
	public void login(Fragment fragment, int requestCode);
	public boolean isLoginSuccess();
	public String getLocalBookSortInfosByFuzzyKey(String keyName);
	/**
	 * Fuzzy search returns a single string, while the key search returns an array of book infos.
	 */
	public LocalSearchBookInfo[] searchLocalBook(String keyName);
	public void openLocalBook(LocalSearchBookInfo b, ClearInvalidBookListener clearInvalidListener);
	public LocalSearchBookInfo getLocalBook(int type,String bookPath);
	public Drawable getLocalBookCover(LocalSearchBookInfo mBook);
	/**
	 * The seven-argument form also takes a default drawable and the parent view; the five-argument
	 * form omits both.
	 */
	public Drawable getCoverDrawable(Context context, int bkType, String bkName, String iconURL, String bkPath, Drawable defaultDrawable, View parentView);
	public Drawable getCoverDrawable(Context context, int bkType, String bkName, String iconURL, String bkPath);
	/**
	 * The five `event` overloads differ only in payload: a map, a map with the `writeInMm` flag,
	 * an int, a string, or nothing.
	 */
	public void event(String eventId, HashMap<String, String> map);
	public void event(String eventId, HashMap<String, String> map, boolean writeInMm);
	public void event(String eventId, int value);
	public void event(String eventId);
	public void event(String eventId, String value);
	public void openWebView2UrlInNewWeb(String bookTitle, int bookType, String bookName);
	public void openWebView2Url(String url, int type, String enter);
	public boolean isDebug();	
	public void invokeJavascriptActionDoCommend(String url);
	/**
	 * Takes an int id with a string parameter.
	 */
	public void sendMessage(int msg_id, String msg_param);
	public Context getAPPContext();
	public int getAppVersion();
	public int getDisplayWidth();
	public int getDisplayHeight();
	public String appendURLParam(String strURL);
	public String getHostVersion();
}
