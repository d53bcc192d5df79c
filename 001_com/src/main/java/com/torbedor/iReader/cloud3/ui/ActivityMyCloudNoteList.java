/*
 * Shows the user's cloud notebooks as a list, with an empty view when there are none. onCreate
 * finds the views and themes the top shadow, then init shows a cancellable progress dialog,
 * attaches the adapter and posts fetchRunnable to start after 800 ms. The fetch callback hands the
 * list to showNoteList, which updates the views through the handler, and on both success and error
 * it sends message 4 to close the dialog. Tapping a notebook saves the scroll position and opens
 * its note page; a result of 5 coming back updates that notebook in the adapter and restores the
 * position.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.DeleteCallback;
import app.core.NetworkThread;
import app.core.NoteBook;
import app.core.PageRouter;

public class ActivityMyCloudNoteList extends ActivityBase {

    private View rootView;
    private ListView listView;
    private LinearLayout emptyView;
    private View topShadowView;
    private CloudBookAdapter adapter;
    /**
     * First visible row, captured in openNoteBook and reapplied in onActivityResult so the list
     * does not jump back to the top after returning.
     */
    private int savedListPosition;
    /**
     * Handle from fetchNotebookList, used only so the dialog's cancel can stop the request.
     */
    private NetworkThread loadTask;

    private void openNoteBook(NoteBook book) {
        savedListPosition = listView.getFirstVisiblePosition();
        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", book);
        // Passes 5, the same value onActivityResult checks as the result code.
        PageRouter.openUrlWithNewActivity(this, PageRouter.pageUrl("BookNoteListFragment"), bundle, 5, false);
        Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }

    private void init() {
        // The dialog stays up until the fetch callback sends message 4 or the user cancels it.
        APP.showProgressDialog(getString(R.string.cloud_load_my_notebook), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                // loadTask is only set once fetchRunnable has run, so a cancel before that removes
                // the pending fetchRunnable. It is cleared after cancelling so a second cancel does nothing.
                getHandler().removeCallbacks(fetchRunnable);
                if (loadTask != null) {
                    loadTask.cancel();
                    loadTask = null;
                }
            }
        }, null);

        adapter = new CloudBookAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        adapter.setIClickItem(new CloudBookAdapter.ItemClickListener() {
            @Override
            public void onItemClick(NoteBook data) {
                openNoteBook(data);
            }
        });

        // The fetch starts only after this delay, so the dialog is on screen first.
        getHandler().postDelayed(fetchRunnable, 800);
        onThemeChanged(true);
    }

    private Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            loadTask = CloudSyncManager.getInstance().fetchNotebookList(new DeleteCallback() {

                @Override
                public void onError(int errorCode) {
                    APP.showToast(R.string.tip_net_error);
                    // message 4 dismisses the progress dialog
                    getHandler().sendEmptyMessage(4);
                }

                @Override
                public void onSuccess(ArrayList list) {
                    // showNoteList does not touch the views here; it posts the update to the
                    // handler.
                    showNoteList(list);
                    getHandler().sendEmptyMessage(4);
                }
            });
        }
    };

    private void showNoteList(final ArrayList<NoteBook> notes) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null list and an empty one are handled the same way: size 0 hides the list,
                // shows the empty view and leaves the adapter unchanged.
                final int size = notes == null ? 0 : notes.size();
                if (size == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.setData(notes);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.high_line_note);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, or a missing Intent, leaves the list as it is.
        if (resultCode == 5 && data != null) {
            final NoteBook book = (NoteBook) data.getSerializableExtra("NoteBook");
            adapter.updateBook(book);
            adapter.notifyDataSetChanged();
            listView.setSelection(savedListPosition);
            // If the adapter has no rows after the update, showNoteList(null) switches the screen
            // to the empty view.
            if (adapter.getCount() == 0) {
                showNoteList(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.cloud_my_note_book, null);
        setContentView(rootView);
        listView = (ListView) rootView.findViewById(R.id.cloudNoteBookList);
        emptyView = (LinearLayout) rootView.findViewById(R.id.mynoteNull);
        topShadowView = rootView.findViewById(R.id.top_shadow_view);
        // The divider drawable and its height come from the current theme.
        topShadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.drawable_common_divide_line_horiz));
        topShadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        APP.setPauseOnScrollListener(listView);
        // init runs last because it needs listView, which is set just above.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
