/*
 * Holds one shared static flag, isShowingGlobalDialog, which starts as false.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.reject.VersionCode;

@VersionCode(750)
public class GlobalFieldRely {

    @VersionCode(750)
    public static boolean isShowingGlobalDialog;
}
