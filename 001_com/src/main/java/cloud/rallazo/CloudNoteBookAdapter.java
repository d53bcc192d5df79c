/*
 * Lists books that have notes, one row per NoteBookItem, showing a cover, the name, the update
 * date and a note-plus-mark count. getView inflates or reuses cloud_note_book_item rows and passes
 * filling to bindView. bindView takes covers from VolleyLoader's cache or downloads them by
 * bookId. Row clicks are reported to a NoteBookListener. updateBook, appendBooks and
 * toggleEditMode change the data or the mode without redrawing, while clearChecked redraws the
 * list itself.
 */
package cloud.rallazo;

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
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.support.BitmapUtils;
import cloud.model.NoteBookItem;

public class CloudNoteBookAdapter extends BaseAdapter {
    /**
     * May be null until appendBooks creates it; getCount returns zero in that case.
     */
    public ArrayList<NoteBookItem> books;
    /**
     * When true, bindView hides the count; toggleEditMode flips it.
     */
    public boolean editMode;
    public Context context;
    public NoteBookListener listener;

    public CloudNoteBookAdapter(Context context) {
        this.context = context;
        editMode = false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        // Passes the position straight to a non-null list, so an out-of-range position throws
        // there.
        return books == null ? null : books.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NoteBookItem bkItem = (NoteBookItem) getItem(position);
        NoteBookViewHolder holder;
        if (convertView == null) {
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.cloud_note_book_item, null);
            convertView = relativeLayout;
            holder = new NoteBookViewHolder();
            holder.nameView = (TextView) relativeLayout.findViewById(R.id.cloudNoteName);
            holder.timeView = (TextView) relativeLayout.findViewById(R.id.cloudNoteBookTime);
            holder.numView = (TextView) relativeLayout.findViewById(R.id.cloudNoteBookNum);
            holder.coverView = (RoundedView) relativeLayout.findViewById(R.id.cloudNoteBookCover);
            holder.lineBg = (RelativeLayout) relativeLayout.findViewById(R.id.lineBg);
            // The background is set only when the row is created; recycled rows already have it.
            relativeLayout.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
        } else {
            holder = (NoteBookViewHolder) convertView.getTag();
        }
        holder.coverView.setAspectRatio(0.75f);
        // The holder is stored as the plain tag, which is how the branch above finds it when a row
        // is reused.
        convertView.setTag(holder);
        bindView(holder, bkItem);
        return convertView;
    }

    private void removeAt(int position) {
        if (books != null) {
            books.remove(position);
        }
    }

    private void bindView(final NoteBookViewHolder holder, final NoteBookItem item) {
        // Shows notes and marks added together; for example, 3 notes and 2 marks show "5".
        holder.numView.setText(String.valueOf(item.noteCount + item.markCount));
        holder.nameView.setText(PATH.getBookNameNoQuotation(item.bookName));
        // updateTime is handed to DateFormat.format as a time value and shown as year-month-day.
        String time = (String) DateFormat.format("yyyy-MM-dd", item.updateTime);
        holder.timeView.setText(time);
        holder.numView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        final String bkId = item.bookId;

        //设置封面
        holder.coverPath = PATH.getCoverDir() + item.bookName + ".jpg";
        // The cover file is named after the book. coverView is tagged with the path, and on a cache
        // miss the default cover is shown. A late response is applied only if the tag still
        // equals its cache key, so a recycled row now showing another book ignores it.
        Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        if (BitmapUtils.isInvalid(bmp)) {
            holder.coverView.setTag(holder.coverPath);
            holder.coverView.clearCoverBitmap();
            // The download URL is the cover endpoint with the bookId appended, then passed through
            // appendURLParam.
            String param = URL.URL_COVER_DOWNLOAD + bkId;
            param = URL.appendURLParam(param);
            VolleyLoader.getInstance().get(param, holder.coverPath,
                    new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley arg0) {

                        }

                        @Override
                        public void onResponse(ImageContainer container, boolean arg1) {
                            String cacheKey = (String) holder.coverView.getTag();
                            if (cacheKey != null && !BitmapUtils.isInvalid(container.mBitmap)
                                    && container.mCacheKey.equals(cacheKey)
                                    && holder.coverView.setCover(container.mBitmap)) {
                                holder.coverView.startCoverAnimation();
                            }
                        }
                    });
        } else {
            // The tag is set on a cache hit as well, so every bound row carries the path of its
            // current cover.
            holder.coverView.setTag(holder.coverPath);
            holder.coverView.setCover(bmp);
            holder.coverView.invalidate();
        }

        //Event
        holder.lineBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBookClicked(item);
                }
            }
        });
    }

    /**
     * Holds one row's child views. coverPath is the cache key that the cover callback compares
     * against.
     */
    public class NoteBookViewHolder {
        public TextView nameView;
        public TextView timeView;
        public TextView numView;
        public RelativeLayout lineBg;
        public RoundedView coverView;
        public String coverPath;
        public NoteBookItem book;
    }

    /**
     * Copies the counts from book into the first item with the same bookId, and removes that item
     * when its totalCount is zero or below. A null book or a null id matches nothing. The list is
     * not redrawn here.
     */
    public void updateBook(NoteBookItem book) {
        for (int i = 0, count = getCount(); i < count; i++) {
            NoteBookItem item = (NoteBookItem) getItem(i);
            if (book != null) {
                String id = book.bookId;
                if (id != null && id.equals(item.bookId)) {
                    item.noteCount = book.noteCount;
                    item.count = book.count;
                    item.markCount = book.markCount;
                    item.totalCount = book.totalCount;
                    if (item.totalCount <= 0) {
                        removeAt(i);
                    }
                    return;
                }
            }
        }
    }


    /**
     * The list is created even when newBooks is null, and new entries are added after the existing
     * ones. No redraw is triggered.
     */
    public void appendBooks(ArrayList<NoteBookItem> newBooks) {
        if (books == null) {
            books = new ArrayList<NoteBookItem>();
        }
        if (newBooks == null) {
            return;
        }
        books.addAll(getCount(), newBooks);
    }

    /**
     * Returns the new mode. Rows reflect it on their next getView, which this method does not
     * trigger.
     */
    public boolean toggleEditMode() {
        editMode = !editMode;
        return editMode;
    }

    /**
     * Resets every checked flag and redraws the list.
     */
    public void clearChecked() {
        for (int i = 0, count = getCount(); i < count; i++) {
            NoteBookItem item = books.get(i);
            item.checked = false;
        }
        notifyDataSetChanged();
    }

    public void setListener(NoteBookListener listener) {
        this.listener = listener;
    }

    public interface NoteBookListener {
        void onBookClicked(NoteBookItem book);
    }

}
