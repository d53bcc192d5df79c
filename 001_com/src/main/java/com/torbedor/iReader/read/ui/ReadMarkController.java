/*
 * Drives the pull-down-to-bookmark and pull-up-to-leave gestures of the TXT reader. onScroll moves
 * the book view with damping and, as the offset crosses the trigger heights, updates the mark and
 * back panels, their hint text, the arrow rotation and the close progress. onSettle, called on
 * release, either finishes the activity, springs the view back, or animates the mark panel home
 * and hands the outcome to BookMarkAnimEndListener. The highlighter's bookmark-animating flag is
 * shared state: it is set on the first downward frame and cleared when the gesture settles. Views
 * are looked up once in the constructor, so the activity's layout must already be set.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ReadCloseAnimView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.AnimUtil;
import app.core.StringUtil;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ReadMarkController {
    // / 通过translate的值与上拉点相比较来确定什么时候是退出； 下拉点相比较来确定什么时候是添加/删除书签
    public static final float BACK_MIN_DISTANCE = Util.dipToPixel3(APP.getAppContext(), 36);
    /**
     * BACK_RANGE is the stretch over which the close animation's rate rises from 0 to 1; if the
     * two distances are 36 px and 60 px, it is 24 px.
     */
    public static final float BACK_MAX_DISTANCE = Util.dipToPixel3(APP.getAppContext(), 60);
    /**
     * Integer pixel height a pull must pass to add or remove a bookmark; onScroll also ignores
     * scrolls whose window y is below it.
     */
    public static final int MARK_TRIGGER_HEIGHT = Util.dipToPixel(APP.getAppContext(), 30);
    public static final float BACK_RANGE = BACK_MAX_DISTANCE - BACK_MIN_DISTANCE;

    /**
     * Milliseconds used for every spring-back translation in this class.
     */
    public static final int ANIM_DURATION = 150;

    private Activity_BookBrowser_TXT activity;
    private BookView bookView;
    private HighLighter highLighter;
    private LayoutCore layoutCore;
    /**
     * Book model that acts as the bookmark manager and supplies the book item used for cloud keys.
     */
    private AbstractBook bookMarkManager;

    private View backLayout;
    private View markLayout;
    private View markIcon;
    private TextView markText;

    private ImageView markRibbon;


    private Drawable ribbonDay;
    private Drawable ribbonNight;

    private TextView backText;

    private View markArrow;

    private Animation arrowExpandAnim;

    private Animation arrowCollapseAnim;

    /**
     * Receives a 0..1 rate showing how close the pull-up is to leaving the book.
     */
    private ReadCloseAnimView closeAnimView;

    private View sloganText;
    private View slogan;

    public ReadMarkController(Activity_BookBrowser_TXT activity, BookView bookView, HighLighter highLighter,
                              LayoutCore layoutCore, AbstractBook bookMark) {
        this.activity = activity;
        this.bookView = bookView;
        this.highLighter = highLighter;
        this.layoutCore = layoutCore;
        this.bookMarkManager = bookMark;
        initViews();
    }

    /**
     * If the activity is missing or finishing, every view field stays null, and later methods rely
     * on the same guard returning early.
     */
    private void initViews() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        markArrow = activity.findViewById(R.id.read_mark_arrow);
        markLayout = activity.findViewById(R.id.read_mark_ll);
        markIcon = activity.findViewById(R.id.read_mark1);
        markRibbon = (ImageView) activity.findViewById(R.id.read_mark2);

        sloganText = activity.findViewById(R.id.book_read_slogan_text);
        slogan = activity.findViewById(R.id.book_read_slogan);

        markText = (TextView) activity.findViewById(R.id.read_mark_text);

        backLayout = activity.findViewById(R.id.read_back_bookshelf_ll);
        backText = (TextView) activity.findViewById(R.id.read_back_bookshelf_text);

        closeAnimView = (ReadCloseAnimView) activity.findViewById(R.id.read_back_anim_view);


        // Both rotations pivot on the arrow's centre; fillAfter keeps the arrow at 180 or 0
        // degrees after the 200 ms run, so it keeps pointing the way the current hint shows.
        arrowExpandAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        arrowCollapseAnim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        arrowExpandAnim.setDuration(200);
        arrowExpandAnim.setFillAfter(true);
        arrowCollapseAnim.setDuration(200);
        arrowCollapseAnim.setFillAfter(true);

        ribbonDay = activity.getResources().getDrawable(R.drawable.ic_bookmark_ribbon);
        ribbonNight = activity.getResources().getDrawable(R.drawable.ic_bookmark_ribbon_night);
    }

    /**
     * Builds one key per bookmark by joining the book identifier and the mark position, then
     * passes the keys to the cloud sync manager's deleteNotesLocal with type 1. Books whose item
     * type is 3 or 4, or that have no identifier, are skipped.
     */
    void uploadBookMarks(ArrayList<BookMark> bookmarks) {
        if (activity == null || activity.isFinishing() || bookMarkManager.getBookItem().mType == 3
                || bookMarkManager.getBookItem().mType == 4) {
            return;
        }
        String bookName = CloudUtil.getBookIdentifier(bookMarkManager.getBookItem());
        if (StringUtil.isEmpty(bookName)) {
            return;
        }
        ArrayList<String> positions = new ArrayList<String>();
        // A null list gives zero keys, but deleteNotesLocal is still called with the empty list.
        int size = bookmarks == null ? 0 : bookmarks.size();
        for (int i = 0; i < size; i++) {
            positions.add(CloudUtil.concatTwo(bookName, bookmarks.get(i).mPositon));
        }
        CloudSyncManager.getInstance().deleteNotesLocal(1, bookName, positions);
    }


    /**
     * The outcome depends only on the book view's offset at release. Below -BACK_MAX_DISTANCE the
     * book is left, any other negative value springs back, and zero or more runs the bookmark
     * path.
     */
    public void onSettle(final int touchMode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }


        float translationY = bookView.getTranslationY();
        if (translationY < -BACK_MAX_DISTANCE) {
            // finish is posted to the handler, so it runs after the current touch callback
            // returns.
            activity.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    activity.finish();
                }
            });

        }

        else if (translationY < 0) {

            // The flag is cleared before the view springs back, because no bookmark is changed on
            // this path.
            if (highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }
            AnimUtil.translateY(bookView, translationY, (float) 0, ANIM_DURATION, false, null);
            AnimUtil.translateY(backLayout, backLayout.getTranslationY(), (float) 0, ANIM_DURATION, false,
                    new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {

                        }

                        public void onAnimationEnd(Animation animation) {
                            activity.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The page refresh and the 100 ms delayed hiding run only
                                    // after the back panel has returned to 0.
                                    layoutCore.onRefreshPage(false);
                                    if (activity != null && !activity.isFinishing()) {
                                        activity.mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                markRibbon.setVisibility(View.INVISIBLE);
                                                sloganText.setVisibility(View.INVISIBLE);
                                                slogan.setVisibility(View.INVISIBLE);
                                            }

                                        }, 100);
                                    }
                                }
                            });

                        }
                    });
        } else {

            // translationY >= 0　 收起加书签
            AnimUtil.translateY(bookView, translationY, (float) 0, ANIM_DURATION, false, null);
            // The offset captured before the animation is passed on, so the listener decides by
            // the release position rather than by the view's later state.
            AnimUtil.translateY(markLayout, markLayout.getTranslationY(), (float) 0, ANIM_DURATION, false,
                    new BookMarkAnimEndListener(this, translationY));
        }


    }

    /**
     * Same spring-back as the negative branch of onSettle, for callers that close the back panel
     * without a release. Offsets of zero or more are left untouched, and only the ribbon is hidden
     * afterwards.
     */
    public void hideBookMarkBar() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        float translationY = bookView.getTranslationY();
        if (translationY < 0) {

            if (highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }
            AnimUtil.translateY(bookView, translationY, (float) 0, ANIM_DURATION, false, null);
            AnimUtil.translateY(backLayout, backLayout.getTranslationY(), (float) 0, ANIM_DURATION, false,
                    new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {

                        }

                        public void onAnimationEnd(Animation animation) {
                            activity.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    layoutCore.onRefreshPage(false);
                                    if (activity != null && !activity.isFinishing()) {
                                        activity.mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                markRibbon.setVisibility(View.INVISIBLE);
                                            }

                                        }, 100);
                                    }
                                }
                            });
                        }
                    });

        }
    }

    public void onScroll(boolean isUp, int dy, float yInWin) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Pages flagged by isHtmlFeePageCur or isOnlyContainChapterPatchCur take no pull gesture.
        if (layoutCore.isHtmlFeePageCur() || layoutCore.isOnlyContainChapterPatchCur()) {
            // 在付费页面以及包含章节的页面
            return;
        }
        if (yInWin < MARK_TRIGGER_HEIGHT) {
            return;
        }
        // The offset is truncated to int, and dy/2 and dy/4 use integer division. From 10 with dy
        // 7 the view moves to 13; from 40, beyond a 30 px trigger, it moves to 41.
        int translationY = (int) bookView.getTranslationY();
        // dy >0表示向下滚动继续加大translation
        if (translationY <= MARK_TRIGGER_HEIGHT && !(translationY < -BACK_MAX_DISTANCE)) {
            // Results below 0 are clamped to 0.
            bookView.setTranslationY(translationY + dy / 2 < 0 ? 0 : translationY + dy / 2);
        } else {
            // 超出触发距离后的阻尼效果
            bookView.setTranslationY(translationY + dy / 4 < 0 ? 0 : translationY + dy / 4);
        }
        // Reread so every check below uses the offset just applied.
        translationY = (int) bookView.getTranslationY();


        boolean hasBookMark = highLighter.currPageIsHasBookMark();
        // Runs once per gesture, on the first positive frame, because the flag stays set until
        // settle or hide clears it; hasBookMark decides whether the ribbon appears at once.
        if (translationY > 0 && highLighter != null && !highLighter.getBookMarkAniming()) {
            highLighter.setBookMarkAniming(true);
            if (hasBookMark) {
                updateMarkRibbon();

            } else {
                markRibbon.setVisibility(View.INVISIBLE);
            }
            layoutCore.onRefreshPage(false);
        }


        // Each branch compares the hint text with its target, so the arrow animation and panel
        // moves run once per state change rather than on every frame.
        if (translationY > MARK_TRIGGER_HEIGHT) {
            if (!hasBookMark && !APP.getString(R.string.book_release_add_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_release_add_bookmark));
                markArrow.startAnimation(arrowExpandAnim);
                // Past the trigger, the mark panel is pinned at the trigger height instead of
                // following dy.
                markLayout.setTranslationY(MARK_TRIGGER_HEIGHT);

                updateMarkRibbon();
                markIcon.setVisibility(View.INVISIBLE);
            }
            if (hasBookMark && !APP.getString(R.string.book_release_remove_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_release_remove_bookmark));
                markArrow.startAnimation(arrowExpandAnim);
                markLayout.setTranslationY(MARK_TRIGGER_HEIGHT);

                markIcon.setVisibility(View.VISIBLE);
                markRibbon.setVisibility(View.INVISIBLE);
            }
        } else if (translationY > 0 && translationY <= MARK_TRIGGER_HEIGHT) {

            if (!hasBookMark && !APP.getString(R.string.book_pull_down_add_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_pull_down_add_bookmark));
                markArrow.startAnimation(arrowCollapseAnim);

                markRibbon.setVisibility(View.INVISIBLE);
                markIcon.setVisibility(View.VISIBLE);

                sloganText.setVisibility(View.VISIBLE);
                slogan.setVisibility(View.VISIBLE);
            }
            if (hasBookMark && !APP.getString(R.string.book_pull_down_remove_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_pull_down_remove_bookmark));
                markArrow.startAnimation(arrowCollapseAnim);
                markIcon.setVisibility(View.INVISIBLE);

                updateMarkRibbon();

                sloganText.setVisibility(View.VISIBLE);
                slogan.setVisibility(View.VISIBLE);
            }
            int tempTranslationY = (int) markLayout.getTranslationY();
            markLayout.setTranslationY(tempTranslationY + dy / 2);

        }


        // Past the leave threshold, the back panel is pinned at -BACK_MAX_DISTANCE and the close
        // animation shows full progress.
        if (translationY < -BACK_MAX_DISTANCE) {
            if (!APP.getString(R.string.book_release_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_release_back));
                closeAnimView.setRate(1);
                backLayout.setTranslationY(-BACK_MAX_DISTANCE);
            }
        } else if (translationY < 0 && translationY >= -BACK_MAX_DISTANCE) {
            if (!APP.getString(R.string.book_pull_up_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_pull_up_back));

            }
            float tempTranslationY = backLayout.getTranslationY();
            // The rate uses the panel's offset from before this frame's move. If BACK_MIN_DISTANCE
            // is 36 px and BACK_RANGE 24 px, an offset of -48 gives (48 - 36) / 24 = 0.5; offsets
            // within 36 px give 0.
            if (Math.abs(tempTranslationY) > BACK_MIN_DISTANCE) {
                closeAnimView.setRate((Math.abs(tempTranslationY) - BACK_MIN_DISTANCE) / BACK_RANGE);
            } else {
                closeAnimView.setRate(0);
            }
            backLayout.setTranslationY(tempTranslationY + dy / 2);
        }
    }

    /**
     * Picks the night or day drawable from the current general config on every call, so a mode
     * switch shows on the next pull.
     */
    private void updateMarkRibbon() {
        markRibbon.setVisibility(View.VISIBLE);
        markRibbon.setImageResource(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.drawable.ic_bookmark_ribbon_night : R.drawable.ic_bookmark_ribbon);
    }

    // 供书签动画回调访问
    Activity_BookBrowser_TXT getActivity() {
        return activity;
    }

    AbstractBook getBookMarkManager() {
        return bookMarkManager;
    }

    LayoutCore getLayoutCore() {
        return layoutCore;
    }

    HighLighter getHighLighter() {
        return highLighter;
    }

    ImageView getMarkRibbon() {
        return markRibbon;
    }

    View getSloganText() {
        return sloganText;
    }

    View getSlogan() {
        return slogan;
    }
}
