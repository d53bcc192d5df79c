/*
 * Shows a floating pendant on the reading page. The constructor adds a full-screen TrashView to
 * the given root layout, and a FloatView is placed inside it, plus a FloatingActionMenu when there
 * are several items. setData replaces the list only when its ids differ; refresh then picks the
 * empty, single or multi mode, prefetches images and rebuilds the float view. Dragging the float
 * view onto the trash icon and releasing hides it, and onStateEnd dismisses the pendant. With
 * several items a click runs a sequence through shared state: expandMenu locks the float view, the
 * position animation's end opens the menu, and closing it removes the menu and restores the float
 * view, guarded by menuOpen, menuMode and pendingAction.
 */
package com.torbedor.iReader.operate.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.core.ReadingPendantInfo;

/**
 * @Description: 阅读页浮标控件
 */
public class ReadingPendantController implements TrashView.TrashListener, View.OnClickListener {

    /**
     * Fraction of the menu size used as a negative horizontal margin, so the float view sits
     * partly past the screen edge; at density 2 the 60dp size is 120 px, giving a margin of -(120
     * * 0.4) = -48 px.
     */
    public static final float MARGIN_RATIO = 0.4f;

    /**
     * Display modes chosen by refresh from the list size: none, one item, or more than one.
     */
    private static final int SHOW_EMPTY = 1;
    private static final int SHOW_SINGLE = 2;
    private static final int SHOW_MULTI = 3;
    /**
     * Sizes in dp, converted to pixels with dpToPx wherever they are used.
     */
    private final static int FLOAT_SIZE_DP = 60;
    private final static int MENU_SIZE_DP = 60;
    private final static int GAP_DP = 5;

    public interface DismissListener {
        void onDismiss(List<ReadingPendantInfo> data);
    }

    public static final String TAG = "readingPendant";
    /**
     * Marks the placeholder item that getDefaultFloatViewData builds for multi mode; showFloatView
     * gives it only the gift box image.
     */
    private static final long DEFAULT_ID = -1001L;
    /**
     * Side values for the float view; menuMode also reuses these three constants as its own phase
     * marker.
     */
    private static final int POSITION_LEFT = 0;
    private static final int POSITION_RIGHT = 1;
    private static final int POSITION_AUTO = 2;
    private Context context;
    private FloatView floatView;
    private FloatingActionMenu menu;
    private DismissListener dismissListener;
    private int showType = SHOW_EMPTY;
    private List<ReadingPendantInfo> data;
    private ReadingPendantInfo currentData;
    private View.OnClickListener clickListener;
    private TrashView trashView;
    private Rect trashRect;
    private Rect floatRect;
    private int menuMode = POSITION_LEFT;
    /**
     * True from expandMenu until hideMenu or removeMenu; touch handling, animation end and the
     * menu toggle all branch on it.
     */
    private boolean menuOpen;
    /**
     * One-shot flag read by getFloatViewParams, which centers the view and clears the flag.
     */
    private boolean ignoreSavedPosition;
    /**
     * Set on ACTION_DOWN and cleared on up or cancel; while false, any event but a down is ignored
     * by touchListener.
     */
    private boolean dragging;
    private static final int STATE_IDLE = 100;
    private static final int STATE_RESETTING = 101;
    private static final int STATE_CLOSING = 102;
    /**
     * Any value but STATE_IDLE makes expandMenu return early, so the menu cannot be reopened while
     * the float view is still animating back.
     */
    private int pendingAction = STATE_IDLE;
    private static final int ANIM_MODE_LEFT = 1;
    private static final int ANIM_MODE_RIGHT = 2;
    /**
     * Side and top of the float view saved by removeFloatView, so a rebuilt view reappears in the
     * same spot.
     */
    private PendantPosition position = new PendantPosition();

