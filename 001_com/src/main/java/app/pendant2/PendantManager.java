/*
 * Shows a draggable floating pendant for a reading page, layered inside a full-size TrashView that
 * is added to the parent view, and rebuilds it whenever setItems receives a list whose ids differ
 * from the previous one. One item gives a single pendant whose click goes straight to the click
 * listener; several items give a placeholder pendant that docks to the side on click and opens a
 * FloatingActionMenu of all items. Dragging the pendant over the trash icon plays trash
 * animations, and a FloatView state end in state 2 removes the pendant and passes the item list to
 * Callback2. The pendant's side and vertical offset are saved in Position on every removal, so
 * each rebuild after a config or multi-window change lands in the same place. Create the manager
 * with the parent, set the listeners, then call setItems; the menu flow runs through the fields
 * expanded, stage and phase, which the FloatView and menu callbacks update.
 */
package app.pendant2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.operate.view.FloatView;
import com.torbedor.iReader.operate.view.FloatingActionButton;
import com.torbedor.iReader.operate.view.FloatingActionMenu;
import com.torbedor.iReader.operate.view.TrashView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import app.pendant.PendantActivity;
import com.torbedor.iReader.tools.BitmapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the trash view's listener, for drop and state events, and as the click handler of the
 * pendant view it creates.
 */
public class PendantManager implements TrashView.TrashListener, View.OnClickListener{

    //-------------------------mode---------------------
    /** 空闲状态 */
    public static final int MODE_EMPTY = 1;
    /** 单个状态 */
    public static final int MODE_SINGLE = 2;
    /** 多个状态 */
    public static final int MODE_MULTI = 3;

    /**
     * Chosen by refreshMode from the item count and read by showPendant and onClick to decide
     * between a direct click and the menu flow.
     */
    private int mode = MODE_EMPTY;

    /** modes */
    private void setMode(int mode) {
        this.mode = mode;
    }

    /** mode */
    private int getMode() {
        return this.mode;
    }

    //--------------------stage---------------------
    /** 0:初始状态 1:收缩状态 2:展开状态 */
    private int stage = 0;
    /**
     * expandMenu runs only while this is PHASE_IDLE, so a click during a hide or close animation
     * is ignored.
     */
    private int phase = PHASE_IDLE;
    /** 空闲状态 */
    public static final int PHASE_IDLE = 100;
    /** 隐藏状态 */
    public static final int PHASE_HIDDEN = 101;
    /** 关闭状态 */
    public static final int PHASE_CLOSING = 102;

    private void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * A one-shot flag: buildPendantParams centres the next pendant vertically and clears it, so
     * only the rebuild right after it is set ignores the saved topY.
     */
    private boolean centered;

    public static final int DISMISS_TRASH = 1;
    public static final int DISMISS_OTHER = 2;

    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_AUTO = 2;

    /**
     * Fraction of the pendant's width pushed off the screen edge by a negative margin.
     */
    public static final float HIDE_RATIO = 0.4f;

    public static final int SIZE_DP = 60;
    public static final int MENU_SIZE_DP = 60;
    public static final int SPACING_DP = 5;

    /**
     * activityId of the placeholder item used in multi mode; bindFloatView shows only the gift box
     * image for it and loads no icon.
     */
    public static final long NO_ID = -1001;

    public static final String TAG = "readingPendant";

