package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListData;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.read.edu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.IndexedValue;
import app.core.NetCallback;
import server.LoopbackServer;

/** Book lists: a pupil makes one, adds a book found by the add-book screen's search, comments on it; the list shows its books and the comment, and my book lists open or remove it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the lists' rows measure as on the phone
public class BookListOverServerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        Account.getInstance().updateUser("pupil", "1");
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void madeListGetsABookAndACommentAndShowsThem() throws Exception {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        int id = (Integer) made("Summer reading", "9001");
        new File(dir.getRoot(), "books").mkdirs();
        Files.write(new File(dir.getRoot(), "books/9002.Harbour Days.txt").toPath(), "A book.".getBytes("UTF-8"));
        ActivityBookListAddBook screen = Robolectric.buildActivity(ActivityBookListAddBook.class, new Intent(IreaderApplication.getInstance(),
                ActivityBookListAddBook.class).putExtra(ActivityBookListAddBook.EXTRA_BOOK_LIST_ID, id)).setup().get();
        File icon = new File(PATH.getCacheDir(), MD5.getMD5("http://share/icon.png")); // kept beside the pages
        icon.getParentFile().mkdirs();
        Files.write(icon.toPath(), new byte[6 << 20]);
        TextView count = screen.findViewById(R.id.common_right_content_tv); // the cloud shelf's books to choose from: none yet
        waitFor(() -> "0 books".contentEquals(count.getText()));
        ((EditText) screen.findViewById(R.id.book_list__search_book_result_view__input_view)).setText("harbour");
        screen.findViewById(R.id.book_list__search_book_result_view__search_view).performClick();
        ListView found = screen.findViewById(R.id.book_list__search_book_result_view__list);
        waitFor(() -> found.getCount() == 2); // the book and the list's footer
        assertTrue("the search page's answer leaves the share icon", icon.delete());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        screen.onBackPressed(); // the shelf is empty, so the screen opened in search: back closes it, adding the chosen book
        waitFor(screen::isFinishing);
        new BookListDetailApi().submitReply(String.valueOf(id), "Great for the holidays", "", "", answer(got));
        assertEquals(0, new JSONObject((String) await(got)).getInt("code"));

        new BookListDetailApi().getBooklistDetailFirstPage(String.valueOf(id), null, answer(got));
        JSONObject detail = new JSONObject((String) await(got)).getJSONObject("body");
        assertEquals("Summer reading", BookListDetailParser.parseBookListData(detail).info.name);
        assertEquals(2, BookListDetailParser.parseBookItems(detail.getJSONArray("books")).size());
        new BookListDetailApi().getCommentList(String.valueOf(id), 1, answer(got));
        JSONObject comments = new JSONObject((String) await(got)).getJSONObject("body");
        assertEquals("Great for the holidays",
                BookListDetailParser.parseReplyInfos(comments.getJSONArray("list")).get(0).content);

        // Me, my book lists: the list's row opens its detail; a long press offers to remove it
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        MineRely.startMyBookList(me);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the screen on top
        top.topActivity = new ComponentName(me, ActivityMyBookList.class);
        shadowOf((ActivityManager) me.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ActivityMyBookList lists = Robolectric.buildActivity(ActivityMyBookList.class, shadowOf(me).getNextStartedActivity()).setup().get();
        ListView rows = lists.findViewById(R.id.my_booklist_listview); // the lists made, the first page
        waitFor(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.booklist_name) != null);
        assertEquals("Summer reading", ((TextView) rows.getChildAt(0).findViewById(R.id.booklist_name)).getText().toString());
        assertTrue(rows.getChildAt(0).getHeight() > 0);
        View mine = rows.getChildAt(0), pic = mine.findViewById(R.id.booklist_pic), zan = mine.findViewById(R.id.booklist_zan_count);
        assertTrue(x(mine.findViewById(R.id.booklist_name)) >= x(pic) + pic.getWidth() // the row's words beside its cover, its counts on one line
                && y(mine.findViewById(R.id.booklist_sc_count)) == y(zan) && y(mine.findViewById(R.id.booklist_msg_count)) == y(zan));
        start.ProgramStart.touch(rows.getChildAt(0));
        ActivityOnline listPage = Robolectric.buildActivity(ActivityOnline.class, shadowOf(lists).getNextStartedActivity()).setup().get();
        assertTrue(listPage.getCoverFragmentManager().getTopFragment() instanceof BookListDetailFragment);
        // the list's page of its own, its title bar on top with height, the maker's name under the covers
        View page = listPage.getCoverFragmentManager().getTopFragment().getView(), bar = page.findViewById(R.id.detail_title_bar);
        waitFor(() -> page.findViewById(R.id.booklist_username_tv) != null && ((TextView) page.findViewById(R.id.booklist_username_tv)).length() > 0);
        assertTrue(page.getBackground() != null && bar.getTop() == 0 && bar.getHeight() > 0);
        assertTrue(y(page.findViewById(R.id.booklist_username_tv)) >= y(page.findViewById(R.id.head_fl)) + page.findViewById(R.id.head_fl).getHeight());
        listPage.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(255, lists.findViewById(R.id.ll_header).getBackground().getAlpha()); // back from the list's page (its bar faded out), the header keeps its colour
        View row = rows.getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS); // a finger held on the row
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ArrayList<View> asked = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(asked, lists.getString(R.string.remove_book_list), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, asked.size());

        // the Book lists channel, for a reader who did not make the list: the lists fill the space under the toolbar with
        // no no-network or loading words; a list's page has the readers' comment bar, the chosen-book bar hidden
        Account.getInstance().updateUser("reader", "1");
        top.topActivity = new ComponentName(me, ActivityBookListChannel.class);
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class).setup().get();
        ListView all = channel.findViewById(R.id.booklist_channel_listview);
        View toolbar = channel.findViewById(R.id.toolbar_layout_id);
        waitFor(() -> all.getChildCount() > 1 && all.getChildAt(0).findViewById(R.id.booklist_bottom_ll) != null);
        assertTrue(((BookListChannelLayout) channel.findViewById(R.id.channel_layout)).isListAtTop() && all.getChildAt(0).getHeight() > 0);
        assertTrue(y(all) >= y(toolbar) + toolbar.getHeight() && !channel.findViewById(R.id.booklist_channel_no_net).isShown()
                && !channel.findViewById(R.id.booklist_search_loadding).isShown());
        View cover = all.getChildAt(0).findViewById(R.id.booklist_pic), words = all.getChildAt(0).findViewById(R.id.booklist_item_textview);
        assertTrue(words.getLeft() >= ((View) cover.getParent()).getRight() && y(words) < y(cover) + cover.getHeight()); // a row's words beside its cover
        waitFor(() -> "END".contentEquals(((TextView) all.findViewById(R.id.load_more_text)).getText())); // the lists' end, asked for at the scroll to it
        all.getChildAt(0).findViewById(R.id.booklist_bottom_ll).performClick();
        View other = Robolectric.buildActivity(ActivityOnline.class, shadowOf(channel).getNextStartedActivity()).setup().get()
                .getCoverFragmentManager().getTopFragment().getView();
        waitFor(() -> other.findViewById(R.id.replenish_container_ll).isShown());
        assertTrue(other.findViewById(R.id.booklist_comment_et).isShown() && !other.findViewById(R.id.submit_bt2).isShown());
        assertEquals(channel.getString(R.string.booklist_detail_tag), ((TextView) other.findViewById(R.id.booklist_tag_tv)).getText().toString()); // no tags given
    }

    @Test
    public void channelSearchFindsListsAndBackFromOneReturnsToThem() throws Exception {
        for (String name : new String[]{"Harbour Tales", "Summer reading", "Old Harbour Songs"}) {
            assertTrue(made(name, "9001") instanceof Integer);
        }
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class).setup().get();
        channel.findViewById(R.id.booklist_channel_search_ll).performClick();
        ActivityBookListChannelSearch search = Robolectric.buildActivity(ActivityBookListChannelSearch.class,
                shadowOf(channel).getNextStartedActivity()).setup().get(); // the screen's layout holds what its code finds
        ((EditText) search.findViewById(R.id.book_list__search_book_result_view__input_view)).setText("harbour");
        search.findViewById(R.id.book_list__search_book_result_view__search_view).performClick();
        ListView found = search.findViewById(R.id.book_list__search_book_result_view__list);
        waitFor(() -> found.isShown() && found.getChildCount() > 1 && found.getChildAt(0).getHeight() > 0);
        assertEquals(2, found.getAdapter().getCount() - found.getFooterViewsCount()); // the two lists the word is in
        start.ProgramStart.touch(found.getChildAt(0));
        Intent detail = shadowOf(search).getNextStartedActivity(); // the list's detail, a page of its own
        assertEquals(ActivityOnline.class.getName(), detail.getComponent().getClassName());
        Robolectric.buildActivity(ActivityOnline.class, detail).setup().get().onBackPressed();
        assertTrue(!search.isFinishing() && found.isShown()); // back on the detail leaves the results
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void sameSearchAskedTwiceAnswersBoth() throws Exception {
        assertTrue(made("Harbour Tales", "9001") instanceof Integer);
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(2);
        for (int i = 0; i < 2; i++) { // the same page asked for again before the first answer
            BookListSearchManager.getInstance().fetchSearchResults("harbour", 0, 1, 20, new BookListSearchManager.BookListCallback() {
                public void onBookListError(String keyword, int pageIndex) {
                    got.add("failed");
                }

                public void onBookListSuccess(String keyword, int pageIndex, app.core.CacheEntry<BookListChannelItemBean[]> data) {
                    got.add(data.value.length);
                }
            });
        }
        assertEquals(1, await(got));
        assertEquals(1, await(got));
    }

    @Test
    public void tagScreenShowsTheListsUnderTheTag() throws Exception {
        for (String name : new String[]{"Sea stories", "Summer reading"}) {
            String id = String.valueOf(made(name, "9001"));
            if (name.startsWith("Sea")) server.tagBookList(id, "Sea"); // the server's editors tag it
        }
        ActivityBookListChannelMore sea = Robolectric.buildActivity(ActivityBookListChannelMore.class, new Intent(IreaderApplication.getInstance(),
                ActivityBookListChannelMore.class).putExtra("booklist_tag_str", "Sea").putExtra("booklist_type", 2)).setup().get(); // as a store page's BookListSearchFruit opens it
        ListView rows = sea.findViewById(R.id.booklist_channel_more_listview);
        waitFor(() -> rows.getChildCount() == 1 && rows.getFooterViewsCount() == 0); // the one list under the tag, all on the first page
        rows.getChildAt(0).performClick();
        assertEquals("1", shadowOf(sea).getNextStartedActivity().getStringExtra("bookListId"));
    }

    @Test
    public void makerTakesABookOutOfTheListAndItKeepsTheOther() throws Exception {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        String id = String.valueOf(made("Summer reading", "9001", "9002"));
        ListView books = openEdit(id).findViewById(R.id.listView_lv); // Edit book list: each book with its remove mark
        int rows = books.getAdapter().getCount();
        books.findViewById(R.id.book_like_number).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK on "Delete this book?"
        waitFor(() -> books.getAdapter().getCount() == rows - 1);

        new BookListDetailApi().getBooklistDetailFirstPage(id, null, answer(got)); // the list opened again
        JSONObject detail = new JSONObject((String) await(got)).getJSONObject("body");
        assertEquals(1, BookListDetailParser.parseBookItems(detail.getJSONArray("books")).size());
    }

    @Test
    public void editScreenShareTellsWhyAPrivateListIsNotShared() throws Exception {
        ActivityDetailEdit edit = openEdit(String.valueOf(made("Summer reading", "9001"))); // the server's list reads as not public
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView share = edit.findViewById(R.id.menu_booklistdetail_edit_id); // the toolbar's item
        assertEquals("Share", share.getText().toString());
        Thread.sleep(600); // past the app's quick-tap guard
        share.performClick();
        ShadowLooper.idleMainLooper();
        android.widget.Toast said = org.robolectric.shadows.ShadowToast.getLatestToast(); // the app's toast view holds its text first
        assertEquals(edit.getString(R.string.booklist_share_not_support),
                said == null ? null : String.valueOf(((TextView) ((android.view.ViewGroup) said.getView()).getChildAt(0)).getText()));
    }

    @Test
    public void likeTappedOnAListsPageCountsAndStaysWhenOpenedAgain() throws Exception {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        String id = String.valueOf(made("Summer reading", "9001"));
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the screen on top
        top.topActivity = new ComponentName(IreaderApplication.getInstance(), ActivityBookListChannel.class);
        shadowOf((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class).setup().get();
        ListView all = channel.findViewById(R.id.booklist_channel_listview);
        waitFor(() -> all.getChildCount() > 1 && all.getChildAt(0).findViewById(R.id.booklist_bottom_ll) != null);
        all.getChildAt(0).findViewById(R.id.booklist_bottom_ll).performClick(); // the list's page
        View page = Robolectric.buildActivity(ActivityOnline.class, shadowOf(channel).getNextStartedActivity()).setup().get()
                .getCoverFragmentManager().getTopFragment().getView();
        TextView likes = page.findViewById(R.id.booklist_like_num_tv);
        waitFor(() -> likes.getText().toString().endsWith(" 0"));
        likes.performClick();
        waitFor(() -> likes.getText().toString().endsWith(" 1"));

        new BookListDetailApi().getBooklistDetailFirstPage(id, null, answer(got)); // the list opened again
        BookListData again = BookListDetailParser.parseBookListData(new JSONObject((String) await(got)).getJSONObject("body"));
        assertTrue(again.likeNum == 1 && !"true".equals(again.likable));
    }

    @Test
    public void commentBarRefusesAnEmptyCommentAfterOneWasSent() throws Exception {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        String id = String.valueOf(made("Summer reading", "9001"));
        Account.getInstance().updateUser("reader", "1");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the screen on top
        top.topActivity = new ComponentName(IreaderApplication.getInstance(), ActivityBookListChannel.class);
        shadowOf((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class).setup().get();
        ListView all = channel.findViewById(R.id.booklist_channel_listview);
        waitFor(() -> all.getChildCount() > 1 && all.getChildAt(0).findViewById(R.id.booklist_bottom_ll) != null);
        all.getChildAt(0).findViewById(R.id.booklist_bottom_ll).performClick(); // the list's page
        View page = Robolectric.buildActivity(ActivityOnline.class, shadowOf(channel).getNextStartedActivity()).setup().get()
                .getCoverFragmentManager().getTopFragment().getView();
        waitFor(() -> page.findViewById(R.id.replenish_container_ll).isShown());
        EditText words = page.findViewById(R.id.booklist_comment_et);
        words.setText("Great for the holidays");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the bar's quick-tap guard
        page.findViewById(R.id.submit_bt).performClick();
        waitFor(() -> words.length() == 0); // sent: the bar empties
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.findViewById(R.id.submit_bt).performClick(); // nothing written this time
        waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null && channel.getString(R.string.booklist_detail_comment_can_not_empty).equals(String.valueOf(
                ((TextView) ((android.view.ViewGroup) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getChildAt(0)).getText())));
        new BookListDetailApi().getCommentList(id, 1, answer(got));
        assertEquals(1, new JSONObject((String) await(got)).getJSONObject("body").getJSONArray("list").length());
    }

    /** Edit book list for the list, on top, its books shown. */
    private ActivityDetailEdit openEdit(String id) throws InterruptedException {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the screen on top
        top.topActivity = new ComponentName(IreaderApplication.getInstance(), ActivityDetailEdit.class);
        shadowOf((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ActivityDetailEdit edit = Robolectric.buildActivity(ActivityDetailEdit.class, new Intent(IreaderApplication.getInstance(),
                ActivityDetailEdit.class).putExtra("bookListId", id).putExtra("bookListName", "Summer reading")).setup().get();
        waitFor(() -> edit.findViewById(R.id.listView_lv).findViewById(R.id.book_like_number) != null);
        return edit;
    }

    /** The app's own create call, as the signed-in reader: what it answers (the new list's id, or the error's words). */
    private static Object made(String name, String... books) throws InterruptedException {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        BookListSearchManager.getInstance().createBookList(1, name, "", books, new BookListSearchManager.CreateBookListCallback() {
            public void onCreateError(int code, String msg) {
                got.add(msg);
            }

            public void onCreateSuccess(IndexedValue<Integer> result) {
                got.add(result.value);
            }
        });
        return await(got);
    }

    private static NetCallback answer(final BlockingQueue<Object> got) {
        return new NetCallback() {
            public void onResult(int type, Object data) {
                if (type == 5 || type == 0) { // other events tell of progress
                    got.add(type == 5 ? data : "failed");
                }
            }
        };
    }

    private static int x(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[0];
    }

    private static int y(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Object await(BlockingQueue<Object> got) throws InterruptedException {
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return got.poll();
    }

    @Test
    public void myBookListsAfterARemovalShowsTheNewCount() throws Exception {
        String id = String.valueOf(made("Harbour tales", "9001", "9002"));
        org.robolectric.android.controller.ActivityController<ActivityMyBookList> lists = Robolectric.buildActivity(ActivityMyBookList.class).setup();
        ListView rows = lists.get().findViewById(R.id.my_booklist_listview);
        waitFor(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.booklist_count) != null);
        assertEquals("2本", ((TextView) rows.getChildAt(0).findViewById(R.id.booklist_count)).getText().toString());
        lists.pause().stop();
        ActivityDetailEdit edit = openEdit(id); // Edit book list: one book taken out
        ListView books = edit.findViewById(R.id.listView_lv);
        int left = books.getAdapter().getCount() - 1;
        books.findViewById(R.id.book_like_number).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> books.getAdapter().getCount() == left);
        edit.finish();
        lists.restart().resume(); // back on My book lists
        waitFor(() -> "1本".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.booklist_count)).getText()));
    }

    @Test
    public void myBookListsReplyWithoutListsShowsNone() {
        // a reader with no lists: the reply's body carries no book_lists
        app.core.CacheEntry<BookListChannelItemBean[]> got = new com.torbedor.iReader.online.query.BookListQuery()
                .parseBookListResult("{\"code\":0,\"msg\":\"OK\",\"body\":{\"total\":0}}", "");
        assertEquals(0, got.code);
        assertEquals(0, got.value.length);
    }

    @Test
    public void listSwitchedPublicOnTheEditScreenSharesWhenOpenedAgain() throws Exception {
        String id = String.valueOf(made("Summer reading", "9001"));
        ActivityDetailEdit edit = openEdit(id);
        edit.findViewById(R.id.booklist_switch_iv).performClick(); // the switch offers Private / Public
        ShadowLooper.idleMainLooper();
        shadowOf(IreaderApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.switch_open_tv).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null && edit.getString(R.string.booklist_detail_name_all_see).equals(String.valueOf(
                ((TextView) ((android.view.ViewGroup) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getChildAt(0)).getText())));
        edit.finish();
        ActivityDetailEdit again = openEdit(id); // the list opened again
        Thread.sleep(600); // past the app's quick-tap guard
        again.findViewById(R.id.menu_booklistdetail_edit_id).performClick(); // Share
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.torbedor.iReader.Platform.Share.ShareGridDialog); // the share sheet
    }
}
