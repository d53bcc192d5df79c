/*
 * Loads the downloaded chapters of one cartoon for a detail list, and hands chapter deletion off
 * as message 201. Chapter metadata comes from the cartoon's album info file. Only chapters whose
 * ids appear in the path helper's id list for that cartoon are kept, and the on-disk size of each
 * kept chapter is added to a total. Results and failures reach the listener through the
 * application's main handler.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.BookDownloadTask;
import app.core.ChapterDownloadItem;

/**
 * 漫画
 */
public class CartoonDetailModel extends DownloadDetailModel<ChapterDownloadItem> {
    public static final String TAG = "CartoonDetailModel";

    /**
     * May be null. Every posted Runnable checks it first, so with a null listener the results are
     * dropped.
     */
    private IDownloadDetailListener listener;

    public CartoonDetailModel(IDownloadDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the downloaded chapter list for one cartoon. Every listener call is posted to the
     * main handler, so listeners always run on that thread. Exceptions are logged and reported
     * to the listener as a failure.
     */
    @Override
    public void loadChapterListById(final String cartoonId, int type) {
        // The path helper is picked by type. The same type also picks the id list and chapter
        // paths below, so every lookup uses one storage layout.
        String cartoonInfoPath = VoiceDownloadManager.getInstance().getPaths(type).getAlbumInfoPath(cartoonId);
        try {
            // A missing info file is reported before any read or parse. The early return keeps
            // this case out of the catch block.
            if (!FILE.isExist(cartoonInfoPath)) {
                // 缺少chaptersInfo数据
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(String.format("专辑%s的chaptersInfo路径不存在", cartoonId)));
                        }
                    }
                });
                return;
            }
            // Read or parse errors thrown here fall to the catch below and reach the listener as
            // onLoadChapterListFailed.
            BookDownloadTask book = CartoonUtil.parseCartoonInfo(CartoonUtil.readFileToString(cartoonInfoPath));
            if (book.getPaints() == null || book.getPaints().isEmpty()) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chapters列表不存在", cartoonId)));
                        }
                    }
                });
                return;
            }

            List<Integer> chapterIdList = VoiceDownloadManager.getInstance().getPaths(type).getBookIdList(cartoonId);
            List<ChapterDownloadItem> _chapters = new ArrayList<ChapterDownloadItem>();
            long totalSize = 0;
            // The outer loop runs over the book's chapters, so the result keeps the info file's
            // order, not the id list's order. Example: paints 1,2,3 with id list [3,1] gives
            // chapters 1 and 3, in that order.
            for (ChapterDownloadItem chapter : book.getPaints()) {
                for (int chapId : chapterIdList) {
                    if (chapId == chapter.chapterId) {
                        String path = VoiceDownloadManager.getInstance().getPaths(type).getChapterPath(cartoonId, chapId);
                        // File.length() returns 0 for a missing file, so a listed chapter whose
                        // file is gone counts as size 0.
                        File file = new File(path);
                        chapter.fileSize = (int) file.length();
                        totalSize += file.length();
                        // 0 is DownloadData's default check status, so each loaded chapter starts
                        // with that status.
                        chapter.setCheckStatus(0);
                        _chapters.add(chapter);
                        break;
                    }
                }
            }
            // These are copied into final locals so the anonymous Runnable can capture them.
            final long _totalSize = totalSize;
            final List<ChapterDownloadItem> chapters = _chapters;
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The count is the number of kept chapters. The long byte total is
                        // converted to a display string by Util.fastFileSizeToM.
                        listener.onLoadChapterList(chapters, chapters.size(), Util.fastFileSizeToM(_totalSize));
                    }
                }
            });
        } catch (final Exception e) {
            LOG.e(e);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadChapterListFailed(e);
                    }
                }
            });
        }
    }

    @Override
    public void deleteChapter(ChapterDownloadItem chapter) {
        // A single delete is sent as a one-element id list under the same message 201 that the
        // list delete uses. The files are removed by whatever handles that message.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(chapter.chapterId);
        APP.sendMessage(201, list);
    }

    @Override
    public void deleteChapterList(List<ChapterDownloadItem> checkedList) {
        // An empty checkedList still sends message 201, with an empty list.
        ArrayList<Integer> list = new ArrayList<>();
        for (ChapterDownloadItem chapter : checkedList) {
            list.add(chapter.chapterId);
        }
        APP.sendMessage(201, list);
    }

    @Override
    public void recycle() {

    }
}