    private TrashView trash;
    private FloatingActionMenu menu;
    private FloatView floatView;
    private Context context;
    /**
     * Reused buffers for the overlap test, so no Rect is allocated on each move event.
     */
    private Rect trashRect;
    private Rect pendantRect;
    private boolean touching;
    private boolean expanded;
    private List<PendantActivity> items;
    private PendantActivity currentItem;
    private Callback2 callback;
    private View.OnClickListener clickListener;
    private Position position = new Position();
//------------------------touching------------------------------
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // While the menu is expanded, every event is rewritten as ACTION_CANCEL so the pendant
        // cannot be dragged and any active drag ends in the cancel branch.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //菜单是展开状态时，不允许滑动
            if (expanded) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            //开始或正在滑动
            final int action = event.getAction();
            // Only a gesture that began with ACTION_DOWN here is tracked; touching stays true
            // until UP or CANCEL.
            if (action == MotionEvent.ACTION_DOWN || touching) {
                final int state = floatView.getState();
                //初始down 事件
                if (action == MotionEvent.ACTION_DOWN) {
                    touching = true;
                    //正在滑动
                } else if (action == MotionEvent.ACTION_MOVE) {

                    //有交叉与删除区域
                    boolean isOverlapping = isOverlappingTrash();
                    // State 1 is what this listener treats as the over-trash state; the branches
                    // below switch states only on a change, so the haptic pulse and trash
                    // animation fire once per entry or exit and not on every move.
                    final boolean wasHidden = state == 1;
                    //则停靠状态
                    if (isOverlapping) {
                        floatView.setDockedState();
                    }
                    //修改状态
                    if (isOverlapping && !wasHidden) {
                        floatView.performHapticFeedback(0);
                        trash.playAnimation(true);
                        //不包含，但之前状态被隐藏，则重置
                    } else if (!isOverlapping && wasHidden) {
                        //悬停状态，则重置状态，并且隐藏删除效果
                        floatView.resetState();
                        trash.playAnimation(false);
                    }

                } else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
                    // If the finger lifts while still in state 1, the pendant goes to its hidden
                    // state and the trash animation is turned off.
                    touching = false;
                    //在悬停范围内，但没有点击事件
                    if (state == 1) {
                        //更改为隐藏状态，并且隐藏删除icon效果
                        floatView.setHiddenState();
                        trash.playAnimation(false);
                    }
                }
                //去分发事件
                trash.handleTouchEvent(event);
                //不拦截
                return false;
            }
            // Both paths return false, so the view's own click and drag handling still runs after
            // the trash has seen the event.
            return false;
        }
    };
    private FloatView.StateListener floatViewListener = new FloatView.StateListener() {

        @Override
        public void onAnimationCancel2(int stateDuration) {

        }

        @Override
        public void onAnimationStart3(int stateDuration) {

        }

        // Runs after the dock animation started by startCollapse: if a menu was requested it opens
        // at the pendant's final position, otherwise touch is re-enabled and the manager returns
        // to idle.
        @Override
        public void onAnimationEnd3(int stateDuration) {
            if(expanded){
                //展开状态，打开菜单
                openMenuAt((int) floatView.getX(), (int) floatView.getY());
            }else{
                floatView.setTouchEnabled(true);
                //空闲状态
                phase = PHASE_IDLE;
                //初始状态
                stage = 0;
            }
        }
    };


    /**
     * 创建readingPendant
     *
     * @param context
     * @param parent  背景view
     */
    public PendantManager(Context context, @NonNull ViewGroup parent) {
        // The trash view fills the parent and is the container for both the pendant and the menu,
        // so it must be added before any bindFloatView call.
        this.context = context;
        this.trash = new TrashView(context);
        trash.setListener(this);
        trash.setScaleIconResource(R.drawable.dustbin);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(trash, params);

        trashRect = new Rect();
        pendantRect = new Rect();
    }

    /**
     * Only starts the hide animation; the view stays attached until resetViews removes it.
     */
    private void dismissFloatView() {
        if (floatView != null) {
            //状态设置为隐藏状态
            phase = PHASE_HIDDEN;
            floatView.animateHide();
        }
    }
    //=====================callback================
    /**
     * 删除菜单
     */
    public void onTrashDropped() {
        dismissAndNotify(1);
    }

    /**
     * A result of 1 matches DISMISS_TRASH. The hasFloatView guard makes a repeated call a no-op
     * once the pendant has been removed, and setCentered(true) makes the next pendant start
     * vertically centred.
     */
    private void dismissAndNotify(int result) {
        if (!hasFloatView()) return;
        //重制状态
        resetViews();
        //中心
        setCentered(true);
        //成功移除
        if(result == 1){
            if(callback != null){
                callback.onItemsSelected(getItems());
            }
        }
    }

    /**
     * In MODE_EMPTY no pendant exists, so clicks arrive only in single or multi mode; in multi
     * mode the same click toggles the menu open or closed.
     */
    @Override
    public void onClick(View v) {
        //单个状态，则运行直接回调activity处理请求
        if(getMode() == MODE_SINGLE){
            if(clickListener != null){
                clickListener.onClick(floatView);
            }
            //多个点击事件
        }else if(getMode() == MODE_MULTI){
            //展开
            if(!expanded){
                expandMenu();
            }else{
                closeMenu();
            }
        }
    }

    @Override
    public void onStateStart(int i) {

    }

    /**
     * State 2 at the end of a state change means the pendant was left docked on the trash, so it
     * is removed as if dropped.
     */
    @Override
    public void onStateEnd(int i) {
        if(floatView==null) return;
        //停靠在删除区域，则触发删除事件
        if(floatView.getState()==2){
            this.onTrashDropped();
        }
    }

    //=====================private================
    private boolean isOverlappingTrash() {
        trash.calculateIconBounds(trashRect);
        floatView.getRect(pendantRect);
        return Rect.intersects(trashRect, pendantRect);
    }

    /** 比较两组活动的id是否相同 */
    private boolean isSameItems(List<PendantActivity> items, List<PendantActivity> newItems) {
        if(items==null && newItems==null) return true;
        if(items == null || newItems ==null) return false;

        if(items.size()!=newItems.size()){
            return false;
        }

        Collections.sort(items, new IdComparator());
        Collections.sort(newItems, new IdComparator());

        StringBuilder idStr = new StringBuilder();
        StringBuilder idStr2 = new StringBuilder();
        for (PendantActivity item : items) {
            idStr.append(item.activityId);
        }
        for (PendantActivity item : newItems) {
            idStr2.append(item.activityId);
        }
        return idStr.toString().equals(idStr2.toString());
    }

    /**
     * Clearing both listeners before detaching stops the old menu calling back into the manager,
     * and expanded is reset so the next click opens a new menu.
     */
    private void removeMenu() {
        if (menu != null) {
            menu.setItemClickListener(null);
            menu.setExpandListener(null);
            trash.removeView(menu);
            expanded = false;
            menu = null;
        }
    }

    /**
     * Saves the side and y before detaching so the next bindFloatView restores the same spot.
     * SIDE_AUTO is replaced by the last concrete side, because buildPendantParams adds a
     * horizontal rule only for left or right.
     */
    private void removeFloatView() {
        if (floatView != null) {
            //记录位置
            position.side = floatView.getSide();
            if (position.side == SIDE_AUTO) {
                position.side = floatView.getLastSide();
            }
            position.topY = (int) floatView.getY();

            trash.removeView(floatView);
            floatView.setOnTouchListener(null);
            floatView.setOnClickListener(null);
            floatView.setStateListener(null);
            floatView = null;
        }
    }
    /**
     *  绑定readpendantview,并加载对应的bitmap，更改状态
     */
    private void bindFloatView(PendantActivity item, boolean isInMultiWindow) {
        //新建
        floatView = new FloatView(context);
        floatView.setId(R.id.readingpendant_floatview);
        floatView.setTag(item);
        //默认占位图
        Bitmap placeholder = VolleyLoader.getInstance().get(
                APP.getAppContext(), R.drawable.readingpendant_giftbox);

        // The placeholder is set in both branches so the pendant never shows an empty image while
        // the icon loads.
        if (item.activityId == NO_ID) {
            floatView.setImageBitmap(placeholder);
        } else {
            floatView.setImageBitmap(placeholder);

            String imageIcon = item.imageIcon;
            // Keyed by the cache dir plus the URL's hashCode, the same key format preloadImages
            // uses, so a preloaded icon can be found under the same key.
            String imageKey = PATH.getCacheDir() + imageIcon.hashCode();
            floatView.setTag(R.id.bitmap_str_key, imageKey);
            VolleyLoader.getInstance().get(imageIcon,
                    imageKey, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            LOG.i(error.toString());
                        }

                        @Override
                        public void onResponse(ImageContainer imageContainer,
                                               boolean isImmediate) {
                            // Responses are dropped if the bitmap was recycled, if the pendant was
                            // removed meanwhile, or if the pendant now carries another item's key,
                            // so a slow load cannot overwrite a newer pendant.
                            if (BitmapUtil
                                    .isRecycled(imageContainer.mBitmap))
                                return;
                            if (floatView == null) {
                                return;
                            }
                            if (!imageContainer.mCacheKey
                                    .equals(floatView
                                            .getTag(R.id.bitmap_str_key))) {
                                return;
                            }
                            floatView.setImageBitmap(imageContainer.mBitmap);
                        }
                    });
        }
        floatView.setOnTouchListener(touchListener);
        floatView.setOnClickListener(this);
        floatView.setStateListener(floatViewListener);

        RelativeLayout.LayoutParams params = buildPendantParams();
        //更新side
        floatView.setSide(position.side);
        //更新位置
        trash.addView(floatView, params);
        //重置效果
        floatView.scheduleAutoHide();
        // In multi-window mode the pendant is still created and attached but set to GONE, so the
        // saved position survives until it is shown again.
        if(isInMultiWindow){
            hideFloatView();
        }else{
            showFloatView();
        }
    }

    /**
     * float view params
     */
    private RelativeLayout.LayoutParams buildPendantParams() {
        final int pendantHeight = dpToPx(context, 60);
        final int pendantWidth = dpToPx(context, 60);
        final int margin = (int) -(pendantWidth * HIDE_RATIO);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                pendantWidth, pendantHeight);

        if(position.side == SIDE_LEFT){
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = margin;
        }else if(position.side==SIDE_RIGHT){
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = margin;
        }
        // The saved y is used only when the whole pendant fits: 0 <= topY <= trash height -
        // pendant height. The default topY of -100 fails this, so the first pendant is centred.
        final boolean left = position.topY>=0&&position.topY<=trash.getHeight()-pendantHeight;
        if(!left||centered){
            centered = false;
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }else{
            params.topMargin = position.topY;
        }

        return params;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; with no context the dp value is
     * returned unchanged.
     */
    private int dpToPx(Context context, int dp){
        if(context == null){
            return dp;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp*scale+0.5f);
    }

    /**
     * The menu opens away from the docked side: direction 1 from the left edge, direction 2 from
     * the right. The right side gets a copy of items, the left side the list itself, and a side of
     * neither value sets no direction or items.
     */
    private void createMenu(int left, int top) {
        menu = new FloatingActionMenu(context);
        int lastSide = floatView.getLastSide();
        trash.addView(menu, buildMenuParams(lastSide, left, top));

        if(floatView.getLastSide()==SIDE_LEFT){
            menu.setDirection(1);
            menu.setItems(items);
        }else if(floatView.getLastSide()==SIDE_RIGHT){
            List<PendantActivity> tempList = new ArrayList<>(items);
            menu.setDirection(2);
            menu.setItems(tempList);
        }
        menu.setItemClickListener(new FloatingActionMenu.ItemClickListener() {
            @Override
            public void onItemClick(FloatingActionButton fab) {
                // Only buttons with a tag are item buttons; the menu is closed before forwarding
                // the button to the click listener.
                if(fab.getTag()!=null){
                    closeMenu();
                    if(clickListener!=null){
                        clickListener.onClick(fab);
                    }
                }
            }
        });
        menu.setExpandListener(new FloatingActionMenu.ExpandListener() {
            // The manager's expanded flag, not the argument, picks the branch. When opening,
            // clicks are re-enabled, stage and phase return to idle, and one show event is logged
            // per item. When closing, the menu is removed and the pendant hidden.
            @Override
            public void onExpandChanged(boolean expanded) {
                if(PendantManager.this.expanded){
                    menu.setClickable(true);
                    if(floatView!=null){
                        floatView.setClickable(true);
                    }
                    stage = 0;
                    phase = PHASE_IDLE;

                    if(items != null && items.size()>0){
                        for(PendantActivity item : items){
                            ArrayMap<String,String> args = new ArrayMap<String, String>();
                            args.put("page_type", "reading");
                            args.put("page_key",item.bookId);
                            args.put("cli_res_type", "icon");
                            args.put("cli_res_id",String.valueOf(item.activityId));
                            args.put("cli_res_name",item.name);
                            BEvent.showEvent(args, true, null);
                        }
                    }

                }else{
                    phase = PHASE_CLOSING;
                    removeMenu();
                    dismissFloatView();
                }
            }
        });
    }

    /**
     * The menu row is as tall as the pendant and is placed beside it. On the left its leftMargin
     * is pendant x + 60dp + 5dp; on the right its rightMargin is trash width - pendant x + 5dp,
     * e.g. at density 2.0 with width 1080 and x 1008: 72 + 10 = 82 px.
     */
    private RelativeLayout.LayoutParams buildMenuParams(int side, int left, int top) {
        final int margin = dpToPx(context,SPACING_DP);
        final int ori = dpToPx(context,MENU_SIZE_DP);
        final int pendantHeight = dpToPx(context, 60);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,pendantHeight);
        params.topMargin = top;
        if(side==SIDE_LEFT){
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = left+ori+margin;
        }else if(side==SIDE_RIGHT){
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = (trash.getWidth()-left)+margin;
        }
        return params;
    }

    /** 隐藏floatView */
    public void hideFloatView() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }
    /** 显示floatView */
    public void showFloatView() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        }
    }
    /** 是否存在floatView */
    public boolean hasFloatView() {
        return floatView != null;
    }

    /** 预加载图片 */
    private void preloadImages() {
        if (items == null || items.size()<=0) {
            return;
        }
        for (PendantActivity act : items) {
            String urlIcon = act.imageIcon;
            String urlPic = act.imagePic;
            VolleyLoader.getInstance().get(urlIcon,PATH.getCacheDir() + urlIcon.hashCode(), null);
            VolleyLoader.getInstance().get(urlPic,PATH.getCacheDir() + urlPic.hashCode(), null);
        }
    }

    /**
     * The mode must be set before showPendant, which reads it. An empty list leaves nothing shown,
     * because showPendant only clears the views in that case.
     */
    private void refreshMode() {
        if (items == null || items.isEmpty()) {
            setMode(MODE_EMPTY);
        } else if (items.size() == 1) {
            setMode(MODE_SINGLE);
        } else if (items.size() > 1) {
            setMode(MODE_MULTI);
        }
        preloadImages();
        showPendant();
    }
    @NonNull
    private PendantActivity createDefaultItem(){
        PendantActivity act = new PendantActivity();
        act.activityId = NO_ID;
        return act;
    }
    private void resetViews(){
        removeFloatView();
        removeMenu();
    }

    /**
     * Single mode shows the first item itself and logs a show event for it. Multi mode shows a
     * placeholder with NO_ID, and the menu lists the real items.
     */
    private void showPendant(){
        //清理现场
        resetViews();
        //为单个,只显示第一个
        if(getMode()==MODE_SINGLE){
            currentItem = items.get(0);
            bindFloatView(currentItem,APP.isInMultiWindowMode);
            Map<String,String> args = new ArrayMap<>();
            args.put("page_type","reading");
            args.put("page_key",currentItem.bookId);//书id
            args.put("cli_res_type" ,"icon");
            args.put("cli_res_id" ,String.valueOf(currentItem.activityId));
            args.put("cli_res_name" ,currentItem.name);
            BEvent.showEvent(args, true, null);

        }else if (getMode() == MODE_MULTI) {
            //创建
            currentItem = createDefaultItem();

            bindFloatView(currentItem, APP.isInMultiWindowMode);
        }

    }

