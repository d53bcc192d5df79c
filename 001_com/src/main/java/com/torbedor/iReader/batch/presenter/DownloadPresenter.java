/*
 * Drives the download screen, which has two lists, finished and in progress, for either cartoons
 * or voice content depending on reqType. onCreate reads reqType and title from the arguments or
 * from the query of a "url" argument, then builds a matching pair of downloaded and downloading
 * models. Both models report back through listener fields, which pass results to the fragment only
 * while it is attached. Lifecycle calls are forwarded to the downloading model, onResume reloads
 * both lists, and saved state restores the downloaded list. Cartoon download events arrive as
 * messages, update CartoonDownloadManager, and are throttled before the affected row and the
 * running-task flag are refreshed on the UI thread.
 */
package com.torbedor.iReader.batch.presenter;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.batch.adapter.DownloadListPage;
import com.torbedor.iReader.batch.model.CartoonDownloadedModel;
import com.torbedor.iReader.batch.model.CartoonDownloadingModel;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadedModel;
import com.torbedor.iReader.batch.model.DownloadingModel;
import com.torbedor.iReader.batch.model.VoiceDownloadedModel;
import com.torbedor.iReader.batch.model.VoiceDownloadingModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.BatchDownloadTask;
import app.core.CartoonDownloadEvent;
import app.core.CartoonDownloadTracker;
import app.core.StringUtil;

public class DownloadPresenter<T extends DownloadData> extends FragmentPresenter<DownloadFragment> {

	public static final String TAG = DownloadPresenter.class.getSimpleName();

	private int reqType;
	private String title;

	/**
	 * Time of the last row refresh triggered by a download event; starting at 0 lets the first
	 * event through.
	 */
	private long lastRefreshTime = 0;

	/**
	 * Holds the most recent batch task so the progress dialog's cancel action can reach it.
	 */
	private BatchDownloadTask downloadTask;

	private DownloadedModel downloadedModel;
	private DownloadingModel downloadingModel;

	/**
	 * Saved in onSaveInstanceState; it is only updated when a non-empty downloaded list loads.
	 */
	private String storageSpace;

	private boolean transAnimating;
	private DownloadedModel.IDownloadListener downloadedListener = new DownloadedModel.IDownloadListener<T>() {
		@Override
		public void onLoadBookList(List<T> bookList, String storageSpace) {
			if (!isViewAttached()) {
				return;
			}
			// An empty result leaves the previous storageSpace in place.
			if (!bookList.isEmpty()) {
				DownloadPresenter.this.storageSpace = storageSpace;
				getView().showDownloadedList(bookList, storageSpace);
			} else {
				getView().showDownloadedEmpty();
			}
		}

		@Override
		public void deleteSuccessful() {
			if (!isViewAttached()) {
				return;
			}
			// Reloads before hiding the progress so the deleted books leave the list.
			downloadedModel.loadBookList();
			getView().showDeleteProgress(false);
		}

		@Override
		public void deleteFailed() {
			if (!isViewAttached()) {
				return;
			}
			getView().showDeleteProgress(false);
		}

		@Override
		public void onLoadBookListFailed(Exception e) {
			if (!isViewAttached()) {
				return;
			}
			LOG.D(TAG, "onLoadBookListFailed " + e.getMessage());
		}
	};
	private DownloadingModel.IDownloadingListener downloadingListener = new DownloadingModel.IDownloadingListener<T>() {

		@Override
		public void onLoadDownloadingList(List<T> bookList, int ingListCount) {
			if (!isViewAttached()) {
				return;
			}
			LOG.D(TAG, "onLoadDownloadingList " + bookList.size());
			if (!bookList.isEmpty()) {
				getView().showDownloadingList(bookList);
			} else {
				getView().showDownloadingEmpty();
			}
			// After every load, the fragment's running-task flag is synced with the model.
			getView().setNoRunningTasks(downloadingModel.isNoRunningTasks());
		}

		@Override
		public void onAllFilesDeleted() {
			showEmptyState();
		}

		@Override
		public void updateItem(int bookId, int chapterId, int downloadStatus) {
			refreshItem(bookId, chapterId, downloadStatus);
		}

		@Override
		public void onLoadIngListFailed() {
			if (!isViewAttached()) {
				return;
			}
			LOG.D(TAG, "onLoadIngListFailed ");
		}
	};


	private void showEmptyState() {
		if (!isViewAttached()) {
			return;
		}
		getView().showDownloadingEmpty();
	}

