package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.guide.ImageViewSelector;
import com.torbedor.iReader.guide.RotateMagazineImageView;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.chap.ChapListUpdater;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MagazineView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.core.AutoOrderFeeManager;
import app.core.BookCoverDrawable;
import app.core.BookCoverInfo;
import app.core.MagazineBookInfo;
import app.core.MagazineCallback;

/**
 * Side panel listing the issues of the magazine the open book belongs to. fullList holds every
 * known issue; magazineList is what the list view shows, either all of fullList or only its
 * downloaded issues. Both lists hold the same item objects, so a flag set through one is seen
 * through the other.
 */
public class MagazinePanel
{
    private RotateMagazineImageView arrowView;
    private LayoutCore layoutCore;
    private ArrayList<MagazineBookInfo> magazineList = new ArrayList();
    private ArrayList<MagazineBookInfo> fullList = new ArrayList();
    /**
     * True while the full list is displayed. switchFilter takes the state being left, not the
     * target, and stores its negation here.
     */
    private boolean showAll = true;
    private LinearLayout titleLayout;
    private ListView listView;
    private LinearLayout emptyLayout;
    private MagazineView magazineView;
    private MagazineAdapter adapter;
    private ChapListUpdater magazineChapter;
    private Activity_BookBrowser_TXT activity;
    private AbstractBook bookSearch;
    public TextView orderText;
    private TextView titleText;
    private boolean netLoaded;
    /**
     * Holds the download task count for this resource, set in showView. It is not a list index.
     */
    private int lastReadPosition;