//------------------------------other-----------
    /** 设置items */
    public void setItems(List<PendantActivity> items){
        //上次items和本次是否不同
        if(!isSameItems(this.items,items)){
            //更换items,并重置currentItem
            this.items = items;
            currentItem = null;
            refreshMode();
        }
    }

    /** 获取items */
    public List<PendantActivity> getItems(){
        return this.items;
    }
    /** 设置点击事件 */
    public void setClickListener(@Nullable View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }
    /** 设置回调 */
    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    //==============================MUTI_WINDOW============================
    public void handleMultiWindow(boolean isInMultiWindow) {
        updateMultiWindow(isInMultiWindow);
    }
    /**
     * The argument is only logged; visibility is taken from APP.isInMultiWindowMode. The pendant
     * is rebuilt, vertically centred, only if one exists, using the current item.
     */
    public void updateMultiWindow(boolean isInMultiWindow) {
        LOG.I(TAG, "isInMultiWindow:" + isInMultiWindow);
        if (hasFloatView()) {
            resetViews();
            setCentered(true);
            bindFloatView(currentItem, APP.isInMultiWindowMode);
        }
    }
    /** 配置改动 */
    public void handleConfigChange(Configuration newConfig) {
        updateMultiWindow(APP.isInMultiWindowMode);
        LOG.I(TAG, "newConfig:" + newConfig.toString());
    }

