package com.vellelor.iReader.ui.activity;

/** The name some callers use for WelcomeDialogHelper. */
public class StartupState extends WelcomeDialogHelper {

    /** The start-up has passed the agreement step (answered now or before). */
    public static boolean isReady() {
        return isNetWarnOrShown();
    }

    /** Records the agreement, as a sign-in accepts it. */
    public static void init() {
        recordNetWarnAllowed();
    }
}
