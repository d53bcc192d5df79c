/*
 * Downloads whatever one serialized chapter still lacks on disk: a preset-resource zip, the book
 * header file, a shared resource file, a chapter list and the chapter itself. start() has
 * queueMissingDownloads() build one child task per missing item and count them in pendingCount,
 * then starts every child. Each child's listener calls finishChild on success, which lowers the
 * count and completes this task when it reaches zero. A failed child fails this task through
 * onFailed. When needNotify is set, completion queues a further chapter download and broadcasts
 * its outcome as an app message.
 */
package app.normeza.download;

import android.text.TextUtils;

import bookdownload.BookDownloadRecord;
import chapter.ChapPathHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import epub.EpubHelper;
import net.NetTask;
import net.ReadStateInfo;

import java.util.ArrayList;
import java.util.Iterator;

import com.torbedor.iReader.core.download.DownloadTask;
public final class ChapDownloadTask extends DownloadTask {
   /**
    * Child tasks for the current run, null until the first is queued; cancel, pause and restart
    * empty it.
    */
   public ArrayList<DownloadTask> children;
   /**
    * Children not yet finished; raised once for each child queued and lowered by onChildDone.
    */
   public int pendingCount;
   /**
    * When true, queueMissingDownloads never queues the chapter child, and complete() fetches the
    * chapter afterwards and reports the result.
    */
   public boolean needNotify;
   /**
    * When true, only the book header file can be queued, and the catalog is never updated.
    */
   public boolean noEpub;
   public BookCatalog catalog;
   public DownloadInfo downloadInfo;
   public String bookPath;
   public String pubResPathName;
   public String preResPathName;

   public ChapDownloadTask(BookCatalog catalog, DownloadInfo downloadInfo) {
      this(false, catalog, downloadInfo);
   }

   /**
    * Normalizes bookName inside the passed DownloadInfo itself, so the caller's object changes,
    * before the book path is built from it. The shared resource file is first saved under its
    * version-0 name and renamed once its real version is known.
    */
   public ChapDownloadTask(boolean noEpub, BookCatalog catalog, DownloadInfo downloadInfo) {
      this.noEpub = noEpub;
      this.catalog = catalog;
      this.downloadInfo = downloadInfo;
      downloadInfo.bookName = PATH.getRealSerializedepubBookName(this.downloadInfo.bookName);
      this.bookPath = PATH.getSerializedEpubBookDir(this.downloadInfo.bookId) + this.downloadInfo.bookName;
      this.pubResPathName = PATH.getSerializedEpubResPathName(this.downloadInfo.bookId, 0);
      this.preResPathName = PATH.getSerializedEpubPreResPathName(this.downloadInfo.bookId);
   }

