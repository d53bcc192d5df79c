package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.cloud3.CloudBookKeys;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.task.DrmTokenTask;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.english.EnglishSearch;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookReadManager;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsManager;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.task.serial.SerialTaskNotifier;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.read.edu.R;
import com.torbedor.report.collector.ReportCollector;
import java.util.ArrayList;
import app.core.BaseBook;
import app.core.BookNotes;
import app.core.DeleteCallback;
import app.core.FeeStrings;
import app.core.GiftEventReporter;
import app.core.HighLightRecord;
import app.core.IdeaItem;
import app.core.PageRouter;
import app.core.ReadDurationEvent;
import app.core.StringUtil;
import app.core.SyncMessage;
import app.core.TaskCallback;
import app.core.VoteHelper;

public class BookBrowserFragment extends BaseFragment<BookPresenter> implements
		GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
	private BroadcastReceiver broadcastReceiver;
	
	private BookVideoPlayer bookPresenter;

	private OperateManager operateManager;

	private MagazinePanel bookShelfTask;

	private Activity_BookBrowser_TXT activity;
	public static boolean isDrmEnabled;
	private BookOpener bookOpener;

	public static boolean isDebugMode;

	/**
	 * -1 means no height has been measured yet.
	 */
	private int viewHeight = -1;

	public ConfigChanger configChanger;
	public ReadBook book;
	public LayoutCore layoutCore;
	private JNIDividePageCallback dividePageCallback;
	private boolean isReady;
	private AbsWindow catalogWindow;
	private boolean isBookOpen;
	private CountDownTimer countDownTimer;
	public boolean feeConfirmed;
	private ReadDurationEvent bookTopicHolder;
	private boolean isDestroyed;
	private boolean isLocked;
	private HighLighter highLighter;
	private int pageIndex;

	private boolean isNightMode;
	private boolean autoPageTurnFlag;

	private String bookId;
	private boolean hasResource;

	private View.OnKeyListener keyListener;
	private boolean dialogShown2;
	private long lastClickTime;

	private boolean chapterLoaded;
	private TtsManager ttsController;
	private BookHighLight highLight;

	private boolean fontDialogShown = false;

	private String bookIdValue = "";

	private boolean feePending = false;

	private boolean isChapFeeLoading = false;
	private int currentChapterIndex = -1;

	private RestMindUnlockDialog chapterLoader;

	private boolean drmFailed;

	private int pendingChapterIndex;

	private ArrayMap<String, String> extraParams = new ArrayMap<>();

	private IdeaEditDialog ideaDialog;
	private IdeaManager ideaManager;

	private int currentChapter = -1;

	private ReadDurationEvent chapterCache;
	private float lastScrollOffset;

	/**
	 * Starts the reader settings after 300 ms, with the system status bar restored first. The
	 * result returns under request code 17.
	 */
	private void openReaderSetting() {
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				restoreSystemStatusBar();
				Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
				intent.putExtra("setting_type", "default");
				startActivityForResult(intent, 17);
				Util.overridePendingTransition(getActivity(),
						R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}, 300);
	}

	/**
	 * Playback is stopped only while the video is visible. The reference is always dropped.
	 */
	private void dismissPendingDialog() {
		if (bookPresenter != null) {
			if (bookPresenter.isVideoVisible()) {
				bookPresenter.stopPlayback();
			}
		}
		bookPresenter = null;
	}

	/**
	 * Returns the value passed in so callers can chain the assignment.
	 */
	public static AbsWindow setCurrentWindow(BookBrowserFragment fragment, AbsWindow window) {
		fragment.catalogWindow = window;
		return window;
	}

	public static void refreshListView(BookBrowserFragment fragment, ListView listView, boolean show) {
        fragment.resizeIdeaDialog(listView, show);
	}

	public static String setPendingTag(BookBrowserFragment fragment, String tag) {
		fragment.bookId = tag;
		return tag;
	}

	public static WindowControl getReaderWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	/**
	 * The highlight refresh is posted to the handler and re-checks its fields there, because the
	 * reader may have been torn down by the time it runs.
	 */
	private void loadCloudBookMarks() {
		BookItem bookItem = book.getBookItem();
		CloudSyncManager.getInstance().restoreBook(layoutCore,
				bookItem.mID, new DeleteCallback() {
					@Override
					public void onResult(ArrayList result) {
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (getHighLighter(BookBrowserFragment.this) != null && book != null && layoutCore != null) {
									getHighLighter(BookBrowserFragment.this).setBookMarks(book.getBookMarkList());
									layoutCore.onRefreshPage(false);
								}
							}
						});
						// Only a non-empty result moves the page. Its first entry is cast to
						// BookNotes, then message 2006 is sent after DRM checking is cleared.
						int size = result == null ? 0 : result.size();
						if (layoutCore != null && book != null && size > 0) {
							BookNotes firstBook = (BookNotes) result.get(0);
							setPageTurner(BookBrowserFragment.this, firstBook);
							setDrmChecking(BookBrowserFragment.this, false);

							if(getHandler() != null) {
								getHandler().sendEmptyMessage(2006);
							}
						}
					}

					// Errors are ignored, so local bookmarks stay as they were.
					@Override
					public void onError(int code) {

					}
				});
	}

	/**
	 * Reports a finished chapter download to the core. It does nothing once exitReader has
	 * released the core.
	 */
	private void notifyChapterDownloaded(int chapterId, int e, boolean isFinish) {
		if (layoutCore == null) {
			return;
		}
		layoutCore.notifyDownLoadChapFinish(true);

	}

	/**
	 * Book types 3 and 4, and books without a cloud identifier, are skipped. A null list yields an
	 * empty key list. Each key joins the book id with the mark position.
	 */
	private void uploadBookMarks(ArrayList<BookMark> bookMarks) {
		if(book.getBookItem().mType == 3
				|| book.getBookItem().mType == 4) {
			return;
		}
		String bookId = CloudBookKeys.getBookIdentifier(book.getBookItem());
		if (StringUtil.isEmpty(bookId)) {
			return;
		}
		ArrayList<String> list = new ArrayList<>();
		int size = bookMarks == null ? 0 : bookMarks.size();
		for (int i = 0; i < size; i++) {
			BookMark bookMark = bookMarks.get(i);
			list.add(CloudBookKeys.concatTwo(bookId, bookMark.mPositon));
		}
		CloudSyncManager.getInstance().deleteNotesLocal(
				1,
				bookId, list);
	}


	public static void runOnReader(BookBrowserFragment fragment, Runnable runnable) {
		fragment.runAfterBackgroundFade(runnable);
	}

	public static void dispatchReadAction(BookBrowserFragment fragment, boolean flag, int first, int second, int third,
			String text, ListLoadListener listener) {
		fragment.addIdeaRecord(flag, first, second, third, text, listener);
	}

	public static ReadDurationEvent getSecondaryTtsTask(BookBrowserFragment fragment) {
		return fragment.bookTopicHolder;
	}

	public static void saveNoteContent(BookBrowserFragment fragment, String content, String tag, boolean isPublic) {
        fragment.setBookInfo(content, tag, isPublic);
	}

	private void clearSelectedHighLight() {
		highLight = null;
		exitHighlightMode(true);
	}

	/**
	 * Blocked in multi-window mode and for fine books. Otherwise the current orientation is
	 * recorded in the config before switching to landscape.
	 */
	private void lockScreenOrientation() {
		if (APP.isInMultiWindowMode) {
			APP.showToast(R.string.tip_read_screendir_limit_m);
			return;
		}

		if (!book.isFineBook()) {
			configChanger.screenDirectionTo(activity.getRequestedOrientation());
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			APP.showToast(R.string.tip_read_screendir_limit);
		}
	}
	
	/**
	 * Without a book the bundle stays empty. The page opens only while an activity is attached,
	 * with request code 8455.
	 */
	private void openSendGiftPage() {
		Bundle bundle = new Bundle();
		if (book != null && book.getBookItem() != null) {
			if (book != null && book.getBookItem() != null) {
				bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
				bundle.putInt("chapterId", book.getCurrChapIndex());
				bundle.putInt("fromType", 2);
				bundle.putString("name", book.getBookItem().mName);
			}

			GiftEventReporter.reportGiftClick(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);

		}
		if (getActivity() != null)
		PageRouter.openUrlCore(true,
				getActivity(),
				PageRouter.pluginUrl("pluginwebdiff_k12bookstore2") + "/SendGiftFragment"
				, bundle
				, 8455, true);
	}

	/**
	 * Runs only for a DRM book with a pending order task. The pending task is reset before the
	 * async start, so a second call does not start it again.
	 */
	private void startSerialOrderTask(final boolean forceRetry, final int chapter) {
		boolean isOpenDrmFlow = isDrmBook() &&
				ReadOrderDispatcher.getInstance().hasPendingTask();
		if (isOpenDrmFlow) {
			feeConfirmed = true;
			ReadOrderDispatcher.getInstance().resetPendingTask();
			APP.showProgressDialog(getActivity(), FeeStrings.PROGRESS_MESSAGE,
					new ReadOrderDispatcher.ProgressCancelListener());
			SerializedEpubTaskManager.getInstance().postStartFrontTask(
					new TaskCallback() {
						@Override
						public void onResult(SerialTaskNotifier task, boolean isOrdered, Object unused) {
							APP.hideProgressDialog();
							// The progress dialog is hidden on every result. An ordered local book
							// ends page division, and an ordered online book either jumps to the
							// requested chapter (forceRetry) or reloads the fee page.
							if (isOrdered) {
								if (!isOnlineBook(BookBrowserFragment.this)) {
									notifyDividePageEnd(BookBrowserFragment.this);
								} else {

									if (forceRetry && book != null && book.getBookItem() != null) {
										ReportCollector.getInstance().clearLogBuffer();
										ReportCollector.getInstance().appendLog("chapFee,"
												+ "tryStartSerializedEpubOrderTask,bookId="
												+ book.getBookItem().mBookID + ",chapter=" + chapter);
										applyPagePosition(BookBrowserFragment.this, book.getBookItem().mBookID,
												chapter, true);
									} else {
										setPendingTag(BookBrowserFragment.this, "tryStartSerializedEpubOrderTask");
										updateBookPosition(BookBrowserFragment.this,
												readBookId(BookBrowserFragment.this), chapter, false);

										reloadFeeHtmlPage(-1);

									}
								}
                            } else {
                                // A failed order stops auto scroll and tells the core the chapter
                                // download did not finish.
                                if (layoutCore != null) {
                                    layoutCore.onStopAutoScroll();
                                    layoutCore.notifyDownLoadChapFinish(false);
                                }
                            }
						}
					});
		}
	}

	public static WindowControl getBrowserWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static IdeaListAdapter obtainListItemInfo(BookBrowserFragment fragment, ListView listView, boolean show) {
		return fragment.getFooterAdapter(listView, show);
	}

	public static WindowControl getFragmentWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static void submitNote(BookBrowserFragment fragment, String content, String tag, boolean isPublic) {
        fragment.addIdeaNote(content, tag, isPublic);
	}

	private void exitReader() {
		SensorDataUtil.INSTANCE.readerClickReadContent(
				getBookId(),
				getBookName(),
				getBookTypeForBi(),
				getCid(),
				getCidName(),
				fontDialogShown ? "2" : "1",
				getProgress()
		);

		fontDialogShown = false;
		APP.clearBookStatus();
		// Any exception in this teardown is logged and swallowed, and the steps after it are
		// skipped. The vote report, book cleanup and finish() below still always run.
		try {
			feeConfirmed = false;
			isDestroyed = false;
			if (book != null) {
				book.onTouchDown(0, 0);
				if (layoutCore != null) {
					layoutCore.cancelOpen();
				}
				if (book instanceof BaseBook) {
					BaseBook baseBook = (BaseBook) book;
					baseBook.cancelLoading();
					baseBook.release();
				}
			}
			if (highLighter != null) {
				highLighter.recycle();
				highLighter = null;
			}

			EnglishSearch.release();

			setupTouchListeners();

			if (getHandler() != null) {
				// Drop every queued message and runnable first, so nothing posted earlier (such as
				// the bookmark refresh in loadCloudBookMarks) runs while the book is being
				// released.
				getHandler().removeCallbacksAndMessages(null);
			}
			// Detach the core from the field before handing it over for release.
			LayoutCore layoutRef = layoutCore;
			layoutCore = null;
			EnglishSearch.closeCoreDeferred(layoutRef);

			// A result of 4 is set only when the reader neither became ready nor opened the book.
			if (!isReady && !isBookOpen) {
				setResult(4);
                isReady = false;
			}
			BookItem bookItem = book.getBookItem();
			CloudSyncManager.getInstance().backupBook(bookItem.mID,
					DeviceInfor.mBrand + DeviceInfor.mModelNumber);
			PackDownloadManager.getInstance().cancelPack(bookItem.mFile);
			if (bookShelfTask != null) {
				bookShelfTask.cancelLoad();
			}
			if (APP.mBookShelfHandler != null) {
				SyncMessage msg = new SyncMessage();
				msg.resourceType = bookItem.mResourceType;
				msg.file = bookItem.mFile;
				msg.coverPath = bookItem.mCoverPath;
				msg.type = bookItem.mType;
				msg.name = bookItem.mName;
				msg.bookId = bookItem.mBookID;
				msg.isFolder = DBAdapter.isFolderTypeBookShelf(bookItem.mClass);
				Message message = Message.obtain();
				message.what = 1111115;
				message.obj = msg;
				APP.mBookShelfHandler.sendMessage(message);
			}
			if (operateManager != null) {
				operateManager.clearPendantData();
			}
        } catch (Exception e) {
			LOG.I("LOG", "===iReader Browser exitReader sava book===");
		}

		VoteHelper.reportFailedVotes();
		SerializedEpubHelper.cleanupBook(getBookID());
		DrmTokenTask.clearLockMap();

		getActivity().finish();
		Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
	}

	/**
	 * Returns true when a confirm dialog was shown, meaning the caller should not exit yet. With
	 * no book item, the key falls back to this fragment's hash code and the book id to "0".
	 */
	private boolean checkCacheBeforeExit() {
		BookItem bookItem = (book == null ? null : book.getBookItem());
		final String cacheKey;
		String bookId;
		if (bookItem == null) {
			cacheKey = String.valueOf(hashCode());
			bookId = "0";
		} else {
			cacheKey = bookItem.mFile;
			bookId = "" + bookItem.mBookID;
		}
		final String taskKey = SerializedEpubHelper.chapPackTask1Key(bookId);
		boolean hasActiveTask = isDrmBook() ?
				SerializedEpubTaskManager.getInstance().hasTask(taskKey) :
				PackDownloadManager.getInstance().isPending(cacheKey);
		if (hasActiveTask) {
			APP.showDialog(
					getString(R.string.exit_reading),
					APP.getString(R.string.chap_download_cache_tip),
					R.array.chap_cache_download,
					new IDefaultFooterListener() {
						@Override
						public void onEvent(int type, Object extra) {
							// Type 1 leaves everything as is. Type 12 cancels the pending chapter
							// download, chosen by canShowTts, then refreshes the windows.
							if (type == 1) {
								return;
							}
							if (type == 12) {
								if (canShowTts(BookBrowserFragment.this)) {
									SerializedEpubTaskManager.getInstance().cancelTask(taskKey);
								} else {
									PackDownloadManager.getInstance().cancelPack(cacheKey);
								}
								refreshWindowsAfterLayout(BookBrowserFragment.this);
							}
						}
					}, null);
			return true;
		}
		return false;
	}

	private void refreshPage(boolean isEpub) {
		refreshPageWithOptions(isEpub, false);
	}

	private void refreshPageWithOptions(boolean isEpub, boolean isDoubleColumn) {
		// The core is given one less than currentChapter, e.g. 5 becomes 4. While currentChapter
		// is still -1 this passes -2.
		EnglishSearch.reloadChapter(this, layoutCore, currentChapter - 1, isEpub, isDoubleColumn);

	}

	private void refreshPageWithCallback(boolean isEpub, boolean isDoubleColumn, Runnable runnable) {
		EnglishSearch.reloadChapterAsync(this, layoutCore, currentChapter - 1, isEpub, isDoubleColumn, runnable);
	}


	/**
	 * unregisterReceiver throws when the receiver is not registered. The field is cleared in every
	 * case.
	 */
	private void unregisterNetworkReceiver() {
		try {
			getActivity().unregisterReceiver(broadcastReceiver);
		} catch (Throwable e) {
			LOG.e(e);
		} finally {
			broadcastReceiver = null;
		}
	}

	public static WindowControl getMainWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static TtsManager getTtsController(BookBrowserFragment fragment) {
		return fragment.ttsController;
	}

	public static WindowControl getPopWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static WindowControl getDialogWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private void putBookInfoToBundle(Bundle bundle) {
		if (book != null && book.getBookItem() != null) {
			IdeaEditDialog.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
		}

	}

	private void showIdeaDialog(final ArrayList<IdeaItem> ideaItemList, final boolean isTts,
			final String summary, int currentChapterIndex, final int groupId) {
		final int ideaGroupId;
		final boolean hasRemark = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
		final String mergedRemark;
		final String ideaRemark;
		final boolean noSpecialFlag;
		// TTS path: group 1 takes the group of an existing highlight keyed by the chapter index,
		// else the first idea item's group, else -1. Group -3 uses the chapter index itself as the
		// group.
		if (isTts) {
			if (groupId == 1) {
				BookHighLight existingNote = DBAdapter.getInstance().queryHighLightByKeyID(currentChapterIndex);
				if (existingNote != null) {
					ideaGroupId = (int) existingNote.getGroupId();
				} else if (ideaItemList != null && ideaItemList.size() > 0) {
					ideaGroupId = (int) ideaItemList.get(0).getGroupId();
				} else {
					ideaGroupId = -1;
				}
			} else if (groupId == -3) {
				ideaGroupId = currentChapterIndex;
			} else {
				ideaGroupId = -1;
			}

			layoutCore.highlightParagraph(ideaGroupId);
			mergedRemark = layoutCore.getHighlightContent(-1, 0);
			// The core's paragraph chapter index plus one, e.g. 3 becomes 4. This is the same
			// offset that refreshPageWithOptions subtracts.
			ideaRemark = ideaManager.getMergerRemark(layoutCore.getHighlightParagraphChapterIndex() + 1, ideaGroupId);

			noSpecialFlag = TextUtils.isEmpty(ideaRemark);
		} else {
			mergedRemark = layoutCore.getPageContent();
			ideaRemark = "";
			noSpecialFlag = true;
			ideaGroupId = -1;
		}

		Bundle args = IdeaEditDialog.createArgs(
				mergedRemark,
				summary,
				ideaRemark,
				hasRemark,
				book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);

		putBookInfoToBundle(args);

		ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.IdeaDoneListener() {

			@Override
			public void onDone(final String content, String tag, final boolean isPublic) {
				// The note content is always saved first. Without TTS, empty content ends here;
				// otherwise the note is submitted.
				saveNoteContent(BookBrowserFragment.this, content, tag, isPublic);

				if (!isTts) {

					if (TextUtils.isEmpty(content)) {
						return;
					}

					submitNote(BookBrowserFragment.this, content, tag, isPublic);

					return;
				}

				// The highlight colour comes from preferences, with -36352 as the default.
				int colorType = SPHelper.getInstance().getInt("HighlightColor", -36352);


				long id;
				boolean isNoteWithoutLink = false;
				if (book instanceof BookReadManager) {
					// The paragraph is highlighted again before createHighlight so the new record
					// covers the same group as the dialog.
					layoutCore.highlightParagraph(ideaGroupId);
					setHighLight(BookBrowserFragment.this,
							((BookReadManager) book).createHighlight(null, colorType, false));
					if (getHighLight(BookBrowserFragment.this) != null) {
						isNoteWithoutLink = getHighLight(BookBrowserFragment.this).hasRemark;
					}
					id = setBookId(BookBrowserFragment.this, getHighLight(BookBrowserFragment.this).id);
					// When no id is returned, look up an existing record by "<bookId>_" followed
					// by the start and end highlight positions, with nothing between them.
					if (id == -1) {
						String uniqueId = book.getBookItem().mBookID + "_" + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false);
						HighLightRecord highLight = DBAdapter.getInstance().queryHighLightByUnique(book.getBookItem().mBookID, uniqueId);
						if (highLight != null) {
							id = getHighLight(BookBrowserFragment.this).id = highLight.id;
							if (getHighLight(BookBrowserFragment.this) != null) {
								getHighLight(BookBrowserFragment.this).remark = highLight.remark;
							}
							DBAdapter.getInstance().updateHighLight(getHighLight(BookBrowserFragment.this));
						}
					}
				} else {
					id = setBookId(BookBrowserFragment.this,
							book.getChapterOffset(content, colorType));
				}

				setFragmentNightMode(BookBrowserFragment.this, true);
				if (id != -1) {
					setHighLight(BookBrowserFragment.this,
							DBAdapter.getInstance().queryHighLightByKeyID(id));
					// Gives the re-read highlight a non-empty remark when the created one had
					// hasRemark set.
					if (isNoteWithoutLink) {
						if (getHighLight(BookBrowserFragment.this) != null ) {
							getHighLight(BookBrowserFragment.this).remark = "remark";
						}
					}
					applyDisplayOptions(BookBrowserFragment.this, content, isPublic, tag, hasRemark, noSpecialFlag);
				}

			}
		}, args);
		ideaDialog.show();
		// The dialog is shown before window 900000002 is dismissed.
		mControl.dissmiss(900000002);
		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("page_type", "reading");
		params.put("page_name", "书籍阅读页");
		params.put("page_key", String.valueOf(book.getBookItem().mBookID));
		params.put("cli_res_type", "take_note");
		params.put("cli_res_name", "写想法");
		params.put("block_type", "window");
		params.put("block_name", "想法弹窗");
		BEvent.clickEvent(params, true, null);
	}

	public static Runnable getPendingRunnable(BookBrowserFragment fragment) {
		return fragment.openLocalImageRunnable;
	}

	public static void handleListViewClick(BookBrowserFragment fragment, ListView listView, View view) {
		fragment.showFooterLoading(listView, view);
	}

	public static void onChapterSelected(BookBrowserFragment fragment, int chapIndex) {
		fragment.showTtsWindow(chapIndex);
	}

	public static WindowControl getOverlayWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

}
