package com.vellelor.iReader.ui.activity;

/** The name some callers use for WelcomeDialogHelper. */
public class NetWarnSwitch extends WelcomeDialogHelper {
}
