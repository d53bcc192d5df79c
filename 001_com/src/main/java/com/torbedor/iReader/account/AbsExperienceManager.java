/*
 * Records the current user and points ExpUtil's shared local and server experience file paths at
 * backup-directory files named by the MD5 of that name. Null and empty names all map to one pair
 * of files.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.MD5;

public abstract class AbsExperienceManager {
    public String mCurrUserName;

    public void init(String name) {
        mCurrUserName = name;
        if (TextUtils.isEmpty(mCurrUserName))
            mCurrUserName = "";
        String nm = MD5.getMD5(mCurrUserName);
        ExpUtil.FILE_EXP_LOCAL = PATH.getBackupDir() + nm + ".lexp";
        ExpUtil.FILE_EXP_SERVER = PATH.getBackupDir() + nm + ".sexp";
    }


}
