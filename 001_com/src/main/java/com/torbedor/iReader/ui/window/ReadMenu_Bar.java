/*
 * Builds and animates the reading menu on top of the base menu. build() inflates the title bar and
 * wires its buttons to one click listener, which forwards each button's Integer tag to
 * ListenerMenuBar. It also adds a floating chapter-jump reminder, an optional add-to-bookshelf
 * button and an eye-protection button, and positions the reminder and eye-protection button once
 * layout has run. setAddBkVisible, setAudioShowClickListener and setIRedPointListener are read
 * only inside build(), so they must be called before it. onEnterAnimation and onCloseAnimation
 * show and hide these extra views alongside the base menu's animations, and
 * refreshWhenNightChanged redraws them after a night-mode switch.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

/**
 * WindowReadMenu的子类，功能：阅读的菜单
 */
@SuppressLint("ViewConstructor")
public class ReadMenu_Bar extends WindowReadMenu {


    /**
     * Key made by appending a fixed suffix to the internal cache directory path returned by PATH.
     */
    public static final String EXTRA_GUIDE_SEND_GIFT = PATH.getCacheDirInternal() + ".key_send_gift_history";

    private NightShadowLinearLayout jumpLayout;
    private ImageView moreView;
    private Button packageOrderButton;
    private Button magazineHistoryButton;
    private ImageView ttsView;
    private ImageView jumpResetView;
    private ImageView vocabularyView;
    private PlayTrendsView playTrendsView;
    private AlphaAnimation alphaAnimation;
    private PlayTrendsView.EventListener audioShowClickListener;
    private WindowMenu_Bar.IRedPointListener redPointListener;
    private ImageView addBookshelfView;
    private ImageView protectEyeView;
    private View topView;
    /**
     * Read only in build(); when it is false at that point, no add-to-bookshelf button is created
     * and addBookshelfView stays null.
     */
    private boolean addBkVisible;

    public ReadMenu_Bar(Activity activity) {
        super(activity);
    }

    /**
     * A book id above zero marks the book as online; 0 or a negative id leaves mIsOnlineBook
     * false.
     */
    public ReadMenu_Bar(Activity activity, int bookId, boolean isNotCover, boolean isGiftSwitchOn) {
        super(activity);

        mBookId = bookId;
        mIsOnlineBook = bookId > 0;
        mIsNotCover = isNotCover;
        mIsGiftSwitchOn = isGiftSwitchOn;
    }

    public ReadMenu_Bar(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
    }

    public ReadMenu_Bar(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
    }

    /**
     * Called from build() once playTrendsView is found. The listener must be set through
     * setAudioShowClickListener before build(), because it is only read here. The view registered
     * with AudioPlayEntryUtils is removed again in onCloseAnimation().
     */
    private void initPlayEntry() {
        playTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
        playTrendsView.setDefaultPadding();
        playTrendsView.getPaint().setColor(getResources().getColor(R.color.audio_play_entry_read));
        playTrendsView.setViewBig();
        playTrendsView.setEventListener(audioShowClickListener);
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    /**
     * Reads the night flag from the general config at call time, so refreshWhenNightChanged can
     * call it again to swap the icon after a mode switch.
     */
    private Drawable getAddBookshelfDrawable() {
        Drawable enterShelfDrawable;
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        if (isNight) {
            enterShelfDrawable = getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night);
        } else {
            enterShelfDrawable = getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
        return enterShelfDrawable;
    }

    /**
     * These visibility helpers check for null, so calling them before build() does nothing instead
     * of failing.
     */
    public void GoneMore() {
        if (moreView != null) {
            moreView.setVisibility(GONE);
        }
    }

    public void GonePackOrder() {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(GONE);
        }
    }

