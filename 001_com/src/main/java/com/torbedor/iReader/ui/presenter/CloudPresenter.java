/*
 * Drives a cloud-shelf fragment with three tabs (0 books, 1 albums, 2 reserved) by asking a
 * CloudModel for data and routing the results back to the fragment. onViewCreated starts the
 * initial album and book loads, and onDestroy releases the model. Before each request, the tab's
 * counter on the fragment is incremented and copied onto the callback, so every result arrives
 * tagged with the id that was current when it was requested. Callbacks hold the presenter weakly
 * and drop results once the presenter or its view is gone. refreshTab clears the static keyword
 * and searchKeyword sets it.
 */
package com.torbedor.iReader.ui.presenter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.cloud3.model.CloudModel;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;
import java.util.List;

import app.core.BookListResult;
import app.core.CloudShelfItem;
import app.core.CloudShelfBook;

public class CloudPresenter extends FragmentPresenter<CloudFragment> {
	/**
	 * Static, so every presenter instance shares one value; refreshTab resets it to an empty
	 * string before reloading.
	 */
	public static volatile String keyword;
	private CloudModel cloudModel;

	public CloudPresenter(CloudFragment al) {
		super(al);
		cloudModel = new CloudModel();
	}

	public void loadData(CloudShelfItem hisItem) {
		cloudModel.checkBookExist(this, hisItem);
	}

	public void playAlbum(int albumId, int listenedId) {
		Bundle bundler = new Bundle();
		bundler.putInt("reqType", albumId);
		bundler.putInt("albumId", listenedId);
		bundler.putBoolean("isPlay", false);

		Util.startPlayActivity(mView.getActivity(), bundler);
	}

	public void openBookDetail(int bookId) {
		K12Rely.jumpBookDetail(getView(), String.valueOf(bookId));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cloudModel.release();
	}

	@Override
	public void onViewCreated(View v, Bundle bun) {
		super.onViewCreated(v, bun);
		loadAlbums();
		loadCloudBooks();
		loadReserveBooks();
	}

	/**
	 * 加载专辑
	 */
	public void loadAlbums() {
		AlbumCallback albumCallback = new AlbumCallback(this);
		// The pre-increment updates the fragment's counter and the callback together: if
		// albumRequestId was 4, both become 5, and onAlbumLoaded later receives 5.
		albumCallback.requestId = ++getView().albumRequestId;
		cloudModel.refreshAlbums(this, albumCallback, false);
	}

	/**
	 * 加载云书架书籍
	 */
	public void loadCloudBooks() {
		CloudBookCallback bookCallback = new CloudBookCallback(this);
		bookCallback.requestId = ++getView().cloudBookRequestId;
		cloudModel.refreshBooks(this, bookCallback);
	}

	public void loadReserveBooks() {
	}

	/**
	 * 启动搜索插件并传入关键词
	 */
	public void launchSearch(String keyword) {
		Bundle bundle = new Bundle();
		bundle.putString("keyWord", keyword);
		PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
	}

