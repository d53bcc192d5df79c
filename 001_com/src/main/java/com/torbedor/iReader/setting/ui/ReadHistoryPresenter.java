package com.torbedor.iReader.setting.ui;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.setting.model.ReadHistoryItem;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the books read on this device, newest first, and adds the selected ones to the content
 * blacklist.
 */
public class ReadHistoryPresenter extends BasePresenter<ActivityReadHistory> {

    public ReadHistoryPresenter(ActivityReadHistory view) {
        super(view);
    }

    public void loadData() {
        if (!isViewAttached()) return;
        getView().showLoading();
        FifoThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final List<ReadHistoryItem> list = new ArrayList<ReadHistoryItem>();
                ArrayList<BookItem> books = DBAdapter.getInstance().queryBooksWithReadLastTime();
                if (books != null) {
                    for (BookItem book : books) {
                        list.add(new ReadHistoryItem(book));
                    }
                }
                final ActivityReadHistory view = getView();
                if (view == null) return;
                view.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        if (list.isEmpty()) {
                            getView().showNoData();
                        } else {
                            getView().updateListData(list);
                            getView().showListData();
                        }
                    }
                });
            }
        });
    }

    /** Posts the ids of the selected items; the items travel with their isSelect flag. */
    public void submitBlackList(List<ReadHistoryItem> dataList) {
        if (!isViewAttached()) return;
        ArrayList<String> bookIds = new ArrayList<String>();
        for (ReadHistoryItem item : dataList) {
            if (item != null && item.isSelect && !TextUtils.isEmpty(item.getBookId())) {
                bookIds.add(item.getBookId());
            }
        }
        if (bookIds.isEmpty()) return;
        getView().showAddProgress();
        String url = URL.appendURLParam(URL.URL_BASE_PHP + "/k12cloud/out/bookblack/add");
        ArrayMap<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put("bookIds", TextUtils.join(",", bookIds));
        Map<String, String> headMap = new HashMap<>();
        headMap.put("ku", K12Rely.getKUser());
        AccountLoginBase.signParamsWithHash(headMap);
        String mTempUrl = URL.appendURLParam(url + "&" + Util.getUrledParamStr(headMap, "ku"));
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... obj) {
                if (event != 5 && event != 0) return;
                boolean success = false;
                if (event == 5 && msg instanceof String && !TextUtils.isEmpty((String) msg)) {
                    try {
                        success = new JSONObject((String) msg).optInt("code", -1) == 0;
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                onSubmitResult(success);
            }
        };
        try {
            PluginRely.postUrlString(false, mTempUrl, listener, null, Util.getUrledParamStr(paramsMap));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            onSubmitResult(false);
        }
    }

    private void onSubmitResult(final boolean success) {
        final ActivityReadHistory view = getView();
        if (view == null) return;
        view.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) return;
                getView().dismissAddProgress();
                if (success) {
                    getView().onAddSuccess();
                } else {
                    getView().showAddFailed();
                }
            }
        });
    }
}
