/*
 * Shows a book list the current user owns and lets them edit it: the name, the introduction, a
 * note on each book, adding books, and whether the list is public or open to additions. Detail
 * arrives through detailCallback, which runs parseDetail and then refreshDetailViews on the UI
 * thread to fill the header and the paged book adapter. Name, introduction and note edits share
 * one edit window under id 900000010. sendEditRequest sends them, and its UpdateCallback either
 * shows a server prompt inside that window or applies the change and closes it. Switch changes go
 * through showSwitchPopup, which changes bookListData.info and posts it. The static flags and
 * changeCount decide the result code that finish sets.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import guide.BasePopupWindow;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookListNavigator;
import app.core.BookDetailNavigator;
import app.core.BookItemBase;
import app.core.CommentNavigator;
import app.core.NetCallback;

/**
 * 书单详情页面(可编辑)
 */
public class ActivityDetailEdit extends AbsActivityDetail {

    public static final String EDIT_DETAIL_SHOW = "editDetailShow";
    /**
     * 是否有过编辑操作
     */
    public static boolean dataChanged = false;
    /**
     * 是否添加过书籍
     */
    public static boolean addBookDone = false;
    /**
     * Width floor of 100dp in pixels, worked out once when the class loads.
     */
    private static final int MIN_WIDTH = Util.dipToPixel2(APP.getAppContext(), 100);
    /**
     * 书单名称编辑框
     */
    private EditText nameEdit;
    /**
     * 书单简介编辑框
     */
    private EditText introduceEdit;
    /**
     * 收藏数
     */
    public TextView collectNumTv;
    /**
     * 评论数
     */
    public TextView commentNumTv;
    /**
     * 点赞数
     */
    public TextView likeNumTv;
    /**
     * Row holding the comment count; tapping it opens the comment list through onClickItem.
     */
    private LinearLayout commentLayout;
    // 添加书籍按钮
    private TextView addBookTv;
    /**
     * Toolbar menu whose view is shown only while the list is public. Every use null-checks both
     * the menu and its view, so a missing menu just skips that visibility change.
     */
    private ImageMenu switchMenu;
    // 公开设置图标
    private ImageView switchIcon;
    /**
     * When set and its guide is showing, dispatchKeyEvent turns the back key into dismissing the
     * guide instead of leaving the page.
     */
    private GuideHelper guideView;
    /**
     * Counts successful public/private switches. A switch request is only sent when the state
     * actually changes, so each success flips it, and finish treats an odd count as a changed
     * state. Example: private to public to private gives 2, which is even, so no result is set for
     * it.
     */
    private int changeCount = 0;

    /**
     * Taken from the launching intent in onCreate. onClickItem refuses to open the replenish list
     * while it is empty.
     */
    private String bookListName;

    /**
     * Audio play indicator added to the toolbar in assembleToolbar and registered with
     * AudioPlayEntryUtils.
     */
    private PlayTrendsView trendsView;

    /**
     * Handles the first-page detail load started by loadData. Only errorCode 5 with a non-null
     * response is acted on. Any other result leaves the page as it was, with no toast and no
     * no-network view.
     */
    private NetCallback detailCallback = new NetCallback() {
        @Override
        public void onResult(int errorCode, Object response) {
            if (errorCode == 5 && response != null) {
                String result = (String) response;
                // Parsing replaces bookListData before the refresh reads it, so the two calls must
                // stay in this order.
                parseDetailOf(ActivityDetailEdit.this, result);
                refreshViewsOf(ActivityDetailEdit.this);
            }
        }
    };

    // 修改请求是否正在进行
    private boolean requesting = false;

