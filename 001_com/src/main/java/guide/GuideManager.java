/*
 * Shows one-time guide overlays through a single popup field: a book-creation hint, a reading
 * swipe hint, and three comic bullet-comment hints for count, drag and input. Each show method
 * builds a layout, positions parts from screen coordinates passed in, shows it and stores a seen
 * flag through SPHelperTemp. It then installs a dismiss listener that reports the guide key to
 * Listener. Click handlers read the popup through getPopup when the click arrives, so they act on
 * whichever popup is current. The count and input guides have a second step that swaps new content
 * into the open popup instead of opening another.
 */
package guide;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cartoon.view.DanMuCountView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class GuideManager implements View.OnTouchListener {

    /**
     * While this is non-null and showing, tryShowGuide and the cartoon and read-center methods
     * return without showing anything.
     */
    public AnimatedPopupWindow popup;

    public  Listener listener;
    /**
     * Static, so it counts book-creation guides shown across all instances; tryShowGuide adds one
     * after each.
     */
    public static  int guideShowCount;

    /**
     * Reads the field at call time, so a listener using it dismisses the popup current when the
     * event arrives.
     */
    public static AnimatedPopupWindow getPopup(GuideManager manager){return  manager.popup;}

    public static AnimatedPopupWindow setPopup(GuideManager manager, AnimatedPopupWindow popup){
        manager.popup = popup;
        return popup;
    }

    public static Listener getListener(GuideManager manager){return  manager.listener;}

    /**
     * Dismissing reports key and clears popup, so isPopupShowing turns false and another guide may
     * show. Any touch reaching the interceptor closes the guide; returning false leaves the event
     * unconsumed. A later setOnDismissListener on the same popup replaces the dismiss listener set
     * here.
     */
    private void bindListeners(final String key) {
        if (popup != null) {
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (listener != null) {
                        listener.onGuideDismissed(key);
                    }
                    popup = null;
                }
            });
        }
        if (popup != null) {
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    dismissPopup();
                    return false;
                }
            });
        }
    }

    public void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Falls back to 0 when no guide is visible.
     */
    public int getPopupIndex() {
        if (popup != null && popup.isShowing()) {
            return popup.index;
        }
        return 0;
    }

    public ColorMatrixColorFilter getNightColorFilter() {
        return Util.getNightModeColorFilter();
    }

    public boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Returning false means the manager never consumes a touch it is registered for.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }


    /**
     * Passes two zeros, so a book-creation guide opened this way puts the book frame at the
     * popup's top-left corner.
     */
    public void showGuide(Activity activity, View anchor, final String key) {
        int[] points = new int[2];
        tryShowGuide(activity, anchor, points, key);
    }

    /**
     * Only the guideNew2 key leads anywhere; other keys return without showing.
     */
    public void tryShowGuide(Activity activity, View anchor, int[] points,String guideKey) {
        if (activity == null || activity.isFinishing() || anchor == null) {
            return;
        }
        if (isPopupShowing()) {
            return;
        }
        if ("guideNew2".equals(guideKey )) {
            // While the stored run count is 0 or 1, or absent (read as 0), the guide stays hidden;
            // from 2 on it shows.
            if (SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0) < 2) {
              return;
            }
            showCreateBookGuide(activity, anchor, points);
            GuideManager.guideShowCount ++;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Receives the key that was passed to the show method when that guide's popup closes.
     */
    public interface Listener {
        void onGuideDismissed(final String key);
    }


    //漫画弹幕
    public void showDanMuCountGuide(final Activity activity, View anchor, final String key,  final int[] position) {
        // Reads position[0] for the count step and position[2] for the switch step, so the array
        // needs at least three values. Key cartoonDanMuCountView shows the count step, which moves
        // to the switch step on click; any other key shows only the switch step.
        if (isPopupShowing() || activity == null) {
            return;
        }
        final ViewGroup contentGroup;
        if ("cartoonDanMuCountView".equals(key)) {
            contentGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_count_view, null);
            DanMuCountView danMuCountView = (DanMuCountView) contentGroup.findViewById(R.id.danmu_count_view);
            // A fixed sample count with dragging off, so the preview cannot be moved.
            danMuCountView.setDanmuCount("42");
            danMuCountView.setDragEnable(false);
            contentGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the stored bullet-comment switch is off (it defaults to on), the switch
                    // step is skipped and the guide closes.
                    if (!SPHelper.getInstance().getBoolean("key_danmu_switch", true)) {
                        if (getPopup(GuideManager.this) != null) {
                            getPopup(GuideManager.this).dismiss();
                        }
                        return;
                    }
                    SPHelperTemp.getInstance().setBoolean("cartoonDanMuSwitch", true);

                    ViewGroup guideGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_switch, null);
                    View rlGuide = guideGroup.findViewById(R.id.guide_danmu_switch);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlGuide.getLayoutParams();
                    // For example, if position[2] is 300 and dipToPixel2(6) returns 18, the top
                    // margin is 282.
                    params.topMargin = position[2] - Util.dipToPixel2(6);
                    rlGuide.setLayoutParams(params);

                    View bindArrow = guideGroup.findViewById(R.id.dm_guid_arrow);
                    RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) bindArrow.getLayoutParams();
                    // The arrow's bottom margin is dipToPixel2(14) minus that top margin; with 42
                    // and 282 it is -240, so the arrow follows the hint's top.
                    arrowParams.bottomMargin = Util.dipToPixel2(14) - (position[2] - Util.dipToPixel2(6));
                    bindArrow.setLayoutParams(arrowParams);
                    guideGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getPopup(GuideManager.this) != null) {
                                getPopup(GuideManager.this).dismiss();
                            }
                        }
                    });
                    // The popup stays open and keeps its dismiss listener; only the content held
                    // by its content view's parent changes.
                    if (getPopup(GuideManager.this) != null && getPopup(GuideManager.this).getContentView() != null && getPopup(GuideManager.this).getContentView().getParent() != null) {
                        //必须先清除已有view，否则会添加多个布局
                        ViewGroup viewGroup = (ViewGroup) getPopup(GuideManager.this).getContentView().getParent();
                        viewGroup.removeAllViews();
                        viewGroup.addView(guideGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            });
        } else {
            // Switch-only variant: any tap closes the guide.
            contentGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_switch, null);
            contentGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getPopup(GuideManager.this) != null) {
                        getPopup(GuideManager.this).dismiss();
                    }
                }
            });
        }

        // With clipping off the popup may extend past the screen edges.
        popup = new AnimatedPopupWindow(contentGroup);
        popup.setClippingEnabled(false);

        // Written before showing, and AnimatedPopupWindow.showAtLocation swallows exceptions, so
        // the flag is stored even if showing fails.
        SPHelperTemp.getInstance().setBoolean(key, true);

        // Same margin rule as the click step, but the count step uses position[0].
        if ("cartoonDanMuCountView".equals(key)) {
            View rlGuide = contentGroup.findViewById(R.id.dm_guide_count);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlGuide.getLayoutParams();
            params.topMargin = position[0] - Util.dipToPixel2(6);
            rlGuide.setLayoutParams(params);
        } else {
            View rlGuide = contentGroup.findViewById(R.id.guide_danmu_switch);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlGuide.getLayoutParams();
            params.topMargin = position[2] - Util.dipToPixel2(6);
            rlGuide.setLayoutParams(params);

            View bindArrow = contentGroup.findViewById(R.id.dm_guid_arrow);
            RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) bindArrow.getLayoutParams();
            arrowParams.bottomMargin = Util.dipToPixel2(14) - (position[2] - Util.dipToPixel2(6));
            bindArrow.setLayoutParams(arrowParams);
        }
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

        // This listener leaves popup set; isPopupShowing still reports false afterwards because
        // the closed popup is no longer showing.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onGuideDismissed(key);
                }
            }
        });
    }

    /**
     * position gives a bullet comment's left, top, right and bottom; for any other length the
     * layout's own placement stays. The overlay sits on the decor view and closes on any tap.
     */
    public void showDanMuDragGuide(Activity activity, final String key,  final int[] position) {
        if (isPopupShowing() || activity == null) {
            return;
        }
        final ViewGroup contentGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_drag, null);

        if (position != null && position.length == 4) {
            View borderView = contentGroup.findViewById(R.id.danmu_border_view);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) borderView.getLayoutParams();
            // The frame grows by add on each side: for bounds 100, 200, 300, 260 and add of 30, it
            // is 260 wide and 120 tall, with margins 70 left and 170 top.
            int add = Util.dipToPixel(activity, 10);
            layoutParams.width = position[2] - position[0] + 2 * add;
            layoutParams.height = position[3] - position[1] + 2 * add;

            layoutParams.leftMargin = position[0] - add;
            layoutParams.topMargin = position[1] - add;
            borderView.setLayoutParams(layoutParams);

            View bindArrow = contentGroup.findViewById(R.id.dm_guid_arrow);
            RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) bindArrow.getLayoutParams();
            // Lowers the arrow's bottom margin from the XML by the frame's top margin, 170 in that
            // example.
            arrowParams.bottomMargin = arrowParams.bottomMargin - layoutParams.topMargin;
            bindArrow.setLayoutParams(arrowParams);
        }

        contentGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPopup(GuideManager.this) != null) {
                    getPopup(GuideManager.this).dismiss();
                }
            }
        });
        popup = new AnimatedPopupWindow(contentGroup);
        popup.setClippingEnabled(false);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Always stored as cartoonDanMuDrag, whatever key is, and only after showing.
        SPHelperTemp.getInstance().setBoolean("cartoonDanMuDrag", true);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onGuideDismissed(key);
                }
                popup = null;
            }
        });
    }

    /**
     * Builds a copy of the comic input bar with most parts hidden, then on click moves to a
     * bubble-style step. isShowingDanMuMenu picks which panel keeps its space: the style panel
     * when true, the menu panel when false.
     */
    public void showDanMuInputGuide(final Activity activity, final View anchor, final String key, final boolean isShowingDanMuMenu) {
        if (isPopupShowing() || activity == null) {
            return;
        }
        final ViewGroup contentGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_input, null);

        RelativeLayout rlLayout = (RelativeLayout) contentGroup.findViewById(R.id.bottom_layout);
        if (anchor != null) {

            // Padding is the gap between the anchor's bottom and the decor view's bottom, so the
            // copy's lower edge meets the anchor; 1920 and 1800 give 120.
            int h = activity.getWindow().getDecorView().getBottom() - anchor.getBottom();

            rlLayout.setPadding(0, 0, 0, h);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the count guide, a switch stored as off closes the guide instead of
                // showing the bubble step.
                if (!SPHelper.getInstance().getBoolean("key_danmu_switch", true)) {
                    if (getPopup(GuideManager.this) != null) {
                        getPopup(GuideManager.this).dismiss();
                    }
                    return;
                }
                SPHelperTemp.getInstance().setBoolean("cartoonDanMuBubble", true);

                ViewGroup guideGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_bubble, null);
                RelativeLayout rlLayout = (RelativeLayout) guideGroup.findViewById(R.id.bottom_layout);

                if (anchor != null) {
                    int h = activity.getWindow().getDecorView().getBottom() - anchor.getBottom();
                    rlLayout.setPadding(0, 0, 0, h);
                }

                // The bubble step inflates a fresh bar, landscape or portrait per
                // Util.isLandscape, rather than reusing the first step's views.
                ViewGroup view;
                if (Util.isLandscape(activity)) {
                    view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.cartoon_pop_adjust_view_land, null);
                } else {
                    view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.cartoon_pop_adjust_view, null);
                }
                View mDMStyleView = (View) view.findViewById(R.id.danmu_select_style_view);
                View contentView = view.findViewById(R.id.cartoon_menu_menus);
                if (mDMStyleView != null && contentView != null) {
                    // INVISIBLE keeps a view's space while GONE removes it, so the chosen panel
                    // still shapes the layout without being drawn.
                    mDMStyleView.setVisibility(isShowingDanMuMenu ? View.INVISIBLE : View.GONE);
                    contentView.setVisibility(isShowingDanMuMenu ? View.GONE : View.INVISIBLE);
                }
                View rootView = view.findViewById(R.id.cartoon_read_pre_top);
                if (rootView != null) {
                    rootView.setVisibility(View.INVISIBLE);
                }
                View view0 = view.findViewById(R.id.divide_0);
                if (view0 != null) {
                    view0.setVisibility(View.INVISIBLE);
                }
                LinearLayout menuLayout = (LinearLayout) view.findViewById(R.id.menu_ll);
                if (menuLayout != null) {
                    menuLayout.setVisibility(View.INVISIBLE);
                }
                View doneBtn = view.findViewById(R.id.cartoon_danmu_edit_commit);
                if (doneBtn != null) {
                    doneBtn.setVisibility(View.INVISIBLE);
                }
                View bg = view.findViewById(R.id.cartoon_danmu_edit_bg_view);
                if (bg != null) {
                    bg.setVisibility(View.INVISIBLE);
                }
                EditText group = (EditText) view.findViewById(R.id.cartoon_danmu_edit);
                if (group != null) {
                    group.setVisibility(View.INVISIBLE);
                }

                // In this step only the style-button hint and the bubble icon are shown.
                View clickGuide = view.findViewById(R.id.danmu_style_btn_guide);
                if (clickGuide != null) {
                    clickGuide.setVisibility(View.VISIBLE);
                }

                ImageView mDMStyleIcon = (ImageView) view.findViewById(R.id.danmu_style_btn);
                if (mDMStyleIcon != null) {
                    mDMStyleIcon.setImageResource(R.drawable.icon_bubble_unselect);
                    mDMStyleIcon.setVisibility(View.VISIBLE);
                }

                View.OnClickListener onClick=new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getPopup(GuideManager.this) != null) {
                            getPopup(GuideManager.this).dismiss();
                        }
                    }
                };
                if (group != null) {
                    group.setCursorVisible(false);
                    group.setOnClickListener(onClick);
                }
                // This rlLayout is the bottom container of guideGroup, not the first step's.
                rlLayout.addView(view);
                rlLayout.setBackgroundColor(Color.TRANSPARENT);
                rlLayout.setOnClickListener(onClick);
                guideGroup.setOnClickListener(onClick);
                if (getPopup(GuideManager.this) != null && getPopup(GuideManager.this).getContentView() != null && getPopup(GuideManager.this).getContentView().getParent() != null) {
                    //必须先清除已有view，否则会添加多个布局
                    ViewGroup viewGroup = (ViewGroup) getPopup(GuideManager.this).getContentView().getParent();
                    viewGroup.removeAllViews();
                    viewGroup.addView(guideGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                }

            }
        };

        contentGroup.setOnClickListener(onClickListener);

        // The first step hides the same parts except two: the edit field stays visible, and the
        // edit background gets the guide's own drawable. The style-button hint is not turned on
        // here.
        ViewGroup view;
        if (Util.isLandscape(activity)) {
            view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.cartoon_pop_adjust_view_land, null);
        } else {
            view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.cartoon_pop_adjust_view, null);
        }
        View mDMStyleView = (View) view.findViewById(R.id.danmu_select_style_view);
        View contentView = view.findViewById(R.id.cartoon_menu_menus);
        if (mDMStyleView != null && contentView != null) {
            mDMStyleView.setVisibility(isShowingDanMuMenu ? View.INVISIBLE : View.GONE);
            contentView.setVisibility(isShowingDanMuMenu ? View.GONE : View.INVISIBLE);
        }
        View rootView = view.findViewById(R.id.cartoon_read_pre_top);
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
        View view0 = view.findViewById(R.id.divide_0);
        if (view0 != null) {
            view0.setVisibility(View.INVISIBLE);
        }
        LinearLayout menuLayout = (LinearLayout) view.findViewById(R.id.menu_ll);
        if (menuLayout != null) {
            menuLayout.setVisibility(View.INVISIBLE);
        }
        View doneBtn = view.findViewById(R.id.cartoon_danmu_edit_commit);
        if (doneBtn != null) {
            doneBtn.setVisibility(View.INVISIBLE);
        }
        View bg = view.findViewById(R.id.cartoon_danmu_edit_bg_view);
        if (bg != null) {
            bg.setBackgroundResource(R.drawable.bg_shape_danmu_input_guide);
        }
        EditText group = (EditText) view.findViewById(R.id.cartoon_danmu_edit);
        if (group != null) {
            group.setCursorVisible(false);
            group.setOnClickListener(onClickListener);
        }

        ImageView mDMStyleIcon = (ImageView) view.findViewById(R.id.danmu_style_btn);
        if (mDMStyleIcon != null) {
            mDMStyleIcon.setImageResource(R.drawable.icon_bubble_unselect);
            mDMStyleIcon.setVisibility(View.VISIBLE);
        }
        rlLayout.addView(view);
        rlLayout.setBackgroundColor(Color.TRANSPARENT);
        rlLayout.setOnClickListener(onClickListener);

        popup = new AnimatedPopupWindow(contentGroup);
        popup.setClippingEnabled(false);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Stored as cartoonDanMuInput whatever key is; cartoonDanMuBubble is set only when the
        // bubble step is reached.
        SPHelperTemp.getInstance().setBoolean("cartoonDanMuInput", true);

        // The bubble step keeps this popup, so this listener also fires when that step closes.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onGuideDismissed(key);
                }
                popup = null;
            }
        });

    }

    /**
     * When position has two or more values, indexes 0 and 1 give the book frame's left and top,
     * and anchor must be a BookImageView. Its cover drawable, when present, sets the frame size.
     * No isPopupShowing check here; tryShowGuide makes it.
     */
    public void showCreateBookGuide(Activity activity, View anchor, final int[] position) {
        ViewGroup contentGroup = (ViewGroup) BasePopupWindow.inflateLayout(activity, R.layout.guide_create_book_group);
        RelativeLayout rl_book = (RelativeLayout) contentGroup.findViewById(R.id.rl_book);
        ImageView iv_touch = (ImageView) contentGroup.findViewById(R.id.iv_touch);
        ImageView iv_touch_circle = (ImageView) contentGroup.findViewById(R.id.iv_touch_circle);

        if (position != null && position.length > 1) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_book.getLayoutParams();
            layoutParams.topMargin = position[1];
            layoutParams.leftMargin = position[0];
            if (((BookImageView)anchor).getBookCoverDrawable() != null) {
                layoutParams.height = ((BookImageView)anchor).getBookCoverDrawable().getCoverHeight();
                layoutParams.width = ((BookImageView)anchor).getBookCoverDrawable().getCoverWidth();
            }
            rl_book.setLayoutParams(layoutParams);
        }

        popup = new AnimatedPopupWindow(contentGroup);
        // A fully transparent background replaces the translucent one set by BasePopupWindow.
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            rl_book.getBackground().setColorFilter(getNightColorFilter());
            iv_touch.setColorFilter(getNightColorFilter());
        }
        popup.setWidth(DeviceInfor.DisplayWidth());
        // Height is the display height minus Util.getStatusBarHeight and Util.getMZSmartBarHeight.
        popup.setHeight(DeviceInfor.DisplayHeight() - Util.getStatusBarHeight() - Util.getMZSmartBarHeight());
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // The popup is focusable and outside-touchable, but with touchable false it does not
        // receive touch events itself.
        popup.setTouchable(false);
        popup.setClippingEnabled(false);
        popup.showAtLocation(anchor, Gravity.TOP, 0, 0);

        // The circle fades between alpha 0.5 and 0.2 while scaling between full and half size
        // around its center, each pass one second, reversing forever; the touch icon reuses only
        // the scale animation.
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.5F, 0.2F);
        alphaAnim.setDuration(1000L);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0F, 0.5F, 1.0F, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        scaleAnim.setDuration(1000L);
        scaleAnim.setRepeatMode(Animation.REVERSE);
        scaleAnim.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(alphaAnim);
        animationSet.addAnimation(scaleAnim);

        animationSet.setRepeatMode(Animation.REVERSE);
        animationSet.setRepeatCount(Animation.INFINITE);
        iv_touch_circle.startAnimation(animationSet);
        iv_touch.startAnimation(scaleAnim);

        // bindListeners makes this guide close on any touch reaching the interceptor; the flag
        // uses the key tryShowGuide matches.
        final String guideNew2 = "guideNew2";
        bindListeners(guideNew2);

        SPHelperTemp.getInstance().setBoolean(guideNew2, true);
    }

    /**
     * Loops a swipe hint: a finger slides left while a line stretches behind it, then the line
     * shrinks away and the views fade. The animator maps 0 to 1 over 1.5 seconds, repeats until
     * dismissal cancels it, and starts before the popup shows.
     */
    public void showReadCenterGuide(Activity activity, final String key) {
        if (isPopupShowing() || activity == null) {
            return;
        }
        View contentGroup = BasePopupWindow.inflateLayout(activity, R.layout.guide_read_center_remind);
        popup = new AnimatedPopupWindow(contentGroup);
        popup.setClippingEnabled(false);

        final ImageView line = (ImageView) contentGroup.findViewById(R.id.guide_read_line);
        final ImageView finger = (ImageView) contentGroup.findViewById(R.id.guide_read_finger);
        final View text = contentGroup.findViewById(R.id.guide_read_text);

        // Negative, so the finger moves left by dipToPixel2(96) pixels.
        final int offset = -Util.dipToPixel2(APP.getAppContext(), 96);
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                // Text alpha rises to 0.2 by fraction 0.5 (0.4v), then to 1 by 0.6 (8v - 3.8 gives
                // 0.2 and 1.0), holds until 0.9, and fades to 0 at 1.
                float v = anim.getAnimatedFraction();
                if (v <= 0.5F) {
                    text.setAlpha(2.0F * v / 5.0F);
                } else if (v< 0.6) {
                    text.setAlpha(8.0F * v - 3.8f);
                } else if (v < 0.9) {
                    text.setAlpha(1.0f);
                } else {
                    text.setAlpha(10.0F - v * 10.0F);
                }
                // Up to 0.1 the finger and line fade in, the line held at 0.3933 of its width and
                // pinned at its right edge.
                if (v <= 0.1F) {
                    line.setPivotX(line.getWidth());
                    finger.setTranslationX(0);
                    line.setScaleX(0.3933f);
                    finger.setAlpha(v * 10.0F);
                    line.setAlpha(v* 10.0F);
                } else if (v < 0.4) {
                    line.setPivotX(line.getWidth());
                    float k = (float) (v * 2.5);
                    finger.setTranslationX(offset * k);
                    line.setScaleX(0.3933f + 0.6077f * k);
                } else if (v < 0.8) {
                    finger.setTranslationX(offset);
                    line.setScaleX(1f);
                } else if (v < 0.9) {
                    line.setPivotX(0);
                    line.setScaleX(5.0F - v*5.0F);
                } else {
                    line.setPivotX(0);
                    line.setScaleX(5.0F - v *5.0F);
                    finger.setAlpha(10.0F - v * 10.0F);
                    line.setAlpha(10.0F - v * 10.0F);
                }
            }
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();

        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Always stored as guideNew15, whatever key is.
        SPHelperTemp.getInstance().setBoolean("guideNew15", true);

        // The next setOnDismissListener replaces the one bound here; the touch interceptor stays,
        // and dismissal now also cancels the animator.
        bindListeners(key);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onGuideDismissed(key);
                }
                popup = null;
                animator.cancel();
            }
        });

    }

}
