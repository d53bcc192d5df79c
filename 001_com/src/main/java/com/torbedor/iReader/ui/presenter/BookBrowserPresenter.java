/*
 * Builds the HTML for a book's paid chapter pages and runs the reader's share, forum, vocabulary
 * and parent-phone actions through the attached BookBrowserFragment. buildHtmlItem picks and
 * caches a layout template, inserts the chapter title plus a preview, a loading hint or a reload
 * link, then calls fillTemplate to set price, ad, discount, button and theme-colour placeholders.
 * loadPreReadContent downloads a chapter preview, formats it, stores it in the static readOrderMap
 * and asks the fragment to reload that page. retryLoad clears a stored preview and fetches it
 * again. Map keys are preStr followed by a chapter number, so the writers and readers of the map
 * must build keys the same way.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.HttpEventListener;
import app.core.ParentPhoneLoader;
import app.core.TtsLogUtil;

public class BookBrowserPresenter extends FragmentPresenter<BookBrowserFragment> {

    /**
     * These are link targets written into the generated pages. FEE_PREVIEW_LOAD_ERROR is stored in
     * ReadOrder.mPreReadValue, and buildHtmlItem checks for it to show a reload link pointing at
     * "fee_reload".
     */
    public static final String BATCH_ORDER_HREF = "batch_order";
    public static final String CHAPTER_ORDER_HREF = "chapter_order";
    public static final String AD_BUTTON_HREF = "ad_button_href";
    public static final String FEE_PREVIEW_LOAD_ERROR = "fee_preview_load_error";//购买 加载预览失败
    public static final String FEE_RELOAD_HREF = "fee_reload";//重新加载

    public static final int NOT_SET = -1;
    public static final int LOAD_FAILED = -2;
    /**
     * 当前章节的购买模式
     */
    public int chargeMode;      // 收费模式
    /**
     * These are the values of chargeMode that fillTemplate checks. Any other value hides the
     * bottom button container.
     */
    public static final int MODE_FULL_BUY = 10;       // 整本付费
    public static final int MODE_BATCH_BUY = 20;      // 批量付费

    /**
     * This map is static, so every presenter instance shares it. A key is preStr plus a chapter
     * number: buildHtmlItem reads preStr + (chapterIndex + 1), and loadPreReadContent writes
     * preStr + downloadInfo.chapterId.
     */
    public static HashMap<String, ReadOrder> readOrderMap = new HashMap<>();
    public static boolean autoLoadEnabled = false;
    /**
     * When this is false, buildHtmlItem shows only the chapter title, with no preview, hint or
     * reload link.
     */
    public boolean hasPreRead = true;

    public BookBrowserPresenter(BookBrowserFragment view) {
        super(view);
    }

    /**
     * chapterItems is filled once from the book on the first buildHtmlItem call. Each template is
     * read from the cover directory the first time it is needed, and read again only while it is
     * still empty.
     */
    private ArrayList<ChapterItem> chapterItems;
    private String verticalTwoPageTemplate;
    private String orderTemplate;
    private String horizontalTemplate;
    private String contentTemplate;

    /**
     * This static entry point lets the HTTP callback in loadPreReadContent reach the private
     * toParagraphs of a given instance.
     */
    public static String formatContent(BookBrowserPresenter book, String strContent, boolean isNeedFormate) {
        return book.toParagraphs(strContent, isNeedFormate);
    }

    /**
     * Each placeholder word is swapped with String.replaceAll, so the order of steps matters
     * wherever one placeholder is a prefix of another. For example, "discountTextIsShow" must be
     * replaced before "discountText".
     */
    private String fillTemplate(String template, ReadOrder orderInfo, boolean vertical) {

        String iconStr = "";
        if (PluginRely.isLoginSuccess() && orderInfo != null && orderInfo.chargingInfo != null
                && orderInfo.chargingInfo.price > 0) {
            // The price is multiplied by 100 and cast to int to get coins. For example, a price of
            // 1.5 becomes "150" followed by the coins string. A price of 0 or less, or a user who
            // is not logged in, leaves iconStr empty.
            int bookPrice = (int) ((orderInfo.chargingInfo.price) * 100);
            iconStr = bookPrice + "" + APP.getString(R.string.coins) + " ";
        }

        // The ad button is shown only when the ad has both a URL and a description.
        if (orderInfo != null && orderInfo.mAdInfo != null && !TextUtils.isEmpty(orderInfo.mAdInfo.mUrl)
                && !TextUtils.isEmpty(orderInfo.mAdInfo.mDesc)) {
            template = template.replaceAll("ad_button_is_show", "block");
            template = template.replaceAll("ad_button_text", orderInfo.mAdInfo.mDesc);
        } else {
            template = template.replaceAll("ad_button_is_show", "none");
        }

        // The render colours are turned into hex strings. The text30, text50 and text80 variants
        // take alpha 4C, 7F and CC, which are about 30%, 50% and 80% of FF. Hint markup that was
        // inserted earlier uses text50color, so this must run after book_content is filled.
        String bgColor = Integer.toHexString(mView.configChanger.getRenderConfig().getBgColor());
        String fontColor = Integer.toHexString(mView.configChanger.getRenderConfig().getFontColor());
        template = template.replaceAll("filepath", PATH.getCoverDir())
                .replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued))
                .replaceAll("text30color", "#" + Util.colorChangeAlpha(fontColor, "4C"))
                .replaceAll("text50color", "#" + Util.colorChangeAlpha(fontColor, "7F"))
                .replaceAll("text80color", "#" + Util.colorChangeAlpha(fontColor, "CC"))
                .replaceAll("text_color", "#" + fontColor)
                .replaceAll("bg_color", "#" + bgColor);

        // The vertical flag is the vertical text layout setting, not the screen orientation. It
        // picks the "_v" image variants and a wider bottom container.
        if (vertical) {
            template = template.replaceAll("order_btn_bg", "order_btn_bg_v.png")
                    .replaceAll("discount.png", "discount_v.png")
                    .replaceAll("bottom_bottom_container_width", "90%");
        } else {
            template = template.replaceAll("order_btn_bg", "order_btn_bg.png")
                    .replaceAll("bottom_bottom_container_width", "76%");
        }

        // In full-book mode the top button reads download-chapter text when there is no price, and
        // price plus full-buy text when there is one. The more-chapters row is hidden and the side
        // margin is 28.
        if (chargeMode == MODE_FULL_BUY) {
            template = template.replaceAll("bottom_button_container_is_show", "block");
            if (TextUtils.isEmpty(iconStr)) {
                iconStr = APP.getString(R.string.book_pre_read_download_chapter);
                template = template.replaceAll("top_button_title", iconStr);
            } else {
                iconStr = iconStr + APP.getString(R.string.book_pre_read_full_buy);
                template = template.replaceAll("top_button_title", iconStr);
            }
            template = template.replaceAll("more_chap_is_show", "none");

            template = template.replaceAll("left_right_margin", "28");
        } else if (chargeMode == MODE_BATCH_BUY) {
            template = template.replaceAll("bottom_button_container_is_show", "block");
            template = template.replaceAll("fee_page_download_more", APP.getString(R.string.book_pre_read_batch_buy));
            if (TextUtils.isEmpty(iconStr)) {
                iconStr = APP.getString(R.string.book_pre_read_download_chapter);
                template = template.replaceAll("top_button_title", iconStr);
            } else {
                iconStr = iconStr + APP.getString(R.string.book_pre_read_buy_chapter);
                template = template.replaceAll("top_button_title", iconStr);
            }
            template = template.replaceAll("more_chap_is_show", "block");
            template = template.replaceAll("left_right_margin", "3");
        } else {
            template = template.replaceAll("bottom_button_container_is_show", "none");
            template = template.replaceAll("left_right_margin", "3");
        }

        // The discount row is shown only when the charging info has discount text.
        if (orderInfo != null && orderInfo.chargingInfo != null && !TextUtils.isEmpty(orderInfo.chargingInfo.discountInfo)) {
            template = template.replaceAll("discountTextIsShow", "block")
                    .replaceAll("discountText", orderInfo.chargingInfo.discountInfo);
        } else {
            template = template.replaceAll("discountTextIsShow", "none");
        }
        return template;
    }

    /**
     * Splits the text on newlines and skips empty lines. With isNeedFormate, the first non-empty
     * line becomes an h1 title, and the last array element loses its final character and gains
     * "...". For example, "T\nA\nBC" gives h1 T, p A, p "B...". The method returns null for empty
     * input.
     */
    private String toParagraphs(String content, boolean isNeedFormate) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String[] contentArray = content.split("\n");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < contentArray.length; i++) {
            String paragraph = contentArray[i];
            if (TextUtils.isEmpty(paragraph)) {
                continue;
            }
            if (isNeedFormate && sb.length() <= 0) {
                sb.append("<h1 class=\"text-title-1\">");
                sb.append(paragraph);
                sb.append("</h1>");
            } else {
                sb.append("<p class=\"bodytext\">");
                // A one-line input with isNeedFormate becomes only the title, so no ellipsis is
                // added.
                if (isNeedFormate && i == contentArray.length - 1) {
                    //截掉最后一段的最后一个字符, 显示...
                    sb.append(paragraph.substring(0, paragraph.length() - 1) + "...");
                } else {
                    sb.append(paragraph);
                }
                sb.append("</p>");
            }
        }
        return sb.toString();
    }

    public String getAuthor() {
        return getView().getAuthor();
    }

    public String getBookId() {
        return getView().getBookId();
    }

    /**
     * Returns an empty string when the fragment has no book or book item.
     */
    public String getBookName() {
        BookBrowserFragment ndf = getView();
        AbstractBook book = ndf.book;
        if (book != null && book.getBookItem() != null) {
            return book.getBookItem().mName;
        }
        return "";
    }

    /**
     * When the book item has no picture URL, the cover download URL plus the book id is used. With
     * no book item, the result is an empty string.
     */
    public String getCoverUrl() {
        BookBrowserFragment ndf = getView();
        AbstractBook book = ndf.book;
        if (book != null && book.getBookItem() != null) {
            if (TextUtils.isEmpty(book.getBookItem().mPicUrl)) {
                return URL.URL_COVER_DOWNLOAD + getBookId();
            } else {
                return book.getBookItem().mPicUrl;
            }
        }
        return "";
    }

    /**
     * Wraps the loader's result, show-progress and hide-progress callbacks. Each one first checks
     * that the view is still attached, so nothing reaches a detached fragment or the caller's
     * listener.
     */
    public void fetchWithProgress(final ParentPhoneLoader.Callback listener) {
        ParentPhoneLoader.queryParentPhone(new ParentPhoneLoader.Callback() {
            @Override
            public void onResult(boolean success, @NonNull String parentPhone) {
                if (!isViewAttached()) {
                    return;
                }
                if (listener != null) {
                    listener.onResult(success, parentPhone);
                }
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!isViewAttached()) {
                    return Unit.INSTANCE;
                }
                getView().showDarkProgressDialog();
                return Unit.INSTANCE;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!isViewAttached()) {
                    return Unit.INSTANCE;
                }
                getView().hideDarkProgressDialog();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * The TTS English word playback is stopped after the base presenter tears down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TTSEnglishWordManager.getInstance().stop();
    }

    /**
     * The share link carries the book id and channel id. Book id, name, author and cover URL go
     * along as a JSON string in the last argument.
     */
    public void shareBook() {
        String bookName = getBookName();
        String title = "课外书推荐-" + "《" + bookName + "》";
        String content = "这本书很不错，来书香课外书和我一起读吧";
        String bookId = getBookId();
        String shareLink = PluginRely.URL_BASE_PHP + "/zybk/share/index?shareType=read&bid=" + bookId + "&p2=" + PluginRely.getChannelId();
        String imgUrl = getCoverUrl();

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("bookId", bookId + "");
        paramsMap.put("bookName", bookName);
        paramsMap.put("author", getAuthor());
        paramsMap.put("coverUrl", TextUtils.isEmpty(imgUrl) ? "" : imgUrl);
        PluginRely.share("none_group", bookName, content, title, shareLink, imgUrl,
                JSON.toJSONString(paramsMap));
    }

    /**
     * Returns an in-memory page (empty htmlPath) for the chapter at this zero-based index, or null
     * when there are no chapters or any step throws. An index that is out of range throws and is
     * caught below.
     */
    public JNIHtmlItem buildHtmlItem(String preStr, int chapterIndex) {

        ReadOrder orderInfo = readOrderMap.get(preStr + (chapterIndex + 1));
        boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isVScreen = ConfigMgr.getInstance().getReadConfig().mScreenDirection == Configuration.ORIENTATION_PORTRAIT;
        boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;

        String bodyTemplate;
        float textContentHeight;
        int topHeight = 0;

        // A vertical layout on a landscape screen, or a horizontal layout on a single-page
        // portrait screen, uses order_h. Its preview height is half the display width.
        if ((isVLayout && !isVScreen) ||//竖排横向
            ((!isVLayout && isVScreen) && !isTwoPage)) {//单页横向

            if (TextUtils.isEmpty(horizontalTemplate)) {
                horizontalTemplate = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
            }
            bodyTemplate = horizontalTemplate;
            textContentHeight = DeviceInfor.DisplayWidth() * 0.5f;
        } else if (isVScreen && isTwoPage) {//竖屏双页

            if (TextUtils.isEmpty(verticalTwoPageTemplate)) {
                verticalTwoPageTemplate = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
            }
            bodyTemplate = verticalTwoPageTemplate;
            textContentHeight = isVLayout ? DeviceInfor.DisplayHeight() * 0.4f : DeviceInfor.DisplayWidth() * 0.8f;
            topHeight = 30;
        } else {
            if (TextUtils.isEmpty(orderTemplate)) {
                orderTemplate = Util.readString(PATH.getCoverDir() + "order.xhtml");
            }
            bodyTemplate = orderTemplate;
            textContentHeight = DeviceInfor.DisplayHeight() * 0.45f;
            topHeight = 20;
        }

        if (TextUtils.isEmpty(contentTemplate)) {
            contentTemplate = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
        }
        String preReadTemplate = contentTemplate;

        JNIHtmlItem xhtmlItem = new JNIHtmlItem();
        xhtmlItem.htmlPath = "";

        try {
            // The chapter list is fetched only once. If the book still returns null, no page can
            // be built.
            if (chapterItems == null) {
                chapterItems = mView.book.getChapters(false);
            }
            if (chapterItems == null) {
                return null;
            }
            String title = chapterItems.get(chapterIndex).mName;
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            if (hasPreRead) {

                String mContent;
                if (orderInfo != null && !TextUtils.isEmpty(orderInfo.mPreReadValue)) {

                    // A failed preview load shows the title plus a reload link. Its text50color is
                    // resolved later by fillTemplate.
                    if (orderInfo.mPreReadValue == FEE_PREVIEW_LOAD_ERROR) {

                        String content = "<p class=\"error_hint\" style=\"width:100%;height:" + topHeight +
                            "%;text-align:center;vertical-align: middle;\"><a href=\"" + "fee_reload" + "\" style=\"color:text50color;font-size: 12px;\">"
                            + APP.getString(R.string.idea_loading_fail)
                            + "</a></p>";

                        mContent = bodyTemplate.replaceAll("book_content", new StringBuffer().append("<h1 class=\"text-title-1\">").append(title).append("</h1>")
                            .append(content).toString());
                    } else {

                        // The preview goes into the content template under the chapter title, and
                        // the layout core renders it. It returns only the text that fits within
                        // textContentHeight. toParagraphs then makes the first line the heading
                        // and ends the last line with "...". If nothing fits, only the title is
                        // shown.
                        preReadTemplate = preReadTemplate.replace("chapatername", title);
                        preReadTemplate = preReadTemplate.replaceAll("book_content", orderInfo.mPreReadValue);

                        byte[] htmlData = preReadTemplate.getBytes("utf-8");
                        xhtmlItem.htmlData = htmlData;
                        String contentStr = mView.layoutCore.extractHtmlContentAbove(xhtmlItem, textContentHeight);
                        if (!TextUtils.isEmpty(contentStr)) {
                            mContent = bodyTemplate.replaceAll("book_content", toParagraphs(contentStr, true));
                        } else {
                            mContent = bodyTemplate.replaceAll("book_content", "<h1 class=\"text-title-1\">" + title + "</h1>");
                        }
                    }
                } else {

                    // With no preview stored yet, the page shows the title and a hint line in 50%
                    // text colour.
                    String dealingHint = "<p class=\"error_hint\" style=\"width:100%;height:" + topHeight +
                        "%;text-align:center;vertical-align: middle;color:text50color;" +
                        "font-size: 12px;\">" + APP.getString(R.string.dealing_tip) + "</p>";
                    mContent = bodyTemplate.replaceAll("book_content", new StringBuffer().append("<h1 class=\"text-title-1\">").append(title).append("</h1>")
                        .append(dealingHint).toString());
                }

                // fillTemplate runs here after book_content is inserted, so the placeholders
                // inside the inserted hints also get replaced.
                mContent = fillTemplate(mContent, orderInfo, isVLayout);
                xhtmlItem.htmlData = mContent.getBytes("utf-8");
            } else {
                // Without pre-read, the template is filled first and only the title heading is put
                // into book_content.
                String chapterInfo = new StringBuffer().append("<h1 class=\"text-title-1\">").append(title).append("</h1>").toString();
                String mContent = fillTemplate(bodyTemplate, orderInfo, isVLayout);
                mContent = mContent.replaceAll("book_content", chapterInfo);
                xhtmlItem.htmlData = mContent.getBytes("utf-8");
            }
            return xhtmlItem;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Waits 250 ms, then reads the current chapter id from the view and opens the book forum URL
     * for that book and chapter.
     */
    public void openBbs() {
        getView().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int chapId = getView().getCurChapterItemId();
                String url = URL.URL_BOOK_BBS + getBookId() + "&cid=" + chapId + "&pk=client_readMenu";
                OnlineLauncher.openUrl(getView().getActivity(), url, false, false);
            }
        }, 250);
    }

    /**
     * The vocabulary page is opened for a result with request code 8481, and the open is logged.
     */
    public void openVocabulary() {
        String url = Util.makePluginUrl("pluginwebdiff_k12group") + "/VocabularyTabFragment";
        int CODE_OPEN_VOCABULARY = 8481;
        PluginRely.startActivityOrFragmentForResult(PluginRely.getCurrActivity(), url, null, CODE_OPEN_VOCABULARY, true);
        TtsLogUtil.logVocabularyOpen();
    }

    /**
     * Returns without a request unless the order has a preview URL. preStr must parse as an int,
     * because both message paths call Integer.parseInt on it.
     */
    public void loadPreReadContent(final String preStr, final ReadOrder order) {
        if (order == null || order.downloadInfo == null
                || TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
            return;
        }
        String preReadUrl = order.downloadInfo.chapterPreReadUrl;
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel hander, int event, Object obj) {
                switch (event) {
                    // Event 0, and event 5 without a String body, both send message 90072 with
                    // preStr and the chapter id.
                    case 0:
                        APP.sendMessage(90072, Integer.parseInt(preStr), order.downloadInfo.chapterId);
                        break;
                    case 5:
                        // A String body is formatted with no title or ellipsis and stored under
                        // preStr plus chapterId. The fragment then reloads that chapter's fee page
                        // so buildHtmlItem can pick up the preview.
                        if (obj != null && obj instanceof String && readOrderMap != null) {
                            order.mPreReadValue = formatContent(BookBrowserPresenter.this, (String) obj, false);
                            String key = preStr + order.downloadInfo.chapterId;
                            readOrderMap.remove(key);
                            readOrderMap.put(key, order);
                            if (mView != null) {
                                mView.reloadFeeHtmlPage(order.downloadInfo.chapterId);
                            }
                        } else {
                            APP.sendMessage(90072, Integer.parseInt(preStr), order.downloadInfo.chapterId);
                        }
                        break;
                }
            }
        });
        client.get2(preReadUrl);
    }

    /**
     * The key uses currentPage + 1, the same as buildHtmlItem. For example, preStr "12" with page
     * 4 gives "125".
     */
    public void retryLoad(String preStr, int currentPage) {
        if (readOrderMap == null || mView == null) {
            return;
        }
        String key = preStr + (currentPage + 1);
        ReadOrder readOrder = readOrderMap.get(key);
        // Clearing a stored preview and reloading shows the loading hint until the new fetch
        // finishes.
        if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
            readOrder.mPreReadValue = null;
            mView.reloadFeeHtmlPage(currentPage + 1);
        }
        // A fetch is made only when the order has a non-zero feeUnit. Otherwise the fragment is
        // moved back to currentPage.
        if (readOrder != null && readOrder.downloadInfo != null && readOrder.downloadInfo.feeUnit != 0) {
            loadPreReadContent(preStr, readOrder);
        } else {
            mView.setBookPageIndex(currentPage);
        }
    }
}
