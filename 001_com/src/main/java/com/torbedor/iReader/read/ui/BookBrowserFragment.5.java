package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.Entrance.WebEntrance;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.duration.DurationUtil;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.operate.OperationManager;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.read.edu.R;
import com.torbedor.report.collector.ReportCollector;
import java.net.URLEncoder;
import java.util.Calendar;
import app.core.DurationRecorder;
import app.core.FamilyPasswordChecker;
import app.core.ParentPhoneLoader;
import app.core.ReadDurationEvent;
import app.core.StringUtil;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNITokenLoader, JNIEventCallback, IWatched, GlobalObserver.EpubFontSwitchObserver {

	public LayoutCore layoutCore;

	public AbsBook book;

	private int viewWidth = -1;
	private Time time = new Time();

	private MotionEvent downEvent = null;
	public MotionEvent touchEvent = null;
	private MotionEvent lastMotionEvent = null;

	private TtsController ttsController;

	private boolean isAnimating = true;

	private boolean isLoading = false;
	private String bookIdValue = "";
	private int currentPageIndex = 1;
	private int currentChapter = -1;

	private BookVideoPlayer bookVideoPlayer;

	private ChapterItem currentChapterItem;
	private WindowWebView windowWebView;
	private View overlayView;
	private boolean dialogShown;
	private boolean menuShown;
	public boolean feeConfirmed;
	private boolean feePending = false;

	private boolean isChapFeeLoading = false;
	private Calendar calendar;
	private int currentChapterIndex = -1;

	private DurationRecorder readDurationRecorder;
	private DurationRecorder listenDurationRecorder;
	private ReadDurationEvent readDurationEvent;
	private ReadDurationEvent listenDurationEvent;

	private PluginDict dictPlugin;

	/**
	 * Covers the page with snapshots of the core's background and text bitmaps and fades them out
	 * over the new content. With no core, or with either bitmap missing, onDone runs at once and
	 * nothing fades.
	 */
	private void runAfterBackgroundFade(final Runnable onDone) {
		if (layoutCore == null) {
			if (onDone != null) {
				onDone.run();
			}
			return;
		}
		Bitmap bgBmp, fontBmp;
		bgBmp = layoutCore.getBgBitmap();
		fontBmp = layoutCore.getFontBitmap();
		if (bgBmp == null || fontBmp == null) {
			if (onDone != null) {
				onDone.run();
			}
			return;
		}
		final ImageView bg = new ImageView(getActivity());
		final ImageView font = new ImageView(getActivity());
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		font.setScaleType(ImageView.ScaleType.FIT_XY);
		bg.setImageBitmap(bgBmp);
		font.setImageBitmap(fontBmp);
		// The background snapshot goes directly above bookView, and the text snapshot goes above
		// that, so the text is drawn over the background.
		int index = contentFrame.indexOfChild(bookView);
		contentFrame.addView(bg, index + 1, new FrameLayout.LayoutParams(-1, -1));
		// The text layer fills the width but keeps the bitmap's own height. FIT_XY stretches it
		// only sideways.
		contentFrame.addView(font, index + 2, new FrameLayout.LayoutParams(-1, fontBmp.getHeight()));
		// Posting waits until the overlays have been added to the layout. onDone then runs before
		// the fade starts, so whatever it changes is already hidden under the snapshot.
		font.post(new Runnable() {
			@Override
			public void run() {
				if (onDone != null) {
					onDone.run();
				}
				ValueAnimator a = ValueAnimator.ofFloat(0, 1);
				a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// The animated value runs from 0 to 1, so alpha runs from 1 to 0. At 0.4
						// both layers are at 0.6 opacity.
						bg.setAlpha(1 - ((Float) animation.getAnimatedValue()));
						font.setAlpha(1 - ((Float) animation.getAnimatedValue()));
					}
				});
				a.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The overlays are removed in a later handler message, after this end
						// callback has returned.
						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								BookSHUtil.removeFromParent(bg);
								BookSHUtil.removeFromParent(font);
							}
						});

					}
				});
				a.setDuration(250);
				a.start();
			}
		});

	}

	/**
	 * Only an item whose mType is 24 counts. A null book or a null book item gives false.
	 */
	private boolean isDrmBook() {
		return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
	}

	/**
	 * The offset is ignored. Every request toggles the menu.
	 */
	private final void onToggleRequested(int bottomViewOffset) {
		toggleReadMenu();
	}

	/**
	 * Each key is the list position. The item listener passes that position on to jumpToPosition,
	 * so changing the order changes what each row reports.
	 */
	private void showErrorReportDialog() {
		ArrayMap<Integer, String> hashMap = new ArrayMap<>();
		hashMap.put(0, APP.getString(R.string.book_error_font));
		hashMap.put(1, APP.getString(R.string.book_error_content));
		hashMap.put(2, APP.getString(R.string.book_error_chapSort));
		hashMap.put(3, APP.getString(R.string.book_error_ad));
		hashMap.put(4, APP.getString(R.string.book_error_contentTitle));
		hashMap.put(5, APP.getString(R.string.book_error_other));
		mListDialogHelper = new ListDialogHelper(getActivity(), hashMap);

		ReadMenu_ListDialogOnItemClickListener itemClickListener = new ReadMenu_ListDialogOnItemClickListener();
		ListDialogDismissListener dismissListener = new ListDialogDismissListener();

		mListDialogHelper.buildDialogSys(getActivity(), itemClickListener, dismissListener).show();
	}

	class ReadMenu_ListDialogOnItemClickListener implements
			OnZYItemClickListener {
		@Override
		public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
			getListDialogHelper(BookBrowserFragment.this).updateView(position);

			// The summary of the current highlight is preferred. Without a highlight, the content
			// comes from layoutCore.getHighlightContent(-1, 0).
			if(getHighLight(BookBrowserFragment.this) != null) {
				jumpToPosition(BookBrowserFragment.this, position, getHighLight(BookBrowserFragment.this).summary);
			} else {
				jumpToPosition(BookBrowserFragment.this, position, layoutCore.getHighlightContent(-1, 0));
			}
		}
	}

	class ListDialogDismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface d) {
			refreshCatalogView(BookBrowserFragment.this);
			BookBrowserFragment.this.hideNavigationBarIfNoWindow();
		}

	}

	public static RestMindUnlockDialog getUnlockDialog(BookBrowserFragment f) { return f.chapterLoader; }

	private RestMindUnlockDialog chapterLoader;

	public static boolean setAudioPlaying(BookBrowserFragment f, boolean v) { f.isAudioPlaying = v; return v; }

	private boolean isAudioPlaying;

	public static boolean setLoading(BookBrowserFragment f, boolean v) { f.isLoading = v; return v; }

	public static boolean getLoadingBook(BookBrowserFragment f) { return f.isLoadingBook; }

	private boolean isLoadingBook;

	private boolean hasDictEngine() {
		return dictPlugin != null && dictPlugin.getDictEngine() != null;
	}

	private final void stopAutoScroll() {
		if (layoutCore != null) {
			layoutCore.onStopAutoScroll();
		}
	}

	/**
	 * The dialog is built only after the parent phone lookup returns. It is skipped if the
	 * presenter's view has detached by then.
	 */
	private void showUnlockDialog(final int cancelUiIndex, final int unlockUiIndex) {
		mPresenter.fetchWithProgress(new ParentPhoneLoader.Callback() {
			@Override
			public void onResult(boolean success, @NonNull String phone) {
				if (!((BookBrowserPresenter) getPresenter(BookBrowserFragment.this)).isViewAttached()) return;
				chapterLoader = new RestMindUnlockDialog(getActivity());
				chapterLoader.setPasswordVerifier(new FamilyPasswordChecker());
				chapterLoader.setParentPhoneNumber(phone);
				chapterLoader.setShowResultToast(true);
				chapterLoader.setUnlockResultListener(new RestMindUnlockDialog.UnlockResultListener() {
					@Override
					public void onUnlocked() {
						// Menu index 0, 1, 2 stands for a rest reminder after 90, 60, 30 minutes
						int minutes = unlockUiIndex == 0 ? 90
								: (unlockUiIndex == 1 ? 60
								: (unlockUiIndex == 2 ? 30 : 0));
						// Any index other than 0, 1 or 2 sets the time to 0.
						ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(minutes);
						hideRestMindWindow(BookBrowserFragment.this);
						if (getReadMenuBar(BookBrowserFragment.this) != null) {
							getReadMenuBar(BookBrowserFragment.this).setSelectIndex(unlockUiIndex);
						}
						// Both outcomes clear the field, so getUnlockDialog returns null once the
						// dialog has finished.
						chapterLoader = null;
					}

					@Override
					public void onCancelled() {
						if (getReadMenuBar(BookBrowserFragment.this) != null) {
							// On cancel the menu goes back to the selection it had before the
							// unlock attempt.
							getReadMenuBar(BookBrowserFragment.this).setSelectIndex(cancelUiIndex);
						}
						chapterLoader = null;
					}
				});
				// The options shown depend on whether the phone lookup succeeded.
				chapterLoader.updateOptions(success);
				chapterLoader.hideDivider();
				chapterLoader.show();
			}
		});
	}

	public static RestMindUnlockDialog setUnlockDialog(BookBrowserFragment f, RestMindUnlockDialog v) { f.chapterLoader = v; return v; }

	public static int setCurrentPageIndex(BookBrowserFragment f, int v) { f.currentPageIndex = v; return v; }

	public static MotionEvent getLastMotionEvent(BookBrowserFragment f) { return f.lastMotionEvent; }

	public static boolean setLoadingBook(BookBrowserFragment f, boolean v) { f.isLoadingBook = v; return v; }

	/**
	 * When the current hour no longer matches the read recorder's hourKey, all four read and
	 * listen trackers are reset together. For example, at 14:05 with hourKey "13", everything
	 * resets. The calendar and all four trackers must already exist.
	 */
	private void refreshRestTimeWindows() {
		calendar.setTimeInMillis(DurationUtil.getCurrent());
		// The hour is compared as a string because hourKey holds a string.
		if (!StringUtil.isEqual(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), readDurationRecorder.hourKey)) {
			readDurationRecorder.reset();
			readDurationEvent.reset();
			listenDurationEvent.reset();
			listenDurationRecorder.reset();
		}
	}

	/**
	 * The core must be attached before the book is opened. A book that is already open only gets
	 * its touch and key handling set up.
	 */
	private final void openBookCore() {
		if (book != null) {
			book.setCore(layoutCore);
			if (!book.isBookOpened()) {
				book.openIfClosed();
			} else {
				initTouchHandling();
				initKeyListener();
			}
		}
	}

	public static void hideRestMindWindow(BookBrowserFragment f) {
		f.restoreScreenTimeout();
	}

	private void showQuickReadWindow() {
		final WindowReadQuick quick = new WindowReadQuick(getActivity().getApplicationContext());
		quick.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				// Only the close of this quick window leaves search highlighting.
				if (quick.getId() == windowId) {
					if (layoutCore != null) {
						layoutCore.exitSearchHighlight();
						scheduleRefreshPage();
					}
				}

			}
		});

		quick.setSearchRectListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null view is treated as a request to close the window.
				if (v == null) {
					quick.close();
					return;
				}
				int id = v.getId();
				if (R.id.search_quick == id) {
					quick.close();
					refreshIdeaDialog(BookBrowserFragment.this);
				} else if (R.id.search_next == id) {
					if (getSearcher(BookBrowserFragment.this) != null) {
						getSearcher(BookBrowserFragment.this).gotoNextPage();
					}

				} else if (R.id.search_prev == id) {
					if (getSearcher(BookBrowserFragment.this) != null) {
						getSearcher(BookBrowserFragment.this).gotoPrevPage();
					}
				}
			}
		});
		mControl.show(900000002, quick);
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
	}

	/**
	 * Returns the value before the decrement. With an index of 3 it returns 3 and leaves 2.
	 */
	public static int getAndDecrementPageIndex(BookBrowserFragment f) { return f.currentPageIndex--; }

	public static MotionEvent setLastMotionEvent(BookBrowserFragment f, MotionEvent v) { f.lastMotionEvent = v; return v; }

	public static void setupReadMenuBarOf(BookBrowserFragment f, ReadMenu_Bar bar) { f.setupReadMenuBar(bar); }

	private void updateIdeaEntranceVisibility(ReadMenu_Bar bar) {
		if (layoutCore == null)
			return;
		// INVISIBLE keeps the entrance's space in the bar when the page does not support ideas.
		bar.setIdeaEntranceVisibility(layoutCore.isCurtPageSupportWriteIdea() ? View.VISIBLE : View.INVISIBLE);
	}

	private void handleDrmErrorNeedBuy(DrmResultInfo docDrmResultInfo) {
		// A net type of -1 ends here with open failure code 10. The reader closes unless the book
		// is both a DRM book and an online book.
		if (Device.getNetType() == -1) {
			setOpenFail(10);
			if (!isDrmBook() || !isOnlineBook) {
				finish();
			}
			return;
		}
		// This is set before branching, so both paths count as fee loading.
		isChapFeeLoading = true;
		if (isDrmBook() ) {

			// The failing chapter is remembered before the order request is sent.
			currentChapterIndex = docDrmResultInfo.chapterId;
			APP.showProgressDialog(APP.getString(R.string.loading_order), new ReadOrderDispatcher.ProgressCancelListener() {
				@Override
				public void onCancel(Object dialogInterface) {
					super.onCancel(dialogInterface);
					// Cancelling the progress dialog closes the reader only for a book that is not
					// online.
					if (!isOnlineBook(BookBrowserFragment.this)) {
						finish();
					}
				}
			}, null);

			ReportCollector.getInstance().appendLog("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + docDrmResultInfo.bookId + ",chapter=" + docDrmResultInfo.chapterId);
			ReadOrderDispatcher.getInstance().requestChapFee(docDrmResultInfo.bookId, docDrmResultInfo.chapterId, null, false);
		} else {
			// Non-DRM books reopen through the epub book URL, with the fee marked as pending.
			feePending = true;
			if (book != null && book.getBookItem() != null) {
				String bookUrl = "iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
				bookOpener.handleUrl(getActivity(), book, bookUrl);
			}
		}
	}

	private final void notifyTtsStateChanged(JNIMessageStrs msgContent, int msgWhat, int msgArg) {
		// ttsController must be non-null here.
		ttsController.resumeFromMessage(msgContent, msgWhat, msgArg);
	}

	private void showReadSearchWindow() {
		// Without a searcher there is nothing to search, so no window is shown.
		if (searcher == null) {
			return;
		}
		final WindowReadSearch search = new WindowReadSearch(getActivity(), searcher);
		search.isImmersive = isImmersiveReading();
		search.mIsScreenPortrait = activity != null && APP.isScreenPortrait;
		search.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {

			}

			@Override
			public void onClosed(int windowId) {
				if (windowId == search.getId()) {
					// A failure while exiting the search is only logged, so the navigation bar is
					// still closed below.
					try {
						if (getSearcher(BookBrowserFragment.this) != null) {
							getSearcher(BookBrowserFragment.this).exit();
						}
						search.hideInput();
					} catch (Exception e) {
						LOG.e(e);
					}
				}
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
		mControl.show(800000000, search);
		// In immersive mode the content is padded by the navigation bar height. Otherwise it has
		// no padding.
		search.setContentPadding(search.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);

		search.loadSearchRecord();
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				search.hideInput();
				SystemBarUtil.closeNavigationBar(getActivity());
				if (getSearcher(BookBrowserFragment.this) != null) {
					getSearcher(BookBrowserFragment.this).exit();
				}
				// The search window is dismissed before the jump to the selected hit.
				getWindowControl(BookBrowserFragment.this).dissmiss(search.getId());
				SearchItem searchItem = (SearchItem) search.mSearchBaseAdapter.getItem(position);
				if (searchItem != null) {
					getSearcher(BookBrowserFragment.this).setSelectPosition(position);
					// Highlighting is turned on with the current keywords before the jump to the
					// hit's start position.
					layoutCore.enterSearchHighlight(getSearcher(BookBrowserFragment.this).getSearchKeywords());
					book.gotoPosition(searchItem.mSearchPositionS);
					updateMultiWindow(BookBrowserFragment.this);
				}
			}
		});
	}

	private boolean isOnlineBook;

	private String bookName;

	private Searcher searcher;

	private String bookPath;

	private Activity_BookBrowser_TXT activity;

	private OperationManager operateManager;

	private AbsWindow currentWindow;

	private AbsWindow noteWindow;

	private AbsWindow catalogWindow;

	private AbsWindow autoScrollWindow;

	private IdeaManager ideaManager;
	private boolean ideaShowing;

	private IdeaEditDialog ideaDialog;

	private BookOpener bookOpener;

	private boolean ideaBottomMode;

	private int currentIndex;

	private boolean isLocalBook;

	public static int getViewWidth(BookBrowserFragment f) { return f.viewWidth; }

	private boolean isDestroyed;

	private FrameLayout contentFrame;

	private CommonWindow commonWindow;

	public BookView bookView;

	public static AbsWindow setCurrentWindowRef(BookBrowserFragment f, AbsWindow v) { f.currentWindow = v; return v; }

	private LayoutInflater layoutInflater;

	public static boolean isBookViewReady(BookBrowserFragment f) { return f.isBookViewHelperReady(); }

	private boolean isLocked;

	private float lastScrollOffset;

	public static SystemBarTintManager getSystemBarTintManager(BookBrowserFragment f) { return f.systemBarTintManager; }

	private SystemBarTintManager systemBarTintManager;

	private void setupTouchListeners() {
		if (bookView != null) {
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false consumes nothing, so the view's own touch handling still
					// runs.
					return false;
				}
			};
			bookView.setOnTouchListener(touchListener);
			// This listener is stored here but not attached to any view.
			keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
				}
			};
		}
	}

	private void openVipPage(DrmResultInfo errorObject) {
		isLocked = true;
		if (isDrmBook()) {
			currentChapterIndex = errorObject.chapterId;
		}
		// The chapter field uses currentChapter, not the DRM chapter id. For example, bookKey
		// "abc" with chapter 5 gives {"bid":"abc","cid":"5"}, which is then URL-encoded into the
		// track parameter.
		String track = String.format("{\"bid\":\"%s\",\"cid\":\"%s\"}", bookKey, Integer.valueOf(currentChapter));
		String url = Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_VIP_K12), "pk=CLI_my_vip&pca=reading&track=" + URLEncoder.encode(track));
		WebEntrance.openUrl(getActivity(), url, false, false);
	}

	private String bookKey;

	private View.OnKeyListener keyListener;

	private void showVideoPlayer(final JNIMessageStrs msgContent, Rect rect) {
		// A pending dialog is dismissed first so it does not sit over the video.
		dismissPendingDialog();
		bookVideoPlayer = new BookVideoPlayer(getActivity(), book, contentFrame, rect);
		bookVideoPlayer.setVideoPlayListener(new ReadActionCallback() {
			@Override
			public void onVideoEnd() {
				// The player reference is cleared when the video ends, and the reading pendant
				// hidden below is shown again.
				setVideoPlayer(BookBrowserFragment.this, null);
				if (getOperateHelper(BookBrowserFragment.this) != null) {
					getOperateHelper(BookBrowserFragment.this).showReadingPendantView();
				}
			}

			@Override
			public void onVideoStart() {

			}

			@Override
			public void onCancel() {

			}
		});
		if (operateManager != null) {
			operateManager.hideReadingPendantView();
		}
		// str1 of the message is what gets played.
		bookVideoPlayer.play(msgContent.str1);
	}

	private void setBookInfo(String bookpath, String bookName, boolean isOnlineBook) {
		this.bookName = bookName;
		this.bookPath = bookpath;
		// Animation is on only when the path is null or empty.
		this.isAnimating = TextUtils.isEmpty(bookpath);
	}

	public static AbsWindow setAutoScrollWindow(BookBrowserFragment f, AbsWindow v) { f.autoScrollWindow = v; return v; }

	public static boolean setIdeaBottomMode(BookBrowserFragment f, boolean v) { f.ideaBottomMode = v; return v; }

	public static Time getTime(BookBrowserFragment f) { return f.time; }

	public static void refreshWindowsAfterLayout(BookBrowserFragment f) { f.exitReader(); }

	/**
	 * Nothing is reported when the book or its item is null.
	 */
	private void trackReadingClickEvent(String resType) {
		if (book != null && book.getBookItem() != null) {
			ArrayMap<String, String> properties = new ArrayMap<>();
			properties.put("page_type", "reading");
			properties.put("page_name", book.getBookItem().mName);
			properties.put("page_key", String.valueOf(book.getBookItem().mBookID));
			properties.put("cli_res_type", resType);
			BEvent.clickEvent(properties, true, null);
		}
	}
}
