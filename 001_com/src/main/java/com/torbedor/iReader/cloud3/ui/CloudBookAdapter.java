/*
 * Shows a list of note books, each row with a combined note and mark count, the book name, its
 * update date and a cover image. getView inflates a row or reuses a recycled one through the
 * ViewHolder kept in the view tag, then bindView fills it. A cover comes from the bitmap cache
 * when present; otherwise it is downloaded, and a tag check keeps a late result off a row that has
 * since been rebound. The list is replaced by setData or extended by addItems. updateBook copies
 * fresh counts onto the matching book and drops it once its total falls to zero or below.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.NoteBook;

public class CloudBookAdapter extends BaseAdapter {

	private ItemClickListener clickListener;
	private ArrayList<NoteBook> items;
	private Context context;
	/**
	 * When true, bindView hides the count text; it starts false and is flipped by toggleEditMode.
	 */
	private boolean editMode;  // 这是编辑模式，呼呼~~~

	public CloudBookAdapter(Context context) {
		this.context = context;
		this.editMode = false;
	}

	public interface ItemClickListener {
		public void onItemClick(NoteBook book);
	}

	/**
	 * Does nothing while no list has been set; the index must be within the list's current range.
	 */
	private void removeItem(int index) {
		if (items != null) {
			items.remove(index);
		}
	}

	private void bindView(final ViewHolder holder, final NoteBook book) {
		// Shows the sum of notes and marks, so 3 notes and 2 marks display "5".
		holder.countText.setText(String.valueOf(book.noteCount + book.markCount));
		holder.nameText.setText(PATH.getBookNameNoQuotation(book.bookName));
		String myLongDate = (String) DateFormat.format("yyyy-MM-dd", book.updateTime);
		holder.timeText.setText(myLongDate);
		holder.countText.setVisibility(editMode ? View.GONE : View.VISIBLE);
		final String bookidStr = book.bookId;
		// This path serves both as the bitmap cache key and as the view tag that the download
		// callback compares against.
		holder.coverPath = PATH.getCoverDir() + book.bookName + ".jpg"; 
		Bitmap cover = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
		if (BitmapUtil.isBitmapInvalid(cover)) {
			// The tag is set before the request so the callback can tell whether this row still
			// shows the same book.
			holder.coverView.setTag(holder.coverPath);
			holder.coverView.clearCoverBitmap();
			String url = URL.URL_COVER_DOWNLOAD + bookidStr;
			VolleyLoader.getInstance().get(
					URL.appendURLParam(url), holder.coverPath, new ImageListener() {

						@Override
						public void onErrorResponse(ErrorVolley error) {
						}

						@Override
						public void onResponse(ImageContainer response,
								boolean isImmediate) {

							String urll = (String) holder.coverView.getTag();
							// A recycled row rebound to another book carries a different tag, so
							// its cache key no longer matches and the bitmap is dropped; the fade
							// animation runs only when setCoverBitmap reports the bitmap was
							// taken.
							if (urll != null && !BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(urll)) {
								if (holder.coverView.setCoverBitmap(response.mBitmap)) {
									holder.coverView.startAnimation();
								}
							}
						}
					});
		} else {
			holder.coverView.setTag(holder.coverPath);
			holder.coverView.setCoverBitmap(cover);
			holder.coverView.invalidate();
		}
		// The listener is replaced on each bind so a recycled row reports the book it currently
		// shows.
		holder.lineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onItemClick(book);
				}
			}
		});
	}


	/**
	 * Keeps the caller's list by reference and does not refresh the view.
	 */
	public void setData(ArrayList<NoteBook> items) {
		this.items = items;
	}

	/**
	 * 编辑模式
	 */
	public boolean toggleEditMode() {
		// Returns the new state, true meaning edit mode is now on.
		return editMode = !editMode;
	}

	/**
	 * Searches linearly by bookId and stops at the first match, so only one entry is updated. A
	 * null book or a null id matches nothing. A book whose new totalCount is zero or negative is
	 * removed from the list.
	 */
	public void updateBook(NoteBook book) {
		int len = getCount();
		for (int i = 0; i < len; i++) {
			NoteBook b = (NoteBook) getItem(i);
			String id = book != null ? book.bookId : null;
			if (book != null && id != null && id.equals(b.bookId)) {
				b.noteCount = book.noteCount;
				b.bookmarkCount = book.bookmarkCount;
				b.markCount = book.markCount;
				b.totalCount = book.totalCount;
				if (b.totalCount <= 0) {
					removeItem(i);
				}
				return;
			}
		}
	}

	@SuppressWarnings("unused")
	public class ViewHolder {
		public RoundedView coverView;
		public TextView timeText;
		public TextView nameText;
		public RelativeLayout lineLayout;
		public TextView countText;
		public String coverPath;
		public NoteBook book;

	}

	@Override
	public int getCount() {
		// A list that was never set counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable across inserts or
		// removals.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteBook book = (NoteBook) getItem(position);
		ViewHolder holder;
		// Views are looked up only on first inflation; a recycled row brings its holder back from
		// its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.cloud_note_book_item, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.cloudNoteName);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.cloudNoteBookTime);
			holder.countText = (TextView) convertView
					.findViewById(R.id.cloudNoteBookNum);
			holder.coverView = (RoundedView) convertView
					.findViewById(R.id.cloudNoteBookCover);
			holder.lineLayout = (RelativeLayout) convertView
					.findViewById(R.id.lineBg);
			convertView.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.coverView.setHWRatio(0.75f);
		// The holder is stored on every call, so a newly inflated row has it before its next
		// reuse.
		convertView.setTag(holder);
		bindView(holder, book);
		return convertView;
	}

	public void addItems(ArrayList<NoteBook> books) {
		// The list is created even when books is null, so after this call getCount works on a real
		// list.
		if (items == null) {
			items = new ArrayList<NoteBook>();
		}
		if (books == null) {
			return;
		}
		// Inserting at getCount() appends the new books after the existing ones.
		items.addAll(getCount(), books);
	}

	public void setIClickItem(ItemClickListener l) {
		clickListener = l;
	}

	/**
	 * Clears every book's selected flag and then redraws the list.
	 */
	public void clearSelection() {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			items.get(i).selected = false;
		}
		notifyDataSetChanged();
	}

}
