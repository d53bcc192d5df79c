/*
 * Builds and runs the reader's contents window, which pages among a notes/ideas page, a chapter
 * list and a bookmark list. It also handles long-press menus, single deletes, clear-all, note
 * export and downloading chapters after the current one. showChapList or showBookmarkWindow must
 * run first: they store the book and render config, create the WindowUIChapList once and inflate
 * the pages that later refresh, delete and export calls reuse. Deletes and clears mostly go cloud
 * first, then the local store, then the on-screen adapter, and end by posting app messages. Scroll
 * listeners on every list write one shared scrollState that onResume reads, and the bookmark
 * scroll position lives in WindowUIChapList statics.
 */
package com.torbedor.iReader.read.ui.chap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.thirdplatform.cloudnote.CloudNoteExporter;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimatedExpandableListView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.Annotation;
import app.core.ChapterListItem;
import app.core.FileBrowserItem;
import app.core.IdeaDao;
import app.core.ItemClickListener;
import app.core.LevelCallback;
import app.core.ListBaseAdapter;
import app.core.NoteListItem;
import app.core.OnlineBookReader;
import app.core.StringUtil;
import app.core.TaskCallback;
import app.core.TemplateReplacer;

import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
/**
 * 阅读器目录面板。
 * <p>
 * 统一管理章节目录、书签列表以及想法/笔记列表，
 * 并处理列表加载、分享/导出、删除与清空等相关交互。
 */
public final class ChapterListPanel {

    /**
     * Host activity. The two show methods, showExportDialog and getContent4Youdao return early
     * when it is null or finishing.
     */
    private Activity activity;

    /**
     * Pages inflated by the first showChapList or showBookmarkWindow and reused by later calls.
     * ideaPagerView is the notes panel's root and is set only by showChapList.
     */
    private ViewGroup chapPagerView, bookmarkPagerView, ideaPagerView;
    private ChapterTreeAdapter noteAdapter;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Notes/ideas page, created only by the first showChapList. Its local note list is what
     * export, onResume and the export menu check read.
     */
    private ChapNotesPanel noteManager;
    /**
     * Holder for the floating group header above the expandable chapter list.
     * setupExpandableChapList creates it, and the scroll listener rebinds it to the group at the
     * top.
     */
    private ChapterItemHolder headerHolder;
    private ItemClickListener listenerItemClick;
    private RenderConfig renderConfig;
    private WindowUIChapList chapListWindow;
    /**
     * Last long-press menu dialog. removeMarkEntry, confirmClearMarks and showIdeaEditDialog
     * dismiss it before they act; the export dialog is held only locally.
     */
    private AlertDialog dialog;
    /**
     * Count text inside the bookmark list header, created by setupBookmarkList and rewritten by
     * each bookmark refresh callback.
     */
    private TextView bookmarkCountView;
    private ListenerWindowStatus listenerWindowStatus;

    /**
     * Adapter for the plain chapter list from setupChapList: a ChapterTreeAdapter for type 3
     * books, otherwise a ChapterIndentAdapter.
     */
    private ListBaseAdapter adapter;
    private AbstractBook book;
    private com.torbedor.iReader.idea.IdeaManager ideaManager;
    private ListDialogHelper dialogHelper;
    /**
     * Expandable chapter adapter from setupExpandableChapList. Later showChapList calls reuse it
     * for colour and selection, and downloadChapters notifies it for type 24 books.
     */
    private ChapterExpandAdapter chapAdapter;
    // 章节包下载相关监听器（懒初始化）
    private com.torbedor.iReader.core.serializedEpub.task.ChapPackDownloadTask.ProgressListener chapPackDownloadListener;
    private TaskCallback chapPackDownloadObserver;
    // 笔记/想法导出 YouDao 笔记时使用的模板
    private String noteTemplate = "<div style=\"font-size:10pt;padding:0 1em;\"><div " + "style=\"border-bottom:1px" + " dotted #ebebeb; padding:0.6em " + "0\"><div " + "style=\"color:#999; " + "font-size:9pt; margin-left:-11px; margin-bottom:5px; "
            + "position:relative\"><em " + "style=\"color:#e8554d; font-style:normal; margin-right:3px; font-size:9pt\">●</em>$$chaptername$$<span "
            + "class=\"time\" style=\"position:absolute; right:0; top:2px;font-size:9pt\">$$time$$</span></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span "
            + "style=\"width:3em; color:#999;\">原文：</span>$$source$$</div></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span "
            + "style=\"width:3em; color:#999;\">想法：</span>$$note$$</div></div></div></div>";


    /**
     * 构造面板。
     *
     * @param activity 宿主 Activity
     */
    public ChapterListPanel(Activity activity) {
        // Only the activity is stored; no view is built until one of the show methods runs.
        this.activity = activity;
    }

    /**
     * 释放笔记面板。
     */
    public void release() {
        // Only the notes page is released here; the window, adapters and dialogs are left as they
        // are.
        if (noteManager != null) {
            noteManager.release();
        }
    }