    /**
     * Builds the edit header and binds it to the base-class fields. From refreshDetailViews, tagTv
     * shows the list name, timeTv the introduction, countTv the update time and bookCountTv the
     * tags, whatever their ids suggest.
     */
    @Override
    public void initViews() {
        super.initViews();
        headerView = View.inflate(APP.getAppContext(), R.layout.booklist_detail_edit_head, null);
        collectNumTv = (TextView) headerView.findViewById(R.id.booklist_collect_num_tv);
        commentLayout = (LinearLayout) headerView.findViewById(R.id.ll_comment);
        commentNumTv = (TextView) headerView.findViewById(R.id.booklist_comment_num_tv);
        likeNumTv = (TextView) headerView.findViewById(R.id.booklist_like_num_tv);
        bookCountTv = (TextView) headerView.findViewById(R.id.booklist_tag_tv);
        authorTv = (TextView) headerView.findViewById(R.id.booklist_username_tv);
        descTv = (TextView) headerView.findViewById(R.id.booklist_user_level_tv);
        tagTv = (TextView) headerView.findViewById(R.id.booklist_name_tv);
        timeTv = (TextView) headerView.findViewById(R.id.booklist_intruduce_tv);
        statusTv = (TextView) headerView.findViewById(R.id.ask_booklist_tv);
        countTv = (TextView) headerView.findViewById(R.id.booklist_time_tv);
        addBookTv = (TextView) headerView.findViewById(R.id.add_book);
        switchIcon = (ImageView) headerView.findViewById(R.id.booklist_switch_iv);
        nameEdit = (EditText) headerView.findViewById(R.id.booklist_name_etv);
        introduceEdit = (EditText) headerView.findViewById(R.id.booklist_intruduce_etv);
        // The header is attached first and the adapter is set to null, so the header shows while
        // the books load. refreshDetailViews later installs the real adapter.
        loadMoreView.addHeaderView(headerView);
        // Starts with the closed replenish icon until the loaded detail says whether additions are
        // allowed.
        setReplenishIcon(R.drawable.booklist_replenish_close);
        loadMoreView.setAdapter(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4358 is the request code that onClickItem passes to openAddBook, so this branch runs
        // after returning from adding books. It marks the list as changed and reloads from the
        // first page.
        if (requestCode == 4358) {
            dataChanged = true;
            addBookDone = true;
            resetPaging();
            initToolbar();
        }
    }

    /**
     * All the clickable header views share itemClickListener. onClickItem tells them apart by
     * comparing view identity.
     */
    @Override
    public void bindNoNetListener() {
        super.bindNoNetListener();
        commentLayout.setOnClickListener(itemClickListener);
        tagTv.setOnClickListener(itemClickListener);
        timeTv.setOnClickListener(itemClickListener);
        rightContentTv.setOnClickListener(itemClickListener);
        switchIcon.setOnClickListener(itemClickListener);
        addBookTv.setOnClickListener(itemClickListener);
        // 输入框内容取长度字符长度进行限制
        Util.limitInputLength(nameEdit, 15);
        Util.limitInputLength(introduceEdit, 1000);
        // Lets the multi-line introduction box scroll its own text. On press, the parent list is
        // asked not to intercept the touch, and on release it may intercept again.
        introduceEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Allow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                // Returning false leaves the touch unconsumed, so the EditText still handles
                // focus, cursor and scrolling itself.
                return false;
            }
        });
        // Hides the soft keyboard whenever the list stops scrolling, so an open keyboard does not
        // stay over the content.
        loadMoreView.setIOnScrollIdleListener(new ViewLoadMore.OnScrollIdleListener() {
            @Override
            public void onScrollIdle() {
                UiUtil.hideVirtualKeyboard(APP.getAppContext(), loadMoreView);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }

    /**
     * 编辑书单中书籍的简介
     */
    public void showItemEditWindow(final BookListBookInfo info) {
        // Gestures stay off while the edit window is open. dismissEditWindow and
        // dismissEditWindowOnUi turn them back on.
        setGuestureEnable(false);
        final WindowBookListEdit editWindow = new WindowBookListEdit(this);
        // The book's commentId is handed to the window as its starting introduction text.
        editWindow.setIntruduce(info.commentId);
        // Type 2 marks this window as a book-note editor. onClickComplete checks the type before
        // acting, while showEditWindow uses type 1.
        editWindow.setCurrentType(2);
        editWindow.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

            @Override
            public void onClickCancel() {
                dismissEditWindowFromCallback(ActivityDetailEdit.this);
            }

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (editWindow.getCurrentType() == 2) {
                    // The loop looks for the tapped book in the loaded books by bookId. The edited
                    // flag and the new text are written on the info object that was passed in.
                    for (BookItemBase item : bookListData.books) {
                        if (info.bookId.equals(item.bookId)) {
                            // 标记为已编辑
                            info.extraData.edited = true;
                            // 记录编辑后的简介
                            info.extraData.text = content.description;
                        }
                    }
                    // The list's current name and description are passed unchanged.
                    // sendEditRequest therefore sends both as null, and only the updated book data
                    // inside bookListData carries the note change.
                    submitBookListEdit(ActivityDetailEdit.this, bookListData.info.name, bookListData.info.description);
                }
            }
        });
        // Uses the same window id as showEditWindow, so onBackRequested and both dismiss methods
        // close whichever edit window is open.
        mControl.show(900000010, editWindow);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.booklist_detail_edit);
        mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);

        // The indicator is sized from three dimension resources: its length, item padding and item
        // width.
        trendsView = new PlayTrendsView(this);
        trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        // setApplyTheme(false) is set before the view goes into the toolbar, and the view gets
        // equal padding on every side from play_icon_padding.
        trendsView.setApplyTheme(false);
        int iconPadding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        mToolbar.addMenuView(trendsView);
        AudioPlayEntryUtils.addView(trendsView);
    }

    /**
     * Returns the header to display mode: the read-only name and introduction views show, the two
     * EditTexts hide, the add-book button becomes enabled, and the toolbar title and adapter are
     * refreshed.
     */
    public void resetToNormal() {
        editStatus = EditStatus.STATUS_NORMAR;
        setAddBookTv(true);
        tagTv.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        timeTv.setVisibility(View.VISIBLE);
        introduceEdit.setVisibility(View.GONE);
        updateSwitchVisibility();
        // 恢复toolbar标题
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_edit));
        // 刷新adapter
        notifyAdapterChanged();
    }

    /**
     * Shows the switch menu view only when isPublic equals "public", ignoring case. Any other
     * value, including null, hides it. It does nothing while no detail is loaded.
     */
    private void updateSwitchVisibility() {
        if (bookListData != null) {
            if ("public".equalsIgnoreCase(bookListData.info.isPublic)) {
                if (switchMenu != null && switchMenu.getMenuView() != null) {
                    switchMenu.getMenuView().setVisibility(View.VISIBLE);
                }
            } else {
                if (switchMenu != null && switchMenu.getMenuView() != null) {
                    switchMenu.getMenuView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends each header view to its action. The replenish list, comments and switch popups need
     * loaded data, while the no-network view retries loading.
     */
    @Override
    public void onClickItem(View v) {
        if (v == moreLayout) {
            // Opening the replenish list needs the loaded data plus the id and name from the
            // intent. If any is missing, the network-error toast is shown instead.
            if (bookListData == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(bookListName)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            BookListNavigator.startReplenishList(APP.getCurrActivity(), bookListData.info.bookCount, bookListId, bookListName,
                    bookListData.info.canAdd);

        } else if (v == tagTv || v == timeTv) {
            // Tapping either the name or the introduction opens the combined name and introduction
            // editor.
            showEditWindow();

        } else if (v == commentLayout) {
            if (bookListData == null || TextUtils.isEmpty(bookListId)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            CommentNavigator.startCommentList(this, bookListId, bookListData.info.name, bookListData.info.canAdd);
        } else if (v == noNetView) {
            // A net type of -1 makes the no-network view show a toast instead of retrying.
            int netTpye = DeviceInfor.getNetType(APP.getAppContext());
            if (netTpye == -1) {// 无网提示
                APP.showToast(R.string.booklist_nonet_toast);
                return;
            } else {
                loadData();
            }
        } else if (v == switchIcon) {
            // The same popup serves two switches. The anchor view tells showSwitchPopup whether to
            // change visibility (switchIcon) or additions (rightContentTv), and the strings are
            // its close and open labels.
            showSwitchPopup(switchIcon, APP.getString(R.string.booklist_detail_for_self), APP.getString(R.string.booklist_detail_for_all));
        } else if (v == rightContentTv) {
            showSwitchPopup(rightContentTv, APP.getString(R.string.booklist_detail_close), APP.getString(R.string.booklist_detail_open));
        } else if (v == addBookTv) {
            // Request code 4358 comes back through onActivityResult, which reloads the list.
            openAddBook(2, 4358);
        }
    }

    @Override
    public void loadData() {
        // The API object is created lazily once and reused on later retries.
        if (dataProvider == null) {
            dataProvider = new BookListDetailApi();
        }
        // Loads the first page with the same "true" flag that getListId returns.
        dataProvider.getBooklistDetailFirstPage(bookListId, "true", detailCallback);
    }

    @Override
    public void setupViews() {
        setContentView(R.layout.booklist_detail_edit);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // A click inside the quick-click window is consumed and nothing else happens.
        if (Util.inQuickClick()) {
            return true;
        }
        // Every toolbar menu item shares the list before the base class handles the click,
        // whichever item was tapped.
        shareBookList();
        return super.onToolMenuItemClick(item);
    }

    /**
     * Static forwarders used by the nested callback classes to reach private members. The first
     * argument here is passed on as the edited name.
     */
    public static void submitBookListEdit(ActivityDetailEdit activity, String filePath, String desc) {
        activity.sendEditRequest(filePath, desc);
    }

    public static void dismissEditWindowFromCallback(ActivityDetailEdit activity) {
        activity.dismissEditWindow();
    }

    /**
     * Returns the same mControl as getDismissControl. UpdateCallback uses it to look up the open
     * edit window by its id.
     */
    public static WindowControl getWindowControl10(ActivityDetailEdit activity) {
        return activity.mControl;
    }

    public static void dismissEditWindowAsync(ActivityDetailEdit activity) {
        activity.dismissEditWindowOnUi();
    }

    public static void setUpdateDataOf(ActivityDetailEdit activity, boolean value) {
        activity.setUpdateData(value);
    }

    public static WindowControl getDismissControl(ActivityDetailEdit activity) {
        return activity.mControl;
    }

    public static int getChangeCount(ActivityDetailEdit activity) {
        return activity.changeCount;
    }

    /**
     * Writes the count and returns the value written, so a caller can use the assignment as an
     * expression.
     */
    public static int setChangeCount(ActivityDetailEdit activity, int value) {
        activity.changeCount = value;
        return value;
    }

    public static void parseDetailOf(ActivityDetailEdit activity, String response) {
        activity.parseDetail(response);
    }

    public static void refreshViewsOf(ActivityDetailEdit activity) {
        activity.refreshDetailViews();
    }

    public static void setIntroduceOf(ActivityDetailEdit activity, String value) {
        activity.setIntroduceText(value);
    }

    public static void setReplenishIconOf(ActivityDetailEdit activity, int resId) {
        activity.setReplenishIcon(resId);
    }

    public static ImageMenu getSwitchMenu(ActivityDetailEdit activity) {
        return activity.switchMenu;
    }

    public static ImageView getSwitchIcon(ActivityDetailEdit activity) {
        return activity.switchIcon;
    }

    /**
     * Writes the flag and returns the value written. UpdateCallback uses it to reopen
     * sendEditRequest after a response.
     */
    public static boolean setRequesting(ActivityDetailEdit activity, boolean value) {
        activity.requesting = value;
        return value;
    }

    public static void applyEditedInfoOf(ActivityDetailEdit activity, String fileName, String coverUrl) {
        activity.applyEditedInfo(fileName, coverUrl);
    }

    /**
     * 修改书单名称与简介的请求回调
     */
    public static class UpdateCallback implements NetCallback {
        /**
         * The values sent with the request. They are applied to the page only after the server
         * reports code 0.
         */
        private final ActivityDetailEdit activity;
        private final String editedName;
        private final String editedIntroduce;

        public UpdateCallback(ActivityDetailEdit activity, String editedName, String editedIntroduce) {
            this.activity = activity;
            this.editedName = editedName;
            this.editedIntroduce = editedIntroduce;
        }

        /**
         * Paths: with errorCode 5 and a JSON body, a non-zero code shows a prompt and keeps the
         * window open, and code 0 applies the edit. With errorCode 5 and a null body, a failure
         * toast appears. With errorCode 0, a failure toast appears as well. Every path except the
         * non-zero server code falls through and closes the window.
         */
        @Override
        public void onResult(int errorCode, Object response) {
            if (errorCode != 0) {
                if (errorCode == 5) {
                    try {
                        if (response != null) {
                            JSONObject json = new JSONObject((String) response);
                            // A missing "code" or "msg" field throws JSONException, which the
                            // catch below turns into a failure toast and a closed window.
                            int code = json.getInt("code");
                            if (code != 0) {
                                // 提示显示在编辑窗口中，窗口保持打开
                                String msg = json.getString("msg");
                                // Cleared before returning, so after seeing the prompt the user
                                // can correct the text and submit again.
                                setRequesting(activity, false);
                                // The open window is found by the shared id, so the prompt lands
                                // in whichever edit window is showing.
                                final WindowBookListEdit window = (WindowBookListEdit) getWindowControl10(activity).getWindow(900000010);
                                // The prompt touches views, so it is posted to the UI thread
                                // instead of being run in the callback.
                                activity.runOnUiThread(new FilterPromptRunnable(this, code, window, msg));
                                return;
                            } else {
                                // 处理成功逻辑
                                activity.runOnUiThread(new ApplyEditedRunnable(this));
                            }
                        } else {
                            // A null body counts as failure. The flag is cleared so a new request
                            // can be sent.
                            setRequesting(activity, false);
                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                        }
                    } catch (Exception e) {
                        // The window is closed here and again at the end of onResult, because the
                        // catch falls through to the final dismiss.
                        dismissEditWindowAsync(activity);
                        setRequesting(activity, false);
                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                    }
                }
            } else {
                // With errorCode 0 the request is treated as failed: the flag is cleared, a toast
                // shows, and the window closes below.
                setRequesting(activity, false);
                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
            }
            // Closes the window on the UI thread. Only the non-zero server code returns before
            // this line.
            dismissEditWindowAsync(activity);
        }

        /**
         * Puts the server message next to the field it refers to. 31213 goes to the title prompt,
         * 31214 and 31216 to the content prompt, 31215 to both, and any other code becomes a
         * toast.
         */
        public static class FilterPromptRunnable implements Runnable {
            private final UpdateCallback updateCallback;
            private final int code;
            private final WindowBookListEdit window;
            private final String msg;

            public FilterPromptRunnable(UpdateCallback updateCallback, int code, WindowBookListEdit window, String msg) {
                this.updateCallback = updateCallback;
                this.code = code;
                this.window = window;
                this.msg = msg;
            }

            @Override
            public void run() {
                if (code == 31213) {
                    window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                    window.getTitlefilterPromptTv().setText(msg);
                } else if (code == 31214) {
                    window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                    window.getContentfilterPromptTv().setText(msg);
                } else if (code == 31215) {
                    window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                    window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                    window.getContentfilterPromptTv().setText(msg);
                    window.getTitlefilterPromptTv().setText(msg);
                } else if (code == 31216) {
                    window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                    window.getContentfilterPromptTv().setText(msg);
                } else {
                    APP.showToast(msg);
                }
            }
        }

        /**
         * Applies the accepted edit on the UI thread, then clears the requesting flag so further
         * edits can be sent.
         */
        public static class ApplyEditedRunnable implements Runnable {
            private final UpdateCallback updateCallback;

            public ApplyEditedRunnable(UpdateCallback updateCallback) {
                this.updateCallback = updateCallback;
            }

            @Override
            public void run() {
                applyEditedInfoOf(updateCallback.activity, updateCallback.editedName, updateCallback.editedIntroduce);
                setRequesting(updateCallback.activity, false);
            }
        }
    }

    /**
     * 显示书单名称与简介的编辑窗口
     */
    private void showEditWindow() {
        // Without loaded detail there is nothing to prefill, so the window is not opened.
        if (bookListData == null) {
            return;
        }
        setGuestureEnable(false);
        final WindowBookListEdit editWindow = new WindowBookListEdit(ActivityDetailEdit.this);
        // Type 1 marks the window as the name and introduction editor. onClickComplete checks this
        // before casting the content to BookListContent.
        editWindow.setCurrentType(1);
        // The name is prefilled from the shown name view, which refreshDetailViews and
        // applyEditedInfo keep equal to info.name.
        if (tagTv.getText() != null) {
            editWindow.setBookListName(tagTv.getText().toString());
        }
        final String bookListDesp = bookListData.info.description;
        // An empty or null description is passed as "" so the window starts blank.
        if (TextUtils.isEmpty(bookListDesp)) {
            editWindow.setIntruduce("");
        } else {
            editWindow.setIntruduce(bookListDesp);
        }
        editWindow.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

            @Override
            public void onClickCancel() {
                dismissEditWindowFromCallback(ActivityDetailEdit.this);
            }

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (editWindow.getCurrentType() == 1) {
                    WindowBookListEdit.BookListContent useContent = (WindowBookListEdit.BookListContent) content;
                    // A name of only spaces, such as "   ", trims to "" and is rejected with a
                    // toast. The window stays open.
                    if (TextUtils.isEmpty(useContent.name.trim())) {
                        APP.showToast(APP.getString(R.string.booklist_detail_name_is_empty));
                        return;
                    }
                    // Sends both fields. sendEditRequest turns any field equal to the stored value
                    // into null.
                    submitBookListEdit(ActivityDetailEdit.this, useContent.name, useContent.description);
                }
            }
        });
        mControl.show(900000010, editWindow);
    }

    /**
     * Used from network callbacks that may run off the UI thread. It re-enables gestures and
     * closes the edit window inside a posted runnable.
     */
    private void dismissEditWindowOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setGuestureEnable(true);
                getDismissControl(ActivityDetailEdit.this).dissmiss(900000010);
            }
        });
    }

    /**
     * Runs directly, so it is for callers already on the UI thread, such as the window's cancel
     * button.
     */
    private void dismissEditWindow() {
        setGuestureEnable(true);
        mControl.dissmiss(900000010);
    }

    @SuppressWarnings("deprecation")
    private void showSwitchPopup(final View anchor, final String switchClose, final String openSwitch) {
        // Sizes the popup to fit the longer label. Each label is measured at 12sp, then 15dp of
        // padding is added on each side, with a floor of 100dp. Example at 3 pixels per dp: labels
        // of 48px and 60px give 60 + 90 = 150px, raised to the 300px floor.
        String titleString = switchClose;
        Paint paint = new Paint();
        paint.setTextSize(Util.sp2px(APP.getAppContext(), 12.0F));
        float width = Math.max(paint.measureText(switchClose), paint.measureText(openSwitch))
                + Util.dipToPixel(APP.getAppContext(), 15.0F) * 2;
        float maxWidth = Math.max(width, Util.dipToPixel(APP.getAppContext(), 100.0F));
        int xOffset = 0;
        // A negative offset of the anchor's height makes the drop-down start at the anchor's top
        // edge, covering it.
        int yOffset = -anchor.getMeasuredHeight();

        int layout;
        // Picks the night layout when night mode is on in the general config.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            layout = R.layout.booklist_detail_pop_switch_night;
        } else {
            layout = R.layout.booklist_detail_pop_switch;
        }
        // The width is rounded down to an int, and the height wraps the content.
        final SwitchPopupWindow popup = new SwitchPopupWindow(BasePopupWindow.inflateLayout(IreaderApplication.getInstance(), layout),
                (int) maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setCloseText(titleString);
        popup.setOpenText(openSwitch);
        SwitchPopupWindow.SwitchClickListener popupComClickListener = new SwitchPopupWindow.SwitchClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes before any checks, so a click that is then ignored still closes
                // it.
                popup.dismiss();
                if (view == popup.getOpenTv()) {
                    // 开启
                    if (BookDetailNavigator.isQuickClick()) {
                        return;
                    }
                    if (anchor == rightContentTv) {
                        // 展示补书
                        if (bookListData == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Already open for additions, so no request is sent and the page stays
                        // unchanged.
                        if ("yes".equalsIgnoreCase(bookListData.info.canAdd)) {
                            return;
                        }
                        // The local value is changed before the request and stays changed whatever
                        // the response. Only the toast and the icon wait for a response whose
                        // "msg" equals "ok".
                        bookListData.info.canAdd = "yes";
                        new BookListDetailApi().updateBooklistInfo(bookListData, new NetCallback() {
                            @Override
                            public void onResult(int errorCode, Object response) {
                                // These switch callbacks judge success by msg equal to "ok", while
                                // UpdateCallback checks the numeric "code". Any other msg leads to
                                // no toast and no icon change.
                                if (errorCode != 0) {
                                    if (errorCode == 5) {
                                        try {
                                            if (response != null) {
                                                JSONObject json = new JSONObject((String) response);
                                                String code = json.getString("msg");
                                                if ("ok".equalsIgnoreCase(code)) {
                                                    // 处理成功逻辑
                                                    dataChanged = true;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_can_add));
                                                    // The icon changes a view, so it is posted to the UI
                                                    // thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setReplenishIconOf(ActivityDetailEdit.this, R.drawable.booklist_replenish_open);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    } else if (anchor == getSwitchIcon(ActivityDetailEdit.this)) {
                        // 设为公开
                        if (bookListData == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Already public, so no request is sent and changeCount stays unchanged.
                        if ("public".equalsIgnoreCase(bookListData.info.isPublic)) {
                            return;
                        }
                        bookListData.info.isPublic = "public";
                        new BookListDetailApi().updateBooklistInfo(bookListData, new NetCallback() {
                            @Override
                            public void onResult(int errorCode, Object response) {
                                if (errorCode != 0) {
                                    if (errorCode == 5) {
                                        try {
                                            if (response != null) {
                                                JSONObject json = new JSONObject((String) response);
                                                String code = json.getString("msg");
                                                if ("ok".equalsIgnoreCase(code)) {
                                                    // 处理成功逻辑
                                                    dataChanged = true;
                                                    // Only the public/private switches count toward
                                                    // changeCount. The additions switch sets just
                                                    // dataChanged.
                                                    changeCount++;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_all_see));
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Shows the switch menu and the visible icon,
                                                            // matching what refreshDetailViews draws for a
                                                            // public list.
                                                            if (getSwitchMenu(ActivityDetailEdit.this) != null && getSwitchMenu(ActivityDetailEdit.this).getMenuView() != null) {
                                                                getSwitchMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.VISIBLE);
                                                            }
                                                            getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_visible);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    }
                } else if (view == popup.getCloseTv()) {
                    // 关闭
                    if (BookDetailNavigator.isQuickClick()) {
                        return;
                    }
                    if (anchor == rightContentTv) {
                        // 展示补书
                        if (bookListData == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Already closed to additions, so no request is sent and the page stays
                        // unchanged.
                        if ("no".equalsIgnoreCase(bookListData.info.canAdd)) {
                            return;
                        }
                        // As in the open branch, the local value changes before the server
                        // answers.
                        bookListData.info.canAdd = "no";
                        new BookListDetailApi().updateBooklistInfo(bookListData, new NetCallback() {
                            @Override
                            public void onResult(int errorCode, Object response) {
                                if (errorCode != 0) {
                                    if (errorCode == 5) {
                                        try {
                                            if (response != null) {
                                                JSONObject json = new JSONObject((String) response);
                                                String code = json.getString("msg");
                                                if ("ok".equalsIgnoreCase(code)) {
                                                    // 处理成功逻辑
                                                    dataChanged = true;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_can_not_add));
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setReplenishIconOf(ActivityDetailEdit.this, R.drawable.booklist_replenish_close);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    } else if (anchor == getSwitchIcon(ActivityDetailEdit.this)) {
                        // 设为私有
                        if (bookListData == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Already private, so nothing is sent and the count stays unchanged.
                        if ("private".equalsIgnoreCase(bookListData.info.isPublic)) {
                            return;
                        }
                        bookListData.info.isPublic = "private";
                        new BookListDetailApi().updateBooklistInfo(bookListData, new NetCallback() {
                            @Override
                            public void onResult(int errorCode, Object response) {
                                if (errorCode != 0) {
                                    if (errorCode == 5) {
                                        try {
                                            if (response != null) {
                                                JSONObject json = new JSONObject((String) response);
                                                String code = json.getString("msg");
                                                if ("ok".equalsIgnoreCase(code)) {
                                                    // 处理成功逻辑
                                                    dataChanged = true;
                                                    // Each successful private switch also counts, so a
                                                    // public then private pair adds up to an even count.
                                                    changeCount++;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_self_see));
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Hides the switch menu and shows the invisible
                                                            // icon, matching the non-public state in
                                                            // refreshDetailViews.
                                                            if (getSwitchMenu(ActivityDetailEdit.this) != null && getSwitchMenu(ActivityDetailEdit.this).getMenuView() != null) {
                                                                getSwitchMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.GONE);
                                                            }
                                                            getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_invisible);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    }
                }
            }
        };
        popup.setIOnClickListener(popupComClickListener);
        // An exception from showing the popup is discarded, and the popup simply does not appear.
        try {
            popup.showAsDropDown(anchor, xOffset, yOffset);
        } catch (Exception e) {
        }
    }

    /**
     * 设置编辑状态，用于adapter的点击事件处理
     */
    private void setUpdateData(boolean isUpdate) {
        // Does nothing before refreshDetailViews has created the adapter.
        if (bookAdapter != null) {
            bookAdapter.setUpdateData(isUpdate);
        }
    }

    /**
     * 设置添加书籍按钮的状态
     *
     * @param editable
     */
    private void setAddBookTv(boolean editable) {
        // Enabled means accent text and the normal selector. Disabled means the disabled text
        // color and the disabled background, and the view stops taking clicks.
        if (editable) {
            addBookTv.setEnabled(true);
            addBookTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            addBookTv.setBackgroundResource(R.drawable.booklist_add_book_selector);
        } else {
            addBookTv.setEnabled(false);
            addBookTv.setTextColor(APP.getResources().getColor(R.color.color_dark_text_disable));
            addBookTv.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
        }
    }

    /**
     * 设置书单简介
     *
     * @param editedIntroduce
     */
    private void setIntroduceText(String editedIntroduce) {
        // An empty introduction shows an accent-colored "add description" prompt in place of text.
        if (TextUtils.isEmpty(editedIntroduce)) {
            timeTv.setText(APP.getString(R.string.booklist_detail_add_description));
            timeTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            timeTv.setText(editedIntroduce);
            timeTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        // The line count is only known after layout, so the check waits for the next global layout
        // and then removes its own listener so it runs once.
        timeTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                timeTv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // 简介超过三行时截断并显示...
                if (timeTv.getLineCount() > 3) {
                    // getLineEnd(2) is the offset just past the third line. The third line's last
                    // character is dropped so "..." fits. Example: if line three ends at offset
                    // 60, characters 0 to 58 are kept, followed by "...".
                    int offset = timeTv.getLayout().getLineEnd(2);
                    String str = timeTv.getText().subSequence(0, offset - 1) + "...";
                    timeTv.setText(str);
                }
            }
        });
    }

    /**
     * 设置补书图标
     *
     * @param icon
     */
    private void setReplenishIcon(int icon) {
        // The icon bitmap is loaded by resource id through VolleyLoader and drawn as a 20dp square
        // above the text.
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), icon);
        BitmapDrawable db = new BitmapDrawable(bitmap);
        int width = Util.dipToPixel2(getApplicationContext(), 20);
        db.setBounds(0, 0, width, width);
        rightContentTv.setGravity(Gravity.CENTER_VERTICAL);
        // Three spaces give the view some text next to the top icon.
        rightContentTv.setText("   ");
        rightContentTv.setCompoundDrawables(null, db, null, null);
    }

    /**
     * 修改成功后更新书单名称与简介
     */
    private void applyEditedInfo(String editedName, String editedIntroduce) {
        // Sets the adapter's update flag before resetToNormal refreshes the adapter. The posted
        // runnable clears the flag on a later handler turn, so the flag is still set during that
        // refresh.
        dataChanged = true;
        setUpdateData(true);

        resetToNormal();
        // 稍后恢复adapter的编辑状态
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setUpdateDataOf(ActivityDetailEdit.this, false);
            }
        });

        // The stored name and description are updated, so the next sendEditRequest compares
        // against the new values and sends only later changes.
        bookListData.info.name = editedName;
        bookListData.info.description = editedIntroduce;

        tagTv.setText(editedName);
        // Goes through setIntroduceText so the empty prompt and the three-line truncation apply to
        // the new text.
        setIntroduceText(editedIntroduce);
        APP.showToast(APP.getString(R.string.booklist_detail_update_sucess));
    }

    /**
     * Safe to call before detail loads, because a null adapter is skipped.
     */
    public void notifyAdapterChanged() {
        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the page's edit mode. resetToNormal sets it back to STATUS_NORMAR.
     */
    public EditStatus getCurrentStatus() {
        return editStatus;
    }

    /**
     * The same constant that loadData passes when fetching the first page.
     */
    @Override
    public String getListId() {
        return "true";
    }

    /**
     * 提交书单名称与简介的修改，未改动的字段传null
     */
    private void sendEditRequest(String editedName, String editedIntroduce) {
        // Three checks guard a submit: one request at a time, a quick-click guard, and loaded
        // data. Each returns without sending.
        if (requesting) {
            return;
        }
        if (BookDetailNavigator.isQuickClick()) {
            return;
        }
        if (bookListData == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // Set before sending. UpdateCallback clears it on every path that calls setRequesting.
        requesting = true;
        // Fields equal to the values held in info are sent as null, so only changed fields
        // go to the server. filePath holds what the page shows as the list name, and author holds
        // the introduction. If both match, both are sent as null.
        new BookListDetailApi().updateBooklist((bookListData.info.name.equals(editedName)) ? null : editedName,
                (bookListData.info.description.equals(editedIntroduce)) ? null : editedIntroduce, bookListData,
                new UpdateCallback(ActivityDetailEdit.this, editedName, editedIntroduce));

    }

    /**
     * 解析书单详情
     *
     * @param response
     */
    private void parseDetail(String response) {

        // The field is reset to an empty object first. If msg is not "OK" or the JSON fails to
        // parse, it stays empty rather than null, and only a null parse result clears it.
        bookListData = new BookListData();

        try {
            JSONObject json = new JSONObject(response);
            String msg = json.getString("msg");
            if ("OK".equalsIgnoreCase(msg)) {
                JSONObject body = json.getJSONObject("body");
                // 解析书单对象
                BookListData bookListData = BookListDetailParser.parseBookListData(body);
                this.bookListData = bookListData;
                if (null != bookListData) {
                    // totalCount comes from info.total, while bookCount below comes from the total
                    // in the addition_books object.
                    totalCount = bookListData.info.total;
                } else {
                    // A null result leaves bookListData null, which refreshDetailViews shows as
                    // the no-network view.
                    return;
                }
                JSONArray books = body.getJSONArray("books");
                ArrayList<BookItemBase> bookItems = BookListDetailParser.parseBookItems(books);
                bookListData.books = bookItems;
                // A missing addition_books object throws, and the catch only logs. The books list
                // set above is kept, and the addition fields are left as they were.
                JSONObject additionBooks = body.getJSONObject("addition_books");
                // optInt returns 0 when total is missing.
                bookListData.info.bookCount = additionBooks.optInt("total");
                JSONArray addition_books = additionBooks.getJSONArray("addition_books");
                bookListData.additionBooks = BookListDetailParser.parseAdditionBooks(addition_books);
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * 刷新详情页显示
     */
    private void refreshDetailViews() {
        // The detail callback may run off the UI thread, so every view update happens inside this
        // posted runnable.
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("SetTextI18n")
            public void run() {

                // With no data, the no-network view covers the page and nothing else is drawn.
                if (bookListData == null) {
                    noNetView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    noNetView.setVisibility(View.GONE);
                }
                // 刷新显示--完善则显示完善布局
                if (2 == bookListData.type) {
                    statusTv.setVisibility(View.VISIBLE);
                } else if (1 == bookListData.type) {
                    statusTv.setVisibility(View.GONE);
                }
                // 页码加一
                pageIndex++;
                if (bookListData.books != null && bookListData.books.size() > 0) {
                    updateLoadedCount(bookListData.books.size());
                    loadMoreView.setVisibility(View.VISIBLE);
                    // A new adapter replaces any earlier one on each refresh. With no books, the
                    // adapter from initViews stays null and the loaded count becomes 0.
                    bookAdapter = new BookListDetailAdapter(null, bookListData.books, ActivityDetailEdit.this, true, bookListId);
                    // 初始化完善状态
                    bookAdapter.setDeatilType(bookListData.type);
                    loadMoreView.setILoadMoreListener(loadMoreListener);
                    loadMoreView.setAdapter(bookAdapter);
                    bookAdapter.notifyDataSetChanged();
                } else {
                    updateLoadedCount(0);
                }
                String time = BookDetailNavigator.formatTime(bookListData.updateTime
                        + "");
                countTv.setText(time);
                // Tags follow a fixed label string. The three counts are turned into text by
                // appending "".
                bookCountTv.setText(APP.getString(R.string.booklist_detail_tag) + bookListData.tags);
                collectNumTv.setText(bookListData.favNum + "");
                commentNumTv.setText(bookListData.commentNum + "");
                likeNumTv.setText(bookListData.likeNum + "");
                tagTv.setText(bookListData.info.name);
                // 设置书单简介
                String intruduceText = bookListData.info.description;
                setIntroduceOf(ActivityDetailEdit.this, intruduceText);
                // 补书状态图标
                if ("yes".equalsIgnoreCase(bookListData.info.canAdd)) {
                    setReplenishIconOf(ActivityDetailEdit.this, R.drawable.booklist_replenish_open);
                } else {
                    setReplenishIconOf(ActivityDetailEdit.this, R.drawable.booklist_replenish_close);
                }
                // isPublic sets both the switch menu visibility and the icon. Only "public",
                // ignoring case, counts as visible.
                if ("public".equalsIgnoreCase(bookListData.info.isPublic)) {
                    if (getSwitchMenu(ActivityDetailEdit.this) != null && getSwitchMenu(ActivityDetailEdit.this).getMenuView() != null) {
                        getSwitchMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.VISIBLE);
                    }
                    getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_visible);
                } else {
                    if (getSwitchMenu(ActivityDetailEdit.this) != null && getSwitchMenu(ActivityDetailEdit.this).getMenuView() != null) {
                        getSwitchMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.GONE);
                    }
                    getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_invisible);
                }
            }
        });
    }

    /**
     * 编辑窗口显示时先关闭窗口，否则结束页面
     */
    private void onBackRequested() {
        // The back key and the toolbar navigation both come here, so an open edit window is closed
        // before the page can be left.
        if (mControl != null && mControl.isShowing(900000010)) {
            // 隐藏编辑对话框
            dismissEditWindowOnUi();
        } else {
            this.finish();
        }
    }

    /**
     * 添加过书籍或公开状态有变化时设置返回结果
     */
    @Override
    public void finish() {
        // Adding books takes priority. Otherwise an odd changeCount returns the current isPublic
        // value as "canShare", and only when detail is loaded. An even count with no books added
        // sets no result.
        if (addBookDone) {
            setResult(4359);
        } else if (changeCount % 2 == 1) {
            if (bookListData != null) {
                Intent data = new Intent();
                data.putExtra("canShare", bookListData.info.isPublic);
                setResult(4361, data);
            }
        }
        super.finish();
    }

    /**
     * @param event
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back while the guide is showing only dismisses the guide and is consumed. Other keys
        // pass through.
        if (guideView != null && guideView.isGuideShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guideView.dismissGuide();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so leaving the page goes through onBackRequested and then
        // finish.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            onBackRequested();
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Page modes. resetToNormal sets STATUS_NORMAR, which is also the start value.
     */
    public enum EditStatus {
        STATUS_EDIT, STATUS_NORMAR
    }

    private EditStatus editStatus = EditStatus.STATUS_NORMAR;

    /**
     * @param v
     */
    @Override
    public void onNavigationClick(View v) {
        // The toolbar back arrow acts like the back key.
        onBackRequested();
    }

    /**
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // addBookDone is static, so it is reset for each new page. dataChanged is not reset here.
        addBookDone = false;
        Intent intent = getIntent();
        // The id and name are read before super.onCreate, so they are already set for anything the
        // base class runs while the page is created.
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        super.onCreate(savedInstanceState);
    }

    /**
     * A new intent is ignored, and the page keeps showing the list it was first opened with.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }
}