   /**
    * Builds a child but does not start it; start() does. The listener tells the download kinds
    * apart only by comparing savePath with the stored paths, so those paths must stay fixed while
    * children run.
    */
   private void downloadFile(String url, String savePath) {
      try {
         NetTask fileTask;
         if (TextUtils.equals(this.preResPathName, savePath)) {
            fileTask = new FileDownloadTask(this.downloadInfo.bookId, url, savePath, true, "zip");
         } else {
            fileTask = new FileDownloadTask(this.downloadInfo.bookId, url, savePath);
         }

         fileTask.setListener(new ReadStateInfo() {
            @Override
            public void onFinish(NetTask task, boolean success, Object result) {
               if (success) {
                  // The shared resource file has arrived under its version-0 name. The version is
                  // read from the file, and the file is moved to its versioned name; for version 3
                  // that is getSerializedEpubResPathName(bookId, 3).
                  if (ChapDownloadTask.getPubResPathName(ChapDownloadTask.this) != null && ChapDownloadTask.getPubResPathName(ChapDownloadTask.this).equals(savePath)) {
                     int version = core.getNormeZaPubResVersion(ChapDownloadTask.getPubResPathName(ChapDownloadTask.this));
                     String resPathName = PATH.getSerializedEpubResPathName(ChapDownloadTask.getDownloadInfo(ChapDownloadTask.this).bookId, version);
                     FILE.rename(ChapDownloadTask.getPubResPathName(ChapDownloadTask.this), resPathName);
                  }

                  // The header file has arrived, so the catalog is refreshed from it.
                  if (ChapDownloadTask.getCatalog(ChapDownloadTask.this) != null && ChapDownloadTask.getBookPathOf(ChapDownloadTask.this) != null && ChapDownloadTask.getBookPathOf(ChapDownloadTask.this).equals(savePath) && !ChapDownloadTask.isNoEpub(ChapDownloadTask.this)) {
                     EpubHelper.updateCatalog(ChapDownloadTask.getCatalog(ChapDownloadTask.this), ChapDownloadTask.getDownloadInfo(ChapDownloadTask.this), null);
                  }

                  // The preset-resource zip is unpacked against the book path. A failed unpack
                  // fails the whole task and returns before finishChild, so the count is not
                  // lowered.
                  if (ChapDownloadTask.getPreResPathName(ChapDownloadTask.this) != null && ChapDownloadTask.getPreResPathName(ChapDownloadTask.this).equals(savePath)) {
                     boolean unzipSuccess = EpubHelper.unzipPreRes(ChapDownloadTask.getDownloadInfo(ChapDownloadTask.this).bookId, ChapDownloadTask.getPreResPathName(ChapDownloadTask.this), ChapDownloadTask.getBookPathOf(ChapDownloadTask.this));
                     if (!unzipSuccess) {
                        ChapDownloadTask.this.onFailed("unZipSuccess=false,preZipResPathName=" + ChapDownloadTask.getPreResPathName(ChapDownloadTask.this));
                        return;
                     }

                     // After unpacking, any shared resource file still under its version-0 name is
                     // given its versioned name, as for a direct download.
                     if (ChapDownloadTask.getPubResPathName(ChapDownloadTask.this) != null) {
                        int version = core.getNormeZaPubResVersion(ChapDownloadTask.getPubResPathName(ChapDownloadTask.this));
                        String resPathName = PATH.getSerializedEpubResPathName(ChapDownloadTask.getDownloadInfo(ChapDownloadTask.this).bookId, version);
                        FILE.rename(ChapDownloadTask.getPubResPathName(ChapDownloadTask.this), resPathName);
                     }

                     if (ChapDownloadTask.getBookPathOf(ChapDownloadTask.this) != null) {
                        // A book download record for this path whose status is 4 or -1 is dropped
                        // from the manager and from the database.
                        if (DownloadManager.getInstance().getBookDownloads().contains(ChapDownloadTask.getBookPathOf(ChapDownloadTask.this))) {
                           BookDownloadRecord record = DownloadManager.getInstance().getBookDownloads().get(ChapDownloadTask.getBookPathOf(ChapDownloadTask.this));
                           if (record != null && record.mDownloadInfo != null) {
                              int status = record.mDownloadInfo.status;
                              if (status == 4 || status == -1) {
                                 DownloadManager.getInstance().getBookDownloads().remove(ChapDownloadTask.getBookPathOf(ChapDownloadTask.this));
                                 DBAdapter.getInstance().deleteBook(ChapDownloadTask.getBookPathOf(ChapDownloadTask.this));
                              }
                           }
                        }

                        if (ChapDownloadTask.getCatalog(ChapDownloadTask.this) != null && !ChapDownloadTask.isNoEpub(ChapDownloadTask.this)) {
                           EpubHelper.updateCatalog(ChapDownloadTask.getCatalog(ChapDownloadTask.this), ChapDownloadTask.getDownloadInfo(ChapDownloadTask.this), null);
                        }
                     }
                  }

                  // Reached by every successful download except a failed unpack, and it counts the
                  // child as done.
                  ChapDownloadTask.finishChild(ChapDownloadTask.this);
               } else {
                  ChapDownloadTask.this.onFailed(result);
               }

            }
         });
         if (this.children == null) {
            this.children = new ArrayList();
         }

         ((ArrayList) this.children).add(fileTask);
      } catch (Exception e) {
      }

   }

   /**
    * Queues the chapter content as a child. Success counts down like a file child, and failure
    * fails the parent.
    */
   private void addChapterTask() {
      NetTask chapterTask = new ChapterDownloadTask(this.downloadInfo);
      chapterTask.setListener(new ReadStateInfo() {
         @Override
         public void onFinish(NetTask task, boolean success, Object result) {
            if (success) {
               ChapDownloadTask.finishChild(ChapDownloadTask.this);
            } else {
               ChapDownloadTask.this.onFailed(result);
            }

         }
      });
      if (this.children == null) {
         this.children = new ArrayList();
      }

      ((ArrayList) this.children).add(chapterTask);
   }

   /**
    * Ignored while state is 3. Example: three children give pendingCount 3, and the third success
    * lowers it to 0 and calls complete().
    */
   private void onChildDone() {
      if (this.state != 3) {
         --this.pendingCount;
         if (this.pendingCount == 0) {
            this.complete();
         }

      }
   }

   /**
    * Also zeroes the count, so the next queueMissingDownloads recounts from scratch.
    */
   private void clearChildren() {
      if (this.children != null) {
         this.children.clear();
      }

      this.pendingCount = 0;
   }

   /**
    * Each check looks at local files, so repeated calls queue only what is still missing. Once the
    * zip is queued, the header, shared resource and chapter list checks are skipped. Example:
    * noEpub false, zip needed, chapter file absent, needNotify false gives pendingCount 2, for the
    * zip and the chapter.
    */
   private void queueMissingDownloads() {
      String chapPathName = ChapPathHelper.getChapPathName(this.downloadInfo.bookId, this.downloadInfo.chapterId);
      String epubChapPathName = PATH.getSerializedEpubChapPathName(this.downloadInfo.bookId, this.downloadInfo.chapterId);
      String chapListPathName = PATH.getChapListPathName_New(this.downloadInfo.bookId);
      boolean zipQueued = false;
      if (!this.noEpub) {
         DownloadInfo info = this.downloadInfo;
         if (EpubHelper.needZipDownload(info.bookName, info.bookId)) {
            ++this.pendingCount;
            String zipUrl = URL.URL_EPUB_ZIP_DOWNLOAD;
            this.downloadFile(URL.appendURLParam(zipUrl + this.downloadInfo.bookId), this.preResPathName);
            zipQueued = true;
         }
      }

      if (!zipQueued && !FILE.isExist(this.bookPath)) {
         ++this.pendingCount;
         this.downloadFile(URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + this.downloadInfo.bookId), this.bookPath);
      }

