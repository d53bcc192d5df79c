package app.backup;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * The magazine form of BookBackupTask: posts the magazine's id, type and version, without the
 * head json; the answer is saved under the save name and reported through the same listener.
 */
public class MagazineBackupTask extends BookBackupTask {

    public MagazineBackupTask(String url) {
        super(url);
    }

    @Override
    public void execute(BookItem bookItem, String saveFileName, int version) {
        if (bookItem == null) {
            return;
        }
        bookKey = saveFileName;
        filePath = bookItem.mFile;
        String postData = BookHeadKeys.BOOK_ID + "=" + bookItem.mBookID
                + "&" + BookHeadKeys.BOOK_TYPE + "=" + bookItem.mType
                + "&" + BookHeadKeys.VERSION + "=" + version;
        try {
            uploadRequest = new UploadRequest();
            uploadRequest.configure(url, bookKey, httpListener);
            uploadRequest.send(postData.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