    /**
     * Returns false for every event, so the float view's own touch handling still runs after this
     * listener.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the menu is open, every event is turned into a cancel; a drag in progress then
            // ends through the up/cancel branch below.
            if (menuOpen) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }

            int ac = event.getAction();
            if (ac != MotionEvent.ACTION_DOWN && !dragging) {
                return false;
            }

            // state 1: the float view is over the trash icon
            int prev = floatView.getState();
            if (ac == MotionEvent.ACTION_DOWN) {
                dragging = true;
            } else if (ac == MotionEvent.ACTION_MOVE) {
                // The float view state and the trash animation change only on the move where the
                // float view enters or leaves the icon, so the haptic feedback fires once per
                // entry.
                boolean cur = isOverTrash();
                boolean in = (prev == 1);
                if (cur) {
                    floatView.setStateActive();
                }
                if (cur && !in) {
                    floatView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    trashView.playAnimation(true);
                } else if (!cur && in) {
                    floatView.setStateIdle();
                    trashView.playAnimation(false);
                }
            } else if (ac == MotionEvent.ACTION_UP || ac == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                // Releasing over the trash only hides the float view. The pendant is dismissed
                // later, in onStateEnd, if the float view then reports state 2.
                if (prev == 1) {
                    floatView.hide();
                    trashView.playAnimation(false);
                }
            }
            // Every tracked event is also forwarded to the TrashView.
            trashView.handleTouchEvent(event);
            return false;
        }
    };

    /**
     * Fills the two reused rectangles on each call and tests them for overlap, so no new Rect is
     * made per move event.
     */
    private boolean isOverTrash() {
        trashView.calculateIconBounds(trashRect);
        floatView.fillScreenRect(floatRect);
        return Rect.intersects(trashRect, floatRect);
    }

    /**
     * A null or empty list gives SHOW_EMPTY, and showCurrentPendant then only removes the views;
     * two items give SHOW_MULTI.
     */
    private void refresh() {
        if (data == null || data.isEmpty()) {
            setShowType(SHOW_EMPTY);
        } else if (data.size() == 1) {
            setShowType(SHOW_SINGLE);
        } else if (data.size() > 1) {
            setShowType(SHOW_MULTI);
        }
        prefetchImages();
        showCurrentPendant();
    }

    /**
     * Called from positionListener with the float view's coordinates; the menu stays unclickable
     * until its toggle listener reports it open.
     */
    private void openMenu(int px, int py) {
        menuMode = POSITION_AUTO;
        createMenu(px, py);
        if (menu != null) {
            menu.setClickable(false);
            menu.open();
        }
    }

    /**
     * Uses the cache-directory-plus-hashCode key that showFloatView also uses, so the later icon
     * load can come from this fetch. Each item needs non-null imageIcon and imagePic, because
     * hashCode is called on both.
     */
    private void prefetchImages() {
        if (data == null || data.size() <= 0) {
            return;
        }
        for (ReadingPendantInfo i : data) {
            String url = i.imageIcon;
            String picUrl = i.imagePic;
            VolleyLoader.getInstance().get(url, PATH.getCacheDir() + url.hashCode(), null);
            VolleyLoader.getInstance().get(picUrl, PATH.getCacheDir() + picUrl.hashCode(), null);
        }
    }

    /**
     * The views are cleared first, so only one float view is ever attached. In single mode one
     * show event is logged here. In multi mode the events are logged per item when the menu opens.
     */
    private void showCurrentPendant() {
        clearViews();
        if (getShowType() == SHOW_SINGLE) {
            currentData = data.get(0);
            showFloatView(currentData, APP.isInMultiWindowMode);

            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_key", currentData.bookId);
            map.put("cli_res_type", "icon");
            map.put("cli_res_id", String.valueOf(currentData.id));
            map.put("cli_res_name", currentData.name);
            BEvent.showEvent(map, true, null);

        } else if (getShowType() == SHOW_MULTI) {
            currentData = getDefaultFloatViewData();
            showFloatView(currentData, APP.isInMultiWindowMode);
        }
    }

