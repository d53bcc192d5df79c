/*
 * Phone-number login form with an SMS code: the view inflates its layout, sets margins by screen
 * width, and attaches two text watchers that enable the get-code and submit buttons from the
 * current input. Tapping get-code asks the pcode listener for a code. A true result puts the view
 * into a counting-down state, which the caller later ends through setGetCodeVisible or
 * setCodeFailVisible. While counting down, the phone watcher stops touching the buttons.
 * Submitting hands the phone and the typed code to the login listener, and any stored origin phone
 * takes the place of the typed number.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.LoginListener;
import app.core.NameFilter;

public class LoginViewPcode extends LinearLayout {

    /**
     * Phone field whose delete control is switched off while a code request is pending and
     * switched back on when the get-code control returns.
     */
    private DeleteEditText  phoneEdit;
    private EditText        smsEdit;
    private Button          submitButton;
    private TextView        getCodeView;
    private TextView        countdownView;
    /**
     * True from a successful code request until a reset; while it is set, phone edits no longer
     * re-enable the get-code control.
     */
    private boolean         countingDown      = false;
    /**
     * When non-empty, this replaces the typed phone in validation, code requests and login.
     */
    private String          originPhone;
    /**
     * Created on the first voice-code tap and reused afterwards.
     */
    private AlertDialogController dialogController           = null;

    /**
     * Asked for a code; when it is null, a get-code tap only locks the controls without any
     * request.
     */
    private NameFilter      pcodeListener     = null;
    private LoginListener   loginListener     = null;

    private TextWatcher     phoneWatcher      = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Returning early while counting down keeps get-code disabled until the countdown is
            // reset, even if the number changes.
            if (countingDown) {
                return;
            }
            // Get-code needs only a valid phone, while submit also needs a non-empty code; for
            // example, a valid number with an empty code enables only get-code.
            boolean valid = isPhoneValid();
            boolean valid_code = hasSmsCode();
            getCodeView.setEnabled(valid);
            submitButton.setEnabled(valid && valid_code);

        }
    };

    private TextWatcher     smsWatcher        = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Unlike the phone watcher, this one also runs during a countdown, so typing the
            // received code enables submit.
            boolean valid = isPhoneValid();
            boolean valid_code = hasSmsCode();
            submitButton.setEnabled(valid && valid_code);

        }
    };

    private OnClickListener getCodeClickListener  = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (pcodeListener != null) {
                // Passes 0 here and 1 from the voice-code path; a false result leaves the controls
                // untouched so the user can try again.
                countingDown = pcodeListener.requestPcode(getEditPhoneText(), 0);
                if (!countingDown) {
                    return;
                }
            }
            // Also reached when no pcode listener is set; countingDown then stays false, and the
            // next phone edit re-enables the control.
            getCodeView.setEnabled(false);
            // Locks deletion of the number and moves focus to the code field.
            phoneEdit.setEnabelDelete(false);
            smsEdit.requestFocus();
        }
    };

    private OnClickListener voiceCodeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The number is checked before any dialog is shown, so an invalid phone only produces
            // a toast.
            if (!isPhoneValid()) {
                APP.showToast("请输入正确手机号码");
                return;
            }
            if (dialogController==null){
                dialogController=new AlertDialogController();
            }
            dialogController.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int messageType, Object msg) {
                    // A code is requested only when the dialog reports message type 11; the
                    // boolean result is ignored, so this path never enters the counting-down
                    // state.
                    if (messageType == 11) {
                        pcodeListener.requestPcode(getEditPhoneText(),1);
                    }
                }
            });
            dialogController.showDialog(getContext(),"语音验证码将以电话形式通知到您，请注意接听","语音验证码");
        }
    };

    private OnClickListener submitClickListener   = new OnClickListener() {

        @Override
        public void onClick(View v) {

            performLogin();

        }
    };

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoginViewPcode(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 获取手机号码
     * */
    public String getPhoneNum() {
        // Reads the field's formatted text, which can differ from the raw text used for login;
        // returns empty only when the field is not bound.
        return phoneEdit != null ? phoneEdit.getFormatText() : "";
    }

    /**
     * 获取验证码
     * */
    public String getSMSCode() {
        return smsEdit != null ? smsEdit.getText().toString() : "";
    }

    /**
     * 禁止输入
     */
    public void disablePhoneInput() {
        // The parent container is also disabled and deselected so the whole row looks inactive;
        // this assumes the parent is a ViewGroup.
        phoneEdit.setEnabled(false);
        ViewGroup parent = (ViewGroup) phoneEdit.getParent();
        parent.setSelected(false);
        parent.setEnabled(false);
    }

    /**
     * 设置输入账号焦点
     */
    public void requestPhoneFocus() {
        phoneEdit.requestFocus();
    }

    /**
     * 进入倒计时状态
     * @param stillCountingDown 是否正在计时
     * @param modif 是否显示获取验证码
     * @param str 显示倒计时文本
     */
    public void showCountdown(boolean stillCountingDown, boolean modif, String str){
        // The first flag is not read, so every call enters the counting-down state. An empty str
        // keeps whatever countdown text is already shown.
        countingDown = true;
        // When modif is false, get-code is hidden with INVISIBLE, which keeps its space so the
        // layout does not shift.
        getCodeView.setVisibility(modif ? View.VISIBLE : View.INVISIBLE);
        if (!TextUtils.isEmpty(str)) {
            countdownView.setText(str);
        }
    }

    public void focusPhoneAndShowKeyboard(){
        requestPhoneFocus();
        Util.showInputMethodManagerKeyStore(phoneEdit.getEditText(), true);
    }

    public void submitLogin(){
        // Same effect as the submit button: it sends the phone from getEditPhoneText (origin phone
        // first) and the raw code text, and does nothing without a login listener.
        if(loginListener!=null){
            loginListener.onLogin(LoginType.Phone, getEditPhoneText(), smsEdit.getText().toString());
        }
    }

    public void setCodeFailVisible(int visible){
        // Ends the countdown: restores deletion, shows get-code with the retry label, enables it
        // only for a valid number, and clears the countdown text.
        countingDown = false;
        phoneEdit.setEnabelDelete(true);
        getCodeView.setVisibility(View.VISIBLE);
        getCodeView.setEnabled(isPhoneValid());
        getCodeView.setText(getResources().getString(R.string.login_pcode_getcode_again));
        countdownView.setText("");
    }

    /**
     * 设置账号输入框占位文字
     */
    public void setEditTextHint(CharSequence text) {
        phoneEdit.setHint(text);
    }

    /**
     * 设置获取验证码名称
     * */
    public void setGetCodeName(String getCodeName){
        getCodeView.setText(getCodeName);
    }

    public void setGetCodeVisible(int visible){
        // Only showing the control ends the countdown and re-checks the number; hiding it leaves
        // countingDown unchanged.
        if (visible == View.VISIBLE) {
            countingDown = false;
            getCodeView.setEnabled(isPhoneValid());
            countdownView.setText("");
        }
        getCodeView.setVisibility(visible);
        // Deletion is allowed exactly when get-code is visible.
        phoneEdit.setEnabelDelete(visible == View.VISIBLE);
    }

    public void setLoginListener(LoginListener l) {
        loginListener = l;
    }

    public void setNameEditable(boolean status) {
        EditText editText = phoneEdit.getEditText();
        // true restores the primary text color and clears focus; false requests focus before
        // focusability is turned off and greys the text.
        if (status) {
            editText.clearFocus();
            editText.setTextColor(getResources().getColor(R.color.color_common_text_primary));
        } else {
            editText.requestFocus();
            editText.setTextColor(getResources().getColor(R.color.color_common_text_disable));
        }
        // These three setters together decide whether touch or keyboard can reach the field, and
        // the delete control is kept in step with them.
        editText.setFocusable(status);
        editText.setEnabled(status);
        editText.setFocusableInTouchMode(status);
        phoneEdit.setEnabelDelete(status);
    }

    public void setOriginPhone(String phone){
        originPhone = phone;
    }

    public void setPcodeListener(NameFilter listener) {
        pcodeListener = listener;
    }

    /**
     * 设置手机号码
     * */
    public void setPhoneNum(String num) {
        // 当电话号码不为空
        if (!TextUtils.isEmpty(num)) {
            // 包含区号，移除区号
            if (num.contains("+86")) {
                // Removes every occurrence of the prefix, e.g. "+861234567890" becomes
                // "1234567890", and the cursor is then placed at the end.
                num = num.replace("+86", "");
            }
            phoneEdit.setText(num);
            phoneEdit.setSelection(phoneEdit.getTextLength());
        } else {
            phoneEdit.setText("");
        }
    }

    /**
     * 设置验证码
     * */
    public void setSMSCode(String code) {
        // 当验证码不为空
        if (!TextUtils.isEmpty(code)) {
            smsEdit.setText(code);
            // Puts the cursor after the last character of the code.
            smsEdit.setSelection(code.length());
        } else {
            smsEdit.setText("");
        }
    }

    public void setSubmitName(String submitName){
        submitButton.setText(submitName);
    }

    public void setUserName(String name) {
        // Unlike setPhoneNum, this sets the text as given, without stripping a prefix or moving
        // the cursor.
        phoneEdit.setText(name);
    }

    private void initView(Context context) {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.account_login_pcode, this);
        phoneEdit = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_name);
        phoneEdit.setHint(getResources().getString(R.string.login_tip_phone_number));
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // Caps phone input at 20 characters.
        phoneEdit.setMaxLength(20);
        int marginSize = 0;
        ViewGroup.MarginLayoutParams phoneParams = (ViewGroup.MarginLayoutParams) phoneEdit.getLayoutParams();
        // A display width of 480 or less gets 20 dp side margins, and a wider one gets 50 dp; the
        // existing params object is changed in place.
        marginSize = DeviceInfor.DisplayWidth() <= 480 ? Util.dipToPixel2(getContext(), 20)
                                                       : Util.dipToPixel2(getContext(), 50);
        phoneParams.leftMargin = marginSize;
        phoneParams.rightMargin = marginSize;

        RelativeLayout rlPcode = (RelativeLayout) findViewById(R.id.rl_pcode);
        ViewGroup.MarginLayoutParams pcodeParams = (ViewGroup.MarginLayoutParams) rlPcode.getLayoutParams();
        marginSize = DeviceInfor.DisplayWidth() <= 480 ? Util.dipToPixel2(getContext(), 20)
                                                       : Util.dipToPixel2(getContext(), 50);
        pcodeParams.leftMargin = marginSize;
        pcodeParams.rightMargin = marginSize;
        smsEdit = (EditText) findViewById(R.id.account_block_phonenum_login_password);
        submitButton = (Button) findViewById(R.id.account_block_phonenum_login_submit);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) submitButton.getLayoutParams();
        // The submit button uses narrower margins: 5 dp up to width 480, otherwise 35 dp.
        marginSize = DeviceInfor.DisplayWidth() <= 480 ? Util.dipToPixel2(getContext(), 5)
                                                       : Util.dipToPixel2(getContext(), 35);
        layoutParams.leftMargin = layoutParams.rightMargin = marginSize;
        getCodeView = (TextView) findViewById(R.id.account_block_phonenum_login_getPcd);
        countdownView = (TextView) findViewById(R.id.countdown);
        getCodeView.setOnClickListener(getCodeClickListener);
        submitButton.setOnClickListener(submitClickListener);
        // The phone watcher is added through the custom field, while the SMS watcher is added
        // directly on the EditText.
        phoneEdit.addTextWatcher(phoneWatcher);
        smsEdit.addTextChangedListener(smsWatcher);
        getCodeView.setText(getResources().getString(R.string.login_pcode_getcode));
    }

    public void setCodeFailVisibility(int visibility) {

    }

    private String getEditPhoneText() {
        String phone;
        // Any non-empty origin phone is used in place of the typed text.
        if (TextUtils.isEmpty(originPhone)) {
            phone = phoneEdit.getText().toString();
        } else {
            phone = originPhone;
        }
        return phone;
    }

    private boolean isPhoneValid() {
        String text = getEditPhoneText();
        // Empty text fails before the utility's format check runs.
        return !TextUtils.isEmpty(text) && Util.isPhoneNumber(text);
    }

    private boolean hasSmsCode() {
        String text = smsEdit.getText().toString();
        return !TextUtils.isEmpty(text);
    }

    private void performLogin() {
        if (loginListener != null) {
            loginListener.onLogin(LoginType.Phone, getEditPhoneText(), smsEdit.getText().toString());
        }
    }
}
