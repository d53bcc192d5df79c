package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.read.edu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.english.EnglishDataManager;
import com.torbedor.iReader.ui.view.widget.MenuItemSelectView;
import com.torbedor.iReader.ui.window.WindowEnglishSentence;
import com.torbedor.iReader.ui.window.WindowEnglishWord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

import app.core.Annotation;
import app.core.ThemeSettings;

/** The reader's tools on a TXT book opened from the shelf: catalogue, bookmarks, highlights and notes, search, font size and theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderToolsTest {

    private ActivityController<Activity_BookBrowser_TXT> controller;
    private BookBrowserFragment reader;
    private LayoutCore core;
    private int fontSize;
    private String theme;

    @Before
    public void open() throws Exception {
        controller = ShelfOpenReadingTest.openFromShelf(ShelfOpenReadingTest.writeBook("tools.txt"));
        reader = controller.get().bookBrowserFragment;
        core = reader.layoutCore;
        fontSize = reader.configChanger.getRenderConfig().getFontSize();
        theme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
        assertTrue(core.isBookOpened());
    }

    @After
    public void close() {
        reader.configChanger.sizeTo(fontSize); // the saved settings as they were
        reader.configChanger.themeTo(theme);
        controller.pause().stop().destroy(); // stops read-aloud and the reader's timers
        ShadowLooper.idleMainLooper();
    }

    /**
     * A tap in the page's centre opens the reader menu (core message 90037); the first tap closes the reading guide.
     * The menu's eye icon shows the eye-protection setting, and follows a change made elsewhere when the reader comes back;
     * the brightness panel's eye-protection switch stands clear of its words.
     */
    @Test
    public void tapInTheCentreOpensTheMenu() {
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
        openMenu();
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(900000000));
        View eye = BookBrowserFragment.getReadMenuBar(reader).findViewWithTag(5);
        assertEquals("eye_protect/off", eye.getContentDescription());
        try {
            ConfigMgr.getInstance().getReadConfig().changeProtectEyes(true);
            controller.pause().resume();
            assertEquals("eye_protect/on", eye.getContentDescription());
            // the brightness panel's eye-protection row: its switch stands beside its words, not over them
            ((View) shown("亮度", View.FIND_VIEWS_WITH_TEXT).getParent()).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            View row = shown("Eye protection", View.FIND_VIEWS_WITH_TEXT);
            assertTrue(((View) row.getParent()).findViewById(R.id.switch_button).getLeft() >= row.getRight());
        } finally {
            ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
        }
    }

    /** After a configuration change (a rotation) a tap in the page's centre still opens the reader menu. */
    @Test
    public void tapOpensTheMenuAfterAConfigurationChange() {
        reader.onConfigurationChanged(new android.content.res.Configuration(reader.getResources().getConfiguration()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        openMenu();
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(900000000));
    }

    /** The update-notification switch asks the server for the change: with no server reached, it says there is no network. */
    @Test
    public void updateNotifySwitchAsksTheServer() throws Exception {
        reader.toggleUpdateNotify();
        String noNet = reader.getString(R.string.open_book_drm_no_net);
        for (int i = 0; i < 250 && org.robolectric.shadows.ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        assertEquals(noNet, t == null ? null : String.valueOf(((android.widget.TextView) ((android.view.ViewGroup) t.getView()).getChildAt(0)).getText()));
    }

    /**
     * A long press and a drag select text; the lift opens the highlight bar; a tap on the saved highlight opens it again.
     * Recoloured there, it is drawn in its new colour, also once the book is opened again.
     */
    @Test
    public void longPressSelectsAndATapOpensTheHighlight() {
        if (BookBrowserFragment.getGuideHelper(reader) != null) {
            BookBrowserFragment.getGuideHelper(reader).dismissGuide(); // the first-open reading guide takes a touch
        }
        core.onLongPress(20, 60);
        touch(MotionEvent.ACTION_MOVE, core.getSurfaceWidth() - 20, 140);
        touch(MotionEvent.ACTION_UP, core.getSurfaceWidth() - 20, 140);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(core.getHighlightContent(-1, 0).isEmpty());
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(900000003));

        BookBrowserFragment.updatePageIndex(reader, -11093194);
        BookBrowserFragment.getControl(reader).dissmiss(900000003);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(BookBrowserFragment.getControl(reader).isShowing(900000003));
        assertTrue(core.onSingleTap(core.getSurfaceWidth() / 2, 100));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(900000003));
        BookBrowserFragment.updatePageIndex(reader, -16776961); // another colour for the saved highlight
        BookHighLight stored = DBAdapter.getInstance().queryHighLightsList(reader.book.getBookItem().mID).get(0);
        assertEquals(-16776961, stored.color);
        assertTrue(underlinedInBlue(stored));
        controller.pause().stop().destroy();
        controller = ShelfOpenReadingTest.openFromShelf(new java.io.File(reader.bookPath));
        reader = controller.get().bookBrowserFragment;
        core = reader.layoutCore;
        assertTrue(underlinedInBlue(stored));
        DBAdapter.getInstance().deleteHighLightByBookId(reader.book.getBookItem().mID);
    }

    /** A bare hold on a word, with no drag, selects that word and the lift opens the highlight bar. */
    @Test
    public void holdOnAWordSelectsIt() {
        if (BookBrowserFragment.getGuideHelper(reader) != null) {
            BookBrowserFragment.getGuideHelper(reader).dismissGuide(); // the first-open reading guide takes a touch
        }
        core.onLongPress(30, 60);
        touch(MotionEvent.ACTION_UP, 30, 60);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Chapter", core.getHighlightContent(-1, 0));
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(900000003));
    }

    /** An EPUB's highlight made blue is drawn blue, also once the book is closed and opened again from the shelf. */
    @Test
    public void epubHighlightIsDrawnAfterReopening() throws Exception {
        controller.pause().stop().destroy();
        java.io.File book = ShelfOpenReadingTest.writeBook("sea.epub");
        controller = ShelfOpenReadingTest.openFromShelf(book);
        reader = controller.get().bookBrowserFragment;
        core = reader.layoutCore;
        core.onLongPress(20, 60);
        touch(MotionEvent.ACTION_MOVE, core.getSurfaceWidth() - 20, 140);
        touch(MotionEvent.ACTION_UP, core.getSurfaceWidth() - 20, 140);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BookBrowserFragment.updatePageIndex(reader, -16776961);
        BookBrowserFragment.getControl(reader).dissmiss(900000003);
        BookHighLight stored = DBAdapter.getInstance().queryHighLightsList(reader.book.getBookItem().mID).get(0);
        assertTrue(underlinedInBlue(stored));
        controller.pause().stop().destroy();
        controller = ShelfOpenReadingTest.openFromShelf(book);
        reader = controller.get().bookBrowserFragment;
        core = reader.layoutCore;
        assertTrue(underlinedInBlue(stored));
        DBAdapter.getInstance().deleteHighLightByBookId(reader.book.getBookItem().mID);
    }

    /** Whether the page as drawn now underlines the highlight's first line in blue. */
    private boolean underlinedInBlue(BookHighLight highLight) {
        Bitmap page = Bitmap.createBitmap(core.getSurfaceWidth(), core.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
        core.drawPage(new Canvas(page));
        RectF line = core.getLineRectBewteen(highLight.positionS, highLight.positionE)[0];
        for (int y = (int) line.bottom - 2; y <= line.bottom + 2; y++) {
            int colour = page.getPixel((int) line.centerX(), y);
            if (android.graphics.Color.blue(colour) > 150 && android.graphics.Color.red(colour) < 100 && android.graphics.Color.green(colour) < 100) {
                return true;
            }
        }
        return false;
    }

    /** The bar's Note opens the editor, laid out and in words; the note typed there is kept and the book keeps its path. */
    @Test
    public void noteWrittenInTheEditorIsKept() {
        String path = reader.bookPath;
        if (BookBrowserFragment.getGuideHelper(reader) != null) {
            BookBrowserFragment.getGuideHelper(reader).dismissGuide();
        }
        core.onLongPress(20, 60);
        touch(MotionEvent.ACTION_MOVE, core.getSurfaceWidth() - 20, 140);
        touch(MotionEvent.ACTION_UP, core.getSurfaceWidth() - 20, 140);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown("Note", View.FIND_VIEWS_WITH_TEXT).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View editor = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        android.widget.TextView submit = editor.findViewById(com.torbedor.read.edu.R.id.zyeditor_tv_submit_fullscreen);
        assertEquals("Submit", submit.getText().toString());
        int[] note = new int[2], bar = new int[2];
        editor.findViewById(com.torbedor.read.edu.R.id.share_edit_note).getLocationOnScreen(note);
        submit.getLocationOnScreen(bar);
        assertTrue(bar[1] > note[1]); // the submit bar below the note, not on it

        ((android.widget.EditText) editor.findViewById(com.torbedor.read.edu.R.id.share_edit_note)).setText("Mia counts boats");
        submit.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(path, reader.bookPath);
        assertEquals("Mia counts boats", reader.book.getLocalIdeas().get(0).remark);
        DBAdapter.getInstance().deleteHighLightByBookId(reader.book.getBookItem().mID);
    }

    private void tapScreen(float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        View screen = controller.get().getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void touch(int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        reader.bookView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The menu's catalogue shows the chapters (its page is not hidden with the pinned header), none dimmed as missing; a tap goes to one. */
    @Test
    public void catalogueListsTheChaptersAndGoesToOne() {
        ArrayList<ChapterItem> chapters = reader.book.getChapterList(true);
        assertEquals(3, chapters.size());
        assertEquals("第2章 开始", chapters.get(1).mName);
        openMenu();
        shown("catalogue_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, shown("第3章", View.FIND_VIEWS_WITH_TEXT).getAlpha(), 0f);
        shown("第3章", View.FIND_VIEWS_WITH_TEXT).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, core.getChapIndexCur());
        assertTrue(core.getPositionContent().startsWith("第3章"));
    }

    /** The catalogue opens on its chapter tab, whose foot offers no notes export (a TXT book downloads no chapters). */
    @Test
    public void catalogueOpensOnTheChaptersWithoutTheNotesExport() {
        openMenu();
        shown("catalogue_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(View.VISIBLE, controller.get().getWindow().getDecorView().findViewById(R.id.exportNotes).getVisibility());
    }

    /** The menu's "more" list offers search (its item's view id 0 is no window to close), which opens the search window; Back closes it. */
    @Test
    public void moreMenuOpensTheSearch() {
        openMenu();
        shown("more_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown("搜索", View.FIND_VIEWS_WITH_TEXT).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(800000000));
        // Back, as the phone delivers the key, closes the search window and leaves the reader open
        controller.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(BookBrowserFragment.getControl(reader).isShowing(800000000));
        assertFalse(controller.get().isFinishing());
    }

    /** The menu's settings item opens the settings panel and is the item lit while it shows. */
    @Test
    public void settingsItemIsLitWhileItsPanelShows() {
        openMenu();
        View settings = shown("settings_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        settings.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown("font_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(controller.get().getResources().getColor(R.color.color_common_accent),
                ((android.widget.TextView) settings.findViewById(R.id.menu_item_text)).getCurrentTextColor());
    }

    /** The settings panel's rest-reminder row marks the word of the time set: 90 minutes, or Off once switched off. */
    @Test
    public void restReminderRowShowsTheTimeSet() throws Exception {
        com.torbedor.iReader.read.Config.Config_Read config = ConfigMgr.getInstance().getReadConfig();
        boolean enabled = config.mEnableRestMind;
        int minutes = config.mRestMindTime;
        try {
            config.changeRestMindTimeTo(90);
            assertEquals("90 minutes", restRowMarked(true));
            controller.pause().resume(); // the menu is built again
            assertEquals("Off", restRowMarked(false));
        } finally {
            config.enableRestMind(enabled);
            config.changeRestMindTimeTo(minutes);
        }
    }

    /** The word marked in the settings panel's rest-reminder row with the reminder on or off. */
    private String restRowMarked(boolean on) throws Exception {
        ConfigMgr.getInstance().getReadConfig().enableRestMind(on);
        openMenu();
        shown("settings_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = BookBrowserFragment.getReadMenuBar(reader).findViewById(R.id.item_relax_tip);
        java.lang.reflect.Field words = row.getClass().getDeclaredField("content"), index = row.getClass().getDeclaredField("selectIndex");
        words.setAccessible(true);
        index.setAccessible(true);
        String marked = ((String[]) words.get(row))[index.getInt(row)];
        BookBrowserFragment.getControl(reader).dissmiss(900000000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return marked;
    }

    /** The rest-reminder row's highlight goes to a word chosen without the slide, and stays under it when the words change. */
    @Test
    public void restReminderRowHighlightFollowsAWordChosenWithoutTheSlide() {
        openMenu();
        shown("settings_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MenuItemSelectView row = BookBrowserFragment.getReadMenuBar(reader).findViewById(R.id.item_relax_tip);
        assertTrue(row.getWidth() > 0);
        row.animateToIndex(0, false);
        assertEquals(0f, row.selectRect.left, 0f);
        row.animateToIndex(3, false); // Off, the last of four words
        assertEquals(Math.ceil(row.getWidth() * 3 / 4f), row.selectRect.left, 0.5);
        row.setContent(new String[] {"1", "2", "3", "4", "5", "6"});
        assertEquals(Math.ceil(row.getWidth() * 3 / 6f), row.selectRect.left, 0.5);
    }

    /** A hit chosen in the search list shows the quick bar; a finger on its next button goes on to the next hit. */
    @Test
    public void quickBarAfterASearchHitGoesToTheNextHit() {
        openMenu();
        shown("more_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown("搜索", View.FIND_VIEWS_WITH_TEXT).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View search = BookBrowserFragment.getControl(reader).getWindow(800000000);
        ((android.widget.EditText) search.findViewById(R.id.search_edit_id)).setText("paragraph 30");
        search.findViewById(R.id.search_tv).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapOn(shown("Chapter 1 paragraph 30", View.FIND_VIEWS_WITH_TEXT));
        assertTrue(core.getPositionContent().contains("Chapter 1 paragraph 30"));
        tapOn(BookBrowserFragment.getControl(reader).getWindow(900000002).findViewById(R.id.search_next));
        assertTrue(core.getPositionContent().contains("Chapter 2 paragraph 30"));
    }

    /** A finger drawing the menu's progress bar's thumb near its end jumps far into the book. */
    @Test
    public void aFingerOnTheMenuProgressBarJumps() {
        openMenu();
        View bar = BookBrowserFragment.getReadMenuBar(reader).findViewById(R.id.read_jump_group_id).findViewById(R.id.ID__plugin_ctrl_skbProgress);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        float y = at[1] + bar.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        View screen = controller.get().getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + bar.getPaddingLeft(), y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() * 0.9f, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + bar.getWidth() * 0.9f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(core.getPositionContent(), core.getPositionContent().contains("Chapter 3"));
    }

    /** "Next chapter" under the menu's progress bar: the bar and its label then show the chapter now shown, as after a drag. */
    @Test
    public void nextChapterUnderTheBarMovesTheBarAndItsLabel() {
        openMenu();
        View menu = BookBrowserFragment.getReadMenuBar(reader);
        tapOn(menu.findViewById(R.id.read_next_Chap));
        assertEquals(1, core.getChapIndexCur());
        assertEquals("第2章 开始", ((android.widget.TextView) menu.findViewById(R.id.read_chap_Name)).getText().toString());
        assertEquals((int) (core.getPositionPercent() * 10000),
                ((com.torbedor.iReader.View.box.Line_SeekBar) menu.findViewById(R.id.read_jump_group_id)).getSeekCurrProgress());
    }

    private void tapOn(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tapScreen(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    private void openMenu() {
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, core.getSurfaceWidth() / 2, core.getSurfaceHeight() / 2);
            touch(MotionEvent.ACTION_UP, core.getSurfaceWidth() / 2, core.getSurfaceHeight() / 2);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The first view on screen with the text or description, asserted to be shown. */
    private View shown(String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        controller.get().getWindow().getDecorView().findViewsWithText(found, text, flags);
        assertTrue(text, !found.isEmpty() && found.get(0).isShown());
        return found.get(0);
    }

    /** Pulling the page down past the ribbon adds a bookmark; pulling again on that page removes it. */
    @Test
    public void pullDownTogglesABookmarkOnThePage() {
        reader.book.nextPage(core.getSurfaceWidth(), core.getSurfaceHeight());
        pullDown();
        assertEquals(0f, reader.bookView.getTranslationY(), 0f); // the page ends back in place
        ArrayList<BookMark> marks = reader.book.getBookMarkList();
        assertEquals(1, marks.size());
        assertEquals(core.getPosition(), marks.get(0).mPositon);
        assertEquals(1, BookBrowserFragment.getHighLighter(reader).getBookMarks().size());
        assertTrue(ribbonDrawn());

        pullDown();
        assertTrue(reader.book.getBookMarkList().isEmpty());
        assertTrue(BookBrowserFragment.getHighLighter(reader).getBookMarks().isEmpty());
        assertFalse(ribbonDrawn());
    }

    /** Whether the page as drawn now shows the bookmark's ribbon (its colour along the top). */
    private boolean ribbonDrawn() {
        Bitmap page = Bitmap.createBitmap(core.getSurfaceWidth(), core.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
        core.drawPage(new Canvas(page));
        for (int x = 0; x < page.getWidth(); x++) {
            if (page.getPixel(x, 2) == -13778306) {
                return true;
            }
        }
        return false;
    }

    /** The finger drags the page down past the ribbon (the gesture handler's scroll) and lifts. */
    private void pullDown() {
        if (BookBrowserFragment.getGuideHelper(reader) != null) {
            BookBrowserFragment.getGuideHelper(reader).dismissGuide();
        }
        int drag = 3 * ReadMarkController.MARK_TRIGGER_HEIGHT;
        reader.new GestureHandler().onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0),
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200 + drag, 0), 0, -drag);
        touch(MotionEvent.ACTION_UP, 100, 200 + drag);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A selection coloured from the highlight menu is stored; a note written on it is read back. */
    @Test
    public void highlightIsSavedAndItsNoteReadBack() {
        core.highlightPoint(0, 0);
        core.highlightTo(core.getSurfaceWidth(), core.getSurfaceHeight() / 3f, true);
        String selected = core.getHighlightContent(-1, 0);
        assertFalse(selected.isEmpty());
        BookBrowserFragment.updatePageIndex(reader, -11093194);

        ArrayList<BookHighLight> stored = DBAdapter.getInstance().queryHighLightsList(reader.book.getBookItem().mID);
        assertEquals(1, stored.size());
        assertEquals(selected, stored.get(0).summary);
        assertEquals(-11093194, stored.get(0).color);

        reader.book.updateIdea(stored.get(0), "a note");
        ArrayList<Annotation> ideas = reader.book.getLocalIdeas();
        assertEquals(1, ideas.size());
        assertEquals("a note", ideas.get(0).remark);

        // A line selection that ends (message 2001) is highlighted in the saved colour.
        core.highlightPoint(0, core.getSurfaceHeight() / 2f);
        core.highlightTo(core.getSurfaceWidth(), core.getSurfaceHeight() * 2 / 3f, false);
        String second = core.getHighlightContent(-1, 0);
        reader.getHandler().obtainMessage(2001, HighLighter.SelectMode.line.ordinal(), 0).sendToTarget();
        ShadowLooper.idleMainLooper();
        stored = DBAdapter.getInstance().queryHighLightsList(reader.book.getBookItem().mID);
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).summary.equals(second) || stored.get(1).summary.equals(second));
    }

    /** A row of the idea list shows the note and opens on a tap. */
    @Test
    public void ideaListRowShowsItsNote() {
        com.torbedor.iReader.idea.bean.PercentIdea idea = new com.torbedor.iReader.idea.bean.PercentIdea();
        idea.remark = "a note";
        ArrayList<app.core.IdeaItem> list = new ArrayList<>();
        list.add(idea);
        View row = reader.new IdeaListAdapter(list, false, false).getView(0, null, null);
        assertEquals("a note", ((android.widget.TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertTrue(row.findViewById(R.id.layoutRoot).hasOnClickListeners());
    }

    /** A like whose request fails puts back the count and icon shown before the tap. */
    @Test
    public void failedLikePutsBackTheCount() {
        com.torbedor.iReader.idea.bean.PercentIdea idea = new com.torbedor.iReader.idea.bean.PercentIdea();
        idea.likeNum = 12;
        android.widget.TextView count = new android.widget.TextView(controller.get());
        android.widget.ImageView up = new android.widget.ImageView(controller.get());
        count.setText("13"); // as the tap shows it
        new LikeFailRunnable(new LikeHttpListener(new LikeClickListener(reader.new IdeaListAdapter(null, false, true), up, idea, count, count, 0))).run();
        assertEquals("12", count.getText().toString());
    }

    /** Auto-scroll turns the pages by itself at the set speed until it is stopped. */
    @Test
    public void autoScrollTurnsThePages() {
        core.setConfigScrollSpeed(10);
        core.onTryStartAutoScroll();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(2, core.getPageIndexCur());
        core.onStopAutoScroll();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(2, core.getPageIndexCur());
    }

    @Test
    public void searchFindsTheTextAndGoesToIt() {
        BookBrowserFragment.getSearcher(reader).searchFromCurrentPosition("paragraph 30", true);
        ShadowLooper.idleMainLooper();
        assertTrue(BookBrowserFragment.getSearcher(reader).getSearchResultData().getSize() >= 3);
        SearchItem first = BookBrowserFragment.getSearcher(reader).getSearchResultData().getItem(0);
        assertTrue(first.mSearchSummary.contains("paragraph 30"));
        assertTrue(BookBrowserFragment.getSearcher(reader).gotoNextPage());
        assertTrue(core.getPositionContent().contains("Chapter 1 paragraph 30"));
    }

    /** Going to the previous hit after a search that found nothing stays put instead of crashing. */
    @Test
    public void previousHitAfterASearchWithNoHitsDoesNotCrash() {
        BookBrowserFragment.getSearcher(reader).searchFromCurrentPosition("no such words here", true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, BookBrowserFragment.getSearcher(reader).getSearchResultData().getSize());
        assertFalse(BookBrowserFragment.getSearcher(reader).gotoPrevPage());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fontSizeLineSpacingAndThemeRelayAndRepaintThePage() {
        int pages = core.getBookPageCount();
        String firstPage = core.getPositionContent();
        reader.configChanger.sizeTo(reader.configChanger.getRenderConfig().getFontSize() * 2);
        assertTrue(core.getBookPageCount() > pages);
        assertNotEquals(firstPage, core.getPositionContent());
        assertTrue(firstPage.startsWith(core.getPositionContent()));

        pages = core.getBookPageCount();
        reader.configChanger.lineSpaceTo(1.5f);
        assertTrue(core.getBookPageCount() > pages);

        ThemeSettings.load("theme_test").setBgColor(0xff336699);
        reader.configChanger.themeTo("theme_test");
        Bitmap page = Bitmap.createBitmap(core.getSurfaceWidth(), core.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
        core.drawPage(new Canvas(page));
        assertEquals(0xff336699, page.getPixel(1, 1));
    }

    /**
     * In an English book the words of the pupil's level are underlined and each sentence gets a mark: a tap on a word
     * opens its card and a tap on a sentence's mark opens the sentence; the speaker of each says it.
     */
    @Test
    public void englishWordAndSentenceAreSpoken() throws Exception {
        controller.pause().stop().destroy();
        app.core.StarDictAdapter.getInstance().close(); // the bundled dictionary, as after install
        TTSEnglishWordManager.getInstance().stop();
        java.io.File book = ShelfOpenReadingTest.writeBook("english.txt");
        java.nio.file.Files.write(book.toPath(), "Chapter 1 A School Day\nMia takes a book to school every day at 7.30 in the morning.\n".getBytes("GBK"));
        controller = ShelfOpenReadingTest.openFromShelf(book);
        reader = controller.get().bookBrowserFragment;
        core = reader.layoutCore;
        for (int i = 0; i < 50 && EnglishDataManager.highlightLevels.isEmpty(); i++) {
            Thread.sleep(20); // the chapter is scanned on the reader's thread pool
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        if (BookBrowserFragment.getGuideHelper(reader) != null) {
            BookBrowserFragment.getGuideHelper(reader).dismissGuide();
        }
        Bitmap page = Bitmap.createBitmap(core.getSurfaceWidth(), core.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
        core.drawPage(new Canvas(page)); // the screen shows the page before the finger taps it

        String at = core.getPageMinPosition();
        int word = core.getPositionContent().indexOf("book");
        RectF box = core.getLineRectBewteen(core.convertPosition(at, word), core.convertPosition(at, word + 4))[0];
        assertTrue(core.onSingleTap((int) box.centerX(), (int) box.centerY()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View card = ((WindowEnglishWord) BookBrowserFragment.getControl(reader).getWindow(900000003)).findViewById(com.torbedor.read.edu.R.id.dict_icon_play);
        android.widget.TextView know = ((WindowEnglishWord) BookBrowserFragment.getControl(reader).getWindow(900000003)).findViewById(com.torbedor.read.edu.R.id.btn_i_know);
        assertTrue(know.getHeight() >= know.getLineHeight()); // the card is sized to show its buttons whole
        card.performClick();
        for (int i = 0; i < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ShadowTextToSpeech engine = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("book", engine.getLastSpokenText());

        BookBrowserFragment.getControl(reader).dissmiss(900000003);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        core.drawPage(new Canvas(page));
        int sentence = core.getPositionContent().indexOf("Mia");
        box = core.getLineRectBewteen(core.convertPosition(at, sentence), core.convertPosition(at, sentence + 1))[0];
        assertTrue(core.onSingleTap((int) box.left + 3, (int) box.bottom + 3)); // the mark under the sentence's start
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((WindowEnglishSentence) BookBrowserFragment.getControl(reader).getWindow(900000003)).findViewById(com.torbedor.read.edu.R.id.dict_icon_play).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("mia takes a book to school every day at 7.30 in the morning.", engine.getLastSpokenText()); // one sentence: its decimal point ends none
    }

    /**
     * Read-aloud speaks the page through the app's own player while no TTS plugin is installed; a tap on the page while
     * it reads opens the read-aloud panel (not the menu), whose exit stops it.
     */
    @Test
    public void readAloudSpeaksThePage() throws Exception {
        String page = core.getPositionContent();
        BookBrowserFragment.getTtsController(reader).loadTtsPlugin();
        for (int i = 0; i < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ShadowTextToSpeech engine = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // the engine reports each sentence done at once: stop after the first, so the book stays on its page
        for (int i = 0; i < 50 && engine.getSpokenTextList().isEmpty(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        String first = engine.getSpokenTextList().get(0).trim();
        assertFalse(first.isEmpty());
        assertTrue(page.startsWith(first));
        if (BookBrowserFragment.getGuideHelper(reader) != null) {
            BookBrowserFragment.getGuideHelper(reader).dismissGuide();
        }
        touch(MotionEvent.ACTION_DOWN, core.getSurfaceWidth() / 2, core.getSurfaceHeight() / 2);
        touch(MotionEvent.ACTION_UP, core.getSurfaceWidth() / 2, core.getSurfaceHeight() / 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(900000004));
        View exit = BookBrowserFragment.getControl(reader).getWindow(900000004).findViewById(com.torbedor.read.edu.R.id.tts_exit);
        int[] at = new int[2];
        exit.getLocationOnScreen(at);
        // a finger on the panel beside its exit keeps the panel and the reading; one on the exit stops reading
        tapScreen(core.getSurfaceWidth() / 2, at[1] + exit.getHeight() / 2);
        assertTrue(BookBrowserFragment.getControl(reader).isShowing(900000004));
        assertTrue(BookBrowserFragment.getTtsController(reader).isTtsActive());
        tapScreen(at[0] + exit.getWidth() / 2, at[1] + exit.getHeight() / 2);
        assertFalse(BookBrowserFragment.getTtsController(reader).isTtsActive());
    }

    /** Right after the navigation bar's insets reach the open menu, the reader leaves immersive mode: the menu drops the bar's room again (the change was dropped). */
    @Test
    public void menuLeavesImmersiveModeRightAfterAnInsetsDispatch() throws Exception {
        android.view.Display display = controller.get().getWindowManager().getDefaultDisplay();
        org.robolectric.Shadows.shadowOf(display).setRealHeight(display.getHeight() + 100); // a navigation bar of 100 px
        openMenu();
        View menu = BookBrowserFragment.getControl(reader).getWindow(900000000);
        com.torbedor.iReader.read.Config.Config_Read.mSystemWindowInsetBottom = 100;
        try {
            menu.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder().build());
            BookBrowserFragment.getControl(reader).resetByMultiWindow(false);
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(0, menu.getPaddingBottom());
        } finally {
            com.torbedor.iReader.read.Config.Config_Read.mSystemWindowInsetBottom = 0;
        }
    }

    /** A reader window shown while its fragment has no view yet is not attached, and not counted as showing either. */
    @Test
    public void aWindowThatCannotBeAttachedIsNotShowing() {
        com.torbedor.iReader.ui.window.WindowControl control = new com.torbedor.iReader.ui.window.WindowControl(new BookBrowserFragment());
        control.show(900000000, new com.torbedor.iReader.ui.window.WindowBase(controller.get()));
        assertFalse(control.isShowing(900000000));
    }
}
