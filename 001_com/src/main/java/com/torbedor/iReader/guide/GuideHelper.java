package com.torbedor.iReader.guide;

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
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cartoon.view.DanMuCountView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.BasePopup;

/**
 * 功能指引控制类
 * 
 */
public class GuideHelper
		implements View.OnTouchListener
{
	private GuidePopupWindow guidePopup;

	private GuideDismissListener dismissListener;

	/**
	 * Static, so the count is shared by all controllers.
	 */
	public static int showCount;

	private void setListener(final String guideKey)
	{
		if (guidePopup != null)
		{
			guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					if (dismissListener != null)
					{
						dismissListener.onDismissed(guideKey);
					}
					guidePopup = null;
				}
			});
		}
		if (guidePopup != null)
		{
			// Any touch dismisses the guide. Returning false lets the popup still handle the event
			// normally.
			guidePopup.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					dismissGuide();
					return false;
				}
			});
		}
	}

	/**
	 * No-op when nothing is showing. The dismiss listeners then run and clear guidePopup.
	 */
	public void dismissGuide()
	{
		if (guidePopup != null && guidePopup.isShowing())
		{
			guidePopup.dismiss();
		}
	}

	public boolean isGuideShowing()
	{
		return guidePopup != null && guidePopup.isShowing();
	}

	/**
	 * {0, 0} has length 2, so the book frame gets zero margins and root must still be a
	 * BookImageView.
	 */
	public void showGuide(Activity act, View root, String guideKey)
	{
		int[] viewPoint = new int[] { 0, 0 };
		showNewbieGuide(act, root, viewPoint, guideKey);
	}

	/**
	 * Does nothing if the activity is missing or finishing, root is null, or a guide is already
	 * up.
	 */
	public void showNewbieGuide(Activity activity, View root, int[] viewPoint, final String guideKey)
	{
		if (activity == null || activity.isFinishing() || root == null)
		{
			return;
		}
		if (isGuideShowing())
		{
			return;
		}
		// Only "guideNew2" is handled, and only from the second counted run on. showCount rises
		// only when the guide is actually shown.
		if ("guideNew2".equals(guideKey))
		{
			boolean is2 = SPHelper.getInstance().getInt("RunTimes17050203", 0) >= 2;
			if (is2)
			{
				showCreateBookGuide(activity, root, viewPoint);
				showCount++;
			}
		}

	}

	/**
	 * viewPoint must hold at least three entries. Index 0 places the count highlight and index 2
	 * places the switch highlight.
	 */
	public void showDanMuCountGuide(final Activity activity, View root, final String guideKey, final int[] viewPoint)
	{
		// Each show method returns early while a guide is showing, so a controller displays one
		// popup at a time.
		if (isGuideShowing())
		{
			return;
		}
		if (activity == null)
		{
			return;
		}
		ViewGroup content = null;
		if ("cartoonDanMuCountView".equals(guideKey))
		{
			content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_count_view, null);
			DanMuCountView danMuCountView = (DanMuCountView) content.findViewById(R.id.danmu_count_view);
			danMuCountView.setDanmuCount("42");
			danMuCountView.setDragEnable(false);

			content.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The follow-up step is shown only when the barrage switch preference is on.
					// Otherwise the first tap just closes the guide.
					if (!SPHelper.getInstance().getBoolean("key_danmu_switch", false))
					{
						if (guidePopup != null)
						{
							guidePopup.dismiss();
						}
						return;
					}
					SPHelperTemp.getInstance().setBoolean("cartoonDanMuSwitch", true);
					ViewGroup content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_switch,
							null);

					View center = content.findViewById(R.id.guide_danmu_switch);
					RelativeLayout.LayoutParams centerLP = (RelativeLayout.LayoutParams) center.getLayoutParams();
					// Same placement as the switch branch below: the highlight sits 6 dp above
					// viewPoint[2]. The arrow's bottom margin, 14 dp - (viewPoint[2] - 6 dp),
					// becomes negative once viewPoint[2] exceeds 20 dp.
					centerLP.topMargin = viewPoint[2] - Util.dipToPixel2(6);
					center.setLayoutParams(centerLP);

					View tag = content.findViewById(R.id.dm_guid_arrow);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tag.getLayoutParams();
					layoutParams.bottomMargin = Util.dipToPixel2(14) - (viewPoint[2] - Util.dipToPixel2(6));
					tag.setLayoutParams(layoutParams);

					content.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (guidePopup != null)
							{
								guidePopup.dismiss();
							}
						}
					});
					// Swaps the second step into the already showing popup by replacing the
					// children of the content's current parent. No new popup is created, so
					// guidePopup and the dismiss listener stay in place.
					if (guidePopup != null && guidePopup.getContentView() != null
							&& guidePopup.getContentView().getParent() != null)
					{
						ViewGroup parent = (ViewGroup) guidePopup.getContentView().getParent();
						parent.removeAllViews();
						parent.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
					}
				}
			});
		}
		else
		{
			content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_switch, null);
			content.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (guidePopup != null)
					{
						guidePopup.dismiss();
					}
				}
			});
		}
		guidePopup = new GuidePopupWindow(content);

		guidePopup.setClippingEnabled(false);

		// The key is recorded as shown before the popup is displayed.
		SPHelperTemp.getInstance().setBoolean(guideKey, true);

		if ("cartoonDanMuCountView".equals(guideKey))
		{
			View center = content.findViewById(R.id.dm_guide_count);
			RelativeLayout.LayoutParams centerLP = (RelativeLayout.LayoutParams) center.getLayoutParams();
			centerLP.topMargin = viewPoint[0] - Util.dipToPixel2(6);
			center.setLayoutParams(centerLP);
		}
		else
		{
			View center = content.findViewById(R.id.guide_danmu_switch);
			RelativeLayout.LayoutParams centerLP = (RelativeLayout.LayoutParams) center.getLayoutParams();
			centerLP.topMargin = viewPoint[2] - Util.dipToPixel2(6);
			center.setLayoutParams(centerLP);

			View tag = content.findViewById(R.id.dm_guid_arrow);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tag.getLayoutParams();
			layoutParams.bottomMargin = Util.dipToPixel2(14) - (viewPoint[2] - Util.dipToPixel2(6));
			tag.setLayoutParams(layoutParams);
		}
		guidePopup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
		guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (dismissListener != null)
				{
					dismissListener.onDismissed(guideKey);
				}
			}
		});
	}

	public void showDanMuDragGuide(final Activity activity, final String guideKey, int[] rect)
	{
		if (isGuideShowing())
		{
			return;
		}
		if (activity == null)
		{
			return;
		}
		ViewGroup content = null;
		content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_drag, null);
		// rect is {left, top, right, bottom}. Other lengths leave the layout's default border
		// position. With offset 30 and rect {100, 200, 300, 260}, the border is 260 x 120 at
		// margins (70, 170).
		if (rect != null && rect.length == 4)
		{
			View border = content.findViewById(R.id.danmu_border_view);
			RelativeLayout.LayoutParams borderLP = (RelativeLayout.LayoutParams) border.getLayoutParams();
			int offset = Util.dipToPixel(activity, 10);
			borderLP.width = rect[2] - rect[0] + offset * 2;
			borderLP.height = rect[3] - rect[1] + offset * 2;
			borderLP.leftMargin = rect[0] - offset;
			borderLP.topMargin = rect[1] - offset;
			border.setLayoutParams(borderLP);

			View tag = content.findViewById(R.id.dm_guid_arrow);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tag.getLayoutParams();
			// Moves the arrow up by the border's top margin, so it follows the border.
			layoutParams.bottomMargin -= borderLP.topMargin;
			tag.setLayoutParams(layoutParams);
		}
		content.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (guidePopup != null)
				{
					guidePopup.dismiss();
				}
			}
		});

		guidePopup = new GuidePopupWindow(content);
		guidePopup.setClippingEnabled(false);
		guidePopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		SPHelperTemp.getInstance().setBoolean("cartoonDanMuDrag", true);

		guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (dismissListener != null)
				{
					dismissListener.onDismissed(guideKey);
				}
				guidePopup = null;
			}
		});
	}

	public void showDanMuInputGuide(final Activity activity, final View rootView, final String guideKey,
			final boolean isLand)
	{
		if (isGuideShowing())
		{
			return;
		}
		if (activity == null)
		{
			return;
		}
		ViewGroup content = null;
		content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_input, null);
		RelativeLayout bootomView = (RelativeLayout) content.findViewById(R.id.bottom_layout);
		if (rootView != null)
		{
			// The gap between the window bottom and rootView's bottom. Padding by it lifts the
			// mock menu to where the real one ends.
			int offset = activity.getWindow().getDecorView().getBottom() - rootView.getBottom();
			bootomView.setPadding(0, 0, 0, offset);
		}

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!SPHelper.getInstance().getBoolean("key_danmu_switch", false))
				{
					if (guidePopup != null)
					{
						guidePopup.dismiss();
					}
					return;
				}

				SPHelperTemp.getInstance().setBoolean("cartoonDanMuBubble", true);
				ViewGroup content = null;
				content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.guide_cartoon_danmu_bubble, null);
				RelativeLayout bootomView = (RelativeLayout) content.findViewById(R.id.bottom_layout);
				if (rootView != null)
				{
					int offset = activity.getWindow().getDecorView().getBottom() - rootView.getBottom();
					bootomView.setPadding(0, 0, 0, offset);
				}
				ViewGroup menuView;
				if (Util.isLandscape(activity))
				{
					menuView = (ViewGroup) activity.getLayoutInflater()
							.inflate(R.layout.cartoon_pop_adjust_view_land, null);
				}
				else
				{
					menuView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.cartoon_pop_adjust_view, null);
				}
				View bubble = menuView.findViewById(R.id.danmu_select_style_view);
				View menu = menuView.findViewById(R.id.cartoon_menu_menus);
				if (bubble != null && menu != null)
				{
					bubble.setVisibility(isLand ? View.INVISIBLE : View.GONE);
					menu.setVisibility(isLand ? View.GONE : View.INVISIBLE);
				}
				View preText = menuView.findViewById(R.id.cartoon_read_pre_top);
				if (preText != null)
				{
					preText.setVisibility(View.INVISIBLE);
				}
				View preDiv = menuView.findViewById(R.id.divide_0);
				if (preDiv != null)
				{
					preDiv.setVisibility(View.INVISIBLE);
				}

				LinearLayout bottomMenu = (LinearLayout) menuView.findViewById(R.id.menu_ll);
				if (bottomMenu != null)
				{
					bottomMenu.setVisibility(View.INVISIBLE);
				}

				View sendBtn = menuView.findViewById(R.id.cartoon_danmu_edit_commit);
				if (sendBtn != null)
				{
					sendBtn.setVisibility(View.INVISIBLE);
				}

				View editBg = menuView.findViewById(R.id.cartoon_danmu_edit_bg_view);
				if (editBg != null)
				{
					editBg.setVisibility(View.INVISIBLE);
				}

				EditText edit = (EditText) menuView.findViewById(R.id.cartoon_danmu_edit);
				if (edit != null)
				{
					edit.setVisibility(View.INVISIBLE);
				}

				View styleGuide = menuView.findViewById(R.id.danmu_style_btn_guide);
				if (styleGuide != null)
				{
					styleGuide.setVisibility(View.VISIBLE);
				}

				ImageView styleBtn = (ImageView) menuView.findViewById(R.id.danmu_style_btn);
				if (styleBtn != null)
				{
					styleBtn.setImageResource(R.drawable.icon_bubble_unselect);
					styleBtn.setVisibility(View.VISIBLE);
				}
				View.OnClickListener dismissListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (guidePopup != null)
						{
							guidePopup.dismiss();
						}
					}
				};
				if (edit != null)
				{
					edit.setCursorVisible(false);
					edit.setOnClickListener(dismissListener);
				}
				bootomView.addView(menuView);
				bootomView.setBackgroundColor(Color.TRANSPARENT);
				bootomView.setOnClickListener(dismissListener);

				content.setOnClickListener(dismissListener);

				if (guidePopup != null && guidePopup.getContentView() != null
						&& guidePopup.getContentView().getParent() != null)
				{
					ViewGroup parent = (ViewGroup) guidePopup.getContentView().getParent();
					parent.removeAllViews();
					parent.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}

			}
		};
		content.setOnClickListener(listener);

		// Inflates the real menu layout so the highlighted input lines up with it. Parts are made
		// INVISIBLE, not GONE, so they still take their space.
		ViewGroup menuView;
		if (Util.isLandscape(activity))
		{
			menuView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.cartoon_pop_adjust_view_land, null);
		}
		else
		{
			menuView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.cartoon_pop_adjust_view, null);
		}

		View bubble = menuView.findViewById(R.id.danmu_select_style_view);
		View menu = menuView.findViewById(R.id.cartoon_menu_menus);
		if (bubble != null && menu != null)
		{
			// Landscape keeps the bubble's space and drops the menu. Portrait does the reverse.
			bubble.setVisibility(isLand ? View.INVISIBLE : View.GONE);
			menu.setVisibility(isLand ? View.GONE : View.INVISIBLE);
		}

		View preText = menuView.findViewById(R.id.cartoon_read_pre_top);
		if (preText != null)
		{
			preText.setVisibility(View.INVISIBLE);
		}

		View preDiv = menuView.findViewById(R.id.divide_0);
		if (preDiv != null)
		{
			preDiv.setVisibility(View.INVISIBLE);
		}

		LinearLayout bottomMenu = (LinearLayout) menuView.findViewById(R.id.menu_ll);
		if (bottomMenu != null)
		{
			bottomMenu.setVisibility(View.INVISIBLE);
		}

		View sendBtn = menuView.findViewById(R.id.cartoon_danmu_edit_commit);
		if (sendBtn != null)
		{
			sendBtn.setVisibility(View.INVISIBLE);
		}

		View editBg = menuView.findViewById(R.id.cartoon_danmu_edit_bg_view);
		if (editBg != null)
		{
			editBg.setBackgroundResource(R.drawable.bg_shape_danmu_input_guide);
		}

		EditText edit = (EditText) menuView.findViewById(R.id.cartoon_danmu_edit);
		if (edit != null)
		{
			edit.setCursorVisible(false);
			edit.setOnClickListener(listener);
		}

		ImageView styleBtn = (ImageView) menuView.findViewById(R.id.danmu_style_btn);
		if (styleBtn != null)
		{
			styleBtn.setImageResource(R.drawable.icon_bubble_unselect);
			styleBtn.setVisibility(View.VISIBLE);
		}

		bootomView.addView(menuView);
		bootomView.setBackgroundColor(Color.TRANSPARENT);
		bootomView.setOnClickListener(listener);

		guidePopup = new GuidePopupWindow(content);
		guidePopup.setClippingEnabled(false);
		guidePopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

		SPHelperTemp.getInstance().setBoolean("cartoonDanMuInput", true);

		guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (dismissListener != null)
				{
					dismissListener.onDismissed(guideKey);
				}
				guidePopup = null;
			}
		});
	}

	/**
	 * 0 when no guide is showing.
	 */
	public int getGuideSN()
	{
		if (guidePopup != null && guidePopup.isShowing())
		{
			return guidePopup.guideSN;
		}

		return 0;
	}

	public interface GuideDismissListener
	{
		/**
		 * 引导消失时回调
		 */
		void onDismissed(String key);
	}

	public ColorMatrixColorFilter getNightModeColorFilter()
	{
		return Util.getNightModeColorFilter();
	}

	public void showCreateBookGuide(Activity activity, View root, int[] viewPoint)
	{
		ViewGroup guideView = (ViewGroup) BasePopup.inflate(activity, R.layout.guide_create_book_group);

		RelativeLayout book = (RelativeLayout) guideView.findViewById(R.id.rl_book);
		ImageView ivTouch = (ImageView) guideView.findViewById(R.id.iv_touch);
		ImageView ivTouchCircle = (ImageView) guideView.findViewById(R.id.iv_touch_circle);

		if (viewPoint != null && viewPoint.length > 1)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (book.getLayoutParams());
			lp.topMargin = viewPoint[1];
			lp.leftMargin = viewPoint[0];
			// When viewPoint has two or more entries, root must be a BookImageView or this cast
			// throws. viewPoint[0] is the left margin and viewPoint[1] the top margin.
			BookImageView bookImageView = (BookImageView) root;
			if (bookImageView.getBookCoverDrawable() != null)
			{
				lp.height = ((BookImageView) root).getBookCoverDrawable().getCoverHeight();
				lp.width = ((BookImageView) root).getBookCoverDrawable().getCoverWidth();
			}
			book.setLayoutParams(lp);
		}

		guidePopup = new GuidePopupWindow(guideView);
		guidePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
		{
			book.getBackground().setColorFilter(getNightModeColorFilter());
			ivTouch.setColorFilter(getNightModeColorFilter());
		}
		guidePopup.setWidth(DeviceInfor.DisplayWidth());
		// The height leaves out the status bar and the smart bar, since the popup is anchored at
		// the top.
		guidePopup.setHeight(DeviceInfor.DisplayHeight() - Util.getStatusBarHeight() - Util.getMZSmartBarHeight());
		guidePopup.setFocusable(true);
		guidePopup.setOutsideTouchable(true);
		// The popup takes no touches itself. The touch interceptor installed by setListener is
		// what dismisses it.
		guidePopup.setTouchable(false);
		guidePopup.setClippingEnabled(false);
		guidePopup.showAtLocation(root, Gravity.TOP, 0, 0);

		AnimationSet animationset = new AnimationSet(true);
		// Alpha 0.5 to 0.2 and scale 1.0 to 0.5 about the centre, each 1000 ms, reversing forever.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.2f);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		animationset.addAnimation(alphaAnimation);
		animationset.addAnimation(scaleAnimation);
		animationset.setRepeatMode(Animation.REVERSE);
		animationset.setRepeatCount(Animation.INFINITE);
		ivTouchCircle.startAnimation(animationset);
		ivTouch.startAnimation(scaleAnimation);
		setListener("guideNew2");
		SPHelperTemp.getInstance().setBoolean("guideNew2", true);
	}

	public void showReadCenterGuide(final Activity activity, final String guideKey)
	{
		if (isGuideShowing())
		{
			return;
		}
		if (activity == null)
		{
			return;
		}

		View root = BasePopup.inflate(activity, R.layout.guide_read_center_remind);
		guidePopup = new GuidePopupWindow(root);
		guidePopup.setClippingEnabled(false);
		final ImageView lineView = (ImageView) root.findViewById(R.id.guide_read_line);
		final ImageView fingerView = (ImageView) root.findViewById(R.id.guide_read_finger);
		final View textView = root.findViewById(R.id.guide_read_text);

		// Negative, so the finger slides 96 dp to the left, matching the line growing leftward.
		final int offset = -Util.dipToPixel2(APP.getAppContext(), 96);

		final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(1500);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueanimator)
			{
				// Phases of one 1500 ms cycle. Text alpha rises 0 to 0.2 by 0.5, then 8v - 3.8
				// joins that to 1.0 at 0.6, holds at 1, and falls to 0 over 0.9 to 1.0.
				float value = valueanimator.getAnimatedFraction();
				if (value <= 0.5f)
				{
					textView.setAlpha((value * 2 / 5f));
				}
				else if (value < 0.6)
				{
					textView.setAlpha(8 * value - 3.8F);
				}
				else if (value < 0.9)
				{
					textView.setAlpha(1f);
				}
				else
				{
					textView.setAlpha(10 - 10 * value);
				}

				// The line first grows leftward from its right edge, because the pivot is its
				// width. From 0.8 the pivot moves to the left edge, so 5 - 5v shrinks it toward
				// the left: 1.0 at 0.8, 0.5 at 0.9, 0 at 1.0.
				if (value <= 0.1f)
				{
					lineView.setPivotX(lineView.getWidth());
					fingerView.setTranslationX(0);
					lineView.setScaleX(0.3933f);
					fingerView.setAlpha(10 * value);
					lineView.setAlpha(10 * value);
				}
				else if (value < 0.4)
				{
					lineView.setPivotX(lineView.getWidth());
					// The finger's travel and the line's scale both complete at 0.4, where 2.5v =
					// 1. The finger is then at the full offset and the scale is 0.3933 + 0.6077,
					// about 1.0.
					fingerView.setTranslationX((float) (offset * (value * 2.5f)));
					lineView.setScaleX((float) (0.3933f + (0.6077f * (value * 2.5f))));
				}
				else if (value < 0.8)
				{
					fingerView.setTranslationX(offset);
					lineView.setScaleX(1.0f);
				}
				else if (value < 0.9)
				{
					lineView.setPivotX(0f);
					lineView.setScaleX(5 - 5 * value);
				}
				else
				{
					lineView.setPivotX(0f);
					lineView.setScaleX(5 - 5 * value);
					fingerView.setAlpha(10 - 10 * value);
					lineView.setAlpha(10 - 10 * value);
				}
			}
		});
		// The animator only stops through the cancel in the dismiss listener below.
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.start();

		guidePopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		SPHelperTemp.getInstance().setBoolean("guideNew15", true);
		setListener(guideKey);

		// A PopupWindow holds a single dismiss listener, so this replaces the one installed by
		// setListener. It must therefore repeat the callback and the nulling of guidePopup itself,
		// and also stop the animator.
		guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (dismissListener != null)
				{
					dismissListener.onDismissed(guideKey);
				}
				guidePopup = null;
				animator.cancel();
			}
		});
	}

	public void setmIDismissListener(GuideDismissListener dismissListener)
	{
		this.dismissListener = dismissListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent)
	{
		// Never consumes the event.
		return false;
	}
}
