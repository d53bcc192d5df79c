/*
 * Lets the user pick a cover for one bookshelf book, identified by the "BookPath" intent extra,
 * from a grid holding a default entry, seven bundled asset images and a custom entry. onCreate
 * reads the path and finds the grid. onAttachedToWindow reads the book from DBAdapter, builds the
 * entries and sends taps to applyCover. A tap on a non-custom entry writes the book's mCoverPath
 * back to the database and redraws the grid. The custom entry opens ActivityLocalImage, and
 * onActivityResult rereads the stored path afterwards. mCoverPath is shared by all of these and
 * decides which cell is drawn as selected.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;
import com.torbedor.read.edu.R;

import app.core.StringUtil;

public class ActivityUpdateCover extends ActivityBase {
    /**
     * Database key of the book; every query and update here goes through it, and it is passed on
     * to ActivityLocalImage.
     */
    private String mBookPath;
    /**
     * Cover path now in effect for the book; bindView compares every entry against it, so it must
     * be non-null before the grid draws.
     */
    private String mCoverPath;
    /**
     * Book title, drawn onto cover entries and used in the file name of saved covers.
     */
    private String mBookName;
    private GridView mGrid;
    private LayoutInflater mInflater;
    private CoverAdapter mAdapter;


    /**
     * One grid entry. type decides how bindView draws it and how applyCover stores it, and color
     * is the text color of the title drawn over the image.
     */
    public class CoverItem {

        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_LOCAL = 1;
        public static final int TYPE_CUSTOM = 2;
        private int type;
        private int color;
        private String path;
        private String name;
        private String key;

        public CoverItem(int type, String path, String name, int color) {
            this.type = type;
            this.path = path;
            this.name = name;
            this.color = color;
            // Decimal hash of the display name, or empty for a null name. It becomes part of the
            // saved cover file name, so matchesText can recognise that file later. An empty key
            // would match any text through contains, but every entry built in loadCovers has a
            // name.
            this.key = name == null ? "" : String.valueOf(name.hashCode());
        }

        // A cover path belongs to this item if it contains the item's key or is the item's own path
        private boolean matchesText(String text) {
            return text.contains(key) || text.equals(path);
        }
    }

    /**
     * Row views are kept in the row's tag, so recycled rows skip findViewById and applyCover can
     * reach the tapped entry and its drawn bitmap.
     */
    public class CoverViewHolder {
        private CoverItem item;
        private SelectedView image;
        private TextView nameView;

        private CoverViewHolder() {
        }
    }

    public class CoverAdapter extends BaseAdapter {
        private CoverItem[] items;

        private CoverAdapter(CoverItem[] items) {
            this.items = items;
        }

        @Override
        public Object getItem(int position) {
            if (null == items)
                return null;
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        /**
         * Fills a row from holder.item with a different image and title for each type, then marks
         * the row selected when the entry matches mCoverPath.
         */
        private void bindView(CoverViewHolder holder) {

            holder.nameView.setText(holder.item.name);
            // The bundled default cover is loaded only for its size, which bounds the decode of
            // the default entry's image.
            Bitmap defaultBitmap = VolleyLoader.getInstance().get(
                    getApplicationContext(),
                    R.drawable.cover_default_new);
            Bitmap image = null;
            holder.image.enableDrawDefaultBG();

            switch (holder.item.type) {
                case CoverItem.TYPE_DEFAULT:
                    image = VolleyLoader.getInstance().get(
                            getApplicationContext(),
                            holder.item.path,
                            defaultBitmap.getWidth(),
                            defaultBitmap.getHeight());

                    String name = "";
                    // The title is printed over the default entry only when its image failed to
                    // load, so a real cover is shown without text.
                    if (BitmapUtil.isInvalid(image)) {
                        name = mBookName;
                    }

                    holder.image.setFont(name, holder.item.color);
                    break;
                case CoverItem.TYPE_LOCAL:
                    image = VolleyLoader.getInstance().get(
                            getApplicationContext(),
                            holder.item.path,
                            BookImageView.VIEW_WIDTH,
                            BookImageView.MAX_VIEW_HEIGHT);

                    // Bundled images are plain backgrounds, so the title is always drawn on them
                    // in the entry's color; applyCover later saves exactly this drawn result.
                    holder.image.setFont(mBookName, holder.item.color);

                    break;

                case CoverItem.TYPE_CUSTOM:

                    image = VolleyLoader.getInstance().get(
                            getApplicationContext(),
                            R.drawable.load_more);
                    holder.image.setFont("", holder.item.color);
                    holder.image.disableDrawDefaultBG();
                    break;
            }

            // Saved covers carry the key in their file name, and bundled and default entries are
            // compared by path. For example, tapping the third bundled entry sets mCoverPath to
            // "/assets/cover3.jpg", and only that entry matches.
            if (holder.item.matchesText(mCoverPath)) {
                holder.image.changeSelectedStatus(true);
            } else {
                holder.image.changeSelectedStatus(false);
            }
            holder.image.setSrcBitmap(image);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            CoverViewHolder holder;

            if (view == null) {
                // Rows are inflated without a parent, which is what the lint suppression covers.
                view = mInflater.inflate(R.layout.book_cover_item, null);
                holder = new CoverViewHolder();
                holder.nameView = view.findViewById(R.id.Cover_name);
                holder.image = view.findViewById(R.id.Cover_item_image);
            } else {
                holder = (CoverViewHolder) view.getTag();
            }

            // The tag is set on every call, recycled views included, so applyCover always finds
            // the holder of the tapped view.
            view.setTag(holder);
            holder.item = (CoverItem) this.getItem(position);

            bindView(holder);
            return view;
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_cover_update);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * The custom entry opens the image picker only after the storage permission check; every other
     * entry updates the stored book directly.
     */
    private void applyCover(View view) {
        CoverViewHolder item = (CoverViewHolder) view.getTag();
        if (item.item.type == CoverItem.TYPE_CUSTOM) {
            K12Rely.checkSDCardPermission(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(
                            ActivityUpdateCover.this,
                            ActivityLocalImage.class);
                    intent.putExtra("BookPath", mBookPath);
                    // onActivityResult never checks this request code; it rereads the book
                    // whatever the picker returned.
                    startActivityForResult(intent, 9);
                    Util.overridePendingTransition(
                            ActivityUpdateCover.this,
                            R.anim.pop_in_bottom,
                            R.anim.slide_out_bottom);
                }
            });
        } else {
            BookItem book = DBAdapter.getInstance().queryBook(mBookPath);
            if (book == null) {
                return;
            }

            // Set to the entry's own path rather than the stored file, so the tapped entry matches
            // in bindView by path equality.
            mCoverPath = item.item.path;

            // The default entry stores the book's real cover file. Types 26 and 27 use the
            // downloaded icon for mPicUrl, and the others use the local cover path. When that file
            // is absent, the icon path for the cloud cover URL is stored instead.
            if (item.item.type == CoverItem.TYPE_DEFAULT) {

                if (book.mType == 26) {
                    book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
                } else if (book.mType == 27) {
                    book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
                } else {
                    book.mCoverPath = PATH.getBookCoverPath(mBookPath);
                }
                if (!FILE.isExist(book.mCoverPath)) {
                    book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(book.mType, book.mBookID));
                }
            } else {
                // Key plus title gives one saved file per entry and book name. An existing file is
                // reused. Otherwise the bitmap drawn in the tapped cell, image plus title, is
                // written and also put in the loader cache.
                String cover = PATH.getCoverDir() + item.item.key + mBookName;
                if (!FILE.isExist(cover)) {
                    Bitmap bitmap = item.image.getDrawBitmap();
                    BitmapUtil.saveBitmapToFile(bitmap, cover);
                    VolleyLoader.getInstance().addCache(cover, bitmap);
                }
                book.mCoverPath = cover;
            }

            // The database is updated first; the redraw then reselects cells using the new
            // mCoverPath.
            DBAdapter.getInstance().updateBook(book);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        BookItem book = null;
        book = DBAdapter.getInstance().queryBook(mBookPath);
        if (book != null) {
            // A missing cover becomes the default entry's path, so matchesText is not handed null.
            mCoverPath = StringUtil.isEmpty(book.mCoverPath) ? (mAdapter != null ? mAdapter.items[0].path : "") : book.mCoverPath;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Covers load again on every attach, each time with a new adapter. If the book is not
        // found, no adapter is set but the click listener still is.
        loadCovers();
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ActivityUpdateCover.this.applyCover(view);
            }
        });
    }

    /**
     * Reads the book, works out the default entry's path, sets the current selection and installs
     * a new adapter.
     */
    private void loadCovers() {

        BookItem book = DBAdapter.getInstance().queryBook(mBookPath);
        if (book == null) {
            return;
        }
        String defaulPath;
        // Type 12 gets an empty default path. Other types resolve it the same way the default
        // branch of applyCover does.
        if (book.mType == 12) {
            defaulPath = "";
        } else {
            if (book.mType == 26) {
                defaulPath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
            } else if (book.mType == 27) {
                defaulPath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
            } else {
                defaulPath = PATH.getBookCoverPath(mBookPath);
            }
            if (!FILE.isExist(defaulPath)) {
                defaulPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(book.mType, book.mBookID));
            }
        }
        // A book with no stored cover starts with the default entry selected, and mCoverPath stays
        // non-null from here on, as matchesText needs.
        mCoverPath = book.mCoverPath;
        if (mCoverPath == null) {
            mCoverPath = defaulPath;
        }
        // Type 12 stores the default choice as the path applyCover builds, which the default
        // entry's empty path cannot match.
        if (book.mType == 12 && (mCoverPath.equals(PATH.getBookCoverPath(mBookPath)) || mCoverPath.equals(
                FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(book.mType, book.mBookID))))) {
            mCoverPath = defaulPath;
        }
        mBookName = book.mName;

        // Entry 0 must stay the default entry, since onActivityResult falls back to items[0].path.
        // The custom entry's path is never loaded, because bindView draws a resource icon for it.
        CoverItem[] items = {
                new CoverItem(CoverItem.TYPE_DEFAULT, defaulPath, "默认封面", 0),
                new CoverItem(CoverItem.TYPE_LOCAL, "/assets/cover1.jpg", "静泊", 0xFF999999),
                new CoverItem(CoverItem.TYPE_LOCAL, "/assets/cover2.jpg", "写意", 0xFFFCB474),
                new CoverItem(CoverItem.TYPE_LOCAL, "/assets/cover3.jpg", "邂逅", -1),
                new CoverItem(CoverItem.TYPE_LOCAL, "/assets/cover4.jpg", "恬适", -1),
                new CoverItem(CoverItem.TYPE_LOCAL, "/assets/cover5.jpg", "清新", 0xFF819D15),
                new CoverItem(CoverItem.TYPE_LOCAL, "/assets/cover6.jpg", "宠趣", 0xFFA07451),
                new CoverItem(CoverItem.TYPE_LOCAL, "/assets/cover7.jpg", "月夜", 0xFFE0C737),
                new CoverItem(CoverItem.TYPE_CUSTOM, "coustom", "自定义", Color.BLACK)};
        mAdapter = new CoverAdapter(items);
        mGrid.setAdapter(mAdapter);
        // The title is normalized only after the entries are built; any later bindView or
        // applyCover call uses the normalized form.
        mBookName = StringUtil.normalize(mBookName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            this.mBookPath = intent.getStringExtra("BookPath");
        }
        mInflater = LayoutInflater.from(getApplicationContext());
        setContentView(R.layout.book_cover_update);
        // The grid lookup must follow setContentView; its adapter and click handler are attached
        // later, in onAttachedToWindow.
        mGrid = findViewById(R.id.skin_grid_id);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