	/**
	 * chapterId goes into the type slot of updateItemStatus and isCartoon is false, so an item
	 * with status 4 reloads through the voice downloaded model.
	 */
	private void refreshItem(int bookId, int chapterId, int downloadStatus) {
		updateItemStatus(String.valueOf(bookId), chapterId, downloadStatus, false);
	}

	/**
	 * Runs on the UI thread and checks attachment again inside the Runnable, since the view may
	 * detach before it runs. The row is updated first, then the running-task flag. Statuses -2 and
	 * 3 always clear it, 1 clears it only for cartoons, and -1, 0, 2 and 4 set it only when the
	 * model reports no running tasks. isCartoon decides which downloaded-model subclass the casts
	 * assume, so it must match the models built in onCreate.
	 */
	private void updateItemStatus(final String id, final int type, final int status, final boolean isCartoon) {
		if (!isViewAttached()) {
			return;
		}
		getView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isViewAttached()) {
					return;
				}
				getView().updateDownloadingItem(id, type, status, 0);
				switch (status) {
					case -2:
					case 3:
						getView().setNoRunningTasks(false);
						break;
					case 1:
						if (isCartoon) {
							getView().setNoRunningTasks(false);
						}
						break;
					case -1:
					case 0:
					case 2:
						if (downloadingModel.isNoRunningTasks()) {
							getView().setNoRunningTasks(true);
						}
						break;
					case 4:
						if (downloadingModel.isNoRunningTasks()) {
							getView().setNoRunningTasks(true);
						}
						// When no unfinished task remains, the downloading list shows as empty,
						// and the cartoon model also writes the empty task list to its file.
						if (downloadingModel.getNoneFinishTaskCount() == 0) {
							getView().showDownloadingEmpty();
							if (downloadingModel instanceof CartoonDownloadingModel) {
								((CartoonDownloadingModel) downloadingModel).saveEmptyTaskListToFile();
							}
						}
						// Reloads the downloaded list for just this id; the cartoon path updates
						// the item's timestamp first.
						if (isCartoon) {
							((CartoonDownloadedModel) downloadedModel).updateTimeStamp(id);
							((CartoonDownloadedModel) downloadedModel).loadBookList(id, type);
						} else {
							((VoiceDownloadedModel) downloadedModel).loadBookList(id, type, reqType);
						}
						break;
				}
			}
		});
	}

	/**
	 * Called from onResume so each return to the screen shows fresh data in both lists.
	 */
	private void reloadLists() {
		downloadedModel.loadBookList();
		downloadingModel.loadDownloadingList();
	}

	private void handleTaskChange(CartoonDownloadEvent event) {
		if (event == null || event.task == null) {
			return;
		}
		// Only status 1 events are limited. After a refresh at t=0, a status 1 event at t=400 ms
		// is dropped and one at t=1200 ms passes. Any other status always passes and restarts the
		// interval.
		if (System.currentTimeMillis() - lastRefreshTime < REFRESH_INTERVAL_MS && event.task.status == 1) {
			return; //节流阀
		}
		lastRefreshTime = System.currentTimeMillis();
		updateItemStatus(event.cartoonId, event.chapterId, event.task.status, true);
	}


	public DownloadPresenter(DownloadFragment downloadFragment) {
		super(downloadFragment);
	}

	/**
	 * Minimum gap in milliseconds between status 1 refreshes in handleTaskChange.
	 */
	private static final int REFRESH_INTERVAL_MS = 1000;

	public void pauseAllTasks() {
		downloadingModel.onPauseAllTasks();
	}

	public void startAllTasks() {
		downloadingModel.onStartAllTasks();
	}

	public void setProgress(int progress) {
		if (!isViewAttached()) {
			return;
		}
		getView().setProgress(progress);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = false;
		switch (msg.what) {
			case 201:
				if (isViewAttached() && getView() != null) {
					getView().showDeleteProgress(false);
				}
				// The cancel handler cancels whatever downloadTask holds at the moment it fires.
				APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
					@Override
					public void onCancel(Object msg) {
						if (downloadTask != null) {
							downloadTask.cancel();
						}
					}
				}, null);
				Bundle bundle = (Bundle) msg.obj;
				// The bundle carries the chapter list under "list" and the id under "cartoonId";
				// the new task replaces the previous reference.
				ArrayList chapterList = (ArrayList) bundle.getSerializable("list");
				String artId = bundle.getString("cartoonId");
				downloadTask = new BatchDownloadTask(artId, chapterList);
				downloadTask.start();
				processed = true;
				break;
			case 202:
				if (isViewAttached() && getView() != null) {
					getView().showDeleteProgress(false);
				}
				if (downloadedModel != null) {
					downloadedModel.loadBookList();
				}
				processed = true;
				break;
			case 204:
				// msg.obj is cast to the String task id, and arg1 is passed to pauseTask
				// unchanged.
				CartoonDownloadManager.getInstance().pauseTask((String) msg.obj, msg.arg1);
				processed = true;
				break;
			case 910026:
				// Acts only while the cartoon model is active; the message is consumed either way.
				if (downloadingModel instanceof CartoonDownloadingModel) {
					if (isViewAttached()) {
						getView().setNoRunningTasks(downloadingModel.isNoRunningTasks());
					}
					// Unfinished tasks are restarted through runWithWifiWarning only when
					// wifiConfirmed is false, at least one unfinished task exists, and the network
					// type is neither -1 nor 3.
					if (!CartoonDownloadManager.wifiConfirmed) {
						if (CartoonDownloadManager.getInstance().getNoneFinishTaskers().size() > 0) {
							int type = Device.getNetType();
							// -1: no network, 3: wifi
							if (type != -1 && type != 3) {
								CartoonDownloadManager.getInstance().runWithWifiWarning(new Runnable() {
									@Override
									public void run() {
										CartoonDownloadManager.getInstance().startAllChecked();
									}
								});
							}
						}
					}
				}
				processed = true;
				break;
			// Each event message goes through the same throttled row refresh. 910003 first updates
			// the manager's task, 910004 first queues it, and 910005 to 910007 only refresh.
			case 910003:
				CartoonDownloadEvent ev = (CartoonDownloadEvent) msg.obj;
				CartoonDownloadManager.getInstance().updateTaskFromMessage(ev);
				handleTaskChange(ev);
				processed = true;
				break;
			case 910005:
			case 910006:
			case 910007:
				ev = (CartoonDownloadEvent) msg.obj;
				handleTaskChange(ev);
				processed = true;
				break;
			case 910004:
				ev = (CartoonDownloadEvent) msg.obj;
				CartoonDownloadManager.getInstance().queueTaskFromMessage(ev);
				handleTaskChange(ev);
				processed = true;
				break;
		}
		if (!processed) {
			processed = super.handleMessage(msg);
		}
		return processed;
	}

	public void setBatchMode(boolean isBatch) {
		if (!isViewAttached()) {
			return;
		}
		getView().setBatchMode(isBatch);
	}

	public DownloadListPage getDownloadingTab() {
		return getView().getDownloadingTab();
	}

	public int getReqType() {
		return reqType;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs only when the screen is recreated: the saved list shows at once, then a fresh load
		// replaces it.
		if (savedInstanceState != null) {
			storageSpace = savedInstanceState.getString("storagespace");
			List<T> downloadedList = downloadedModel.restoreData(savedInstanceState);
			if (downloadedList != null && !downloadedList.isEmpty()) {
				getView().showDownloadedList(downloadedList, storageSpace);
			} else {
				getView().showDownloadedEmpty();
			}
			downloadedModel.loadBookList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getView() != null && getView().getArguments() != null) {
			// A default of 0 marks reqType as unset, so the URL query can supply it.
			reqType = getView().getArguments().getInt("reqType", 0);
			title = getView().getArguments().getString("title");
			//获取url中是否有reqtype详细类型
			String url = getView().getArguments().getString("url");
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				if (TextUtils.isEmpty(title)) {
					title = uri.getQueryParameter("name");
				}
				if (reqType == 0) {
					String reqTypeStr = uri.getQueryParameter("reqType");
					if (!StringUtil.isEmpty(reqTypeStr)) {
						reqType = Integer.parseInt(reqTypeStr);
					}
				}
			}
		}

		// reqType 28 builds the cartoon pair and any other value the voice pair; every other
		// method assumes both models exist.
		if (28 == reqType) {
			downloadedModel = new CartoonDownloadedModel(downloadedListener);
			downloadingModel = new CartoonDownloadingModel(downloadingListener);
		} else {
			downloadedModel = new VoiceDownloadedModel(downloadedListener);
			downloadingModel = new VoiceDownloadingModel(downloadingListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloadingModel.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		downloadingModel.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		downloadingModel.onResume();

		// Resumes the model before reloading both lists.
		reloadLists();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with onActivityCreated, where the model's saved list and the "storagespace" value
		// are read back.
		downloadedModel.onSaveInstanceState(outState);
		outState.putString("storagespace", storageSpace);
	}

	/**
	 * Clears running tasks, then checks the manager that matches the model. A null or empty
	 * unfinished list counts as empty and shows the empty downloading state.
	 */
	public void checkAllTasksFinished() {
		downloadingModel.clearAllRunningTasks();
		if (downloadingModel instanceof VoiceDownloadingModel) {
			if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
				showEmptyState();
			}
		} else if (downloadingModel instanceof CartoonDownloadingModel) {
			if (CartoonDownloadManager.getInstance().getNoneFinishTaskers() == null
					|| CartoonDownloadManager.getInstance().getNoneFinishTaskers().isEmpty()) {
				showEmptyState();
			}
		}
	}

	public void setTransAnimating(boolean transAnimating) {
		this.transAnimating = transAnimating;
	}

	public void confirmDeleteItem(final DownloadData data) {
		if (data == null) {
			return;
		}
		if (!isViewAttached()) {
			return;
		}
		// Button code 11 shows the delete progress and deletes; 12 and any other code do nothing.
		// downloadedListener hides the progress when the delete ends.
		APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items),
				R.array.alert_btn_delete,
				new IDefaultFooterListener() {
					@Override
					public void onEvent(int which, Object msg) {
						switch (which) {
							case 11:
								getView().showDeleteProgress(true);
								downloadedModel.deleteBook(data);
								break;
							case 12:
								break;
						}
					}
				}, null);
	}

	public void confirmDeleteItems(final List<DownloadData> list) {
		if (list == null) {
			return;
		}
		if (!isViewAttached()) {
			return;
		}
		// Only items with checked status 1 are deleted; when none are checked, no dialog appears.
		final List<DownloadData> selected = new ArrayList<DownloadData>();
		for (DownloadData i : list) {
			if (i.getCheckedStatus() == 1) {
				selected.add(i);
			}
		}
		if (selected.isEmpty()) {
			return;
		}
		APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items),
				R.array.alert_btn_delete,
				new IDefaultFooterListener() {
					@Override
					public void onEvent(int which, Object msg) {
						switch (which) {
							case 11:
								getView().showDeleteProgress(true);
								downloadedModel.deleteBookList(selected);
								break;
							case 12:
								break;
						}
					}
				}, null);
	}

	public void openDetail(String bookId, String title, int reqType, boolean isCartoon) {
		if (!isCartoon) {
			// The album click is reported only for non-cartoon items.
			CartoonDownloadTracker.reportMyDownloadAlbumClick(reqType, bookId, title);
		}
		// These argument keys are the ones DownloadDetailPresenter.onCreate reads back.
		DownloadDetailFragment fragment = new DownloadDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", bookId);
		bundle.putInt("reqType", reqType);
		bundle.putString("title", title);
		fragment.setArguments(bundle);
		if (!isViewAttached()) {
			return;
		}
		// Opening is skipped while a transition animation runs.
		if (!transAnimating) {
			getView().getCoverFragmentManager().startFragment(fragment);
		}
	}

	/**
	 * Uses the same empty-state check as checkAllTasksFinished, after the model clears the given
	 * item.
	 */
	public void clearDownload(DownloadData downloadData) {
		downloadingModel.onClearDownload(downloadData);
		if (downloadingModel instanceof VoiceDownloadingModel) {
			if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
				showEmptyState();
			}
		} else if (downloadingModel instanceof CartoonDownloadingModel) {
			if (CartoonDownloadManager.getInstance().getNoneFinishTaskers() == null
					|| CartoonDownloadManager.getInstance().getNoneFinishTaskers().isEmpty()) {
				showEmptyState();
			}
		}
	}

	public void handleDownloadStatus(DownloadData data) {
		if (data == null) {
			return;
		}
		// Statuses -1, 0 and 2 restart the download, -2, 1 and 3 stop it, and 8 loads the fee; any
		// other status is ignored.
		switch (data.downloadStatus) {
			case -1:
			case 0:
			case 2:
				downloadingModel.restartDownload(data);
				break;
			case -2:
			case 1:
			case 3:
				downloadingModel.stopDownload(data);
				break;
			case 8:
				downloadingModel.loadFee(data);
				break;
		}
	}
}