    /**
     * Saves the float view's side and top before detaching it; POSITION_AUTO is replaced by the
     * previous side, so the rebuilt view lands on a real edge.
     */
    private void removeFloatView() {
        if (floatView != null) {
            position.side = floatView.getViewPosition();
            if (position.side == POSITION_AUTO) {
                position.side = floatView.getViewPrePosition();
            }
            position.topY = (int) floatView.getY();

            trashView.removeView(floatView);
            floatView.setOnTouchListener(null);
            floatView.setOnClickListener(null);
            floatView.setOnPositionAnimationListener(null);
            floatView = null;
        }
    }

    /**
     * Detaches the menu and clears menuOpen, so the touch and animation callbacks treat the menu
     * as closed.
     */
    private void removeMenu() {
        if (menu != null) {
            menu.setOnItemClickListener(null);
            menu.setOnMenuToggleListener(null);
            trashView.removeView(menu);
            menuOpen = false;
            menu = null;
        }
    }

    private void setIgnoreSavedPosition(boolean b) {
        this.ignoreSavedPosition = b;
    }

    /**
     * Sets menuMode to POSITION_RIGHT, marking the menu as still opening, and sends the float view
     * to the edge. The menu itself is opened in positionListener.onAnimationEnd2, because menuOpen
     * is already set.
     */
    private void lockFloatView() {
        if (floatView != null) {
            menuMode = POSITION_RIGHT;
            floatView.setDraggableAndClickable(false);
            floatView.hideToEdge();
        }
    }

    /**
     * Placeholder shown in multi mode; apart from the id, every field keeps its default value.
     */
    private ReadingPendantInfo getDefaultFloatViewData() {
        ReadingPendantInfo data = new ReadingPendantInfo();
        data.id = DEFAULT_ID;
        return data;
    }

    /**
     * The width uses the menu size and the height the float size. The saved top is used only if it
     * keeps the whole view inside the TrashView and no reset was asked for; otherwise the view is
     * centered vertically. The default topY of -100 fails this test, so the first view is always
     * centered.
     */
    private RelativeLayout.LayoutParams getFloatViewParams() {
        int sizePx = dpToPx(context, FLOAT_SIZE_DP);
        int menuSizePx = dpToPx(context, MENU_SIZE_DP);

        int marginHorizonal = (int) -(menuSizePx * MARGIN_RATIO);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menuSizePx, sizePx);
        if (position.side == POSITION_LEFT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = marginHorizonal;

        } else if (position.side == POSITION_RIGHT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = marginHorizonal;
        }

        if (position.topY >= 0 && position.topY <= trashView.getHeight() - sizePx && !ignoreSavedPosition) {
            params.topMargin = position.topY;

        } else {
            ignoreSavedPosition = false;
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        return params;
    }

    private int getShowType() {
        return showType;
    }

    private void setShowType(int showType) {
        this.showType = showType;
    }

    /**
     * Does nothing without a float view. Only type 1 calls the listener, and the next float view
     * will be centered.
     */
    private void notifyDismiss(int type) {
        if (!hasFloatView()) {
            return;
        }

        clearViews();
        setIgnoreSavedPosition(true);

        if (type == 1) {
            if (dismissListener != null) {
                dismissListener.onDismiss(getData());
            }
        }
    }

    /**
     * The default topY of -100 is outside the valid range, so the first placement is centered on
     * the right edge.
     */
    public class PendantPosition {
        public int side = POSITION_RIGHT;
        public int topY = -100;
    }

