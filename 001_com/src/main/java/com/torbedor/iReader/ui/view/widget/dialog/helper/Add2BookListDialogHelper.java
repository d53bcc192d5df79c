/*
 * Shows the user's book lists in one dialog, and a separate dialog for creating a new list. The
 * constructor fills the adapter with the given items and builds the views. Scrolling to the bottom
 * while hasMore is true calls fetchNextPage, which starts the footer animation and asks
 * BookListSearchManager for 10 more rows. Results are posted back through handler before items,
 * hasMore and pageIndex change, and a failed or empty fetch swaps the footer spinner for a
 * reconnect row that retries on tap. showBookListDialog drives list creation through
 * CaptionDefaultListener, which shares a one-element lock array with it.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.BookListNavigator;
import app.core.CacheEntry;
import app.core.IndexedValue;
import app.core.AddToBookListCallback;

/**
 * Shows the user's book lists in a dialog, paged 10 at a time. Tapping a containsBook row opens it;
 * tapping any other row adds bookIds to that list.
 */
public class Add2BookListDialogHelper {
    /**
     * Starts at 1 and steps by 10. The constructor moves it to 11 when hasMore is true, which
     * treats the given items as the first page.
     */
    private int pageIndex = 1;
    private ArrayList<BookListChannelItemBean> items = new ArrayList<>();
    private String[] bookIds;
    private boolean hasMore = false;
    /**
     * True while a fetch is pending; the scroll listener checks it so that repeated onScroll calls
     * at the bottom start only one request.
     */
    private boolean loading = false;
    private boolean showTip = false;
    /**
     * Footer inflated in initViews that holds both the loadMore spinner and the reconnect row. It
     * is attached only while hasMore is true.
     */
    private View loadingView = null;
    private View contentView = null;
    private Context context;
    private AddToBookListCallback callback;
    /**
     * Bound to the main looper of context, so fetch callbacks touch views and items only on the UI
     * thread.
     */
    private Handler handler;
    private AnimationDrawable loadingAnimation = null;
    private LinearLayout reConnectionLayout;
    private ListView listView;
    private View tipView;
    /**
     * Rows come straight from items, so each append made by fetchBookLists has to be followed by
     * notifyDataSetChanged.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null, and the item click handler treats a null item as
            // nothing to do.
            if (position >= items.size())
                return null;

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the ListView supplies one and inflates a new row otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.book_list__add2_book_list_dialog__book_list_item_view, parent, false);
            }
            TextView title = convertView.findViewById(R.id.book_list__book_list_item_view__title);
            // The row title is taken from listName as is. The check mark shows only for containsBook items.
            title.setText(items.get(position).listName);
            ((ImageView) convertView.findViewById(R.id.book_list_item_select)).setVisibility(items.get(position).containsBook ? View.VISIBLE : View.GONE);
            return convertView;
        }
    };
    private View.OnClickListener reConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only taps on the reconnect row retry. The retry asks for the same pageIndex because
            // pageIndex advances only on success.
            if (v == reConnectionLayout) {
                fetchNextPage();
            }
        }
    };
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 已经滚动到底部了
            if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0
                    && hasMore && !loading
                    && reConnectionLayout.getVisibility() == View.GONE) {
                listView.setSelection(listView.getLastVisiblePosition());
                fetchNextPage();
            }
        }
    };

    /**
     * bookItems may be null, which leaves the list empty. initViews runs last because it reads
     * hasMore and showTip to decide whether to add the footer and show the tip.
     */
    public Add2BookListDialogHelper(Context context, boolean showCreateTip, BookListChannelItemBean[] bookItems, String[] bookIds, boolean hasMore, AddToBookListCallback callback) {
        this.callback = callback;
        this.hasMore = hasMore;
        this.showTip = showCreateTip;
        if (hasMore)
            pageIndex += 10;
        this.context = context;
        this.bookIds = bookIds;
        this.handler = new Handler(context.getMainLooper());
        if (bookItems != null) {
            for (BookListChannelItemBean bookItem : bookItems) {
                items.add(bookItem);
            }
        }
        initViews();
    }

    /**
     * 拉取我的书单数据
     */
    private void fetchBookLists() {
        // Sets loading before the request, and both callbacks clear it on the main thread. The
        // request asks for 10 rows starting at pageIndex.
        loading = true;
        BookListSearchManager.getInstance().fetchMyBookList(3, pageIndex, 10, "", new BookListSearchManager.FetchMyBookListCallback() {

            @Override
            public void onFetchMyBookListError(int errorCode, String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears loading but leaves pageIndex as it is, so a retry from the
                        // reconnect row asks for the same page.
                        loading = false;
                        showContent();
                    }
                });
            }

