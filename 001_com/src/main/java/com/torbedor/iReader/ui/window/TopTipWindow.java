/*
 * Shows a view as a toast-like banner at the top of the current activity. show() attaches the
 * configured content view to the activity's decor view, pads it below the status bar, runs an
 * optional enter animator and schedules an automatic exit once the duration has passed. Dismissal,
 * whether automatic or through dismiss(), runs the optional exit animator. It then removes the
 * view on the application handler, notifies the dismiss listener and calls clear(). The fluent
 * setters take effect on the next show(). Because clear() nulls the content view, setContentView()
 * must be called again before each further show().
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

/**
 * @ClassName: TopTipWindow
 * @Description:顶部toast样式的window
 */
public class TopTipWindow
    {
        /**
         * The banner view. A non-null parent is the only sign that the window is on screen, and
         * isShowing(), showView() and both removal paths check it.
         */
        private View                    contentView;
        /**
         * A value of -1 for either resource means no animator, so the banner appears or is removed
         * directly.
         */
        private int                     enterAnimRes = -1;
        private int                     exitAnimRes  = -1;
        private boolean                 immersive    = false;
        /**
         * Milliseconds from attaching the view until the automatic exit starts; it is passed to
         * postDelayed.
         */
        private int                     duration     = DURATION_DEFAULT;
        public static final int         DURATION_DEFAULT = 3000;
        private OnWindowDismissListener dismissListener;
        private OnWindowShowListener    showListener;
        /**
         * The most recently scheduled auto-dismiss task. Its runnable compares itself with this
         * field, so only the latest task can start the exit.
         */
        private Runnable                autoDismissTask;
        
        public TopTipWindow()
            {
                
            }
        
        /**
         * True only while the content view is attached to a parent. A view that is set but not
         * attached, or no view at all, counts as not showing.
         */
        public boolean isShowing()
            {
                if (null != contentView && contentView.getParent() != null)
                    {
                        return true;
                    }
                return false;
            }
        
        /**
         * 设置进入和退出的动画
         * 
         * @param enterAnimRes
         *            传入-1表示无动画
         * @param exitAnimRes
         *            传入-1表示无动画
         */
        public TopTipWindow setAnim(int enterAnimRes, int exitAnimRes)
            {
                this.enterAnimRes = enterAnimRes;
                this.exitAnimRes = exitAnimRes;
                return this;
            }
        
        public TopTipWindow setContentView(View contentView)
            {
                this.contentView = contentView;
                return this;
            }
        
        public TopTipWindow setDuration(int duration)
            {
                this.duration = duration;
                return this;
            }
        
        /**
         * 是否导航栏透明
         */
        public TopTipWindow setIsImmersive(boolean immersive)
            {
                this.immersive = immersive;
                return this;
            }
        
        public TopTipWindow setOnWindowDismissListener(OnWindowDismissListener l)
            {
                dismissListener = l;
                return this;
            }
        
        public TopTipWindow setOnWindowShowListener(OnWindowShowListener l)
            {
                showListener = l;
                return this;
            }
        
        public boolean show()
            {
                return showView();
            }
        
        /**
         * Starts an exit that completes asynchronously. It returns true even when nothing is
         * showing, because startExitAnimation() then returns early.
         */
        public boolean dismiss()
            {
                startExitAnimation();
                return true;
            }
        
        /**
         * Resets the content view, both animators and the duration to their defaults, but keeps
         * the listeners and the immersive flag. It runs after every removal.
         */
        public void clear()
            {
                contentView = null;
                enterAnimRes = -1;
                exitAnimRes = -1;
                duration = DURATION_DEFAULT;
            }
        
        /**
         * 展示弹窗，并在显示时长结束后自动退出
         */
        private boolean showView()
            {
                // Returns false with no side effects when there is no live activity or no content
                // view, or when the view already has a parent. A second show() while the banner is
                // attached therefore does nothing.
                Activity curActivity = APP.getCurrActivity();
                if (curActivity == null || curActivity.isFinishing()  || contentView==null || contentView.getParent()!= null)
                    {
                        return false;
                    }
                // 根视图
                ViewGroup decorView = (ViewGroup) curActivity.getWindow().getDecorView();
                // The top padding equals the status bar height, so the banner's content sits below
                // the status bar inside the full-window decor view.
                contentView.setPadding(0,Util.getStatusBarHeight(),0,0);
                decorView.addView(contentView);
                // Reassigning the field here turns any task from an earlier show() into a no-op
                // when it fires, through the identity check in run().
                autoDismissTask = new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                if (autoDismissTask == this)
                                    {
                                        startExitAnimation();
                                    }
                            }
                    };
                // The timer starts now, alongside any enter animation. With the default 3000 ms,
                // for example, the exit begins three seconds after show() regardless of how long
                // the enter animator runs.
                contentView.postDelayed(autoDismissTask, duration);
                if(enterAnimRes!=-1)
                {
                    Animator enterAnimator= AnimatorInflater.loadAnimator(APP.getAppContext(),enterAnimRes);
                    enterAnimator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                        }
                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                           // With an enter animator, the show listener fires only after the
                           // animator ends; without one it fires at once in the else branch.
                           if(showListener!=null)
                           {
                               showListener.onWindowShow(contentView);
                           }
                        }
                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }
                    });
                    enterAnimator.setTarget(contentView);
                    enterAnimator.start();
                }else
                {
                    if(showListener!=null)
                    {
                        showListener.onWindowShow(contentView);
                    }
                }
                return true;
            }
        
        /**
         * 开启退出动画，动画结束后消失
         */
        private void startExitAnimation()
            {
                // A late auto-dismiss task that fires after clear() reaches this guard with a null
                // view and stops here.
                if(contentView==null || contentView.getParent()==null)
                {
                    return ;
                }
                if(exitAnimRes!=-1)
                {
                    Animator exitAnimator= AnimatorInflater.loadAnimator(APP.getAppContext(),exitAnimRes);
                    exitAnimator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                        }
    
                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            // The view stays attached until the exit animator ends; only then is
                            // removal queued.
                            removeView2();
                        }
    
                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
    
                        }
    
                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
    
                        }
                    });
                    exitAnimator.setTarget(contentView);
                    exitAnimator.start();
                }else
                {
                    removeView2();
                }
            }
        
        private void removeView2()
            {
                // Nothing is queued when the banner is already detached or cleared.
                if(contentView ==null || contentView.getParent() == null)
                {
                    return;
                }
                
                // Removal is posted to the application's handler instead of running inline, so it
                // happens after the current call or animator callback returns.
                IreaderApplication.getInstance().getHandler().post(new Runnable()
                {
                    public void run()
                    {
                        // State can change between posting and running, so it is checked again.
                        // When two removals are queued, the first clears the content view and the
                        // second returns here, so the dismiss listener fires once.
                        if (contentView == null || contentView.getParent() == null)
                        {
                            return;
                        }

                        ViewGroup parent = (ViewGroup) contentView.getParent();
                        parent.removeView(contentView);
                        if (dismissListener != null)
                        {
                            // The listener receives the view after it has been detached but before
                            // clear() drops the reference.
                            dismissListener.onWindowDismiss(contentView);
                        }
                        clear();
                    }
                });
            }

        /**
         * Called once per removal, with the view that has just been detached.
         */
        public interface OnWindowDismissListener
            {
                public void onWindowDismiss(View contentView);
            }
        
        /**
         * Called after the enter animator ends, or right after attaching when there is no enter
         * animation.
         */
        public interface OnWindowShowListener
        {
            public void onWindowShow(View contentView);
        }
    }
