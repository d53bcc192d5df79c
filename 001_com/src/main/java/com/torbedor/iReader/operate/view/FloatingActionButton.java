/*
 * Image button that shows and hides with a 200ms scale animation about its centre. It counts only
 * INVISIBLE as hidden, so show and hide act only when that state would change.
 */
package com.torbedor.iReader.operate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageButton;

public class FloatingActionButton extends AppCompatImageButton {

    private static final int ANIMATION_DURATION_MS = 200;
    private Animation showAnimation;
    private Animation hideAnimation;

    public FloatingActionButton(Context context) {
        this(context,null);
    }
    public FloatingActionButton(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createAnimations();
    }
    /**
     *  创建显示动画：以自身中心为缩放中心，从 0 放大到 1
     */
    private void createShowAnimation() {
        showAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        showAnimation.setDuration(ANIMATION_DURATION_MS);
    }
    private void createHideAnimation() {
        hideAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        hideAnimation.setDuration(ANIMATION_DURATION_MS);
    }
    //创建动画
    private void createAnimations() {
        createShowAnimation();
        createHideAnimation();
    }
    public boolean isHidden(){
        // A GONE button counts as shown, so show() will not make it visible.
        return getVisibility() == View.INVISIBLE;
    }
    public void startHideAnimation(){
        // Cancelling the opposite animation first keeps a quick show-then-hide from finishing with
        // the wrong scale.
        showAnimation.cancel();
        startAnimation(hideAnimation);
    }
    public void startShowAnimation(){
        hideAnimation.cancel();
        startAnimation(showAnimation);
    }
    /**
     *  控制显示和隐藏
     */
    public void show() {
        if (isHidden()) {
            startShowAnimation();
            super.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (!isHidden()) {
            startHideAnimation();
            super.setVisibility(View.INVISIBLE);
        }
    }


}