            @Override
            public void onFetchMyBookListSuccess(final CacheEntry<BookListChannelItemBean[]> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        loadingAnimation.stop();
                        // A null or empty result is handled like an error: the reconnect row
                        // appears and hasMore keeps its value.
                        if (result != null && result.value.length != 0) {
                            for (BookListChannelItemBean bookItem : result.value) {
                                items.add(bookItem);
                            }
                            // result.retries acts as the upper bound for offsets. Example: with
                            // pageIndex 11 and retries 25, 21 <= 25 holds, so hasMore stays true
                            // and pageIndex becomes 21. On the next page 31 <= 25 fails, so the
                            // footer is removed and scrolling stops fetching.
                            hasMore = pageIndex + 10 <= result.retries;
                            pageIndex += 10;
                            if (!hasMore) {
                                listView.removeFooterView(loadingView);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            showContent();
                        }
                    }
                });
            }

        });
    }

    /**
     * 加载下一页
     */
    private void fetchNextPage() {
        // The footer enters its loading state before the request, which also hides the reconnect
        // row so the scroll guard sees it as GONE.
        startLoading();
        fetchBookLists();
    }

    /**
     * 加载失败时的处理
     */
    private void showContent() {
        // Posts even when already on the main thread, so the footer update runs after the current
        // message. It stops the animation, hides the loadMore spinner and shows the reconnect row,
        // which blocks fetches from scrolling until the row is tapped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                loadingView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reConnectionLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 开始加载时的样式
     */
    private void startLoading() {
        // Needs initViews to have set loadingAnimation, loadingView and reconnectionLayout first.
        // Its callers are the scroll and click listeners, which run on the main thread.
        loadingAnimation.start();
        loadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the inflated dialog body. It is null only if initViews has not run, and the
     * constructor always calls initViews.
     */
    public ViewGroup getContentView() {
        if (contentView == null)
            return null;

        return (ViewGroup) contentView;
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        // The footer is inflated without a parent and attached to the ListView only when hasMore
        // is true. The success path removes it once no pages remain.
        loadingView = LayoutInflater.from(context).inflate(R.layout.online_loading_prompt_view, null);
        loadingAnimation = (AnimationDrawable) loadingView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
        reConnectionLayout = (LinearLayout) loadingView.findViewById(R.id.reConnection);
        reConnectionLayout.setOnClickListener(reConnectClickListener);

        contentView = LayoutInflater.from(this.context).inflate(R.layout.book_list__add_to_book_list_dialog, null, false);
        listView = contentView.findViewById(R.id.book_list__add_to_book_list_dialog__list);
        tipView = contentView.findViewById(R.id.book_list__add_to_book_list_dialog_tip);

        if (hasMore) {
            listView.addFooterView(loadingView);
        }

        if (showTip) {
            tipView.setVisibility(View.VISIBLE);
        }

        // The footer is added before setAdapter, an order that older Android versions require.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                // The row's context has to be an ActivityBase; its AlertDialogController is
                // dismissed after an open or a successful add.
                final AlertDialogController dialogController = ((ActivityBase) view.getContext()).getAlertDialogController();
                // Reads through parent.getAdapter(), which wraps the footer. A null item, as for
                // the footer row, ends the click.
                BookListChannelItemBean item = (BookListChannelItemBean) parent.getAdapter().getItem(position);
                if (item == null) {
                    return;
                }
                // A row that already holds the book opens that list instead of adding the book
                // again.
                if (item.containsBook) {
                    final String listId = item.id;
                    BookListNavigator.open(APP.getCurrActivity(), listId);
                    dialogController.dismiss();
                } else {
                    // For items without containsBook, id holds the numeric book list id. A non-numeric
                    // value throws NumberFormatException here.
                    final int bookListId = Integer.valueOf(item.id);
                    // Each callback creates its own main-looper Handler before it touches the
                    // dialog or shows toasts.
                    BookListSearchManager.getInstance().addBookToBookList(bookListId, bookIds, new BookListSearchManager.AddBookCallback() {
                        @Override
                        public void onAddBookError(final int errorCode, final String message) {
                            Handler h = new Handler(context.getMainLooper());
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 31206: 该书已经添加到书单
                                    if (31206 == errorCode) {
                                        dialogController.dismiss();
                                        APP.showToast(R.string.book_list__general__add_book_repetition_toast);
                                    } else {
                                        APP.showToast(message);
                                    }
                                    // callback.onError runs for every add error, including the
                                    // duplicate case in which the dialog is also dismissed.
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAddBookSuccess() {
                            Handler h = new Handler(context.getMainLooper());
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialogController.dismiss();
                                    APP.showToast(R.string.book_list__general__add_book_success_toast);
                                    if (callback != null) {
                                        // Reports the list id parsed from item.id, not the item
                                        // itself.
                                        callback.onSuccess(bookListId);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        APP.setPauseOnScrollListener(listView, scrollListener);
    }

    /**
     * 弹出创建书单输入框
     *
     * @param activity
     * @param bookIds       添加的书籍Id集合
     * @param showCreateTip 是否显示创建书单提示
     * @param callback      结果回调
     */
    public static void showBookListDialog(ActivityBase activity, String[] bookIds, boolean showCreateTip, AddToBookListCallback callback) {
        // lock is a one-element array so that the listener's anonymous callbacks can change it. It
        // blocks a second create request while one is pending.
        AlertDialogController dialogController = activity.getAlertDialogController();
        boolean[] lock = new boolean[]{false};
        final EditText inputView = EditDialogHelper.getView(activity, APP.getString(R.string.book_list__general__input_hint), 15);
        dialogController.setListenerResult(new CaptionDefaultListener(activity, inputView, dialogController, bookIds, lock, callback));
        // With the tip, the tip layout and the input are stacked at full width in one vertical
        // container. Without it, the input is the whole dialog body.
        if (showCreateTip) {
            LinearLayout tipView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.book_list__add_to_book_list_dialog_tip, null);
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lpFirst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(tipView, lpFirst);
            container.addView(inputView, lpFirst);
            Util.applyAlertDialogCenterMargin(container);
            dialogController.showDialog(activity, container, APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        } else {
            dialogController.showDialog(activity, inputView, APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        }

        // Posted rather than run inline, so the cursor and keyboard request come after showDialog
        // has placed inputView.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // 弹框之后定位光标并弹出键盘
                inputView.setSelection(0);
                UiUtil.requestVirtualKeyboard(activity, inputView);
            }
        });
    }

    /**
     * Handles the create dialog's footer events. Its only shared state is the lock array it gets
     * from showBookListDialog.
     */
    static class CaptionDefaultListener implements IDefaultFooterListener {
        EditText inputView;
        AlertDialogController dialogController;
        boolean[] lock = null;
        String[] bookIds;
        AddToBookListCallback callback;
        Activity activity = null;

        CaptionDefaultListener(Activity activity, EditText inputView, AlertDialogController dialogController, String[] bookIds, boolean[] lock, AddToBookListCallback callback) {
            this.activity = activity;
            this.inputView = inputView;
            this.dialogController = dialogController;
            this.bookIds = bookIds;
            this.lock = lock;
            this.callback = callback;
        }

        @Override
        public void onEvent(int which, Object obj) {
            // The keyboard is hidden for every event, including events that are then ignored. A
            // which of 1 returns at once, and any value other than 11 does nothing more.
            UiUtil.hideVirtualKeyboard(activity, inputView);
            if (which == 1) return;
            if (which == 11) {
                String name = inputView.getText().toString().trim();
                // Names made only of whitespace trim to empty and are rejected with a toast, which
                // leaves the dialog open.
                if (TextUtils.isEmpty(name)) {
                    APP.showToast(R.string.book_list_general__input_null);
                    return;
                }
                // Drops repeated confirms while a create request is pending. Only onCreateError
                // clears the flag; success dismisses the dialog instead.
                if (lock[0]) {
                    return;
                }
                lock[0] = true;
                BookListSearchManager.getInstance().createBookList(1, name, "", bookIds,
                        new BookListSearchManager.CreateBookListCallback() {
                            @Override
                            public void onCreateError(final int errorCode,
                                                      final String message) {
                                // Cleared on the callback's own thread, before the posted work
                                // runs.
                                lock[0] = false;
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Codes 31213 to 31220 go to callback.onError without a
                                        // toast. Any other code shows the server message and does
                                        // not call the callback.
                                        if (errorCode >= 31213 && errorCode <= 31220) {
                                            if (callback != null) {
                                                callback.onError();
                                            }
                                        } else {
                                            APP.showToast(message);
                                        }
                                    }
                                });

                            }

                            @Override
                            public void onCreateSuccess(final IndexedValue<Integer> result) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiUtil.hideVirtualKeyboard(APP.getAppContext(), inputView);
                                        dialogController.dismiss();
                                        // An index of 0 or 1 gets the plain success toast. A
                                        // larger index is formatted into the divide-parts message;
                                        // for example, 3 fills its placeholder with 3.
                                        if (result.index == 1 || result.index == 0) {
                                            APP.showToast(R.string.booklist_create_success);
                                        } else {
                                            APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts), result.index));
                                        }

                                        if (callback != null) {
                                            // callback.onSuccess gets result.value, the Integer
                                            // carried by the result.
                                            callback.onSuccess(result.value);
                                        }
                                    }
                                });

                            }
                        });
            }
        }
    }
}
