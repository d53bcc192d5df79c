/*
 * Builds and shows AppCompat alert dialogs around a caller's view or a message view, and turns
 * button clicks, cancel, dismiss, key and show events into calls on the listeners and paramObj
 * held by this controller. Those fields are read only when an event fires, so setters called after
 * showing still take effect, and dismiss() clears them. Button clicks go through dismissAndNotify,
 * which closes the dialog and reports a result code (11, 12 or 13) to the footer listener, while a
 * cancel reports code 1. Once shown, the static helpers recolor the buttons, resize the window in
 * multi-window mode and add a dark cover in night mode. The many showDialog overloads fill in
 * default labels, flags or a message view and end in the seven- or eight-argument forms.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.StringUtil;
import app.core.Refreshable;

public final class AlertDialogController
{
    /**
     * Listeners and parameter object, read at event time by the dialog callbacks; paramObj is
     * passed back unchanged with every dismiss and result event.
     */
    private IDismissListener      dismissListener;
    private IDefaultFooterListener resultListener;
    private DialogInterface.OnKeyListener keyListener;
    private Object                paramObj;

    /**
     * The dialog currently owned by showDialog or showNetDialog; it is set back to null after a
     * button click, a dismiss() call or a failed show.
     */
    private AlertDialog           dialog;

    // Strong references for the listeners handed to the weak wrappers, kept while the controller lives.
    private DialogInterface.OnCancelListener  heldCancelListener;
    private DialogInterface.OnDismissListener heldDismissListener;

    /**
     * Adds a translucent black cover over the dialog's content when night mode is on in the
     * general config. It returns quietly if the dialog, its window, the decor view or a
     * FrameLayout under it is missing. Each call adds a new cover, so it is meant to run once for
     * each show.
     */
    public static void buildAlertNight(final AlertDialog dialog)
    {
        if (dialog == null)
        {
            return;
        }
        if (dialog.getWindow() == null)
        {
            return;
        }
        if (dialog.getWindow().getDecorView() == null)
        {
            return;
        }
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
        {
            return;
        }
        FrameLayout frameLayout = findFrameLayout((ViewGroup) dialog.getWindow().getDecorView());
        if (frameLayout == null)
        {
            return;
        }
        // Alpha 0.6 becomes a color alpha of Math.round(255 * 0.6) = 153, so the black cover is
        // about 60% opaque.
        float alpha = 0.6f;
        View coverView = new View(APP.getAppContext());
        coverView.setBackgroundColor(Color.argb(Math.round(255 * alpha), 0, 0, 0));
        // The cover takes the FrameLayout's width and height as they are when this call runs.
        frameLayout.addView(coverView, frameLayout.getWidth(), frameLayout.getHeight());
    }

    /**
     * Only has an effect in multi-window mode. It sets the dialog width to a fraction of the host
     * activity's decor width, so the alert scales with the split window rather than the full
     * screen.
     */
    public static void buildAlertScreen(AlertDialog dialog)
    {
        if (!APP.isInMultiWindowMode)
        {
            return;
        }

        if (dialog == null)
        {
            return;
        }

        // Assumes two ContextThemeWrapper layers between the dialog and its Activity. Any other
        // context chain makes these casts throw ClassCastException.
        ContextThemeWrapper themeWrapper = (ContextThemeWrapper) (dialog.getContext());
        ContextThemeWrapper wrapper = (ContextThemeWrapper) themeWrapper.getBaseContext();
        Activity mainActivity = (Activity) (wrapper.getBaseContext());
        int windowWidth = mainActivity.getWindow().getDecorView().getWidth();

        // The fraction comes from the theme's windowMinWidthMinor. If it resolves to 0.65 on a
        // 1080 px wide window, the dialog becomes (int)(1080 * 0.65) = 702 px wide.
        float alertWidth = Util.getFractionFromAttribute(dialog.getContext(), android.R.attr.windowMinWidthMinor);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (windowWidth * alertWidth);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Colors the positive button with resid1 and the negative button with resid2. Buttons the
     * dialog lacks are skipped, since getButton can return null.
     */
    public static void buildButtonColor(AlertDialog dialog, int resid1, int resid2, boolean buildThird)
    {
        if (dialog == null)
            return;
        Button btnthird = null;
        // With a neutral button present, that button takes the secondary color and the negative
        // button's color is switched to the theme font color. This overrides the resid2 the caller
        // passed.
        if (buildThird)
        {
            btnthird = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (btnthird != null)
            {
                resid2 = R.color.theme_color_font;
                btnthird.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            }
        }
        Button btn1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btn2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btn1 != null)
        {
            int color2 = APP.getResources().getColor(resid1);
            btn1.setTextColor(color2);
        }
        if (btn2 != null)
        {
            int color1 = APP.getResources().getColor(resid2);
            btn2.setTextColor(color1);
        }
        // On Sony devices below Android 5.0, all three buttons also get a replacement background
        // drawable.
        if (Util.isBrandAndLowerAndroid50("sony"))
        {
            applySonyButtonBackground(btn1, btn2, btnthird);
        }
    }

    /**
     * 完成一些旧版本的Android一些兼容
     */
    private static void applySonyButtonBackground(Button... buttons)
    {
        // The brand check is repeated here so the method is correct on its own. Null entries in
        // the varargs are skipped because callers pass getButton results directly.
        if (Util.isBrandAndLowerAndroid50("sony"))
        {
            for (Button btn : buttons)
            {
                if (btn != null)
                {
                    btn.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.alert_button_v4_bg_selector));
                }
            }
        }
    }

    /**
     * Returns the first FrameLayout met while walking down the view tree. At each level only the
     * first child that is a ViewGroup is followed, and plain Views are skipped. If that branch
     * holds no FrameLayout, later siblings are not tried and null comes back. The FrameLayout test
     * comes before the ViewGroup test because a FrameLayout is also a ViewGroup.
     */
    private static FrameLayout findFrameLayout(ViewGroup windowDecorView)
    {
        for (int i = 0; i < windowDecorView.getChildCount(); i++)
        {
            View root = windowDecorView.getChildAt(i);
            if (root == null)
            {
                return null;
            }
            else if (root instanceof FrameLayout)
            {
                return (FrameLayout) root;
            }
            else if (root instanceof ViewGroup)
            {
                return findFrameLayout((ViewGroup) root);
            }
        }
        return null;
    }

    /**
     * Closes the current dialog if it is showing, forgets it, and then reports result to the
     * footer listener. The listener is called even when no dialog was held. Exceptions from
     * dismiss are logged, and the global dialog flag is reset so it does not stay set.
     */
    private void dismissAndNotify(int result, Object paramObj)
    {
        if (dialog != null)
        {
            try
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (Throwable e)
            {
                LOG.e(e);
                GlobalFieldRely.isShowingGlobalDialog = false;
            }
            dialog = null;
        }
        if (resultListener != null)
        {
            resultListener.onEvent(result, paramObj);
        }
    }

    /**
     * Lets outside code report the same code 12 that the negative or neutral "negative" button
     * reports, with the current paramObj.
     */
    public void callBackNegativeClick()
    {
        dismissAndNotify(12, this.paramObj);
    }

    /**
     * Closes the dialog and drops every listener and paramObj, so any callback that runs after
     * this finds nulls and notifies nobody. The held listener fields are kept, so the wrapped
     * listeners stay reachable while the controller lives.
     */
    public synchronized void dismiss()
    {
        if (dialog != null && dialog.isShowing())
        {
            try
            {
                dialog.dismiss();
            }
            catch (Throwable e)
            {
                LOG.e(e);
                GlobalFieldRely.isShowingGlobalDialog = false;
            }
        }
        dismissListener = null;
        resultListener = null;
        keyListener = null;
        paramObj = null;

        dialog = null;
    }

    /**
     * False when no dialog is held, for example before the first show or after a button click.
     */
    public boolean isShowing()
    {
        if (dialog != null)
        {
            return dialog.isShowing();
        }
        else
        {
            return false;
        }
    }

    /**
     * Affects only the dialog held now. The next show applies its own outsideCanCancle argument
     * instead.
     */
    public void setCanceledOnTouchOutside(boolean cancel)
    {
        if (dialog != null)
        {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    public void setDismissListener(IDismissListener listener)
    {
        this.dismissListener = listener;
    }

    public void setListenerResult(IDefaultFooterListener listenerResult)
    {
        this.resultListener = listenerResult;
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener)
    {
        this.keyListener = onKeyListener;
    }

    /**
     * Synchronized like dismiss(), so a parameter set from another thread is not lost to a
     * dismiss() running at the same time.
     */
    public synchronized void setParamObj(Object obj)
    {
        this.paramObj = obj;
    }

    /**
     * Passes an empty singlePositive. With positive "OK" and negative "Cancel", hasPositive is
     * true: OK goes on the positive slot and reports 13, the negative slot gets the empty label
     * and reports 11, and Cancel becomes the neutral button reporting 12.
     */
    public void showDialog(final Context context, final View customView, final String title, final String negative, final String positive, final boolean cancelable, final boolean outsideCanCancle)
    {
        showDialog(context, customView, title, negative, "", positive, cancelable, outsideCanCancle);
    }

    /**
     * Builds the same layout as the eight-argument showDialog, but the new dialog is kept only in
     * a local variable. The controller's dialog field, isShowing, dismiss() and
     * setCanceledOnTouchOutside do not reach it, and a button click finds no held dialog to close.
     * It also does not close a dialog that is already showing.
     */
    public void showDialogSingle(final Context context, final View customView, String title, final String negative, final String positive, final String singlePositive, final boolean cancelable, final boolean outsideCanCancle)
    {
        if (customView == null)
        {
            return;
        }
        if (!Util.isActivityAvaliable(context))
        {
            return;
        }
        final boolean hasPositive = !StringUtil.isEmpty(positive);
        // The view's layout params must be FrameLayout.LayoutParams or null, otherwise this cast
        // throws. Their margins become the dialog's view spacing, or 0 when there are none.
        FrameLayout.LayoutParams customViewLp = (FrameLayout.LayoutParams) customView.getLayoutParams();
        //取出dialog中customview的layoutparams，使其跟随
        int left = customViewLp == null ? 0 : customViewLp.leftMargin;
        int top = customViewLp == null ? 0 : customViewLp.topMargin;
        int right = customViewLp == null ? 0 : customViewLp.rightMargin;
        int bottom = customViewLp == null ? 0 : customViewLp.bottomMargin;
        // A non-empty positive gives three buttons: positive (13), singlePositive on the negative
        // slot (11) and negative as neutral (12). Otherwise there are two: singlePositive on the
        // positive slot (11) and negative (12).
        final String positiveBtn = hasPositive ? positive : singlePositive;
        final String negativeBtn = hasPositive ? singlePositive : negative;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert).setCancelable(cancelable).setTitle(title).setView(customView, left, top, right, bottom).setPositiveButton(positiveBtn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissAndNotify(hasPositive ? 13 : 11, paramObj);
            }
        }).setNegativeButton(negativeBtn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissAndNotify(hasPositive ? 11 : 12, paramObj);
            }
        });
        if (hasPositive)
        {
            builder.setNeutralButton(negative, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dismissAndNotify(12, paramObj);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // Makes the window translucent and centered before showing, so transparent parts of the
        // custom view stay see-through.
        final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.setCanceledOnTouchOutside(outsideCanCancle);
        dialog.setCancelable(cancelable);
        // The wrapped listener is also stored in heldDismissListener, which keeps it reachable
        // while the wrapper holds it.
        dialog.setOnDismissListener(new DialogDismissListenerWrapper(heldDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface di)
            {
                GlobalFieldRely.isShowingGlobalDialog = false;
                if (dismissListener != null)
                {
                    dismissListener.onDismiss(di, paramObj);
                }
                // The same app message is sent from both dismiss and cancel paths.
                APP.sendEmptyMessage(920008);
                // When immersive reading is enabled and the device supports it, the current
                // activity is refreshed if it is Refreshable, so it can restore its immersive
                // state after the dialog closes.
                boolean resetNav = ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive;
                resetNav = resetNav && DeviceInfor.isCanImmersive(IreaderApplication.getInstance());
                if (resetNav && APP.getCurrActivity() instanceof Refreshable)
                {
                    ((Refreshable) (APP.getCurrActivity())).refresh();
                }
            }
        }));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event)
            {
                // Returns false when no key listener is set, so the dialog's own key handling,
                // such as Back cancelling a cancelable dialog, still runs.
                return keyListener != null && keyListener.onKey(di, keyCode, event);
            }
        });
        // Cancel reports result code 1. On Android a cancel also dismisses the dialog, so the
        // dismiss listener above runs as well.
        dialog.setOnCancelListener(new DialogCancelListenerWrapper(heldCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                if (resultListener != null)
                {
                    resultListener.onEvent(1, paramObj);
                }
                APP.sendEmptyMessage(920008);
            }
        }));
        // Styling waits for onShow because the buttons and the window's views are in place by
        // then. The flag set here is cleared by the dismiss listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                GlobalFieldRely.isShowingGlobalDialog = true;
                buildButtonColor(dialog, R.color.theme_color_font, R.color.color_common_text_secondary, hasPositive);
                buildAlertScreen(dialog);
                buildAlertNight(dialog);
            }
        });
        // Showing can throw, for example when the activity's window is gone. The failure is logged
        // and the global flag is reset.
        try
        {
            dialog.show();
        }
        catch (Throwable e)
        {
            GlobalFieldRely.isShowingGlobalDialog = false;
            LOG.e(e);
        }
    }

    /**
     * A two-button variant: positive reports 11 and negative reports 12, with no neutral button.
     * The positive button gets the accent color and a fake-bold font. Unlike showDialog, it does
     * not set the global dialog flag on show or clear it on dismiss.
     */
    public void showNetDialog(final Context context, final View customView, final String title, final String negative, final String positive, final boolean cancelable, final boolean outsideCanCancle)
    {
        if (customView == null)
        {
            return;
        }
        if (!Util.isActivityAvaliable(context))
        {
            return;
        }
        // Closes any dialog still showing before a new one replaces it in the field, so only one
        // dialog is held at a time.
        if (dialog != null && dialog.isShowing())
        {
            try
            {
                dialog.dismiss();
            }
            catch (Throwable e)
            {
                LOG.e(e);
                GlobalFieldRely.isShowingGlobalDialog = false;
            }
            dialog = null;
        }
        FrameLayout.LayoutParams customViewLp = (FrameLayout.LayoutParams) customView.getLayoutParams();
        //取出dialog中customview的layoutparams，使其跟随
        int left = customViewLp == null ? 0 : customViewLp.leftMargin;
        int top = customViewLp == null ? 0 : customViewLp.topMargin;
        int right = customViewLp == null ? 0 : customViewLp.rightMargin;
        int bottom = customViewLp == null ? 0 : customViewLp.bottomMargin;
        dialog = new AlertDialog.Builder(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert).setCancelable(cancelable).setTitle(title).setView(customView, left, top, right, bottom).setPositiveButton(positive, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissAndNotify(11, paramObj);
            }
        }).setNegativeButton(negative, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissAndNotify(12, paramObj);
            }
        }).create();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.setCanceledOnTouchOutside(outsideCanCancle);
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(new DialogDismissListenerWrapper(heldDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface di)
            {
                if (dismissListener != null)
                {
                    dismissListener.onDismiss(di, paramObj);
                }
                APP.sendEmptyMessage(920008);
                boolean resetNav = ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive;
                resetNav = resetNav && DeviceInfor.isCanImmersive(IreaderApplication.getInstance());
                if (resetNav && APP.getCurrActivity() instanceof Refreshable)
                {
                    ((Refreshable) (APP.getCurrActivity())).refresh();
                }
            }
        }));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event)
            {
                return keyListener != null && keyListener.onKey(di, keyCode, event);
            }
        });
        dialog.setOnCancelListener(new DialogCancelListenerWrapper(heldCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                if (resultListener != null)
                {
                    resultListener.onEvent(1, paramObj);
                }
                APP.sendEmptyMessage(920008);
            }
        }));
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // buildThird is false, so resid2 is not overridden and the negative button keeps
                // the secondary color.
                buildButtonColor(dialog, R.color.color_common_text_accent, R.color.color_common_text_secondary, false);
                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null)
                {
                    btn.getPaint().setFakeBoldText(true);
                }
                buildAlertScreen(dialog);
                buildAlertNight(dialog);
            }
        });
        try
        {
            dialog.show();
        }
        catch (Throwable e)
        {
            // A dialog that failed to show is dropped, so isShowing() stays false.
            dialog = null;
            LOG.e(e);
        }
    }

    /**
     * Builds the content view from msg through DefaultView, then follows the custom-view path.
     */
    public void showDialog(Context context, String msg, String title, String negative, String positive, String singlePositive, boolean cancelable, boolean outsideCanCancle)
    {
        showDialog(context, DefaultView.getDefaultContent(msg, null), title, negative, positive, singlePositive, cancelable, outsideCanCancle);
    }

    /**
     * The main builder: it checks the view and activity, replaces any showing dialog, maps labels
     * to buttons the same way as showDialogSingle, then stores and shows the result.
     */
    public void showDialog(final Context context, final View customView, final String title, final String negative, final String positive, final String singlePositive, final boolean cancelable, final boolean outsideCanCancle)
    {
        if (customView == null)
        {
            return;
        }
        if (!Util.isActivityAvaliable(context))
        {
            return;
        }
        if (dialog != null && dialog.isShowing())
        {
            try
            {
                dialog.dismiss();
            }
            catch (Throwable e)
            {
                LOG.e(e);
                GlobalFieldRely.isShowingGlobalDialog = false;
            }
            dialog = null;
        }
        // An empty or null positive switches to the two-button layout described at
        // showDialogSingle.
        final boolean hasPositive = !StringUtil.isEmpty(positive);
        FrameLayout.LayoutParams customViewLp = (FrameLayout.LayoutParams) customView.getLayoutParams();
        //取出dialog中customview的layoutparams，使其跟随
        int left = customViewLp == null ? 0 : customViewLp.leftMargin;
        int top = customViewLp == null ? 0 : customViewLp.topMargin;
        int right = customViewLp == null ? 0 : customViewLp.rightMargin;
        int bottom = customViewLp == null ? 0 : customViewLp.bottomMargin;
        final String positiveBtn = hasPositive ? positive : singlePositive;
        final String negativeBtn = hasPositive ? singlePositive : negative;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert).setCancelable(cancelable).setTitle(title).setView(customView, left, top, right, bottom).setPositiveButton(positiveBtn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissAndNotify(hasPositive ? 13 : 11, paramObj);
            }
        }).setNegativeButton(negativeBtn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissAndNotify(hasPositive ? 11 : 12, paramObj);
            }
        });
        if (hasPositive)
        {
            builder.setNeutralButton(negative, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dismissAndNotify(12, paramObj);
                }
            });
        }
        // Storing the dialog in the field lets dismiss(), isShowing() and dismissAndNotify reach
        // it.
        dialog = builder.create();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.setCanceledOnTouchOutside(outsideCanCancle);
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(new DialogDismissListenerWrapper(heldDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface di)
            {
                GlobalFieldRely.isShowingGlobalDialog = false;
                if (dismissListener != null)
                {
                    dismissListener.onDismiss(di, paramObj);
                }
                APP.sendEmptyMessage(920008);
                boolean resetNav = ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive;
                resetNav = resetNav && DeviceInfor.isCanImmersive(IreaderApplication.getInstance());
                if (resetNav && APP.getCurrActivity() instanceof Refreshable)
                {
                    ((Refreshable) (APP.getCurrActivity())).refresh();
                }
            }
        }));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event)
            {
                return keyListener != null && keyListener.onKey(di, keyCode, event);
            }
        });
        dialog.setOnCancelListener(new DialogCancelListenerWrapper(heldCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                if (resultListener != null)
                {
                    resultListener.onEvent(1, paramObj);
                }
                APP.sendEmptyMessage(920008);
            }
        }));
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                GlobalFieldRely.isShowingGlobalDialog = true;
                buildButtonColor(dialog, R.color.theme_color_font, R.color.color_common_text_secondary, hasPositive);
                buildAlertScreen(dialog);
                buildAlertNight(dialog);
            }
        });
        try
        {
            dialog.show();
        }
        catch (Throwable e)
        {
            // On failure, both the field and the global flag are reset, so the controller does not
            // report a dialog that never appeared.
            dialog = null;
            GlobalFieldRely.isShowingGlobalDialog = false;
            LOG.e(e);
        }
    }

    /**
     * Defaults outsideCanCancle to true.
     */
    public void showDialog(final Context context, final View customView, String title, String negative, String positive, boolean cancelable)
    {
        showDialog(context, customView, title, negative, positive, cancelable, true);
    }

    /**
     * Takes button labels from a string-array resource. One item gives only a negative label. Two
     * items give negative then positive. Three items give singlePositive, negative, positive. Any
     * other count leaves all three labels empty.
     */
    public void showDialog(final Context context, final View customView, String title, int items, boolean cancelable, boolean outsideCanCancle)
    {
        CharSequence[] menuItems = APP.getResources().getTextArray(items);
        if (menuItems == null || menuItems.length < 1)
        {
            return;
        }
        String positiveBtn = "";
        String singlePositiveBtn = "";
        String negativeBtn = "";

        if (menuItems.length == 1)
        {
            negativeBtn = menuItems[0].toString();
        }
        else if (menuItems.length == 2)
        {
            negativeBtn = menuItems[0].toString();
            positiveBtn = menuItems[1].toString();
        }
        else if (menuItems.length == 3)
        {
            negativeBtn = menuItems[1].toString();
            positiveBtn = menuItems[2].toString();
            singlePositiveBtn = menuItems[0].toString();
        }
        // The order of arguments here moves the labels. For ["Cancel","OK"], positive is "" and
        // singlePositive is "OK": OK reports 11 and Cancel reports 12. For [A,B,C], positive is A,
        // giving A (13), C on the negative slot (11) and B as neutral (12).
        showDialog(context, customView, title, negativeBtn, singlePositiveBtn, positiveBtn, cancelable, outsideCanCancle);
    }

    /**
     * Uses the resource cancel and OK labels, so OK reports 13 and Cancel, as the neutral button,
     * reports 12.
     */
    public void showDialog(final Context context, final View customView, final String title, boolean cancelable, boolean outsideCanCancle)
    {
        showDialog(context, customView, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), cancelable, outsideCanCancle);
    }

    public void showDialog(final Context context, final View customView, final String title, int items, boolean cancelable)
    {
        showDialog(context, customView, title, items, cancelable, true);
    }

    /**
     * Cancelable, closes on an outside touch, and uses the default cancel and OK labels.
     */
    public void showDialog(final Context context, final View customView, String title)
    {
        showDialog(context, customView, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), true);
    }

    public void showDialog(Context context, String msg, String title, String negative, String positive, boolean cancelable, boolean outsideCanCancle)
    {
        showDialog(context, DefaultView.getDefaultContent(msg, null), title, negative, positive, cancelable, outsideCanCancle);
    }

    public void showDialog(Context context, String msg, String title, String negative, String positive, boolean cancelable)
    {
        showDialog(context, msg, title, negative, positive, cancelable, true);
    }

    /**
     * Cancelable by default, with labels taken from the items array.
     */
    public void showDialog(Context context, String msg, String title, int items)
    {
        showDialog(context, msg, title, items, true);
    }

    public void showDialog(Context context, String msg, String title, int items, boolean cancelable)
    {
        showDialog(context, DefaultView.getDefaultContent(msg, null), title, items, cancelable);
    }

    /**
     * Message form with the default cancel and OK labels, cancelable and closing on an outside
     * touch.
     */
    public void showDialog(Context context, String msg, String title)
    {
        showDialog(context, msg, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), true);
    }
}
