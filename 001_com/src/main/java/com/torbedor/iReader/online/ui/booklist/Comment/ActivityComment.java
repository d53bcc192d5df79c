/*
 * Lists the comments of one book list page by page, built on the load-more behaviour of
 * AbsActivityDetailLoadMore. onCreate reads the list id, name and canAdd flag from the intent.
 * requestData asks BookListDetailApi for a page, and onDataLoaded parses the JSON reply, sets
 * totalCount and appends the parsed comments. totalCount is shared by the load callback,
 * onActivityResult and decrementCommentCount. When it drops to zero or below, the list is replaced
 * by the empty text, and finish() returns the final count to the caller.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.ViewCenterDrawableTV;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CommentBean;
import app.core.DialogListAdapter;
import app.core.NetCallback;

public class ActivityComment extends AbsActivityDetailLoadMore
{
  /**
   * Adapter created in createAdapter; onActivityResult searches its comment list to apply edits
   * and deletions.
   */
  private BookListCommentAdapter commentSearch;
  /**
   * Raw intent extra; only a case-insensitive "yes" shows the replenish area.
   */
  private String canAdd;
  private ViewReplenishContainer replenishContainer;
  private String bookListName;
  private ViewCenterDrawableTV emptyTextView;

  @Override
  public void requestData(int page, NetCallback callback)
  {
    // Requests the given page of this book list's comments; the reply goes to the callback
    // supplied by the caller.
    BookListDetailApi api = new BookListDetailApi();
    api.getCommentList(this.bookListId, page, callback);
  }


  @Override
  public void setLayout()
  {
    setContentView(R.layout.booklist_comment);
    this.replenishContainer = ((ViewReplenishContainer)findViewById(R.id.replenish_container_ll));
    this.emptyTextView = ((ViewCenterDrawableTV)findViewById(R.id.comment_default_tv));
    // Calling equalsIgnoreCase on the literal means a missing canAdd extra (null) does not throw;
    // anything but "yes" hides the area.
    if ("yes".equalsIgnoreCase(this.canAdd))
      this.replenishContainer.setReplenishVisibility(View.VISIBLE);
    else
      this.replenishContainer.setReplenishVisibility(View.GONE);
  }

  @Override
  public void setupScrollLoading()
  {
    super.setupScrollLoading();
  }

  /**
   * Lowers the count for a comment removed elsewhere; going from 1 to 0 swaps the list for the
   * empty text.
   */
  public void decrementCommentCount()
  {
    this.totalCount -= 1;
    updateEmptyState();
  }

  @Override
  public void assembleToolbar()
  {
    this.mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
    this.mToolbar.setImmersive(true);
    // The audio play indicator is sized from dimension resources and opts out of theme application
    // but is tinted with the theme title colour; after it is added to the toolbar it is registered
    // with AudioPlayEntryUtils.
    this.trendsView = new PlayTrendsView(this);
    this.trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
    this.trendsView.setApplyTheme(false);
    this.trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
    this.trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
    int pad = (int)getResources().getDimension(R.dimen.play_icon_padding);
    this.trendsView.setPadding(pad, pad, pad, pad);
    this.mToolbar.addMenuView(this.trendsView);
    AudioPlayEntryUtils.addView(this.trendsView);
  }

  @Override
  public void finish() {
    Intent intent = new Intent();
    intent.putExtra("commentCount", this.totalCount);
    // The caller receives the possibly reduced comment count under "commentCount".
    setResult(RESULT_OK, intent);
    super.finish();
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result code 1 carries books to add to the replenish area, whatever the request code.
    if (resultCode == 1) {
      this.replenishContainer.addBookFromIntent(data);
    }

    switch (requestCode)
    {
      // Request 4356 returns a comment id plus either isDelete "true" or that comment's updated
      // like and reply counts.
      case 4356:
        // apply the edit or deletion of a single comment back to the list
        if (data == null)
          break;
        String commentId = data.getStringExtra("commentId");
        String isDelete = data.getStringExtra("isDelete");

        ArrayList commentList = this.commentSearch.getCommentList();
        int index = -1;
        if (commentList != null) {
          // Linear search by commentId; if no entry matches, index stays -1 and nothing changes.
          for (int j = 0; j < commentList.size(); j++) {
            if (commentId.equals(((CommentBean)commentList.get(j)).commentId)) {
              index = j;
              break;
            }
          }
        }
        if (-1 != index) {
          if ("true".equals(isDelete)) {
            // A deletion also lowers totalCount, for example from 3 to 2, so the empty state and
            // the count returned by finish() follow the list.
            this.totalCount -= 1;
            commentList.remove(index);
          } else {
            CommentBean replyBean = (CommentBean)commentList.get(index);
            // Missing extras default to 0, and that 0 overwrites the stored counts.
            int commentCount = data.getIntExtra("commentCount", 0);
            int doLike = data.getIntExtra("doLike", 0);
            replyBean.agreeCount = doLike;
            replyBean.replyCount = commentCount;
          }

          if (this.commentSearch != null) {
            this.commentSearch.notifyDataSetChanged();
          }
          updateEmptyState();
        }

        break;
      case 28672:
        // Request 28672 reports an account authorisation; only RESULT_OK counts as success.
        this.replenishContainer.onAccountAuthResult(resultCode == RESULT_OK);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void updateEmptyState() {
    // Only ever switches to the empty view; a count above zero leaves visibility as it is, so this
    // never brings the list back.
    if (this.totalCount <= 0) {
      this.listView.setVisibility(View.GONE);
      this.emptyTextView.setVisibility(View.VISIBLE);
      showLoadEnd();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    // canAdd must be set before the layout is built, since setLayout reads it; the container used
    // after super.onCreate is assigned in setLayout.
    this.bookListId = intent.getStringExtra("bookListId");
    this.bookListName = intent.getStringExtra("bookListName");
    this.canAdd = intent.getStringExtra("canAdd");

    super.onCreate(savedInstanceState);
    this.replenishContainer.setBookListInfo(this.bookListId, this.bookListName);
  }

  @Override
  public void onCustomMultiWindowChanged(boolean isMultiWindow) {
    super.onCustomMultiWindowChanged(isMultiWindow);
    // The multi-window state is passed to the container as its soft-keyboard-shown flag.
    if (this.replenishContainer != null)
      this.replenishContainer.setSoftKeyboardShown(isMultiWindow);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Hides the soft keyboard when the screen is paused; onResume clears it on return.
    if (this.replenishContainer != null)
      this.replenishContainer.hideSoftKeyboard();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    if (this.replenishContainer != null)
      this.replenishContainer.clearSoftKeyboard();
  }

  /**
   * Names of the JSON keys of a comment entry.
   */
  public  class CommentKeys
  {
    public static final String additionBooksKey = "addition_books";
    public static final String idKey = "id";
    public static final String parentKey = "parent";
    public static final String agreeKey = "agree";
    public static final String userNameKey = "user_name";
    public static final String userNickKey = "user_nick";
    public static final String titleKey = "title";
    public static final String replyAllKey = "reply_all";
    public static final String replyKey = "reply";
    public static final String contentKey = "content";
    public static final String avatarFrameKey = "avatarFrame";
    public static final String avatarKey = "avatar";
    public static final String timeKey = "time";
    public CommentKeys()
    {
    }
  }

  @Override
  public DialogListAdapter createAdapter()
  {
    // Starts with a null list and is given the list id, name and canAdd flag.
    this.commentSearch = new BookListCommentAdapter(this, null, this.bookListId, this.bookListName, this.canAdd);

    return this.commentSearch;
  }
  @Override
  public void onDataLoaded(Object result) {
    if (result == null)
      return;
    String strJson = (String)result;
    try
    {
      JSONObject json = new JSONObject(strJson);
      JSONArray list = new JSONArray();
      // getString throws when msg is absent, which the catch swallows; any msg other than a
      // case-insensitive "OK" leaves the screen unchanged.
      String msg = json.getString("msg");
      if ("OK".equalsIgnoreCase(msg)) {
        JSONObject body = json.optJSONObject("body");
        // A missing body leaves body null and makes this line throw, which the catch also
        // swallows; a missing count gives 0.
        this.totalCount = body.optInt("count");
        list = body.optJSONArray("list");
        if (list != null) {
          // An empty page shows the empty text and marks loading as finished.
          if (list.length() == 0) {
            // Visibility changes are posted to the UI thread.
            runOnUiThread(new Runnable() {
              public void run() {
                ActivityComment.this.listView.setVisibility(View.GONE);
                ActivityComment.this.emptyTextView.setVisibility(View.VISIBLE);
                ActivityComment.this.showLoadEnd();
              }
            });
          }
          else {
            runOnUiThread(new Runnable() {
              public void run() {
                ActivityComment.this.listView.setVisibility(View.VISIBLE);
                ActivityComment.this.emptyTextView.setVisibility(View.GONE);
              }
            });
            // Only a non-null parse result is appended, and its size is reported so the base class
            // can track how many items have loaded.
            ArrayList replies = BookListDetailParser.parseReplyInfos(list);
            if (replies != null) {
              ActivityComment.this.appendItems(replies);
              ActivityComment.this.updateLoadedCount(replies.size());
            }
          }
        }

      }

    }
    catch (Exception e)
    {
      // malformed responses are ignored
    }
  }
}
