/*
 * Shows one book's highlights and ideas in a ListView through NoteListAdapter, while
 * BookNotePresenter (created in the constructor as mPresenter) holds the book, its note data and
 * the delete logic. Editing a note opens a comment page with code 8455. The result comes back
 * through onActivityResult or onFragmentResult, updates the note at selectedPosition, saves it
 * locally and backs it up through CloudSyncManager. scrollToNote animates a note's row out, and
 * when the animation ends it removes the note from the adapter, lowers the book's counts and
 * closes the page once the list is empty. The toolbar menu exports all notes as plain text, either
 * to a file or through a share chooser.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.Annotation;
import app.core.BookNotes;
import app.core.INoteCallBack;
import app.core.IdeaManager;
import app.core.PageRouter;
import app.core.StringUtil;

/**
 * 笔记主列表
 */
public class BookNoteListFragment extends BaseFragment<BookNotePresenter> {
    /**
     * Duration in milliseconds of every row slide and remove animation in this page.
     */
    private static final int ANIM_DURATION = 300;


    /**
     * Keys of the analytics map that logNoteClick builds.
     */
    public static final String PAGE_TYPE = "page_type";
    public static final String PAGE_NAME = "page_name";
    public static final String PAGE_KEY = "page_key";
    /**
     * Values that this class passes to logNoteClick as the page type and as the click type.
     */
    public static final String NOTE_LIST = "note_list";
    public static final String CLI_RES_TYPE = "cli_res_type";
    public static final String CLI_RES_ID = "cli_res_id";
    public static final String OPEN = "open";
    public static final String BK = "bk";
    public static final String DELETE = "delete";
    public static final String EDIT = "edit";
    public static final String SHARE = "share";

    private ListView listView;
    private NoteListAdapter adapter;
    public View rootView;

    /**
     * Adapter index of the note whose edit page is open. It is set before the edit page opens and
     * read back in handleCommentResult to find which row the returned remark belongs to.
     */
    private int selectedPosition;

    /**
     * Handed to the adapter in initAdapter. Action 2 opens the editor and action 1 deletes; any
     * other action value only builds the map and key and then does nothing.
     */
    private INoteCallBack noteCallback = new INoteCallBack() {
        @Override
        public void onNoteAction(Annotation note, int action) {
            SimpleArrayMap ext = new ArrayMap<>();
            ext.put("bid", mPresenter.noteBook.bookId);
            ext.put("name", mPresenter.noteBook.name);
            String uniqueKey;
            // For analytics, a highlight is identified by book name plus its start and end
            // positions, and every other note by its own unique key.
            if (note instanceof BookHighLight) {
                uniqueKey = CloudUtil.concatThree(mPresenter.noteInfo.bookName, note.positionS, note.positionE);
            } else {
                uniqueKey = note.getUnique();
            }
            switch (action) {
                case 2://编辑
                    // Saved so the edit result can be applied to the same row when it returns.
                    selectedPosition = adapter.indexOfNote(note);
                    Bundle bundle = new Bundle();
                    bundle.putInt("supportEntrance", 4);
                    bundle.putInt("maxCount", 500);
                    bundle.putCharSequence("remark", note.remarkFormat);
                    bundle.putString("unique", note.unique);
                    // The existing remark and the note's unique key go to the editor, and 8455 is
                    // the code that handleCommentResult later checks.
                    PageRouter.openUrlWithNewActivity(getActivity(), PageRouter.pluginUrl("pluginwebdiff_k12bookdetail") + "/BookCommentFragmentNew", bundle, 8455, false);
                    logNoteClick(NOTE_LIST, mPresenter.noteBook.name, mPresenter.noteBook.bookId, EDIT, uniqueKey);
                    break;
                case 1://删除
                    // The presenter does the delete; the row animation is driven separately
                    // through scrollToNote.
                    mPresenter.deleteNote(note);
                    logNoteClick(NOTE_LIST, mPresenter.noteBook.name, mPresenter.noteBook.bookId, DELETE, uniqueKey);
                    break;
            }
        }
    };

    public BookNoteListFragment() {
        // The presenter is attached in the constructor, so mPresenter exists before any lifecycle
        // callback reads it.
        setPresenter(new BookNotePresenter(this));
    }

    @Override
    public void assembleToolbar() {
        // Uses the generic highlight/note title when the presenter has no book name.
        if (TextUtils.isEmpty(mPresenter.noteBookName)) {
            mToolbar.setTitle(R.string.high_line_note);
        } else {
            mToolbar.setTitle(mPresenter.noteBookName);
        }
    }

