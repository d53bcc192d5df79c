/*
 * Shows a panel where the reader's own channel grid can be reordered, trimmed and extended from a
 * second "more" grid, then reports and saves the result on close. onCreateView reads the caller's
 * selected index and channel list from the arguments, inflates the layout, loads the lists from
 * ChannelManager and wires listeners. A tap animates a tile to the next free slot of the other
 * grid, slides the following tiles back one slot, and shifts the lower container when the upper
 * grid gains or loses a row. The adapters change only when that animation ends. While isAnimating
 * or the grid's own busy flag is set, clicks, back handling and closing are ignored. closeFragment
 * hands the list, selected position and change flag to the CloseListener, then persists through
 * saveChannels.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookLibrary.net.ChannelNetManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.torbedor.iReader.ui.view.booklibrary.MoreChannelGridView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.LinkedList;

import app.core.ChannelAdapter;
import app.core.MyChannelAdapter;
import app.core.ChannelConfig;
import app.core.ChannelManagerPresenter;
import app.core.GridSpacing;

/**
 * 频道管理
 * 我的频道和更多频道
 */
public class ChannelManagerFragment extends BaseFragment<ChannelManagerPresenter>
        implements AdapterView.OnItemClickListener {
    /**
     * Argument keys read in onCreateView: the index of the channel the caller had selected, and
     * the channel list the caller was showing.
     */
    public static final String CURR_SELECTED_KEY = "currSelected";
    public static final String ORIGINAL_CHANNELS_KEY = "original_channels";
    private ViewGroup userChannelContainer;
    private ViewGroup moreChannelContainer;
    private TextView editButton;
    private View rootView;
    private TextView operationText;
    private DraggableGridView myChannelGrid;
    private MoreChannelGridView moreChannelGrid;
    private MyChannelAdapter myChannelAdapter;
    private ChannelAdapter moreChannelAdapter;
    private ArrayList<Channel> myChannels;
    private ArrayList<Channel> moreChannels;
    /**
     * Third channel group from ChannelManager. saveChannels serializes all of it, and separately
     * the part that is also in moreChannels.
     */
    private ArrayList<Channel> activityChannels;
    /**
     * Position in myChannels to highlight. loadChannels remaps it by channel id when the current
     * list differs from originalChannels.
     */
    private int selectedIndex;
    /**
     * Set by every add or remove and overwritten by the grid's reorder callback. saveChannels uses
     * it to clear ChannelManager.updateDisabled.
     */
    private boolean hasChanged;
    private String navList;
    private CloseListener closeListener;
    private int dragPosition;
    private ScrollView scrollView;
    private ArrayList<Channel> originalChannels;
    /**
     * True on API 16 and above. It gates the hardware layer used while the lower container moves
     * up.
     */
    private boolean layerTypeSupported;
    private boolean isScrolling;
    /**
     * Set when a move or container animation starts. It is cleared 20 ms after the first pre-draw
     * that follows the adapter update in MoveAnimatorListener.
     */
    private boolean isAnimating;

    /**
     * Creating through this factory attaches a presenter built around the new fragment, which the
     * constructor alone does not do.
     */
    public static ChannelManagerFragment newInstance() {
        ChannelManagerFragment channelManagerFragment = new ChannelManagerFragment();
        channelManagerFragment.setPresenter(new ChannelManagerPresenter(channelManagerFragment));
        return channelManagerFragment;
    }

    /**
     * Expects the CURR_SELECTED_KEY and ORIGINAL_CHANNELS_KEY entries described above. Without
     * them the selection defaults to 0 and no remapping happens.
     */
    public static ChannelManagerFragment newInstanceWithArgs(Bundle args) {
        ChannelManagerFragment channelManagerFragment = newInstance();
        channelManagerFragment.setArguments(args);
        return channelManagerFragment;
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public boolean isTranslucentStatus() {
        return true;
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return false;
    }

    /**
     * Slides in from the bottom on open and plays the panel exit animation on close.
     */
    @Override
    public int onCreateAnimation(boolean isOpen) {
        return isOpen ? R.anim.push_bottom_in : R.anim.options_panel_exit;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.channel_manager);
        mToolbar.setNavigationIcon(R.drawable.booklibrary_channel_manager_close_icon_selector);
    }

    /**
     * Back first leaves edit mode, but only when the grid is editing and nothing is animating.
     * Otherwise it tries to close, and closeFragment itself does nothing while busy. Returning
     * true consumes every back press.
     */
    @Override
    public boolean onBackPress() {
        if (myChannelGrid != null && myChannelGrid.isEditMode() && !isBusy()) {
            myChannelGrid.setEditMode(false);
        } else {
            closeFragment();
        }
        return true;
    }

    /**
     * 绑定监听
     */
    private void bindListeners() {
        // The edit toggle is ignored while busy, yet the click event is logged either way.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy()) {
                    boolean editModel = myChannelGrid.isEditMode();
                    //切换编辑状态
                    myChannelGrid.setEditMode(!editModel);
                }

                // 点击频道编辑事件
                EventMapData data = new EventMapData();
                data.page_type = "all_channel";
                data.cli_res_type = "edit";
                Util.clickEvent(data);
            }
        });


        // Edit-state changes come from the grid itself, so the button texts and adapter delete
        // mode follow one path whatever triggered the switch.
        myChannelGrid.setOnEditStateChangedListener(new DraggableGridView.OnEditStateChangedListener() {
            @Override
            public void onEditStateChanged(boolean isEdit) {
                updateEditMode(isEdit);
            }
        });

        myChannelGrid.setOnDragHappenedListener(new DraggableGridView.OnDragHappenedListener() {
            @Override
            public void onDragEnd(int index) {
                // Analytics for a finished drag. Any exception is swallowed so a bad index cannot
                // break dragging.
                try {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "move";
                    data.cli_res_name = myChannelAdapter.getItem(index).name;
                    Util.clickEvent(data);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onReorderChanged(boolean hasChanged) {
                // Qualified because the parameter shadows the field. The grid's value, including
                // false, replaces whatever earlier adds or removes had set.
                ChannelManagerFragment.this.hasChanged = hasChanged;
            }
        });

        // Both grids share onItemClick, which tells them apart by the parent's view id.
        myChannelGrid.setOnItemClickListener(this);
        moreChannelGrid.setOnItemClickListener(this);

        // API16以上硬件加速
        if (Build.VERSION.SDK_INT >= 16) layerTypeSupported = true;
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selectedIndex = args.getInt(CURR_SELECTED_KEY, 0);
            // May be null when the key is absent. loadChannels then keeps selectedIndex as given.
            originalChannels = args.getParcelableArrayList(ORIGINAL_CHANNELS_KEY);
        }

        rootView = inflater.inflate(R.layout.booklibrary_window_channel_manager, null, true);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_channel_manager);
        userChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_user_channel_grid);
        moreChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_more_channel_grid);
        editButton = (TextView) rootView.findViewById(R.id.tv_edit);
        operationText = (TextView) rootView.findViewById(R.id.tv_channel_operation);
        myChannelGrid = (DraggableGridView) rootView.findViewById(R.id.grid_my_channel);
        moreChannelGrid = (MoreChannelGridView) rootView.findViewById(R.id.grid_add_channel);
        // With motion event splitting off, a second finger is not dispatched to another tile while
        // one gesture is in progress.
        myChannelGrid.setMotionEventSplittingEnabled(false);
        myChannelGrid.setMotionEventSplittingEnabled(false);

        loadChannels();
        bindListeners();
        // Posted so it runs after the first layout pass. Before that, userChannelContainer reports
        // a height of 0, and the lower container would overlap it.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // 更多频道区域的上边距设为我的频道区域的高度
                RelativeLayout.LayoutParams moreChannelLayoutParams = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                moreChannelLayoutParams.topMargin = userChannelContainer.getHeight();
                moreChannelContainer.setLayoutParams(moreChannelLayoutParams);
            }
        });
        return rootView;
    }

    /**
     * 从频道管理获得频道
     */
    private void loadChannels() {
        // Unchecked casts of the lists held in ChannelManager's final data map. saveChannels later
        // serializes these same fields.
        myChannels = (ArrayList<Channel>) ChannelManager.getInstance().getFinalData().get("channel_my");
        moreChannels = (ArrayList<Channel>) ChannelManager.getInstance().getFinalData().get("channel_more");
        activityChannels = (ArrayList<Channel>) ChannelManager.getInstance().getFinalData().get("channel_activity");
        navList = ChannelManager.getInstance().getNavList();
        myChannelAdapter = new MyChannelAdapter(myChannels);
        moreChannelAdapter = new ChannelAdapter(moreChannels);

        myChannelGrid.setAdapter(myChannelAdapter);
        moreChannelGrid.setAdapter(moreChannelAdapter);

        // 频道列表有变化时，按频道id找回原先选中的频道位置
        if (originalChannels != null) {
            // ArrayList equality compares elements in order. On a difference the list is flagged
            // as changed, and the old selection is looked up by id. For example, original [a,b,c]
            // with index 2 (c) against current [a,c] gives index 1; if c is gone or has an empty
            // id, the index falls back to 0.
            if (!originalChannels.equals(myChannels)) {
                myChannelAdapter.setListChanged(true);
                // Requires selectedIndex to be a valid position in originalChannels.
                String selectedId = originalChannels.get(selectedIndex).id;
                int count = myChannels == null ? 0 : myChannels.size();
                selectedIndex = 0;
                if (!TextUtils.isEmpty(selectedId)) {
                    for (int i = 0; i < count; ++i) {
                        if (selectedId.equals(myChannels.get(i).id)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        myChannelAdapter.setSelectedPosition(selectedIndex);
        myChannelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps within 100 ms of the previous one, or during any animation, are dropped.
        if (Util.inQuickClick(100L) || isBusy()) return;
        switch (parent.getId()) {
            case R.id.grid_my_channel:
                // In edit mode an editable tile is moved out. Otherwise, including locked tiles in
                // edit mode, the tap selects that channel and closes the panel.
                if (myChannelGrid.isEditMode() && myChannelAdapter.getItem(position).isEditable) {
                    removeFromMyChannel(parent, view, position);
                } else {
                    try {
                        EventMapData data = new EventMapData();
                        data.page_type = "all_channel";
                        data.cli_res_type = "freq";
                        data.cli_res_name = myChannelAdapter.getItem(position).name;
                        data.block_type = "tab";
                        data.block_name = "切换频道";
                        Util.clickEvent(data);
                    } catch (Throwable e) {
                    }

                    // closeFragment passes this selected position to the CloseListener.
                    myChannelAdapter.setSelectedPosition(position);
                    closeFragment();
                }

                break;
            case R.id.grid_add_channel:
                // Adding from the lower grid works whether or not edit mode is on.
                addFromMoreChannel(parent, view, position);

                try {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "freq";
                    data.cli_res_name = moreChannelAdapter.getItem(position).name;
                    data.block_type = "tab";
                    data.block_name = "添加更多频道";
                    Util.clickEvent(data);
                } catch (Throwable e) {
                }
                break;
        }
    }

    /**
     * 从更多频道中添加到我的频道
     */
    private void addFromMoreChannel(AdapterView<?> parent, View view, int position) {
        if (isBusy()) return;

        hasChanged = true;
        // The channel is read before the animation, because the adapters change only when
        // MoveAnimatorListener finishes.
        Channel channel = (Channel) parent.getAdapter().getItem(position);

        // The moving tile's badge is set to match the destination grid's edit mode, and its tag is
        // hidden.
        view.findViewById(R.id.iv_editing).setVisibility(myChannelGrid.isEditMode() ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);

        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];


        view.getLocationInWindow(fromLocation);
        // The target is the window position where one more tile would sit in the user grid.
        computeNextSlotLocation(myChannelGrid, toLocation);

        // The tile lives inside the lower container, which animateEditPanel shifts by the same
        // offset. endY subtracts that offset so the tile still lands on the computed window
        // position.
        animateChannelMove(moreChannelGrid, view, position, channel, fromLocation, toLocation, getDragOffset(false), false);

        animateEditPanel(getDragOffset(false), false);
    }

    /**
     * 从我的频道移走
     */
    private void removeFromMyChannel(AdapterView<?> parent, View view, int position) {
        if (isBusy()) return;

        hasChanged = true;
        Channel channel = (Channel) parent.getAdapter().getItem(position);

        // 隐藏编辑图标
        view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        // 恢复普通文字颜色
        ((TextView) view.findViewById(R.id.tv_channel)).setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        // Forces a redraw so the removed tile's new text colour and hidden badge show before it
        // starts moving.
        myChannelGrid.setDrawingTopPosition(position);
        myChannelGrid.invalidate();
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];

        view.getLocationInWindow(fromLocation);
        computeNextSlotLocation(moreChannelGrid, toLocation);

        // Here the lower container moves up by a negative offset, and endY adds it so the tile
        // meets the slot that has moved.
        animateChannelMove(myChannelGrid, view, position, channel, fromLocation, toLocation, getDragOffset(true), true);

        animateEditPanel(getDragOffset(true), true);
    }

    /**
     * 我的频道行数变化时，更多频道区域需移动的距离，行数不变时为0
     */
    public int getDragOffset(boolean axis) {
        // Counts are read before the adapters change, and the grid is assumed to have 4 columns.
        // Adding when the count is a multiple of 4 opens a new row: 8 tiles becoming 9 gives
        // +(vertical spacing + tile height). Removing when count % 4 == 1 drops a row: 9 becoming
        // 8 gives the negative of that. Any other count returns 0.
        int dragOffset = 0;
        if (!axis && myChannelGrid.getCount() % 4 != 0) return dragOffset;
        if (axis && myChannelGrid.getCount() % 4 != 1) return dragOffset;
        if (axis) {
            dragOffset = -(GridSpacing.vertical + myChannelGrid.getChildAt(0).getHeight());
        } else {
            dragOffset = GridSpacing.vertical + moreChannelGrid.getChildAt(0).getHeight();
        }
        return dragOffset;
    }

    /**
     * 保存频道配置
     */
    public void saveChannels() {
        // Nothing is persisted unless the adapter reports the list as changed.
        if (myChannelAdapter.isListChanged()) {
            ChannelConfig channelConfig = new ChannelConfig();
            if (myChannels == null) {
                channelConfig.myChannel = ChannelNetManager.serializeChannels(null, 0);
            } else {
                // Serializes a copy of the user list. The same copy's ids, in order, build the nav
                // list string stored in iconUrl.
                ArrayList<Channel> tClone = new ArrayList<>(myChannels);
                channelConfig.myChannel = ChannelNetManager.serializeChannels(tClone, 0);

                ArrayList<String> ids = new ArrayList<>();
                for (int i = 0; i < tClone.size(); i++) {
                    ids.add(tClone.get(i).id);
                }
                channelConfig.iconUrl = ChannelNetManager.buildNavListString(ids);
            }
            // Keeps only the activity channels that are also in moreChannels, compared with
            // equals.
            ArrayList<Channel> aClone = new ArrayList<>(activityChannels);
            aClone.retainAll(moreChannels);

            // The title field gets every activity channel and the label field only the subset
            // above, both with the same type code 2.
            channelConfig.title = ChannelNetManager.serializeChannels(activityChannels, 2);
            channelConfig.label = ChannelNetManager.serializeChannels(aClone, 2);
            channelConfig.moreChannel = ChannelNetManager.serializeChannels(moreChannels, 1);
            // Timestamp in seconds, not milliseconds.
            channelConfig.endTime = System.currentTimeMillis() / 1000;

            // The flag is only ever cleared here, never set. It becomes false when the user
            // changed something, and otherwise stays true.
            if (ChannelManager.updateDisabled) {
                ChannelManager.updateDisabled = !hasChanged;
            }

            LOG.I("postChannelList", "saveChannels: " + channelConfig.iconUrl);
            ChannelManager.getInstance().save(channelConfig);
        }
    }

    public void setOnCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * 关闭窗口
     */
    public void closeFragment() {
        // While busy this does nothing at all: no callback, no save, no finish. A close requested
        // during an animation is therefore dropped.
        if (!isBusy()) {
            if (closeListener != null) {
                // The listener is notified before the configuration is saved.
                closeListener.onCloseChannels(myChannels, myChannelAdapter.getSelectedPosition(), myChannelAdapter.isListChanged());
            }
            saveChannels();
            finish();
        }
    }

    @Override
    public void onNavigationClick(View view) {
        closeFragment();
    }

    /**
     * Carries the moved channel and its source position, and commits the adapter change only after
     * the tiles have finished moving, so the animated views still match the old positions until
     * then.
     */
    class MoveAnimatorListener extends AnimatorListenerAdapter {
        public final boolean isRemoveFromMy;
        public final int position;
        public final Channel channel;


        public MoveAnimatorListener(boolean isRemoveFromMy, int position, Channel channel) {
            this.isRemoveFromMy = isRemoveFromMy;
            this.position = position;
            this.channel = channel;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Posted to the handler so the adapter updates run after the animator's callback has
            // returned.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isRemoveFromMy) {
                        myChannelAdapter.removeChannel(position);
                        moreChannelAdapter.addChannel(channel);
                    } else {
                        moreChannelAdapter.removeChannel(position);
                        myChannelAdapter.addChannel(channel);
                    }

                    myChannelAdapter.notifyDataSetChanged();
                    moreChannelAdapter.notifyDataSetChanged();
                    // Clears the grid flag that onAnimationStart set.
                    myChannelGrid.setIsToOtherGridAnimating(false);
                    final ViewTreeObserver vto = myChannelGrid.getViewTreeObserver();
                    // Waits for the first pre-draw after the data change, then removes itself so
                    // it fires once. isAnimating is cleared 20 ms later, which keeps clicks
                    // blocked until the rebuilt tiles are drawn.
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            vto.removeOnPreDrawListener(this);
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isAnimating = false;
                                }
                            }, 20);
                            return true;
                        }
                    });

                }
            });
        }

        @Override
        public void onAnimationStart(Animator animation) {
            myChannelGrid.setIsToOtherGridAnimating(true);
        }
    }

    /**
     * Fills res with the window position of the slot after the last tile, assuming 4 columns. An
     * empty grid yields the grid's own origin. Otherwise it steps one column right from the last
     * child; when the last row is full (count % 4 == 0) it steps back 3 columns and down one row
     * instead. For example, 8 tiles gives column 0 of row 2. If the last child view is null, the
     * step is applied to res's incoming values.
     */
    public void computeNextSlotLocation(GridView gridView, int[] res) {
        if(gridView.getCount() == 0){
            gridView.getLocationInWindow(res);
            return;
        }

        View lastView = gridView.getChildAt(gridView.getCount() - 1);
        if (lastView != null) {
            lastView.getLocationInWindow(res);
        }

        if (gridView.getCount() % 4 == 0) {
            res[0] -= 3 * (gridView.getChildAt(0).getWidth() + GridSpacing.horizontal);
            res[1] += (gridView.getChildAt(0).getHeight() + GridSpacing.vertical);
        } else {
            res[0] += (gridView.getChildAt(0).getWidth() + GridSpacing.horizontal);
        }
    }


    /**
     * The tile translates from its current translation to the window delta between from and to,
     * corrected by dragOffset. Every later tile animates its x and y to the slot one before it.
     * All of these run together for 400 ms with accelerate-decelerate easing, and isAnimating is
     * set for the duration.
     */
    private void animateChannelMove(final GridView gridView, final View view, final int position, final Channel channel, int[] from, int[] to, int dragOffset, boolean isRemoveFromMy) {
        final MoveAnimatorListener moveAnimatorListener = new MoveAnimatorListener(isRemoveFromMy, position, channel);
        float startX = view.getTranslationX();
        float startY = view.getTranslationY();
        float endX = to[0] - from[0];
        float endY = to[1] - from[1];

        endY = isRemoveFromMy ? endY + dragOffset : endY - dragOffset;
        ObjectAnimator translateX = ObjectAnimator.ofFloat(view, "translationX", startX, endX);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(view, "translationY", startY, endY);

        final boolean finalIsRemoveFromMy = isRemoveFromMy;
        final View finalView = view;
        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // API 18 以下手动重绘
                if (Build.VERSION.SDK_INT < 18 && (finalView.getY() > gridView.getHeight() - finalView.getHeight() || !finalIsRemoveFromMy)) {
                    view.invalidate();
                    gridView.invalidate();
                }
            }
        });
        AnimatorSet moveSet = new AnimatorSet();
        moveSet.playTogether(translateX, translateY);

        // Reused on each pass; its values are copied into the animators at once, so overwriting it
        // next pass is harmless.
        final int tmpSlot[] = new int[2];
        LinkedList<Animator> animatorLinkedList = new LinkedList<>();
        int count = gridView.getCount() - 1 - position;
        for (int i = 0; i < count; ++i) {
            final View moveView = gridView.getChildAt(i + position + 1);
            final int toSlot = i + position;
            tmpSlot[0] = (toSlot) % 4;
            // Slot coordinates are relative to the grid and use the moved tile's size as the cell
            // size. For example, removing position 2 of 7 sends tiles 3 to 6 to slots 2 to 5; slot
            // 5 is column 1, row 1.
            tmpSlot[0] = tmpSlot[0] * (gridView.getChildAt(position).getWidth() + GridSpacing.horizontal);
            tmpSlot[1] = (toSlot) / 4;
            tmpSlot[1] = tmpSlot[1] * (gridView.getChildAt(position).getHeight() + GridSpacing.vertical);
            ObjectAnimator tx = ObjectAnimator.ofFloat(moveView, "x", tmpSlot[0]);
            ObjectAnimator ty = ObjectAnimator.ofFloat(moveView, "y", tmpSlot[1]);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(tx, ty);
            animatorLinkedList.add(set);
        }

        // The moving tile's own set is added last, and all sets play together.
        animatorLinkedList.add(moveSet);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(moveAnimatorListener);
        animatorSet.playTogether(animatorLinkedList);
        isAnimating = true;
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(400);
        animatorSet.start();
    }

    /**
     * 调整更多频道和编辑面板的位置
     *
     * @param offset 改变的距离
     * @param isUp   是否向上移动
     */
    private void animateEditPanel(final int offset, final boolean isUp) {
        // An offset of 0 means the row count is unchanged, so nothing moves and isAnimating is not
        // touched here.
        if (offset != 0) {
            AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The hardware layer is used only for upward moves on supported API levels,
                    // and is dropped once the move ends.
                    if (layerTypeSupported && isUp)
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    // After 100 ms the translation is turned into a real top margin taken from the
                    // upper container's new height, and the translation is reset to 0, so the next
                    // offset starts from a clean position.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 重置移动的容器的margin
                            RelativeLayout.LayoutParams moreChannelLayoutParams = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                            moreChannelLayoutParams.topMargin = userChannelContainer.getHeight();
                            moreChannelContainer.setLayoutParams(moreChannelLayoutParams);
                            moreChannelContainer.setTranslationY(0);
                        }
                    }, 100);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (layerTypeSupported && isUp)
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    isAnimating = true;
                }
            };
            // Animates relative to any translation still pending, so back-to-back moves add up.
            float startYPos = moreChannelContainer.getTranslationY();
            moreChannelContainer.animate().translationY(startYPos + offset).setDuration(400).setListener(animatorListener).start();
        }
    }

    /**
     * 编辑和完成
     */
    private void updateEditMode(boolean isEdit) {
        // Swaps the button and hint texts, toggles delete mode in the adapter, and animates the
        // edit badges in or out.
        editButton.setText(getResources().getString(isEdit ? R.string.channel_editing_finish : R.string.channel_editing));
        operationText.setText(getResources().getString(isEdit ? R.string.channel_drag_order : R.string.channel_change));
        myChannelAdapter.setInDeleteMode(isEdit);
        myChannelGrid.animateEditIcons();
    }

    /**
     * True while this fragment's animations run or the draggable grid reports its own activity.
     */
    private boolean isBusy() {
        return isAnimating || myChannelGrid.isBusy();
    }

    /**
     * Receives the user channel list, the selected position, and whether the list differs from
     * what the caller passed in or was changed here.
     */
    public interface CloseListener {
        void onCloseChannels(ArrayList<Channel> channelList, int currentIndex, boolean hasUpdated);
    }
}
