/*
 * Binds CommentItem entries into rows with a book cover, name, author, source nickname, like
 * count, comment excerpt and an optional section tag. Covers are looked up in the VolleyLoader
 * cache by a key built from the book's name and id. On a miss they are fetched from the item's
 * cover URL, and the result is applied only if the row still shows that key. The hotNumber value
 * splits the list into a leading group and the rest, and bindReplenishTag labels the first row of
 * each group. Taps open comment detail, book detail, or send a like through LikeClickListener.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.BaseComment;
import app.core.BookDetailNavigator;
import app.core.CommentItem;
import app.core.CommentNavigator;
import app.core.DialogListAdapter;

public class ReplenishListAdapter extends DialogListAdapter {

	/**
	 * Kept to load the default cover bitmap, both when a row is inflated and when a cover download
	 * fails.
	 */
	private Context context;
	private int screenWidth;
	public static String getListId(ReplenishListAdapter adapter) {
		return adapter.listId;
	}

	public static String getListName(ReplenishListAdapter adapter) {
		return adapter.listName;
	}

	private String listId;
	private String listName;
	private static int dividerPadding = Util.dipToPixel2(APP.getAppContext(), 20);

	/**
	 * Size of the leading group labelled in bindReplenishTag; stays 0 until setHotNumber is
	 * called, which leaves only one labelled section.
	 */
	private int hotNumber = 0;

	public void setHotNumber(int hotNumber) {
		this.hotNumber = hotNumber;
	}
	public ReplenishListAdapter(Context context, ArrayList<CommentItem> items,
								String label, String id, String listName) {
		super(context, items, label);
		this.context = context;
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
		final ReplenishHolder holder;
		// Each newly inflated row gets its own DrawableCover seeded with the default cover; later
		// binds reuse it as the target for downloaded covers.
		if (convertView == null) {
			holder = new ReplenishHolder();
			convertView = inflater.inflate(
					R.layout.booklist_detail_replenish_item2, null);

			holder.tagView = (TextView) convertView.findViewById(R.id.tag_tv);
			holder.coverView = (ImageView) convertView.findViewById(R.id.booklist_replenish_iv);
			holder.centerLayout = (LinearLayout) convertView.findViewById(R.id.booklist_repelenish_center_ll);
			holder.bookNameView = (TextView) convertView
					.findViewById(R.id.booklist_replenish_bookname);
			holder.authorView = (TextView) convertView
					.findViewById(R.id.booklist_author_name);
			holder.fromView = (TextView) convertView
					.findViewById(R.id.booklist_from_name);
			holder.commentView = (TextView) convertView
					.findViewById(R.id.replenish_comment_tv);
			holder.likeNumView = (TextView) convertView.findViewById(R.id.booklist_like_num_tv);
			holder.likeLayout = (LinearLayout) convertView.findViewById(R.id.do_like_ll);

			// 一个图书封面
			Bitmap cover = VolleyLoader.getInstance().get(context,
					R.drawable.book_cover_default);

			DrawableCover dc =
					new DrawableCover(context, null, cover, null, -1);
			holder.coverView.setImageDrawable(dc);
			convertView.setTag(holder);
		} else {
			holder = (ReplenishHolder) convertView.getTag();
		}
	
		// A null entry returns the row as it is, with no rebinding.
		final CommentItem item = (CommentItem) items.get(position);
		if(null == item) {
			return convertView;
		}
		
		bindReplenishTag(position,holder);
		// The key is the image save directory plus the MD5 of bookName concatenated with bookId,
		// so two items sharing both values share one cached cover.
		ReplenishHolder.setImageKey(holder, PATH.getImageSaveDir() + MD5.md5(item.bookName + item.bookId));
		//封面
		Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(ReplenishHolder.getImageKey(holder));
		Drawable drawable = holder.coverView.getDrawable();
		// The cover logic runs only if the image view still holds the DrawableCover set at
		// inflation; otherwise the cover is left untouched.
		if(drawable != null && drawable instanceof DrawableCover){
			final DrawableCover dc = (DrawableCover) drawable;
			// On a cache miss the cover animation is reset and a download is started under the
			// row's current key.
			if(BitmapUtil.isBitmapInvalid(bitmap)){
				dc.resetAnim(holder.coverView);
				final ReplenishHolder itemHolder = holder;
				VolleyLoader.getInstance().get(item.cover,ReplenishHolder.getImageKey(holder), new ImageListener() {

					@Override
					public void onErrorResponse(ErrorVolley error) {
						// The error's cache key must match the row's current key, so a failure for
						// a book this recycled row no longer shows does not replace its cover.
						if(error != null && error.mCacheKey.equals(ReplenishHolder.getImageKey(itemHolder))){
							Bitmap deft = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
							dc.resetDefaultBitmap(deft);
							dc.invalidateSelf();
						}
					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						// An invalid bitmap is ignored, leaving the drawable as it was; a valid
						// one is applied only if its key still matches the row.
						if(BitmapUtil.isBitmapInvalid(response.mBitmap)){
							return;
						}
						if(response.mCacheKey.equals(ReplenishHolder.getImageKey(itemHolder))){
							dc.setCoverAnim(response.mBitmap, itemHolder.coverView);
							dc.invalidateSelf();
						}
					}

				});
			}
			else{
				// A valid cached bitmap is set directly, with no download or animation.
				dc.setCover(bitmap);
				dc.invalidateSelf();
			}
		} 
		//书名，作者等信息
		ReplenishHolder.getBookNameView(holder).setText(PATH.getBookNameNoQuotation(item.bookName));
		ReplenishHolder.getAuthorView(holder).setText(APP.getString(R.string.book_detail_author)+ item.author);
		holder.fromView.setText(APP.getString(R.string.booklist_detail_from)+ item.nickName);
		holder.likeNumView.setText("" +item.likeNum);
		final BaseComment comment = item.comment;
		// The excerpt and its click target appear only when the comment exists and has non-empty
		// content; the detail screen is opened with the item's id.
		if(comment!=null&&!TextUtils.isEmpty(comment.content)){
			holder.commentView.setText(APP.getString(R.string.booklist_detail_comment_reduce)+"："+item.comment.content);
			holder.commentView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommentNavigator.startCommentDetailForResult(
							APP.getCurrActivity(), label,item.id,
							listId,listName,4357);
				}
			});
		}else{
			holder.commentView.setText(APP.getString(R.string.booklist_detail_comment_reduce)+"：");
			// The listener is cleared so a recycled row does not keep a click target from an item
			// that had a comment.
			holder.commentView.setOnClickListener(null);
		}
	
		holder.centerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (item.bookId.contains("ISBN:")|| item.bookId.contains("isbn:")) {
					BookDetailNavigator.openBookDetailByIsbn(item.bookId);
				} else {
					BookDetailNavigator.openBookDetail(item.bookId);
				}
			}
		});
		// A fresh LikeClickListener per bind ties the tap to this item and this holder's like
		// count view.
		holder.likeLayout.setOnClickListener(new LikeClickListener(this,item,holder));
		
		return convertView;
	}

	/**
	 * With hotNumber 3, row 0 shows the hottest label, row 3 shows the newest label and all other
	 * rows hide the tag. With hotNumber 0 or negative, only row 0 shows, labelled newest.
	 */
	private void bindReplenishTag(int position, ReplenishHolder holder) {
		if(hotNumber>0){
			if(position==0){
				ReplenishHolder.getTagView(holder).setText(APP.getString(R.string.booklist_detail_replenish_hotest));
				ReplenishHolder.getTagView(holder).setVisibility(View.VISIBLE);
			}else if(position==hotNumber){
				ReplenishHolder.getTagView(holder).setText(APP.getString(R.string.booklist_detail_replenish_newest));
				ReplenishHolder.getTagView(holder).setVisibility(View.VISIBLE);
			}else{
				ReplenishHolder.getTagView(holder).setVisibility(View.GONE);
			}
		}else{
			if(position==0){
				ReplenishHolder.getTagView(holder).setText(APP.getString(R.string.booklist_detail_replenish_newest));
				ReplenishHolder.getTagView(holder).setVisibility(View.VISIBLE);
			}else{
				ReplenishHolder.getTagView(holder).setVisibility(View.GONE);
			}
		}
	
	}

	public static class ReplenishHolder {
		public TextView likeNumView;


		private TextView authorView;

		private TextView bookNameView;

		public TextView commentView;

		public TextView fromView;

		public ImageView coverView;
		public LinearLayout likeLayout;

		private TextView tagView;

		public LinearLayout centerLayout;

		/**
		 * The cover cache key of the book this row currently shows; load callbacks compare against
		 * it to drop stale results.
		 */
		private String imageKey;


		public static TextView setBookNameView(ReplenishHolder r, TextView tv) {
			r.bookNameView = tv;
			return tv;
		}

		public static TextView getAuthorView(ReplenishHolder r) {
			return r.authorView;
		}

		public static TextView setAuthorView(ReplenishHolder r, TextView tv) {
			r.authorView = tv;
			return tv;
		}

		public static TextView getBookNameView(ReplenishHolder r) {
			return r.bookNameView;
		}

		public static String getImageKey(ReplenishHolder r) {
			return r.imageKey;
		}

		public static String setImageKey(ReplenishHolder r, String key) {
			r.imageKey = key;
			return key;
		}


		public static TextView setTagView(ReplenishHolder r, TextView tv) {
			r.tagView = tv;
			return tv;
		}

		public static TextView getTagView(ReplenishHolder r) {
			return r.tagView;
		}

	}
}