    /**
     * 根据手机分辨率将dp转成px
     */
    private int dpToPx(Context context, int dp) {
        // Without a context the dp value is returned unchanged as pixels.
        if (context == null) {
            return dp;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel; for example, 60dp at density 2.75 gives 165.5,
        // which truncates to 165.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Sorts by descending id. It never returns 0, so equal ids compare as 1.
     */
    public class IdDescComparator implements Comparator<ReadingPendantInfo> {

        @Override
        public int compare(ReadingPendantInfo object1, ReadingPendantInfo object2) {
            if (object1.id > object2.id) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * 检测list1和list2的所有元素id是否一模一样（仅内容一样，顺序可以不同）
     */
    private boolean isSameData(List<ReadingPendantInfo> list1, List<ReadingPendantInfo> list2) {
        // Two null lists count as equal; a null and a non-null list do not.
        if (list1 == null && list2 == null) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }

        // Lists of different sizes are unequal without sorting, so they are left in their order.
        if (list1.size() != list2.size()) {
            return false;
        }

        // Both lists are sorted in place by descending id, so the caller's list and the stored
        // list are reordered. Ids are then compared as comma-terminated strings, e.g. ids 12 and 3
        // give "12,3,".
        Collections.sort(list1, new IdDescComparator());
        Collections.sort(list2, new IdDescComparator());

        StringBuilder s1 = new StringBuilder();
        StringBuilder s2 = new StringBuilder();
        for (ReadingPendantInfo i : list1) {
            s1.append(i.id).append(',');
        }
        for (ReadingPendantInfo i : list2) {
            s2.append(i.id).append(',');
        }
        return s1.toString().equals(s2.toString());
    }

    /**
     * The TrashView fills the root layout, and the float view and menu are later added inside it.
     * Both rectangles are made once here and reused by isOverTrash.
     */
    public ReadingPendantController(Context context, @NonNull ViewGroup rootLayout) {
        this.context = context;

        trashView = new TrashView(context);
        trashView.setListener(this);
        trashView.setScaleIconResource(R.drawable.dustbin);
        rootLayout.addView(trashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        trashRect = new Rect();
        floatRect = new Rect();
    }

    @Override
    public void onStateStart(int trashIconWidth) {

    }

    /**
     * Dismissal happens only when the float view reports state 2 here, after the release over the
     * trash has hidden it.
     */
    @Override
    public void onStateEnd(int trashIconWidth) {
        if (floatView == null) {
            return;
        }

        int state = floatView.getState();
        if (state == 2) {
            dismissPendant();
        }
    }

    @Override
    public void onClick(View v) {
        // A single item forwards the float view itself, whose tag holds the ReadingPendantInfo. Several
        // items toggle the menu instead.
        if (getShowType() == SHOW_SINGLE) {
            if (clickListener != null) {
                clickListener.onClick(floatView);
            }

        } else if (getShowType() == SHOW_MULTI) {
            if (menuOpen) {
                hideMenu();
            } else {
                expandMenu();
            }
        }
    }

    private void startExitAnimation() {
        if (floatView != null) {
            // A non-idle pendingAction blocks expandMenu until positionListener.onAnimationEnd2
            // sets it back to idle.
            pendingAction = STATE_RESETTING;
            floatView.restorePosition();
        }
    }

    /**
     * The listener receives the current list; the controller keeps data and currentData, and only
     * the views are removed.
     */
    public void dismissPendant() {
        notifyDismiss(1);
    }

    /**
     * The multi-window flag comes from APP, not from newConfig.
     */
    public void onConfigChanged(Configuration newConfig) {
        refreshMultiWindow(APP.isInMultiWindowMode);
        LOG.I(TAG, "newConfig:" + newConfig.toString());
    }

    public void onMultiWindowChanged(boolean isInMultiWindowMode) {
        refreshMultiWindow(isInMultiWindowMode);
    }

    /**
     * The argument is only logged; the rebuilt view is shown or hidden by APP.isInMultiWindowMode.
     * The same currentData is rebuilt, centered vertically.
     */
    public void refreshMultiWindow(boolean isInMultiWindowMode) {
        LOG.I(TAG, "isInMultiWindow:" + isInMultiWindowMode);
        if (hasFloatView()) {
            clearViews();
            setIgnoreSavedPosition(true);
            showFloatView(currentData, APP.isInMultiWindowMode);
        }
    }

    /**
     * The view's tag holds the item, which the click listener later reads. The gift box bitmap is
     * shown first and, for a real item, replaced when its icon loads.
     */
    private void showFloatView(ReadingPendantInfo data, boolean inMultiWindowMode) {
        floatView = new FloatView(context);
        floatView.setId(R.id.readingpendant_floatview);
        floatView.setTag(data);
        Bitmap def = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.readingpendant_giftbox);

        if (data.id == DEFAULT_ID) {
            floatView.setImageBitmap(def);

        } else {
            floatView.setImageBitmap(def);

            String url = data.imageIcon;
            String _cacheKey = PATH.getCacheDir() + url.hashCode();
            // The cache key is stored in a separate tag, so a response can be matched with the
            // view that asked for it.
            floatView.setTag(R.id.bitmap_str_key, _cacheKey);
            VolleyLoader.getInstance().get(url, _cacheKey,
                    new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            LOG.i(error.toString());
                        }

                        @Override
                        public void onResponse(ImageContainer container, boolean isImmediate) {
                            // The bitmap is applied only if a float view exists, the bitmap is
                            // valid, and the key still matches; a late response meant for a
                            // removed or rebuilt view is dropped.
                            if (floatView != null && !BitmapUtil.isBitmapInvalid(container.mBitmap) && container.mCacheKey.equals(floatView.getTag(R.id.bitmap_str_key))) {
                                floatView.setImageBitmap(container.mBitmap);
                            }
                        }
                    });
        }

        floatView.setOnTouchListener(touchListener);
        floatView.setOnClickListener(this);
        floatView.setOnPositionAnimationListener(positionListener);

        RelativeLayout.LayoutParams params = getFloatViewParams();
        // The saved side is passed in before the view is added.
        floatView.setViewPosition(position.side);
        trashView.addView(floatView, params);

        // In multi-window mode the view is created and scheduled but left GONE.
        floatView.scheduleHide();
        if (inMultiWindowMode) {
            hideFloat();
        } else {
            showFloat();
        }
    }

    private void clearViews() {
        removeFloatView();
        removeMenu();
    }

    public List<ReadingPendantInfo> getData() {
        return data;
    }

    private void collapseMenu() {
        if (menu != null) {
            menu.close();
        }
    }

    /**
     * Runs when a float view position animation ends. With menuOpen set, the expand sequence goes
     * on and the menu opens. Otherwise a restore has finished: dragging comes back, pendingAction
     * returns to idle, and menuMode to POSITION_LEFT.
     */
    private FloatView.PositionAnimationListener positionListener = new FloatView.PositionAnimationListener() {

        @Override
        public void onAnimationEnd2(int modeForTopRefresh) {
            if (menuOpen) {
                openMenu((int) floatView.getX(), (int) floatView.getY());

            } else {
                floatView.setDraggableAndClickable(true);
                pendingAction = STATE_IDLE;
                menuMode = POSITION_LEFT;
            }
        }

        @Override
        public void onAnimationStart2(int modeForTopRefresh) {
        }

        @Override
        public void onAnimationCancel2(int modeForTopRefresh) {
        }
    };

    /**
     * The animation mode and the list follow the float view's previous side. The left side shares
     * the controller's list, and the right side gets its own ArrayList with the same items.
     */
    private void createMenu(int px, int py) {
        menu = new FloatingActionMenu(context);
        trashView.addView(menu, createMenuParams(floatView.getViewPrePosition(), px, py));

        if (floatView.getViewPrePosition() == POSITION_LEFT) {
            menu.setAnimationMode(ANIM_MODE_LEFT);
            menu.setData(data);

        } else if (floatView.getViewPrePosition() == POSITION_RIGHT) {
            List<ReadingPendantInfo> data2 = new ArrayList<ReadingPendantInfo>(data);
            menu.setAnimationMode(ANIM_MODE_RIGHT);
            menu.setData(data2);
        }

        menu.setOnItemClickListener(new FloatingActionMenu.ItemClickListener() {
            @Override
            public void onItemClick(FloatingActionButton fab) {
                // Buttons without a tag are ignored; tagged ones close the menu and then go to the
                // click listener.
                if (fab.getTag() != null) {
                    hideMenu();
                    if (clickListener != null) {
                        clickListener.onClick(fab);
                    }
                }
            }
        });
        menu.setOnMenuToggleListener(new FloatingActionMenu.MenuToggleListener() {
            @Override
            public void onToggle(boolean opened) {
                // Branches on menuOpen rather than on the opened argument. When open, the menu
                // becomes usable, menuMode is set to POSITION_LEFT and pendingAction to idle, and
                // one show event is logged per item. When closed, the menu is removed and the
                // float view is restored; pendingAction goes back to idle in onAnimationEnd2.
                if (menuOpen) {
                    // click to open menu
                    menu.setClickable(true);
                    if (floatView != null) {
                        floatView.setClickable(true);
                    }

                    menuMode = POSITION_LEFT;
                    pendingAction = STATE_IDLE;

                    if (data != null && data.size() > 0) {
                        for (ReadingPendantInfo item : data) {
                            Map<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_key", item.bookId);
                            map.put("cli_res_type", "icon");
                            map.put("cli_res_id", String.valueOf(item.id));
                            map.put("cli_res_name", item.name);
                            BEvent.showEvent(map, true, null);
                        }
                    }
                } else {
                    // click to close menu
                    pendingAction = STATE_CLOSING;
                    removeMenu();
                    startExitAnimation();
                }
            }
        });
    }

    /**
     * The menu height equals the float view size and its top matches the float view. On the left
     * it starts gapPx after the float view, for example -48 + 120 + 10 = 82 px at density 2. On
     * the right, rightMargin = width - fabX + gap ends it gapPx before the float view's left edge,
     * for example 1080 - 1008 + 10 = 82 px.
     */
    private RelativeLayout.LayoutParams createMenuParams(int side, int fabX, int fabY) {
        int gapPx = dpToPx(context, GAP_DP);
        int fabMarginPx = dpToPx(context, FLOAT_SIZE_DP);
        int fabWidthPx = dpToPx(context, FLOAT_SIZE_DP);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, fabWidthPx);
        params.topMargin = fabY;

        if (side == POSITION_LEFT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = fabX + fabMarginPx + gapPx;

        } else if (side == POSITION_RIGHT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = trashView.getWidth() - fabX + gapPx;
        }
        return params;
    }