      if (!this.noEpub && !EpubHelper.hasPubRes(this.downloadInfo.bookId) && !zipQueued) {
         ++this.pendingCount;
         this.downloadFile(URL.appendURLParam(URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + this.downloadInfo.bookId), this.pubResPathName);
      }

      if (!this.noEpub && !zipQueued && !EpubHelper.hasChapList(this.downloadInfo.bookId)) {
         ++this.pendingCount;
         this.downloadFile(URL.appendURLParam(URL.URL_CHAP_LIST_NEW + "&bid=" + this.downloadInfo.bookId + "&sid=1&vs=0"), chapListPathName);
      }

      // The chapter is fetched if either of its two local files is absent.
      if (!this.needNotify && !this.noEpub && (!FILE.isExist(chapPathName) || !FILE.isExist(epubChapPathName))) {
         ++this.pendingCount;
         this.addChapterTask();
      }

   }

   /**
    * Gives a fresh task that shares the same catalog and DownloadInfo objects; children and
    * pendingCount start empty.
    */
   @Override
   public ChapDownloadTask clone() throws CloneNotSupportedException {
      return new ChapDownloadTask(this.noEpub, this.catalog, this.downloadInfo);
   }

   public String getBookPath() {
      return this.bookPath;
   }

   public void setNeedNotify(boolean needNotify) {
      this.needNotify = needNotify;
   }

   @Override
   public void cancel() {
      super.cancel();
      if (this.children != null) {
         Iterator iterator = this.children.iterator();

         while (iterator.hasNext()) {
            DownloadTask child = (DownloadTask) iterator.next();
            if (child != null) {
               LOG.e("cancel ChapDownload child ,index=" + this.children.indexOf(child) + ", name=" + child.getClass().getSimpleName());
               child.cancel();
            }
         }

         this.clearChildren();
      }
   }

   @Override
   public void start() {
      super.start();
      this.queueMissingDownloads();
      if (this.children != null && !this.children.isEmpty()) {
         if (Device.getNetType() == -1) {
            this.onFailed("HTTP.NET_TYPE_INVALID");
            return;
         }

         Iterator iterator = this.children.iterator();

         while (iterator.hasNext()) {
            ((DownloadTask) iterator.next()).start();
         }
      } else {
         this.complete();
      }

   }

   @Override
   public void complete() {
      super.complete();
      if (this.needNotify) {
         ChapterDownloadTask chapterTask = new ChapterDownloadTask(this.downloadInfo);
         chapterTask.setListener(new ReadStateInfo() {
            @Override
            public void onFinish(NetTask task, boolean success, Object result) {
               if (success) {
                  APP.sendMessage(90073, Integer.valueOf(ChapDownloadTask.this.downloadInfo.chapterId));
               } else {
                  APP.sendMessage(90072, ChapDownloadTask.this.downloadInfo.bookId, ChapDownloadTask.this.downloadInfo.chapterId);
               }

            }
         });
         DownloadManager.getInstance().addTask(chapterTask);
      }

   }

   @Override
   public void pause() {
      super.pause();
      if (this.children != null) {
         Iterator iterator = this.children.iterator();

         while (iterator.hasNext()) {
            DownloadTask child = (DownloadTask) iterator.next();
            if (child != null) {
               child.pause();
            }
         }

         this.clearChildren();
      }
   }

   @Override
   public void restart() {
      super.restart();
      this.clearChildren();
      this.start();
   }

   @Override
   public int getBookId() {
      return this.downloadInfo.bookId;
   }

   @Override
   public String getTaskKey() {
      return "ChapDownloadTask_" + this.downloadInfo.bookId + "_" + this.downloadInfo.chapterId;
   }

   /**
    * These static accessors are what the child listeners use to read this task's state and report
    * back to it.
    */
   public static DownloadInfo getDownloadInfo(ChapDownloadTask task) {
      return task.downloadInfo;
   }

   public static BookCatalog getCatalog(ChapDownloadTask task) {
      return task.catalog;
   }

   public static String getBookPathOf(ChapDownloadTask task) {
      return task.bookPath;
   }

   public static boolean isNoEpub(ChapDownloadTask task) {
      return task.noEpub;
   }

   public static String getPreResPathName(ChapDownloadTask task) {
      return task.preResPathName;
   }

   public static void finishChild(ChapDownloadTask task) {
      task.onChildDone();
   }

   public static String getPubResPathName(ChapDownloadTask task) {
      return task.pubResPathName;
   }
}
