/*
 * Binds BookListResult.BookListItem entries into the base cloud row and handles deleting the
 * selected ones in a batch. bindViewHolder fills the texts with search highlighting and loads the
 * cover through VolleyLoader's cache. It also wires the discount, checkbox and row clicks, whose
 * behaviour depends on selectMode. Outside select mode, clicks open a URL through UrlRouter on the
 * presenter's activity and report a click event through BEvent. onDeleteConfirmed joins the
 * selected items into comma lists for a DeleteRequest and, on result code 5, posts the presenter's
 * removal of each selected book to the application handler.
 */
package cloud.rallazo;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.read.edu.R;

import com.torbedor.iReader.ui.presenter.CloudPresenter;
import app.router.UrlRouter;
import app.support.BitmapUtils;
import cloud.model.BookListResult;
import cloud.net.DeleteRequest;

public class CloudBookAdapter extends BaseCloudAdapter<BookListResult.BookListItem> {
    /**
     * Used for opening URLs, reporting clicks and removing books after a delete. When it is null,
     * those steps are skipped.
     */
    public CloudPresenter presenter;
    /**
     * Kept so that cancelling the progress dialog can stop the running request.
     */
    public DeleteRequest deleteRequest;

    public CloudBookAdapter(Context context) {
        super(context);
    }

