/*
 * Creates book lists in one of two modes, picked by an intent extra. MODE_CREATE offers a typed
 * name plus a list of the local shelf categories read from the database, and MODE_REQUEST offers a
 * name and description form. Creation goes through doCreateBookList, which for a category collects
 * that category's stored book ids and calls BookListSearchManager with type 1; results are posted
 * to the main thread, where success toasts, finishes and opens the next screen. Failures whose
 * code falls in 31213 to 31220 are shown inline rather than as a toast: under the name input,
 * inside a rename dialog, or as CreateItem records in items that FolderAdapter reads to redraw a
 * folder row with a prompt and an update button. Request mode sends type 2 through submitRequest.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

import app.core.BookListNavigator;
import app.core.IndexedValue;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Listeners share this activity's state: searching blocks a second create request while one is
 * pending, folderNames backs the folder list, and items holds the rows whose last create attempt
 * failed with a filter code.
 */
public class ActivityBookListCreater extends ActivityBase {
    /** 创建默认任务类型 , 自动创建列表或创建空列表 */
    public static final int MODE_CREATE = 0;
    /** 请求创建任务类型 */
    public static final int MODE_REQUEST = 1;

    /**
     * The same key is read from the launching intent and, when the intent yields -1, from the
     * saved state; any mode other than the two constants makes onCreate finish the activity.
     */
    public static final String EXTRA_CREATE_TYPE = "CreateType";

    private PlayTrendsView trendsView;
    /**
     * Decides in onCreate which container is made visible; it stays 0 (MODE_CREATE) if neither
     * source sets it.
     */
    private int createType;

    //UI
    private View createContainer;
    private View requestContainer;
    /**
     * Holds the folder list section; it is hidden and emptyAutoView is shown instead when no shelf
     * category exists.
     */
    private View autoCreateView;
    private View emptyAutoView;
    private TextView submitView;
    private ListView folderList;
    private EditText inputView;
    /**
     * Its visibility follows the input text through inputWatcher: gone when the text is empty,
     * visible otherwise.
     */
    private View clearView;
    //数据
    private String[] folderNames = new String[0];
    private String keyword = "";

    //请求UI
    private EditText nameInput;
    private EditText descInput;
    private TextView requestSubmitView;

    /*输入框下方的敏感词提示*/
    private TextView filterPromptView;
    /*请求列表过滤item*/
    private ArrayList<CreateItem> items = null;
    /**
     * Describes one folder row whose create attempt failed with a filter code. getView shows title
     * under the row when promptPosition matches the row, and turns the button into an update
     * button when updatePosition matches; the -1 defaults match no row.
     */
    public class CreateItem {
        /* 敏感词提示显示位置*/
        public int promptPosition = -1;
        /*更新名称显示为"更新"的位置*/
        public int updatePosition = -1;
        /*敏感词提示语*/
        public String title = APP.getString(R.string.booklist_detail_filter_prompt);

        /**
         * The row position this record belongs to, and the only field equals compares.
         */
        public int index = -1;//item的下标

        @Override
        public boolean equals(Object o) {
            // Two records with the same index are equal, so items.remove(newRecord) drops the
            // earlier record for that row and items keeps at most one record per position. For
            // example, two failures on row 3 leave one record whose title is the second message.
            CreateItem item = (CreateItem) o;
            return (index == item.index);
        }
    }

    /**
     * Set to true when a create request is sent and set back to false in onCreateError, so a call
     * made while a request is pending sends nothing.
     */
    private boolean searching = false;

    /**
     * Lets each caller choose where a failure is shown; both methods are called on the main
     * thread.
     */
    public interface CreateCallback {
        void onSuccess();

        void onFailure(int code, String msg);
    }

