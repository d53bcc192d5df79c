/*
 * Turns JSON from book list detail responses into the app's beans: the book list header, its
 * books, comments with their attached books, and reply trees. All methods are static and keep no
 * state. The single-object parsers feed the list parsers, and parseBaseComment fills the fields
 * shared by comments and reply nodes. Most list parsers return null when the input is null or any
 * element fails, rather than a partial list. Missing fields fall back to optString/optInt
 * defaults: empty string, 0, or the default given.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import app.core.BaseComment;
import app.core.BookItemBase;
import app.core.CommentBean;
import app.core.CommentItem;
import app.core.CommentTabs;
import app.core.TextBean;
import app.core.TreeNode;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListDetailParser {

    /**
     * Parses each element with parseReplyInfo. A null array, or any element that is not a JSON
     * object, makes the whole result null.
     */
    public static ArrayList<CommentBean> parseReplyInfos(JSONArray replyInfos) {
        try {
            ArrayList<CommentBean> result = null;
            if (null != replyInfos) {
                result = new ArrayList<CommentBean>();
                for (int i = 0; i < replyInfos.length(); i++) {
                    CommentBean reply = parseReplyInfo(replyInfos.getJSONObject(i));
                    result.add(reply);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for a null object. Otherwise it fills the shared comment fields and then the
     * reply count, agree count, avatar and avatar frame.
     */
    public static CommentBean parseReplyInfo(JSONObject object) {
        try {
            CommentBean result = null;
            if (null != object) {
                result = new CommentBean();
                parseBaseComment(result, object);
                result.replyCount = object.optInt("reply");
                result.avatar = object.optString("avatar");
                result.agreeCount = object.optInt("agree");
                result.avatarFrame = object.optString("avatarFrame");
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the book list header fields onto BookListData and its info. The can_add and is_public
     * strings are kept as-is, since updateBooklist sends them back unchanged. A null object throws
     * inside the try, so the result is null.
     */
    public static BookListData parseBookListData(JSONObject object) {
        try {
            BookListData result = new BookListData();
            result.info.id = object.optString("id");
            result.updateTime = object.optString("update_time");
            result.info.description = object.optString("description");
            result.commentNum = object.optInt("comment_num");
            result.info.total = object.optInt("total");
            result.userNick = object.optString("user_nick");
            result.createTime = object.optString("create_time");
            result.info.name = object.optString("name");
            result.favNum = object.optInt("fav_num");
            result.userLevel = object.optInt("user_level");
            result.info.count = object.optInt("count");
            result.likeNum = object.optInt("like");
            result.type = object.optInt("type");
            result.userName = object.optString("user_name");
            result.likable = object.optString("likable");
            result.favoriteAble = object.optString("favorite_able");
            result.avatar = object.optString("avatar");
            result.status = object.optString("status");
            result.info.canAdd = object.optString("can_add");
            result.info.isPublic = object.optString("is_public");
            JSONArray tags = object.optJSONArray("tags");
            // Empty tag strings are skipped, so ["a", "", "b"] produces no doubled separator.
            if (tags != null) {
                int length = tags.length();
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    String color = tags.getString(i);
                    if (!TextUtils.isEmpty(color)) {
                        builder.append(color + "、 ");
                    }
                }
                // The last separator is deleted whole, so ["a", "b"]
                // becomes "a、 b".
                int lastIndexOf = builder.indexOf("、 ");
                if (lastIndexOf > 0) {
                    builder.delete(builder.lastIndexOf("、 "), builder.length());
                }
                result.tags = builder.toString();
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the comment fields shared by CommentBean and TreeNode, then appends each parsed
     * addition book. A JSONException stops the loop and is logged, but books already added stay,
     * and the comment itself is still returned.
     */
    private static void parseBaseComment(BaseComment result, JSONObject object) {
        result.userName = object.optString("user_name");
        result.userNick = object.optString("user_nick");
        result.time = object.optString("time");
        result.content = object.optString("content");
        result.commentId = object.optString("id");
        JSONArray array = object.optJSONArray("addition_books");
        if (null != array) {
            int length = array.length();
            if (length > 0) {
                try {
                    for (int k = 0; k < length; k++) {
                        JSONObject obj = array.getJSONObject(k);
                        TextBean addition = parseAdditionBook(obj);
                        result.additionBooks.add(addition);
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * Reads the book name from "book_name", unlike parseAdditionBookWithLikes, which reads "name".
     * It returns null only for a null object. Otherwise it returns the bean with whatever fields
     * it read.
     */
    public static TextBean parseAdditionBook(JSONObject object) {
        if (null == object) {
            return null;
        }
        TextBean result = new TextBean();
        try {
            result.author = object.optString("author");
            result.bookId = object.optString("book_id");
            result.bookName = object.optString("book_name");
            result.nickName = object.optString("nick_name");
            result.commentId = object.optString("cmnt_id");
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * A null array returns null and an empty one returns an empty list. Any element that is not an
     * object discards everything and returns null.
     */
    public static ArrayList<BookItemBase> parseAdditionBooks(JSONArray additions) {
        ArrayList<BookItemBase> lists = new ArrayList<BookItemBase>();
        try {
            if (additions != null) {
                for (int i = 0; i < additions.length(); i++) {
                    JSONObject jsonObject = additions.getJSONObject(i);
                    TextBean additionBook = parseAdditionBookWithLikes(jsonObject);
                    lists.add(additionBook);
                }
            } else {
                lists = null;
            }
        } catch (Exception e) {
            lists = null;
        }

        return lists;
    }

    /**
     * Like parseAdditionBook, but with the name under "name" and the like count kept as a string
     * in extraInfo. The count defaults to "0" when absent.
     */
    public static TextBean parseAdditionBookWithLikes(JSONObject addition) {
        if (null == addition) {
            return null;
        }
        TextBean result = new TextBean();
        try {
            result.author = addition.optString("author");
            result.bookId = addition.optString("book_id");
            result.bookName = addition.optString("name");
            result.nickName = addition.optString("nick_name");
            result.commentId = addition.optString("cmnt_id");
            result.extraInfo = addition.optString("like_num", "0");
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Each array entry wraps a nested "comment" object plus the commented book's fields. A missing
     * "comment" leaves commentItem.comment null, because parseReplyInfo returns null for null, but
     * the item is still kept.
     */
    public static ArrayList<CommentItem> parseCommentItems(JSONArray array) {
        ArrayList<CommentItem> result = null;
        try {
            if (array != null) {
                result = new ArrayList<CommentItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject arrayObj = array.getJSONObject(i);
                    JSONObject commentObj = arrayObj.optJSONObject("comment");
                    CommentItem commentItem = new CommentItem();
                    commentItem.comment = parseReplyInfo(commentObj);
                    commentItem.author = arrayObj.optString("author");
                    commentItem.bookId = arrayObj.optString("book_id");
                    commentItem.bookName = arrayObj.optString("name");
                    commentItem.nickName = arrayObj.optString("nick_name");
                    commentItem.cmntId = arrayObj.optString("cmnt_id");
                    commentItem.likeNum = arrayObj.optInt("like_num", 0);
                    commentItem.id = arrayObj.optString("id");
                    commentItem.cover = arrayObj.optString("cover");
                    result.add(commentItem);
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Builds a flat list of reply nodes. The "parent" value becomes the node's label and the
     * "reply_all" count its depth. Nodes get no children here.
     */
    public static ArrayList<TreeNode> parseReplyItems(JSONArray replys) {
        ArrayList<TreeNode> result = null;
        try {
            if (replys != null) {
                result = new ArrayList<TreeNode>();
                for (int i = 0; i < replys.length(); i++) {
                    TreeNode node = new TreeNode();
                    JSONObject reply = replys.getJSONObject(i);
                    parseBaseComment(node, reply);
                    node.label = reply.optString("parent");
                    node.depth = reply.optInt("reply_all");
                    result.add(node);
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Three outcomes: null input returns null, an empty array returns an empty list, and a
     * non-empty array returns parsed books. A bad element at any point turns the whole result to
     * null.
     */
    public static ArrayList<BookItemBase> parseBookItems(JSONArray items) {

        ArrayList<BookItemBase> result = null;
        try {
            if (items != null && items.length() > 0) {
                result = new ArrayList<BookItemBase>();
                for (int i = 0; i < items.length(); i++) {
                    BookListBookInfo book = new BookListBookInfo();
                    JSONObject item = items.getJSONObject(i);
                    // The "description" value is stored in both commentId and nickName. The "like"
                    // count is stored in position, and the cover goes in extraInfo.
                    book.commentId = item.optString("description");
                    book.deletableFlag = item.optString("is_isbn");
                    book.bookName = item.optString("name");
                    book.author = item.optString("author");
                    book.nickName = item.optString("description", "");
                    book.extraInfo = item.optString("cover");
                    book.position = item.optInt("like", 0);
                    book.bookId = item.optString("id");
                    book.visibleFlag = item.optString("can_add_bookshelf");
                    result.add(book);
                }
            } else if (items != null && items.length() == 0) {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Builds a two-level reply tree. Each entry of the top "reply_list" becomes a child, and that
     * entry's own "reply_list" becomes its children through parseReplyItems. Separately,
     * "parent_info" becomes allChildren.
     */
    public static TreeNode parseReplyItem(JSONObject reply) {
        TreeNode result = new TreeNode();
        try {
            JSONArray replyList = reply.optJSONArray("reply_list");
            // Without "reply_list", children keeps whatever TreeNode starts with, while
            // allChildren is still set, possibly to null.
            if (replyList != null) {
                ArrayList<TreeNode> items = new ArrayList<TreeNode>();
                for (int i = 0; i < replyList.length(); i++) {
                    TreeNode item = new TreeNode();
                    JSONObject itemObj = replyList.getJSONObject(i);
                    parseBaseComment(item, itemObj);
                    item.depth = itemObj.optInt("reply_all");
                    item.label = itemObj.optString("parent");
                    JSONArray replies = itemObj.optJSONArray("reply_list");
                    item.children = parseReplyItems(replies);
                    items.add(item);
                }
                result.children = items;
            }

            JSONArray items = reply.optJSONArray("parent_info");
            result.allChildren = parseReplyItems(items);
        } catch (Exception e) {
            // A null reply or a non-object entry in "reply_list" discards the whole tree, and null
            // is returned.
            result = null;
        }
        return result;
    }

    /**
     * Nothing here is caught, so a missing "new" or "hot" object, or a list that parses to null,
     * throws to the caller.
     */
    public static CommentTabs parseCommentTabs(JSONObject tabContent) {
        JSONObject newCommentObj = tabContent.optJSONObject("new");
        int newCount = newCommentObj.optInt("count");
        ArrayList<CommentItem> newComments = parseCommentItems(newCommentObj.optJSONArray("list"));
        //热评
        JSONObject hotCommentObj = tabContent.optJSONObject("hot");
        int hotCount = hotCommentObj.optInt("count");
        ArrayList<CommentItem> hotComments = parseCommentItems(hotCommentObj.optJSONArray("list"));

        CommentTabs commentTabs = new CommentTabs();
        commentTabs.hotCount = hotCount;
        commentTabs.newCount = newCount;
        // Hot comments come first and new ones follow. Starting from an empty list, 3 hot and 5
        // new give positions 0 to 2 hot and 3 to 7 new. hotCount and newCount come from the
        // server's "count" fields, not from the list sizes.
        commentTabs.comments.addAll(hotComments);
        commentTabs.comments.addAll(hotComments.size(), newComments);
        return commentTabs;
    }

}