    public MagazinePanel(Activity_BookBrowser_TXT activity,LayoutCore layoutCore, AbstractBook bookSearch){
        this.layoutCore = layoutCore;
        this.bookSearch = bookSearch;
        this.activity = activity;
        // Only magazine books register the load callbacks here. showView calls initCallbacks again
        // anyway.
        if(layoutCore != null && layoutCore.getBookProperty() != null && layoutCore.getBookProperty().isZYMagazine()){
            initCallbacks();
        }
    }
    /**
     * Safe to call repeatedly. The updater is created once, but every call replaces its callback
     * and starts a new fetchChapList.
     */
    private void initCallbacks(){
        if(magazineChapter == null)
            magazineChapter = new ChapListUpdater();
        {
            magazineChapter.setIMagicPeriodicalCallBack(new MagazineCallback() {
                    @Override
                    public void onLoaded(final String resourceId, int totalCount, final app.core.MagazineBookInfo lastBookItem,
                            final ArrayList<MagazineBookInfo> list,
                            boolean isFinish, String deleteId, boolean hasNet) {
                        // Local results replace both lists. Sorting and adapter refresh run on the
                        // main handler because the adapter reads magazineList there.
                        if (list != null && list.size() > 0) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        magazineList.clear();
                                        magazineList.addAll(list);
                                        fullList.clear();
                                        fullList.addAll(list);
                                        sortList(magazineList);
                                        sortList(fullList);
                                        if(adapter != null)
                                            adapter.notifyDataSetChanged();
                                    }
                                });
                        }
                        // updateEmptyView posts to the same handler after the post above, so it
                        // sees the refilled list.
                        updateEmptyView();
                        // The network callback is registered only after the local load has
                        // reported. Network results are therefore never handled before local ones.
                        magazineChapter.setINetMagicPeriodicalCallBack(new MagazineCallback() {
                                @Override
                                public void onLoaded(String resourceId, int totalCount, final app.core.MagazineBookInfo lastBookItem,
                                        final ArrayList<MagazineBookInfo> list,
                                        boolean isFinish, String deleteId, final boolean needUpdate) {
                                    // netLoaded is set on the callback thread before the post
                                    // runs. A scroll that checks it may see true before the new
                                    // items are in the list.
                                    if (list != null && list.size() > 0) {
                                        netLoaded = true;
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // needUpdate true replaces both lists. False appends
                                                    // the items and marks them isNew, so they show as
                                                    // new until clearNewFlags or a download clears the
                                                    // flag.
                                                    if (needUpdate) {
                                                        magazineList.clear();
                                                        fullList.clear();
                                                    }
                                                    for (int i = 0; i < list.size(); i++) {
                                                        MagazineBookInfo bookInfo = list.get(i);
                                                        if (!needUpdate)
                                                            bookInfo.isNew = true;
                                                        magazineList.add(bookInfo);
                                                        fullList.add(bookInfo);
                                                    }
                                                    sortList(magazineList);
                                                    sortList(fullList);
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                    }
                                    updateEmptyView();
                                }
                            });
                        // The last item's order must parse as an int here. Integer.parseInt throws
                        // on anything else, and there is no fallback like the one in sortList.
                        // Without a last item, 0 is passed.
                        if(layoutCore != null && layoutCore.getBookProperty() != null && magazineChapter != null)
                            magazineChapter.clearCache(layoutCore.getBookProperty().getBookMagazineId(), lastBookItem ==null ? 0:Integer.parseInt(lastBookItem.vid));
                    }
                });
            if (layoutCore != null && layoutCore.getBookProperty() != null && magazineChapter != null)
                {
                    magazineChapter.fetchChapList(layoutCore.getBookProperty().getBookMagazineId());
                }
        }
    }
    public boolean isShowAll(){
        return showAll;
    }
    /**
     * path must be non-null. Returns true only when the holder currently shows that path, so the
     * caller can stop scanning.
     */
    private boolean refreshItemState(String path, MagazineViewHolder viewHolder){
        if (viewHolder != null && path.equals(viewHolder.filePath))
        {
            BookCoverInfo info = DBAdapter.getInstance().initState(path);
            viewHolder.coverDrawable.progressState = info;
            viewHolder.iconView.setImageDrawable(viewHolder.coverDrawable);
            viewHolder.iconView.postInvalidate();
            return true;
        }
        return false;
    }
    /**
     * Returns the list index to scroll to, or -1 when nothing matches. A match on the saved issue
     * id, stored under the resource id key by the click handler, wins over a match on the book
     * being read. A later saved-id match overrides an earlier one. When lastReadPosition is 0 or
     * less, meaning no download tasks, the saved id is reset to 0 once it has matched.
     */
    public int getCurrReadPosition(){
        int nCurrPosition = -1;
        for(int i=0;i < magazineList.size(); i++){
            MagazineBookInfo bookInfo=magazineList.get(i);
            if(TextUtils.isEmpty(bookInfo.bid))
                continue;
            if(bookInfo.bid.equals(String.valueOf(SPHelper.getInstance().getInt(String.valueOf(this.bookSearch.getBookItem().mResourceId),0)))){
                if(lastReadPosition  <= 0)
                    SPHelper.getInstance().setInt(String.valueOf(this.bookSearch.getBookItem().mResourceId),0);
            }else if(!bookInfo.bid.equals(String.valueOf(this.bookSearch.getBookItem().mBookID)) || nCurrPosition != -1)
                continue;
            nCurrPosition = i;
        }
        return nCurrPosition;
    }

    public ArrayList<MagazineBookInfo> getMagicPeriodicalList() {
        return magazineList;
    }
    public void cancelLoad() {
        if(magazineChapter!=null){
            magazineChapter.cancel();
        }
    }
    /**
     * Pass the current showAll. Passing true leaves only issues whose file exists and collapses
     * the arrow. Passing false restores fullList and expands the arrow. It does not notify the
     * adapter, so callers must.
     */
    public void switchFilter(boolean showAll) {
        this.showAll = !showAll;
        if(!showAll){
            arrowView.expand();
            titleText.setText(APP.getString(R.string.magazine_all));
            magazineList.clear();
            magazineList.addAll(fullList);
        }else{
            arrowView.collapse();
            titleText.setText(APP.getString(R.string.magazine_download));
            magazineList.clear();
            for(MagazineBookInfo bookInfo : fullList){
                // Path rule: use the database path, else the book directory plus name plus
                // ".epub". getView resolves paths the same way, so keep both in step.
                String path=DBAdapter.getInstance().queryMagazinePath(bookInfo.bid);
                if (TextUtils.isEmpty(path))
                    path = PATH.getBookDir() + bookInfo.name + ".epub";
                if (FILE.isExist(path)){
                    magazineList.add(bookInfo);
                }
            }
        }
    }

    /**
     * New markers last only for one opening of the panel. fullList is cleared too, because
     * magazineList may hold only the downloaded subset.
     */
    public void clearNewFlags() {
        netLoaded = false;
        Iterator<MagazineBookInfo> iterator = magazineList.iterator();
        while (iterator.hasNext()) {
            MagazineBookInfo bookInfo = iterator.next();
            bookInfo.isNew = false;
        }

        Iterator<MagazineBookInfo> iterator2 = fullList.iterator();
        while (iterator2.hasNext()) {
            MagazineBookInfo bookInfo = iterator2.next();
            bookInfo.isNew = false;
        }
    }

    public void dismissView(){
        if(magazineView!=null){
            magazineView.dismiss();
        }
    }
    /**
     * Callable from any thread, since the work is posted to the main handler. It does nothing
     * until showView has bound emptyLayout and listView.
     */
    public void updateEmptyView() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (emptyLayout != null && listView != null) {
                        if (magazineList != null && magazineList.size() > 0) {
                            emptyLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }

                    }
                }
            });
    }
    public boolean isViewAttached(){
        if(magazineView != null && magazineView.getParent() != null){
            return true;
        }
        return false;
    }

    public void refreshAdapter(){
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setCore(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }
    /**
     * Every opening refetches and resets the filter to the full list. The view is rebuilt only
     * when it is not already attached.
     */
    public void showView(){
        initCallbacks();
        if(showAll == false){
            switchFilter(showAll);
        }
        // After a touch dismissal magazineView is set to null, so the next call inflates a new
        // view and rebinds every widget field.
        if (magazineView == null)
            magazineView= (MagazineView) View.inflate(activity, R.layout.magazine_list_view, null);
        if (magazineView.getParent() == null)
        {
            LinearLayout magazine_ll= (LinearLayout) magazineView.findViewById(R.id.magazine_ll);
            RelativeLayout.LayoutParams magazine_ll_params= (RelativeLayout.LayoutParams) magazine_ll.getLayoutParams();
            // Panel width is the cover width plus 60dp. With the default 96dp cover that is 156dp.
            int width = BookImageView.COVER_WIDTH == -1 ? Util.dipToPixel(activity, 96) : BookImageView.COVER_WIDTH;
            magazine_ll_params.width =width + Util.dipToPixel(activity,60);
            magazine_ll.setLayoutParams(magazine_ll_params);
            arrowView=(RotateMagazineImageView)magazineView.findViewById(R.id.rotate_right_arrow);
            titleLayout=(LinearLayout)magazineView.findViewById(R.id.magazine_title_ll);
            emptyLayout=(LinearLayout)magazineView.findViewById(R.id.magazine_list_null_ll);
            titleText=(TextView)magazineView.findViewById(R.id.magazine_title_text);
            orderText=(TextView)magazineView.findViewById(R.id.order_textview);
            titleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchFilter(showAll);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // After the switch, the full list scrolls to the reading position only if
                        // no network results have arrived. The downloaded-only list always
                        // scrolls.
                        if(showAll==true){
                            if(netLoaded == false)
                                listView.setSelection(getCurrReadPosition());
                        }else{
                            listView.setSelection(getCurrReadPosition());
                        }
                        if (listView != null) {
                            listView.startLayoutAnimation();
                        }
                    }
                });
            orderText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Device.getNetType() == -1) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Ordering needs layoutCore to hold a book property, unlike the guarded
                        // calls in initCallbacks.
                        String bookUrl = URL.appendURLParam(new StringBuilder().append(URL.URL_MAGAZINE_ORDER).append("?Act=magazineOrder").append("&bid=").append(bookSearch.getBookItem().mBookID).append("&feeUnit=10").append("&magaId=").append(layoutCore.getBookProperty().getBookMagazineId()).append("&pk=client_orderMoreIssues").toString());
                        AutoOrderFeeManager.getInstance().addFee(bookUrl, bookSearch.getBookItem().mResourceName, 1);
                        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
                                @Override
                                public void onCancel(Object obj) {
                                    String fileUrl = (String) obj;
                                    AutoOrderFeeManager.getInstance().disposeFee(fileUrl);
                                }
                            }, bookSearch.getBookItem().mResourceName);
                    }
                });
            this.listView = (ListView) magazineView.findViewById(R.id.magazine_listview);
            this.adapter = new MagazineAdapter();
            this.listView.setAdapter(adapter);
            APP.setPauseOnScrollListener(listView);
            magazineView.setOnTouchCallBackListener(new MagazineView.IOnTouchCallBackListener() {
                    @Override
                    public void OnTouchCallBack() {
                        if (magazineView == null)
                            return;
                        // Dismissing by touch detaches the view, drops the reference and clears
                        // all new markers.
                        ViewParent parent = magazineView.getParent();
                        if (parent != null) {
                            ((ViewGroup) parent).removeView(magazineView);
                            magazineView = null;
                            clearNewFlags();
                        }
                    }
                });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            activity.addContentView(magazineView, lp);
            magazineView.enter();
            // Must be set before the delayed scroll, because getCurrReadPosition reads it to
            // decide whether to reset the saved issue id.
            lastReadPosition = Ebk3DownloadManager.getInstance().countTasksByResource(bookSearch.getBookItem().mResourceId);
            // The first scroll runs 100 ms after the view is added. It is skipped once network
            // results have been received.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if(netLoaded == false)
                            listView.setSelection(getCurrReadPosition());
                    }
                }, 100);
        }
    }
    /**
     * Sorts by numeric order, highest first: orders "3", "10", "7" become 10, 7, 3. A string
     * compare would put "7" before "10". A value that fails to parse counts as 0.
     */
    public void sortList(ArrayList<MagazineBookInfo> list){
        Collections.sort(list, new Comparator<MagazineBookInfo>() {
                @Override
                public int compare(MagazineBookInfo bookInfo1, MagazineBookInfo bookInfo2) {
                    int order1 = 0;
                    int order2= 0;
                    try
                    {
                        order1 = Integer.parseInt(bookInfo1.vid);
                    }
                    catch (NumberFormatException e)
                    {
                        LOG.e(e);
                    }
                    try
                    {
                        order2 = Integer.parseInt(bookInfo2.vid);
                    }
                    catch (NumberFormatException e)
                    {
                        LOG.e(e);
                    }
                    if (order1 > order2)
                        return -1;
                    else if (order1 < order2)
                        return 1;
                    else
                        return 0;
                }
            });
    }
    /**
     * Scans only the rows currently on screen and updates the first row showing filePath. It does
     * nothing while the list is hidden.
     */
    public void refreshCoverByPath(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;  
        if (listView != null && listView.isShown()) {  
            int childCount = listView.getChildCount();  
            for (int i = 0; i < childCount; i++) {  
                View childAt = listView.getChildAt(i);  
                MagazineViewHolder viewHolder = (MagazineViewHolder) childAt.getTag();  
                if (refreshItemState(filePath, viewHolder))
                    break;  
            }  
        }  
    }
    /**
     * Per-row state recomputed on every bind. Click handlers read it from the row's tag, not from
     * the bind, so recycled rows report their current item.
     */
    public static class MagazineViewHolder
    {
        private BookCoverDrawable coverDrawable;
        private String filePath;
        private boolean downloaded;
        private boolean reading;
        private ImageViewSelector iconView;
        private TextView nameView;
        private String iconPath;
    }

    public class MagazineAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return magazineList.size();
        }

        @Override
        public Object getItem(int position) {
            return magazineList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MagazineBookInfo item = magazineList.get(position);
            MagazineViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new MagazineViewHolder();
                convertView = View.inflate(activity, R.layout.magazine_list_item, null);
                viewHolder.iconView = (ImageViewSelector) convertView.findViewById(R.id.magazine_icon);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.iconView.getLayoutParams();
                int width = BookImageView.COVER_WIDTH == -1 ? Util.dipToPixel(activity, 96) : BookImageView.COVER_WIDTH;
                int height = BookImageView.COVER_HEIGHT == -1 ? Util.dipToPixel(activity, 128) : BookImageView.COVER_HEIGHT;
                params.width = width;
                params.height = height;
                viewHolder.iconView.setLayoutParams(params);
                viewHolder.nameView=(TextView)convertView.findViewById(R.id.magazine_name);
                convertView.setTag(viewHolder);
                // The drawable is created once per row view with the first item's name. Title and
                // state are overwritten on every bind below.
                viewHolder.coverDrawable = new BookCoverDrawable(activity, item.displayName, BitmapUtil.getDefaultCover(5));
                viewHolder.coverDrawable.setBoundsAndCenter(0, 0, width, height);
            } else {
                viewHolder = (MagazineViewHolder) convertView.getTag();
            }
            // An empty name becomes "" so the replace and the drawable title never get null.
            if(TextUtils.isEmpty(item.displayName)){
                item.displayName = "";
            }
            String str=item.displayName;
            // Strips the series name from the issue name. For example, resource "Weekly" turns
            // "Weekly No. 12" into " No. 12".
            if (TextUtils.isEmpty(bookSearch.getBookItem().mResourceName) == false)
                str = str.replace(bookSearch.getBookItem().mResourceName, "");
            viewHolder.nameView.setText(str);
            viewHolder.filePath = DBAdapter.getInstance().queryMagazinePath(item.bid);
            if (TextUtils.isEmpty(viewHolder.filePath))
                viewHolder.filePath = PATH.getBookDir() + item.name + ".epub";
            viewHolder.downloaded = FILE.isExist(viewHolder.filePath);
            // A downloaded file clears the new marker permanently on the shared item.
            if (viewHolder.downloaded == true)
                item.isNew = false;
            // Clears the previous item's bitmap so a recycled row does not show the old cover
            // while the new one loads.
            viewHolder.coverDrawable.setCover(null);
            viewHolder.coverDrawable.title = item.displayName;
            viewHolder.coverDrawable.progressState = DBAdapter.getInstance().initState(viewHolder.filePath);
            viewHolder.coverDrawable.setIsDowload(viewHolder.downloaded);
            viewHolder.reading = item.bid.equals(String.valueOf(bookSearch.getBookItem().mBookID));
            viewHolder.coverDrawable.setIsReading(viewHolder.reading);
            viewHolder.coverDrawable.setNews(item.isNew);
            viewHolder.iconView.setImageDrawable(viewHolder.coverDrawable);
            viewHolder.iconView.invalidate();
            viewHolder.iconPath = FileDownloadConfig.getDownloadFullIconPath(item.pic);
            final MagazineViewHolder holderRef = viewHolder;
            VolleyLoader.getInstance().get(item.pic, viewHolder.iconPath, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (BitmapUtil.isBitmapInvalid(response.mBitmap))
                            return;
                        // Responses are matched on cache key against the holder's current
                        // iconPath. A late image for a row that has since been rebound is dropped.
                        if (response.mCacheKey.equals(holderRef.iconPath)) {
                            holderRef.coverDrawable.setCover(response.mBitmap);
                            holderRef.iconView.postInvalidate();
                        }
                    }
                });
            // Listeners are replaced on every bind, so the captured item and position belong to
            // the row's current item.
            viewHolder.iconView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        MagazineViewHolder holder = (MagazineViewHolder) ((View) v.getParent()).getTag();
                        // The issue being read cannot be removed. Only downloaded issues or ones
                        // with a download task offer the dialog.
                        if (holder.reading == true)
                            return true;
                        if (holder.downloaded == true || Ebk3DownloadManager.getInstance().hasTask(holder.filePath)) {
                            String message = String.format(APP.getString(R.string.magazine_delete_toast), item.displayName);
                            final String filePath = holder.filePath;
                            APP.showDialog_custom(APP.getString(R.string.public_remove), message, R.array.alert_btn_d, new IDefaultFooterListener() {
                                    @Override
                                    public void onEvent(int messageId, Object msg) {
                                        if (messageId == 11) {
                                            // The task is removed and the task list saved before
                                            // the file and database record are deleted.
                                            Ebk3DownloadManager.getInstance().removeTask(filePath);
                                            Ebk3DownloadManager.getInstance().saveTasks();
                                            FILE.delete(filePath);
                                            DBAdapter.getInstance().deleteBook(filePath);
                                            if(!isShowAll()){
                                                magazineList.remove(item);
                                            }
                                            if (adapter != null)
                                                adapter.notifyDataSetChanged();
                                        }
                                    }
                                }, false, null);
                        }
                        return true;
                    }
                });

            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MagazineViewHolder holder = (MagazineViewHolder) ((View) v.getParent()).getTag();
                        if (bookSearch == null || bookSearch.getBookItem() == null)
                            return;
                        // The list may have shrunk since this row was bound, for example after a
                        // filter switch.
                        if (position >= magazineList.size())
                            return;
                        magazineList.get(position).isNew = false;
                        adapter.notifyDataSetChanged();
                        //判断在线书是否正在阅读
                        if(item.bid.equals(String.valueOf(bookSearch.getBookItem().mBookID)) && !bookSearch.isZyEpubTrial()){
                            APP.showToast(APP.getString(R.string.magazine_reading_toast));
                            return;
                        }
                        // Any non-zero progress state toggles the download task instead of opening
                        // the issue.
                        if (holder.coverDrawable.progressState.status != 0) {
                            if (bookSearch != null && bookSearch.getBookItem() != null) {
                                if (Ebk3DownloadManager.getInstance().isTaskPaused(holder.filePath)) {
                                    // Resuming a paused download saves this issue id under the
                                    // resource id key. getCurrReadPosition scrolls to it. The
                                    // bookId must be a decimal int.
                                    SPHelper.getInstance().setInt(String.valueOf(bookSearch.getBookItem().mResourceId), Integer.parseInt(item.bid));
                                }
                            }
                            Ebk3DownloadManager.getInstance().toggleTaskStatus(holder.filePath);
                            refreshCoverByPath(holder.filePath);
                        } else {
                            //点击进入阅读
                            Book_Property property = layoutCore.getFileBookProperty(holder.filePath);
                            // Not downloaded, unreadable, a trial, or the current book: request
                            // the issue from the server instead of opening the local file.
                            if(!holder.downloaded || property == null || property.isZYEpubTrail() || item.bid.equals(String.valueOf(bookSearch.getBookItem().mBookID))){
                                String item1 = item.name;
                                int bookId = Integer.parseInt(item.bid);
                                String bookUrl = Ebk3DownloadManager.getInstance().getChapFeeUrl(bookId);
                                bookUrl = URL.appendURLParam(bookUrl + "&pk=MAZ");
                                String fileUrl = PATH.getBookDir() + item1 + ".epub";
                                // A full, non-trial copy already at the default path is reported
                                // and not requested again.
                                if (FILE.isExist(fileUrl) && property != null && !property.isZYEpubTrail()) {
                                    String toast = APP.getString(R.string.txt_tip_bookexits) + item.displayName;
                                    APP.showToast(toast);
                                    return;
                                }
                                if (Device.getNetType() == -1) {
                                    APP.showToast(R.string.tip_net_error);
                                    return;
                                }
                                AutoOrderFeeManager.getInstance().addFee(bookUrl, fileUrl, 4);
                                APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
                                        @Override
                                        public void onCancel(Object obj) {
                                            String fileUrl = (String) obj;
                                            AutoOrderFeeManager.getInstance().disposeFee(fileUrl);
                                        }
                                    }, fileUrl);
                            }else{
                                // Opening replaces this reader. The panel is dismissed, and after
                                // 300 ms a new browser starts on the path and this
                                // activity finishes. The isFinishing check covers the activity
                                // closing during that wait.
                                if(magazineView != null && activity != null){
                                    magazineView.dismiss();
                                    final String bookId = item.bid;
                                    final String filePath = holder.filePath;
                                    activity.getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(activity != null && !activity.isFinishing()){
                                                    Intent intent = new Intent(activity,
                                                        Activity_BookBrowser_TXT.class);
                                                    intent.putExtra("FilePath", filePath);
                                                    activity.startActivity(intent);
                                                    activity.finish();
                                                    Util.overridePendingTransition(activity, R.anim.anim_magazine_in, R.anim.anim_magazine_out);
                                                }
                                            }
                                        }, 300);
                                }
                            }
                        }
                    }
                });
            return convertView;
        }
    }
}
