/*
 * WebView for in-book web pages that routes each URL by where it points: proxy-hosted pages load
 * inside the view with the host replaced by a resolved IP, blank or bare-proxy URLs show a
 * centered text page, and other URLs open in an external viewer. Each constructor disables
 * accessibility and applies the shared WebView setup. On API 26+ it also installs a client that
 * detaches and destroys the view if its render process dies. Scroll position can be saved and
 * restored as fractions of the content range, and setZoom queues a scale for the next proxied
 * load.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.core.HttpProxyManager;

public class BookView_Web extends WebView {
	/**
	 * Scale percent for the next proxied load; a negative value means keep the current zoom. It
	 * starts at 0, so the first proxied load calls setInitialScale(0) and then switches to -1.
	 */
	private int pendingInitialScale;

	public BookView_Web(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Util.disableAccessibility(context);
		Util.fixWebView(this);
		setupRenderProcessGoneHandler();
	}

	public BookView_Web(Context context, AttributeSet attrs) {
		super(context, attrs);
		Util.disableAccessibility(context);
		Util.fixWebView(this);
		setupRenderProcessGoneHandler();
	}

	public BookView_Web(Context context) {
		super(context);
		Util.disableAccessibility(context);
		Util.fixWebView(this);
		setupRenderProcessGoneHandler();
	}

	private void setupRenderProcessGoneHandler() {
		// API 26+ 支持 onRenderProcessGone
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setWebViewClient(new WebViewClient() {
				@Override
				public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
					try {
						if (!detail.didCrash()) {
							// 渲染进程被系统杀死以回收内存，非崩溃
							LOG.E("BookView_Web", "WebView render process was killed by system to reclaim memory");
						} else {
							// 内部崩溃
							LOG.E("BookView_Web", "WebView render process crashed due to internal error");
						}

						// 清理WebView：从父容器移除并销毁
						try {
							// Detaches the view before destroying it so the layout no longer holds
							// a dead WebView; each step has its own catch, so a failure in one
							// does not skip the other.
							ViewParent parent = view.getParent();
							if (parent instanceof ViewGroup) {
								((ViewGroup) parent).removeView(view);
								LOG.I("BookView_Web", "WebView removed from parent");
							}
						} catch (Exception e) {
							LOG.e("BookView_Web remove error: ", e);
						}

						try {
							view.destroy();
							LOG.I("BookView_Web", "WebView destroyed");
						} catch (Exception e) {
							LOG.e("BookView_Web destroy error: ", e);
						}

						// Returning true tells the framework the app handled the loss, so the app
						// process is not killed; the view has been destroyed and must not be used
						// again.
						return true;
					} catch (Exception e) {
						LOG.e("BookView_Web onRenderProcessGone error: ", e);
						return true;
					}
				}
			});
		}
	}

	/**
	 * 获取WebView左右滚动百分比
	 */
	public float getScrollXPercent() {
		int scrollRange; // 滚动范围  
		scrollRange = computeHorizontalScrollRange();
		int scrollPosition = getScrollX(); // 滚动距离  
		// Example: a range of 2000 px scrolled 500 px gives 0.25; a zero range or a non-positive
		// position returns 0 and avoids dividing by zero.
		if (scrollRange > 0 && scrollPosition > 0) {
			return (float) (scrollPosition) / scrollRange;
		}
		return 0;
	}

	/**
	 * 获取WebView上下滚动百分比
	 */
	public float getScrollYPercent() {
		int scrollDistance = getScrollY();
		// WebView内容的总高度  
		int webViewContentHeight = computeVerticalScrollRange();
		if (scrollDistance > 0 && webViewContentHeight > 0) {
			return (float) (scrollDistance) / webViewContentHeight;
		}
		return 0;
	}

	@Override
	public void loadUrl(String url) {
		HttpProxyManager manager = HttpProxyManager.getInstance();
		
		// A null or empty URL, or one equal to the proxy's address (ignoring case), shows the URL
		// itself as bold centered text; for a null URL the page reads null.
		if (url == null || url.length() < 1 || manager.getHttpAddr().equalsIgnoreCase(url)) {
			loadDataWithBaseURL(null, "<html><body><table width='100%25' height='100%25' border=0>" +
					"<tr><td align=center valign=middle><b><br><br>" + String.format("%s", url) + "</b></td></tr></table></body></html>",
					"text/html", "UTF-8", null); 	
			return;
		}
		
		// Only URLs that contain the proxy address and lack the b10/app segment load in this view;
		// the URL is lower-cased but the address is not. Everything else goes to an ACTION_VIEW
		// intent.
		if (!url.toLowerCase().contains("b10/app") &&
			url.toLowerCase().contains(manager.getHttpAddr())) {
			if (pendingInitialScale >= 0) {
				setInitialScale(pendingInitialScale);
				pendingInitialScale = -1;
			} else {
				// Keeps the current zoom across loads: a scale of 1.5 becomes an initial scale of
				// 150 percent.
				setInitialScale((int)(getScale() * 100.0f));
			}
			super.loadUrl(DnsManager.getInstance().replaceHostWithResolvedIp(url));
		} else {
			// If parsing fails or no app handles the URI, the exception is only printed and
			// nothing loads.
			try {
				Uri uri = Uri.parse(url);
				Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 滚动WebView到百分比位置
	 */
	public void scrollToPercent(float currentXPercent, float currentYPercent) {
		// Inverse of the percent getters, since both use the full scroll range: 0.25 of a 2000 px
		// range scrolls to 500, and the int cast truncates.
		int currentX = (int) (computeHorizontalScrollRange() * currentXPercent);
		int currentY = (int) (computeVerticalScrollRange() * currentYPercent);

		scrollTo(currentX, currentY);
		invalidate();
	}

	public void release() {
	}

	/**
	 * 设置网页缩放比例
	 *
	 * @param percent 缩放百分比，下次加载时作为初始缩放
	 */
	public void setZoom(int percent) {
		// Takes effect only on the next proxied loadUrl, which then resets it to -1.
		pendingInitialScale = percent;
	}
}