    public void VISIBLEPackOrder() {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void build(int oritation) {
        super.build(oritation);

        // Inflated without a parent; its layout params come from addTitleBar below.
        ViewGroup titleBar = (ViewGroup) mInflater.inflate(R.layout.read_menu_head, null);
        topView = titleBar;
        ImageView back = titleBar.findViewById(R.id.read_back);
        moreView = titleBar.findViewById(R.id.read_more);
        packageOrderButton = (Button) titleBar.findViewById(R.id.menu_head_item_packageOrder);
        magazineHistoryButton = (Button) titleBar.findViewById(R.id.menu_head_magazine_history);

        ttsView = titleBar.findViewById(R.id.menu_head_item_tts);

        vocabularyView = (ImageView) titleBar.findViewById(R.id.menu_head_vocabulary);

        View redPointMore = titleBar.findViewById(R.id.redpoint_more);
        View redPointTts = titleBar.findViewById(R.id.redpoint_tts);
        // The ids passed for the red points, 9 and 4, are the same codes given as tags to the TTS
        // and more buttons below.
        if (redPointListener != null) {
            redPointListener.onViewShow(9, redPointTts);
            redPointListener.onViewShow(4, redPointMore);
        }
        playTrendsView = titleBar.findViewById(R.id.audio_playentry_read_txt);
        initPlayEntry();
        back.setOnClickListener(onMenuClickListener);
        moreView.setOnClickListener(onMenuClickListener);
        packageOrderButton.setOnClickListener(onMenuClickListener);
        magazineHistoryButton.setOnClickListener(onMenuClickListener);
        ttsView.setOnClickListener(onMenuClickListener);
        vocabularyView.setOnClickListener(onMenuClickListener);

        // Each tag is the menu code sent to ListenerMenuBar.onMenuBar. onMenuClickListener casts
        // the tag to Integer, so every view that gets this listener needs an Integer tag.
        back.setTag(1);
        moreView.setTag(4);
        packageOrderButton.setTag(6);
        magazineHistoryButton.setTag(10);
        ttsView.setTag(9);
        vocabularyView.setTag(24);
        addTitleBar(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //设置jumpLayout
        try {
            // Any Throwable while building the reminder is caught below, and the menu carries on
            // without adding it.
            jumpLayout = (NightShadowLinearLayout) RelativeLayout.inflate(getContext(), R.layout.read_jump_remind, null);
            jumpLayout.setRadius(APP.getResources().getDimensionPixelSize(R.dimen.radius_4dp), APP.getResources().getDimensionPixelSize(R.dimen.radius_4dp));
            jumpLayout.setVisibility(GONE);

            jumpResetView = jumpLayout.findViewById(R.id.read_jump_reset);
            TextView currJumpView = jumpLayout.findViewById(R.id.read_chap_currJump);
            TextView currTitleView = jumpLayout.findViewById(R.id.read_chap_Name);

            setReadJumpRemind(jumpLayout, jumpResetView, currTitleView, currJumpView);
            // Posted so the tops of mButtomLayout and mBottomViewGroup are read after layout. The
            // 200dp-wide reminder is centred and placed 80dp above the bottom menu. For example,
            // with the bottom layout top at 1500px, the group top at 0 and 80dp at 240px,
            // topMargin is 1260px.
            mButtomLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dipToPixel(getContext(), 200), RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lp.topMargin = mButtomLayout.getTop() + mBottomViewGroup.getTop() - Util.dipToPixel(getContext(), 80);
                    addView(jumpLayout, lp);
                }
            });
        } catch (Throwable e) {

        }
        if (addBkVisible) {
            addBookshelfView = new ImageView(getContext());
            addBookshelfView.setImageDrawable(getAddBookshelfDrawable());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Puts the button on the right edge, 57dp below the bottom of the menu head.
            lp.topMargin = Util.dipToPixel2(getContext(), 57) + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
            addBookshelfView.setLayoutParams(lp);
            addBookshelfView.setOnClickListener(onMenuClickListener);
            addBookshelfView.setTag(18);
            addView(addBookshelfView, lp);
        }
        // 护眼模式按钮: tag 5, left of the bottom menu, level with the night button
        protectEyeView = new ImageView(getContext());
        protectEyeView.setTag(5);
        protectEyeView.setOnClickListener(onMenuClickListener);
        // The 53dp square starts with zero margins; fixProtectEyePosition moves it once the bottom
        // menu has been laid out.
        addView(protectEyeView, new RelativeLayout.LayoutParams(Util.dipToPixel2(getContext(), 53), Util.dipToPixel2(getContext(), 53)));
        refreshEyeProtectImage();
        // Posted because mButtomLayout and mNightLayout report no useful top until layout has run.
        mButtomLayout.post(new Runnable() {
            @Override
            public void run() {
                fixProtectEyePosition();
            }
        });
        Util.setContentDesc(titleBar, "window_title_bar");
        Util.setContentDesc(back, "back_button");
        Util.setContentDesc(moreView, "more_button");
        Util.setContentDesc(ttsView, "TTS");
        Util.setContentDesc(packageOrderButton, "order");
        Util.setContentDesc(jumpResetView, "progress_restore_button");
    }

    /** The eye-protection button shows the stored setting. */
    public void refreshEyeProtectImage() {
        // protectEyeView is null until build() creates it.
        if (protectEyeView == null) {
            return;
        }
        boolean on = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        protectEyeView.setImageResource(on ? R.drawable.menu_eyes_icon2 : R.drawable.menu_eyes_icon1);
        Util.setContentDesc(protectEyeView, on ? "eye_protect/on" : "eye_protect/off");
    }

    /** Moves the eye-protection button level with the night button after the menu is laid out again. */
    public void fixProtectEyePosition() {
        // The top is the bottom layout's top plus the night layout's top inside it, so the button
        // sits level with the night button, 13dp from the left. setLayoutParams asks for a new
        // layout, so it is skipped when both margins already match.
        if (protectEyeView == null || mNightLayout == null) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) protectEyeView.getLayoutParams();
        int top = mButtomLayout.getTop() + mNightLayout.getTop();
        int left = Util.dipToPixel(getContext(), 13);
        if (lp.topMargin != top || lp.leftMargin != left) {
            lp.topMargin = top;
            lp.leftMargin = left;
            protectEyeView.setLayoutParams(lp);
        }
    }

    public void goneTTS() {
        if (ttsView != null) {
            ttsView.setVisibility(GONE);
        }
    }

    public void goneVocabulary() {
        if (vocabularyView != null) {
            vocabularyView.setVisibility(GONE);
        }
    }

    /** The title bar at the top of the menu; null before build. */
    public View getTopView() {
        return topView;
    }

    public void isMagazine(boolean isMagazine) {
        if (magazineHistoryButton == null) {
            return;
        }
        magazineHistoryButton.setVisibility(isMagazine ? VISIBLE : GONE);
    }

    @Override
    public void onCloseAnimation() {
        // Returns early while the base menu's animing flag is set.
        if (animing)
            return;
        // Unregisters the view that initPlayEntry added to AudioPlayEntryUtils.
        AudioPlayEntryUtils.removeView(playTrendsView);
        if (protectEyeView != null) {
            protectEyeView.setVisibility(GONE);
        }
        mButtomLayout.getMeasuredHeight();
        Animation titleBack = AnimationUtils.loadAnimation(
                getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        titleBack.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(titleBack);
        // The jump reminder only fades to alpha 0 over 200ms; its visibility is not changed here.
        ObjectAnimator.ofFloat(jumpLayout, "alpha", 1, 0).setDuration(200)
                .start();
        if (addBookshelfView != null) {
            Animation bookshelfBack = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            // fillAfter keeps the bookshelf button in its slid-out position, because the view
            // stays attached.
            bookshelfBack.setFillAfter(true);
            addBookshelfView.startAnimation(bookshelfBack);
        }
        // The idea entrance runs the night layout's hide animation so the two move together, but
        // only while the entrance is visible.
        Animation animation = mNightLayout.hideWithAnimation();
        if ((null != mIdeaEntranceView) && (mIdeaEntranceView.getVisibility() == VISIBLE)) {
            mIdeaEntranceView.startAnimation(animation);
        }

    }

    @Override
    public void onEnterAnimation() {
        if (animing)
            return;

        Animation titleEnter = AnimationUtils.loadAnimation(
                getContext(), R.anim.slide_in_top);
        super.onEnterAnimation();
        onStartTitleAnimation(titleEnter);
        // The reminder is hidden outright on entry, while the eye-protection button hidden in
        // onCloseAnimation is shown again.
        jumpLayout.setVisibility(GONE);
        if (protectEyeView != null) {
            protectEyeView.setVisibility(VISIBLE);
        }
        if (addBookshelfView != null) {
            Animation bookshelfEnter = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            addBookshelfView.startAnimation(bookshelfEnter);
        }
        Animation animation = mNightLayout.showWithAnimation();
        if ((null != mIdeaEntranceView) && (mIdeaEntranceView.getVisibility() == VISIBLE)) {
            mIdeaEntranceView.startAnimation(animation);
        }

    }

    /**
     * Visible views are invalidated so they redraw in the current mode's colours. The bookshelf
     * and idea icons also get their drawables chosen again, because invalidating alone does not
     * change the image resource.
     */
    public void refreshWhenNightChanged() {
        if (jumpLayout != null && jumpLayout.getVisibility() == VISIBLE) {
            jumpLayout.invalidate();
        }
        if (addBookshelfView != null && addBookshelfView.getVisibility() == VISIBLE) {
            addBookshelfView.setImageDrawable(getAddBookshelfDrawable());
        }
        if (mIdeaEntranceView != null && mIdeaEntranceView.getVisibility() == VISIBLE) {
            mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
        }
        if (mJumpLayout != null) {
            mJumpLayout.invalidate();
        }

        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == VISIBLE) {
            int childCount = mTitleBarLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }

        if (mButtomLayout != null && mButtomLayout.getVisibility() == VISIBLE) {
            int childCount = mButtomLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    /**
     * Read only by build(); it has no effect on an already built menu.
     */
    public void setAddBkVisible(boolean addBkVisible) {
        this.addBkVisible = addBkVisible;
    }

    /**
     * Read only in initPlayEntry during build(), so setting it later does not reach
     * playTrendsView.
     */
    public void setAudioShowClickListener(PlayTrendsView.EventListener audioShowClickListener) {
        this.audioShowClickListener = audioShowClickListener;
    }

    /**
     * onMenuClickListener adds this top padding to the title bar's top when it computes the offset
     * it reports.
     */
    public void setBarPadding(int h) {
        mTitleBarLayout.setPadding(0, h, 0, 0);
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener ll) {
        redPointListener = ll;
    }

    private ListenerMenuBar listenerMenuBar;

    public void setListenerMenuBar(ListenerMenuBar ll) {
        listenerMenuBar = ll;
    }

    private View.OnClickListener onMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // h is where the title bar's content starts, the bar's top plus its top padding, and
            // it is passed as the last argument. Util.inQuickClick suppresses forwarding repeated
            // taps, but the bookshelf slide-out below still runs.
            int tag = (Integer) v.getTag();
            int h = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (listenerMenuBar != null && !Util.inQuickClick()) {
                listenerMenuBar.onMenuBar(getId(), tag, 0, h);
            }
            // 加入书架按钮：滑出后移除
            if (tag == 18 && addBookshelfView != null) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted to the application handler, so the view is detached
                        // after the animation-end callback returns rather than inside it.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(addBookshelfView);
                                // Cleared so the close animation and night refresh skip the
                                // removed button.
                                addBookshelfView = null;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                addBookshelfView.startAnimation(animation);
            }
        }
    };

    @Override
    public void showLayout(View titleView, View menuView, View buttomview, int state) {
        super.showLayout(titleView, menuView, buttomview, state);
        // After the base menu shows the layouts, the jump reminder fades out over 200ms and is set
        // to GONE only when the fade ends.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(jumpLayout, "alpha", 1, 0);
        alpha.setDuration(200);
        alpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                jumpLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alpha.start();
    }
}