    /**
     * 配置变化回调，关闭正在显示的对话框。
     *
     * @param newConfig 新的配置
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // dialogHelper points at the last list dialog any menu built, so only that one is
        // dismissed. An edit dialog or confirm dialog is not touched here.
        if (dialogHelper != null)
            dialogHelper.tryDimissAlertDialog();
    }

    public void onScreenConfigChanged(Configuration newConfig) {
        // Screen changes take the same path as configuration changes.
        onConfigurationChanged(newConfig);
    }

    /**
     * 恢复展示，列表未滚动时通知笔记列表刷新。
     */
    public void onResume() {
        // Notes are refreshed only when at least one local note exists and the last scroll state
        // reported by any of the three lists is idle.
        if (noteManager != null && noteManager.getLocalNotes() != null && noteManager.getLocalNotes().size() > 0) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                noteManager.notifyDataChanged();
            }
        }
    }

    /**
     * 显示书签长按菜单（删除单条 / 清空全部）。
     *
     * @param activityParam 宿主 Activity
     * @param bookMark     选中的书签条目
     */
    public void showMarkMenu(final Activity activityParam, final Object bookMark) {
        // Keys are the ids the switch below reads: 1 deletes the tapped bookmark, 2 asks to clear
        // all of them.
        final Map<Integer, String> itemsName = new ArrayMap<Integer, String>();
        itemsName.put(1, APP.getString(R.string.mark_delete));
        itemsName.put(2, APP.getString(R.string.mark_clear));
        dialogHelper = new ListDialogHelper(activityParam, itemsName);

        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int pos, long id) {
                // The tapped row is marked in the dialog before the action runs.
                dialogHelper.updateView(pos);
                switch ((int) id) {
                    // Index 0 is passed because removeMarkEntry ignores the index for bookmarks.
                    case 1:
                        // Delete
                        removeMarkEntry(bookMark, 0);
                        break;

                    // Clear needs a second confirmation. The tapped bookmark is passed on so the
                    // clear step can read its book id.
                    case 2:
                        // Clear
                        confirmClearMarks(APP.getString(R.string.mark_clear), bookMark, APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;

                }
            }
        };

        // Kept in the dialog field so the delete and clear paths can dismiss it before acting.
        dialog = dialogHelper.buildDialogSys(activityParam, listener);
        dialog.show();
    }

    /**
     * 显示笔记/想法长按菜单（重命名 / 删除单条 / 清空全部）。
     *
     * @param activityParam 宿主 Activity
     * @param idea           选中的笔记/想法
     * @param postion       选中条目的位置
     */
    public void showNoteMenu(final Activity activityParam, final Object idea, final int postion) {
        // idea must be an Annotation or null; a null note returns without any menu.
        Annotation hightlight = (Annotation) idea;
        if (hightlight == null)
            return;

        // Rename is allowed when isPrivate() is true or the remark is empty. Example: a note with
        // isPrivate() false and remark "good" cannot be renamed, while the same note with an empty
        // remark can.
        final boolean isRenameEnable = (hightlight.isPrivate() || TextUtils.isEmpty(hightlight.remark));
        // LinkedHashMap keeps insertion order, so rename is row 0, then delete and clear. The keys
        // are the ids the switch reads.
        Map<Integer, String> itemsName = new LinkedHashMap<Integer, String>();
        itemsName.put(3, APP.getString(R.string.notes_rename));
        itemsName.put(1, APP.getString(R.string.notes_delete));
        itemsName.put(2, APP.getString(R.string.notes_clear));
        dialogHelper = new ListDialogHelper(activityParam, itemsName);

        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int pos, long id) {
                dialogHelper.updateView(pos);

                switch ((int) id) {
                    // Delete removes the note from the cloud, the book and the notes page through
                    // removeMarkEntry.
                    case 1:
                        // Delete
                        removeMarkEntry(idea, pos);
                        break;

                    case 2:
                        // Clear
                        confirmClearMarks(APP.getString(R.string.notes_clear), idea, APP.getString(R.string.tanks_tip_all_delete_note));
                        break;
                    case 3:
                        // rename
                        if (isRenameEnable) {
                            // The flag is tested here as well as by disabling the row, so the
                            // editor opens only for notes that passed the test.
                            showIdeaEditDialog(activityParam, idea);
                        }
                        break;
                }
            }
        };

        // 不支持重命名时禁用首项（重命名）
        if (!isRenameEnable) {
            // Row 0 is the rename row because of the insertion order above.
            dialogHelper.setUnEnbalePosition(0);
        }
        dialog = dialogHelper.buildDialogSys(activityParam, listener);
        dialog.show();
    }

    /**
     * 刷新书签列表数据及数量显示。
     *
     * @param readerBook 当前阅读书籍
     */
    public void updateBookmarks(AbstractBook readerBook) {
        // Skips silently until setupBookmarkList has created the adapter and the bookmark page.
        if (bookmarkAdapter != null && readerBook != null && bookmarkPagerView != null) {
            ArrayList<BookMark> bookMarkList = readerBook.getBookMarkList();
            // The count is taken from the book's list now and captured by the callback; a null
            // list shows 0.
            final int count = bookMarkList != null ? bookMarkList.size() : 0;
            bookmarkAdapter.setDatas(bookMarkList);
            // Row, empty view and count updates run inside the callback handed to refresh, after
            // setDatas has swapped in the new list.
            bookmarkAdapter.refresh(new Runnable() {
                @Override
                public void run() {
                    bookmarkAdapter.notifyDataSetChanged();
                    updateEmptyState(bookmarkAdapter, bookmarkPagerView);
                    if (bookmarkCountView != null) {
                        bookmarkCountView.setText(APP.getAppContext().getString(R.string.bookmark_count, count));
                    }
                }
            });
        }
    }

    /**
     * 显示带想法、目录、书签三个分页的目录窗口。
     *
     * @param control        窗口控制器
     * @param readerBook     当前阅读书籍
     * @param readerCore     排版内核
     * @param config         渲染配置
     * @param left           窗口参数
     * @param top            窗口参数
     * @param isBookComplete 是否为完结图书
     */
    @SuppressLint("InflateParams")
    public void showChapList(IWindowControl control, AbstractBook readerBook, core readerCore, RenderConfig config,
            int left, int top, boolean isBookComplete) {
        if (activity == null || activity.isFinishing())
            return;
        // book and renderConfig are stored for the menus, export, download and scroll handlers
        // that read them later.
        book = readerBook;
        renderConfig = config;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        // The flat chapter list from getChapterList(true). The adapter shares this list object
        // unless the book type is 10, which gets a copy.
        ArrayList<ChapterItem> chapList = readerBook.getChapterList(true);
        ChapterItem catalogItemCur = (ChapterItem) readerCore.getCatalogItemCur();
        // With no current catalog item the first chapter is selected. With a null or empty list
        // and no current item, current stays null.
        ChapterItem current = catalogItemCur == null && chapList != null && chapList.size() > 0 ? chapList.get(0) : catalogItemCur;
        int fontColor;
        // Types 3, 4 and 12 pass 0 as the normal title colour; all other types pass the render
        // config font colour.
        if (readerBook.getBookItem().mType != 3 && readerBook.getBookItem().mType != 4 && readerBook.getBookItem().mType != 12) {
            fontColor = renderConfig.getFontColor();
        } else {
            fontColor = 0;
        }
        // Passed to initShowInfor when the config does not use a background image.
        String emptyBgPath = "";
        // The window, notes panel, pages and adapters are built only once. Later calls take the
        // else branch and refresh what was built, still bound to the book given on the first call.
        if (chapListWindow == null) {
            int mType = readerBook.getBookItem().mType;
            chapListWindow = new WindowUIChapList(activity, readerBook, left, top);
            noteManager = new ChapNotesPanel(activity, readerBook, this);
            List<View> pagers = new ArrayList<View>();
            chapPagerView = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager_ext, null);
            bookmarkPagerView = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            // Page order idea, chapter, bookmark must match the tab titles passed to intTab below.
            pagers.add(ideaPagerView = noteManager.getRootView());
            pagers.add(chapPagerView);
            pagers.add(bookmarkPagerView);
            // renderConfig is already stored at this point, and both setup methods read it for
            // colours.
            setupBookmarkList(readerBook, readerBook.getBookMarkList(), bookmarkPagerView);
            setupExpandableChapList(readerBook, current, chapList, chapPagerView, fontColor, isBookComplete);
            chapListWindow.setPagers(pagers);
            chapListWindow.initShowInfor(config.getBgColor(), config.getFontColor(), config.isUseBgImgPath() ? config.getBgImgPath() : emptyBgPath);
            chapListWindow.intTab(new int[]{R.string.read_idea, R.string.read_chap, R.string.read_mark});
            chapListWindow.setBookName(readerBook.getBookItem().mName);
            // Padding flags are set only when the window is first built; showBookmarkWindow sets
            // them on every call.
            AbsWindow window = chapListWindow;
            window.noPaddingTop = true;
            window.noPaddingBottom = true;
        } else {
            // On reuse the colours, notes, chapter selection, header text, empty state and
            // bookmarks are refreshed. chapAdapter keeps the chapter list it was built with.
            chapListWindow.initShowInfor(config.getBgColor(), config.getFontColor(), config.isUseBgImgPath() ? config.getBgImgPath() : emptyBgPath);
            noteManager.reload();
            chapAdapter.setNormalTitleColor(fontColor);
            chapAdapter.setSelectedChapter(current);
            chapAdapter.notifyDataSetChanged();
            updateChapHeader(chapPagerView, chapList, isBookComplete);
            updateChapEmptyState(chapAdapter, chapPagerView);
            updateBookmarks(readerBook);
        }
        // The status listener is applied on every call, so one set between calls takes effect.
        chapListWindow.setListenerWindowStatus(listenerWindowStatus);
        // If id 900000008 is already showing, the call returns here, and the bottom listeners are
        // not attached again.
        if (control.isShowing(900000008)) {
            return;
        }
        control.show(900000008, chapListWindow);
        // Bottom bar actions (level 1 downloads, level 2 opens export) and the cache progress
        // refresh are attached after show.
        chapListWindow.setOnBottomClickListener(bottomClickListener, progressListener);
    }

    /**
     * 显示只含书签与一级目录两个分页的目录窗口。
     *
     * @param control    窗口控制器
     * @param readerBook 当前阅读书籍
     * @param current    当前条目
     * @param left       窗口参数
     * @param top        窗口参数
     */
    @SuppressLint("InflateParams")
    public void showBookmarkWindow(IWindowControl control, AbstractBook readerBook, FileBrowserItem current, int left, int top) {
        if (activity == null || activity.isFinishing())
            return;
        book = readerBook;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        // Builds only when no window exists yet. If showChapList built one earlier, that window
        // and its pages are reused as they are. renderConfig is not set here, so on a first build
        // the chapter colour stays 0 and bookmarks use the secondary text colour.
        if (chapListWindow == null) {
            chapListWindow = new WindowUIChapList(activity, readerBook, left, top);
            // Both pages use the plain list layout, not the expandable one.
            chapPagerView = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            bookmarkPagerView = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            List<View> pagers = new ArrayList<View>();
            pagers.add(bookmarkPagerView);
            pagers.add(chapPagerView);
            // Only level-0 chapters reach the list. A current chapter that is not a
            // FileBrowserItem and sits below level 0 matches no id, so the list opens at the top.
            setupChapList(readerBook, current, filterTopLevel(readerBook.getChapterList(true)), chapPagerView);
            setupBookmarkList(readerBook, readerBook.getBookMarkList(), bookmarkPagerView);
            chapListWindow.setPagers(pagers);
            // Colours come from app resources passed through Util.getNightColor rather than from a
            // render config.
            int bgColor = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
            int textColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            chapListWindow.initShowInfor(bgColor, textColor, "");
            chapListWindow.intTab(new int[]{R.string.read_mark, R.string.read_chap});
            chapListWindow.setBookName(readerBook.getBookItem().mName);
        }
        chapListWindow.setListenerWindowStatus(listenerWindowStatus);
        // Unlike showChapList, the padding flags are set on every call, even when the window
        // already existed.
        AbsWindow window = chapListWindow;
        window.noPaddingTop = true;
        window.noPaddingBottom = true;
        if (control.isShowing(900000008)) {
            return;
        }
        control.show(900000008, chapListWindow);
    }

    /**
     * 展示笔记导出菜单（导出为 TXT / 分享到第三方），并执行对应导出。
     */
    private void showExportDialog() {
        if (activity == null || activity.isFinishing())
            return;
        // The empty-notes check runs only when a notes page exists and its list is non-null;
        // otherwise the menu is still shown.
        if (noteManager != null) {
            if (noteManager.getLocalNotes() != null && noteManager.getLocalNotes().size() <= 0) {
                APP.showToast(R.string.export_note_null);
                return;
            }
        }

        // Keys 5 and 6 are the ids the switch below reads.
        final Map<Integer, String> itemsName = new ArrayMap<Integer, String>();
        itemsName.put(5, APP.getString(R.string.cloud_my_notebook_daochu_local));
        itemsName.put(6, APP.getString(R.string.cloud_my_notebook_daochu_other));
        dialogHelper = new ListDialogHelper(activity, itemsName);
        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int pos, long id) {
                dialogHelper.updateView(pos);
                switch ((int) id) {
                    // Local export writes the plain text from getContent to a .txt file.
                    case 5:
                        // 本地导出
                        exportNotesToLocal(getContent());
                        break;
                    // Sharing sends the same plain text, with the book name plus a suffix string
                    // as the subject.
                    case 6:
                        // 分享到第三方应用
                        shareText(book.getBookItem().mName + "-" + APP.getString(R.string.read_bz), getContent());
                        break;
                    case 7:
                        // Youdao笔记
                        exportToCloudNote(book.getBookItem().mName + "-" + APP.getString(R.string.read_bz), getContent4Youdao());
                        break;
                }
            }
        };

        // Built on APP.getCurrActivity(), not the stored activity. The dialog stays local, but
        // dialogHelper still lets onConfigurationChanged dismiss it.
        AlertDialog dialog = dialogHelper.buildDialogSys(APP.getCurrActivity(), listener);
        dialog.show();
    }

    /**
     * 通过系统分享选择器将内容分享到第三方应用。
     *
     * @param title 分享标题
     * @param msg   分享正文
     */
    private void shareText(final String title, final String msg) {

        // Empty text is not shared. A null title only leaves out EXTRA_SUBJECT.
        if (StringUtil.isEmpty(msg)) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        if (title != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        // Any failure to start the chooser, including no current activity, is logged and
        // swallowed.
        try {
            APP.getCurrActivity().startActivity(Intent.createChooser(sendIntent, APP.getString(R.string.choose_title)));
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 导出到云笔记，无网络或内容为空时给出提示。
     *
     * @param title   笔记标题
     * @param content 笔记内容
     */
    private void exportToCloudNote(String title, String content) {
        // Checks run in order: current activity, then network, then non-empty title and content.
        Activity currActivity = APP.getCurrActivity();
        if (currActivity == null) {
            return;
        }
        // getNetType returning -1 shows the network error toast and stops the export.
        if (Device.getNetType(currActivity) == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // Only a non-empty title and non-empty content reach the exporter; anything else shows the
        // export-failed toast.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
            new CloudNoteExporter(currActivity).export(title, content);
            return;
        }
        APP.showToast(R.string.export_fail);
    }

    /**
     * 将内容写入笔记目录下的 txt 文件。
     *
     * @param content 导出内容
     */
    private void exportNotesToLocal(String content) {
        // Writing is delegated to writeNotesFile, which does its own empty checks.
        writeNotesFile(content);
    }

    private void writeNotesFile(String content) {
        FileOutputStream fOut = null;
        try {
            // Returns without writing or any message when there are no notes or the content is
            // empty. noteManager must exist here.
            if (noteManager.getLocalNotes().size() == 0 || StringUtil.isEmpty(content)) {
                return;
            }
            // The note directory is created on demand.
            String path = PATH.getNoteBook();
            if (!FILE.isDirExist(path)) {
                FILE.createDir(path);
            }
            // The name is the book file name without extension plus a suffix string, so every
            // export of one book uses one path. Example: book file a/b/novel.epub gives
            // novel-<suffix>.txt in the note directory.
            String name = FILE.getNameNoPostfix(book.getBookItem().mFile) + "-" + APP.getString(R.string.read_bz);
            path = path + name + ".txt";


            File file = new File(path);
            // createNewFile does nothing if the file exists. FileOutputStream opens in overwrite
            // mode, so an earlier export of the same book is replaced.
            file.createNewFile();
            fOut = new FileOutputStream(file);
            // Written as UTF-8; the content uses \r\n line ends from getContent.
            fOut.write(content.getBytes("UTF-8"));

            // The path in the success dialog is a fixed relative folder plus the name, built apart
            // from the real path and without the .txt extension.
            StringBuilder exporttxt = new StringBuilder();
            exporttxt.append("iReaderEdu/NoteBook");
            exporttxt.append("/").append(name);
            String exportSucc = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), exporttxt.toString());
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), exportSucc, null, null);
        } catch (Exception e) {
            // Any IO or lookup error is only logged, and no failure message is shown.
            LOG.e(e);
        } finally {
            // Reached on every path through the try, including the early return.
            FILE.close(fOut);
        }
    }

    /**
     * 收集本地笔记拼装为纯文本内容。
     *
     * @return 笔记全文
     */
    private String getContent() {
        StringBuilder note = new StringBuilder();
        try {
            List<NoteListItem> data = noteManager.getLocalNotes();
            Annotation idea;
            int count = noteManager.getLocalNotes().size();
            // Notes are walked from last to first, so the text lists them in reverse list order. A
            // note with an empty start position is skipped unless it is a percent note. Each entry
            // is a date line, a source line, an idea line, then a blank line.
            for (int i = count - 1; i >= 0; i--) {
                idea = (Annotation) data.get(i);
                if (StringUtil.isEmpty(idea.positionS) && !idea.isPercent()) {
                    continue;
                }
                // The style field is the time value handed to DateFormat.format with the
                // yyyy-MM-dd pattern.
                note.append((String) DateFormat.format("yyyy-MM-dd", idea.style));
                note.append("\r\n");
                note.append("原文：").append(idea.summary);
                note.append("\r\n");

                // The remark goes through fromHtmlOnlyHandleEmot; an empty remark leaves the idea
                // line with only its label.
                note.append("想法：").append(StringUtil.isEmpty(idea.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(idea.remark));
                note.append("\r\n");
                note.append("\r\n");
            }
        } catch (Exception e) {
        }

        // An exception stops the loop and the text built so far is returned. With no notes this is
        // an empty string, which the export paths treat as nothing to export.
        return note.toString();
    }

    /**
     * 按有道云笔记模板拼装笔记的 HTML 内容。
     *
     * @return 拼装后的内容，失败时返回 null
     */
    private String getContent4Youdao() {
        // null tells exportToCloudNote to show the export-failed toast.
        if (activity == null || activity.isFinishing())
            return null;
        // Placeholder names are extracted once from noteTemplate with the $$ delimiter and reused
        // for every note.
        Set<String> keySet = TemplateReplacer.extractPlaceholders(noteTemplate, "$$");

        List<NoteListItem> data = noteManager.getLocalNotes();
        int count = noteManager.getLocalNotes().size();
        StringBuilder body = new StringBuilder();
        BookHighLight idea;
        HashMap<String, String> map = new HashMap<String, String>();
        // Notes are again walked from last to first. Here every note with an empty start position
        // is skipped, percent notes included, and each row is read as a BookHighLight.
        for (int i = count - 1; i >= 0; i--) {
            // Cleared for each note so no value carries over from the previous note.
            map.clear();
            idea = (BookHighLight) data.get(i);
            if (StringUtil.isEmpty(idea.positionS)) {
                continue;
            }
            // Example: a note in some chapter fills $$chaptername$$, $$time$$, $$source$$ and
            // $$note$$ in one copy of noteTemplate, and each copy is appended to body.
            map.put("chaptername", book.getChapterName(idea.positionS));
            map.put("time", (String) DateFormat.format("yyyy-MM-dd", idea.style));
            map.put("source", idea.summary);
            map.put("note", idea.remark);

            body.append(TemplateReplacer.replaceSetPlaceholders(noteTemplate, map, keySet));
        }
        String noteContent = body.toString();

        // The outer page comes from a raw resource template and gets the book name, author and the
        // joined note blocks.
        InputStream is = activity.getResources().openRawResource(R.raw.youdaonote_templete);
        if (is != null) {
            try {
                String content = Util.readString(is);
                if (!TextUtils.isEmpty(content)) {
                    map.clear();
                    map.put("bookname", Util.getClearBookName(book.getBookItem().mName));
                    map.put("author", book.getBookItem().mAuthor);
                    map.put("content", noteContent);
                }
                // Any exception while reading or filling falls through to the null return.
                return TemplateReplacer.replaceDefaultPlaceholders(content, map);
            } catch (Exception e) {
            }
        }
        // null means the activity was gone or the raw template could not be read or filled.
        return null;
    }

    /**
     * 弹出编辑框修改笔记/想法的备注内容，并同步状态。
     *
     * @param activityParam 宿主 Activity
     * @param idea           待编辑的笔记/想法
     */
    private void showIdeaEditDialog(final Activity activityParam, final Object idea) {
        String title = null;
        // The long-press menu is closed before the editor opens.
        if (dialog != null) {
            dialog.dismiss();
        }
        final Annotation annotation = (Annotation) idea;
        if (annotation == null) {
            return;
        }
        title = annotation.summary;
        // When the read config mLanguage flag is set, the summary title is converted with
        // core.convertStrFanJian mode 1 before it is shown.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(title)) {
            title = core.convertStrFanJian(title, 1);
        }
        // noteBeforePrivate holds !isPrivate() from before the edit; the branches below rely on
        // that value, not on the name.
        final boolean noteBeforePrivate = !annotation.isPrivate();
        // True when the remark was empty before the edit.
        final boolean nonteBeforeTxt = TextUtils.isEmpty(annotation.getRemark());
        // The editor gets the title, the current remark, the isPrivate() value and whether the
        // book has a positive book id.
        Bundle bundle = IdeaEditDialog.createBundle(title, annotation.getRemark(), !noteBeforePrivate, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
        if (book != null && book.getBookItem() != null) {
            IdeaEditDialog.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }

        new IdeaEditDialog(activityParam, new IdeaEditDialog.IdeaDoneListener() {
            @Override
            public void onDone(String content, String tagName, boolean isPublic) {

                // The idea type is only written for annotations with a chapter id above 0: 1 when
                // public, 2 otherwise. It goes on the PercentIdea itself, or on a BookHighLight's
                // mIdea when that is present.
                if (annotation.getChapterId() > 0) {
                    int ideaType = isPublic ? 1 : 2;
                    if (annotation instanceof PercentIdea) {
                        ((PercentIdea) annotation).notesType = ideaType;
                    } else if (annotation instanceof BookHighLight && ((BookHighLight) annotation).mIdea != null) {
                        ((BookHighLight) annotation).mIdea.notesType = ideaType;
                    }
                }
                // The remark is saved on the book and the notes page refreshed before any sync
                // step. Without an idea manager, the edit stays local and nothing more runs.
                book.updateRemark(annotation, content);
                noteManager.notifyDataChanged();
                boolean nonteNowTxtEmpty = TextUtils.isEmpty(content);

                if (ideaManager == null) {
                    return;
                }

                // A BookHighLight is updated in the idea manager before any sync call.
                if (annotation instanceof BookHighLight) {
                    ideaManager.updateHighLight((BookHighLight) annotation);
                }

                // Sync is skipped only when the note was private before and is now public; then
                // only the message below is sent.
                if (noteBeforePrivate || !isPublic) {
                    if (!isPublic) {
                        // In the not-public branch, syncIdea gets false when the remark went from
                        // empty to non-empty or the note was private before, otherwise true.
                        // Example: a note that was not private, remark "a" edited to "b", saved as
                        // not public calls syncIdea with true.
                        if ((nonteBeforeTxt && !nonteNowTxtEmpty) || !noteBeforePrivate) {
                            ideaManager.syncIdea(annotation, false, null);
                        } else {
                            ideaManager.syncIdea(annotation, true, null);
                        }
                        // An PercentIdea that was private and is now not public gets status 1.
                        if (annotation instanceof PercentIdea && !noteBeforePrivate) {
                            ideaManager.updateIdeaStatus((PercentIdea) annotation, 1);
                        }
                    } else {
                        // The annotation was not private and is now public, so it always syncs
                        // with true. It uploads only when the remark was non-empty both before and
                        // after the edit, and an PercentIdea gets status 2.
                        ideaManager.syncIdea(annotation, true, null);
                        if (!nonteBeforeTxt && !nonteNowTxtEmpty) {
                            ideaManager.uploadIdea(annotation, false);
                        }
                        if (annotation instanceof PercentIdea)
                            ideaManager.updateIdeaStatus((PercentIdea) annotation, 2);
                    }
                }
                // Sent only when an idea manager is set, since the earlier return skips it.
                APP.sendEmptyMessage(300);
            }
        }, bundle).show();

    }

    /**
     * 移除某条书签或笔记。
     *
     * @param entry 待移除的书签 / 想法
     * @param idx  条目位置
     */
    private void removeMarkEntry(Object entry, int idx) {

        // The long-press menu is closed first so it does not stay over the changed list.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Bookmarks and notes follow the same order: cloud delete, then local delete, then list
        // removal. Any other type only gets the message at the end.
        if (entry instanceof BookMark) {
            // 书签
            BookMark bookMark = (BookMark) entry;
            //删除云端
            deleteBookmarkFromCloud(bookMark);
            // 删除本地
            DBAdapter.getInstance().deleteBookMark(bookMark.mID);
            // 删除列表
            bookmarkAdapter.removeMark(entry);
            // 刷新列表
            bookmarkAdapter.refresh(new Runnable() {
                @Override
                public void run() {
                    bookmarkAdapter.notifyDataSetChanged();
                    //更新显示
                    updateEmptyState(bookmarkAdapter, bookmarkPagerView);
                    if (bookmarkCountView != null) {
                        // The count comes from the adapter data after the removal, not from the
                        // book.
                        int count = bookmarkAdapter.getDatas() != null ? bookmarkAdapter.getDatas().size() : 0;
                        bookmarkCountView.setText(APP.getAppContext().getString(R.string.bookmark_count, count));
                    }
                }
            });
            APP.showToast(R.string.bookmark_deleted);
            // Message 309 is sent only for bookmarks; 300 below is sent for every entry.
            APP.sendEmptyMessage(309);

        } else if (entry instanceof Annotation) {
            // 笔记备注
            Annotation idea = (Annotation) entry;
            //删除云端
            deleteNoteFromCloud(idea);
            // 删除本地
            book.removeLocalIdea(idea);
            // 删除列表
            if (noteManager != null) {
                // idx is handed to the notes page to find the row to remove.
                noteManager.removeNote(entry, idx);
            }
        }
        APP.sendEmptyMessage(300);
    }

    /**
     * 二次确认后清空全部书签 / 笔记。
     *
     * @param title 操作标题
     * @param item  点击的条目（用于判断类型）
     * @param msg   二次确认提示文案
     */
    private void confirmClearMarks(String title, final Object item, String msg) {
        if (dialog != null) {
            dialog.dismiss();
        }
        IDefaultFooterListener dl = new IDefaultFooterListener() {

            @Override
            public void onEvent(int event, Object param) {
                // Only event 11 from the confirm dialog clears; any other event does nothing.
                if (event == 11) {
                    if (item instanceof BookMark) {
                        // The tapped bookmark supplies the book id for the database clear. The
                        // cloud step runs first because it reads the bookmarks still in the
                        // database to build its keys.
                        BookMark clearMark = (BookMark) item;
                        //删除云端
                        syncBookmarksToCloud();
                        // 删除本地
                        DBAdapter.getInstance().deleteBookMarkByBookId(clearMark.mBookID);
                        // 删除列表
                        bookmarkAdapter.removeAll();
                        // The count is set straight to 0 because removeAll has emptied the
                        // adapter.
                        bookmarkAdapter.refresh(new Runnable() {
                            @Override
                            public void run() {
                                bookmarkAdapter.notifyDataSetChanged();
                                //更新显示
                                updateEmptyState(bookmarkAdapter, bookmarkPagerView);
                                if (bookmarkCountView != null) {
                                    bookmarkCountView.setText(APP.getAppContext().getString(R.string.bookmark_count, 0));
                                }
                            }
                        });
                        APP.sendEmptyMessage(309);

                    } else if (item instanceof Annotation) {
                        Annotation idea = (Annotation) item;
                        // The tapped note's bookDbId is the id for both database deletes below.
                        long bookId = idea.bookDbId;
                        // deleteIdeas and the cloud step run before the database deletes, because
                        // the cloud step reads the highlights and percent ideas that are about to
                        // go.
                        if (ideaManager != null) {
                            ideaManager.deleteIdeas(book.getLocalIdeas());
                        }
                        // 删除云端
                        syncHighlightsToCloud();
                        // 删除本地
                        IdeaDao.getInstance().deleteByBookId(bookId);
                        DBAdapter.getInstance().deleteHighLightByBookId(bookId);
                        // 删除列表
                        book.clearLocalIdeas();
                        if (noteManager != null) {
                            noteManager.clear();
                        }
                    }
                    // Sent after either kind of clear.
                    APP.sendEmptyMessage(300);
                }
            }
        };

        // Nothing is deleted until the user confirms in this dialog.
        APP.showDialog_custom(title, msg, R.array.alert_btn_d, dl, false, null);
    }

    /**
     * 在章节列表中根据章节对象查找其在扁平数组中的 index。
     *
     * @param item 目标章节
     * @param items 扁平化的章节列表
     * @return 章节在列表中的索引，未找到返回 0
     */
    private int findChapterIndex(ChapterItem item, ArrayList<ChapterItem> items) {
        if (item == null || items == null)
            return 0;
        int viewPosition = 0;
        int count = items.size();
        // For a FileBrowserItem target, every row is read as a FileBrowserItem and the result is
        // the index of the last folder at or before the row whose path matches. Example: folder at
        // 2, files at 3 and 4; a target with the path of row 4 returns 2. A folder target returns
        // its own index. Other targets match by id. No match returns 0.
        for (int i = 0; i < count; i++) {
            if (item instanceof FileBrowserItem) {
                // 书籍浏览器
                FileBrowserItem fileItem = (FileBrowserItem) item;
                FileBrowserItem browserItem = (FileBrowserItem) items.get(i);
                if (browserItem.isFolder()) {
                    viewPosition = i;
                }
                if (browserItem.getPath() != null && browserItem.getPath().equals(fileItem.getPath())) {
                    return viewPosition;
                }
            } else {
                if (items.get(i).getId() == item.getId()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 在章节列表中根据章节对象查找其在列表项中的 position。
     *
     * @param item  目标章节
     * @param items 扁平化的章节列表
     * @return 章节在列表中的位置，未找到返回 0
     */
    private int findChapterPosition(ChapterItem item, ArrayList<ChapterItem> items) {
        if (item == null || items == null)
            return 0;

        int viewPosition = 0;
        int count = items.size();
        // Same search and result as findChapterIndex. setupChapList uses this one, scrollToItem
        // the other.
        for (int i = 0; i < count; i++) {
            if (item instanceof FileBrowserItem) {
                // 书籍浏览器
                FileBrowserItem fileItem = (FileBrowserItem) item;
                FileBrowserItem browserItem = (FileBrowserItem) items.get(i);
                if (browserItem.isFolder()) {
                    viewPosition = i;
                }
                if (browserItem.getPath() != null && browserItem.getPath().equals(fileItem.getPath())) {
                    return viewPosition;
                }
            } else {
                if (items.get(i).getId() == item.getId()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 过滤掉 level > 0 的子章节，仅保留顶级目录。
     *
     * @param listData 原始扁平化的目录
     * @return 仅含顶级目录的列表
     */
    private ArrayList<ChapterItem> filterTopLevel(ArrayList<ChapterItem> listData) {
        ArrayList<ChapterItem> newList = new ArrayList<ChapterItem>();
        // listData must not be null; null entries are dropped. Example: levels 0, 1, 1, 0 give the
        // two level-0 items.
        for (ChapterItem item : listData) {
            if (item != null && item.mLevel == 0) {
                newList.add(item);
            }
        }
        return newList;
    }

    /**
     * 初始化普通章节列表视图。
     *
     * @param book    当前阅读书籍
     * @param current 当前章节
     * @param items  已扁平化的目录
     * @param root    章节面板的根布局
     */
    private void setupChapList(AbstractBook book, final ChapterItem current, final ArrayList items, ViewGroup root) {
        final ArrayList chapList;
        // Type 10 books get a copy of the list. Other types share the caller's list, so later
        // changes to it show in the adapter.
        if (book.getBookItem().mType == 10) {
            // 复制一份章节列表
            chapList = new ArrayList();
            if (items != null) {
                chapList.addAll(items);
            }
        } else {
            chapList = items;
        }
        // The tree adapter is used only for type 3, and its click handler below reads every row as
        // a FileBrowserItem.
        if (book.getBookItem().mType == 3) {
            adapter = new ChapterTreeAdapter(chapList, current);
        } else {
            int normalColor = 0;
            // normalColor stays 0 for types 4 and 12 or when no render config is stored.
            if (book.getBookItem().mType != 3 && book.getBookItem().mType != 4
                    && book.getBookItem().mType != 12 && renderConfig != null)
                normalColor = renderConfig.getFontColor();

            adapter = new ChapterIndentAdapter(chapList, current, normalColor, this.book);
        }

        final ListView listView = (ListView) root.findViewById(R.id.list_id);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The adapter is kept as the root's tag.
        root.setTag(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Folder rows in the tree adapter keep the window open. Every other row closes it
                // before the click listener runs.
                if (adapter instanceof ChapterTreeAdapter) {
                    // 文件夹条目不关闭窗口
                    FileBrowserItem item = (FileBrowserItem) adapter.getItem(pos);
                    if (!item.isFolder()) {
                        chapListWindow.close();
                    }
                } else {
                    chapListWindow.close();
                }
                if (listenerItemClick != null)
                    listenerItemClick.onItemClick(adapter.getItem(pos), adapter, pos);
            }

        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if (listenerItemClick != null)
                    listenerItemClick.onItemLongClick(adapter.getItem(pos), adapter, pos);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Writes the shared scroll state that onResume checks.
                ChapterListPanel.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // 定位到当前章节
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue, so it runs after this setup has returned.
                int pos = findChapterPosition(current, items);
                listView.setSelection(pos);
            }
        });

        updateEmptyState(adapter, root);
    }

    /**
     * 初始化可展开类型章节列表（带悬浮组头）的视图。
     *
     * @param book          当前阅读书籍
     * @param current       当前章节
     * @param items          扁平化的目录
     * @param root           章节面板的根布局
     * @param normalTitleCol 默认颜色
     * @param isBookComplete  是否为完结图书
     */
    private void setupExpandableChapList(AbstractBook book, final ChapterItem current, ArrayList<ChapterItem> items, ViewGroup root, int normalTitleCol, boolean isBookComplete) {
        // 复制一份章节列表
        final ArrayList<ChapterItem> chapList;
        if (book.getBookItem().mType == 10) {
            chapList = new ArrayList<ChapterItem>();
            if (items != null) {
                chapList.addAll(items);
            }
        } else {
            chapList = items;
        }
        // The adapter gets this.book, which showChapList has already set, not the book parameter.
        chapAdapter = new ChapterExpandAdapter(activity, chapList, current, normalTitleCol, this.book);
        View header = root.findViewById(R.id.pop_read_chap_item_header);
        // The floating header starts hidden. The scroll listener shows it once two tagged rows are
        // visible.
        header.setVisibility(View.INVISIBLE);
        headerHolder = new ChapterItemHolder(header);
        final AnimatedExpandableListView listView = (AnimatedExpandableListView) root.findViewById(R.id.list_id);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(chapAdapter);
        // The built-in group indicator is removed, because expansion is driven by the action
        // listeners below.
        listView.setGroupIndicator(null);
        chapAdapter.notifyDataSetChanged();
        // Every group starts expanded.
        int groupCount = chapAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++)
            listView.expandGroup(i);

        // 悬浮头点击事件
        headerHolder.setOnItemClickListener(new ChapterExpandAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(int action, View view, View btn, final int groupPos, int childPos, Object data) {
                switch (action) {
                    // A header tap first moves the list to that group's flat position, then
                    // toggles the group with animation 200 ms later.
                    case 1:
                        // 展开和折叠
                        long position = ExpandableListView.getPackedPositionForGroup(groupPos);
                        int comPos = listView.getFlatListPosition(position);
                        listView.setSelection(comPos);
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listView.isGroupExpanded(groupPos)) {
                                    listView.collapseGroupWithAnimation(groupPos);
                                } else {
                                    listView.expandGroupWithAnimation(groupPos);
                                }
                            }
                        }, 200);
                        break;
                    // A jump closes the window and passes the item with its group position to the
                    // click listener.
                    case 2:
                        // 跳转
                        chapListWindow.close();
                        if (listenerItemClick != null)
                            listenerItemClick.onItemClick(data, chapAdapter, groupPos);
                        break;
                }
            }
        });

        chapAdapter.setOnItemClickListener(new ChapterExpandAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(int action, View view, View btn, final int groupPos, int childPos, Object data) {
                switch (action) {
                    // A row tap toggles the group in place, without moving the list first.
                    case 1:
                        // 展开和折叠
                        if (listView.isGroupExpanded(groupPos)) {
                            listView.collapseGroupWithAnimation(groupPos);
                        } else {
                            listView.expandGroupWithAnimation(groupPos);
                        }
                        break;
                    case 2:
                        // 跳转
                        chapListWindow.close();
                        if (listenerItemClick != null)
                            listenerItemClick.onItemClick(data, chapAdapter, groupPos);
                        break;
                }
            }
        });

        root.setTag(chapAdapter);
        // 组点击由适配器处理
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true stops the list's own expand and collapse on group clicks, so
                // toggling stays with the action listeners.
                return true;
            }
        });
        // 子项点击由适配器处理
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Child clicks are consumed the same way; the adapter's listener handles them.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                AnimatedExpandableListView listView = (AnimatedExpandableListView) view;
                // The header's parent container is hidden, shown and scrolled, which moves the
                // whole floating header.
                View parent = (View) headerHolder.rootView.getParent();
                final View firstVisibleItemView = listView.getChildAt(0);
                final View secondVisibleItemView = listView.getChildAt(1);
                // The header needs the first two visible rows to exist and both carry a
                // ChapterItemHolder tag; otherwise it is hidden.
                if (null == chapAdapter || firstVisibleItemView == null || secondVisibleItemView == null || firstVisibleItemView.getTag(R.id.tag_key) == null || secondVisibleItemView.getTag(R.id.tag_key) == null) {
                    parent.setVisibility(View.INVISIBLE);
                    return;
                }
                ChapterItemHolder holder1 = (ChapterItemHolder) firstVisibleItemView.getTag(R.id.tag_key);
                ChapterItemHolder holder2 = (ChapterItemHolder) secondVisibleItemView.getTag(R.id.tag_key);
                // The header is also hidden when the top row is a level-1 group with no children.
                if (holder1.chapter == null || holder2.chapter == null || (holder1.chapter.level == 1 && !holder1.chapter.hasChildren)) {
                    parent.setVisibility(View.INVISIBLE);
                    return;
                }

                // Every tagged row must also carry tag_group_position, because it is unboxed here.
                int groupPosition = (int) firstVisibleItemView.getTag(R.id.tag_group_position);
                int realHeight = firstVisibleItemView.getHeight();
                parent.setVisibility(View.VISIBLE);
                // The header background is set from the render config on every scroll event.
                headerHolder.rootView.setBackgroundColor(renderConfig.getBgColor());
                // For a top row below level 1, the header shows that row's group, looked
                // up by its tag_group_position. Otherwise the header shows the top row's own
                // chapter.
                if (holder1.chapter.level != 1) {
                    ChapterListItem item = (ChapterListItem) chapAdapter.getGroup(groupPosition);
                    headerHolder.bind(item, chapAdapter.selectedChapter, groupPosition, chapAdapter.book, chapAdapter.normalColor);

                } else {
                    headerHolder.bind(holder1.chapter, chapAdapter.selectedChapter, holder1.position, chapAdapter.book, chapAdapter.normalColor);
                }

                if (holder2.chapter.level == 1) {
                    // When the next row is a level-1 group, the header is pushed up by the amount that
                    // row has entered the first row's height. Example: first row 60px high, second
                    // row top at 40 → scrollTo(0, 20), which moves the header 20px up.
                    parent.scrollTo(0, realHeight - secondVisibleItemView.getTop());
                } else {
                    // Otherwise the header goes back to its resting place.
                    parent.scrollTo(0, 0);
                }

                // The refresh runs after every bind and offset change.
                headerHolder.refresh();

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChapterListPanel.this.scrollState = scrollState;
            }
        });

        // The header text and the jump to the current chapter run after all listeners are in
        // place.
        updateChapHeader(root, chapList, isBookComplete);

        // 定位到当前章节
        scrollToItem(listView, items, current);
        // Decides between the list and the empty view by the group count.
        updateChapEmptyState(chapAdapter, root);
    }

    /**
     * 初始化书签列表（含显示书签数量的 HeaderView）。
     *
     * @param book    当前阅读书籍
     * @param items   书签列表
     * @param root     书签面板的根布局
     */
    private void setupBookmarkList(AbstractBook book, final ArrayList items, ViewGroup root) {
        int normalColor;
        // Types 3, 4 and 12, and any book without a render config, use the secondary text colour.
        // All other types use the render config font colour.
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4 || book.getBookItem().mType == 12
                || renderConfig == null) {
            normalColor = APP.getResources().getColor(R.color.color_common_text_secondary);
        } else {
            normalColor = renderConfig.getFontColor();
        }

        // The adapter gets a layout core only when the book's core is a LayoutCore; otherwise it
        // gets null.
        LayoutCore layoutCore = null;
        if (book.getCore() instanceof LayoutCore) {
            layoutCore = (LayoutCore) book.getCore();
        }

        bookmarkAdapter = new BookmarkAdapter(items, normalColor, book, layoutCore);
        final ListView listView = (ListView) root.findViewById(R.id.list_id);
        
        // 创建HeaderView显示书签数量
        LinearLayout headerLayout = new LinearLayout(APP.getAppContext());
        // A vertical header holds the count text and a 1dp divider below it.
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        
        bookmarkCountView = new TextView(APP.getAppContext());
        // 16dp horizontal and 10dp vertical padding, converted to pixels.
        int pad = Util.dipToPixel2(16);
        int paddingV = Util.dipToPixel2(10);
        bookmarkCountView.setPadding(pad, paddingV, pad, paddingV);
        bookmarkCountView.setTextSize(12);
        // ARGB black with alpha 0x8C, about 55 percent opaque; the divider below uses 0x0D, about
        // 5 percent.
        bookmarkCountView.setTextColor(Color.parseColor("#8C000000"));
        // The first count comes from the list passed in. Later counts come from the refresh
        // callbacks.
        int bookmarkCount = 0;
        if (items != null) {
            bookmarkCount = items.size();
        }
        bookmarkCountView.setText(APP.getAppContext().getString(R.string.bookmark_count, bookmarkCount));
        headerLayout.addView(bookmarkCountView);
        
        // 创建分割线
        View dividerView = new View(APP.getAppContext());
        dividerView.setBackgroundColor(Color.parseColor("#0D000000"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Util.dipToPixel2(1)
        );
        // 设置分割线的左右边距
        dividerParams.setMarginStart(pad);
        dividerParams.setMarginEnd(pad);
        headerLayout.addView(dividerView, dividerParams);
        
        // 避免重复添加 HeaderView
        if (listView.getHeaderViewsCount() == 0) {
            // Added with isSelectable false, so the header is not clickable, and before
            // setAdapter.
            listView.addHeaderView(headerLayout, null, false);
        }
        listView.setAdapter(bookmarkAdapter);
        root.setTag(bookmarkAdapter);
        // markRestored keeps the scroll listener from saving a position until the saved one is
        // restored. Without it, an early onScroll at row 0 could overwrite gMarkLastIndex.
        markRestored = false;
        bookmarkAdapter.refresh(new Runnable() {

            @Override
            public void run() {
                bookmarkAdapter.notifyDataSetChanged();
                // The saved first row and offset are static in WindowUIChapList, so they outlive a
                // rebuilt panel.
                listView.setSelectionFromTop(WindowUIChapList.gMarkLastIndex, WindowUIChapList.gMarkLastOffset);
                markRestored = true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The header row returns null as its item here, so taps on it are ignored.
                if (!(adapterView.getItemAtPosition(pos) instanceof BookMark))
                    return;

                chapListWindow.close();
                if (listenerItemClick != null) {
                    // 减去HeaderView的数量，确保位置与adapter中的位置一致
                    int adjustedPos = pos - listView.getHeaderViewsCount();
                    // Example: with one header view, list position 3 maps to adapter index 2.
                    listenerItemClick.onItemClick(bookmarkAdapter.getItem(adjustedPos), bookmarkAdapter, adjustedPos);
                }
            }

        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // A long press on the header is consumed without any action.
                if (!(adapterView.getItemAtPosition(pos) instanceof BookMark))
                    return true;
                if (listenerItemClick != null) {
                    // 减去HeaderView的数量，确保位置与adapter中的位置一致
                    int adjustedPos = pos - listView.getHeaderViewsCount();
                    listenerItemClick.onItemLongClick(bookmarkAdapter.getItem(adjustedPos), bookmarkAdapter, adjustedPos);
                }
                return true;
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChapterListPanel.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Saving waits for the restore and for at least one child row.
                if (null == view || view.getChildCount() == 0 || !markRestored)
                    return;
                // 记录滚动位置
                WindowUIChapList.gMarkLastIndex = firstVisibleItem;
                // The first child's top in pixels, which setSelectionFromTop takes back as it is.
                WindowUIChapList.gMarkLastOffset = view.getChildAt(0).getTop();
            }
        });

        // Shows the empty view when the adapter has no bookmarks.
        updateEmptyState(bookmarkAdapter, root);
    }

    /**
     * 设置章节面板顶部提示（连载中 / 已完结 / 共 N 章）。
     *
     * @param root                  章节面板的根布局
     * @param chapList          章节列表
     * @param isPackComplete   图书是否已完结
     */
    private void updateChapHeader(ViewGroup root, ArrayList chapList, boolean isPackComplete) {
        // 刷新悬浮头
        headerHolder.refresh();
        // Needs headerHolder and renderConfig, so it only runs on the showChapList path.
        headerHolder.rootView.setBackgroundColor(renderConfig.getBgColor());

        TextView tv = (TextView) root.findViewById(R.id.tv_chap_update);
        // A null list hides the update line.
        if (chapList == null) {
            tv.setVisibility(View.GONE);
            return;
        } else {
            tv.setTextColor(renderConfig.getFontColor());
            tv.setAlpha(0.65f / 1.0f);
            tv.setVisibility(View.VISIBLE);
            // A complete book shows the total count. Otherwise the last item's id plus one is
            // shown as the latest chapter. Example: last chapter id 41 shows 42. An empty list of
            // an unfinished book keeps the text it already had.
            if (isPackComplete) {
                tv.setText("已完结 " + "共" + chapList.size() + "章");
            } else if (!chapList.isEmpty()) {
                Object obj = chapList.get(chapList.size() - 1);
                if (obj instanceof ChapterItem) {
                    tv.setText("连载中 " + "最近更新" + (((ChapterItem) obj).getId() + 1) + "章");
                } else {
                    tv.setText("连载中");
                }
            }
        }
    }

    /**
     * 可展开章节列表的空状态处理。
     */
    private void updateChapEmptyState(ChapterExpandAdapter adapter, ViewGroup root) {
        TextView txtContent = (TextView) root.findViewById(R.id.list_null_show_content_id);
        ImageView imgShow = (ImageView) root.findViewById(R.id.list_null_show_img_id);
        // With zero groups the list is swapped for the empty view with the directory icon, tinted
        // in night mode.
        if (adapter.getGroupCount() == 0) {
            root.findViewById(R.id.list_id).setVisibility(View.GONE);
            root.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            imgShow.setImageResource(R.drawable.book_directory_empty_icon);
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
                imgShow.setColorFilter(Util.getNightShadowColor());
            else
                imgShow.clearColorFilter();
            txtContent.setText(R.string.tip_book_no_chap);

        } else {
            root.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            root.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        // notifyDataSetChanged runs in both cases.
        adapter.notifyDataSetChanged();
    }

    /**
     * 章节 / 书签列表为空时隐藏列表、展示空视图图片与文案。
     */
    private void updateEmptyState(ListBaseAdapter adapter, ViewGroup root) {

        TextView txtContent = (TextView) root.findViewById(R.id.list_null_show_content_id);
        ImageView imgShow = (ImageView) root.findViewById(R.id.list_null_show_img_id);
        // 处理空布局展示
        if (adapter.getCount() == 0) {
            root.findViewById(R.id.list_id).setVisibility(View.GONE);
            root.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            if (adapter instanceof BookmarkAdapter) {
                // 没有书签
                imgShow.setImageResource(R.drawable.bookmarks_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
                    imgShow.setColorFilter(Util.getNightShadowColor());
                else
                    imgShow.clearColorFilter();
                txtContent.setText(R.string.tip_book_no_mark);
            } else if (adapter instanceof ChapterIndentAdapter) {
                // 没有目录
                imgShow.setImageResource(R.drawable.book_directory_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
                    imgShow.setColorFilter(Util.getNightShadowColor());
                else
                    imgShow.clearColorFilter();
                txtContent.setText(R.string.tip_book_no_chap);
            }
        } else {
            root.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            root.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 将目录定位到当前阅读位置。
     *
     * @param list  可展开章节列表
     * @param items 扁平化的章节列表
     * @param current 当前章节
     */
    private void scrollToItem(final AnimatedExpandableListView list, final ArrayList<ChapterItem> items, final ChapterItem current) {
        // Nothing is positioned without a current chapter or with no items.
        if (current == null || items == null || items.size() <= 0)
            return;

        list.post(new Runnable() {

            @Override
            public void run() {
                // Example: current found at index 5 with level 2 selects row 4, leaving one item
                // above it. At index 0 or 1, or for a level-1 item, the index is used as it is.
                int refPos = findChapterIndex(current, items);
                // 非一级目录时向上多留一项
                final int position = ((items.get(refPos)).mLevel != 1 && refPos > 1) ? refPos - 1 : refPos;
                list.setSelection(position);
            }
        });
    }

    /**
     * 下载当前位置之后的章节。
     */
    private void downloadChapters() {
        // book must already be set by a show method.
        BookItem bookItem = book.getBookItem();
        int bookID = bookItem.mBookID;

        // 正在下载状态直接返回
        boolean isDownLoading = true;
        // Type 24 checks two task keys in the serialized task manager, download then order. Other
        // types ask the download manager about the book file.
        if (bookItem.mType == 24) {
            // 获取章节包下载任务
            isDownLoading = SerializedEpubTaskManager.getInstance().isTaskRunning(
                    com.torbedor.iReader.core.serializedEpub.ChapPackKeys.downloadKey(bookID + ""));
            if (!isDownLoading) {
                isDownLoading = SerializedEpubTaskManager.getInstance().isTaskRunning(
                        com.torbedor.iReader.core.serializedEpub.ChapPackKeys.orderKey(bookID + ""));
            }
        } else {
            isDownLoading = Ebk3DownloadManager.getInstance().isDownloading(bookItem.mFile);
        }

        // Any running task shows a toast and stops here.
        if (isDownLoading) {
            APP.showToast(R.string.chap_download_ing);
            return;
        }

        // Only OnlineBookReader and EpubBook books download; others return silently.
        if (book instanceof OnlineBookReader || book instanceof EpubBook) {
            int position = 0;
            int curChapIndex = book.getCurrChapIndex();

            int idx = 0;
            // Scans from the current chapter to the first one that needs a download; if none does,
            // idx ends at getChapterCount().
            for (idx = curChapIndex; idx < book.getChapterCount(); idx++) {
                boolean needsDownload;
                // Type 24 asks the EpubBook, other types ask the OnlineBookReader.
                if (bookItem.mType == 24) {
                    needsDownload = ((EpubBook) book).needsDownload(idx);
                } else {
                    needsDownload = ((OnlineBookReader) book).needsDownload(idx);
                }
                if (needsDownload) {
                    break;
                }
            }
            // position is one past that index. Example: current 3, chapters 3 and 4 present, 5
            // missing gives idx 5 and position 6.
            position = idx + 1;

            if (bookItem.mType == 24) {
                // Type 24 starts one chapter pack task from position. It reports through the
                // shared observer and progress listener.
                chapAdapter.notifyDataSetChanged();
                ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
                chapPackFeeInfo.bookId = bookID;
                chapPackFeeInfo.bookName = bookItem.mName;
                chapPackFeeInfo.startIndex = position;
                // The key download URL plus the book id, with common parameters appended.
                String url = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookID);
                ReadOrderDispatcher.getInstance().startTask(1, url, chapPackFeeInfo,
                        getChapPackDownloadObserver(), getChapPackDownloadListener());
            } else {
                // Every missing chapter from idx on is queued with the chapter download manager.
                for (int i = idx; i < book.getChapterCount(); i++) {
                    if (((OnlineBookReader) book).needsDownload(i))
                        ChapDownloadManager.getInstance().requestChap(bookID, i, ChapDownloadManager.MODE_QUEUED);
                }
            }
        }
    }

    /**
     * 清空书签后同步删除云端书签
     */
    private void syncBookmarksToCloud() {
        // Types 3 and 4 are never synced, and neither is a book without a cloud key; the three
        // other cloud methods use the same two checks.
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4)
            return;

        String code = com.torbedor.iReader.cloud3.CloudKeys.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(code))
            return;

        ArrayList<String> positions = new ArrayList<String>();
        // Reads the bookmarks still in the database, so it must run before they are deleted. Each
        // one becomes a key built from the book key and its position.
        ArrayList<BookMark> list = DBAdapter.getInstance().queryBookMarksA(book.getBookItem().mID);
        int count = list == null ? 0 : list.size();
        for (int i = 0; i < count; i++) {
            BookMark bm = list.get(i);
            positions.add(com.torbedor.iReader.cloud3.CloudKeys.getBookMarkKey(code, bm.mPositon));
        }
        // Bookmarks use 1 and highlights or ideas use 2, the same values the single deletes below
        // pass.
        com.torbedor.iReader.cloud3.CloudSyncManager.getInstance().clearAll(code, 1, positions);
    }

    /**
     * 清空笔记后同步删除云端高亮与想法
     */
    private void syncHighlightsToCloud() {
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4)
            return;

        String code = com.torbedor.iReader.cloud3.CloudKeys.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(code))
            return;

        ArrayList<String> positions = new ArrayList<String>();
        BookHighLight bm;

        // Highlight keys are built from start and end positions; percent ideas add their unique
        // value as it is.
        ArrayList<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(book.getBookItem().mID);

        int count = list == null ? 0 : list.size();
        for (int i = 0; i < count; i++) {
            bm = list.get(i);
            positions.add(com.torbedor.iReader.cloud3.CloudKeys.getHighLightKey(code, bm.positionS, bm.positionE));
        }

        ArrayList<PercentIdea> listIdeas = app.core.IdeaManager.getInstance().getPercentIdeas(book.getBookItem().mID);
        count = listIdeas == null ? 0 : listIdeas.size();
        for (int i = 0; i < count; i++) {
            PercentIdea bm_idea = listIdeas.get(i);
            positions.add(bm_idea.unique);
        }
        com.torbedor.iReader.cloud3.CloudSyncManager.getInstance().clearAll(code, 2, positions);
    }

    /**
     * 从书签管理窗口删除后,同步删除云端
     *
     * @param bookMark
     */
    private void deleteBookmarkFromCloud(BookMark bookMark) {
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4)
            return;

        String code = com.torbedor.iReader.cloud3.CloudKeys.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(code))
            return;

        // One key built from the book key and the bookmark's position.
        String list = com.torbedor.iReader.cloud3.CloudKeys.getBookMarkKey(code, bookMark.mPositon);
        ArrayList<String> positions = new ArrayList<String>();
        positions.add(list);
        com.torbedor.iReader.cloud3.CloudSyncManager.getInstance().delete(1, code, positions);
    }

    /**
     * 从笔记和书摘管理窗口删除后,同步删除云端
     *
     * @param annotation
     */
    private void deleteNoteFromCloud(Annotation annotation) {
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4)
            return;

        String code = com.torbedor.iReader.cloud3.CloudKeys.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(code))
            return;

        // Percent notes are keyed by unique, others by start and end position, the same keys
        // syncHighlightsToCloud builds.
        String bookHighLight = annotation.isPercent() ? annotation.unique : com.torbedor.iReader.cloud3.CloudKeys.getHighLightKey(code, annotation.positionS, annotation.positionE);
        ArrayList<String> positions = new ArrayList<String>();
        positions.add(bookHighLight);
        com.torbedor.iReader.cloud3.CloudSyncManager.getInstance().delete(2, code, positions);
    }

    // 章节包下载进度监听
    public com.torbedor.iReader.core.serializedEpub.task.ChapPackDownloadTask.ProgressListener getChapPackDownloadListener() {
        // Built once and reused, so every download shares one listener.
        if (chapPackDownloadListener == null) {
            chapPackDownloadListener = new com.torbedor.iReader.core.serializedEpub.task.ChapPackDownloadTask.ProgressListener() {
                @Override
                public void onEventProgress(com.torbedor.iReader.core.serializedEpub.task.ChapPackDownloadTask.ProgressInfo info, boolean isFinish) {
                    // Progress is dropped when no window exists.
                    if (chapListWindow != null) {
                        // Chapters up to nextChapterId - 1 are done, out of startIndex..endIndex
                        // (the order WindowUIChapList passes them in).
                        chapListWindow.updateChapDownloadProgress(isFinish, info.nextChapterId - 1,
                                info.startIndex, info.endIndex);
                    }
                }
            };
        }
        return chapPackDownloadListener;
    }

    // 章节包更新观察者
    public TaskCallback getChapPackDownloadObserver() {
        // Built once and reused, like the progress listener.
        if (chapPackDownloadObserver == null) {
            chapPackDownloadObserver = new TaskCallback() {

                @Override
                public void onResult(SerialTask task, boolean isUpdata, Object param) {
                    // onResult forwards to onTaskFinished, so both report the same way.
                    onTaskFinished(task, isUpdata, param);
                }

                @Override
                public void onTaskFinished(SerialTask task, boolean isUpdata, Object param) {
                    // Only a failed update hides the progress dialog and shows a failure toast;
                    // success is silent here.
                    if (!isUpdata) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return chapPackDownloadObserver;
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    public WindowUIChapList getUIChapListWindow() {
        return chapListWindow;
    }

    public ItemClickListener getListenerItemClick() {
        return listenerItemClick;
    }

    /**
     * Receives clicks and long presses from all three lists; with null, rows still close the
     * window but nothing else happens.
     */
    public void setListenerItemClick(ItemClickListener listenerItemClick) {
        this.listenerItemClick = listenerItemClick;
    }

    /**
     * Without an idea manager, edits still save locally but skip sync, and clear-all skips
     * deleteIdeas.
     */
    public void setIdeaManager(com.torbedor.iReader.idea.IdeaManager ideaManager) {
        this.ideaManager = ideaManager;
    }

    public void setListenerWindowStatus(
            ListenerWindowStatus listenerWindowStatus) {
        this.listenerWindowStatus = listenerWindowStatus;
    }

    /**
     * Set false when the bookmark list is set up and true once its saved position is restored.
     */
    private boolean markRestored = false;
    /**
     * Last scroll state from whichever list scrolled last; starts idle.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * onLevel and onLevelChanged act the same: level 1 downloads, level 2 opens export, other
     * levels are ignored.
     */
    private LevelCallback bottomClickListener = new LevelCallback() {

        @Override
        public void onLevel(int level) {
            onLevelChanged(level);
        }

        @Override
        public void onLevelChanged(int level) {
            switch (level) {
                case 1: // 下载
                    downloadChapters();
                    break;
                case 2: // 导出
                    showExportDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Refreshes visible chapter rows when a chapter cache load reports progress.
     */
    private final WindowUIChapList.InvalidateChapCacheProgress progressListener = new WindowUIChapList.InvalidateChapCacheProgress() {
        @Override
        public void onProgress(int loadId) {
            // 刷新可见章节条目
            ListView list = (ListView) chapPagerView.findViewById(R.id.list_id);

            // Only on-screen rows are visited, found in chapPagerView from the first build.
            int count = list.getChildCount();

            // The type is fixed by the first row that has a chapter: 1 if that chapter has
            // children, 0 otherwise.
            int type = -1;
            ChapterListItem item;
            ChapterItemHolder holder2;

            for (int i = 0; i < count; i++) {
                View firstVisibleItemView = list.getChildAt(i);
                holder2 = (ChapterItemHolder) firstVisibleItemView.getTag(
                        R.id.tag_key);

                // Rows without a holder tag are skipped.
                if (holder2 == null)
                    continue;
                item = holder2.chapter;
                if (item != null) {
                    if (type == -1) {
                        type = (item.hasChildren ? 1 : 0);
                    }
                    if (type == 1) {
                        // In type 1, only the row whose id plus one equals loadId is refreshed; in
                        // type 0, every visible row is. Example: loadId 8 refreshes the row for id
                        // 7.
                        if (item.getId() + 1 == loadId) {
                            holder2.refresh();
                        }

                    } else
                        holder2.refresh();
                }
            }
        }
    };


 
}
