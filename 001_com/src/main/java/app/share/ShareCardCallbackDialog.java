/*
 * Shows a full-screen dialog that previews a shareable card for a book idea or a book comment.
 * When a share target is tapped, it renders the visible card to an image file and hands the file
 * path to a ShareCallback. The constructor inflates the frame and wires the buttons. onCreate then
 * reads the Bundle made by buildArguments, inflates four styled pages for idea shares or one page
 * for comments, and fills them through refreshPages before attaching the ViewPager adapter. The
 * pager and the tab strip keep each other in step through onPageSelected and onTabChanged. For a
 * private idea, show() starts a server content check; while it runs, the checking flag blocks
 * sharing, and its result re-runs refreshPages to reveal or drop the note text.
 */
package app.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareAdapter;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareLayout;
import com.torbedor.iReader.Platform.Share.ShareTabView;
import com.torbedor.iReader.Platform.Share.ShareTextView;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.read.edu.R;

import app.support.BitmapUtils;
import app.support.QrCodeUtils;
import app.core.StringUtil;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import app.core.RequestSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listens to the style tabs itself through onTabChanged. For its whole life the dialog owns its
 * page views, the share buttons and the optional note check.
 */
public class ShareCardCallbackDialog extends Dialog implements ShareTabView.OnTabChangeListener {

    /**
     * Bundle keys shared by buildArguments, readArguments and refreshPages. Building the Bundle
     * with buildArguments gives every string key except the chapter id a non-null value.
     */
    public static final String TITLE_KEY = "Title";

    public static final String BOOK_NAME_KEY = "BookName";
    public static final String BOOK_ID_KEY = "BookId";
    public static final String DIGEST_KEY = "Digest";

    public static final String IDEA_KEY = "Idea";
    public static final String IDEA_TYPE_KEY = "IdeaType";
    public static final String AUTHOR_KEY = "Author";
    public static final String BOOK_URL_KEY = "BookUrl";

    public static final String IMAGE_URL_KEY = "ImageUrl";
    public static final String IMAGE_PATH_KEY = "ImagePath";
    public static final String VOTE_NUM_KEY = "VoteNum";
    public static final String CHAPTER_ID_KEY = "ChapterId";
    /**
     * 微信朋友圈
     */
    public static final int FRIENDS_TAG = 1;
    /**
     * 微信好友
     */
    public static final int WECHAT_TAG = 2;
    /**
     * 微博
     */
    public static final int WEIBO_TAG = 3;
    public static final int SINGLE_PAGE_COUNT = 1;
    /***********************************
     * 界面属性
     ***********************************/
    private Activity activity;
    // 动画
    private int animStyle;
    // 灰色边距
    private int margin;
    // 显示位置
    private int gravity;
    private int mode;
    // 分享 item控件
    private ShareTabView tabView;
    // 根布局
    private FrameLayout rootLayout;
    private LinearLayout buttonLayout;
    // 关闭按钮
    private ImageView closeButton;
    private View wechatButton;
    private View friendsButton;
    private View weiboButton;
    private View dividerView;
    // 分享的viewpage
    private ViewPager viewPager;
    /**
     * Receives the share target and the saved image path. It may be null; the image file is then
     * still written, but no one is told.
     */
    private ShareCallback callback;
    private ShareAdapter adapter;
    /**
     * Page views built once by createPageViews. The list index matches the pager position and
     * picks the style in refreshPages: 0 standard, 1 compact, 2 highlight, 3 dark.
     */
    private List<View> pages;
    /**
     * Card root of page 0, set only by applyStandardStyle. applyBlurredCover draws the blurred
     * cover poster onto this layout alone, and it stays null until refreshPages has styled page 0.
     */
    private ShareLayout currentLayout;
    /***********************************
     * 传递属性
     ***********************************/
    private Bundle args;
    private String ideaText;
    /**
     * HTML-parsed form of ideaText. When non-null, refreshPages shows it instead of the plain
     * text.
     */
    private CharSequence ideaSpanned;
    private String bookId;
    /**
     * Book id used for the cover download fallback and the QR link. The QR link leaves out the
     * book path when this is empty or "0".
     */
    private String bookIdText;
    /**
     * Local cover file. When empty, refreshPages sets it to a cache path built from
     * imageUrl.hashCode(), and loadCover downloads into it if the file is absent.
     */
    private String imagePath;
    private String digest;
    private String bookName;
    private int ideaType;
    private String imageUrl;
    /**
     * Picks the source in applyBlurredCover: the cover file when true, the bundled default cover
     * after a failed download.
     */
    private boolean coverLoaded = true;
    private String bookUrl;
    private String author;
    /**
     * Idea text of a private note, held back from the card until the server check passes.
     */
    private String checkContent;
    private ShareType shareType;
    /**
     * Generated once and shared by every page. It stays null if generation fails, so the next
     * showQrCode call tries again.
     */
    private Bitmap qrBitmap;
    /**
     * 是否夜间模式
     */
    private boolean nightMode = false;
    /**
     * True only for an idea share with ideaType 2. Drives the loading state in refreshPages and
     * the content check started from show().
     */
    private boolean privateNote = false;

    /**
     * Set while the note check request is outstanding. The share buttons refuse to act until the
     * request listener clears it.
     */
    private boolean checking = false;

    /**
     * Views are inflated here so that show() and the listeners can use them, but the Bundle is
     * only read in onCreate. A null shareType is replaced with the idea type by initViews.
     */
    public ShareCardCallbackDialog(Activity activity, int mode, ShareCallback callback, Bundle args, ShareType shareType) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        animStyle = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;

