/*
 * Binds reserved books in a list that has a normal mode and a selection mode, with
 * isLongClickDisabled marking selection mode. In normal mode a row click opens the book's URL and
 * logs a click event, and a buy button appears when the book carries buy text and a URL. In
 * selection mode a checkbox or a row click toggles mSelect. onDeleteConfirmed gathers the selected
 * books into comma lists, sends them through ReserveDeleteTask behind a cancellable progress
 * dialog, and on success hands each selected book to the presenter and reports whether the list is
 * empty.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.ReserveDeleteTask;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.read.edu.R;

import app.core.BookListResult;
import app.core.PageRouter;

public class CloudBookSelectAdapter extends CloudBaseAdapter<BookListResult.Book> {
	/**
	 * Kept in a field so the progress dialog's cancel can stop the running request.
	 */
	private ReserveDeleteTask deleteTask;//网络执行任务
	private CloudPresenter presenter;

	public CloudBookSelectAdapter(Context context) {
		super(context);
	}

	@Override
	public void onDeleteConfirmed() {
		// A net type of -1 shows the network error and returns before any selection is read.
		if (Device.getNetType() == -1) {// 无网络直接return
			APP.showToast(R.string.tip_net_error);
			return;
		}

		// The three lists are built in item order, one entry per selected book: if items 0 and 2
		// are selected with ids 11 and 13, books becomes "11,13" and indexes "0,2".
		StringBuilder books = new StringBuilder();// id
		StringBuilder reserveIds = new StringBuilder();
		StringBuilder indexes = new StringBuilder();// index

		if (items != null && items.size() > 0) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				BookListResult.Book book = items.get(i);
				if (book.mSelect) {
					books.append(String.valueOf(book.id) + ",");
					reserveIds.append(String.valueOf(book.reserveId) + ",");
					indexes.append(String.valueOf(i) + ",");
				}
			}
			// The trailing comma is trimmed only when something was selected; all three builders
			// hold the same number of entries, so they are trimmed together.
			if (books.length() > 0) {
				books = books.deleteCharAt(books.length() - 1);
				indexes = indexes.deleteCharAt(indexes.length() - 1);
				reserveIds = reserveIds.deleteCharAt(reserveIds.length() - 1);
			}
		}
		// With nothing selected, no dialog is shown and no request is sent.
		if (books.length() > 0) {
			APP.showProgressDialog(
					APP.getString(R.string.cloud_book_delete),
					new APP.ProgressDialogListener() {
						@Override
						public void onCancel(Object arg) {
							if (deleteTask != null) {
								deleteTask.cancel();
							}
						}
					}, null);
			deleteTask = new ReserveDeleteTask(books.toString(), reserveIds.toString(), indexes.toString());
			deleteTask.delete(new ReserveDeleteTask.DeleteListener() {
				@Override
				public void onResult(int resultCode, String msg, String bookIds) {
					APP.hideProgressDialog();
					// A code of 0 shows the network error and 5 shows the success toast; any other
					// code only closes the dialog.
					if (resultCode == 0) {// 网络失败
						APP.showToast(R.string.tip_net_error);
					} else if (resultCode == 5) {
						APP.showToast(R.string.cloud_book_delete_success);
						// Posted to the application handler. For each book still marked selected
						// it calls presenter.bindSearchCallback, then tells checkListener whether
						// the list is now empty.
						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (presenter != null) {
									for (int j = 0; j < items.size(); j++) {
										BookListResult.Book book = items.get(j);
										if (book.mSelect) {
											presenter.bindSearchCallback(book);
										}
									}
								}
								if (checkListener != null) {
									checkListener.onEmptyChanged(items.size() == 0);
								}
							}
						});
					}
				}
			});
		}

	}

	@Override
	public void bindItemData(final ItemViewHolder holder, final BookListResult.Book book) {
		holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
		holder.actionButton.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
		holder.setAuthor(book.author, CloudPresenter.keyword);
		holder.setBookName(book.name, CloudPresenter.keyword);
		// The cache key is derived from the picture URL, and the same key is the tag the download
		// callback checks.
		holder.coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.picUrl);
		// The tag and the old bitmap are cleared first, so a late download meant for this row's
		// previous book fails the key check.
		holder.coverView.setTag("");
		holder.coverView.clearCoverBitmap();
		Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
		if (BitmapUtil.isBitmapInvalid(bitmap)) {
			holder.coverView.setTag(holder.coverPath);
			VolleyLoader.getInstance().get(book.picUrl, holder.coverPath, new ImageListener() {
				@Override
				public void onErrorResponse(ErrorVolley error) {
				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					String urll = (String) holder.coverView.getTag();
					if (urll != null
							&& !BitmapUtil.isBitmapInvalid(response.mBitmap)
							&& response.mCacheKey.equals(urll)) {
						if (holder.coverView.setCoverBitmap(response.mBitmap)) {
							holder.coverView.startAnimation();
						}
					}
				}
			});
		} else {
			holder.coverView.setCoverBitmap(bitmap);
			holder.coverView.invalidate();
		}
		holder.actionButton.setVisibility(View.GONE);
		// The buy button appears only outside selection mode and only when both buyText and buyUrl
		// are non-empty; otherwise its listener is removed so a recycled row does not keep another
		// book's purchase action.
		if (!isLongClickDisabled && !TextUtils.isEmpty(book.buyText) && !TextUtils.isEmpty(book.buyUrl)) {
			holder.discountBuy.setVisibility(View.VISIBLE);
			holder.discountBuy.setText(book.buyText);
			holder.discountBuy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (presenter != null && presenter.getView() != null) {
						// Opens the buy URL, stores the book on the fragment as pendingBook, then
						// logs a "buy" click; the position comes from the view's
						// cloud_item_position tag and is logged as "null" when that tag is unset.
						PageRouter.openUrl(presenter.getView().getActivity(), book.buyUrl, null);
						((CloudFragment) presenter.getView()).pendingBook = book;

						ArrayMap<String,String> element = new ArrayMap<>();
						element.put("page_type","my_book");
						element.put("page_name","我的书籍");
						element.put("page_key","");
						element.put("cli_res_type","buy");
						element.put("cli_res_name",book.name);
						element.put("cli_res_id",book.id);
						element.put("cli_res_pos",String.valueOf(v.getTag(R.id.cloud_item_position)));
						element.put("block_type","tab");
						element.put("block_name","预定");
						element.put("block_id","");
						element.put("block_pos","3");
						BEvent.clickEvent(element, true, null);
					}

				}
			});
		} else {
			holder.discountBuy.setOnClickListener(null);
			holder.discountBuy.setVisibility(View.GONE);
		}

		// In selection mode the checkbox shows mSelect, toggles it on click, and the arrow is
		// hidden.
		if (isLongClickDisabled) {
			holder.timeView.setText(book.createTime);
			holder.checkBox.setChecked(book.mSelect);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleSelect(book);
				}
			});
			holder.arrowNext.setVisibility(View.INVISIBLE);
		} else {
			String temp = String.format("预订时间：" + book.createTime);
			// Screens narrower than 720 pixels, such as 640, show only the bare creation time
			// without the label prefix.
			if (metrics.widthPixels < 720) {
				temp = book.createTime;
			}
			holder.timeView.setText(temp);
			holder.arrowNext.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.INVISIBLE);
			// The box is unchecked in normal mode so a recycled row cannot show a stale tick.
			holder.checkBox.setChecked(false);
		}

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLongClickDisabled) {
					toggleSelect(book);
					// The row click toggles the book and then syncs the checkbox, which does not
					// observe mSelect on its own.
					holder.checkBox.setChecked(book.mSelect);
				} else {
					// checkListener is told before the presenter check, so it fires even when no
					// presenter is set.
					if (checkListener != null) {
						checkListener.onItemClicked(v);
					}
					if (presenter == null || presenter.getView() == null) {
						return;
					}
					PageRouter.openUrl(presenter.getView().getActivity(), book.bookUrl, null);

					ArrayMap<String,String> element = new ArrayMap<>();
					element.put("page_type","my_book");
					element.put("page_name","我的书籍");
					element.put("page_key","");
					element.put("cli_res_type","bk");
					element.put("cli_res_name",book.name);
					element.put("cli_res_id",book.id);
					element.put("cli_res_pos",String.valueOf(v.getTag(R.id.cloud_item_position)));
					element.put("block_type","tab");
					element.put("block_name","预定");
					element.put("block_id","");
					element.put("block_pos","3");
					BEvent.clickEvent(element, true, null);
				}
			}
		});

	}

	public void setPresenter(CloudPresenter presenter) {
		this.presenter = presenter;
	}

}
