/*
 * Local-search helpers: one turns a title into lower-case pinyin, and one formats a fraction as a
 * percentage with two decimals.
 */
package com.torbedor.iReader.bookshelf.search;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchLocalBookUtil {

    /**
     * 获取书名的拼音
     * @param s 汉字内容
     * @return 小写拼音
     */
    public static String getPinYin(String s) {
        // Null or empty input gives an empty string.
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        String bookNameNoQuotation = PATH.getBookNameNoQuotation(s);
        ArrayList<PinyinConverter.Token> tokenList = PinyinConverter.getInstance().getTokens(bookNameNoQuotation);
        StringBuilder pinYin = new StringBuilder();
        if (tokenList != null && tokenList.size() > 0) {
            for (PinyinConverter.Token token : tokenList) {
                // 类型为2时取转换后的拼音，否则保留原文
                if (token.type == 2) {
                    pinYin.append(token.target);
                } else {
                    pinYin.append(token.source);
                }
            }
        }

        return pinYin.toString().toLowerCase();
    }

    private static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private static DecimalFormat wholeNumberFormat = new DecimalFormat("0");

    /**
     * Multiplies by 100 before formatting, so 0.1234 becomes "12.34". A null value fails when
     * unboxed, is logged and also gives "0.00".
     */
    public static String formatPercent(Float value) {

        try {
            if (value == 0) {
                return "0.00";
            }
            return twoDecimalFormat.format(value * 100);
        } catch (Exception e) {
            LOG.e(e);
            return "0.00";
        }
    }
}