    @Override
    public void finish() {
        // The presenter's result is handed over before the fragment closes. onDestroy does the
        // same, so it is set whichever way the page ends.
        mPresenter.finishWithResult();
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result paths feed handleCommentResult, because the edit page may return through
        // either one.
        handleCommentResult(resultCode, data);
    }

    @Override
    public boolean onBackPress() {
        finish();
        return super.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cloud_note_book_list, container, false);
        listView = rootView.findViewById(R.id.cloudNoteBookList);
        View v = rootView.findViewById(R.id.top_shadow_view);

        // The shadow strip under the toolbar takes its drawable and height from the current theme.
        v.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.drawable_common_divide_line_horiz));
        v.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        // listView must already be found here, because initAdapter attaches the adapter to it.
        initAdapter();
        return rootView;
    }

    @Override
    public void onDestroy() {
        mPresenter.finishWithResult();
        super.onDestroy();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        handleCommentResult(resultCode, data);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Every toolbar menu item opens the export dialog, whatever its id.
        showExportDialog(mPresenter.noteInfo);
        return super.onToolMenuItemClick(item);
    }

    public static void logNoteClick(String page_type, String page_name, String page_key, String cli_res_type, String cli_res_id) {
        // PAGE_TYPE is always put, even when null; the other fields are added only when they are
        // non-null.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put(PAGE_TYPE, page_type);
        if (page_name != null)
            map.put(PAGE_NAME, page_name);
        if (page_key != null)
            map.put(PAGE_KEY, page_key);
        if (cli_res_type != null)
            map.put(CLI_RES_TYPE, cli_res_type);
        if (cli_res_id != null)
            map.put(CLI_RES_ID, cli_res_id);
        PluginRely.clickEvent(map, true, null);
    }

    //笔记转换成一个字符串. Null when building the text fails.
    private String buildNoteText(BookNotes bookNotes) {
        // Returns an empty string when there are no notes, and null when an exception occurs,
        // which callers report as an export failure.
        StringBuilder content = new StringBuilder();
        try {
            if (bookNotes == null) {
                return content.toString();
            }
            if ((bookNotes.highlights == null || bookNotes.highlights.size() == 0)
                    && (bookNotes.ideas == null || bookNotes.ideas.size() == 0)) {
                return content.toString();
            }
            ArrayList<Annotation> tempArrayList = new ArrayList<>();
            if (bookNotes.highlights != null) {
                tempArrayList.addAll(bookNotes.highlights);
            }
            if (bookNotes.ideas != null) {
                tempArrayList.addAll(bookNotes.ideas);
            }
            // style holds a millisecond timestamp (it is formatted as a date below and set to the
            // current time on edit). This sorts newest first, and the loop below walks backwards,
            // so the output runs oldest first. For example, styles 300, 100, 200 sort to 300, 200,
            // 100 and are written as 100, 200, 300.
            Collections.sort(tempArrayList, new Comparator<Annotation>() {
                public int compare(Annotation o1, Annotation o2) {
                    return o1.style > o2.style ? -1 : (o1.style < o2.style ? 1 : 0);
                }
            });

            for (int i = tempArrayList.size() - 1; i >= 0; i--) {
                Annotation item = tempArrayList.get(i);
                String remarkContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(item.remark);
                // Notes without a start position are left out of the text.
                if (StringUtil.isEmpty(item.positionS)) {
                    continue;
                }
                // Each entry is the date, a 原文 line with the quoted text, a 想法 line with the
                // remark (or nothing), then a blank line, all with CRLF line ends.
                String timeStr = (String) DateFormat.format("yyyy-MM-dd", item.style);
                content.append(timeStr);
                content.append("\r\n");
                content.append("原文：");
                content.append(item.summary);
                content.append("\r\n");
                content.append("想法：");
                content.append(StringUtil.isEmpty(remarkContent) ? "" : remarkContent);
                content.append("\r\n");
                content.append("\r\n");
            }
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
        return content.toString();
    }

    private void handleCommentResult(int resultCode, Intent data) {
        // Acts only on result code 8455 with extras present. An empty remark leaves the note
        // unchanged.
        if (resultCode == 8455 && data != null && data.getExtras() != null) {
            String remark = data.getExtras().getString("remark");
            boolean isPublic = data.getExtras().getBoolean("noteType");
            if (!TextUtils.isEmpty(remark)) {
                //编辑
                Annotation note = (Annotation) adapter.getItem(selectedPosition);
                if (note instanceof BookHighLight) {
                    // noteType true maps to status 1 and false to 2. A highlight without an
                    // attached idea gets no status change.
                    if (((BookHighLight) note).mIdea != null)
                        ((BookHighLight) note).mIdea.status = isPublic ? 1 : 2;
                } else if (note instanceof PercentIdea) {
                    ((PercentIdea) note).status = isPublic ? 1 : 2;
                }
                // The edit time becomes the note's timestamp, so the edited note's date and sort
                // place in the export change.
                note.style = System.currentTimeMillis();
                note.remark = remark;
                adapter.updateRemark(selectedPosition, note);
                adapter.notifyDataSetChanged();
                listView.setSelection(selectedPosition);
                //保存
                if (note instanceof BookHighLight) {
                    BookHighLight temp = (BookHighLight) note;
                    if (temp.mIdea != null) {
                        // The idea's id is read from the database by position range before the
                        // highlight row is rewritten.
                        temp.mIdea.id = DBAdapter.getInstance().queryNoteIdByUnique(temp.positionS, temp.positionE);
                    }
                    DBAdapter.getInstance().updateHighLightByPostion(temp, false);
                } else {
                    // Every note that is not a highlight is cast to PercentIdea here, so no other
                    // Annotation type may reach this branch.
                    IdeaManager.getInstance().saveIdea((PercentIdea) note);
                }
                // The backup carries the device brand and model joined without a separator.
                CloudSyncManager.getInstance().backupNote(mPresenter.noteBook, note, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            }
        }
    }

    private void initAdapter() {
        // The adapter starts with no data; setRestoreData fills it later.
        adapter = new NoteListAdapter(getContext(), null);
        listView.setAdapter(adapter);
        adapter.setINoteCallBack(noteCallback);
    }

    private void shareText(final String title, final String shareContent) {
        // Nothing is shared when the built text is empty.
        if (StringUtil.isEmpty(shareContent)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String sharetext = shareContent;
        intent.putExtra(Intent.EXTRA_TEXT, sharetext);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        try {
            // The chooser starts from the app's current activity, and any failure is only logged.
            APP.getCurrActivity().startActivity(Intent.createChooser(intent, APP.getString(R.string.choose_title)));
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Slides the row right by its own width. It removes the note only when the row is the last
     * visible one; otherwise the listener set in animateSlideOut removes it, so each note is
     * removed once.
     */
    private void animateRemoveItem(final View viewToRemove, boolean isLastItem, final Annotation note) {
        if (viewToRemove == null) {
            return;
        }

        TranslateAnimation deleteAnimation = new TranslateAnimation(0, viewToRemove.getMeasuredWidth(), 0, 0);
        deleteAnimation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
        deleteAnimation.setDuration(ANIM_DURATION);
        viewToRemove.startAnimation(deleteAnimation);
        if (isLastItem) {
            deleteAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 更新数据 + 通知数据更新
                    adapter.removeNote(note);
                    decrementCounts(note);
                    adapter.notifyDataSetChanged();

                    // 列表已空时直接关闭页面
                    if (adapter.getCount() == 0) {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * The count for the note's kind drops by one, and totalCount is clamped at zero: 0 becomes -1
     * and then 0. highlightCount and noteCount are not clamped.
     */
    private void decrementCounts(Annotation item) {
        if (item instanceof BookHighLight) {
            mPresenter.noteBook.highlightCount--;
        } else {
            mPresenter.noteBook.noteCount--;
        }
        mPresenter.noteBook.totalCount--;
        if (mPresenter.noteBook.totalCount < 0) {
            mPresenter.noteBook.totalCount = 0;
        }
    }

    private void showExportDialog(final BookNotes notes) {
        // Same emptiness test as buildNoteText, so an empty book shows a toast instead of the
        // dialog.
        if (notes == null
                || ((notes.highlights == null || notes.highlights.size() == 0)
                && (notes.ideas == null || notes.ideas.size() == 0))) {
            APP.showToast(R.string.cloud_tip_note_none);
        } else {
            // LinkedHashMap keeps the entry order: local export first, share second. The keys 5
            // and 6 are the ids matched in the click switch below.
            Map<Integer, String> list = new LinkedHashMap<>();
            list.put(5, APP.getResources().getString(R.string.cloud_my_notebook_daochu_local));
            list.put(6, APP.getResources().getString(R.string.cloud_my_notebook_daochu_other));
            mListDialogHelper = new ListDialogHelper(getActivity(), list);
            OnZYItemClickListener l = new OnZYItemClickListener() {
                @Override
                public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                    mListDialogHelper.updateView(position);
                    switch ((int) id) {
                        case 5:
                            writeNotesToFile(notes);
                            break;
                        case 6:
                            shareNoteText(notes);
                            break;
                    }
                }
            };
            mListDialogHelper.buildDialogSys(getActivity(), l).show();
        }
    }

    /**
     * Writes the text as UTF-8 to a file named after the book inside the note-book directory.
     * FileOutputStream truncates any earlier export with the same name.
     */
    private void writeNotesToFile(BookNotes mNoteData) {
        if (mNoteData == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            if ((mNoteData.highlights == null || mNoteData.highlights.size() == 0)
                    && (mNoteData.ideas == null || mNoteData.ideas.size() == 0)) {
                return;
            }
            String content = buildNoteText(mNoteData);
            if (content == null) {
                APP.showToast(R.string.export_fail);
                return;
            }
            String targetDir = PATH.getNoteBook();
            boolean exist = FILE.isDirExist(targetDir);
            if (!exist) {
                FILE.createDir(targetDir);
            }
            String tempStr = mNoteData.bookName + "-" + APP.getString(R.string.read_bz);
            // The directory and file name are joined directly, so PATH.getNoteBook must end with a
            // path separator.
            String fileName = targetDir + tempStr + ".txt";
            File file = new File(fileName);
            file.createNewFile();
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            // The success dialog shows the full path that was written.
            String format = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), fileName);
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), format, null, null);
        } catch (Exception e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    private void shareNoteText(BookNotes notes) {
        // The share subject uses the same book-plus-label form as the export file name.
        String title = notes.bookName + "-" + APP.getString(R.string.read_bz);
        String content = buildNoteText(notes);
        if (content == null) {
            APP.showToast(R.string.export_fail);
            return;
        }
        shareText(title, content);
    }

    /**
     * Moves viewAbove, and viewBelow when it is given, up by the removed row's height. For
     * example, a height of 120 gives a delta of -120 px. Only viewAbove's animation carries the
     * listener that removes the note.
     */
    private void animateSlideOut(final View viewAbove, final View viewBelow, int previousItemHeight, final Annotation note) {
        if (viewAbove == null) {
            return;
        }

        int delta = -previousItemHeight;

        if (viewBelow != null) {
            TranslateAnimation deleteAnimation = new TranslateAnimation(0, 0, 0, delta);
            deleteAnimation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            deleteAnimation.setDuration(ANIM_DURATION);
            viewBelow.startAnimation(deleteAnimation);
        }
        TranslateAnimation deleteAnimation = new TranslateAnimation(0, 0, 0, delta);
        deleteAnimation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
        deleteAnimation.setDuration(ANIM_DURATION);
        viewAbove.startAnimation(deleteAnimation);
        deleteAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal for rows that are not last happens here. The adapter is refreshed only
                // while rows remain; otherwise the page closes.
                adapter.removeNote(note);
                decrementCounts(note);
                // 列表已空时直接关闭页面
                if (adapter.getCount() == 0) {
                    finish();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void scrollToNote(final Annotation note) {
        // 找到笔记所在的行并播放删除动画
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A row matches when its holder's note equals the target and has the same start
                // and end positions. If no visible row matches, itemIndex stays 0 and the first
                // visible child is animated.
                int count = listView.getChildCount();
                int itemIndex = 0;
                for (int i = 0; i < count; i++) {
                    Object holder = listView.getChildAt(i).getTag();
                    if (holder instanceof NoteListAdapter.NoteViewHolder) {
                        NoteListAdapter.NoteViewHolder noteView = (NoteListAdapter.NoteViewHolder) holder;
                        Annotation item = noteView.note;
                        if (item.equals(note)
                                && item.positionS.equals(note.positionS)
                                && item.positionE.equals(note.positionE)) {
                            itemIndex = i;
                            break;
                        }
                    }
                }

                // The child at itemIndex+1 is the next row down the list. When it is missing, the
                // target is the last visible row and animateRemoveItem does the removal itself.
                View viewToRemove = listView.getChildAt(itemIndex);
                View viewAbove = listView.getChildAt(itemIndex + 1);
                boolean isLast = (viewAbove == null);
                animateRemoveItem(viewToRemove, isLast, note);
                if (isLast) {
                    return;
                }
                // When the next row is a label and another row follows it, the label and that row
                // slide together, with the listener on the row after the label.
                if (viewAbove.getTag() instanceof NoteListAdapter.LabelViewHolder
                        && listView.getChildAt(itemIndex + 2) != null) {
                    // 隐藏标签时,为实现平滑的删除动画效果
                    View viewFurtherAbove = listView.getChildAt(itemIndex + 2);
                    animateSlideOut(viewFurtherAbove, viewAbove, viewToRemove.getMeasuredHeight(), note);
                } else {
                    animateSlideOut(viewAbove, null, viewToRemove.getMeasuredHeight(), note);
                }
            }
        });
    }

    public void setRestoreData(BookNotes restoreRsp) {
        // Replaces the adapter's data and redraws the list.
        adapter.setCRestoreRsp(restoreRsp);
        adapter.notifyDataSetChanged();
    }
}
