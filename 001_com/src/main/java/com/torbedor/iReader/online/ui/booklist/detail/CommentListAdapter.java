/*
 * Binds a list of TextBean entries into reusable rows showing a book's name, author, like label
 * and source title. Each inflated row keeps its child views in a CommentHolder stored as the view
 * tag, so recycled rows skip the lookups. On every bind the book-name width is capped so the
 * author text still fits across the screen. Two click targets are wired per row: the comment text
 * opens the comment detail screen with this adapter's list id and name, and the book area opens
 * book detail either by ISBN or by plain id.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.BookDetailNavigator;
import app.core.BookItemBase;
import app.core.CommentNavigator;
import app.core.DialogListAdapter;
import app.core.TextBean;

public class CommentListAdapter extends DialogListAdapter {

	/**
	 * Read once at construction; it is the total width the book name and author text share in
	 * getView.
	 */
	private int screenWidth;
	/**
	 * Static accessors for the list id and name; the same two values are passed to the comment
	 * detail screen when a comment is clicked.
	 */
	public static String getListId(CommentListAdapter adapter) {
		return adapter.listId;
	}

	public static String getListName(CommentListAdapter adapter) {
		return adapter.listName;
	}

	private String listId;
	private String listName;
	/**
	 * Shared by all instances and computed once when the class loads, using the application
	 * context; it is subtracted along with the author text width when sizing the book name.
	 */
	private static int dividerPadding = Util.dipToPixel2(APP.getAppContext(), 20);

	public CommentListAdapter(Context context, ArrayList<BookItemBase> items,
			String label, String id, String listName) {
		super(context, items, label);
		this.listId = id;
		this.listName = listName;
		this.screenWidth = DeviceInfor.DisplayWidth();
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@SuppressLint({ "InflateParams", "SetTextI18n" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommentHolder holder;
		// A row is inflated only when the list offers none to recycle; the holder goes into the
		// tag so later binds reuse the looked-up views.
		if (convertView == null) {
			holder = new CommentHolder();
			convertView = inflater.inflate(
					R.layout.booklist_detail_replenish_item, null);
			CommentHolder.setBookNameView(holder, (TextView) convertView
					.findViewById(R.id.replenish_book_tv));
			CommentHolder.setAuthorView(holder, (TextView) convertView
					.findViewById(R.id.replenish_author_tv));
			CommentHolder.setAccountView(holder, (TextView) convertView
					.findViewById(R.id.account_tv));
			CommentHolder.setCommentView(holder, (TextView) convertView
					.findViewById(R.id.read_comment_tv));
			CommentHolder.setBookContainer(holder, (RelativeLayout)convertView.findViewById(R.id.replenish_book_ll));
			CommentHolder.setLikeCountView(holder,(TextView)convertView.findViewById(R.id.like_number_comment_tv));

			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}

		// Each item must be a TextBean, since the cast fails on any other BookItemBase; a null
		// entry returns the row without rebinding it.
		final TextBean bean = (TextBean) items.get(position);
		if(null == bean) {
			return convertView;
		}

		CommentHolder.getBookNameView(holder).setText(bean.bookName);
		CommentHolder.getLikeCountView(holder).setText(APP.getString(R.string.booklist_detail_replenish_dolike)+bean.content);
		CommentHolder.getAuthorView(holder).setText("/ " + bean.author);
		// The book name gets the screen width minus the measured author text and the padding; with
		// a 1080 px screen, 200 px of author text and 60 px of padding, its max width becomes 820
		// px.
		float authorNameTextLength = CommentHolder.getAuthorView(holder).getPaint().measureText(CommentHolder.getAuthorView(holder).getText().toString()); 
		float width =(float)screenWidth - authorNameTextLength - dividerPadding;
		CommentHolder.getBookNameView(holder).setMaxWidth((int)width);
		CommentHolder.getAccountView(holder).setText(APP.getString(R.string.booklist_detail_from) + bean.title);
		// Listeners are replaced on every bind so each captures the current bean rather than the
		// one a recycled row showed before.
		CommentHolder.getCommentView(holder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommentNavigator.startCommentDetailForResult(
						APP.getCurrActivity(), label,bean.url,
						listId,listName,4357);
			}
		});
		CommentHolder.getBookContainer(holder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The check is case-sensitive: ids containing "ISBN:" or "isbn:" open by ISBN,
				// anything else, such as "Isbn:", opens by plain book id.
				if (bean.bookId.contains("ISBN:")|| bean.bookId.contains("isbn:")) {
					BookDetailNavigator.openBookDetailByIsbn(bean.bookId);
				} else {
					BookDetailNavigator.openBookDetail(bean.bookId);
				}
			}
		});

		return convertView;
	}

	/**
	 * Caches one row's child views; each static setter stores a view in the given holder and
	 * returns that same view.
	 */
	public static class CommentHolder {

		private TextView authorView;

		private TextView bookNameView;

		private TextView accountView;

		private TextView commentView;
		private TextView likeCountView;

		private RelativeLayout bookContainer;


		public static TextView setBookNameView(CommentHolder holder,TextView tv) {
			holder.bookNameView = tv;
			return tv;
		}

		public static TextView getBookNameView(CommentHolder holder) {
			return holder.bookNameView;
		}


		public static TextView setAuthorView(CommentHolder holder, TextView tv) {
			holder.authorView = tv;
			return tv;
		}

		public static TextView getAccountView(CommentHolder holder) {
			return holder.accountView;
		}

		public static TextView setAccountView(CommentHolder holder, TextView tv) {
			holder.accountView = tv;
			return tv;
		}

		public static TextView getAuthorView(CommentHolder holder) {
			return holder.authorView;
		}

		public static TextView getCommentView(CommentHolder holder) {
			return holder.commentView;
		}

		public static TextView setCommentView(CommentHolder holder, TextView tv) {
			holder.commentView = tv;
			return tv;
		}

		public static RelativeLayout getBookContainer(CommentHolder holder) {
			return holder.bookContainer;
		}

		public static RelativeLayout setBookContainer(CommentHolder holder,RelativeLayout tv) {
			holder.bookContainer = tv;
			return tv;
		}

		public static TextView getLikeCountView(CommentHolder holder) {
			return holder.likeCountView;
		}

		public static TextView setLikeCountView(CommentHolder holder, TextView likeCountView) {
			holder.likeCountView = likeCountView;
			return likeCountView;
		}
	}
}
