/*
 * Shows a full-screen overlay holding two entries, a create entry and a seek entry, on top of the
 * activity's content and animates them in and out. show() inflates the overlay once, attaches it
 * if it is detached and starts the enter animations. dismiss() plays the exit animations and
 * detaches the overlay when the create entry's animation ends, setting rootView to null so the
 * next show() inflates a fresh one. The shared Handler staggers the two entries by 100 ms in both
 * directions, and clicks on the overlay and entries arrive in onClick.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class BookListCreateMenu
  implements View.OnClickListener
{
  /**
   * One of the two entries looked up from rootView on every show(); null until the first show().
   */
  private View createLayout;
  /**
   * Each animation is built lazily on first use and reused by later shows and dismisses.
   */
  private Animation createOutAnim;
  private Animation createInAnim;
  private View seekLayout;
  private Animation seekOutAnim;
  private Animation seekInAnim;
  /**
   * Handler on the thread that builds this menu; it delays the second entry of each animation pair
   * and posts the overlay removal.
   */
  private Handler handler = new Handler();
  private Activity activity;
  /**
   * Inflated overlay; null before the first show() and again after dismiss() has removed it from
   * its parent.
   */
  private View rootView;

  public BookListCreateMenu(Activity activity)
  {
    this.activity = activity;
  }

  // Slides both entries up from below, the seek entry 100 ms after the create entry.
  private void playEnterAnimations()
  {
    if (this.createInAnim == null) {
      // Starts 150 dp below the resting position and ends at it; the overshoot tension of 1.5 lets
      // the entry bounce slightly past its place before settling.
      this.createInAnim = new TranslateAnimation(0.0F, 0.0F, Util.dipToPixel(this.activity, 150), 0.0F);
      this.createInAnim.setInterpolator(new OvershootInterpolator(1.5F));
      this.createInAnim.setDuration(400L);
    }
    if (this.seekInAnim == null) {
      this.seekInAnim = new TranslateAnimation(0.0F, 0.0F, Util.dipToPixel(this.activity, 150), 0.0F);
      this.seekInAnim.setInterpolator(new OvershootInterpolator(1.5F));
      this.seekInAnim.setDuration(400L);
    }
    if (this.createLayout != null) {
      this.createLayout.startAnimation(this.createInAnim);
      this.createLayout.setVisibility(View.VISIBLE);
    }
    this.handler.postDelayed(new Runnable()
    {
      public void run()
      {
        if (BookListCreateMenu.this.seekLayout != null) {
          BookListCreateMenu.this.seekLayout.startAnimation(BookListCreateMenu.this.seekInAnim);
          BookListCreateMenu.this.seekLayout.setVisibility(View.VISIBLE);
        }
      }
    }
    , 100L);
  }

  // Slides both entries out downwards and detaches the root view once the create entry has left.
  public void dismiss()
  {
    if (this.createOutAnim == null) {
      // Moves the entry down by half the display height plus 80 dp; on a 1920 px tall display that
      // is 960 px plus the 80 dp converted by Util.dipToPixel, and fillAfter keeps the entry at
      // the end position until the overlay is removed.
      this.createOutAnim = new TranslateAnimation(0.0F, 0.0F, 0.0F, DeviceInfor.DisplayHeight() / 2 + Util.dipToPixel(this.activity, 80));
      this.createOutAnim.setDuration(200L);
      this.createOutAnim.setFillAfter(true);
    }
    if (this.seekOutAnim == null) {
      this.seekOutAnim = new TranslateAnimation(0.0F, 0.0F, 0.0F, DeviceInfor.DisplayHeight() / 2 + Util.dipToPixel(this.activity, 80));
      this.seekOutAnim.setDuration(200L);
      this.seekOutAnim.setFillAfter(true);
    }
    // seekLayout is used without a null check, so dismiss() must follow a show() that assigned it;
    // the seek entry leaves first and the create entry 100 ms later, the reverse of the enter
    // order.
    this.seekLayout.startAnimation(this.seekOutAnim);
    this.seekLayout.setVisibility(View.VISIBLE);
    this.handler.postDelayed(new Runnable()
    {
      public void run()
      {
        if ((BookListCreateMenu.this.seekLayout != null) && (BookListCreateMenu.this.createLayout != null)) {
          BookListCreateMenu.this.createLayout.startAnimation(BookListCreateMenu.this.createOutAnim);
          // The listener sits only on the create entry's animation because it starts last; the
          // removal is posted to the handler rather than done inside the animation callback.
          BookListCreateMenu.this.createOutAnim.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationEnd(Animation animation) {
              BookListCreateMenu.this.handler.post(new Runnable()
              {
                public void run()
                {
                  if (BookListCreateMenu.this.rootView != null) {
                    ViewParent parent = BookListCreateMenu.this.rootView.getParent();
                    if (parent != null) {
                      ((ViewGroup)parent).removeView(BookListCreateMenu.this.rootView);
                      // Clearing rootView makes isShowing() false and forces the next show() to
                      // inflate a new overlay.
                      BookListCreateMenu.this.rootView = null;
                    }
                  }
                }
              });
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation)
            {
            }
          });
          BookListCreateMenu.this.createLayout.setVisibility(View.VISIBLE);
        }
      }
    }
    , 100L);
  }

  public boolean isShowing() {
    // A rootView that is still referenced but detached counts as not showing.
    return (this.rootView != null) && (this.rootView.getParent() != null);
  }

  public void show()
  {
    if (this.rootView == null) {
      this.rootView = View.inflate(this.activity, R.layout.create_booklist_view, null);
      this.rootView.setOnClickListener(this);
    }
    // Does nothing while the overlay is attached, so repeated show() calls neither add it twice
    // nor replay the animations.
    if (this.rootView.getParent() == null) {
      this.createLayout = this.rootView.findViewById(R.id.create_booklist_ll);
      this.seekLayout = this.rootView.findViewById(R.id.seek_booklist_ll);
      this.createLayout.setOnClickListener(this);
      this.seekLayout.setOnClickListener(this);
      // Both entries start hidden so they appear only as their enter animations begin.
      this.createLayout.setVisibility(View.INVISIBLE);
      this.seekLayout.setVisibility(View.INVISIBLE);
      // The overlay covers the whole content area.
      ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

      this.activity.addContentView(this.rootView, layoutParams);
      playEnterAnimations();
    }
  }

  @Override
  public void onClick(View view)
  {
    // A view with id create_all_rl dismisses the menu; the create entry opens
    // ActivityBookListCreater with CreateType 0 and a left-push transition on the activity APP
    // reports as current.
    if (view.getId() == R.id.create_all_rl) {
      dismiss();
    } else if (view.getId() == R.id.create_booklist_ll)
    {
      Intent intent = new Intent(this.activity,ActivityBookListCreater.class);
      intent.putExtra("CreateType", 0);
      this.activity.startActivity(intent);
      Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    } else {
      view.getId();
    }
  }
}
