/*
 * Runs the account screens inside one root layout: code login, password login, phone binding,
 * identity check, phone change and password change. Each show method fills the root's stub slot
 * with a layout, finds or builds the input views, and hooks them to shared listener fields that
 * pass user actions to the LoginPresenter created in onAttach. The login and password-change
 * layouts put two input pages in a ZYViewPager, and a toggle text flips between them. The bind,
 * identify and change-phone screens use a single code view instead. The terms-agreement flag lives
 * in the presenter; the fragment holds the current views, the QR dialog and the gesture flag until
 * onDestroy releases them.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.Cancellable;
import app.core.KeyValueCallback;
import app.core.LoginListener;
import app.core.NameFilter;
import app.core.TelephonyUtil;

import com.torbedor.iReader.View.box.ZyCheckBox;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.ThirdLogin;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.iReader.ui.window.WechatScanLoginDialog;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class LoginFragment extends BaseFragment<LoginPresenter>
{
    /**
     * Root inflated in onCreateView; every show method looks up its views inside it, so none of
     * them may run before onCreateView.
     */
    private ViewGroup rootView;
    /**
     * Replaced by each show method, so it always points at the code view of the layout shown most
     * recently; helper methods such as setGetCodeVisible and updatePcodeState dereference it
     * without a null check.
     */
    private LoginViewPcode pcodeView;
    private LoginViewPassword passwordView;
    private LoginViewChangePwdByPwd changePwdView;
    private ZYViewPager viewPager;
    private TextView switchLoginTypeView;
    private WechatScanLoginDialog scanLoginDialog;
    private View weixinView;
    private View qqView;
    private View sinaView;
    private TextView newDeviceTipView;
    private TextView phoneLostView;

    /**
     * Set to true only by the safe-bind and identify screens, and reported through enableGesture.
     */
    private boolean gestureEnabled = false;

    /**
     * Shared by the code and password views of every layout, so any login or bind submit reaches
     * the presenter with an empty string as its fourth argument.
     */
    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLogin(LoginType loginType, String s, String s1) {
            mPresenter.submit(loginType, s, s1, "");
        }
    };

    private Cancellable forgetPasswordListener = new Cancellable() {
        @Override
        public void onForgetPassword() {
            mPresenter.openForgetPassword();
        }
    };

    /**
     * Returns the presenter's answer unchanged, so the code view learns whether the SMS request
     * was accepted.
     */
    private NameFilter pcodeListener = new NameFilter() {
        @Override
        public boolean requestPcode(String phone, int type) {
            return mPresenter.sendSmsCode(phone, type);
        }
    };
    /**
     * One listener serves all third-party views and tells them apart by object identity, so a view
     * that is not one of the three current fields does nothing.
     */
    private View.OnClickListener threePlatformClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == weixinView) {
                mPresenter.loginWithThird(ThirdLogin.Platform.weixin);
            } else if (view == qqView) {
                mPresenter.loginWithThird(ThirdLogin.Platform.qq);
            } else if (view == sinaView) {
                mPresenter.loginWithThird(ThirdLogin.Platform.sina);
            }
        }
    };
    /**
     * Used only by the change-password-by-old-password page, which passes its two strings for
     * verification.
     */
    private KeyValueCallback phoneCodeListener = new KeyValueCallback() {
        @Override
        public void onCallback(String s, String s1) {
            mPresenter.verifyCode(s, s1);
        }
    };

    /**
     * Serves a fixed list of already-built views, so no page is ever created from a layout here;
     * instantiateItem attaches the view from the list at that index and returns the view itself as
     * the page key.
     */
    public class LoginPagerAdapter extends PagerAdapter
    {
        private ArrayList<View> views;

        public LoginPagerAdapter(ArrayList<View> views)
        {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The bound check lets a page be destroyed after the list has shrunk without an index
            // error; the view is then left in the container.
            if (position < views.size()) container.removeView(views.get(position));
        }

        @Override
        public int getCount()
        {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = views.get(position);

            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // Pages are keyed by the view itself, matching what instantiateItem returns.
            return arg0 == arg1;
        }
    }

    /**
     * Relabels the toggle text and, in login mode, the toolbar whenever the selected page changes;
     * the toggle always names the page that is not showing.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        /**
         * True for the login pager (page 0 code, page 1 password) and false for the
         * password-change pager (page 0 code, page 1 old-password check).
         */
        private boolean loginMode;

        public PageChangeListener(boolean loginMode)
        {
            this.loginMode = loginMode;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            if (loginMode)
            {
                // In login mode, on page 0 (code login) the toggle offers the password login label
                // and the title shows the code-login label; on page 1 both swap.
                switchLoginTypeView.setText(position == 0 ? "账号密码登录" : getResources().getString(R.string.login_with_pcode));

                mToolbar.setTitle(position == 0 ? getResources().getString(R.string.login_with_pcode) :  "账号密码登录");

                if (position == 0)
                {
                    // Returning to the code page puts the cursor back in its phone field.
                    pcodeView.requestPhoneFocus();
                }
            } else
            {
                // In password-change mode only the toggle text changes; the toolbar title set in
                // showChangePwdView stays.
                switchLoginTypeView.setText(position == 0 ? "通过验证原密码修改" : "手机号找回密码");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    }

    /**
     * A null bundle leaves the fragment with no arguments at all, not an empty Bundle.
     */
    public static LoginFragment newInstance(Bundle bundle)
    {
        LoginFragment fragment = new LoginFragment();

        if (bundle != null)
        {
            // The arguments are a separate Bundle filled through putAll, so keys the caller adds
            // or removes afterwards do not change them.
            Bundle args = new Bundle();

            args.putAll(bundle);

            fragment.setArguments(args);
        }


        return fragment;
    }

    public void setGetCodeVisible(int visible)
    {
        pcodeView.setGetCodeVisible(visible);
    }

    /**
     * Fills the received code, updates the countdown state, then submits, so the code view goes
     * through its normal submit path into loginListener.
     */
    public void setSmsCodeAndSubmit(String sms)
    {
        pcodeView.setSMSCode(sms);
        pcodeView.showCountdown(false, true, "");
        pcodeView.submitLogin();
    }

    /**
     * With showFg true the foreground ratio follows the screen. Example: a 1080-high display, 1920
     * wide, where 250 dp gives 750 px, gives 1080 / ((1920 - 750) / 2) = 1080 / 585, about 1.85,
     * and the image is cleared. With showFg false the fixed ratio is used and the head background
     * is decoded on a later pass.
     */
    public void applyHeadForeground(boolean showFg)
    {
        WHRatioImageView imgView = (WHRatioImageView) rootView.findViewById(R.id.iv_head_foreground);
        if (imgView != null)
        {
            if (showFg)
            {
                // The subtraction and halving are int arithmetic, so an odd remainder is dropped
                // before the float division.
                imgView.setRatio((PluginRely.getDisplayHeight() * 1.0f) / ((PluginRely.getDisplayWidth() - Util.dipToPixel2(250)) / 2));

                // Resource id 0 clears any bitmap shown earlier, so the ratio box stays empty in
                // this mode.
                imgView.setImageResource(0);
            } else
            {
                imgView.setRatio(1.7970049f);

                postHeadImage(imgView, R.drawable.login_head_background);
            }
        }
    }

    private void postHeadImage(final WHRatioImageView imgView, final int imgResId)
    {
        // Returns quietly on a missing view or a zero id, so callers need not check first.
        if (imgView == null || imgResId == 0)
        {
            return;
        }
        // Posting to the view runs the decode on a later pass of the view's message queue, not
        // inside the calling method.
        imgView.post(new Runnable() {
            @Override
            public void run() {
                reloadHeadImage(imgView, imgResId);
            }
        });
    }

    private void reloadHeadImage(WHRatioImageView imgView, int imgResId)
    {
        decodeImageInto(imgView, imgResId);
    }

    /**
     * Decodes the fixed head background into the portrait layout's image once the view has run its
     * pending messages; a layout without that image is ignored.
     */
    private void loadHeadBackgroundView()
    {
        final WHRatioImageView imgView = (WHRatioImageView) rootView.findViewById(R.id.login_head_background_image);

        if (imgView == null)
        {
            return;
        }

        imgView.post(new Runnable() {
            @Override
            public void run() {
                applyHeadBackground(imgView);
            }
        });
    }

    private void applyHeadBackground(WHRatioImageView imgView)
    {
        decodeImageInto(imgView, R.drawable.login_head_background);
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes at a reduced
     * sample size sized to the display width. Any failure, including an out-of-memory error, is
     * logged and leaves the view's current image untouched.
     */
    private void decodeImageInto(WHRatioImageView imgView, int imgResId)
    {
        if (imgView == null || imgResId == 0)
        {
            return;
        }
        try
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource fills outWidth and outHeight without
            // allocating pixels, which computeInSampleSize needs.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), imgResId, opts);
            int reqWidth = getResources().getDisplayMetrics().widthPixels;
            // Target height uses the same fixed ratio as applyHeadForeground. Example: a
            // 1080-pixel-wide screen gives (int)(1080 / 1.7970049) = 601.
            int reqHeight = (int)(reqWidth / 1.7970049f);
            opts.inSampleSize = computeInSampleSize(opts, reqWidth, reqHeight);
            // Must be cleared, or the second call would again return no bitmap.
            opts.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, halving the decoded size
            // and dropping transparency.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inInputShareable = true;

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), imgResId, opts);
            // A null result means the decode failed, and the view then keeps whatever it showed
            // before.
            if (bmp != null && !bmp.isRecycled())
            {
                imgView.setImageBitmap(bmp);
            }
        }
        catch (Throwable t)
        {
            Log.e("LoginFragment", "Failed to load image " + imgResId + ": " + t.getMessage());
        }
    }

    /**
     * Returns 1 when the image already fits both bounds. Otherwise it starts from the ratio of the
     * shorter side to its requested size, then raises the factor until the sampled pixel count is
     * at most twice the requested area. Example: 2000x1200 against 1080x601 gives round(1200 /
     * 601) = 2, and 2,400,000 / 4 = 600,000 is under the 1,298,160 cap, so the result is 2.
     */
    private int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                // The image here is wider than tall, so the height ratio picks the factor.
                // Example: a 4000x500 image against 1080x601 starts at round(500 / 601) = 1, and
                // the loop below lifts it to 2.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory, so we should be more
            // aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Grows one step at a time, so the result need not be a power of two; BitmapFactory
            // may round it down when decoding.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Shakes the bottom layout sideways by 10 dp through the keyframes 0, -offset, 0, +offset, 0.
     */
    public void shakeBottomLayout()
    {
        int offset = Util.dipToPixel2(10);
        ObjectAnimator animator = ObjectAnimator.ofFloat(rootView.findViewById(R.id.bottom_layout), "translationX", 0, -offset, 0, offset, 0);
        animator.setDuration(250);
        // A repeat count of 2 plays the 250 ms cycle three times, about 750 ms in all.
        animator.setRepeatCount(2);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public void autoFillPhone()
    {
        // The device's line number is used only when it is non-empty, is not the literal "Unknown"
        // in any case, and the phone field is still empty, so typed input is never overwritten.
        String phone = TelephonyUtil.getLine1Number(getActivity());
        if (!TextUtils.isEmpty(phone) && !phone.equalsIgnoreCase("Unknown"))
        {

            if (pcodeView != null && TextUtils.isEmpty(pcodeView.getPhoneNum()))
            {
                pcodeView.setPhoneNum(phone);
            }
        }
    }

    /** Refreshes the inputs of the view just shown: the device's phone number where none is typed. */
    public void updateInputViews()
    {
        autoFillPhone();
    }

    /**
     * Inflates the bind layout into the stub slot with a single code view whose submit is labelled
     * for binding. The tip and lost-phone texts start hidden, so the safe-bind and identify
     * screens built on it must show them again.
     */
    public void showBindPhoneView()
    {
        mToolbar.setTitle(getResources().getString(R.string.account_phone_bind));

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_bindphone);
        // A ViewStub inflates only once and removes itself from the tree, so a later lookup of
        // account_stub in rootView returns null.
        stub.inflate();

        pcodeView = (LoginViewPcode) rootView.findViewById(R.id.login_pcode);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.setSubmitName(getResources().getString(R.string.login_phone_bind_btn));

        // Landscape gets the screen-sized foreground ratio and portrait the fixed-ratio background
        // image.
        applyHeadForeground(Util.isLandscape(getContext()));

        newDeviceTipView = (TextView) rootView.findViewById(R.id.login_new_divice_verify_tip);
        phoneLostView = (TextView) rootView.findViewById(R.id.login_phone_lost);
        newDeviceTipView.setVisibility(View.GONE);
        phoneLostView.setVisibility(View.GONE);
    }

    /**
     * Resets the code view left by showChangePhoneView so a new number can be typed. It clears the
     * code, phone and original phone, makes the phone editable and moves focus there, so it needs
     * showChangePhoneView to have run first.
     */
    public void showChangePhoneNewView()
    {
        pcodeView.setSubmitName(getResources().getString(R.string.login_phone_bind_btn));
        pcodeView.setSMSCode("");
        pcodeView.setPhoneNum("");
        pcodeView.setOriginPhone("");
        pcodeView.setNameEditable(true);
        pcodeView.setEditTextHint(getResources().getString(R.string.login_tip_bind_phone_new));
        showCodeFailVisible();
        pcodeView.setGetCodeName(getResources().getString(R.string.login_pcode_getcode));
        pcodeView.setCodeFailVisibility(View.GONE);
        pcodeView.requestPhoneFocus();
    }

    /**
     * Same bind layout, but the phone field holds the account's current number in the form
     * returned by Util.getEncryPhone and is locked. The unformatted number is kept through
     * setOriginPhone, and the button reads "next", starting a two-step change that
     * showChangePhoneNewView continues.
     */
    public void showChangePhoneView()
    {
        mToolbar.setTitle(getResources().getString(R.string.account_change_phone_bind));

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_bindphone);
        stub.inflate();

        pcodeView = (LoginViewPcode) rootView.findViewById(R.id.login_pcode);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.setSubmitName(getResources().getString(R.string.login_next));
        pcodeView.setOriginPhone(Account.getInstance().getUserPhone());
        pcodeView.setPhoneNum(Util.getEncryPhone(Account.getInstance().getUserPhone()));
        pcodeView.setNameEditable(false);

        applyHeadForeground(Util.isLandscape(getContext()));

        newDeviceTipView = (TextView) rootView.findViewById(R.id.login_new_divice_verify_tip);
        phoneLostView = (TextView) rootView.findViewById(R.id.login_phone_lost);
    }

    /**
     * Builds a two-page pager: page 0 is a code view locked to the given phone, and page 1 checks
     * the old password through phoneCodeListener. The toggle text flips between the two pages.
     */
    public void showChangePwdView(String phone)
    {
        mToolbar.setTitle("修改密码");

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_changepwd);
        stub.inflate();
        // Focus goes to the stub object, which the inflation has just taken out of the tree.
        stub.requestFocus();

        // Built in code rather than found in the layout, because the pager adapter supplies its
        // pages as ready views.
        pcodeView = new LoginViewPcode(getActivity());

        changePwdView = new LoginViewChangePwdByPwd(getActivity());

        viewPager = (ZYViewPager) rootView.findViewById(R.id.login_content);

        viewPager.setCanScroll(false);

        ArrayList<View> viewList = new ArrayList<View>();

        viewList.add(pcodeView);
        viewList.add(changePwdView);

        viewPager.setAdapter(new LoginPagerAdapter(viewList));

        switchLoginTypeView = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);

        pcodeView.setPhoneNum(phone);
        pcodeView.disablePhoneInput();
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        changePwdView.setListener(phoneCodeListener);

        switchLoginTypeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between page 0 and page 1 with animation; the PageChangeListener then
                // relabels the toggle.
                viewPager.setCurrentItem(viewPager.getCurrentItem() == 0 ? 1 : 0, true);
            }
        });

        viewPager.setOnPageChangeListener(new PageChangeListener(false));

        // Initial label for page 0, since onPageSelected does not fire for the first page set.
        switchLoginTypeView.setText("通过验证原密码修改");
    }

    public void showCodeFailVisible()
    {
        pcodeView.setCodeFailVisible(View.VISIBLE);
    }

    public void updatePcodeState(boolean showProgress, boolean countdown, String time)
    {
        pcodeView.showCountdown(showProgress, countdown, time);
    }

    public void refreshPcodeView()
    {
        pcodeView.requestPhoneFocus();
        pcodeView.focusPhoneAndShowKeyboard();
    }

    @Override
    public boolean enableGesture() {
        return gestureEnabled;
    }

    /**
     * Shows the landscape login with one code view from the layout. On the first call it fills the
     * stub; later calls replace child 0 of rootView, reading the typed phone and code first so
     * they carry over. It relies on the login layout being child 0 of rootView.
     */
    public void showLoginLandscape()
    {
        mToolbar.setTitle(R.string.text_account_login);

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        View landscapeRoot;
        String phone = "";
        String smsCode = "";
        int statusBarHeight = 0;
        // A null stub means some layout was already inflated here, so it is swapped instead of
        // inflated.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.account_main_login_landscape);
            stub.inflate();
            stub.requestFocus();
        } else
        {
            phone = pcodeView.getPhoneNum();
            smsCode = pcodeView.getSMSCode();

            // Drops the previous layout together with the old pcodeView; the values were read just
            // above because that view is gone after this line.
            rootView.removeViewAt(0);
            landscapeRoot = View.inflate(getContext(), R.layout.account_main_login_landscape, null);
            rootView.addView(landscapeRoot, 0);
        }
        // 沉浸式状态栏高度处理
        View landroot = rootView.findViewById(R.id.login_landscape_root);
        if (getIsImmersive())
        {
            statusBarHeight = Util.getStatusBarHeight();
        }
        // The layout was freshly inflated on both paths, so the status bar height is added to its
        // XML padding only once, not piled up over repeated rotations.
        int paddingTop = landroot.getPaddingTop() + statusBarHeight;
        landroot.setPadding(landroot.getPaddingLeft(), paddingTop, landroot.getPaddingRight(), landroot.getPaddingBottom());

        // Unlike portrait, the code view here comes from the inflated layout, not from code.
        pcodeView = (LoginViewPcode) rootView.findViewById(R.id.login_pcode);
        pcodeView.setPhoneNum(phone);
        pcodeView.setSMSCode(smsCode);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);

        // Only the weixin and qq views are wired in this layout.
        weixinView = rootView.findViewById(R.id.account_block_threeplatform_weixin);
        weixinView.setOnClickListener(threePlatformClickListener);
        qqView = rootView.findViewById(R.id.account_block_threeplatform_tencent_qq);
        qqView.setOnClickListener(threePlatformClickListener);

        ZyCheckBox agreementBox = (ZyCheckBox) rootView.findViewById(R.id.agreementBox);
        // The agreement flag lives in the presenter, so it survives the layout swap on rotation
        // and is restored here.
        agreementBox.setChecked(mPresenter.agreedToTerms);
        agreementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mPresenter.agreedToTerms = b;
            }
        });
        final ZyCheckBox finalAgreementBox = agreementBox;
        rootView.findViewById(R.id.agreementBoxText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling through setChecked fires the change listener above, which writes the
                // new value back to the presenter.
                finalAgreementBox.setChecked(!mPresenter.agreedToTerms);
            }
        });

        TextView useAgreement = (TextView) rootView.findViewById(R.id.useAgreement);
        useAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        useAgreement.getPaint().setAntiAlias(true);// 抗锯齿
        useAgreement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mPresenter.openUserAgreement();
            }
        });

        TextView textView = (TextView) rootView.findViewById(R.id.privacyPolicy);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mPresenter.openPrivacyAgreement();
            }
        });
    }

    /**
     * Portrait counterpart of showLoginLandscape: carries the typed phone and code across a layout
     * swap. It puts a code page and a password page into the pager, wires all three third-party
     * views and posts the head background decode.
     */
    public void showLoginPortrait()
    {
        mToolbar.setTitle(R.string.login_with_pcode);

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        String phone = "";
        String smsCode = "";
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.account_main_login);
            stub.inflate();
            stub.requestFocus();
        } else
        {
            phone = pcodeView.getPhoneNum();
            smsCode = pcodeView.getSMSCode();

            rootView.removeViewAt(0);
            View loginRoot = View.inflate(getContext(), R.layout.account_main_login, null);
            rootView.addView(loginRoot, 0);
        }

        // A new code view is built and given the saved values, because the old one was removed
        // along with the previous layout.
        pcodeView = new LoginViewPcode(getActivity());
        pcodeView.setPhoneNum(phone);
        pcodeView.setSMSCode(smsCode);

        passwordView = new LoginViewPassword(getActivity());

        viewPager = (ZYViewPager) rootView.findViewById(R.id.login_content);

        viewPager.setCanScroll(false);

        ArrayList<View> viewList = new ArrayList<View>();

        viewList.add(pcodeView);
        viewList.add(passwordView);

        viewPager.setAdapter(new LoginPagerAdapter(viewList));

        weixinView = rootView.findViewById(R.id.account_block_threeplatform_weixin);
        qqView = rootView.findViewById(R.id.account_block_threeplatform_tencent_qq);
        sinaView = rootView.findViewById(R.id.account_block_threeplatform_sina);

        weixinView.setOnClickListener(threePlatformClickListener);
        qqView.setOnClickListener(threePlatformClickListener);
        sinaView.setOnClickListener(threePlatformClickListener);

        switchLoginTypeView = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);

        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        passwordView.setLoginListener(loginListener);
        passwordView.setForgetPasswordListener(forgetPasswordListener);

        switchLoginTypeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() == 0 ? 1 : 0, true);
            }
        });

        viewPager.setOnPageChangeListener(new PageChangeListener(true));

        // Initial label for page 0 (code login); later labels come from PageChangeListener(true).
        switchLoginTypeView.setText("账号密码登录");

        ZyCheckBox agreementBox = (ZyCheckBox) rootView.findViewById(R.id.agreementBox);
        agreementBox.setChecked(mPresenter.agreedToTerms);
        agreementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mPresenter.agreedToTerms = b;
            }
        });
        final ZyCheckBox finalAgreementBox = agreementBox;
        rootView.findViewById(R.id.agreementBoxText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalAgreementBox.setChecked(!mPresenter.agreedToTerms);
            }
        });

        TextView useAgreement = (TextView) rootView.findViewById(R.id.useAgreement);
        useAgreement.getPaint().setAntiAlias(true);// 抗锯齿
        TextView textView = (TextView) rootView.findViewById(R.id.privacyPolicy);
        textView.getPaint().setAntiAlias(true);// 抗锯齿
        useAgreement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mPresenter.openUserAgreement();
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mPresenter.openPrivacyAgreement();
            }
        });

        loadHeadBackgroundView();
    }

    /**
     * The bind screen plus a visible safe-bind tip; it also turns the gesture flag on.
     */
    public void showSafeBindView()
    {
        showBindPhoneView();

        newDeviceTipView.setVisibility(View.VISIBLE);
        newDeviceTipView.setText(getResources().getString(R.string.account_safe_bind_tip));

        gestureEnabled = true;
    }

    public void showIdentifyView(String phone)
    {
        showBindPhoneView();

        mToolbar.setTitle(getResources().getString(R.string.account_phone_identify));
        // Null or empty input becomes an empty field; the number is then locked for verification.
        pcodeView.setPhoneNum(TextUtils.isEmpty(phone) ? "" : phone);
        pcodeView.setNameEditable(false);

        gestureEnabled = true;

        newDeviceTipView.setVisibility(View.VISIBLE);
        newDeviceTipView.setText(getResources().getString(R.string.account_safe_identify_tip));

        // Only this screen shows the lost-phone link, which hands off to the presenter's unbind
        // page.
        phoneLostView.setVisibility(View.VISIBLE);
        phoneLostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openUnbindPage();
            }
        });
    }


    /**
     * Does nothing until showQrcodeDialog has created the dialog.
     */
    public void showWechatLoading(boolean loading)
    {
        if (scanLoginDialog != null)
        {
            scanLoginDialog.showLoading(loading);
        }
    }

    /**
     * 显示微信登录二维码页面
     */
    public void showQrcodeDialog(Bitmap bitmap)
    {
        // A null bitmap is ignored, so no dialog appears. The first bitmap creates the dialog;
        // later ones reuse it and only swap the image.
        if (bitmap != null)
        {
            if (scanLoginDialog == null)
            {
                scanLoginDialog = new WechatScanLoginDialog(getActivity(), bitmap);
                scanLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0)
                    {
                        // Any dismissal, by the user or in onDestroy, stops the presenter's QR
                        // authorization.
                        mPresenter.stopWxAuth();
                    }
                });
                scanLoginDialog.setOnRefreshQrcodeListener(new WechatScanLoginDialog.OnRefreshQrcodeListener() {
                    @Override
                    public void onRefreshQrcode()
                    {
                        mPresenter.cancelWxAuth();
                    }
                });
            } else
            {
                scanLoginDialog.showQrcodeBitmap(bitmap);
            }

            // Called on both paths, so a dialog dismissed earlier reopens with the new code.
            scanLoginDialog.show();
        }
    }

    /**
     * 显示扫码失效
     */
    public void showScanInvalid()
    {
        // No-op before the first QR dialog exists.
        if (scanLoginDialog != null)
        {
            scanLoginDialog.showScanInvalide();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // onAttach runs before onCreateView, so mPresenter is set before any listener or show
        // method can reach it.
        setPresenter(new LoginPresenter(this));
    }

    @Override
    public boolean onBackPress()
    {
        // The presenter decides whether the back press is consumed.
        return mPresenter.onBackPressedWithDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rotation is handed to the presenter after the base class has handled it.
        mPresenter.onOrientationChanged(newConfig);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so the XML root's layout_ attributes are not applied by the
        // inflater; the lint check for this is suppressed above.
        rootView = (ViewGroup) inflater.inflate(R.layout.account_main, null);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A dismiss here also runs the dismiss listener, which stops QR authorization.
        if (scanLoginDialog != null && scanLoginDialog.isShowing())
        {
            scanLoginDialog.dismiss();

            scanLoginDialog = null;
        }

        if (pcodeView != null)
        {
            // Listeners are detached so these views no longer call into the fragment or presenter.
            pcodeView.setLoginListener(null);
            pcodeView.setPcodeListener(null);
        }

        if (passwordView != null)
        {
            passwordView.setLoginListener(null);
            passwordView.setForgetPasswordListener(null);
        }

        if (viewPager != null)
        {
            viewPager.setOnPageChangeListener(null);
            viewPager.setAdapter(null);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        // Any non-null result's "phone" extra is copied into the password page's phone field, even
        // if it is null.
        if (data != null)
        {
            if (passwordView != null)
            {
                passwordView.setPhoneNum(data.getStringExtra("phone"));
            }
        }
    }

    @Override
    public void onNavigationClick(View v)
    {
        mPresenter.goBack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (viewPager != null)
        {
            // Stores the pager page under "index"; screens without a pager save nothing.
            outState.putInt("index", viewPager.getCurrentItem());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // 0x00000000 is fully transparent ARGB, so the header image shows through the toolbar.
        mToolbar.setBackgroundColor(0x00000000);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            if (viewPager != null)
            {

                // getInt falls back to 0 when "index" is absent. The pager must already exist
                // here, or the saved page is ignored.
                viewPager.setCurrentItem(savedInstanceState.getInt("index"), false);
            }
        }
    }
}
