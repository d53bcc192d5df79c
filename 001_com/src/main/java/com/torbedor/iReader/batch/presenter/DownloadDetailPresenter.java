/*
 * Drives the chapter list screen for one downloaded book. It reads the book id, title and reqType
 * from the fragment arguments, falling back to the query of a "url" argument, then picks a cartoon
 * or voice detail model and asks it to load chapters. The model reports back through
 * detailListener, which passes chapters, the empty state, errors and delete results to the
 * fragment. Deletes, refresh callbacks and download-event messages all end by reloading the same
 * list with bookId and reqType. onCreate must run first, because it builds the detailModel that
 * every later call uses; onDestroy recycles it.
 */
package com.torbedor.iReader.batch.presenter;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.batch.model.CartoonDetailModel;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDetailModel;
import com.torbedor.iReader.batch.model.VoiceDetailModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.List;

import app.core.CartoonDownloadEvent;
import app.core.CartoonDownloadTracker;
import app.core.ChapterDownloadItem;
import app.core.StringUtil;

public class DownloadDetailPresenter extends FragmentPresenter<DownloadDetailFragment> {

	public static final String TAG = DownloadDetailPresenter.class.getSimpleName();
	/**
	 * Selects the model in onCreate and is sent with every list load; 0 counts as unset when the
	 * arguments are read.
	 */
	private int reqType;
	private String bookId;
	private String title;

	private boolean transAnimating;
	private DownloadDetailModel detailModel;

	/**
	 * Receives results from detailModel. Every callback returns early once the fragment is
	 * detached, so late results are dropped and never touch a view that is gone.
	 */
	private DownloadDetailModel.IDownloadDetailListener<ChapterDownloadItem> detailListener = new DownloadDetailModel.IDownloadDetailListener<ChapterDownloadItem>() {

		@Override
		public void onLoadChapterList(List<ChapterDownloadItem> chapters, int chaptersSize, String title) {
			if (!isViewAttached()) {
				return;
			}
			// An empty result shows the empty state instead of refreshing with zero rows.
			if (!chapters.isEmpty()) {
				getView().refreshList(chapters, chaptersSize, title);
			} else {
				getView().showEmptyState();
			}

		}

		@Override
		public void onLoadChapterListFailed(Exception e) {
			if (!isViewAttached()) {
				return;
			}
			getView().onDataError(e);
		}

		@Override
		public void deleteSuccessful() {
			if (!isViewAttached()) {
				return;
			}
			// Reloads first so the deleted chapters leave the list, then hides the progress that
			// deleteChapter or deleteChapterList showed.
			detailModel.loadChapterListById(bookId, reqType);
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
		public void refreshView() {
			if (!isViewAttached()) {
				return;
			}
			// The reload is posted to the UI thread. Attachment is checked again inside the
			// Runnable because the view can detach before it runs.
			getView().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isViewAttached()) {
						return;
					}
					detailModel.loadChapterListById(bookId, reqType);
				}
			});
		}
	};

	public DownloadDetailPresenter(DownloadDetailFragment downloadDetailFragment) {
		super(downloadDetailFragment);
	}

	public String getBookId() {
		return bookId;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return reqType;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = false;
		switch (msg.what) {
			case 910003:
				CartoonDownloadEvent ev = (CartoonDownloadEvent) msg.obj;
				CartoonDownloadManager.getInstance().updateTaskFromMessage(ev);
				detailModel.loadChapterListById(bookId, reqType);
				processed = true;
				break;
		}
		if (!processed) {
			processed = super.handleMessage(msg);
		}
		return processed;
	}

	/**
	 * Ignores null; otherwise asks the fragment to confirm, and the deletion itself goes through
	 * deleteChapter.
	 */
	public void showChapterData(DownloadData downloadData) {
		if (downloadData == null) {
			return;
		}
		getView().confirmDelete(downloadData);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first chapter load happens here, after onCreate has built detailModel.
		detailModel.loadChapterListById(bookId, reqType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getView() != null && getView().getArguments() != null) {
			title = getView().getArguments().getString("title");
			bookId = getView().getArguments().getString("id");
			// getInt returns 0 when the key is missing, and the URL fallback below treats that as
			// unset.
			reqType = getView().getArguments().getInt("reqType");
			//获取url中是否有reqtype详细类型
			String url = getView().getArguments().getString("url");
			// URL query values only fill what the arguments left empty. For example, with no
			// arguments and a url ending in "?id=5&reqType=28&name=A", bookId becomes "5", reqType
			// 28 and title "A".
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				if (TextUtils.isEmpty(title)) {
					title = uri.getQueryParameter("name");
				}
				if (StringUtil.isEmpty(bookId)) {
					bookId = uri.getQueryParameter("id");
				}
				if (reqType == 0) {
					String reqTypeStr = uri.getQueryParameter("reqType");
					if (!TextUtils.isEmpty(reqTypeStr)) {
						reqType = Integer.parseInt(reqTypeStr);
					}
				}
			}
		}
		// reqType 28 uses the cartoon model and also reports a chapter show event; every other
		// value, including 0, falls back to the voice model.
		if (28 == reqType) {
			detailModel = new CartoonDetailModel(detailListener);
			CartoonDownloadTracker.reportChapterShowEvent(bookId);
		} else {
			detailModel = new VoiceDetailModel(detailListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		detailModel.recycle();
	}

	/**
	 * Shows the delete progress before handing the item to the model; detailListener hides it on
	 * success or failure.
	 */
	public void deleteChapter(DownloadData downloadData) {
		if (!isViewAttached()) {
			return;
		}
		if (downloadData == null) {
			return;
		}
		getView().showDeleteProgress(true);
		detailModel.deleteChapter(downloadData);
	}

	public void deleteChapterList(List<DownloadData> list) {
		if (!isViewAttached()) {
			return;
		}
		// An empty list is ignored, so no progress is shown without a delete to end it.
		if (list.isEmpty()) {
			return;
		}
		getView().showDeleteProgress(true);
		detailModel.deleteChapterList(list);
	}

	public void updatePlayState(int playIndex, int chapterId, int downloadStatus) {
		if (!isViewAttached()) {
			return;
		}
		// Opening is skipped while a transition animation runs, as set through setTransAnimating.
		if (!transAnimating) {
			CartoonUtil.openCartoon(playIndex, chapterId, downloadStatus, true);
		}
	}

	public void startPlay(int albumId, String otherPlayId) {
		// The click is reported even when bookId is empty and nothing opens.
		CartoonDownloadTracker.reportMyDownloadAlbumClick(reqType, bookId, title);

		if (StringUtil.isEmpty(bookId)) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("reqType", reqType);
		// bookId must be numeric here; the albumId argument is stored under the "audioId" key.
		bundle.putInt("albumId", Integer.parseInt(bookId));
		bundle.putInt("audioId", albumId);
		bundle.putBoolean("isPlay", false);
		bundle.putString("downloadIdList", otherPlayId);
		Util.startPlayActivity(mView.getActivity(), bundle);
	}

	public void setTransAnimating(boolean isTransAnimating) {
		transAnimating = isTransAnimating;
	}

	public void reloadChapterList() {
		detailModel.loadChapterListById(bookId, reqType);
	}

	public void showProgress(int progress) {
		getView().updateDeleteCount(progress);
	}

	public void showLoadingState(boolean isBatch) {
		getView().setAllSelected(isBatch);
	}
}
