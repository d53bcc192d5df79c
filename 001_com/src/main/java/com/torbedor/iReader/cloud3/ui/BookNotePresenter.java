/*
 * Presents one book's cloud-stored notes in BookNoteListFragment. onCreate identifies the book
 * from the fragment arguments. onViewCreated then shows a cancellable progress dialog and, after a
 * short delay, asks CloudSyncManager to restore that book's notes. The restored BookNotes is kept
 * in noteInfo and shown through setRestoreData, and a NoteBook summary is built from it when none
 * was passed in. deleteNote removes one highlight or other annotation on the server after the user
 * confirms, and finishWithResult hands the resulting delete flag and count back to the caller.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.Serializable;
import java.util.ArrayList;

import app.core.Annotation;
import app.core.BookNotes;
import app.core.DeleteCallback;
import app.core.NetworkThread;
import app.core.NoteBook;

/**
 * 逻辑层
 */
public class BookNotePresenter extends FragmentPresenter<BookNoteListFragment> {

    public final static String KEY_SUPPORT_ENTRANCE = "supportEntrance";
    public final static String KEY_MAX_COUNT = "maxCount";

    /**
     * Set either by onCreate from the arguments or by buildNoteBook after the first successful
     * load; deleteNote reads its bookUuid, so it must be set before a delete is confirmed.
     */
    public NoteBook noteBook = null;
    public BookNotes noteInfo;
    public String bookUuid = ""; // 书籍 uuid
    public String noteBookName; // 传递过来的笔记本名字

    /**
     * Both are changed only by a successful delete and are reported in finishWithResult.
     */
    private boolean deleted = false;   //记录是否删除过
    private int deleteCount = 0; //记录删除多少条笔记
    /**
     * Handle of the in-flight restore request, kept so the progress dialog's cancel can abort it.
     */
    private NetworkThread requestTask;

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the view's handler once the delay set in onViewCreated has passed; storing
            // the returned task lets a cancel during loading stop the request.
            requestTask = CloudSyncManager.getInstance().restoreByUrl(bookUuid, loadCallback);
        }
    };

    private DeleteCallback loadCallback = new DeleteCallback() {
        @Override
        public void onError(int errorCode) {
            APP.showToast(R.string.tip_net_error);
            APP.hideProgressDialog();
        }

        @Override
        public void onSuccess(final ArrayList attachList) {
            APP.hideProgressDialog();
            if (isViewAttached()) {

                // Posted to the view's handler so noteInfo, noteBook and the list are updated on
                // that handler's thread rather than the callback's.
                getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 填充 笔记数据
                        noteInfo = (BookNotes) attachList.get(0);
                        // 创建 NoteBook 对象
                        if (null == noteBook) {
                            // Runs only when no NoteBook came in the arguments; a passed-in one is
                            // kept as it was.
                            buildNoteBook();
                        }

                        // 展示数据
                        getView().setRestoreData(noteInfo);
                    }
                });
            }
        }
    };

    public BookNotePresenter(BookNoteListFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getView().getArguments();

        // With a serialized NoteBook the uuid and name come from it; otherwise only the "BookUuid"
        // string is read and noteBookName stays null. Without arguments bookUuid stays empty.
        if (bundle != null) {
            Serializable s = bundle.getSerializable("NoteBook");
            if (s != null) {
                noteBook = (NoteBook) s;
                bookUuid = noteBook.bookUuid;
                noteBookName = noteBook.noteBookName;
            } else {
                bookUuid = bundle.getString("BookUuid");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a handler nothing can be posted, so neither the progress dialog nor the load
        // starts.
        if (getView() == null || getView().getHandler() == null) {
            return;
        }

        APP.showProgressDialog(APP.getString(R.string.cloud_load_my_notebook), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                // Removes the load if it has not started yet and cancels the request if it has.
                if (isViewAttached()) {
                    getView().getHandler().removeCallbacks(loadRunnable);
                    if (requestTask != null) {
                        requestTask.cancel();
                        requestTask = null;
                    }
                }
            }
        }, null);
        //延时执行 loading条 需要的时间
        getView().getHandler().postDelayed(loadRunnable, 800);
    }

    /**
     * Packs the NoteBook (when there is one), the uuid, and the delete flag and count into a
     * result with code 5; does nothing once the view is detached.
     */
    public void finishWithResult() {
        if (isViewAttached()) {
            Intent intent = new Intent();
            if (noteBook != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoteBook", noteBook);
                intent.putExtras(bundle);
            }
            intent.putExtra("BookUuid", bookUuid);
            intent.putExtra("ActionDel", deleted);
            LOG.D("YY", deleteCount + "");
            intent.putExtra("DelCount", deleteCount);
            getView().setResult(5, intent);
        }
    }

    /**
     * Copies name, author, timestamp, progress and path from noteInfo and counts its lists, so it
     * must run only after noteInfo is set.
     */
    private void buildNoteBook() {
        noteBook = new NoteBook();
        noteBook.bookUuid = bookUuid;
        noteBook.noteBookName = noteInfo.bookName;
        noteBook.author = noteInfo.bookAuthor;
        noteBook.timestamp = noteInfo.timestamp;

        noteBook.bookmarkCount = null == noteInfo.bookmarks ? 0 : noteInfo.bookmarks.size();
        // The highlight list size, and 0 for a null or empty list; e.g. 5
        // highlights give 5.
        noteBook.highlightCount = null == noteInfo.highlights ? 0 : noteInfo.highlights.size();
        noteBook.progress = noteInfo.progress;
        noteBook.bookPath = noteInfo.bookPath;
    }

    public void deleteNote(final Annotation o) {

        // Highlights are keyed for the server by book name plus start and end positions joined
        // with CloudUtil.concatThree; other annotations supply their own key through getUnique.
        String uniqueStr = "";
        if (o instanceof BookHighLight) {
            uniqueStr = CloudUtil.concatThree(noteInfo.bookName, o.positionS, o.positionE);
        } else {
            uniqueStr = o.getUnique();
        }
        final ArrayList delArr = new ArrayList();
        delArr.add(uniqueStr);

        APP.showDialog(APP.getString(R.string.notes_delete), APP.getString(R.string.cloud_my_notebook_delete), new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                if (what == 11) {
                    // Type 2 marks a highlight delete and 3 any other annotation, matching the key
                    // chosen above.
                    int type = (o instanceof BookHighLight) ? 2 : 3;
                    CloudSyncManager.getInstance().deleteNotes(type, noteBook.bookUuid, delArr, new DeleteCallback() {
                        @Override
                        public void onError(int errorCode) {
                            APP.showToast(R.string.tip_net_error);
                            APP.hideProgressDialog();
                        }

                        @Override
                        public void onSuccess(ArrayList attachList) {
                            // Counting and scrolling happen only while the view is attached; for
                            // example, two confirmed deletes give ActionDel true and DelCount 2 in
                            // finishWithResult.
                            if (isViewAttached()) {
                                APP.showToast(R.string.delete_bookNote_SUCC);
                                deleted = true;
                                deleteCount++;
                                getView().scrollToNote(o);
                                APP.hideProgressDialog();
                            }
                        }
                    });
                }
            }
        }, null);
    }
}
