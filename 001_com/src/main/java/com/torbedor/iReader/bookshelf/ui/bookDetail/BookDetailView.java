/*
 * Shows the detail page of one shelf book. The constructor inflates the layout, then bindBook
 * loads the BookItem from DBAdapter by id and fills in the cover, title, author, format, location
 * and size. Clicking the summary, or the author, format and size lines when the book has a
 * positive mBookID, first fires the ItemClickCallback and then opens an online detail page through
 * PageRouter. Clicking the cover opens ActivityUpdateCover, and clicking the location opens a
 * LocalBookFragment; both also fire the callback first. The view expects its Context to be an
 * Activity, and an ActivityBookShelf for the location action.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ActivityUpdateCover;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;
import com.torbedor.read.edu.R;

import java.io.File;

import app.core.PageRouter;
import app.core.StringUtil;

@SuppressLint("ViewConstructor")
public class BookDetailView extends FrameLayout {

    public TextView nameView;
    private TextView authorView;
    private TextView formatView;
    private TextView sizeView;
    private TextView locationView;
    private TextView summaryView;
    private SelectedView coverView;
    private String parentPath;
    public BookItem bookItem;
    private String unknownText;
    private View placeholderView;
    /**
     * Does nothing until bindBook has loaded a book.
     */
    private View.OnClickListener detailClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (bookItem == null) {
                return;
            }
            if (clickListener != null) {
                clickListener.onItemClick();
            }
            String url;
            // Types 26 and 27 open a plugin page whose query carries the id, the URI-encoded name
            // and the type; all other types open URL_BOOK_ONLINE_DETAIL with the id appended.
            if (bookItem.mType == 26 || bookItem.mType == 27) {
                url = "plugin://pluginwebdiff_k12bookstore/BookStoreFragment?key=ch_readClub_detail&id=" + bookItem.mBookID + "&name=" + Uri.encode(bookItem.mName) + "&reqType=" + bookItem.mType;
                url = URL.appendURLParam(url);
            } else {
                url = URL.URL_BOOK_ONLINE_DETAIL + bookItem.mBookID;
            }
            // The context is cast to Activity, so this view must be hosted in one.
            PageRouter.openUrl((Activity) getContext(), url, null);
        }
    };

    private OnClickListener actionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick();
            }
            // Opens the local files tab (tab 1) at the book's folder and passes the file name.
            // parentPath is set in bindBook.
            if (v == locationView) {
                Bundle bundle = new Bundle();
                bundle.putInt("tab", 1);
                bundle.putString("Path", parentPath);
                bundle.putString("BookName", FILE.getName(bookItem.mFile));
                ActivityBookShelf activity = (ActivityBookShelf) getContext();
                activity.getCoverFragmentManager().startFragment(new LocalBookFragment(), bundle);
            } else if (v == coverView) {
                // Hands the book's file path to the cover editor and slides it in from the bottom.
                Intent intent = new Intent(getContext(), ActivityUpdateCover.class);
                intent.putExtra("BookPath", bookItem.mFile);
                getContext().startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            }
        }
    };

    private ItemClickCallback clickListener;

    public BookDetailView(final Context context, Long bookId) {
        super(context);
        init(context);
        bindBook(bookId);
    }

    public BookDetailView(final Context context, AttributeSet attrs, Long bookId) {
        super(context, attrs);
        init(context);
        bindBook(bookId);
    }

    public BookDetailView(final Context context, AttributeSet attrs, int defStyle, Long bookId) {
        super(context, attrs, defStyle);
        init(context);
        bindBook(bookId);
    }

    /**
     * Null or empty values become the localized unknown text.
     */
    private String valueOrUnknown(String value) {
        if (value == null || value.equals("")) {
            return unknownText;
        } else {
            return value;
        }
    }

    /**
     * Blank titles become the unknown text. For types 26 and 27 the title is wrapped in 《》 unless
     * it already starts with 《, so "Poems" becomes "《Poems》". This method reads bookItem, so it
     * must run after bindBook has loaded it.
     */
    private String formatTitle(String title) {
        if (StringUtil.isBlank(title)) {
            return unknownText;
        }
        if (bookItem.mType == 26 || bookItem.mType == 27) {
            if (!title.startsWith("《")) {
                title = "《" + title + "》";
            }
        }
        return title;

    }

    /**
     * Maps mType to a format label. Type 1 uses the file's extension in upper case and falls back
     * to TXT only when there is none; any type not listed returns the unknown text.
     */
    private String getFormatLabel(int fileType) {
        String format = unknownText;
        switch (fileType) {
            case 1:
                String type = FILE.getExt(bookItem.mFile);
                if (!TextUtils.isEmpty(type)) {
                    format = type.toUpperCase();
                    break;
                }
                format = "TXT";
                break;
            case 2:
                format = "UMD";
                break;
            case 3:
                format = "CHM";
                break;
            case 4:
                format = "HTM";
                break;
            case 5:
            case 24:
                format = "EPUB";
                break;
            case 6:
                format = "IMG";
                break;
            case 7:
                format = "PDB";
                break;
            case 8:
                format = "EBK2";
                break;
            case 9:
            case 10:
                format = "EBK3";
                break;
            case 12:
                format = "PDF";
                break;
            case 14:
                format = "DOC";
                break;
            case 15:
                format = "DOCX";
                break;
            case 16:
                format = "WPS";
                break;
            case 17:
                format = "XLS";
                break;
            case 18:
                format = "XLSX";
                break;
            case 19:
                format = "ET";
                break;
            case 20:
                format = "PPT";
                break;
            case 21:
                format = "PPTX";
                break;
            case 22:
                format = "DPS";
                break;
            case 25:
                format = "MOBI";
                break;
        }
        return format;
    }

    private void init(Context context) {
        unknownText = context.getResources().getString(R.string.book_detail_unknow_info);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true the layout is added under this FrameLayout, and inflate
        // returns this view as v.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.book_detail_view, this, true);
        nameView = (TextView) v.findViewById(R.id.bookdetaild_name);
        authorView = (TextView) v.findViewById(R.id.bookdetaild_author);
        formatView = (TextView) v.findViewById(R.id.bookdetaild_type);
        sizeView = (TextView) v.findViewById(R.id.bookdetaild_filelength);
        locationView = (TextView) v.findViewById(R.id.bookdetaild_location);
        summaryView = (TextView) v.findViewById(R.id.bookdetaild_summary);
        coverView = (SelectedView) v.findViewById(R.id.Cover_detail_image);
        // Summary and cover are always clickable; the other lines get listeners in bindBook,
        // depending on the book.
        summaryView.setOnClickListener(detailClickListener);
        coverView.setOnClickListener(actionClickListener);
    }

    @SuppressLint({"DefaultLocale", "SdCardPath", "RtlHardcoded"})
    public void bindBook(Long bookId) {
        // When the database has no such book, the method returns and the layout keeps its default
        // content.
        bookItem = DBAdapter.getInstance().queryBook(bookId);
        if (bookItem == null) {
            return;
        }
        if (CartoonUtil.isDownloadComplete(bookItem)) {
            locationView.setVisibility(View.GONE);
        } else if (bookItem != null && bookItem.mType == 26 || bookItem.mType == 27) {
            locationView.setVisibility(View.GONE);
        }
        // Only books with a positive mBookID get the online-detail click on author, format and
        // size; for the others the summary is hidden instead.
        if (bookItem != null && bookItem.mBookID > 0) {
            authorView.setOnClickListener(detailClickListener);
            formatView.setOnClickListener(detailClickListener);
            sizeView.setOnClickListener(detailClickListener);
        } else {
            summaryView.setVisibility(View.GONE);
        }
        if (bookItem == null) {
            return;
        }

        File file = new File(bookItem.mFile);

        parentPath = file.getParent();
        // Prefers the local cover file. When that file doesn't exist, it uses the path derived
        // from the cover URL that CloudSyncManager builds for this type and id.
        String localCoverPathHashCode = PATH.getBookCoverPath(bookItem.mFile);
        if (!FILE.isExist(localCoverPathHashCode)) {
            localCoverPathHashCode = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(bookItem.mType, bookItem.mBookID));
        }
        // The fallback is stored on this BookItem only when the book has no cover path of its own.
        if (StringUtil.isEmpty(bookItem.mCoverPath)) {
            bookItem.mCoverPath = localCoverPathHashCode;
        }
        // For type 12, a cover path equal to the derived path counts as no cover, so no bitmap is
        // loaded.
        String coverPath = ((bookItem.mType == 12) && (localCoverPathHashCode.equals(bookItem.mCoverPath))) ? "" : bookItem.mCoverPath;
        Bitmap cover = null;
        if (bookItem != null && !TextUtils.isEmpty(coverPath)) {
            cover = VolleyLoader.getInstance().get(coverPath, BookImageView.COVER_WIDTH, BookImageView.COVER_HEIGHT);
        }
        // Without a usable bitmap, the cover view draws the book name instead.
        if (BitmapUtil.isBitmapInvalid(cover)) {
            coverView.setFont(bookItem.mName, 0);
        }
        coverView.setNameTopPadding(Util.dipToPixel(getContext(), 8));
        coverView.setSrcBitmap(cover);
        coverView.setSelectedGravity(Gravity.TOP | Gravity.RIGHT);
        coverView.changeSelectedStatus(true);
        nameView.setText(formatTitle(bookItem.mName));
        String author = String.format(APP.getString(R.string.bookshelf__detial_view__author), TextUtils.htmlEncode(valueOrUnknown(bookItem.mAuthor)));
        // The author name is escaped before HTML parsing, so markup characters in it show as
        // text.
        authorView.setText(Html.fromHtml(author));
        // getFormatLabel already falls back to the unknown text; the label is inserted into an
        // HTML string template.
        String format = String.format(APP.getString(R.string.bookshelf__detial_view__format), valueOrUnknown(getFormatLabel(bookItem.mType)));
        formatView.setText(Html.fromHtml(format));
        String strLocation;
        // A file path with no parent folder gets the not-downloaded text in the tertiary colour
        // and no click action. Otherwise the location text uses the secondary colour and is
        // clickable.
        if (file.getParent() == null) {
            strLocation = APP.getString(R.string.bookshelf_sync_undownload_location_720);
            this.locationView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            strLocation = APP.getString(R.string.book_detail_location);
            this.locationView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            locationView.setOnClickListener(actionClickListener);
        }
        // Files in app-private storage show the phone-memory label instead and keep any click
        // listener set above.
        if (null != bookItem.mFile && bookItem.mFile.startsWith("/data/data/")) {

            strLocation = APP.getString(R.string.phone_memory);
        }
        locationView.setText(strLocation);

        if (bookItem.mLastPageTitle == null) {
            bookItem.mLastPageTitle = unknownText;
        }

        // Looks up mCharset in the value array and reads the label at the same index in the
        // display array. Type 2 uses the UMD arrays, and a value that isn't found keeps the
        // unknown text.
        int arrayIndexs = R.array.charset_array;
        int arrayValues = R.array.charset_value;
        if (2 == bookItem.mType) {
            arrayIndexs = R.array.umd_charset_array;
            arrayValues = R.array.umd_charset_value;
        }
        String charsets = bookItem.mCharset;
        String charset = unknownText;
        int index = Util.getResArrayIndex(getContext(), arrayValues, charsets);
        if (index >= 0) {
            charset = Util.getResArrayValue(getContext(), arrayIndexs, index);
        }

        String size = "";

        if (file.exists()) {
            // Shows the size in KB with two decimals below 1024 KB and in MB otherwise. For
            // example, 512000 bytes gives 500.00KB, and 1572864 bytes is 1536 KB, shown as 1.50MB.
            // A missing file shows the unknown text.
            Double fileSize = (double) (file.length() / 1024d);
            if (fileSize < 1024) {
                size += String.format("%.2fKB", fileSize);
            } else {
                fileSize /= 1024;

                size += String.format("%.2fMB", fileSize);
            }
        } else {
            size += getContext().getResources().getString(R.string.book_detail_unknow_info);
        }

        String fileSize = String.format(APP.getString(R.string.bookshelf__detial_view__size), size);
        sizeView.setText(Html.fromHtml(fileSize));
    }

    public void setClickListener(ItemClickCallback callback) {
        this.clickListener = callback;
    }

    public static interface ItemClickCallback {
        void onItemClick();
    }
}
