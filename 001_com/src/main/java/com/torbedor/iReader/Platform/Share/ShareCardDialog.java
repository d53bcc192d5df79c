/*
 * Builds a set of share cards for a book excerpt, note or comment, and shows them as pages in a
 * bottom dialog with tabs and three share buttons. When a share button is pressed, the current
 * card is rendered to a bitmap file and that path goes to the ShareSelectListener. The constructor
 * inflates and wires the views. onCreate reads the Bundle, builds the pages and fills them through
 * updatePages. show places the window and, for idea shares, runs a delayed guide overlay, a
 * one-time toast and a server check of note text. A passing check feeds the text back through
 * handleCheckResult and a second updatePages pass.
 */
package com.torbedor.iReader.Platform.Share;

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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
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
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import app.core.HttpEventListener;
import app.core.ImageDecoder;
import app.core.ShareSelectListener;
import app.core.StringUtil;

/**
 * Card state lives in fields that are shared between the page-filling code, the cover download
 * callback and the note-check callback: ideaText, ideaSpanned, imagePath, qrBitmap and
 * currentLayout. Those callbacks may run after the first render, and they rely on the values these
 * fields hold at that later time.
 */
public class ShareCardDialog extends Dialog implements ShareTabView.TabClickListener {

    /**
     * Bundle keys written by buildArguments. readArguments reads most of them back, and
     * updatePages reads KEY_VOTE_NUM directly from args in comment mode.
     */
    public static final String KEY_TITLE = "Title";
    public static final String KEY_BOOK_NAME = "BookName";
    public static final String KEY_BOOK_ID = "BookId";
    public static final String KEY_DIGEST = "Digest";
    public static final String KEY_IDEA = "Idea";
    public static final String KEY_IDEA_TYPE = "IdeaType";
    public static final String KEY_AUTHOR = "Author";
    public static final String KEY_BOOK_URL = "BookUrl";
    public static final String KEY_IMAGE_URL = "ImageUrl";
    public static final String KEY_IMAGE_PATH = "ImagePath";
    public static final String KEY_VOTE_NUM = "VoteNum";
    public static final String KEY_CHAPTER_ID = "ChapterId";
    /**
     * Values stored as view tags on the three share buttons in initViews. shareClickListener maps
     * them back to a ShareEnum target.
     */
    private static final int TAG_FRIEND = 1;
    private static final int TAG_WEIXIN = 2;
    private static final int TAG_WEIBO = 3;
    private static final int TAG_DEFAULT = TAG_FRIEND;
    private Activity activity;
    private ShareSelectListener shareListener;
    private FrameLayout rootLayout;
    private LinearLayout buttonLayout;
    private ShareTabView tabView;
    private View wechatButton;
    private View friendsButton;
    private View weiboButton;
    private ViewPager viewPager;
    private List<View> pagerViews;
    private ShareAdapter pagerAdapter;
    /**
     * Set only inside applyIdeaStyle, which runs for page index 0. Because of this, every blurred
     * cover from setBlurCover goes to the first page's ShareLayout, whichever page triggered the
     * load.
     */
    private ShareLayout currentLayout;
    private ImageView closeButton;
    private String imageUrl;
    /**
     * Cached after the first successful createQrCode call. Every later showQrCode call, for every
     * page, reuses this same bitmap instead of regenerating it.
     */
    private Bitmap qrBitmap;
    private Bundle args;
    private ShareType shareType;
    private int ideaType;
    /**
     * Read once in initViews and used there only to tint the close button. updatePages reads the
     * night setting from ConfigMgr again on each pass.
     */
    private boolean nightMode = false;
    /**
     * HTML-parsed form of ideaText. It is set for comment shares in readArguments, or after a
     * passed note check. When it is null, updatePages shows the plain ideaText instead.
     */
    private CharSequence ideaSpanned;
    private String ideaText;
    private int gravity;
    private int animStyle;
    private int showMode;
    private String noteContent;
    private String bookId;
    private String digest;
    private String bookName;
    private String bookUrl;
    private String imagePath;
    private String shareTitle;
    /**
     * Chooses the source for setBlurCover: the downloaded cover file at imagePath, or the bundled
     * default cover drawable. A failed download switches it to false.
     */
    private boolean useLoadedCover = true;//是否使用封面徐层
    /**
     * True only for idea shares whose ideaType is 2. That turns on the server content check, the
     * loading spinner, and the hidden book info until the check completes.
     */
    private boolean isNoteShare = false;
    private View dashDivider;
    private com.torbedor.iReader.guide.GuideHelper guideHelper;
    /**
     * True from the start of checkNoteContent until its listener receives any event. While it is
     * set, share buttons only show a toast and return.
     */
    private boolean isChecking = false;

    private String author;

