/*
 * Shows a book list's comment items page by page on top of the paging base. It reads the list id,
 * name, total count and canAdd flag from the launching intent and requests pages through
 * BookListDetailApi.getReplenish2More. Each response is parsed into CommentTabs, whose comments
 * feed appendItems and updateLoadedCount.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import org.json.JSONObject;

import app.core.CommentItem;
import app.core.CommentTabs;
import app.core.DialogListAdapter;
import app.core.NetCallback;

public class ActivityDetailReplenishMore extends AbsActivityDetailLoadMore{

    private String bookListName;
    private String canAddFlag;

    @Override public void requestData(int pageIndex, NetCallback requestHandler) {
        // A new BookListDetailApi is created for each page request.
        new BookListDetailApi().getReplenish2More(bookListId,pageIndex,requestHandler);
    }

    @Override public void setLayout() {
        setContentView(R.layout.booklist_detail_books_more);
    }

    @Override public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_replenish));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, because the base onCreate builds the adapter
        // and requests the first page, and both use these fields; totalCount defaults to 0 when
        // the extra is absent.
        Intent intent = getIntent();
        totalCount = intent.getIntExtra("totalCount",0);
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAddFlag = intent.getStringExtra("canAdd");
        super.onCreate(savedInstanceState);
    }

    @Override public DialogListAdapter createAdapter() {
        // The adapter starts with null items, and appendItems supplies the list later.
        return new ReplenishListAdapter(this, null,bookListId,bookListName,canAddFlag);
    }

    /**
     * Only a msg of OK, in any case, is used. totalCount is replaced by hotCount plus newCount (3
     * hot and 17 new give 20) before updateLoadedCount compares against it. A JSON error is
     * swallowed, leaving canLoadMore false, so no further page is requested.
     */
    @Override public void onDataLoaded(Object data) {
        if (data != null) {
            String json = (String) data;
            try {
                JSONObject jsonObject = new JSONObject(json);
                String msg = jsonObject.getString("msg");
                if ("OK".equalsIgnoreCase(msg)) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    CommentTabs commentTabs = BookListDetailParser.parseCommentTabs(body);
                    int hotCount = commentTabs.hotCount;
                    int bookCount = commentTabs.newCount;
                    totalCount = hotCount + bookCount;
                    ((ReplenishListAdapter)adapter).setHotNumber(hotCount);
                    ArrayList<CommentItem> items = commentTabs.comments;
                    if (items != null) {
                        appendItems(items);
                        updateLoadedCount(items.size());
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
