package com.torbedor.iReader.ui.view.widget.editor.parser;

import android.text.Html;
import android.text.Spanned;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

/**
 * Turns editor rich text back into spans. The text is wrapped in a root tag Html does not know,
 * so HtmlTagHandler receives it first and then handles every tag itself.
 */
public class HtmlParser {

    private static final String ROOT_TAG = "zyhtml";

    /** mode and maxSize are those of HtmlTagHandler. */
    public static Spanned parseHtml(String text, int mode, int maxSize) {
        return parse(text, new HtmlTagHandler(mode, maxSize));
    }

    /** Parses info.content; its books and pictures fill the book and picture tags. */
    public static Spanned parseInfo(ParserResultInfo info, int mode, int maxSize) {
        return parse(info == null ? null : info.content, new HtmlTagHandler(mode, maxSize, info));
    }

    private static Spanned parse(String text, HtmlTagHandler handler) {
        String body = text == null ? "" : text;
        return Html.fromHtml("<" + ROOT_TAG + ">" + body + "</" + ROOT_TAG + ">", null, handler);
    }
}