    /**
     * name becomes the list name. When local is true, desc is the shelf category whose stored book
     * ids are sent with the request; otherwise no ids are sent. For example, name "My novels" with
     * desc "Novels" creates "My novels" holding the books filed under "Novels", which is how the
     * rename dialog keeps the original folder's books.
     */
    private void doCreateBookList(final String name, final String desc, final boolean local,final CreateCallback callback) {
        String[] ids = new String[]{};
        // A local list needs at least one book id; for a null or empty result the user gets a
        // toast and nothing goes to the network.
        if (local) {
            ids = DBAdapter.getInstance().queryStoreBookIdsByClass(desc);
            if (ids == null || ids.length == 0) {
                APP.showToast(R.string.book_list__general__local_book_can_not_create_book_list);
                return;
            }
        }
        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        if (searching) {
            return;
        }
        searching = true;

        // Type 1 is the direct create; the description argument is always an empty string here.
        BookListSearchManager.getInstance().createBookList(1, name, "", ids, new BookListSearchManager.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(final IndexedValue<Integer> idx) {
                APP.hideProgressDialog();
                // Views, toasts and activity calls are posted to the main looper, so this code
                // does not rely on which thread the manager uses for its callback.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An index other than 0 or 1 picks the formatted message, with idx.index
                        // filled in; for example, 3 gives that message with 3, while 0 or 1 gives
                        // the plain success toast.
                        if(idx.index!=1&&idx.index!=0){
                            APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts), idx.index));
                        }else{
                            APP.showToast(R.string.booklist_create_success);
                        }
                        // The caller's onSuccess runs before the activity finishes and before the
                        // next screen opens.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        closeActivity();
                        // A list built from a local category already has its books, so it is
                        // opened by its id (idx.value as text). A list created from a typed name
                        // goes to ActivityBookListAddBook with that id and name.
                        if (local) {
                            BookListNavigator.openBookList(ActivityBookListCreater.this,idx.value + "");
                        } else {
                            Intent intent = new Intent(ActivityBookListCreater.this, ActivityBookListAddBook.class);
                            intent.putExtra("BOOK_LIST_ID", idx.value);
                            intent.putExtra("BOOK_LIST_NAME", name);
                            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            // With FORWARD_RESULT, a result set by the add-book screen goes to
                            // whoever started this activity, and PREVIOUS_IS_TOP treats this
                            // finishing activity as no longer on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                });
            }