    /**
     * Resolves the share target from the button tag and forces the QR code block of the current
     * page visible so the capture includes it. It then dismisses the dialog. Capture and save are
     * posted to the application handler, so they run in a later message rather than inside this
     * click.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isChecking) {
                APP.showToast(R.string.share_note_is_checking);
                return;
            }
            // If the tag is missing or not an Integer, the unboxing or cast fails. The failure is
            // swallowed, tag stays 0, and the default branch picks WEIXIN_FRIEND.
            int tag = 0;
            try {
                tag = (Integer) v.getTag();

            } catch (Throwable e) {
            }
            final ShareEnum target;
            switch (tag) {
                case TAG_FRIEND:
                    target = ShareEnum.WEIXIN_FRIEND;
                    break;
                case TAG_WEIXIN:
                    target = ShareEnum.WEIXIN;
                    break;
                case TAG_WEIBO:
                    target = ShareEnum.WEIBO;
                    break;
                default:
                    target = ShareEnum.WEIXIN_FRIEND;
                    break;
            }

            // pagerViews holds one view per adapter position, so the current item index picks the
            // page the user is looking at.
            View layout = pagerViews.get(viewPager.getCurrentItem());
            layout.findViewById(R.id.share_book_drcode_root).setVisibility(View.VISIBLE);
            dismiss();
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // The name ends with the Runnable's hashCode, so each share press produces its
                    // own name, for example cache dir + "screen_" + 12345678. The same file path
                    // is then handed to the listener.
                    String localFile = PATH.getCacheDir() + "screen" + "_" + this.hashCode();
                    // The current item is read again at run time, and the inner share_layout is
                    // captured rather than the whole page. The scroll wrapper and other page
                    // chrome are left out of the image.
                    View captureView = pagerViews.get(viewPager.getCurrentItem()).findViewById(R.id.share_layout);
                    BitmapUtil.saveBitmapToFile(captureBitmap(captureView), localFile);

                    if (shareListener != null) {
                        // The second argument is passed as an empty string. Only the target and
                        // the saved file path carry data.
                        shareListener.onShareSelected(target, "", localFile);
                    }
                }
            });
        }
    };

    /**
     * initViews runs here, so all views exist before onCreate. The Bundle is only stored at this
     * point. It is parsed in onCreate, which means args must not be null by the time the dialog is
     * created. The window animation and bottom gravity are fixed here and applied in show.
     */
    public ShareCardDialog(Activity activity, int mode, ShareSelectListener listener,
                        Bundle args, ShareType type) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        this.animStyle = R.style.Animation_menuAnim;
        this.gravity = Gravity.BOTTOM;
        this.showMode = mode;
        this.shareListener = listener;
        this.args = args;
        this.shareType = type;
        this.initViews(activity);
    }

    /**
     * Decides from the file at the imagePath field, not from the fileName parameter, whether a
     * download is needed. A missing file starts a CacheHttpClient download into imagePath. An
     * existing file is decoded at once. Both routes end in setBlurCover, and the cover ImageView
     * is filled only when a usable bitmap comes back.
     */
    private void loadCover(final ImageView cover, String url, String fileName) {
        boolean isExistCache = FILE.isExist(imagePath);
        if (!isExistCache) {
            // A blank URL with a known bookId falls back to the cover download endpoint for that
            // book. For example, bookId "123" gives URL_COVER_DOWNLOAD + "123" plus the common URL
            // parameters.
            if (StringUtil.isBlank(url)) {
                if (!StringUtil.isBlank(bookId)) {
                    url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
                }
            }
            HttpEventListener event = new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpChannel channel, int what,
                                        Object message) {

                    // Only two event codes are handled. Code 0 is treated as failure and blurs the
                    // default cover. Code 7 is treated as completion and reads the file just
                    // written to imagePath. All other codes are ignored.
                    switch (what) {
                        case 0:
                            useLoadedCover = false;
                            setBlurCover(currentLayout, "");
                            break;
                        case 7:
                            useLoadedCover = true;
                            if (!StringUtil.isEmpty(imagePath)) {
                                Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
                                if (!BitmapUtil.isRecycled(bitmap)) {
                                    cover.setImageBitmap(bitmap);
                                }
                            }
                            setBlurCover(currentLayout, imagePath);
                            break;
                    }
                }

            };

            CacheHttpClient client = new CacheHttpClient();
            client.setOnHttpEventListener(event);
            client.download(url, this.imagePath);
        } else {
            // Cache hit path: same steps as the code 7 branch, but run synchronously during
            // updatePages.
            useLoadedCover = true;
            if (!StringUtil.isEmpty(imagePath)) {
                Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
                if (!BitmapUtil.isRecycled(bitmap)) {
                    cover.setImageBitmap(bitmap);
                }
            }
            setBlurCover(currentLayout, imagePath);
        }
    }

    /**
     * Generates the QR bitmap only once per dialog, then shows it with or without the night color
     * filter depending on invert. Without a usable bookId (empty or "0"), the encoded text is just
     * URL_SHARE_BASE.
     */
    private void showQrCode(ImageView code, boolean invert) {
        if (qrBitmap == null) {
            StringBuilder urlBuilder = new StringBuilder(URL.URL_SHARE_BASE);
            // For bookId "123" the text becomes base + "/share/123?shareUsr=" + user name +
            // "&isCode=1&logCa=share_show&p2=" + channel. The user name and channel are appended
            // without URL encoding.
            if (!TextUtils.isEmpty(bookId) && !bookId.equals("0")) {
                urlBuilder.append("/share/")
                        .append(bookId)
                        .append("?")
                        .append("shareUsr=")
                        .append(Account.getInstance().getUserName())
                        .append("&")
                        .append("isCode=1")
                        .append("&")
                        .append("logCa=share_show")
                        .append("&");
                urlBuilder.append("p2=").append(Device.channel);
            }

            String str = urlBuilder.toString();
            // The cache file name comes from the hash of the encoded text plus "_dr". The same
            // book and user map to the same file name.
            String fileName = PATH.getCacheDir() + str.hashCode() + "_dr";
            createQrCode(str, fileName);
        }
        // If QR creation failed, qrBitmap is still null here. That result is passed on as is, and
        // setImageWithNight returns early when BitmapUtil.isRecycled reports it unusable.
        setImageWithNight(code, qrBitmap, invert);

    }

    /**
     * 生成二维码图片（中间放应用图标），并保存到 fileName
     *
     * @param str      要生成二维码的文字或URL等
     * @param fileName 二维码图片的保存位置，应该是本地地址
     * @return
     */
    private Bitmap createQrCode(String str, String fileName) {
        // Uses the app icon as the centre logo of a 256x256 black QR code. Any exception is only
        // logged, which leaves qrBitmap null, so the next showQrCode call tries again.
        Bitmap logoBitmap = VolleyLoader.getInstance().get(getContext(), R.mipmap.icon);
        try {
            qrBitmap = ImageDecoder.createQrBitmap(str, 256, 256, Color.BLACK, logoBitmap, fileName);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return qrBitmap;
    }

    private Bitmap captureBitmap(View view) {
        int width = view.getWidth();
        // The width is held at the view's current width, and the height is measured UNSPECIFIED so
        // the full content height counts, not just the visible part. For example, a 900 px wide
        // card whose content needs 2000 px is laid out and captured at 900x2000.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        //获取视图测量后的高度
        int height = view.getMeasuredHeight();

        // Lays the view out again at its full measured size before drawing. Without this step, the
        // drawing cache would use the old on-screen bounds.
        view.layout(0, 0, width, height);

        // The returned bitmap is the view's own drawing cache. It is saved to a file straight
        // after capture, in the share click handler.
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Joins map entries into a form-encoded body. Null entries and entries with an empty key or
     * value are skipped. Values are URL-encoded and keys are not. For example, {content: "a b",
     * sign: "x"} yields "content=a+b&sign=x", with the order taken from the map's iteration order.
     */
    public static final String buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder(10);
        String key;
        String value;
        sb.setLength(0);
        Set<Entry<String, String>> set = params.entrySet();
        Entry<String, String> entry;
        Iterator<Entry<String, String>> iter = set.iterator();
        while (iter.hasNext()) {
            entry = iter.next();
            if (entry == null)
                continue;

            key = entry.getKey();
            value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                continue;

            sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }
        String paramsStr = sb.toString();
        // When every entry was skipped, or the map was empty, the result is "". Otherwise the last
        // "&" is removed.
        if (paramsStr.length() < 1)
            return "";

        return paramsStr.substring(0, paramsStr.length() - 1);
    }

    /**
     * 37dp in pixels, computed in initViews.
     */
    private int marginPx;

    /**
     * Inflates share_card as the dialog content and binds the buttons, tabs, close button and
     * pager. shareType is defaulted here, and later steps depend on it: readArguments,
     * getPagerViewList and updatePages all switch on shareType.
     */
    private void initViews(Context context) {
        FrameLayout localView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.share_card, null);
        setContentView(localView);
        marginPx = Util.dipToPixel(context, 37);
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        rootLayout = localView;
        buttonLayout = localView.findViewById(R.id.share_btn_layout);
        tabView = localView.findViewById(R.id.share_book_tabhost);
        closeButton = localView.findViewById(R.id.share_close_btn);
        wechatButton = localView.findViewById(R.id.btn_share_wechat);
        friendsButton = localView.findViewById(R.id.btn_share_friends);
        weiboButton = localView.findViewById(R.id.btn_share_weibo);
        dashDivider = localView.findViewById(R.id.share_dash_divider);

        // The tags must match the TAG_* constants that shareClickListener switches on.
        wechatButton.setTag(TAG_WEIXIN);
        friendsButton.setTag(TAG_FRIEND);
        weiboButton.setTag(TAG_WEIBO);

        wechatButton.setOnClickListener(shareClickListener);
        friendsButton.setOnClickListener(shareClickListener);
        weiboButton.setOnClickListener(shareClickListener);

        tabView.setOnTabClickListener(this);
        // Close dismisses the dialog and then calls recycle on the Share singleton. The other
        // dismiss paths (a share press or a failed check) do not call it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareCardDialog.this.dismiss();
                Share.getInstance().recycle();
            }
        });

        viewPager = localView.findViewById(R.id.share_book_viewpager);
        // A limit of 4 covers the at most four pages, so the pager keeps every page view alive.
        // updatePages and the capture code read those views straight from pagerViews.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tab highlight in step with swipes. onTabClick moves the pager in the
                // other direction.
                tabView.setSelectedIndex(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // A null type is treated as an idea share, which gives four styled pages and the
        // note-check flow.
        if (shareType == null) {
            shareType = ShareType.SHARE_TYPE_IDEA;
        }
        switch (shareType) {
            case SHARE_TYPE_IDEA:

                break;
            case SHARE_TYPE_COMMENT:

                // Comment shares have a single page, so the tab strip is hidden.
                tabView.setVisibility(View.GONE);
                break;
        }
        // The close icon is tinted with the night filter or has its filter cleared. getDrawable
        // may return a shared drawable instance, and setting the filter explicitly in both
        // branches keeps its state defined.
        if (nightMode) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.share_close);
            drawable.setColorFilter(Util.getNightModeColorFilter());
            closeButton.setImageDrawable(drawable);
        } else {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.share_close);
            drawable.setColorFilter(null);
            closeButton.setImageDrawable(drawable);
        }
    }

    /**
     * Copies the Bundle values into fields. For idea shares, ideaText is always cleared here, so
     * the first render has no note text. For ideaType 2, the text is kept in noteContent until the
     * server check in handleCheckResult decides whether it shows.
     */
    private void readArguments() {
        bookId = args.getString(KEY_BOOK_ID);

        ideaText = args.getString(KEY_IDEA);
        imagePath = args.getString(KEY_IMAGE_PATH);

        digest = args.getString(KEY_DIGEST);
        bookName = args.getString(KEY_BOOK_NAME);
        imageUrl = args.getString(KEY_IMAGE_URL);
        bookUrl = args.getString(KEY_BOOK_URL);
        author = args.getString(KEY_AUTHOR);
        ideaType = args.getInt(KEY_IDEA_TYPE);
        if (ShareType.SHARE_TYPE_IDEA == shareType) {
            if (2 == ideaType) {
                isNoteShare = true;
                noteContent = ideaText;
            }
            ideaText = "";
        } else if (ShareType.SHARE_TYPE_COMMENT == shareType) {
            // Comment text is parsed from HTML once here. updatePages then uses the spanned form
            // and truncates it by ZyEditText length.
            if (!StringUtil.isEmpty(ideaText)) {
                ideaSpanned = ZyEditorHelper.fromHtml(ideaText);
            }
        }
    }

    /**
     * 根据模式设置图片
     */
    private void setImageWithNight(ImageView imageView, Bitmap bitmap, boolean isNight) {
        // Skips bitmaps that BitmapUtil reports as recycled. The ImageView keeps whatever it
        // showed before.
        if (BitmapUtil.isRecycled(bitmap)) {
            return;
        }
        if (isNight) {
            setNightBitmap(imageView, bitmap);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 设置夜间模式
     *
     * @param bitmap
     */
    private void setNightBitmap(ImageView imageView, Bitmap bitmap) {
        // The bitmap is wrapped in a new drawable so the night color filter applies to this
        // ImageView only and not to the cached qrBitmap.
        Drawable drawable = new BitmapDrawable(bitmap);
        drawable.setColorFilter(Util.getNightModeColorFilter());
        imageView.setImageDrawable(drawable);
    }

    /**
     * Page 0 look: white background, the layout's own image drawing on, border off. The divider
     * and flower are hidden, and the decorate bar is INVISIBLE so it still takes up space. For
     * empty idea text, the margins set in updatePages as (20dp left, 18dp top) end up as (0, 18dp)
     * after both setMargins calls here.
     */
    private void applyIdeaStyle(RelativeLayout coverLayout, TextView textView5, TextView textView2, TextView textView3, TextView textView4, ShareLayout shareLayout, View view1, View view2, ImageView imageView, View view3, String imagePath) {
        textView5.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
        layoutParams.setMargins(0, Util.dipToPixel(getContext(), 15), 0, 0);
        textView2.setTextColor(getContext().getResources().getColor(R.color.color_common_text_primary));
        textView3.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        textView2.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_share_content_bgt));
        textView4.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        // Records page 0's layout as the target for blurred covers. This assignment must run
        // before loadCover for the same page, which is the order updatePages uses.
        this.currentLayout = shareLayout;
        shareLayout.setCanDrawBorder(false);
        shareLayout.setImageVisible(true);
        shareLayout.setBackgroundResource(com.apm.applog.R.color.white);
        textView2.setBackgroundResource(R.drawable.shape_share_edit_sytle2_bg);
        view1.setBackgroundDrawable(null);
        view2.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        view3.setVisibility(View.INVISIBLE);

        if (StringUtil.isEmpty(ideaText)) {
            layoutParams = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
            layoutParams.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        }
    }

    /**
     * Page 1 look: off-white background, no border, no layout image. The flower ImageView is sized
     * from the display width, with its width-to-height ratio kept at 1.98.
     */
    private void applyQuoteStyle(RelativeLayout coverLayout, TextView textView5, TextView textView2, TextView textView3, TextView textView4,
                                 ShareLayout shareLayout, View view1, View view2, ImageView imageView, View view3) {
        textView5.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        textView2.setTextColor(getContext().getResources().getColor(R.color.color_common_text_primary));
        textView3.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        textView4.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));

        shareLayout.setCanDrawBorder(false);
        shareLayout.setImageVisible(false);
        shareLayout.setBackgroundResource(R.color.share_color_fefff9);
        textView2.setBackgroundDrawable(null);
        view2.setVisibility(View.GONE);
        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // On displays up to 1080 px wide, the width is a third of the display width minus 30dp.
        // For example, 1080 px at density 3 gives (1080 − 90) × 0.33 = 326 px wide and 326 / 1.98
        // = 164 px high. On wider displays, the height is fixed at 53dp and the width follows from
        // the ratio.
        if (DeviceInfor.DisplayWidth() <= 1080) {
            para.width = (int) ((DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 30)) * 0.33f);
            para.height = (int) (para.width / 1.98f);
        } else {
            para.height = Util.dipToPixel(getContext(), 53);
            para.width = (int) (para.height * 1.98f);
        }
        imageView.setLayoutParams(para);
        // With no idea text, the ShareLayout draws its flower itself. With text, the sized
        // ImageView is shown instead.
        if (StringUtil.isEmpty(ideaText)) {
            shareLayout.setSupportFlower(true);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
            layoutParams.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        } else {
            shareLayout.setSupportFlower(false);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Page 2 look: the layout draws its border, the note text uses the idea_1 color on the style1
     * background, and the flower and divider are hidden. Margins are handled as in applyIdeaStyle.
     */
    private void applyNoteStyle(RelativeLayout coverLayout, TextView textView5, TextView textView2, TextView textView3, TextView textView4,
                                ShareLayout shareLayout, View view1, View view2, ImageView imageView, View view3) {
        textView5.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
        layoutParams.setMargins(0, Util.dipToPixel(getContext(), 15), 0, 0);
        textView2.setTextColor(getContext().getResources().getColor(R.color.share_color_idea_1));
        textView3.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        textView4.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
        shareLayout.setCanDrawBorder(true);
        shareLayout.setImageVisible(false);
        shareLayout.setBackgroundResource(R.color.share_color_fffffdfd);
        textView2.setBackgroundResource(R.drawable.shape_share_sytle1_bg);
        view1.setBackgroundDrawable(null);
        view2.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        view3.setVisibility(View.INVISIBLE);

        if (StringUtil.isEmpty(ideaText)) {
            layoutParams = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
            layoutParams.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        }
    }

    /**
     * Page 3 dark look: dark background and a brown and gray palette. Padding around the QR code
     * is set to zero. The dash divider shows only when there is idea text.
     */
    private void applyDarkStyle(RelativeLayout coverLayout, TextView textView5, TextView textView2, TextView textView3, TextView textView4,
                                ShareLayout shareLayout, View view1, View view2, ImageView imageView, View view3, View viewRcodeRoot) {
        textView5.setTextColor(getContext().getResources().getColor(R.color.share_color_ff665d4d));
        textView2.setTextColor(getContext().getResources().getColor(R.color.share_color_ff95805a));
        textView3.setTextColor(getContext().getResources().getColor(R.color.share_color_ff665d4d));
        textView4.setTextColor(getContext().getResources().getColor(R.color.share_color_ff665d4d));
        viewRcodeRoot.setPadding(0, 0, 0, 0);
        shareLayout.setCanDrawBorder(false);
        shareLayout.setImageVisible(false);
        shareLayout.setBackgroundResource(R.color.share_color_dark);
        textView2.setBackgroundDrawable(null);

        view1.setBackgroundDrawable(null);
        view2.setVisibility(TextUtils.isEmpty(ideaText) ? View.GONE : View.VISIBLE);
        imageView.setVisibility(View.GONE);

        view3.setVisibility(View.INVISIBLE);

        if (StringUtil.isEmpty(ideaText)) {
            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
            para.setMargins(0, Util.dipToPixel(getContext(), 18), 0, 0);
        }
    }

    /**
     * Fills a Bundle for the constructor. Null or empty strings become "", except chapterId, which
     * is stored as given. vorNum is stored under KEY_VOTE_NUM and shows as a rating in comment
     * mode when it is above 0.
     */
    public static Bundle buildArguments(String shareTitle, String bookName, String bookId, String chapterId, String content, String bookDigest, String author, String bookUrl, String imageUrl, String imagePath, int vorNum, int ideaType) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, StringUtil.isEmpty(shareTitle) ? "" : shareTitle);
        args.putString(KEY_BOOK_NAME, StringUtil.isEmpty(bookName) ? "" : bookName);
        args.putString(KEY_BOOK_ID, StringUtil.isEmpty(bookId) ? "" : bookId);
        args.putString(KEY_CHAPTER_ID, chapterId);
        args.putString(KEY_IDEA, StringUtil.isEmpty(content) ? "" : content);
        args.putString(KEY_DIGEST, StringUtil.isEmpty(bookDigest) ? "" : bookDigest);
        args.putString(KEY_AUTHOR, StringUtil.isEmpty(author) ? "" : author);
        args.putString(KEY_BOOK_URL, StringUtil.isEmpty(bookUrl) ? "" : bookUrl);
        args.putString(KEY_IMAGE_URL, StringUtil.isEmpty(imageUrl) ? "" : imageUrl);
        args.putString(KEY_IMAGE_PATH, StringUtil.isEmpty(imagePath) ? "" : imagePath);
        args.putInt(KEY_VOTE_NUM, vorNum);
        args.putInt(KEY_IDEA_TYPE, ideaType);
        return args;
    }

    /**
     * Fills every page: it finds the page's views by id, sets content by share type, applies the
     * style for the page index, loads the cover and QR code, sets the truncated idea text, and
     * then sets the loading state. With needCheckSafety true, note shares hide the book info
     * behind a spinner. handleCheckResult calls this again with false to show it. An exception on
     * one page is logged, and the loading step and later pages still run.
     */
    public void updatePages(boolean needCheckSafety) {

        // Height threshold for the digest. If the measured digest is shorter than 106.6dp, the
        // book name sits to the right of the cover with an 8dp margin. Otherwise the name gets a
        // 20dp left margin without the RIGHT_OF rule.
        int maxHeight = Util.dipToPixel(getContext(), 106.6f);
        int count = pagerViews.size();
        // The digest is measured once, on the first idea-type page of this call, and the value is
        // reused for the rest. Every page shows the same digest.
        int mContentHeight = 0;
        for (int i = 0; i < count; i++) {
            View pager = pagerViews.get(i);
            ShareLayout shareLayout = (ShareLayout) pager.findViewById(R.id.share_layout);
            View noteTopLayout = pager.findViewById(R.id.share_edit_top_layout);
            ImageView flower = pager.findViewById(R.id.share_corner_flower);
            TextView noteHintView = pager.findViewById(R.id.share_edit_summary_icon);
            ShareTextView noteTextView = (ShareTextView) pager.findViewById(R.id.share_edit_note);
            // Pages 0 and 2 turn on the extra spacing support of ShareTextView. Pages 1 and 3
            // leave it as it is.
            if (i == 0 || i == 2) {
                noteTextView.setSupportSpace(true);
            }
            RatingBar ratingBar = (RatingBar) pager.findViewById(R.id.share_rating_bar_view);
            View decorateBar = pager.findViewById(R.id.share_top_layout_decorate_bar);
            View dashDivider = pager.findViewById(R.id.share_dash_divider);
            RelativeLayout coverLayout = (RelativeLayout) pager.findViewById(R.id.share_cover_layout);
            ImageView cover = (ImageView) pager.findViewById(R.id.share_book_cover);
            TextView bookInfoView = pager.findViewById(R.id.share_edit_content);
            TextView bookAuthorView = pager.findViewById(R.id.share_edit_content_author);
            TextView bookNameView = pager.findViewById(R.id.share_book_name);
            ProgressBar loading = pager.findViewById(R.id.loading);

            ImageView drCode = (ImageView) pager.findViewById(R.id.share_book_drcode);

            // With empty idea text, the cover block gets 20dp left and 18dp top margins. Each
            // apply*Style call below then sets these margins again for that page.
            if (StringUtil.isEmpty(ideaText)) {
                LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
                para.setMargins(Util.dipToPixel(getContext(), 20), Util.dipToPixel(getContext(), 18), 0, 0);
            }
            try {
                switch (shareType) {
                    case SHARE_TYPE_IDEA:

                        if (StringUtil.isEmpty(ideaText)) {
                            noteTopLayout.setVisibility(View.GONE);
                            decorateBar.setVisibility(View.INVISIBLE);

                        } else {
                            noteTopLayout.setVisibility(View.VISIBLE);
                            decorateBar.setVisibility(View.VISIBLE);
                        }
                        if (StringUtil.isEmpty(digest)) {
                            bookInfoView.setVisibility(View.GONE);
                        } else {
                            // Digests longer than 200 characters are cut to 197 characters plus
                            // "...", which is exactly 200. For example, a 250-character digest
                            // shows its first 197 characters.
                            if (digest.length() > 200) {
                                String summary = digest.substring(0, 200 - 3) + "...";
                                bookInfoView.setText(summary);
                            } else {
                                bookInfoView.setText(digest);
                            }
                        }
                        bookNameView.setText(getContext().getResources().getString(R.string.share_bookname_tip, bookName));
                        if (mContentHeight == 0) {
                            // Width available to the digest is the display width minus two 37dp
                            // margins, two 20dp paddings and 10dp. At 1080 px and density 3 that
                            // is 1080 − 222 − 120 − 30 = 708 px, measured EXACTLY with unbounded
                            // height.
                            int width = View.MeasureSpec.makeMeasureSpec(
                                    DeviceInfor.DisplayWidth() - 2 * Util.dipToPixel(getContext(), 37)
                                            - 2 * Util.dipToPixel(getContext(), 20) - Util.dipToPixel(getContext(), 10), View.MeasureSpec.EXACTLY);
                            int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            bookInfoView.measure(width, height);
                            mContentHeight = bookInfoView.getMeasuredHeight();
                        }
                        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) bookNameView.getLayoutParams();
                        if (mContentHeight < maxHeight) {
                            para.leftMargin = Util.dipToPixel(getContext(), 8);
                            para.addRule(RelativeLayout.RIGHT_OF, R.id.share_book_cover);
                        } else {
                            para.leftMargin = Util.dipToPixel(getContext(), 20);
                        }
                        bookNameView.setLayoutParams(para);

                        break;
                    case SHARE_TYPE_COMMENT:
                        String noteHint = getContext().getResources().getString(R.string.share_my_comment);
                        noteHintView.setText(noteHint);

                        noteTopLayout.setVisibility(View.VISIBLE);
                        bookAuthorView.setVisibility(View.VISIBLE);
                        bookAuthorView.setTextSize(10);

                        // The literal "VoteNum" is the same key as KEY_VOTE_NUM. The rating bar
                        // stays in its layout default state when the value is 0 or less.
                        if (args.getInt("VoteNum") > 0) {
                            ratingBar.setVisibility(View.VISIBLE);
                            ratingBar.setRating(args.getInt(KEY_VOTE_NUM));
                        }

                        // In comment mode, the book info view shows the book name, truncated to
                        // 200 characters the same way as the digest.
                        if (StringUtil.isEmpty(bookName)) {
                            bookInfoView.setVisibility(View.GONE);
                        } else {
                            int bookNameLength = bookName.length();
                            String bookNameStr = bookNameLength > 200 ?
                                    bookName.substring(0, 200 - 3) + "..." :
                                    bookName;
                            bookInfoView.setText(bookNameStr);
                        }
                        bookAuthorView.setText(author + " 著");
                        bookAuthorView.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
                        break;
                }
                // The style is chosen by page index, not by share type. A comment share has one
                // page, so it only gets the idea style.
                switch (i) {
                    case 0:
                        applyIdeaStyle(coverLayout, noteHintView, noteTextView, bookInfoView, bookNameView, shareLayout, noteTopLayout, dashDivider, flower, decorateBar, imagePath);
                        break;
                    case 1:
                        applyQuoteStyle(coverLayout, noteHintView, noteTextView, bookInfoView, bookNameView, shareLayout, noteTopLayout, dashDivider, flower, decorateBar);
                        break;
                    case 2:
                        applyNoteStyle(coverLayout, noteHintView, noteTextView, bookInfoView, bookNameView, shareLayout, noteTopLayout, dashDivider, flower, decorateBar);
                        break;
                    case 3:
                        applyDarkStyle(coverLayout, noteHintView, noteTextView, bookInfoView, bookNameView, shareLayout, noteTopLayout, dashDivider, flower, decorateBar, drCode);
                        break;
                }

                // Only page 3 gets an inverted (night-filtered) QR code, and only when night mode
                // is off. In night mode no page inverts it.
                boolean invert = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? false : i == 3;
                // 传出的路径可能为空需要重新组装成可用路径:
                if (TextUtils.isEmpty(imagePath)) {
                    // Writes the derived path back into the field, so later pages and loadCover's
                    // callbacks all use the same cache file. imageUrl must not be null here.
                    // buildArguments guarantees this by turning null into "".
                    imagePath = PATH.getCacheDir() + imageUrl.hashCode();
                }
                // Runs once per page. The cover ImageView of each page is filled, but the blur
                // always goes to currentLayout.
                loadCover(cover, imageUrl, imagePath);
                showQrCode(drCode, invert);

                // Plain text over 500 characters becomes 497 characters plus "...". Spanned text
                // is measured with ZyEditText.getLength and cut with subSequence, so its spans
                // survive the truncation.
                if (!StringUtil.isEmpty(ideaText)) {
                    if (ideaSpanned == null) {
                        String text = ideaText;
                        if (ideaText.length() > 500) {
                            text = ideaText.substring(0, 500 - 3) + "...";
                        }

                        noteTextView.setText(text);

                    } else {

                        SpannableStringBuilder temp;
                        if (ideaSpanned instanceof Spanned) {
                            int length = ZyEditText.getLength((Spanned) ideaSpanned);
                            if (length > 500) {
                                temp = SpannableStringBuilder.valueOf(ideaSpanned.subSequence(0, 500 - 3));
                                temp.append("...");
                            } else {
                                temp = SpannableStringBuilder.valueOf(ideaSpanned);
                            }
                        } else {
                            temp = SpannableStringBuilder.valueOf(ideaSpanned);
                        }
                        noteTextView.setText(temp);
                    }
                    noteTextView.setVisibility(View.VISIBLE);
                } else {
                    noteTextView.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                LOG.e(e);
            }


            // The spinner is shown only for a note share with pending content on the first pass.
            // The second pass, from handleCheckResult, hides it and shows the book name, cover and
            // info again.
            if (isNoteShare && !StringUtil.isEmpty(noteContent)) {//开始检验书评序言内容
                if (needCheckSafety) {
                    loading.setVisibility(View.VISIBLE);
                    bookNameView.setVisibility(View.INVISIBLE);
                    cover.setVisibility(View.INVISIBLE);
                    bookInfoView.setVisibility(View.INVISIBLE);
                } else {
                    loading.setVisibility(View.GONE);
                    bookNameView.setVisibility(View.VISIBLE);
                    cover.setVisibility(View.VISIBLE);
                    bookInfoView.setVisibility(View.VISIBLE);
                }
            } else {
                loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Input that reaches the dialog window is reported to the host Activity through
     * notifyUserInteraction. Without this, the Activity's onUserInteraction would not see touches
     * or keys made inside the dialog.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(event);
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    /**
     * 初始化默认pager
     */
    public List<View> getPagerViewList() {
        // Builds the pages lazily and only once: one page for a comment share, four otherwise.
        // Later calls return the same list, and the adapter, updatePages and the share capture all
        // index into it.
        if (pagerViews == null) {
            pagerViews = new ArrayList<>();
            int viewCount = shareType == ShareType.SHARE_TYPE_COMMENT ? 1 : 4;
            for (int i = 0; i < viewCount; i++) {
                View view = View.inflate(getContext(), R.layout.share_edit_item,
                        null);
                view.findViewById(R.id.share_book_scroll_layout)
                        .setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });
                pagerViews.add(view);
            }
        }
        return pagerViews;
    }

    /**
     * The order matters. Arguments must be read before updatePages uses them, and the pages must
     * be filled before the adapter is attached and notified.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        pagerAdapter = new ShareAdapter(getPagerViewList());
        updatePages(true);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabClick(int position) {
        // Moves one page per step toward the tapped tab. For example, going from page 3 to tab 1
        // gives offset −2, so the pager steps 3 → 2 → 1. Taking the current index % 4 keeps it
        // within the four tabs.
        int offset = position - (viewPager.getCurrentItem() % 4);
        int count = offset > 0 ? offset : -offset;
        for (int i = 0; i < count; i++) {
            viewPager.setCurrentItem(viewPager.getCurrentItem()
                    + (offset > 0 ? 1 : -1));
        }
    }

    @Override
    public void show() {
        // Window size, gravity and animation are set only when the dialog is not yet showing. The
        // cancel and dismiss listeners are set on every call.
        if (!isShowing()) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.gravity = gravity;
            getWindow().setAttributes(attributes);
            if (animStyle != 0) {
                getWindow().setWindowAnimations(animStyle);
            }
            // 打开后显示首次引导、隐私提示，并检查笔记内容
            if (shareType == ShareType.SHARE_TYPE_IDEA) {
                // The delayed tasks run only for idea shares, 250 ms after showing. Each step
                // checks isShowing again because the dialog may already be closed by then.
                viewPager.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isShowing()) {
                            // The guide overlay appears once per install, tracked by the
                            // "guideNew13" preference. A tap anywhere on the overlay removes it.
                            if (!SPHelperTemp.getInstance().getBoolean("guideNew13", false)) {
                                final FrameLayout container = new FrameLayout(activity);
                                ImageView tip = new NightShadowImageView(activity);
                                tip.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                tip.setImageResource(R.drawable.guide_idea_share_center);
                                container.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // The overlay removes itself on the first touch and
                                        // returns false, so the same touch still reaches the views
                                        // underneath.
                                        if (container.getParent() != null) {
                                            BookSHUtil.removeFromParent(container);
                                        }
                                        return false;
                                    }
                                });
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(APP.getAppContext(), 64));
                                View v = pagerViews.get(viewPager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);

                                // If less than 10dp of space is left between the scroll layout and
                                // the button row, the 64dp tip is centred on screen. Otherwise it
                                // is centred vertically on the scroll layout. For example, a pager
                                // top of 100, a layout top of 0, a height of 800 and a tip of 192
                                // px give a topMargin of 100 + 400 − 96 = 404.
                                if (buttonLayout.getTop() - viewPager.getTop() - v.getBottom() < Util.dipToPixel2(APP.getAppContext(), 10)) {
                                    lp.gravity = Gravity.CENTER;
                                } else {
                                    lp.topMargin = viewPager.getTop() + v.getTop() + v.getHeight() / 2 - lp.height / 2;
                                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                                }
                                container.addView(tip, lp);
                                rootLayout.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                SPHelperTemp.getInstance().setBoolean("guideNew13", true);
                            }
                        }
                        if (isShowing()) {
                            // The toast under the "privateNoe" flag shows once, only for shares
                            // that are not notes.
                            if (!isNoteShare && !SPHelperTemp.getInstance().getBoolean("privateNoe", false)) {
                                APP.showToast(R.string.share_note_private);
                                SPHelperTemp.getInstance().setBoolean("privateNoe", true);
                            }
                        }
                        if (isShowing()) {
                            // The server check of the note starts only after the dialog is
                            // visible. Until it finishes, isChecking blocks the share buttons.
                            if (isNoteShare && !TextUtils.isEmpty(noteContent)) {
                                checkNoteContent();
                            }
                        }
                    }
                }, 250);
            }
        }
        // Both listeners call closeNavigationBar again when the host is the TXT reader Activity,
        // whether the dialog is cancelled or dismissed.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity != null) {
                    if (activity instanceof Activity_BookBrowser_TXT) {
                        SystemBarUtil.closeNavigationBar(activity);
                    }
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null) {
                    if (activity instanceof Activity_BookBrowser_TXT) {
                        SystemBarUtil.closeNavigationBar(activity);
                    }
                }
            }
        });
        super.show();
    }

    /**
     * 把刚才下载到本地的封面图做模糊处理
     *
     * @param currentLayout
     * @param path
     */
    public void setBlurCover(ShareLayout currentLayout, String path) {
        // Decodes either the cached cover at path or the bundled default cover, blurs it with
        // ImageBlur.blurScaled, and hands the result to the given layout. Nothing happens if the
        // bitmap is unusable, the layout is null or the blur returns null.
        Bitmap bm;
        if (useLoadedCover) {
            bm = VolleyLoader.getInstance().get(path, 0, 0);//path file下载到本地的文件名
        } else {
            bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);//默认的封面图
        }
        if (!BitmapUtil.isRecycled(bm)) {
            Bitmap blurBit = ImageBlur.blurScaled(bm, 30, 40, 5);
            if (currentLayout != null) {
                if (blurBit != null) {
                    currentLayout.setBlurBitmap(blurBit);
                }
            }
        }
    }

    private void checkNoteContent() {
        // Posts noteContent as a form body to the check endpoint after signParamsWithHash runs on
        // the map. The listener turns any failure into showCheckFailed and a successful JSON reply
        // into handleCheckResult.
        isChecking = true;
        final String url = URL.appendURLParam(URL.URL_SHARE_NOTE_CHECK);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("content", noteContent);
        AccountLoginBase.signParamsWithHash(params);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int type, Object resultObj, Object... params) {
                // isChecking is cleared for every event type, including ones not handled below, so
                // the share buttons work again after any reply.
                isChecking = false;
                switch (type) {
                    case 0:
                        showCheckFailed();
                        break;
                    case 5:
                        // Event 5 is treated as a response body. Anything other than a String, a
                        // body that fails to parse, or a reply whose "code" is not 0 is handled as
                        // a failed check.
                        if (resultObj == null || !(resultObj instanceof String)) {
                            showCheckFailed();
                            return;
                        }

                        String result = (String) resultObj;
                        JSONObject jo = null;
                        try {
                            jo = JSON.parseObject(result);
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                        // An empty or unparseable body counts as a failed check.
                        if (jo == null) {
                            showCheckFailed();
                            return;
                        }
                        int code = jo.getIntValue("code");
                        if (code != 0) {
                            showCheckFailed();
                        } else {
                            // The integer "body" field carries the verdict. handleCheckResult
                            // treats 1 as pass and every other value as a rejection.
                            int body = jo.getIntValue("body");
                            handleCheckResult(body);
                        }
                        break;
                }
            }
        };

        // If posting throws UnsupportedEncodingException, the error is logged and the dialog
        // closes as for a failed check.
        try {
            PluginRely.postUrlString(false, url, listener, null, buildQueryString(params));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            showCheckFailed();
        }
    }

    /**
     * A failed check shows a toast and closes the dialog, so no card is shared without a verdict.
     */
    private void showCheckFailed() {
        PluginRely.showToast(R.string.share_note_check_fail);
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Applies the verdict on the UI thread, because updatePages changes views. A pass puts
     * noteContent into ideaText and its parsed spans into ideaSpanned. A rejection leaves the text
     * empty and shows a toast. Either way, the pages are filled again with needCheckSafety false
     * and the adapter is refreshed.
     */
    private void handleCheckResult(final int checkResult) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isPass = checkResult == 1;
                // On rejection, ideaText becomes "" and ideaSpanned keeps its earlier value. Since
                // ideaText is empty, updatePages hides the note text view and does not read
                // ideaSpanned.
                ShareCardDialog.this.ideaText = isPass ? noteContent : "";
                if (!StringUtil.isEmpty(ideaText)) {
                    ShareCardDialog.this.ideaSpanned = ZyEditorHelper.fromHtml(ShareCardDialog.this.ideaText);
                }
                ShareCardDialog.this.updatePages(false);
                pagerAdapter.notifyDataSetChanged();
                if (!isPass) {
                    APP.showToast(R.string.share_note_check_not_pass);
                }
            }
        });
    }

}