//------------------------------collapsed animator--------

    private void startCollapse() {
        final FloatView currentPendant = floatView;
        if(currentPendant==null) return;
        //收缩状态
        stage = 1;
        //不允许点击，没移动之前，不能松开手指
        currentPendant.setTouchEnabled(false);
        //正进行动画
        currentPendant.dockToSide();
    }

    private void collapseMenu() {
        if(menu!=null){
            menu.expand();
        }
    }

    /**
     * The menu is created non-clickable and its animation started; clicks are enabled again in
     * onExpandChanged.
     */
    private void openMenuAt(int left, int top) {
        //展开状态
        stage = 2;
        createMenu(left,top);
        if(menu!=null){
            menu.setClickable(false);
            menu.collapse();
        }
    }
//----------------------------------------------------

    /** 展开菜单 */
    public void expandMenu(){
        if(phase != PHASE_IDLE){
            return;
        }
        if(!expanded){
            expanded = true;
            if(floatView!=null){
                floatView.setTouchEnabled(false);
            }
            if(menu!=null){
                menu.setClickable(false);
            }
            startCollapse();
        }
    }
    /** 关闭菜单 */
    public void closeMenu(){
        if(expanded){
            expanded =false;
            if(menu!=null){
                menu.setClickable(false);
            }
            if(floatView!=null){
                floatView.setTouchEnabled(false);
            }
            if(stage==0){
                collapseMenu();
            }else if(stage==1||stage==2){
                dismissFloatView();
                removeMenu();
            }
        }
    }

    //======================================inner class===============
    class IdComparator implements Comparator<PendantActivity>{
        @Override
        public int compare(PendantActivity lhs, PendantActivity rhs) {
            // Orders by activityId descending. Equal ids return 1 rather than 0, so their relative
            // order depends on the sort.
            return lhs.activityId>rhs.activityId?-1:1;
        }
    }

    /**
     * Pendant placement that survives rebuilds. The defaults put the first pendant on the right,
     * and the out-of-range topY makes it vertically centred.
     */
    class Position{
        private int side = SIDE_RIGHT;
        private int topY = -100;
    }
    //============================inter class=========================
    public interface Callback2{
        /**
         * Receives the manager's current item list after the pendant is dropped on the trash and
         * removed.
         */
        void onItemsSelected(List<PendantActivity> items);
    }
}