            @Override
            public void onCreateError(final int code, final String msg) {
                // Clearing the flag lets the user retry after any error.
                searching = false;
                APP.hideProgressDialog();
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* 网络错误直接显示toast即可 */
                        if(code == 0&&APP.getString(R.string.tip_net_error).equals(msg)){
                            APP.showToast(msg);
                            return;
                        }
                        if(callback!=null){
                            callback.onFailure(code,msg);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the extra is missing, and it triggers the fallback to the
            // saved state below.
            createType = intent.getIntExtra(EXTRA_CREATE_TYPE, -1);
        }
        if (createType == -1) {
            if (savedInstanceState != null) {
                createType = savedInstanceState.getInt(EXTRA_CREATE_TYPE);
            }
        }
        setContentView(R.layout.book_list__create_book_list_view);

        // The shelf categories become the folder names; a null or empty result leaves folderNames
        // as the empty array.
        LinkedList<String> classfies = DBAdapter.getInstance().queryAllClassfy();
        if (classfies != null && !classfies.isEmpty()) {
            folderNames = classfies.toArray(new String[0]);
        }

        // With no folders the keyboard opens at once for the name input; otherwise it stays hidden
        // so the folder list can be seen.
        if (folderNames.length == 0) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        createContainer = findViewById(R.id.book_list__create_book_list_view__create_book_list);
        inputView = (EditText) createContainer.findViewById(
                R.id.book_list__create_manipulative__input_view);
        // The watcher is attached before clearView is looked up below, which is why the watcher
        // checks clearView for null.
        inputView.addTextChangedListener(inputWatcher);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action runs the same checks and request as the submit button
                // and returns true to consume the event; any other action returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String input = inputView.getText().toString().trim();
                    if (TextUtils.isEmpty(input)) {
                        APP.showToast(R.string.book_list_general__input_null);
                    } else {
                        UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputView);
                        // The trimmed input is both name and desc, and local is false, so desc is
                        // not used to look up books.
                        doCreateBookList(input, input, false, new CreateCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                // Codes 31213 through 31220 go to the prompt under the input,
                                // which inputWatcher hides again on the next edit; any other code
                                // becomes a toast.
                                if (code >= 31213 && code <= 31220) {
                                    //显示filter Prompt
                                    showPromptText(filterPromptView, msg);
                                } else {
                                    APP.showToast(msg);
                                }
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });
        //预防guesture conflict
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gestures are turned off when a touch starts in the field and back on when the
                // finger lifts; returning false leaves the touch to the EditText itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setGuestureEnable(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        setGuestureEnable(true);
                        break;
                }
                return false;
            }
        });
        clearView = createContainer.findViewById(R.id.book_list__create_manipulative__clear_view);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text makes inputWatcher hide this button.
                inputView.setText("");
            }
        });

        filterPromptView = (TextView)createContainer.findViewById(R.id.booklist_filter_prompt_create_booklist);

        submitView = (TextView) createContainer.findViewById(
                R.id.book_list__create_manipulative__submit_view);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so input made only of spaces counts as empty and gets the
                // input-null toast.
                String input = inputView.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    APP.showToast(R.string.book_list_general__input_null);
                } else {
                    UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputView);
                    doCreateBookList(input, input, false, new CreateCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            if (code >= 31213 && code <= 31220) {
                                //显示filter Prompt
                                showPromptText(filterPromptView, msg);
                            } else {
                                APP.showToast(msg);
                            }
                        }
                    });
                }
            }
        });

        autoCreateView = findViewById(R.id.book_list__create_book_list_view__create_auto);
        emptyAutoView = findViewById(R.id.book_list__create_book_list_view__create_auto_empty);

        folderList = (ListView) createContainer.findViewById(
                R.id.book_list__create_book_list_view__folder_list);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A net type of -1 gets the network error toast instead of a request.
                if (Device.getNetType() != -1) {
                    // getItem returns null for a position past the end of folderNames, and
                    // TextUtils.isEmpty then skips the request.
                    String name = (String) ((BaseAdapter) folderList.getAdapter()).getItem(
                            position);
                    if (!TextUtils.isEmpty(name)) {
                        doCreateBookList(name, name, true,new CreateCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                if (code >= 31213 && code <= 31220) {
                                    // The failure is recorded for this row, so the list redraws it
                                    // with the prompt and the update button.
                                    updateItem(msg, position);
                                } else {
                                    APP.showToast(msg);
                                }
                            }
                        });
                    }
                } else {
                    APP.showToast(R.string.tip_net_error);
                }
            }
        });
        folderList.setAdapter(new FolderAdapter());

        requestContainer = findViewById(R.id.book_list__create_book_list_view__request_book_list);
        nameInput = (EditText) requestContainer.findViewById(
                R.id.book_list__request_book_list_view__name_input_view);
        descInput = (EditText) requestContainer.findViewById(
                R.id.book_list__request_book_list_view__description_input_view);
        requestSubmitView = (TextView) requestContainer.findViewById(
                R.id.book_list__request_book_list_view__submit);
        requestSubmitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw texts are passed on without trimming or empty checks.
                submitRequest(nameInput.getText().toString(), descInput.getText().toString());
            }
        });
        requestContainer.findViewById(R.id.book_list__request_book_list_view__cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // Only the container for the chosen mode is made visible; in create mode, an empty
        // folderNames swaps the folder section for the empty view.
        switch (createType) {
            case MODE_CREATE:
                createContainer.setVisibility(View.VISIBLE);
                autoCreateView.setVisibility(View.VISIBLE);
                emptyAutoView.setVisibility(View.GONE);
                if (folderNames.length == 0) {
                    //隐藏autocreateview
                    autoCreateView.setVisibility(View.GONE);
                    emptyAutoView.setVisibility(View.VISIBLE);
                }
                break;
            case MODE_REQUEST:
                requestContainer.setVisibility(View.VISIBLE);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same closeActivity used after a successful create.
        closeActivity();
    }

    private void closeActivity(){
        finish();
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The watcher is attached in onCreate before clearView is assigned, so text changes
            // made in between stop here.
            if (clearView == null) {
                return;
            }
            if (editable.length() == 0) {
                clearView.setVisibility(View.GONE);
            } else {
                clearView.setVisibility(View.VISIBLE);
            }
            // Any edit hides a prompt left by an earlier failed attempt.
            if (filterPromptView != null && filterPromptView.getVisibility() == View.VISIBLE) {
                filterPromptView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Rows come from folderNames; the records in items change each row's prompt text and button.
     */
    class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // items is created on the first count request, so it exists before any row can be
            // clicked; updateItem and the row click failure handler call remove and add on it
            // without a null check.
            if (items == null)
                items = new ArrayList<CreateItem>();
            return folderNames.length;
        }

        @Override
        public Object getItem(int position) {
            if (position >= folderNames.length) {
                return null;
            }
            return folderNames[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers and records work only with positions.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are reused, so each call below resets the prompt and the button before
            // applying this row's record; otherwise a reused view could show another row's prompt
            // or update label.
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityBookListCreater.this).inflate(
                        R.layout.book_list__create_book_list__auto_create_item_view, parent, false);
            }

            TextView titleText = (TextView) convertView.findViewById(
                    R.id.book_list__create_book_list__auto_create_item_title_text);
            titleText.setText(folderNames[position]);

            final TextView folderPromptView = (TextView) convertView.findViewById(
                    R.id.booklist_filter_prompt_create_booklist_folder);
            folderPromptView.setVisibility(View.GONE);
            final TextView createButton = (TextView) convertView
                    .findViewById(R.id.book_list__create_book_list__auto_create_item_create_button);
            createButton.setText(APP.getString(R.string.book_list__general__create_to_book_list));
            createButton.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            // The tag carries this row's folder name to the click handler, which uses it as both
            // name and category.
            createButton.setTag(folderNames[position]);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Device.getNetType() != -1) {
                        if (items != null) {
                            // The row's record is looked up first: if this row is in the update
                            // state, the click opens a rename dialog instead of sending the same
                            // name again.
                            for (final CreateItem item : items) {
                                if (item.index == position) {
                                    //敏感词，弹窗改名
                                    if (item.updatePosition == position) {
                                        final String folderName = (String) ((BaseAdapter) folderList
                                                .getAdapter()).getItem(position);
                                        // The rename view is built with the folder name, and its
                                        // prompt view and submit view are used by the callbacks
                                        // below.
                                        final UpdateBookListNameView renameView = new UpdateBookListNameView(ActivityBookListCreater.this, null, null, folderName);
                                        final Dialog dialog = ZYDialog.newDialog(APP.getCurrActivity())
                                                .setTheme(R.style.search_Dialog)
                                                .setAnimationId(R.style.Animation_ZYDialog_Bottom)
                                                .setGravity(Gravity.BOTTOM)
                                                .setContent(renameView.getContentView())
                                                .create();

                                        renameView.setIChangeNameListener(
                                                new UpdateBookListNameView.ChangeNameListener() {
                                                    @Override
                                                    public void onSubmit(final String newName) {
                                                        // The new name is sent as the list name, and
                                                        // folderName stays as the category, so the books
                                                        // still come from the original folder.
                                                        doCreateBookList(newName, folderName, true,new CreateCallback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                // On success the listener is removed, the keyboard
                                                                // is hidden and the dialog is dismissed, in that
                                                                // order.
                                                                renameView.setIChangeNameListener(null);
                                                                UiUtil.hideVirtualKeyboard(
                                                                        APP.getAppContext(),
                                                                        renameView.getSubmitView());
                                                                dialog.dismiss();
                                                            }

                                                            @Override
                                                            public void onFailure(int code, String msg) {
                                                                // Filter codes are shown in the dialog's own prompt,
                                                                // so the user can try another name without closing
                                                                // it.
                                                                if (code >= 31213 && code <= 31220) {
                                                                    showPromptText(renameView.getFilterPromptTv(), msg);
                                                                } else {
                                                                    APP.showToast(msg);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                        if (!dialog.isShowing()) {
                                            dialog.show();
                                        }
                                        // Returning here stops the plain create request below from
                                        // also being sent for this click.
                                        return;
                                    }
                                    // The row has a record but is not in the update state, so the
                                    // loop ends and a normal create follows.
                                    break;
                                }
                            }
                        }
                        doCreateBookList((String) v.getTag(), (String) v.getTag(), true, new CreateCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                // The failure is stored as this row's record and the list is
                                // redrawn, so the row shows the message and the update label, and
                                // the next click opens the rename dialog.
                                if (code >= 31213 && code <= 31220) {
                                    //如果包含在集合中，遍历更新,否则新增记录，刷新
                                    CreateItem createItem = new CreateItem();
                                    createItem.title = msg;
                                    createItem.index = position;
                                    createItem.updatePosition = position;
                                    createItem.promptPosition = position;
                                    items.remove(createItem);
                                    items.add(createItem);
                                    notifyDataSetChanged();
                                    updateItem(msg, position);
                                } else {
                                    APP.showToast(msg);
                                }
                            }
                        });
                    } else {
                        APP.showToast(R.string.tip_net_error);
                    }
                }
            });

            // Applies this row's record, if any; since records are matched by index, at most one
            // applies.
            if (items != null) {
                for (CreateItem item : items) {
                    if (item.index == position) {
                        //显示敏感词
                        if (item.promptPosition == position) {
                            folderPromptView.setVisibility(View.VISIBLE);
                            folderPromptView.setText(item.title);
                        }
                        //显示更新
                        if (item.updatePosition == position) {
                            createButton.setText(APP.getString(R.string.booklist_create_booklist_update_title));
                            // The update state uses a fixed color instead of the accent color that
                            // was set above.
                            createButton.setTextColor(Color.parseColor("#8BB900"));
                        }
                        break;
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Replaces any earlier record for the row at this position with one whose title is msg and
     * whose prompt and update positions are that position, then asks the list to redraw. For
     * example, position 2 failing with message M leaves exactly one record with index 2 and title
     * M.
     */
    private void updateItem(String msg, int position) {
        BaseAdapter baseAdapter = ((BaseAdapter) folderList.getAdapter());
        CreateItem createItem = new CreateItem();
        createItem.title = msg;
        createItem.index = position;
        createItem.updatePosition = position;
        createItem.promptPosition = position;
        items.remove(createItem);
        items.add(createItem);
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a type 2 request with the given name and description and no book ids. Unlike
     * doCreateBookList, it shows no progress dialog and does not use the searching flag. Success
     * toasts and closes; an error toasts the message.
     */
    private void submitRequest(String name, String desc) {
        String[] ids = new String[]{};
        BookListSearchManager.getInstance().createBookList(2, name, desc, ids, new BookListSearchManager.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(IndexedValue<Integer> idx) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(R.string.booklist_create_success);
                        closeActivity();
                    }
                });
            }

            @Override
            public void onCreateError(int code, final String msg) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(msg);
                    }
                });
            }
        });
    }

    /**
     * A null view is skipped, which covers a rename view that has no prompt view.
     */
    private void showPromptText(TextView view,String msg) {
        if(view!=null){
            view.setText(msg);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The trends view is registered with AudioPlayEntryUtils as well as added to the toolbar.
     */
    @Override
    public void assembleToolbar() {
        // The trends view is sized from dimension resources, has theming turned off and equal
        // padding on all sides, and is then added to the toolbar.
        mToolbar.setTitle(R.string.book_list_add_to_book_list_dialog__create_new);

        trendsView = new PlayTrendsView(this);
        trendsView.setViewCustom(
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        int dimen = (int) this.getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(dimen, dimen, dimen, dimen);
        mToolbar.addCustomView(trendsView);
        AudioPlayEntryUtils.addView(trendsView);
    }
}