        this.mode = mode;
        this.callback = callback;
        this.args = args;
        this.shareType = shareType;
        initViews(activity);
    }

    /**
     * 构建参数
     */
    public static Bundle buildArguments(String title, String bookName, String bookId, String cid, String idea, String digest,
                                        String author, String bookUrl, String imageUrl, String imagePath, int voteNum, int ideaType) {
        // Null or empty strings are stored as "". The imageUrl.hashCode() call in refreshPages
        // depends on this. The chapter id is stored as given and may be null.
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, StringUtil.isEmpty(title) ? "" : title);
        args.putString(BOOK_NAME_KEY, StringUtil.isEmpty(bookName) ? "" : bookName);
        args.putString(BOOK_ID_KEY, StringUtil.isEmpty(bookId) ? "" : bookId);
        args.putString(CHAPTER_ID_KEY, cid);
        args.putString(IDEA_KEY, StringUtil.isEmpty(idea) ? "" : idea);
        args.putString(DIGEST_KEY, StringUtil.isEmpty(digest) ? "" : digest);
        args.putString(AUTHOR_KEY, StringUtil.isEmpty(author) ? "" : author);
        args.putString(BOOK_URL_KEY, StringUtil.isEmpty(bookUrl) ? "" : bookUrl);
        args.putString(IMAGE_URL_KEY, StringUtil.isEmpty(imageUrl) ? "" : imageUrl);
        args.putString(IMAGE_PATH_KEY, StringUtil.isEmpty(imagePath) ? "" : imagePath);
        args.putInt(VOTE_NUM_KEY, voteNum);
        args.putInt(IDEA_TYPE_KEY, ideaType);
        return args;
    }

    /**
     * 拼装字符串
     */
    public static final String buildQuery(Map<String, String> params) {
        // Joins each entry whose key and value are both non-empty as key=value, with the value
        // URL-encoded by the platform default encoding and entries separated by '&'. For {content:
        // "a b", sig: ""} the result is "content=a+b"; with no usable entries it returns "".
        StringBuilder postParam = new StringBuilder(10);
        postParam.setLength(0);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param == null) continue;
            String key = param.getKey();
            String value = param.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                continue;
            postParam.append(param.getKey() + "=" + URLEncoder.encode(param.getValue())).append("&");
        }
        String content = postParam.toString();
        if (content.length() < 1) {
            return "";
        }
        // Drops the one trailing '&' the loop leaves, so "a=1&b=2&" becomes "a=1&b=2".
        return content.substring(0, content.length() - "&".length());
    }

    /**
     * 初始化布局
     */
    private void initViews(Context context) {
        // Inflated without a parent, so the root's own layout params are ignored; show() sets the
        // window size instead.
        FrameLayout view = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.share_card, null);
        setContentView(view);
        margin = Util.dipToPixel(context, 37);
        // Night mode is read once here for the close icon; refreshPages reads the setting again
        // for the QR filter.
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        rootLayout = view;
        buttonLayout = (LinearLayout) view.findViewById(R.id.share_btn_layout);
        tabView = (ShareTabView) view.findViewById(R.id.share_book_tabhost);
        closeButton = (ImageView) view.findViewById(R.id.share_close_btn);
        wechatButton = view.findViewById(R.id.btn_share_wechat);
        friendsButton = view.findViewById(R.id.btn_share_friends);
        weiboButton = view.findViewById(R.id.btn_share_weibo);
        dividerView = view.findViewById(R.id.share_dash_divider);
        // shareClickListener reads these tags back to choose the share target.
        wechatButton.setTag(WECHAT_TAG);
        friendsButton.setTag(FRIENDS_TAG);
        weiboButton.setTag(WEIBO_TAG);
        wechatButton.setOnClickListener(shareClickListener);
        friendsButton.setOnClickListener(shareClickListener);
        weiboButton.setOnClickListener(shareClickListener);
        tabView.setTabChangeListener(this);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Dismissing triggers the dismiss listener set in show(); the shared Share state
                // is then recycled.
                dismiss();
                Share.getInstance().recycle();
            }
        });
        viewPager = (ViewPager) view.findViewById(R.id.share_book_viewpager);
        // With at most four pages, a limit of four keeps every page alive beside the current one,
        // so refreshes and captures touch existing views.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // A swipe moves the tab highlight; onTabChanged does the reverse, stepping the
                // pager one page at a time.
                tabView.selectIndex(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The switches on shareType further on would throw on null, so a missing type falls back
        // to the idea layout.
        if (shareType == null) {
            shareType = ShareType.SHARE_TYPE_IDEA;
        }
        // 点评分享不展示样式切换栏
        switch (shareType) {
            case SHARE_TYPE_IDEA:
                break;
            case SHARE_TYPE_COMMENT:
                tabView.setVisibility(View.GONE);
                break;
        }

        // In night mode the close icon gets the night colour filter. Day mode clears the filter,
        // so none is left on the drawable.
        if (nightMode) {
            Drawable tempDrawable = getContext().getResources().getDrawable(R.drawable.share_close);
            tempDrawable.setColorFilter(Util.getNightModeColorFilter());
            closeButton.setImageDrawable(tempDrawable);
        } else {
            Drawable tempDrawable = getContext().getResources().getDrawable(R.drawable.share_close);
            tempDrawable.setColorFilter(null);
            closeButton.setImageDrawable(tempDrawable);
        }
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sharing is refused while the private note check runs, because the card may still
            // lack the note text.
            if (checking) {
                APP.showToast(R.string.share_note_is_checking);
                return;
            }
            // A missing or non-Integer tag leaves position 0. Like any unknown tag, it falls
            // through to the default ShareEnum.WEIXIN_FRIEND.
            int position = 0;
            try {
                position = (Integer) v.getTag();
            } catch (Throwable e) {
            }
            ShareEnum shareType = ShareEnum.WEIXIN_FRIEND;
            switch (position) {
                case FRIENDS_TAG:
                    shareType = ShareEnum.WEIXIN_FRIEND;
                    break;
                case WECHAT_TAG:
                    shareType = ShareEnum.WEIXIN;
                    break;
                case WEIBO_TAG:
                    shareType = ShareEnum.WEIBO;
                    break;
                default:
                    break;
            }
            // The QR block on the current page is made visible before the capture, so it appears
            // in the shared image.
            View finalView = pages.get(viewPager.getCurrentItem());
            View root = finalView.findViewById(R.id.share_book_drcode_root);
            root.setVisibility(View.VISIBLE);
            // The dialog is dismissed first, and the capture is posted to the application handler,
            // so it runs after this click handling returns.
            ShareCardCallbackDialog.this.dismiss();
            final ShareEnum type = shareType;
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // Each run writes a new cache file named after the runnable's hash code. The
                    // current page is looked up again at run time.
                    String path = PATH.getCacheDir() + "screen_" + this.hashCode();
                    View finalView = pages.get(viewPager.getCurrentItem());
                    View share_layout = finalView.findViewById(R.id.share_layout);
                    // Captures only the card root (share_layout) of the current page, at its full
                    // measured height.
                    Bitmap bitmap = captureViewBitmap(share_layout);
                    BitmapUtils.saveBitmap(bitmap, path);
                    if (callback != null) {
                        // The text argument is always empty; receivers get the card through the
                        // image path.
                        callback.onShare(type, "", path);
                    }
                }
            });

        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A Dialog takes input events away from its Activity. Each dispatch override therefore
        // forwards a user-interaction notice to the host activity before handling the event.
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. Arguments must be read before pages are filled, and the page list must
        // exist before refreshPages iterates over it. isFirst=true puts a private note into its
        // loading state.
        super.onCreate(savedInstanceState);
        readArguments();
        adapter = new ShareAdapter(createPageViews());
        refreshPages(true);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void readArguments() {
        bookIdText = args.getString(BOOK_ID_KEY);
        ideaText = args.getString(IDEA_KEY);
        imagePath = args.getString(IMAGE_PATH_KEY); // 本地图片展示
        digest = args.getString(DIGEST_KEY);
        bookName = args.getString(BOOK_NAME_KEY);
        imageUrl = args.getString(IMAGE_URL_KEY);
        bookUrl = args.getString(BOOK_URL_KEY);
        author = args.getString(AUTHOR_KEY);
        ideaType = args.getInt(IDEA_TYPE_KEY);
        // Every idea share starts with an empty ideaText. For ideaType 2 the text is parked in
        // checkContent, and only onCheckResult puts it back after a passing check.
        if (ShareType.SHARE_TYPE_IDEA == shareType) {
            if (2 == ideaType) {
                privateNote = true;
                checkContent = ideaText;
            }
            ideaText = "";

        } else if (ShareType.SHARE_TYPE_COMMENT == shareType) {
            // Comment text is parsed as HTML for display. Empty text leaves ideaSpanned null, and
            // the note area stays hidden.
            if (!StringUtil.isEmpty(ideaText))
                ideaSpanned = ZyEditorHelper.fromHtml(ideaText);
        }
    }

    /**
     * 刷新视图
     *
     * @param isFirst
     */
    public void refreshPages(boolean isFirst) {

        // 封面高度
        int coverWidth = Util.dipToPixel(getContext(), 106.6f);
        // 摘要文本高度
        int textWidth = 0;
        // 所有pageItem view
        int pageCount = pages.size();
        // Fills every page from the shared fields. pages must already be built by createPageViews.
        // The index i drives both the style chosen below and the QR filter.
        for (int i = 0; i < pageCount; i++) {
            View currentPageItem = pages.get(i);
            // 预览的界面[根布局]
            ShareLayout shareLayout = (ShareLayout) currentPageItem.findViewById(R.id.share_layout);
            // 编辑框
            View editTopLayout = currentPageItem.findViewById(R.id.share_edit_top_layout);
            // 右上角花纹
            ImageView cornerFlower = (ImageView) currentPageItem.findViewById(R.id.share_corner_flower);
            // 小点评头部
            TextView editSummaryIcon = (TextView) currentPageItem.findViewById(R.id.share_edit_summary_icon);
            // 点评区域
            ShareTextView editNote = (ShareTextView) currentPageItem.findViewById(R.id.share_edit_note);
            // Only pages 0 and 2 enable the note view's extra height.
            if (i == 0 || i == 2) {
                editNote.setExtraHeightEnabled(true);
            }
            // 大点评区域starBar
            RatingBar startBar = (RatingBar) currentPageItem.findViewById(R.id.share_rating_bar_view);
            // 头部装饰条
            View topViewDecoration = currentPageItem.findViewById(R.id.share_top_layout_decorate_bar);
            // 分割线
            View dashView = currentPageItem.findViewById(R.id.share_dash_divider);
            // 书籍信息区
            RelativeLayout coverLayoutView = (RelativeLayout) currentPageItem.findViewById(R.id.share_cover_layout);
            // 书籍封面
            ImageView bookCover = (ImageView) currentPageItem.findViewById(R.id.share_book_cover);
            // 书籍摘要
            TextView mDigest = (TextView) currentPageItem.findViewById(R.id.share_edit_content);
            // 小点评作者
            TextView commentAuthor = (TextView) currentPageItem.findViewById(R.id.share_edit_content_author);
            // 书籍名称
            TextView bookNameText = (TextView) currentPageItem.findViewById(R.id.share_book_name);
            // 等待view
            ProgressBar loadingView = (ProgressBar) currentPageItem.findViewById(R.id.loading);
            // 二维码view
            ImageView qrcodeView = (ImageView) currentPageItem.findViewById(R.id.share_book_drcode);

            if (StringUtil.isEmpty(ideaText)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverLayoutView.getLayoutParams();
                params.setMargins(Util.dipToPixel(getContext(), 20), Util.dipToPixel(getContext(), 18), 0, 0);
            }
            // An error while filling one page is logged and the loop goes on. That page may be
            // left partly styled, while the loading-state block after the catch still runs.
            try {
                // 内容根据不同type展示
                switch (shareType) {
                    case SHARE_TYPE_IDEA:
                        if (!StringUtil.isEmpty(ideaText)) { // 阅读点评
                            editTopLayout.setVisibility(View.VISIBLE);
                            topViewDecoration.setVisibility(View.VISIBLE);
                        } else { //想法
                            // Without idea text the note header is hidden. The decoration bar is
                            // INVISIBLE rather than GONE, so it still takes up its space.
                            editTopLayout.setVisibility(View.GONE);
                            topViewDecoration.setVisibility(View.INVISIBLE);
                        }
                        if (StringUtil.isEmpty(digest)) {
                            mDigest.setVisibility(View.GONE);
                        } else {
                            String temp = null;
                            // Digests over 200 characters are cut to 197 plus "...", exactly 200
                            // in all; a 250-character digest shows its first 197 characters.
                            temp = digest.length() > 200 ? digest.substring(0, 200 - 3) + "..." : digest;
                            mDigest.setText(temp);
                        }
                        String bookNameStr = getContext().getResources().getString(R.string.share_bookname_tip, bookName);
                        bookNameText.setText(bookNameStr);
                        // 判断摘要的高度
                        if (textWidth == 0) {
                            // Measured once per refresh, from the first page's digest view. The
                            // width is the screen minus 37 dp margins and 20 dp paddings on each
                            // side and 10 dp of slack. If 37, 20 and 10 dp come to 111, 60 and 30
                            // px on a 1080 px screen, this gives 1080 - 222 - 120 - 30 = 708 px.
                            int w = DeviceInfor.DisplayWidth() - 2 * Util.dipToPixel(getContext(), 37) - 2 *
                                    Util.dipToPixel(getContext(), 20) - Util.dipToPixel(getContext(), 10); // 10 指两边留出来的空隙
                            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                                    w, View.MeasureSpec.EXACTLY);
                            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                                    0, View.MeasureSpec.UNSPECIFIED);
                            mDigest.measure(widthMeasureSpec, heightMeasureSpec);
                            // textWidth actually holds the measured digest height, which is
                            // compared with the cover size next.
                            textWidth = mDigest.getMeasuredHeight();
                        }
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bookNameText.getLayoutParams();
                        // A digest shorter than the cover leaves room beside it, so the book name
                        // is placed to the right of the cover with an 8 dp margin. A taller digest
                        // only gets a 20 dp left margin and no new rule.
                        if (textWidth < coverWidth) {
                            // 摘要不足bookCoverWidth对其BookCOver
                            params.leftMargin = Util.dipToPixel(getContext(), 8);
                            params.addRule(RelativeLayout.RIGHT_OF, R.id.share_book_cover);
                        } else {
                            params.leftMargin = Util.dipToPixel(getContext(), 20);
                        }
                        bookNameText.setLayoutParams(params);
                        break;
                    case SHARE_TYPE_COMMENT: // 点评
                        editSummaryIcon.setText(getContext().getResources().getString(R.string.share_my_comment));
                        editTopLayout.setVisibility(View.VISIBLE);
                        commentAuthor.setVisibility(View.VISIBLE);
                        commentAuthor.setTextSize(10);
                        // The star bar stays hidden for vote counts of zero or less; otherwise the
                        // count is used directly as the rating.
                        if (args.getInt(VOTE_NUM_KEY) > 0) {
                            startBar.setVisibility(View.VISIBLE);
                            startBar.setRating(args.getInt(VOTE_NUM_KEY));
                        }
                        if (StringUtil.isEmpty(bookName)) {
                            mDigest.setVisibility(View.GONE);
                        } else {
                            String temp = null;
                            // In comment shares the digest view shows the book name, cut to 200
                            // characters the same way as the digest.
                            temp = bookName.length() > 200 ? bookName.substring(0, 200 - 3) + "..." : bookName;
                            mDigest.setText(temp);
                        }
                        // Shows the author name plus a fixed suffix character, as a small line in
                        // the secondary colour.
                        commentAuthor.setText(author + " \u8457");
                        commentAuthor.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));

                        break;

                }

                // The page index picks the style. A comment share has only page 0, so it always
                // gets the standard style.
                switch (i) {
                    case 0:
                        applyStandardStyle(coverLayoutView, editSummaryIcon, editNote, mDigest, bookNameText, shareLayout,
                                editTopLayout, dashView, cornerFlower, topViewDecoration, imagePath);
                        break;
                    case 1:
                        applyCompactStyle(coverLayoutView, editSummaryIcon, editNote, mDigest, bookNameText, shareLayout,
                                editTopLayout, dashView, cornerFlower, topViewDecoration);
                        break;
                    case 2:
                        applyHighlightStyle(coverLayoutView, editSummaryIcon, editNote, mDigest, bookNameText, shareLayout,
                                editTopLayout, dashView, cornerFlower, topViewDecoration);
                        break;
                    case 3:
                        applyDarkStyle(coverLayoutView, editSummaryIcon, editNote, mDigest, bookNameText, shareLayout,
                                editTopLayout, dashView, cornerFlower, topViewDecoration, qrcodeView);
                        break;

                }
                // #begin 图片处理逻辑
                boolean nightMode = false;
                // 非夜间模式下第四页的二维码使用夜间滤镜
                if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNight && i == 3) {
                    nightMode = true;
                }
                // imagePath is a field, so the cache path set while filling the first page is
                // reused by every later page and refresh. A null imageUrl would throw here and be
                // caught by the handler below.
                if (TextUtils.isEmpty(imagePath)) {
                    imagePath = PATH.getCacheDir() + imageUrl.hashCode();
                }
                // Runs for every page, so a missing cover file starts one download per page, each
                // updating its own page's cover view.
                loadCover(bookCover, imageUrl, imagePath);
                showQrCode(qrcodeView, nightMode);
                if (!StringUtil.isEmpty(ideaText)) { // 阅读点评
                    if (ideaSpanned == null) {
                        String text = null;
                        // Plain idea text over 500 characters is cut to 497 plus "...". Spanned
                        // text is measured with ZyEditText.getLength; when that is over 500, it is
                        // cut to its first 497 characters with spans kept, then "..." is added.
                        text = ideaText.length() > 500 ? ideaText.substring(0, 500 - 3) + "..." : ideaText;
                        editNote.setText(text);
                    } else {

                        SpannableStringBuilder builder = null;
                        if (ideaSpanned instanceof Spanned && ZyEditText.getLength((Spanned) ideaSpanned) > 500) {
                            builder = SpannableStringBuilder.valueOf(ideaSpanned.subSequence(0, 500 - 3));
                            builder.append("...");
                        } else {
                            builder = SpannableStringBuilder.valueOf(ideaSpanned);
                        }
                        editNote.setText(builder);
                    }
                    editNote.setVisibility(View.VISIBLE);
                } else { // 无想法内容
                    editNote.setVisibility(View.GONE);
                }
                // #end 图片处理逻辑
            } catch (Throwable e) {
                LOG.e(e);
            }
            // 私密想法审核期间显示加载状态
            if (privateNote && !StringUtil.isEmpty(checkContent)) {
                if (isFirst) {
                    loadingView.setVisibility(View.VISIBLE);
                    bookCover.setVisibility(View.INVISIBLE);
                    mDigest.setVisibility(View.INVISIBLE);
                    bookNameText.setVisibility(View.INVISIBLE);

                } else {
                    loadingView.setVisibility(View.GONE);
                    bookCover.setVisibility(View.VISIBLE);
                    mDigest.setVisibility(View.VISIBLE);
                    bookNameText.setVisibility(View.VISIBLE);
                }
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks and writes the imagePath field. If the file is absent it downloads the cover there;
     * otherwise it shows the cached bitmap and updates the blurred poster at once.
     */
    private void loadCover(final ImageView bookCover, String imageUrl, final String localPath) {
        if (!FILE.isExist(this.imagePath)) {
            // 书籍封面空时 拼接cover图片下载路径
            String url = imageUrl;
            // With no image URL but a book id, the URL is built from the cover download base and
            // the id. If both are blank, the blank URL is passed on as it is.
            if (StringUtil.isBlank(imageUrl) && !StringUtil.isBlank(bookIdText)) {
                url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookIdText);
            }

            CacheHttpClient req = new CacheHttpClient();
            req.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpChannel event, int msgType, Object obj) {
                    switch (msgType) {
                        // Treated as a failed download: the poster falls back to the bundled
                        // default cover, and this page's cover view is left unchanged.
                        case 0:
                            coverLoaded = false;
                            applyBlurredCover(currentLayout, "");
                            break;
                        case 7:
                            // Treated as completion: the saved file is decoded through
                            // VolleyLoader for this page's cover view and for the poster.
                            coverLoaded = true;
                            if (!StringUtil.isEmpty(ShareCardCallbackDialog.this.imagePath)) {
                                Bitmap bitmap = VolleyLoader.getInstance().get(ShareCardCallbackDialog.this.imagePath, 0, 0);
                                if (!BitmapUtils.isInvalid(bitmap)) {
                                    bookCover.setImageBitmap(bitmap);
                                }
                            }
                            // currentLayout is page 0's card, so the poster only changes there,
                            // whichever page started the download.
                            applyBlurredCover(currentLayout, ShareCardCallbackDialog.this.imagePath);
                            break;
                    }
                }
            });
            req.download(url, this.imagePath);
        } else {
            coverLoaded = true;
            if (!StringUtil.isEmpty(imagePath)) {
                Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
                if (!BitmapUtils.isInvalid(bitmap)) {
                    bookCover.setImageBitmap(bitmap);
                }
            }
            applyBlurredCover(currentLayout, imagePath);
        }
    }

    private void showQrCode(ImageView qrcodeView, boolean nightMode) {
        // Built once. The link is the base share URL, plus the book path, user name and channel
        // when the book id is set and not "0".
        if (qrBitmap == null) {
            StringBuilder url = new StringBuilder(URL.URL_SHARE_BASE);
            if (!TextUtils.isEmpty(bookIdText) && !bookIdText.equals("0")) {
                url.append("/share/");
                url.append(bookIdText);
                url.append("?shareUsr=");
                url.append(Account.getInstance().getUserName());
                url.append("&isCode=1&logCa=share_show");
                url.append("&p2=");
                url.append(Device.channel);
            }
            String urlPage = url.toString();
            // The QR image is also written to a cache file named after the link's hash code plus
            // "_dr".
            String path = PATH.getCacheDir() + urlPage.hashCode() + "_dr";
            createQrCode(urlPage, path);
        }
        setQrImage(qrcodeView, qrBitmap, nightMode);
    }

    private void sendNoteCheck() {
        // Blocks sharing until the request listener below clears the flag.
        checking = true;
        String url = URL.appendURLParam(URL.URL_SHARE_NOTE_CHECK);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("content", checkContent);
        // The content parameter is signed before buildQuery encodes the map into the POST body.
        RequestSigner.sign(params);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int msgType, Object obj, Object... args) {
                // Any msgType other than 0 or 5 only clears the flag. An empty or unparseable body
                // counts as a failed check.
                checking = false;
                switch (msgType) {
                    case 0:
                        showCheckFailed();
                        break;
                    case 5:
                        if (obj == null || !(obj instanceof String)) {
                            showCheckFailed();
                            return;
                        }
                        JSONObject json = null;
                        try {
                            json = JSON.parseObject((String) obj);
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                        if (json == null) {
                            showCheckFailed();
                            return;
                        }
                        // Only a code of 0 goes on; body then holds the check result, and
                        // onCheckResult treats 1 as a pass.
                        int code = json.getIntValue("code");
                        if (code != 0) {
                            showCheckFailed();
                            return;
                        }
                        int result = json.getIntValue("body");
                        onCheckResult(result);
                        break;
                }
            }

        };
        try {
            // An UnsupportedEncodingException from the post is logged and reported like a failed
            // check.
            PluginRely.postUrlString(false, url, listener, null, buildQuery(params));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            showCheckFailed();
        }
    }

    /**
     * Shows the failure toast and closes the dialog if it is still open, so an unchecked private
     * note never reaches the share buttons.
     */
    private void showCheckFailed() {
        PluginRely.showToast(R.string.share_note_check_fail);
        if (isShowing()) {
            dismiss();
        }

    }

    /**
     * Posted to the UI thread because it changes views. A pass (result 1) restores the held note
     * text. Any other value leaves ideaText empty, so the card is shared without the note, and a
     * not-passed toast is shown.
     */
    private void onCheckResult(final int result) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean pass = result == 1;
                ideaText = pass ? checkContent : "";
                if (!StringUtil.isEmpty(ideaText)) { // 阅读点评
                    ideaSpanned = ZyEditorHelper.fromHtml(ideaText);
                }
                // isFirst false lifts the loading state set up during onCreate.
                refreshPages(false);
                adapter.notifyDataSetChanged();
                if (!pass) {
                    APP.showToast(R.string.share_note_check_not_pass);
                }
            }

        });
    }

    /**
     * Draws a 256x256 black QR code with the app icon and saves it at localPath. On any failure
     * the error is logged and qrBitmap stays null.
     */
    private Bitmap createQrCode(String url, String localPath) {
        Bitmap iconBitmap = VolleyLoader.getInstance().get(getContext(), R.mipmap.icon);
        try {
            qrBitmap = QrCodeUtils.createQrBitmap(url, 256, 256, Color.BLACK,
                    iconBitmap, localPath);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return qrBitmap;
    }

    private void setNightImage(ImageView imageView, Bitmap scaleBitmap) {
        // The night filter is set on a drawable wrapper, so the QR bitmap shared with the other
        // pages keeps its own colours.
        Drawable background = new BitmapDrawable(scaleBitmap);
        background.setColorFilter(Util.getNightModeColorFilter());
        imageView.setImageDrawable(background);
    }

    private void setQrImage(ImageView qrcodeView, Bitmap qrBitmap, boolean nightMode) {
        // Skipped when QR generation failed, so the view keeps its own image.
        if (BitmapUtils.isInvalid(qrBitmap)) {
            return;
        }
        if (nightMode) {
            setNightImage(qrcodeView, qrBitmap);
        } else {
            qrcodeView.setImageBitmap(qrBitmap);
        }
    }

    /**
     * The source bitmap is scaled and blurred through ImageBlur before use. A null layout (page 0
     * not styled yet), an invalid source or a null blur result leaves the poster unchanged.
     */
    public void applyBlurredCover(ShareLayout shareLayout, String localPath) {
        Bitmap blurredPoster;
        if (coverLoaded) {
            blurredPoster = VolleyLoader.getInstance().get(localPath, 0, 0);
        } else {
            blurredPoster = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);
        }
        if (!BitmapUtils.isInvalid(blurredPoster)) {
            blurredPoster = ImageBlur.scaleAndBlur(blurredPoster, 30, 40, 5);
            if (shareLayout != null && blurredPoster != null) {
                shareLayout.setPosterBitmap(blurredPoster);
            }
        }
    }

    /**
     * Page 0 style: a white card with the blurred cover poster and no border. It is the only style
     * that records currentLayout.
     */
    private void applyStandardStyle(RelativeLayout coverLayoutView, TextView editSummaryIcon, TextView editNote, TextView mDigest,
                                    TextView bookNameText, ShareLayout shareLayout, View editTopLayout, View dashView, ImageView cornerFlower,
                                    View topViewDecoration, String localPath) {
        editSummaryIcon.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverLayoutView.getLayoutParams();
        params.setMargins(0, Util.dipToPixel(getContext(), 15), 0, 0);
        editNote.setTextColor(getContext().getResources().getColor(R.color.color_common_text_primary));
        mDigest.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        editNote.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_share_content_bgt));
        bookNameText.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        currentLayout = shareLayout;
        currentLayout.setShowBorder(false);
        currentLayout.setShowPoster(true);
        shareLayout.setBackgroundResource(R.color.white);
        editNote.setBackgroundResource(R.drawable.shape_share_edit_sytle2_bg);
        editTopLayout.setBackgroundDrawable(null);
        dashView.setVisibility(View.GONE);
        cornerFlower.setVisibility(View.GONE);
        topViewDecoration.setVisibility(View.INVISIBLE);
        // Without idea text the cover block sits 18 dp from the top instead of 15 dp. The other
        // three styles apply the same 18 dp rule.
        if (StringUtil.isEmpty(ideaText)) {
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) coverLayoutView.getLayoutParams();
            params1.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        }

    }

    /**
     * Page 1 style: a tinted background without poster or border, plus a corner image whose size
     * follows the screen width.
     */
    private void applyCompactStyle(RelativeLayout coverLayoutView, TextView editSummaryIcon, TextView editNote, TextView mDigest,
                                   TextView bookNameText, ShareLayout shareLayout, View editTopLayout, View dashView, ImageView cornerFlower,
                                   View topViewDecoration) {
        editSummaryIcon.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        editNote.setTextColor(getContext().getResources().getColor(R.color.color_common_text_primary));
        mDigest.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        bookNameText.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        shareLayout.setShowBorder(false);
        shareLayout.setShowPoster(false);
        shareLayout.setBackgroundResource(R.color.share_color_fefff9);
        editNote.setBackgroundDrawable(null);
        dashView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams corner = (RelativeLayout.LayoutParams) cornerFlower.getLayoutParams();
        // On screens up to 1080 px, width is a third of the screen minus 30 dp, and height keeps a
        // 1.98 ratio. With 1080 px and 30 dp at 90 px: (990 * 0.33) gives 326 and 326 / 1.98 gives
        // 164. Wider screens fix the height at 53 dp instead.
        if (DeviceInfor.DisplayWidth() <= 1080) {
            corner.width = (int) ((DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 30)) * 0.33f);
            corner.height = (int) (corner.width / 1.98f);
        } else {
            corner.height = Util.dipToPixel(getContext(), 53);
            corner.width = (int) (corner.height * 1.98f);
        }
        cornerFlower.setLayoutParams(corner);
        // With no idea text, ShareLayout's flower flag is switched on and the cover moves down 18
        // dp. With text, that flag is off and the corner image view is shown instead.
        if (StringUtil.isEmpty(ideaText)) {
            shareLayout.setShowFlower(true);
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) coverLayoutView.getLayoutParams();
            params1.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        } else {
            shareLayout.setShowFlower(false);
            cornerFlower.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Page 2 style: a bordered light card, with the note in an accent colour on its own
     * background.
     */
    private void applyHighlightStyle(RelativeLayout coverLayoutView, TextView editSummaryIcon, TextView editNote, TextView mDigest,
                                     TextView bookNameText, ShareLayout shareLayout, View editTopLayout, View dashView, ImageView cornerFlower,
                                     View topViewDecoration) {
        editSummaryIcon.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverLayoutView.getLayoutParams();
        params.setMargins(0, Util.dipToPixel(getContext(), 15), 0, 0);
        editNote.setTextColor(getContext().getResources().getColor(R.color.share_color_idea_1));
        mDigest.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        bookNameText.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        shareLayout.setShowBorder(true);
        shareLayout.setShowPoster(false);
        shareLayout.setBackgroundResource(R.color.share_color_fffffdfd);
        editNote.setBackgroundResource(R.drawable.shape_share_sytle1_bg);
        editTopLayout.setBackgroundDrawable(null);
        dashView.setVisibility(View.GONE);
        cornerFlower.setVisibility(View.GONE);
        topViewDecoration.setVisibility(View.INVISIBLE);
        if (StringUtil.isEmpty(ideaText)) {
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) coverLayoutView.getLayoutParams();
            params1.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        }

    }

    /**
     * Page 3 style: a dark background with warm text colours. The QR padding is removed, and the
     * dashed divider appears only when there is idea text.
     */
    private void applyDarkStyle(RelativeLayout coverLayoutView, TextView editSummaryIcon, TextView editNote, TextView mDigest,
                                TextView bookNameText, ShareLayout shareLayout, View editTopLayout, View dashView, ImageView cornerFlower,
                                View topViewDecoration, View qrcodeView) {
        editSummaryIcon.setTextColor(getContext().getResources().getColor(R.color.share_color_ff665d4d));
        editNote.setTextColor(getContext().getResources().getColor(R.color.share_color_ff95805a));
        mDigest.setTextColor(getContext().getResources().getColor(R.color.share_color_ff665d4d));
        bookNameText.setTextColor(getContext().getResources().getColor(R.color.share_color_ff665d4d));
        qrcodeView.setPadding(0, 0, 0, 0);
        shareLayout.setShowBorder(false);
        shareLayout.setShowPoster(false);
        shareLayout.setBackgroundResource(R.color.share_color_dark);
        editNote.setBackgroundDrawable(null);
        editTopLayout.setBackgroundDrawable(null);
        dashView.setVisibility(TextUtils.isEmpty(ideaText) ? View.GONE : View.VISIBLE);
        cornerFlower.setVisibility(View.GONE);
        topViewDecoration.setVisibility(View.INVISIBLE);
        if (StringUtil.isEmpty(ideaText)) {
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) coverLayoutView.getLayoutParams();
            params1.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        }
    }

    /**
     * Measures the view at its current width with unlimited height and lays it out at its full
     * measured height, so content taller than the visible area is included. Returns the drawing
     * cache built from that layout.
     */
    private Bitmap captureViewBitmap(View view) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, view.getWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    @Override
    public void onTabChanged(int index) {
        // % binds tighter than -, so space = index - (current % 4). With the pager on page 1 and
        // tab 3 chosen, space is 2, and the loop moves forward twice, one page per call.
        int space = index - viewPager.getCurrentItem() % 4;
        int step = space > 0 ? space : -space;
        for (int i = 0; i < step; i++) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + (space > 0 ? 1 : -1));
        }
    }

    @Override
    public void show() {
        // Window setup and the delayed work run only when the dialog is not already showing. The
        // listeners are reset and super.show() is called every time.
        if (!isShowing()) {
            Window window = getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Full-size window with the bottom gravity and the menu animation set in the
            // constructor.
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.gravity = gravity;
            window.setAttributes(wlp);
            if (animStyle != 0) {
                window.setWindowAnimations(animStyle);
            }
            if (shareType == ShareType.SHARE_TYPE_IDEA) {
                // Idea-share work runs 250 ms later and is skipped if the dialog has closed in the
                // meantime. The guide placement reads view positions that exist only after layout.
                viewPager.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isShowing()) {
                            // The guide overlay is shown once, tracked by the guideNew13 flag.
                            // Touching it removes it, and the listener returns false, so the guide
                            // does not consume that touch.
                            if (!SPHelperTemp.getInstance().getBoolean("guideNew13", false)) {
                                final FrameLayout mGuideLayout = new FrameLayout(activity);
                                ImageView imageView = new NightShadowImageView(activity);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                imageView.setImageResource(R.drawable.guide_idea_share_center);
                                mGuideLayout.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (mGuideLayout.getParent() != null) {
                                            BookSHUtil.removeFromParent(mGuideLayout);
                                        }
                                        return false;
                                    }

                                });
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                        Util.dipToPixel2(APP.getAppContext(), 64));
                                View currentPage = pages.get(viewPager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);
                                // Free space between the page's scroll area and the buttons. Under
                                // 10 dp the guide is centred; otherwise it is centred on the
                                // scroll area. With pager top 100 px, area top 0, area height 800
                                // px and a 192 px guide, topMargin = 100 + 0 + 400 - 96 = 404 px.
                                int scrollLayoutBottomArea = buttonLayout.getTop() - viewPager.getTop() - currentPage.getBottom();
                                if (scrollLayoutBottomArea < Util.dipToPixel2(APP.getAppContext(), 10)) {
                                    lp.gravity = Gravity.CENTER;
                                } else {
                                    lp.topMargin = viewPager.getTop() + currentPage.getTop() + currentPage.getHeight() / 2 -
                                            lp.height / 2;
                                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                                }
                                mGuideLayout.addView(imageView, lp);
                                rootLayout.addView(mGuideLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT));
                                SPHelperTemp.getInstance().setBoolean("guideNew13", true);
                            }
                            // Public ideas get a one-time private-note hint, tracked by its own
                            // flag. Private ideas with text start the server check instead.
                            if (!privateNote && !SPHelperTemp.getInstance().getBoolean("privateNoe", false)) {
                                APP.showToast(R.string.share_note_private);
                                SPHelperTemp.getInstance().setBoolean("privateNoe", true);
                            }
                            if (privateNote && !TextUtils.isEmpty(checkContent)) {
                                sendNoteCheck();
                            }
                        }
                    }

                }, 250);
            }
        }
        // When the host is the text reader, the navigation bar is hidden again on cancel and on
        // any dismiss, including the one after sharing.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        super.show();
    }

    public List<View> createPageViews() {
        // Built once and cached. Idea shares and any other type get four pages; comment shares get
        // one. Later calls return the same list.
        if (pages == null) {
            pages = new ArrayList<View>();
            int pageCount;
            switch (shareType) {
                case SHARE_TYPE_IDEA:
                    pageCount = 4; // 总页数
                    break;
                case SHARE_TYPE_COMMENT:
                    pageCount = 1;
                    break;
                default:
                    pageCount = 4;
            }
            for (int i = 0; i < pageCount; i++) {
                View editLayout = View.inflate(getContext(), R.layout.share_edit_item, null);
                // The listener returns false, so it does not consume touches on the scroll area.
                editLayout.findViewById(R.id.share_book_scroll_layout).setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }

                });
                pages.add(editLayout);
            }
        }
        return pages;
    }

    /**
     * 想法分享view框和点评share view框区域的key
     *
     */
    public enum ShareType {
        /**
         * 想法分享
         */
        SHARE_TYPE_IDEA,

        /**
         * 点评分享
         */
        SHARE_TYPE_COMMENT

    }
}