    public boolean hasFloatView() {
        return floatView != null;
    }

    /**
     * isSameData sorts both lists in place, so the caller's list and the stored list may be
     * reordered. The same ids in a different order cause no refresh.
     */
    public void setData(List<ReadingPendantInfo> newData) {
        List<ReadingPendantInfo> data = this.data;
        if (!isSameData(data, newData)) {
            this.data = newData;
            this.currentData = null;
            refresh();
        }
    }

    public void setOnClickListener(@Nullable View.OnClickListener l) {
        this.clickListener = l;
    }

    public void showFloat() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFloat() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    public void setOnDismissListener(DismissListener l) {
        this.dismissListener = l;
    }

    /**
     * Ignored unless idle. Only menuOpen is set here; dragging is disabled, and the menu is
     * created when the locking animation ends.
     */
    public void expandMenu() {
        if (pendingAction != STATE_IDLE) {
            return;
        }
        if (!menuOpen) {
            menuOpen = true;
            if (floatView != null) {
                floatView.setDraggableAndClickable(false);
            }
            if (menu != null) {
                menu.setClickable(false);
            }
            lockFloatView();
        }
    }

    /**
     * menuMode POSITION_LEFT means the menu finished opening, so it is closed with its own
     * animation, and its toggle callback removes it and restores the float view. POSITION_RIGHT or
     * POSITION_AUTO means it was still opening, so the float view is restored and the menu removed
     * at once.
     */
    public void hideMenu() {
        if (menuOpen) {
            menuOpen = false;
            if (menu != null) {
                menu.setClickable(false);
            }
            if (floatView != null) {
                floatView.setDraggableAndClickable(false);
            }
            if (menuMode == POSITION_LEFT) {
                collapseMenu();

            } else if (menuMode == POSITION_RIGHT || menuMode == POSITION_AUTO) {
                startExitAnimation();
                removeMenu();
            }
        }
    }
}
