/*
 * Binds the entries of a book list to list rows and wires each row's actions, in one of two modes
 * fixed when the adapter is built. In detail mode a row shows a trimmed, expandable introduction
 * and buttons that open the book's detail, add it to the bookshelf or add it to another book list.
 * In edit mode the introduction is either tappable text or an inline editor, and typed changes are
 * kept in each entry's extraData. getView fills the row, loads the cover through VolleyLoader, and
 * then calls bindItemActions. A delete goes through a confirm dialog and a network call, then a
 * handler message that removes the entry from the shared items list; notifyDataSetChanged
 * refreshes the edit status and afterwards clears every pending edit.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import org.json.JSONObject;

import app.core.BookDetailNavigator;
import app.core.BookItemBase;
import app.core.DialogListAdapter;
import app.core.HttpEventListener;
import app.core.NetCallback;
import app.core.StringUtil;

public class BookListDetailAdapter extends DialogListAdapter {

    /**
     * Row margin of 13 dp, converted to pixels once when the class loads, using the application
     * context.
     */
    private static final int ITEM_MARGIN_PX = Util.dipToPixel2(APP.getAppContext(), 13);

    /**
     * Message code for removing an entry; deleteFromBookList sends it only after the server
     * reports success.
     */
    private static final int MSG_DELETE = 0;
    /**
     * Normal or editing state of the edit screen. getView shows the read-only introduction for
     * STATUS_NORMAR and the inline editor for any other value. notifyDataSetChanged reloads it
     * from ActivityDetailEdit before each redraw.
     */
    public ActivityDetailEdit.EditStatus editStatus = ActivityDetailEdit.EditStatus.STATUS_NORMAR;
    /**
     * When it equals 1, getView hides the recommender line. It is set through setDeatilType.
     */
    private int detailType;
    private CoverFragmentManager fragmentManager;
    private Activity activity;
    private ProgressDialogHelper progressDialog;
    /**
     * When true, getView first copies an edited entry's pending text into commentId, so that saved
     * edits become the text the row shows.
     */
    private boolean updateData;
    /**
     * Fixed for the adapter's life. It decides both the row layout in getView and which click
     * targets bindItemActions wires.
     */
    private boolean editMode; // 编辑模式 修改我的书单

    /**
     * Pixels per dp, read from the application's display metrics in the constructor.
     */
    private float density;

    /**
     * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that creates the adapter. The delete callback posts here, which makes the items list and the
     * activity change on that thread rather than directly inside the network callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE:
                    // msg.obj carries the deleted BookListBookInfo. arg1 holds its position, which
                    // this case does not read.
                    final BookListBookInfo info = (BookListBookInfo) msg.obj;
                    // Removal is by object, not by index, so the right entry is removed even if
                    // earlier rows were deleted after the dialog was opened.
                    items.remove(info);
                    APP.showToast(APP.getString(R.string.delete_bookNote_SUCC));
                    // Only the edit activity is told: its static dataChanged and addBookDone flags
                    // are set, and then its notifyAdapterChanged is called.
                    if (activity != null && activity instanceof ActivityDetailEdit) {
                        ActivityDetailEdit.dataChanged = true;
                        ActivityDetailEdit.addBookDone = true;
                        ((ActivityDetailEdit) activity)
                                .notifyAdapterChanged();
                    }
                    // Drops the book's id key from the shared PluginUtil.booklistAddedMap.
                    if (info != null) {
                        PluginUtil.booklistAddedMap
                                .remove(info.bookId);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Items and label go to DialogListAdapter. The progress dialog is built on the given activity,
     * so that activity must be able to show dialogs.
     */
    public BookListDetailAdapter(CoverFragmentManager fragmentManager, ArrayList<BookItemBase> items,
                                 Activity activity, boolean editMode, String mLable) {
        super(activity, items, mLable);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.editMode = editMode;
        Context context = APP.getAppContext();
        density = context.getResources().getDisplayMetrics().density;
        progressDialog = new ProgressDialogHelper(activity);
    }

    /** 是否是编辑模式 */
    private boolean isEditMode() {
        return editMode;
    }

    /**
     * Count, item and id come straight from DialogListAdapter over the items list.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // A new view is inflated without a parent, which the SuppressLint annotation allows. The
        // holder is stored as the view's tag, so a recycled view skips the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.booklist_detail_item, null);
            holder.setCoverIv((ImageView) view.findViewById(R.id.book_cover_iv));
            holder.setBookNameTv((TextView) view.findViewById(R.id.book_name_tv));
            holder.setBookAuthorTv((TextView) view.findViewById(R.id.book_author_tv));
            holder.setBookRefereeTv((TextView) view.findViewById(R.id.book_referee_tv));
            holder.setBookLikeNumberTv((TextView) view.findViewById(R.id.book_like_number));
            holder.setBookIntroduceTv((ExpandableTextView) view
                    .findViewById(R.id.book_intruduce_tv));
            holder.setExpandGatherTv((TextView) view.findViewById(R.id.expand_gather_tv));
            holder.setBookIntroduceEtv((ViewEditText) view
                    .findViewById(R.id.book_intruduce_etv));
            holder.setAddToBookshelfTv((ViewCenterDrawableTV) view
                    .findViewById(R.id.book_add_to_bookshelf_tv));
            holder.setAddToBooklistTv((TextView) view
                    .findViewById(R.id.book_add_to_booklist_tv));
            holder.setAddBookLl((LinearLayout) view.findViewById(R.id.add_book_ll));
            holder.setBookLl((LinearLayout) view.findViewById(R.id.book_ll));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Each bind first puts a fresh DrawableCover holding the default bitmap into the image
        // view. A recycled row therefore never shows the previous book's cover while the new one
        // loads. The drawable read back near the end of this method is this one.
        Bitmap disBmp = VolleyLoader.getInstance().get(activity, R.drawable.book_cover_default);
        DrawableCover drawableCover = new DrawableCover(activity, null, disBmp, null, -1);
        holder.getCoverIv().setImageDrawable(drawableCover);

        // The cast assumes items holds only BookListBookInfo. A null entry returns after only the
        // default cover is set, without calling bindItemActions.
        BookListBookInfo info = (BookListBookInfo) items.get(position);
        if (info == null) {
            return view;
        }

        // With updateData on, an entry marked edited commits its pending text. For example,
        // edited=true with text "good read" makes commentId, and so the introduction, "good read".
        if (updateData) {
            if (info.extraData.edited) {
                info.commentId = info.extraData.text;
            }
        }

        holder.getBookNameTv().setText(PATH.getBookNameNoQuotation(info.bookName));
        // Author and recommender strings are filled into resource templates and rendered as HTML,
        // so markup in a template takes effect.
        String tempdata = String.format(APP.getString(R.string.booklist_author_format),
                info.author);
        holder.getBookAuthorTv().setText(Html.fromHtml(tempdata));

        // A detailType of 1 hides the recommender; any other value sets its text.
        if (detailType == 1) {
            holder.getBookRefereeTv().setVisibility(View.GONE);
        } else {
            tempdata = String.format(APP.getString(R.string.booklist_referee_format),
                    info.nickName);
            holder.getBookRefereeTv().setText(Html.fromHtml(tempdata));
        }
        if (isEditMode()) {
            holder.getBookIntroduceTv().setFromDeail(false);
            if (editStatus == ActivityDetailEdit.EditStatus.STATUS_NORMAR) {
                holder.getBookIntroduceTv().setVisibility(View.VISIBLE);
                holder.getBookIntroduceEtv().setVisibility(View.GONE);
                // Normal state: an empty commentId shows a writing prompt in the accent colour;
                // otherwise the text is shown in the tertiary colour.
                final String commentText = info.commentId;
                if (TextUtils.isEmpty(commentText)) {
                    holder.getBookIntroduceTv().setText(
                            APP.getString(R.string.booklist_detail_write_description));
                    holder.getBookIntroduceTv().setTextColor(
                            APP.getResources().getColor(R.color.color_common_text_accent));
                } else {
                    holder.getBookIntroduceTv().setText(commentText);
                    holder.getBookIntroduceTv().setTextColor(
                            APP.getResources().getColor(R.color.color_common_text_tertiary));
                }
            } else {
                // Editing state: the add-book bar is hidden and the read-only introduction is
                // swapped for the editor.
                holder.getAddBookLl().setVisibility(View.GONE);
                holder.getBookIntroduceTv().setVisibility(View.GONE);
                holder.getBookIntroduceEtv().setVisibility(View.VISIBLE);
                final String commentText = info.commentId;
                // A pending edit always wins. With commentId "nice" and extraData edited to
                // "nicer", the editor shows "nicer". Unedited, it shows "nice". With no saved text
                // and no edit, it shows "".
                String tempText = "";
                if (!TextUtils.isEmpty(commentText) || info.extraData.edited) {
                    if (TextUtils.isEmpty(commentText)
                            && info.extraData.edited) {
                        tempText = info.extraData.text;
                    } else if (!TextUtils.isEmpty(commentText)
                            && info.extraData.edited) {
                        tempText = info.extraData.text;
                    } else if (!TextUtils.isEmpty(commentText)) {
                        tempText = info.commentId;
                    }
                }
                // The old listener is removed before setText, so filling a recycled editor is not
                // reported to a listener bound to a previous entry. Such a listener would mark
                // that entry edited with this entry's text.
                holder.getBookIntroduceEtv().setListener(null);
                holder.getBookIntroduceEtv().clearFocus();
                holder.getBookIntroduceEtv()
                        .setText(tempText);
                // On press the parent is asked not to intercept, so the editor can scroll its own
                // text inside the scrolling list; the request is released on lift. Returning false
                // leaves the event to the editor's normal handling.
                holder.getBookIntroduceEtv().setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                });
                // The introduction view's tag works as a one-shot Boolean flag. When it is true,
                // the cursor moves to the end of the editor's text; the tag is then cleared, so it
                // applies to this bind only.
                if (holder.getBookIntroduceTv().getTag() != null
                        && (Boolean) holder.getBookIntroduceTv().getTag()) {
                    if (holder.getBookIntroduceEtv().getText() != null) {
                        CharSequence content = holder.getBookIntroduceEtv().getText()
                                .toString();
                        holder.getBookIntroduceEtv().setSelection(content.length());
                    }
                }
                holder.getBookIntroduceTv().setTag(null);

                // Attached after setText, so the initial fill is not counted as an edit. An entry
                // counts as edited only while the text differs from the saved comment. With saved
                // "abc", typing back to "abc" resets edited to false and text to "". With nothing
                // saved, clearing the field does the same.
                holder.getBookIntroduceEtv().setListener(new TextChangeListener() {

                    @Override
                    public void onTextChanged(View view, CharSequence s) {
                        if (TextUtils.isEmpty(commentText)) {
                            if (TextUtils.isEmpty(s)) {
                                info.extraData.edited = false;
                                info.extraData.text = "";
                            } else {
                                info.extraData.edited = true;
                                info.extraData.text = s.toString();
                            }
                        } else {
                            if (commentText.contentEquals(s)) {
                                info.extraData.edited = false;
                                info.extraData.text = "";
                            } else {
                                info.extraData.edited = true;
                                info.extraData.text = s.toString();
                            }
                        }

                        // The toast shows at 100 or more characters, but only while the editor has
                        // focus; 100 is also substituted into the message. The text itself is not
                        // cut here.
                        if (s.length() >= 100 && view.isFocused()) {
                            APP.showToast(Html.fromHtml(String.format(
                                    APP.getString(R.string.booklist_detail_add_most_number),
                                    100)));
                        }

                    }
                });

            }

            holder.getAddBookLl().setVisibility(View.GONE); // 编辑模式下屏蔽所有功能入口
            // The like-count view is emptied but kept visible, because in edit mode
            // bindItemActions uses it as the delete button.
            holder.getBookLikeNumberTv().setText("");
            holder.getBookLikeNumberTv().setVisibility(View.VISIBLE);
        } else {
            // 详情，控件入口的处理

            // 截取前240个字符
            if (info.commentId.length() >= 240) {
                // The cut is written back into info.commentId, so the entry itself is changed. A
                // 300-character introduction keeps its first 240 characters; removing CRLF pairs
                // below can shorten it further.
                info.commentId = info.commentId.substring(0, 240);
            }
            // 去掉\r\n
            info.commentId = info.commentId.replace("\r\n", "");
            holder.getBookIntroduceTv().setText(info.commentId);
            holder.getBookIntroduceTv().setPadding(0, 0, 0, 0);
            // info.selected stores the expanded state per entry, so a recycled row shows the right
            // line limit and label. The expand button's listener in bindItemActions updates it.
            if (info.selected) {
                holder.getBookIntroduceTv().setMaxLines(ExpandableTextView.EXPAND_MAX_LINES);
                holder.getExpandGatherTv().setText(
                        APP.getString(R.string.booklist_detail_up));

            } else {
                holder.getBookIntroduceTv().setMaxLines(ExpandableTextView.DEFAULT_MAX_LINES);
                holder.getExpandGatherTv().setText(
                        APP.getString(R.string.booklist_detail_deploy));
            }

            holder.getBookIntroduceTv().setIsExpanded(info.selected);

            holder.getExpandGatherTv().setVisibility(View.VISIBLE);


            // 添加至书架 ui 表现
            if (!info.canAddToBookshelf()) {
                Drawable drawable = APP.getAppContext().getResources()
                        .getDrawable(R.drawable.booklist_add_to_bookshelf_unable);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                holder.getAddToBookshelfTv().setTextColor(
                        APP.getResources().getColor(R.color.color_common_text_disable));
                holder.getAddToBookshelfTv().setCompoundDrawables(drawable, null, null, null);
            } else {
                Drawable drawable = APP.getAppContext().getResources()
                        .getDrawable(R.drawable.booklist_add_to_bookshelf);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                holder.getAddToBookshelfTv().setTextColor(
                        APP.getResources().getColor(R.color.color_common_text_secondary));
                holder.getAddToBookshelfTv().setCompoundDrawables(drawable, null, null, null);
            }
        }
        
        // The cover's cache path is derived from extraInfo, and the memory cache is checked before
        // any request.
        String iconPath = FileDownloadConfig.getDownloadFullIconPathHashCode(info.extraInfo);
        Bitmap bm = VolleyLoader.getInstance().getCachedBitmap(iconPath);

        Drawable dr = holder.getCoverIv().getDrawable();
        if (dr != null && dr instanceof DrawableCover) {
            DrawableCover coverDrawable = (DrawableCover) dr;
            // When BitmapUtil.isRecycled rejects the cached bitmap, the cover animation restarts
            // and the image is requested. The image view is tagged with this path first. If the
            // row is reused for book B while book A is loading, A's key no longer matches the tag
            // and its result is ignored.
            if (BitmapUtil.isRecycled(bm)) {
                coverDrawable.resetAnim(holder.getCoverIv());
                holder.getCoverIv().setTag(R.id.bitmap_str_key, iconPath);
                final ViewHolder coverHolder = holder;
                VolleyLoader.getInstance().get(info.extraInfo, iconPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // On an error the default cover is put back, but only if the failed key
                        // still matches the row's current tag.
                        if (error != null && error.mCacheKey.equals(coverHolder.getCoverIv().getTag(R.id.bitmap_str_key))) {
                            Bitmap disBmp = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
                            coverDrawable.resetDefaultBitmap(disBmp);
                            coverDrawable.invalidateSelf();
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // A recycled bitmap in the response is dropped and nothing is drawn.
                        if (BitmapUtil.isRecycled(response.mBitmap)) {
                            return;
                        }

                        if (response.mCacheKey.equals(coverHolder.getCoverIv().getTag(R.id.bitmap_str_key))) {
                            coverDrawable.setCoverAnim(response.mBitmap, coverHolder.getCoverIv());
                            coverDrawable.invalidateSelf();
                        }
                    }
                });
            } else {
                // Cache hit: the cover is set at once, without the load animation.
                coverDrawable.setCover(bm);
                coverDrawable.invalidateSelf();
            }

        }

        bindItemActions(holder, info, position);

        return view;
    }

    /**
     * Edit mode wires three click targets and returns; detail mode wires four others. Each bind
     * replaces the listeners, so they always capture this row's info and position.
     */
    private void bindItemActions(ViewHolder holder, final BookListBookInfo info, final int position) {
        if (isEditMode()) {
            holder.getBookIntroduceTv().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit window opens only when the host activity is ActivityDetailEdit.
                    if (activity != null && activity instanceof ActivityDetailEdit) {
                        ((ActivityDetailEdit) activity).showItemEditWindow(info);
                    }
                }
            });

            // 删除书
            holder.getBookLikeNumberTv().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured at bind time and passed along to the delete message,
                    // but removal itself uses the info object.
                    showRemoveDialog(info, position);
                }
            });

            // 打开书本详情
            holder.getCoverIv().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(info);
                }
            });
            return;
        }

        // 打开书本详情
        holder.getBookLl().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(info);
            }
        });

        // 添加到书架
        holder.getAddToBookshelfTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canAddToBookshelf is checked again at click time, because the greyed look set in
                // getView does not block clicks.
                if (info.canAddToBookshelf()) {
                    addToBookshelf(info);
                }
            }
        });

        // 添加到书单
        holder.getAddToBooklistTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToBookList(info);
            }
        });

        // 展开，收起
        holder.getExpandGatherTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is toggled and its state read back, so info.selected matches what the
                // view actually shows, and getView restores that state on the next bind.
                holder.getBookIntroduceTv().toggleExpand();
                info.selected = holder.getBookIntroduceTv().isExpanded();
                if (info.selected) {
                    holder.getExpandGatherTv().setText(
                            APP.getString(R.string.booklist_detail_up));
                } else {
                    holder.getExpandGatherTv().setText(
                            APP.getString(R.string.booklist_detail_deploy));
                }
            }
        });
    }

    /**
     * ISBN entries are identified by getISBNId and others by bookId, inside the list named by the
     * base class's label. Event 5 carries the response JSON string: code 0 leads to the handler
     * message, and any other code shows the server's msg. Event 0, a null body or a parse error
     * shows the failure toast; other events are ignored.
     */
    private void deleteFromBookList(final BookListBookInfo info, final int position) {
        BookListDetailApi api = new BookListDetailApi();
        String id = info.isIsbn() ? info.getISBNId() : info.bookId;
        api.deleteBookFromBooklist(label, id, new NetCallback() {
            @Override
            public void onResult(int nEventId, Object objMsg) {
                switch (nEventId) {
                    case 5:
                        try {
                            if (objMsg != null) {
                                JSONObject json = new JSONObject((String) objMsg);
                                int code = json.getInt("code");
                                if (code == 0) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_DELETE;
                                    msg.obj = info;
                                    msg.arg1 = position;
                                    handler.sendMessage(msg);
                                } else {
                                    APP.showToast(json.getString("msg"));
                                }
                            } else {
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            }
                        } catch (Exception e) {
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }
                        break;
                    case 0:
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        break;
                }
            }
        });
    }

    /**
     * Only footer event 11 starts the delete; any other event does nothing here.
     */
    private void showRemoveDialog(final BookListBookInfo info, final int position) {
        APP.showDialog(APP.getString(R.string.remove_book),
                APP.getString(R.string.file_delete), new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int event, Object param1) {
                        if (event == 11) {
                            deleteFromBookList(info, position);
                        }
                    }

                }, null);
    }

    /**
     * ISBN entries open the ISBN detail, and inside ActivityDetailEdit the InEdit navigator
     * variants are used. Otherwise, if a fragment manager exists and the localDataSwitch
     * preference is "Y" (the default, compared ignoring case), a plugin fragment is opened. In
     * every other case the navigator opens the detail.
     */
    private void openDetail(BookListBookInfo info) {
        if (info.isIsbn()) {
            // 处理ISBN
            if (activity != null && activity instanceof ActivityDetailEdit) {
                BookDetailNavigator.openIsbnDetailInEdit(info.bookId);
            } else {
                BookDetailNavigator.openIsbnDetail(info.bookId);
            }
            return;
        }

        if (activity != null && activity instanceof ActivityDetailEdit) {
            BookDetailNavigator.openBookDetailInEdit(info.bookId);

        } else {
            // 打开书本详情
            String dataSource = SPHelper.getInstance().getString(
                    "localDataSwitch", "Y");
            if (fragmentManager != null && "Y".equalsIgnoreCase(dataSource)) {
                try {
                    PluginManager.loadDiffPlugin("pluginwebdiff_k12bookdetail");
                    String fragmentClassName = "com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment";
                    // The fragment class is found by name through the application class loader
                    // after the plugin is loaded. Any Throwable, such as a missing class or a
                    // failed cast, is reported through CrashHandler and then falls back to the
                    // navigator.
                    Class<?> fragmentClass = IreaderApplication.getInstance().getClassLoader()
                            .loadClass(fragmentClassName);
                    // An empty bookId opens nothing on this path and triggers no fallback.
                    if (!StringUtil.isEmpty(info.bookId)) {
                        Bundle data = new Bundle();
                        data.putString("key", "17B" + info.bookId);
                        fragmentManager.startFragment((BaseFragment) fragmentClass.newInstance(),
                                data);
                    }
                } catch (Throwable e) {
                    CrashHandler.throwCustomCrash(e);
                    BookDetailNavigator.openBookDetail(info.bookId);
                }
            } else {
                BookDetailNavigator.openBookDetail(info.bookId);
            }
        }
    }

    /**
     * A progress dialog stays up while one book's info is fetched. Only events 0 and 5 dismiss it.
     * On event 5 the response's "command" object is flagged jsonClientAddToBookshelfOnly and
     * passed to downloadBook. A null body on event 5 closes the dialog without any message.
     */
    private void addToBookshelf(BookListBookInfo info) {
        progressDialog.showDialog(
                APP.getAppContext().getResources().getString(R.string.bksh_dialog_processing),
                null);
        BookListDetailApi api = new BookListDetailApi();
        api.getOneBookInfo(info.bookId, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel channel, int event, Object msg) {
                switch (event) {
                    case 0:
                        APP.showToast(APP
                                .getString(R.string.booklist_detail_add_shelf_fail));
                        progressDialog.dismissDialog();
                        break;
                    case 5:
                        progressDialog.dismissDialog();
                        if (msg != null) {
                            try {
                                JSONObject json = new JSONObject((String) msg);
                                JSONObject jsonCommand = json.getJSONObject("command");
                                jsonCommand.put("jsonClientAddToBookshelfOnly", true);
                                ProtocolHandler.webHandler.downloadBook(jsonCommand, false, false, false);
                            } catch (Exception e) {
                                APP.showToast(APP.getString(R.string.booklist_detail_add_shelf_fail));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Passes a one-element id array: the ISBN id for ISBN entries, otherwise the book id.
     */
    private void addToBookList(BookListBookInfo info) {
        if (info.isIsbn()) {
            APP.showAdd2BookListDialog(new String[] {info.getISBNId()}, null);
        } else {
            APP.showAdd2BookListDialog(new String[] {String.valueOf(info.bookId)}, null);
        }
    }

    /**
     * Child views of one row, looked up once at inflate and kept as the row view's tag.
     */
    public static class ViewHolder {

        private ImageView coverIv;
        private TextView bookNameTv;
        private TextView bookAuthorTv;
        // 推荐
        private TextView bookRefereeTv;
        // 喜欢书单(推荐)书的人数
        private TextView bookLikeNumberTv;
        // 对书的简介
        private ExpandableTextView bookIntroduceTv;
        // 展开、收起
        private TextView expandGatherTv;

        /**
         * Inline editor, visible only in the editing state of edit mode.
         */
        private ViewEditText bookIntroduceEtv;

        /**
         * Container for the add actions, hidden in edit mode.
         */
        private LinearLayout addBookLl;
        // 对整本书操作
        private LinearLayout bookLl;
        // 加入到书架
        private ViewCenterDrawableTV addToBookshelfTv;
        // 加入到书单
        private TextView addToBooklistTv;
        // 编辑的文本
        private String text;

        public ImageView getCoverIv() {
            return coverIv;
        }

        public void setCoverIv(ImageView coverIv) {
            this.coverIv = coverIv;
        }

        public LinearLayout getAddBookLl() {
            return addBookLl;
        }

        public void setAddBookLl(LinearLayout addBookLl) {
            this.addBookLl = addBookLl;
        }

        public TextView getAddToBooklistTv() {
            return addToBooklistTv;
        }

        public void setAddToBooklistTv(TextView addToBooklistTv) {
            this.addToBooklistTv = addToBooklistTv;
        }

        public LinearLayout getBookLl() {
            return bookLl;
        }

        public void setBookLl(LinearLayout bookLl) {
            this.bookLl = bookLl;
        }

        public TextView getBookNameTv() {
            return bookNameTv;
        }

        public void setBookNameTv(TextView bookNameTv) {
            this.bookNameTv = bookNameTv;
        }

        public TextView getBookAuthorTv() {
            return bookAuthorTv;
        }

        public void setBookAuthorTv(TextView bookAuthorTv) {
            this.bookAuthorTv = bookAuthorTv;
        }

        public TextView getBookRefereeTv() {
            return bookRefereeTv;
        }

        public void setBookRefereeTv(TextView bookRefereeTv) {
            this.bookRefereeTv = bookRefereeTv;
        }

        public TextView getBookLikeNumberTv() {
            return bookLikeNumberTv;
        }

        public void setBookLikeNumberTv(TextView bookLikeNumberTv) {
            this.bookLikeNumberTv = bookLikeNumberTv;
        }

        public ExpandableTextView getBookIntroduceTv() {
            return bookIntroduceTv;
        }

        public void setBookIntroduceTv(ExpandableTextView bookIntroduceTv) {
            this.bookIntroduceTv = bookIntroduceTv;
        }

        public TextView getExpandGatherTv() {
            return expandGatherTv;
        }

        public void setExpandGatherTv(TextView expandGatherTv) {
            this.expandGatherTv = expandGatherTv;
        }

        public ViewEditText getBookIntroduceEtv() {
            return bookIntroduceEtv;
        }

        public void setBookIntroduceEtv(ViewEditText bookIntroduceEtv) {
            this.bookIntroduceEtv = bookIntroduceEtv;
        }

        public ViewCenterDrawableTV getAddToBookshelfTv() {
            return addToBookshelfTv;
        }

        public void setAddToBookshelfTv(ViewCenterDrawableTV addToBookshelfTv) {
            this.addToBookshelfTv = addToBookshelfTv;
        }

    }

    /**
     * Takes effect from the next getView call; a value of 1 hides the recommender line.
     */
    public void setDeatilType(int detailType) {
        this.detailType = detailType;
    }

    /**
     * First copies ActivityDetailEdit's current status into editStatus, so the redraw uses it. The
     * reset of every non-null entry to edited=false and text="" is posted to the application
     * handler, so it runs in a later message and not before this method returns. Pending edits are
     * lost unless updateData has committed them to commentId.
     */
    @Override
    public void notifyDataSetChanged() {
        if (activity != null && activity instanceof ActivityDetailEdit) {
            editStatus = ((ActivityDetailEdit) activity).getCurrentStatus();
        }
        super.notifyDataSetChanged();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        BookListBookInfo bookInfo = (BookListBookInfo) items.get(i);
                        if (bookInfo == null) {
                            continue;
                        }
                        bookInfo.extraData.edited = false;
                        bookInfo.extraData.text = "";
                    }
                }
            }
        });

    }

    /**
     * Callback that the editor in getView uses to report the view and its current text.
     */
    public interface TextChangeListener {
        void onTextChanged(View view, CharSequence s);
    }

    /**
     * While true, each getView commits edited text into commentId; it stays set until changed.
     */
    public void setUpdateData(boolean updateData) {
        this.updateData = updateData;
    }

}
