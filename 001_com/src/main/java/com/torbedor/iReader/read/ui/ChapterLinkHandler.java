package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.ad.ui.video.AdVideoActivity;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import app.core.AutoOrderFeeManager;
import app.core.PageRouter;
import app.core.QrResultParser;
import app.core.StringUtil;

public class ChapterLinkHandler {

    private static final String KEY_BOOK_ID = "bookid";
    private static final String KEY_CHAP_ID = "chapid";
    private static final String KEY_BOOK_NAME = "bookname";
    private static final String KEY_AD_ID = "zyadid";
	private static final String HTTPS_SCHEME = "https://";
	private static final String HTTP_SCHEME = "http://";

    /**
     * Acts only when bookid, chapid and bookname are all present. Non-numeric ids throw
     * NumberFormatException, which is caught and logged.
     */
    private void handleChapterLink(String packageUri) {
        if (packageUri == null)
            return;

        try {
            Uri urib = Uri.parse(packageUri);
            String strBookId = urib.getQueryParameter(KEY_BOOK_ID);
            String strChapId = urib.getQueryParameter(KEY_CHAP_ID);
            String strBookName = urib.getQueryParameter(KEY_BOOK_NAME);
            String strPK = urib.getQueryParameter("pk");
            if (!TextUtils.isEmpty(strBookId) && !TextUtils.isEmpty(strChapId) && !TextUtils.isEmpty(strBookName)) {
                int mBookId = Integer.parseInt(strBookId);
                int mChapId = Integer.parseInt(strChapId);
                String mChapUrl = Util.getBookChapDownloadURL(mBookId, mChapId);
                // A pk value from the link is passed through unchanged before appendURLParam adds
                // the shared parameters.
                if (!TextUtils.isEmpty(strPK))
                    mChapUrl = mChapUrl + "&pk=" + strPK;
                mChapUrl = URL.appendURLParam(mChapUrl);
                String mBookName = strBookName;
                // The file name comes from the link itself, e.g. bookname "../x" resolves outside
                // the book directory and the download is refused.
                String mBookPath = PATH.getBookDir() + mBookName + ".ebk3";
                if (!isInsideDir(PATH.getBookDir(), mBookPath)) {
                    return;
                }
                // Brackets are stripped only for the toast text; the file path keeps them.
                mBookName = mBookName.replace("《", "").replace("》", "");

                // An existing file is reported and not downloaded again.
                if (FILE.isExist(mBookPath)) {
                    APP.showToast(APP.getString(R.string.txt_tip_bookexits) + mBookName);
                    return;
                }

                // Fixed default values passed with every chapter-link download request.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("getDRMAuth", false);
                params.put("bookVersion", 0);
                params.put("resourceName", "");
                params.put("resourceId", 0);
                params.put("resourceType", 0);
                params.put("resourceVersion", 0);

                Ebk3DownloadManager.getInstance().downloadBook(mBookId, mBookPath, 0, "", mChapUrl, params);
                APP.showToast(R.string.txt_tip_addbooktodownload);
            }
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    /**
     * Canonical paths resolve "..", and appending the separator stops sibling folders from
     * matching, e.g. base "/sd/books" becomes prefix "/sd/books/", so "/sd/books2/a" fails. The
     * directory itself and any canonicalization failure both return false.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The author argument receives the current book's mName from handleUrl and becomes the epub
     * file name.
     */
    private void downloadEpub(String author, String url) {
        if (url == null)
            return;

        try {
            Uri uri = Uri.parse(url);
            String strBookId = uri.getQueryParameter(KEY_BOOK_ID);
            if (TextUtils.isEmpty(strBookId) || TextUtils.isEmpty(author))
                return;

            int bookId = Integer.parseInt(strBookId);

            String downUrl = Ebk3DownloadManager.getInstance().getChapFeeUrl(bookId);
            downUrl = downUrl + "&pk=EPS";
            downUrl = URL.appendURLParam(downUrl);

            String bookName = author;
            String mBookPath = PATH.getBookDir() + bookName + ".epub";
            bookName = bookName.replace("《", "").replace("》", "");

            // A net type of -1 is treated as offline, and nothing is queued.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }

            AutoOrderFeeManager.getInstance().addFee(downUrl, mBookPath, 4);
            // The dialog's tag is mBookPath, which onCancel receives and passes to disposeFee.
            APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {

                @Override
                public void onCancel(Object tag) {
                    String url = (String) tag;
                    AutoOrderFeeManager.getInstance().disposeFee(url);
                }
            }, mBookPath);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Strips the scheme and opens the remainder through PageRouter with localChapterTail set; an
     * empty remainder opens nothing.
     */
    private void openGiftAuthor(String url) {
        if (url == null)
            return;

        try {
            String authorUrl = url.replace("iReaderGiftAuthor://", "");
            Bundle bundle = new Bundle();
            bundle.putBoolean("localChapterTail", true);
            if (!StringUtil.isEmpty(authorUrl))
                PageRouter.openUrlCore(true, PluginRely.getCurrActivity(), authorUrl, bundle,
                        -1, true);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Book id and chapter index default to empty strings when cur or its BookItem is null; URL
     * parse errors are logged.
     */
    private void reportAdClick(AbstractBook cur, String url) {
        String adId = "";
        String chapId = "";
        String bookId = "";
        if (cur != null) {
            BookItem mBook = cur.getBookItem();
            if (mBook != null) {
                bookId = mBook.mBookID + "";
            }
            chapId = cur.getCurrChapIndex() + "";
        }
        if (url == null)
            return;

        try {
            Uri uri = Uri.parse(url);
            adId = uri.getQueryParameter(KEY_AD_ID);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void openAdVideo(Context context, String url) {

        if (TextUtils.isEmpty(url)) return;
        if (DeviceInfor.getNetType(context) == -1) {
			APP.showToast(R.string.video_network_error);
			return;
        }

        String mVideoUrl = url.replace("iReaderAdVideo://", HTTP_SCHEME);
        Intent intent = new Intent(context, AdVideoActivity.class);
        intent.putExtra("VideoUrl", mVideoUrl);
        ((Activity) context).startActivityForResult(intent, 8449);
    }

    public void noopAction(Activity context, String cmd, int chapID, String param, int isChapAd) {

    }

    public void handleUrl(Context context, AbstractBook cur, String url) {
        try {
            if (url.startsWith("iReaderStore://")) {
                return;
            } else if (url.startsWith("iReaderAdVideo://")) {
                openAdVideo(context, url);
            } else if (url.startsWith("iReaderAudio://")) {
                return;
            } else if (url.startsWith("iReaderApp://")) {
                return;
            } else if (url.startsWith("iReaderChap://")) {
                handleChapterLink(url);
            } else if (url.startsWith("iReaderGiftAuthor://")) {
                return;
            } else if (url.startsWith("iReaderEpub://")) {
                // The epub branch needs the current book item to name the file; otherwise the link
                // is ignored.
                if (cur != null && cur.getBookItem() != null)
                    downloadEpub(cur.getBookItem().mName, url);
            } else {
                if (!url.startsWith("/") && !url.toLowerCase().startsWith(HTTP_SCHEME) && !url.toLowerCase().startsWith(HTTPS_SCHEME)) {
                    url = HTTP_SCHEME + url;
                }

                APP.clearBookStatus();
                // URLs that QrResultParser supports open in the in-app web activity; others go to
                // the external browser.
                if (QrResultParser.isSupportedUrl(url)) {
                    OnlineLauncher.openWebActivity(APP.getCurrActivity(), url, false);
                } else {
                    APP.openURLByBrowser(url);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void handleChapAdv(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        String tempUrl = url.replace("iReaderChapAdv://", "");
        String[] array = tempUrl.split("@");
        if (array.length < 2) return;
        String actionType = array[0].replace("actionType.", "");
        String targetUrl = array[1].replace("url=", "");
        if (actionType.equals("2")) {
            targetUrl = targetUrl.replace("iReaderStore://", "http://");
            OnlineLauncher.openOnlineCurrent(targetUrl, "");
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
            } catch (ActivityNotFoundException e) {
                LOG.e(e);
            }
        }
    }
}
