/*
 * Builds in code a one-row download header bar with two modes. Normal mode shows the item count,
 * free storage and a manage toggle, and can switch to a selecting layout with a select-all box.
 * Clear mode shows a start-all/stop-all button and a clear action. Taps on the child views change
 * visibility and run short scale or fade animations here, then report to a single
 * ManageActionListener; the host pushes data back through the update, set and reset methods. The
 * mode field decides what a tap on the manage text or icon does, while one boolean is shared by
 * the manage toggle and the start/stop toggle.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.Locale;

import app.core.ColorUtils;

public class ManageView extends RelativeLayout {

    /**
     * Kept so applyMode and the public update methods can fetch strings after construction; set in
     * initViews before any of them run.
     */
    private Context context;
    private TextView countView;
    private TextView stopAllView;
    private TextView storageSpaceView;
    private TextView manageView;
    private ImageView manageIcon;
    private ImageView pauseView;
    private TextView selectAllLabel;
    private ThreeStateCheckBox selectAllBox;
    private RelativeLayout buttonLayout;
    private ManageActionListener actionListener;
    /**
     * One flag serves both the manage toggle and the start/stop toggle. Each click handler flips
     * it before acting, except the clear tap in clear mode, so the listener always sees the new
     * value.
     */
    private boolean selected = false;
    /**
     * Last count passed to updateCartInfo or updateChapterInfo; updateChapterCount reformats from
     * it.
     */
    private int itemCount;
    /**
     * Last storage text passed in; updateStorageSpace reformats from it.
     */
    private String storageSpace = "";
    /**
     * Either normalMode or clearMode, set through setIsManageType; applyMode changes nothing for
     * any other value.
     */
    private int mode = normalMode;

    private static final int normalMode = 0;
    private static final int clearMode = 1;

    public ManageView(Context context) {
        this(context, null);
    }

    public ManageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Alpha given to an icon while its paired view is pressed, and the fraction passed to
     * ColorUtils.deriveColor for the pressed text color; normalAlpha restores the icon on release.
     */
    private static final float pressedAlpha = 0.5f;
    private static final float normalAlpha = 1.0f;

    public ManageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after initViews because applyMode only sets text, images and visibility on the
        // child views that initViews creates.
        initViews(context);
        applyMode(mode);
    }

    private void initViews(Context context) {
        // Base text color; the pressed and disabled variants are derived from it with 0.5 and 0.3,
        // and the three feed each color state list below.
        int color = getResources().getColor(R.color.item_h2_text_color);
        int pressedColor = ColorUtils.deriveColor(color, pressedAlpha);
        int disabledColor = ColorUtils.deriveColor(color, 0.3f);
        this.context = context;
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 36)));
        this.setPadding(Util.dipToPixel(context, 20), 0, Util.dipToPixel(context, 20), 0);
        this.setBackgroundColor(Color.parseColor("#0A222222"));

        // 缓存数+存储空间余量
        countView = new TextView(context);
        // Ids are set before any sibling refers to them: RIGHT_OF and LEFT_OF rules take getId(),
        // which would still be View.NO_ID without this call.
        countView.setId(R.id.id_download_tv_album_count);
        countView.setText(this.context.getString(R.string.download_book_count, itemCount));
        countView.setTextColor(PluginRely.getColor(R.color.item_h2_text_color));
        countView.setTextSize(12);
        // The rules that follow pass -1, the value of RelativeLayout.TRUE, to switch on the
        // boolean rules ALIGN_PARENT_LEFT and CENTER_VERTICAL.
        countView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) countView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        ((LayoutParams) countView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        ((LayoutParams) countView.getLayoutParams()).leftMargin = Util.dipToPixel(context, 3);

        storageSpaceView = new TextView(context);
        storageSpaceView.setId(R.id.id_download_tv_album_space);
        // Initial text is built from the field defaults; updateCartInfo or updateChapterInfo
        // replaces it.
        storageSpaceView.setText(this.context.getString(R.string.download_storage_space, storageSpace));
        storageSpaceView.setTextColor(Color.parseColor("#59222222"));
        storageSpaceView.setTextSize(10);
        storageSpaceView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) storageSpaceView.getLayoutParams()).addRule(RIGHT_OF, countView.getId());
        ((LayoutParams) storageSpaceView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);


        // 取消缓存/管理按钮
        manageView = new TextView(context) {
            // Dims manageIcon along with the text while pressed, so text and icon read as one
            // button; manageIcon is assigned below, before this view is added and can be touched.
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    manageIcon.setAlpha(pressedAlpha);
                } else {
                    manageIcon.setAlpha(normalAlpha);
                }
            }
        };
        manageView.setId(R.id.id_download_tv_manage);
        manageView.setText(context.getString(R.string.manage));
        manageView.setTextColor(Util.createColorStateList(color, pressedColor, disabledColor));
        manageView.setTextSize(12);
        manageView.setGravity(Gravity.CENTER);
        manageView.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        manageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LayoutParams) manageView.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT, -1);
        ((LayoutParams) manageView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);

        // 管理图标
        manageIcon = new ImageView(context);
        manageIcon.setImageResource(R.drawable.icon_manage);
        // 16dp wide and full height, with the image centred inside; LEFT_OF keeps it just before
        // the manage text on the right edge.
        manageIcon.setLayoutParams(new LayoutParams(Util.dipToPixel(context, 16), ViewGroup.LayoutParams.MATCH_PARENT));
        manageIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((LayoutParams) manageIcon.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        ((LayoutParams) manageIcon.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, manageView.getId());
        ((LayoutParams) manageIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 4);

        // The same handler is attached to manageIcon, so a tap on either view acts alike. In
        // normal mode the flag flips even with no listener, but the layout changes only when a
        // listener is set. In clear mode the click is only reported as onClearClick.
        manageView.setOnClickListener(new OnClickListener() {
            // Normal-mode trace: with selected false, a tap sets it true, shows the selecting
            // layout, then calls onManageEnter; a second tap sets it false, restores the count
            // layout and calls onManageExit.
            @Override
            public void onClick(View v) {
                if (mode == normalMode) {
                    selected = !selected;
                }
                if (actionListener != null) {
                    switch (mode) {
                        case normalMode:
                            applyManageMode(context, selected);
                            if (selected) {
                                actionListener.onManageEnter();
                            } else {
                                actionListener.onManageExit();
                            }
                            break;
                        case clearMode:
                            actionListener.onClearClick();
                            break;
                    }
                }
            }
        });
        // Kept identical to manageView's handler; a change to one must be mirrored here, or text
        // and icon taps will diverge.
        manageIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == normalMode) {
                    selected = !selected;
                }
                if (actionListener != null) {
                    switch (mode) {
                        case normalMode:
                            applyManageMode(context, selected);
                            if (selected) {
                                actionListener.onManageEnter();
                            } else {
                                actionListener.onManageExit();
                            }
                            break;
                        case clearMode:
                            actionListener.onClearClick();
                            break;
                    }
                }
            }
        });

        // Wraps the pause icon and the start/stop text so one tap target covers both; it has no
        // position rules, so it sits at the bar's top-left, where count and storage are hidden in
        // clear mode.
        buttonLayout = new RelativeLayout(context);
        buttonLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buttonLayout.setOnClickListener(new OnClickListener() {
            // Flips the shared flag: true means the bar now offers start-all, so onPauseAll is
            // reported; false restores stop-all and onStartAll is reported. The button is redrawn
            // even with no listener.
            @Override
            public void onClick(View v) {
                // 取消全部缓存/开始全部缓存
                selected = !selected;
                updateStartStopButton(context, selected);
                if (actionListener != null) {
                    if (selected) {
                        actionListener.onPauseAll();
                    } else {
                        actionListener.onStartAll();
                    }
                }
            }
        });

        pauseView = new ImageView(context) {
            // Only the icon dims here; the text's override below dims the same icon.
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    pauseView.setAlpha(pressedAlpha);
                } else {
                    pauseView.setAlpha(normalAlpha);
                }
            }
        };
        pauseView.setId(R.id.id_download_tv_pause);
        pauseView.setImageResource(R.drawable.icon_pause);
        pauseView.setLayoutParams(new LayoutParams(Util.dipToPixel(context, 16), ViewGroup.LayoutParams.MATCH_PARENT));
        pauseView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((LayoutParams) pauseView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        ((LayoutParams) pauseView.getLayoutParams()).addRule(ALIGN_PARENT_LEFT, -1);
        ((LayoutParams) pauseView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 8);
        ((LayoutParams) pauseView.getLayoutParams()).leftMargin = Util.dipToPixel(context, 7);

        stopAllView = new TextView(context) {
            // Pressing the text dims pauseView rather than itself, so the icon follows the text
            // just as manageIcon follows manageView.
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    pauseView.setAlpha(pressedAlpha);
                } else {
                    pauseView.setAlpha(normalAlpha);
                }
            }
        };
        stopAllView.setText(context.getString(R.string.download_stop_all));
        stopAllView.setTextColor(Util.createColorStateList(color, pressedColor, disabledColor));
        stopAllView.setTextSize(12);
        stopAllView.setGravity(Gravity.CENTER);
        stopAllView.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        stopAllView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LayoutParams) stopAllView.getLayoutParams()).addRule(RIGHT_OF, pauseView.getId());
        ((LayoutParams) stopAllView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);

        // pauseView and stopAllView live inside buttonLayout, so their rules are relative to it,
        // not to this bar.
        buttonLayout.addView(pauseView);
        buttonLayout.addView(stopAllView);

        // 全选按钮
        selectAllBox = new ThreeStateCheckBox(context);
        selectAllBox.setId(R.id.id_download_ck_select_all);
        selectAllBox.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) selectAllBox.getLayoutParams()).addRule(ALIGN_PARENT_LEFT, -1);
        ((LayoutParams) selectAllBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // Reached only from a tap on the box itself, and only when the box is not disabled; the
        // value is the inner checkbox's new state.
        selectAllBox.setOnActionClickedListener(new ThreeStateCheckBox.OnActionClickedListener() {
            @Override
            public void onActionClicked(boolean selected) {
                if (actionListener != null) {
                    actionListener.onSelectAllChanged(selected);
                }
            }
        });

        selectAllLabel = new TextView(context);
        selectAllLabel.setText("全选");
        selectAllLabel.setTextColor(Util.createColorStateList(color, pressedColor, disabledColor));
        selectAllLabel.setTextSize(14);
        selectAllLabel.setGravity(Gravity.CENTER);
        selectAllLabel.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LayoutParams) selectAllLabel.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.slid_head_item_margin_bottom);
        ((LayoutParams) selectAllLabel.getLayoutParams()).addRule(RIGHT_OF, selectAllBox.getId());
        // The label toggles the box in code. When the box is disabled, toggle does nothing and
        // isChecked() is false, so the listener still hears onSelectAllChanged(false), unlike a
        // tap on the box itself.
        selectAllLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllBox.toggle();
                if (actionListener != null) {
                    actionListener.onSelectAllChanged(selectAllBox.isChecked());
                }
            }
        });

        // Children are added in drawing order: the select-all box and label come last and draw
        // over the count text where they overlap while the exit animation runs.
        addView(countView);
        addView(storageSpaceView);
        addView(manageView);
        addView(manageIcon);
        addView(buttonLayout);
        addView(selectAllBox);
        addView(selectAllLabel);

        // Shows the selecting layout and starts the box's entry animation; the constructor's
        // applyMode call then resets the visibility to the normal-mode layout with selected still
        // false.
        applyManageMode(context, true);
    }

    /**
     * Redraws the start/stop control for a flag value. true shows the start-all text in the accent
     * color with icon_start; false shows the stop-all text in the themed item color with
     * icon_pause. Both branches make pauseView visible, even in normal mode.
     */
    private void updateStartStopButton(Context context, boolean selected) {
        if (selected) {
            stopAllView.setText(context.getString(R.string.download_start_all));
            int color = getResources().getColor(R.color.color_common_accent);
            int pressedColor = ColorUtils.deriveColor(color, pressedAlpha);
            int disabledColor = ColorUtils.deriveColor(color, 0.3f);
            stopAllView.setTextColor(Util.createColorStateList(color, pressedColor, disabledColor));
            pauseView.setVisibility(VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_start);
            // SRC_ATOP paints the theme red only where the drawable is opaque, so the icon keeps
            // its shape.
            drawable.setColorFilter(new PorterDuffColorFilter(PluginRely.getColor(R.color.theme_red_font_color), PorterDuff.Mode.SRC_ATOP));
            pauseView.setImageDrawable(drawable);
        } else {
            stopAllView.setText(context.getString(R.string.download_stop_all));
            int color = ThemeManager.getInstance().getColor(R.color.item_h2_text_color);
            int pressedColor = ColorUtils.deriveColor(color, pressedAlpha);
            int disabledColor = ColorUtils.deriveColor(color, 0.3f);
            stopAllView.setTextColor(Util.createColorStateList(color, pressedColor, disabledColor));
            pauseView.setVisibility(VISIBLE);
            pauseView.setImageResource(R.drawable.icon_pause);
        }
    }

    /**
     * Sets up the views for a mode without touching selected or the start/stop text. Normal mode
     * shows count, storage and the manage icon and hides the start/stop and select-all views.
     * Clear mode hides count and storage, shows the start/stop views with the pause icon reset,
     * and relabels the manage button to clear with icon_clear.
     */
    private void applyMode(int mode) {
        switch (mode) {
            case normalMode:
                manageView.setText(context.getString(R.string.manage));
                manageIcon.setImageResource(R.drawable.icon_manage);
                manageIcon.setVisibility(VISIBLE);
                storageSpaceView.setVisibility(VISIBLE);
                countView.setVisibility(VISIBLE);
                selectAllBox.setVisibility(GONE);
                selectAllLabel.setVisibility(GONE);
                stopAllView.setVisibility(GONE);
                pauseView.setVisibility(GONE);
                break;
            case clearMode:
                stopAllView.setVisibility(VISIBLE);
                pauseView.setVisibility(VISIBLE);
                pauseView.setImageResource(R.drawable.icon_pause);
                storageSpaceView.setVisibility(GONE);
                countView.setVisibility(GONE);
                selectAllBox.setVisibility(GONE);
                selectAllLabel.setVisibility(GONE);
                manageView.setText(context.getString(R.string.clear));
                manageIcon.setImageResource(R.drawable.icon_clear);
                manageIcon.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Switches between the selecting layout (true) and the browsing layout (false). Most
     * visibility changes happen at once; only the select-all box animates in or out, and on exit
     * count and storage also grow in from zero scale.
     */
    private void applyManageMode(Context context, boolean selected) {
        if (selected) {
            manageView.setText(context.getString(R.string.cancel));
            manageIcon.setVisibility(GONE);
            selectAllBox.setVisibility(VISIBLE);
            selectAllLabel.setVisibility(VISIBLE);
            countView.setVisibility(GONE);
            storageSpaceView.setVisibility(GONE);

            // Alpha is zeroed first so the box stays hidden during the 100ms start delay before
            // the fade begins.
            selectAllBox.setAlpha(0);
            ObjectAnimator scaleXAnimator1 = ObjectAnimator.ofFloat(selectAllBox, "scaleX", 0, 1.0f);
            ObjectAnimator scaleYAnimator1 = ObjectAnimator.ofFloat(selectAllBox, "scaleY", 0, 1.0f);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(selectAllBox, "alpha", 0, 1.0f);
            scaleXAnimator1.setStartDelay(100);
            scaleYAnimator1.setStartDelay(100);
            alphaAnimator.setStartDelay(100);
            AnimatorSet animatorSet = new AnimatorSet();
            // These two play/with calls chain all three animators to start together; setDuration
            // on the set gives each 200ms, so the box appears between 100ms and 300ms after the
            // tap.
            animatorSet.play(scaleXAnimator1).with(scaleYAnimator1);
            animatorSet.play(scaleYAnimator1).with(alphaAnimator);
            animatorSet.setDuration(200);
            animatorSet.start();
        } else {
            manageView.setText(context.getString(R.string.manage));
            manageIcon.setImageResource(R.drawable.icon_manage);
            manageIcon.setVisibility(VISIBLE);
            // The label hides at once, but the box stays visible until the animation ends so it
            // can shrink out.
            selectAllLabel.setVisibility(GONE);
            countView.setVisibility(VISIBLE);
            storageSpaceView.setVisibility(VISIBLE);
            ObjectAnimator scaleXAnimator1 = ObjectAnimator.ofFloat(selectAllBox, "scaleX", 1.0f, 0);
            ObjectAnimator scaleYAnimator1 = ObjectAnimator.ofFloat(selectAllBox, "scaleY", 1.0f, 0);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(selectAllBox, "alpha", 0.5f, 0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(storageSpaceView, "alpha", 0, 1f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(storageSpaceView, "scaleX", 0, 1f);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(storageSpaceView, "scaleY", 0, 1f);
            ObjectAnimator animator4 = ObjectAnimator.ofFloat(countView, "alpha", 0, 1f);
            ObjectAnimator animator5 = ObjectAnimator.ofFloat(countView, "scaleX", 0, 1f);
            ObjectAnimator animator6 = ObjectAnimator.ofFloat(countView, "scaleY", 0, 1f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(scaleXAnimator1).with(scaleYAnimator1);
            animatorSet.play(scaleYAnimator1).with(alphaAnimator);
            // All four groups start together with no delay and run 200ms; count and storage grow
            // from zero scale while the box shrinks.
            animatorSet.play(animator).with(animator2).with(animator3);
            animatorSet.play(animator4).with(animator5).with(animator6);
            animatorSet.setDuration(200);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding here rather than above lets the shrink play; an AnimatorSet also
                    // calls onAnimationEnd after a cancel, so the box still ends up GONE.
                    selectAllBox.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Returns the shared flag, so after a start/stop tap or setSelectedState it reflects that
     * toggle, not only the manage state.
     */
    public boolean isSelecting() {
        return selected;
    }

    /**
     * Reads the inner checkbox, which setSelectAllChecked updates together with the box's stored
     * status.
     */
    public boolean isSelectAllChecked() {
        return selectAllBox.getInnerCheckedBox().isChecked();
    }

    /**
     * Acts only in normal mode; setting the unchecked status also lifts a disabled state and shows
     * the checkbox again. No listener is called.
     */
    public void resetSelectAllState() {
        if (mode != normalMode) {
            return;
        }
        selectAllBox.setCheckStatus(ThreeStateCheckBox.stateUnchecked);
    }

    /**
     * Changes the inner checkbox and, unless the box is disabled, its stored status. The disabled
     * icon stays as it was.
     */
    public void setSelectAllChecked(boolean selected) {
        selectAllBox.setChecked(selected);
    }

    /**
     * Stores count and storage text for later refreshes. readStyle 28 picks the
     * download_cart_count string and any other value download_book_count; both are formatted with
     * Locale.CHINESE.
     */
    public void updateCartInfo(int count, String storageSpace, int readStyle) {
        this.itemCount = count;
        this.storageSpace = storageSpace;
        countView.setText(String.format(Locale.CHINESE, 28 ==
                readStyle ? context.getString(R.string.download_cart_count) : context.getString(R.string.download_book_count), itemCount));
        storageSpaceView.setText(String.format(Locale.CHINESE, context.getString(R.string.download_storage_space), this.storageSpace));
    }

    /**
     * Same as updateCartInfo but with chapter strings: readStyle 28 picks
     * download_cartoon_chapter_count, any other value download_chapter_count.
     */
    public void updateChapterInfo(int count, String storageSpace, int readStyle) {
        this.itemCount = count;
        this.storageSpace = storageSpace;
        countView.setText(String.format(Locale.CHINESE, context.getString(28 == readStyle ?
                R.string.download_cartoon_chapter_count : R.string.download_chapter_count), itemCount));
        storageSpaceView.setText(String.format(Locale.CHINESE, context.getString(R.string.download_storage_space), this.storageSpace));
    }

    /**
     * Reformats from the stored itemCount with download_chapter_count, whatever readStyle the last
     * update used.
     */
    public void updateChapterCount() {
        countView.setText(String.format(Locale.CHINESE, context.getString(R.string.download_chapter_count), itemCount));
    }

    /**
     * Reformats from the stored storageSpace; unlike the other updates, this uses the default
     * locale.
     */
    public void updateStorageSpace() {
        storageSpaceView.setText(String.format(context.getString(R.string.download_storage_space), storageSpace));
    }

    /**
     * Programmatic counterpart of a manage tap: ignored in clear mode, and it changes the layout
     * without calling onManageEnter or onManageExit.
     */
    public void toggleManageMode() {
        if (mode != normalMode) {
            return;
        }
        selected = !selected;
        applyManageMode(context, selected);
    }

    /**
     * Sets the shared flag and redraws the start/stop control without calling the listener; true
     * shows start-all. It neither checks the mode nor changes the manage layout.
     */
    public void setSelectedState(boolean selected) {
        this.selected = selected;
        updateStartStopButton(context, selected);
    }

    public void setActionListener(ManageActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * true selects normal mode, false clear mode; selected is left as it was.
     */
    public void setIsManageType(boolean isManageType) {
        mode = isManageType ? normalMode : clearMode;
        applyMode(mode);
    }

    /**
     * Every callback is invoked from a click handler in this bar, after the bar has updated its
     * own views.
     */
    public interface ManageActionListener {

        /**
         * Normal mode only, after the selecting layout is shown.
         */
        void onManageEnter();

        /**
         * Normal mode only, after the count and storage layout is restored.
         */
        void onManageExit();

        /**
         * Clear-mode tap on the manage text or icon; the bar's state is left unchanged.
         */
        void onClearClick();

        /**
         * From a tap on the box or the label; false also arrives when the label is tapped while
         * the box is disabled.
         */
        void onSelectAllChanged(boolean selected);

        /**
         * Start/stop tap that set the shared flag to false.
         */
        void onStartAll();

        /**
         * Start/stop tap that set the shared flag to true.
         */
        void onPauseAll();
    }
}