	/**
	 * 主动刷新指定tab内容
	 *
	 * @param tab 0,书籍  1,专辑  2,预定
	 */
	public void refreshTab(final int tab, final int sort) {
		// refreshTab can be called when no view is attached, and every later step needs the
		// fragment, so it returns without doing anything.
		if (getView() == null) {
			return;
		}
		keyword = "";
		// For a tab other than 0, 1 or 2 the flag stays true, so the list still scrolls and the
		// loading state shows, but the posted switch starts no request.
		boolean isContinue = true;
		switch (tab) {
			case 0:
				isContinue = cloudModel.isBookLoading();
				break;
			case 1:
				isContinue = cloudModel.isAlbumLoading();
				break;
			case 2:
				isContinue = cloudModel.isReserveRequested();
				break;
			default:
				break;
		}
		// The refresh goes ahead only when the model's flag for that tab returns true.
		if (!isContinue) {
			return;
		}
		getView().scrollListToTop(tab);
		// 刷新
		getView().getHandler().post(new Runnable() {
			@Override
			public void run() {
				mView.showTabLoading(tab);
				switch (tab) {
					// 书籍
					case 0:
						CloudBookCallback bookCallback = new CloudBookCallback(CloudPresenter.this);
						bookCallback.requestId = ++getView().cloudBookRequestId;
						cloudModel.postLoadBooks(sort, bookCallback);
						break;
					// 专辑
					case 1:
						AlbumCallback albumCallback = new AlbumCallback(CloudPresenter.this);
						albumCallback.requestId = ++getView().albumRequestId;
						cloudModel.postLoadAlbums(sort, albumCallback);
						break;
					// 预定
					case 2:
						// The reserve tab posts once more, so its data reaches onReserveLoaded one
						// handler turn after the loading state was shown.
						getView().getHandler().post(new Runnable() {
							@Override
							public void run() {
								getView().onReserveLoaded(cloudModel.getBooksByType(sort), cloudModel.isReserveRequested());
							}
						});
						break;
					default:
						break;
				}
			}
		});

	}

	public void bindSearchCallback(BookListResult.Book callback) {
		cloudModel.removeBook(callback);
	}

	/**
	 * 按关键词查询各tab数据
	 */
	public void searchKeyword(String keyword) {
		// This writes the static field through the instance, so every presenter sees the new
		// keyword.
		this.keyword = keyword;
		if (getView() != null) {
			// Each tab is searched only when its model flag is true, and each uses a new id from
			// its own counter plus the sort type the fragment currently reports for that tab.
			if (cloudModel.isBookLoading()) {
				getView().showTabLoading(0);
				cloudModel.searchBooks(keyword, CloudPresenter.this, ++getView().cloudBookRequestId, getView().getSortTypeCloudBook());
			}
			if (cloudModel.isAlbumLoading()) {
				getView().showTabLoading(1);
				cloudModel.searchAlbums(keyword, CloudPresenter.this, ++getView().albumRequestId, getView().getSortTypeAlbum());
			}
			if (cloudModel.isReserveRequested()) {
				getView().showTabLoading(2);
				cloudModel.filterBooksForView(keyword, this, ++getView().reserveRequestId, getView().getSortTypeReserve());
			}
		}
	}

	/**
	 * Passes album results to onAlbumLoaded with its requestId, sending the list and true on
	 * success, or null and false when empty.
	 */
	public static class AlbumCallback implements CloudModel.AlbumCallback {
		/**
		 * 请求标记
		 */

		public int requestId = 0;
		private WeakReference<CloudPresenter> presenterRef;

		public AlbumCallback(CloudPresenter p) {
			presenterRef = new WeakReference<>(p);
		}

		@Override
		public void onLoaded(List<CloudAlbum> list) {
			// The weak reference may already be cleared, or the presenter may have lost its view,
			// so the presenter, then the view, is checked before delivering.
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onAlbumLoaded(list, true, requestId);
			}
		}

		@Override
		public void onEmpty() {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onAlbumLoaded(null, false, requestId);
			}
		}

	}

	/**
	 * Local results arrive as a Cursor plus file names, remote results as a list with a null
	 * cursor, and an empty result as two nulls with false, all tagged with requestId.
	 */
	public static class CloudBookCallback implements CloudModel.BookCallback {
		/**
		 * 请求标记
		 */
		public int requestId;
		private WeakReference<CloudPresenter> presenterRef;

		public CloudBookCallback(CloudPresenter p) {
			presenterRef = new WeakReference<>(p);
		}

		@Override
		public void onLocalBooksLoaded(Cursor cursor, List<String> fileNames) {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onCloudBookLoaded(cursor, fileNames, true, requestId);
			}
		}

		@Override
		public void onLoaded(List<CloudShelfBook> list) {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onCloudBookLoaded(null, list, true, requestId);
			}
		}

		@Override
		public void onEmpty() {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onCloudBookLoaded(null, null, false, requestId);
			}
		}
	}
}