    /**
     * Returns at once with a network-error toast when Device.getNetType() reports -1.
     */
    @Override
    public void onDeleteConfirmed() {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // Three parallel lists are built in one pass, so the nth entry of each refers to the same
        // selected item. For example, items 0 and 2 selected with bookIds 10 and 30 give "10,30"
        // and indices "0,2".
        StringBuilder indexs = new StringBuilder();
        StringBuilder bookIds = new StringBuilder();
        StringBuilder orderIds = new StringBuilder();
        if (items != null && items.size() > 0) {
            for (int i = 0, length = items.size(); i < length; i++) {
                BookListResult.BookListItem item = items.get(i);
                if (item.mSelect) {
                    bookIds.append(String.valueOf(item.bookId));
                    bookIds.append(",");
                    orderIds.append(String.valueOf(item.orderId));
                    orderIds.append(",");
                    indexs.append(String.valueOf(i));
                    indexs.append(",");

                }
            }
            // Drops the trailing comma left by the loop. All three lists gained the same number of
            // entries, so checking bookIds is enough.
            if (bookIds.length() > 0) {
                bookIds = bookIds.deleteCharAt(bookIds.length() - 1);
                indexs = indexs.deleteCharAt(indexs.length() - 1);
                orderIds = orderIds.deleteCharAt(orderIds.length() - 1);
            }
        }
        // With nothing selected, no dialog is shown and no request is sent.
        if (bookIds.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object tag) {
                    if (deleteRequest != null) {
                        deleteRequest.cancel();
                    }
                }
            }, null);
            deleteRequest = new DeleteRequest(bookIds.toString(), orderIds.toString(), indexs.toString());
            deleteRequest.execute(new DeleteRequest.Callback() {
                @Override
                public void onResult(int retCode, String stringResult, String paramString2) {
                    // The dialog is hidden before the result code is examined, whatever the code
                    // is.
                    APP.hideProgressDialog();
                    // Code 0 shows the network-error toast and code 5 is handled as success. Any
                    // other code only closes the dialog.
                    if (retCode == 0) {
                        APP.showToast(R.string.tip_net_error);
                        return;
                    }
                    if (retCode == 5) {
                        APP.showToast(R.string.cloud_book_delete_success);
                        // The selected books are removed inside a runnable posted to the
                        // application handler, and the empty state is reported from the same
                        // runnable after the removal loop.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter != null) {
                                    for (int i = 0; i < items.size(); i++) {
                                        BookListResult.BookListItem item = items.get(i);
                                        if (item.mSelect) {
                                            presenter.removeBook(item);
                                        }
                                    }
                                }
                                if (selectionListener != null) {
                                    selectionListener.onEmptyChanged(items.size() == 0);
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    @Override
    public void bindViewHolder(CloudBookViewHolder holder, final BookListResult.BookListItem item) {
        holder.statusView.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
        holder.statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
        holder.setAuthorText(item.author, CloudPresenter.keyword);
        holder.setNameText(item.bookName, CloudPresenter.keyword);

        // The cover's cache key is a file path derived from the cover URL.
        holder.coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.coverUrl);
        // Resetting the tag to "" makes any response still in flight for a book this row showed
        // earlier fail the key check in onResponse. On a cache hit the tag stays "", for the same
        // reason.
        holder.coverView.setTag("");
        holder.coverView.clearCoverBitmap();
        Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        if (BitmapUtils.isInvalid(bmp)) {
            // Only on a cache miss is the tag set to the expected key, which a response must match
            // before its bitmap is shown.
            holder.coverView.setTag(holder.coverPath);
            VolleyLoader.getInstance().get(item.coverUrl, holder.coverPath,
                    new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley arg0) {

                        }

                        @Override
                        public void onResponse(ImageContainer container, boolean arg1) {

                            String cacheKey = (String) holder.coverView.getTag();
                            // The cover animation runs only when the bitmap is valid, its key
                            // matches the row's current tag, and setCover accepts it.
                            if (cacheKey != null && !BitmapUtils.isInvalid(container.mBitmap)
                                    && container.mCacheKey.equals(cacheKey)
                                    && holder.coverView.setCover(container.mBitmap)) {
                                holder.coverView.startCoverAnimation();
                            }
                        }
                    });
        } else {
            holder.coverView.setCover(bmp);
            holder.coverView.invalidate();
        }


        holder.statusView.setVisibility(View.GONE);
        // The discount button appears only outside select mode, and only when both its text and
        // its URL are present. Otherwise its listener is removed, so a recycled row does not keep
        // a handler for a different book.
        if (!selectMode && !TextUtils.isEmpty(item.discountText) && !TextUtils.isEmpty(item.discountUrl)) {
            holder.discountView.setVisibility(View.VISIBLE);
            holder.discountView.setText(item.discountText);
            holder.discountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((presenter != null && presenter.getView() != null)) {
                        UrlRouter.openUrl(presenter.getView().getActivity(), item.discountUrl, null);
                        ((CloudFragment) presenter.getView()).pendingOpenItem = item;
                        ArrayMap<String, String> pathMap = new ArrayMap<>();
                        //埋点
                        pathMap.put("page_type", "my_book");
                        pathMap.put("page_name", "我的书籍");
                        pathMap.put("page_key", "");
                        pathMap.put("cli_res_type", "buy");
                        pathMap.put("cli_res_name", item.bookName);
                        pathMap.put("cli_res_id", item.bookId);
                        // The position comes from the tag that getItemView set on the discount
                        // view.
                        pathMap.put("cli_res_pos", v.getTag(R.id.cloud_item_position) + "");
                        pathMap.put("block_type", "tab");
                        pathMap.put("block_name", "预定");
                        pathMap.put("block_id", "");
                        pathMap.put("block_pos", "3");
                        BEvent.clickEvent(pathMap, true, null);
                    }
                }
            });
        } else {
            holder.discountView.setOnClickListener(null);
            holder.discountView.setVisibility(View.GONE);
        }

        //region 此处为Edition View逻辑
        if (selectMode) {
            holder.timeView.setText(item.orderTime);
            holder.selectBox.setChecked(item.mSelect);
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSelect(item);
                }
            });
            holder.arrowView.setVisibility(View.INVISIBLE);
        } else {
            String title = String.format("预订时间：" + item.orderTime);
            // Screens narrower than 720 pixels show only orderTime; wider screens show the
            // prefixed title.
            String timeTitle = metrics.widthPixels < 720
                            ? item.orderTime
                            : title;
            holder.timeView.setText(timeTitle);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.selectBox.setVisibility(View.INVISIBLE);
            // Unchecking clears any check left over from a recycled row that was bound in select
            // mode.
            holder.selectBox.setChecked(false);
        }
        //endregion

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In select mode a row click toggles the selection and keeps the checkbox in step.
                // Otherwise the listener is notified, and the book URL is opened and reported when
                // a presenter view exists.
                if (selectMode) {
                    toggleSelect(item);
                    holder.selectBox.setChecked(item.mSelect);
                } else {
                    if (selectionListener != null) {
                        selectionListener.onItemClicked(v);
                    }
                    //Event
                    if ((presenter != null && presenter.getView() != null)) {
                        UrlRouter.openUrl(presenter.getView().getActivity(), item.bookUrl, null);
                        ArrayMap<String, String> pathMap = new ArrayMap<>();
                        //埋点
                        pathMap.put("page_type", "my_book");
                        pathMap.put("page_name", "我的书籍");
                        pathMap.put("page_key", "");
                        pathMap.put("cli_res_type", "bk");
                        pathMap.put("cli_res_name", item.bookName);
                        pathMap.put("cli_res_id", item.bookId);
                        pathMap.put("cli_res_pos", v.getTag(R.id.cloud_item_position) + "");
                        pathMap.put("block_type", "tab");
                        pathMap.put("block_name", "预定");
                        pathMap.put("block_id", "");
                        pathMap.put("block_pos", "3");
                        BEvent.clickEvent(pathMap, true, null);
                    }
                }
            }
        });

    }

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }
}
