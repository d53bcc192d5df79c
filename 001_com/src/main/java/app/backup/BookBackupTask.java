/*
 * Uploads a book's metadata as a form-encoded POST so the book can be backed up. execute reads the
 * BookItem and builds a head JSON with buildHeadJson. It wraps that JSON with bookid, booktype and
 * version form fields and hands the bytes to a fresh UploadRequest, whose CacheHttpClient saves
 * the response to the file named by bookKey. The listener built in the constructor maps HTTP
 * events onto the inherited ResultListener. setChapterCount and setFeatures must be called before
 * execute for their values to reach the JSON.
 */
package app.backup;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

public class BookBackupTask extends BackupTask {

    public class RequestKeys {
        public static final String HEAD = "head";
        public static final String FEATURES = "features";
    }

    /**
     * Keys shared by the head JSON and the form fields built in execute.
     */
    public class BookHeadKeys {
        public static final String BOOK_ID = "bookid";
        public static final String BOOK_TYPE = "booktype";
        public static final String BOOK_NAME = "bookname";
        public static final String BOOK_SIZE = "booksize";
        public static final String CHAP_COUNT = "chapcount";
        public static final String VERSION = "version";
    }

    /**
     * Holds one CacheHttpClient. configure must run before send, which uses httpClient.
     */
    public class UploadRequest {

        public String url;
        public String localPath;

        /**
         * Created anew by each configure call, so every request gets its own client bound to the
         * given listener.
         */
        public CacheHttpClient httpClient;

        public void configure(String url, String localPath, HttpEventListener listener) {
            this.url = url;
            this.localPath = localPath;
            httpClient = new CacheHttpClient();

            httpClient.setOnHttpEventListener(listener);
        }

        public void send(byte[] data) {
            // A null body sends nothing and fires no listener event, but an empty array is still
            // posted.
            if (data == null) return;
            // The stored url passes through URL.appendURLParam only here, at send time, not in
            // configure.
            String url = URL.appendURLParam(this.url);
            httpClient.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            httpClient.postBytesDownload(url, data, localPath);
        }
    }

    public UploadRequest uploadRequest;

    public int chapterCount;
    public ArrayList<String> features;

    public BookBackupTask(String url) {
        super(url);
        // The listener is built here so that httpListener is already set when execute passes it to
        // configure.
        createListener();
    }

    /**
     * 构建提交用的json，失败返回null
     */
    private String buildHeadJson(String bookName, long bookSize, int filetype) {
        try {
            // Resulting shape is
            // {"head":{bookname,booktype,booksize,chapcount,version},"features":[...]}.
            JSONObject mainJson = new JSONObject();
            JSONObject headJson = new JSONObject();
            JSONArray featuresJson = new JSONArray();

            headJson.put(BookHeadKeys.BOOK_NAME, bookName);
            headJson.put(BookHeadKeys.BOOK_TYPE, filetype);
            headJson.put(BookHeadKeys.BOOK_SIZE, bookSize);
            headJson.put(BookHeadKeys.CHAP_COUNT, chapterCount);
            // The head's version is always 0; the version argument of execute only goes into the
            // form field.
            headJson.put(BookHeadKeys.VERSION, 0);

            mainJson.put(RequestKeys.HEAD, headJson);

            // Null features become an empty array, not a missing key.
            if (features != null) {
                for (int i = 0; i < features.size(); i++) {
                    featuresJson.put(features.get(i));
                }
            }
            mainJson.put(RequestKeys.FEATURES, featuresJson);
            return mainJson.toString();
        } catch (Exception e) {
            // A JSON failure is logged and reported as null, which makes execute return without
            // posting and without calling the result listener.
            LOG.e(e);
            return null;
        }
    }

    private void createListener() {
        httpListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int msgType, Object obj) {
                // Message type 7 reports success and type 0 reports failure, both with the book's
                // file path; every other type is ignored. resultListener is read when the event
                // arrives, so it may be set after execute.
                switch (msgType) {
                    case 7:
                        if (resultListener != null) {
                            resultListener.onSuccess(filePath);
                        }
                        break;
                    case 0:
                        if (resultListener != null) {
                            resultListener.onError(filePath);
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void execute(BookItem bookItem, String saveFileName, int version) {
        // A null item is ignored silently, and no listener is called.
        if (bookItem == null) {
            return;
        }
        // saveFileName doubles as the local path where the server's response is written.
        bookKey = saveFileName;
        filePath = bookItem.mFile;

        String bookName = bookItem.mName;
        int bookId = bookItem.mBookID;
        int fileType = bookItem.mType;
        // The size is read from the book file on disk, not taken from the item.
        long bookSize = FILE.getSize(filePath);

        // Only types 1 and 10 fill the body. For any other type postData stays empty, and that
        // empty body is still posted because send only skips null.
        String postData = "";
        if (fileType == 1) {
            String headJson = buildHeadJson(bookName, bookSize, fileType);
            if (headJson == null) {
                return;
            }
            // Type 1 sends an empty bookid value.
            postData =
                    BookHeadKeys.BOOK_ID
                            + "="
                            + ""
                            + "&"
                            + BookHeadKeys.BOOK_TYPE
                            + "="
                            + fileType
                            + "&"
                            + BookHeadKeys.VERSION
                            + "="
                            + version;
            // Example result: "bookid=&booktype=1&version=3&parameter=" followed by the
            // URL-encoded JSON.
            postData += "&parameter=" + URLEncoder.encode(headJson);
        } else if (fileType == 10) {
            String headJson = buildHeadJson(bookName, bookSize, fileType);
            if (headJson == null) {
                return;
            }
            // Type 10 sends the item's numeric book id.
            postData =
                    BookHeadKeys.BOOK_ID
                            + "="
                            + bookId
                            + "&"
                            + BookHeadKeys.BOOK_TYPE
                            + "="
                            + fileType
                            + "&"
                            + BookHeadKeys.VERSION
                            + "="
                            + version;
            postData += "&parameter=" + URLEncoder.encode(headJson);
        }
        try {
            // A new UploadRequest replaces any earlier one, so a second execute drops the
            // reference to the first client.
            uploadRequest = new UploadRequest();
            uploadRequest.configure(url, bookKey, httpListener);
            uploadRequest.send(postData.getBytes("utf-8"));
        } catch (Exception e) {
            // Encoding or request setup failures are only printed; the result listener is not
            // told.
            e.printStackTrace();
        }
    }

    public void setChapterCount(int chapCount) {
        this.chapterCount = chapCount;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }
}
