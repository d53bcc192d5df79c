/*
 * Adds display helpers to BaseDanmu. The text is passed through Util.getMaxLenStr with a limit of
 * 20, wrapped in a SpannableStringBuilder and cached, and the type decides whether a user photo is
 * shown.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.torbedor.iReader.tools.Util;

public class Danmu extends BaseDanmu {
    private SpannableStringBuilder finalText;
    private SpannableStringBuilder formatContnt;

    public void formatContent() {
        String content = Util.getMaxLenStr(this.content, 20);
        formatContnt = SpannableStringBuilder.valueOf(content);
    }
    /**
     * Formatting runs only while formatContnt is null, so content changed afterwards is not
     * reflected here; with empty content and nothing formatted before, this returns null.
     */
    public CharSequence getContent() {
        if(TextUtils.isEmpty(content)){
            finalText = null;
        }
        if(formatContnt == null && !TextUtils.isEmpty(content)) {
            formatContent();
        }
        finalText = formatContnt;

        return finalText;
    }

    public int getType(){
        return type;
    }

    public boolean isShowUserPhoto() {
        return type == TYPE_AUTHOR || type == TYPE_OFFICAL;
    }
}
