/*
 * Shows the downloaded chapters of one book in a RecyclerView and lets the user enter a manage
 * mode to select and delete them, with DownloadDetailPresenter supplying the title, book id and
 * type and carrying out deletes and reloads. ManageView callbacks drive manage mode:
 * animateShowManage and animateHideManage slide each visible row and the bottom delete bar, and
 * switch the adapter's edit mode when the first visible row's animation ends. Handler messages 201
 * and 202 start a BatchDownloadTask behind a cancellable progress dialog and then reload the list.
 * refreshList pushes new chapter data into the adapter and keeps the delete count and ManageView
 * in step.
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.adapter.DownloadDetailAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.BatchDownloadTask;
import app.core.CartoonDownloadTracker;

public class DownloadDetailFragment extends BaseFragment<DownloadDetailPresenter> {

    public static final String TAG = DownloadDetailFragment.class.getSimpleName();

    private RecyclerView      recyclerView;
    private ManageView        manageView;
    private DeleteView        deleteView;
    private EmptyView 		  emptyView;
    private DownloadDetailAdapter  adapter;
    /**
     * Task started on message 201; kept in a field so the progress dialog's cancel callback can
     * stop it. Each new 201 message replaces it.
     */
    private BatchDownloadTask downloadTask;

    public DownloadDetailFragment() {
        // The presenter is set in the constructor, so mPresenter exists before any method below
        // uses it.
        setPresenter(new DownloadDetailPresenter(this));
    }
    
    /**
     * Hides the list, manage bar and delete bar, shows the empty view, then calls the base
     * fragment's finish(). The views must already be bound by onViewCreated, or the first call
     * throws NullPointerException.
     */
    public void showEmptyState() {
    	deleteView.setVisibility(View.GONE);
    	manageView.setVisibility(View.GONE);
    	recyclerView.setVisibility(View.GONE);
    	emptyView.setVisibility(View.VISIBLE);
    	finish();
    }

    /**
     * Confirms before deleting a single chapter. Button value 11 passes data to the presenter's
     * deleteChapter; 12 and any other value close the dialog without acting.
     */
    public void confirmDelete(final DownloadData data) {
        APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items), R.array.alert_btn_delete, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object tag) {
                switch (which) {
                    case 11:
                        mPresenter.deleteChapter(data);
                        break;
                    case 12:
                    	break;
                }
            }
        }, null);
    }

    public void showDeleteProgress(boolean show) {
        if (show) {
            showProgressDialog(getString(R.string.message_delete_process));
        } else {
            hideProgressDialog();
        }
    }

    /**
     * A negative count is ignored and the bar keeps its previous number. Zero is shown as usual.
     */
    public void updateDeleteCount(int count) {
        if (count < 0) {
            return;
        }
        deleteView.setDeleteCount(count);
    }

    public void setAllSelected(boolean isAll) {
        manageView.setSelectAllChecked(isAll);
    }

    @Override
    public void assembleToolbar() {
        // Each call adds 50dp, converted to pixels, on top of the toolbar's current right padding.
        // Calling it twice widens the padding twice.
        mToolbar.setTitle(mPresenter.getTitle());
        
        mToolbar.setPadding(mToolbar.getPaddingLeft(), 
        		mToolbar.getPaddingTop(), 
        		mToolbar.getPaddingRight() + Util.dipToPixel(getActivity(), 50), 
        		mToolbar.getPaddingBottom());
    }

    public void onDataError(Exception e) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = false;
        switch (msg.what) {
            // Closes the delete progress dialog and opens a cancellable one. Its listener reads
            // downloadTask only when cancelled, so it stops the task assigned just below. msg.obj
            // must be an ArrayList<DownloadData>, or the cast throws ClassCastException.
            case 201:
                showDeleteProgress(false);
                APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object tag) {
                        if (null != downloadTask) {
                            downloadTask.cancel();
                        }
                    }
                }, null);
                downloadTask = new BatchDownloadTask(mPresenter.getBookId(), (ArrayList<DownloadData>) msg.obj);
                downloadTask.start();
                isHandled = true;
                break;
            case 202:
                // The batch task's progress dialog closes before the presenter reloads the chapter
                // list.
                hideProgressDialog();
                mPresenter.reloadChapterList();
                isHandled = true;
                break;
        }

        if (!isHandled) {
            isHandled = super.handleMessage(msg);
        }
        return isHandled;
    }

    @Override
    public boolean onBackPress() {
        // In selecting state, back leaves manage mode at once, with no animation: it resets
        // select-all, turns off edit mode, hides the delete bar and consumes the event. Otherwise
        // the base class decides.
        if (manageView.isSelecting()) {
            manageView.toggleManageMode();
            manageView.resetSelectAllState();
            adapter.setEditMode(false);
            deleteView.setVisibility(View.GONE);
            return true;
        }

        return super.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_download_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_album_detail);
        manageView = (ManageView) view.findViewById(R.id.manage_view_album_detail);
        deleteView = (DeleteView) view.findViewById(R.id.delete_view);
        // The empty view is looked up through the fragment's own findViewById rather than through
        // the view argument.
        emptyView   = (EmptyView) findViewById(R.id.download_detail_empty_view);
        // The adapter receives the presenter, so row actions can reach it directly.
        adapter = new DownloadDetailAdapter(getActivity(), mPresenter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        manageView.setIsManageType(true);
        manageView.setActionListener(new ManageView.ManageActionListener() {
            @Override
            public void onManageEnter() {
                animateShowManage();
                // Only type 28 reports the manage click for this book to CartoonDownloadTracker.
                if (28 == mPresenter.getType()) {
                    CartoonDownloadTracker.reportChapterManageClick(mPresenter.getBookId());
                }
            }

            @Override
            public void onClearClick() {

            }

            @Override
            public void onPauseAll() {

            }

            @Override
            public void onStartAll() {
            }

            @Override
            public void onManageExit() {
                animateHideManage();
            }

            @Override
            public void onSelectAllChanged(boolean isAll) {
                // The adapter's selection model is updated first, then each visible checkbox is
                // set directly to 1 or 0 so the change shows at once. With an empty list both
                // positions are -1, so the loop runs once, findViewByPosition(-1) returns null,
                // and the row is skipped.
                adapter.selectAll(isAll);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                    View childView = layoutManager.findViewByPosition(i);
                    if (null == childView) {
                        continue;
                    }
                    ThreeStateCheckBox checkBox = (ThreeStateCheckBox) childView.findViewById(R.id.cb_download);
                    checkBox.setCheckStatus(isAll ? 1 : 0);
                }

                // Refresh the whole list after a short delay
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the fragment's handler 200 ms after the direct checkbox updates,
                        // so rows outside the visible range rebind from the adapter's state.
                        adapter.notifyDataSetChanged();
                    }
                },200);
            }
        });

        // The delete bar stays hidden until manage mode is entered.
        deleteView.setVisibility(View.GONE);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<DownloadData> selectedList = adapter.getSelectedList();
                // With nothing selected, the click does nothing: no tracking and no dialog. The
                // list is final because the dialog listener below captures it.
                if (selectedList.isEmpty()) {
                    return;
                }
                if (28 == mPresenter.getType()) {
                    CartoonDownloadTracker.reportChapterBatchDeleteClick(mPresenter.getBookId());
                }
                APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items), R.array.alert_btn_delete, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object tag) {
                        switch (which) {
                            case 11:
                                // Value 11 deletes every chapter in the list captured when the bar
                                // was clicked.
                                mPresenter.deleteChapterList(selectedList);
                                break;
                            case 12:
                                break;
                            default:
                                break;
                        }
                    }
                }, null);
            }
        });
    }

    /**
     * For each visible row, the content slides right by download_manage_translationX while the
     * checkbox scales and fades in from 0. AnimatorSet.setDuration(200) applies to every child,
     * and the checkbox animators start 100 ms late, so the checkbox finishes at about 300 ms. Rows
     * without a laid-out view are skipped.
     */
    private void animateShowManage() {

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            // Copied into an effectively final local so each row's listener remembers its own
            // position.
            int itemPosition = i;
            View childView = layoutManager.findViewByPosition(itemPosition);
            if (null == childView) {
                continue;
            }
            final ThreeStateCheckBox checkBox = (ThreeStateCheckBox) childView.findViewById(R.id.cb_download);
            final LinearLayout contentLayout = (LinearLayout) childView.findViewById(R.id.ll_download_content);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setAlpha(0f);
            ObjectAnimator linearAnim = ObjectAnimator.ofFloat(contentLayout, "translationX",
                    0f,
                    (float) getResources().getDimensionPixelSize(R.dimen.download_manage_translationX));
            Animator scaleXAnim = ObjectAnimator.ofFloat(checkBox, "scaleX", 0f, 1f);
            Animator scaleYAnim = ObjectAnimator.ofFloat(checkBox, "scaleY", 0f, 1f);
            Animator alphaAnim = ObjectAnimator.ofFloat(checkBox, "alpha", 0f, 1f);
            scaleXAnim.setStartDelay(100);
            scaleYAnim.setStartDelay(100);
            alphaAnim.setStartDelay(100);
            AnimatorSet manageAnimSet = new AnimatorSet();
            manageAnimSet.playTogether(linearAnim, scaleXAnim, scaleYAnim, alphaAnim);
            manageAnimSet.setDuration(200);
            manageAnimSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Every row's set raises and clears the same presenter flag, so it stays set
                    // while the sets run together.
                    mPresenter.setTransAnimating(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the first visible row's listener switches the adapter to edit mode and
                    // zeroes the delete count, so this happens once per entry rather than once per
                    // row.
                    if (itemPosition == firstVisibleItem) {
                        adapter.setEditMode(true);
                        deleteView.setDeleteCount(0);
                    }
                    checkBox.setVisibility(View.VISIBLE);
                    mPresenter.setTransAnimating(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation still leaves the checkbox visible.
                    checkBox.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            manageAnimSet.start();
        }
        // Slide the bottom delete bar in
        deleteView.setVisibility(View.VISIBLE);
        // The delete bar starts 53dp below its resting place and slides up to 0 over 200 ms. It
        // was made visible just before, so it appears while moving.
        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(deleteView, "translationY",
                Util.dipToPixel(IreaderApplication.getInstance(), 53),
                0)
                .setDuration(200);
        translationYAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                 deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        translationYAnim.start();
    }

    /**
     * Mirrors animateShowManage: the checkboxes scale and fade from 1 to 0 while the content
     * slides back to 0. All four animators run the same 200 ms, with no start delay.
     */
    private void animateHideManage() {

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            final int itemPosition = i;
            View childView = layoutManager.findViewByPosition(itemPosition);
            if (null == childView) {
                continue;
            }
            ThreeStateCheckBox checkBox = (ThreeStateCheckBox) childView.findViewById(R.id.cb_download);
            LinearLayout contentLayout = (LinearLayout) childView.findViewById(R.id.ll_download_content);

            Animator scaleXAnim = ObjectAnimator.ofFloat(checkBox, "scaleX", 1f, 0f);
            Animator scaleYAnim = ObjectAnimator.ofFloat(checkBox, "scaleY", 1f, 0f);
            Animator alphaAnim = ObjectAnimator.ofFloat(checkBox, "alpha", 1f, 0f);
            ObjectAnimator linearAnim = ObjectAnimator.ofFloat(contentLayout, "translationX",
                    (float) getResources().getDimensionPixelSize(R.dimen.download_manage_translationX), 0f);

            AnimatorSet manageAnimSet = new AnimatorSet();
            manageAnimSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim, linearAnim);
            manageAnimSet.setDuration(200);
            manageAnimSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mPresenter.setTransAnimating(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once per exit, in the first visible row's listener, edit mode is turned off,
                    // the adapter's selection count is reset, and the select-all state is cleared.
                    if (itemPosition == firstVisibleItem) {
                        adapter.setEditMode(false);
                        adapter.resetSelectCount();
                        manageView.resetSelectAllState();
                    }
                    mPresenter.setTransAnimating(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            manageAnimSet.start();

        }

        // The delete bar slides from 0 down by 53dp over 200 ms.
        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(deleteView, "translationY",
                0,
                Util.dipToPixel(IreaderApplication.getInstance(), 53));
        translationYAnim.setDuration(200).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only after the slide ends, so the bar stays visible while it moves
                // out.
                deleteView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translationYAnim.start();
    }

    public void refreshList(List<? extends DownloadData> chapterList, int position, String scrollChapterID) {
        // Returns early if the views are not bound yet, for example when data arrives before
        // onViewCreated.
        if (deleteView == null || manageView == null) {
            return;
        }
        // While the delete bar shows and select-all is checked, the bar first shows the full list
        // size. For 12 chapters it shows 12.
        if (deleteView.getVisibility() == View.VISIBLE) {
            if (manageView.isSelectAllChecked()) {
                deleteView.setDeleteCount(chapterList.size());
            }
        }
        // The select-all flag is passed with the new data, so the adapter can apply it to the new
        // rows.
        adapter.setData(chapterList, manageView.isSelectAllChecked());
        adapter.notifyDataSetChanged();
        // getDelCount is read before resetSelectCount, so the bar shows the adapter's count from
        // this refresh before the count is cleared.
        deleteView.setDeleteCount(adapter.getDelCount());
        adapter.resetSelectCount();
        // position and scrollChapterID are passed through unchanged to ManageView, together with
        // the presenter's type.
        manageView.updateChapterInfo(position, scrollChapterID, mPresenter.getType());
    }
}
