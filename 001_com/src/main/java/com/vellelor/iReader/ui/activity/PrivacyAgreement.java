package com.vellelor.iReader.ui.activity;

/** The name some callers use for WelcomeDialogHelper. */
public class PrivacyAgreement extends WelcomeDialogHelper {

    /** The user accepted the agreement and privacy policy. */
    public static boolean isAgreed() {
        return isNetWarnEnabled();
    }
}
