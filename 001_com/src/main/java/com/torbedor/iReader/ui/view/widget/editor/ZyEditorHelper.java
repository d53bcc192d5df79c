/*
 * Static helper for the comment editor: it gates emoticon use behind login, asset sync and
 * purchase checks; converts between rich text, stored emoticon tokens and plain clipboard text;
 * and opens or reuses a bottom editor view on the top fragment of the current activity. Emoticon
 * tokens travel as "name_packId_emotId_width_height" strings, built by getStrSaveFormat, parsed
 * back by getEmotSaveFormat and shortened to "[name]" for copying. Ownership state is shared
 * through EmotPackManager plus a saved user name: a pack counts as owned only after
 * updateAssetFinish has recorded the current user. UI work from web or payment callbacks is posted
 * through IreaderApplication and runs inside try/catch, so malformed input ends the step quietly.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.parser.HtmlParser;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.PageRouter;
import app.core.StringUtil;

/**
 * note : 评论辅助类
 */
public class ZyEditorHelper {
    /**
     * Entrance ids are matched as decimal strings against each pack's comma-separated
     * support_entrace list; an entry of ENTRANCE_ALL ("0") in that list makes a pack available to
     * every entrance.
     */
    public static final int ENTRANCE_ALL = 0;
    public static final int ENTRANCE_TOPIC = 1;
    public static final int ENTRANCE_REPLY = 2;
    public static final int ENTRANCE_DANMU = 3;
    public static final int ENTRANCE_IDEA = 4;
    public static final int ENTRANCE_VOICE_COMMENT = 5;
    public static final int ENTRANCE_VOICE_REPLY = 6;
    public static final int ENTRANCE_BANLI_COMMENT = 7;
    public static final int ENTRANCE_BOOK_COMMENT = 8;

    /**
     * 编辑器不是全屏弹窗
     */
    @VersionCode(750)
    public static final int ENTRANCE_NOT_FULLSCREEN = 99;

    @VersionCode(760)
    public static final int ENTRANCE_FULLSCREEN_TALK = 98;

    /** 表情包类型：普通文字 **/
    public static final int PACK_TYPE_CHAR = 0;
    /** 表情包类型：图片表情 **/
    public static final int PACK_TYPE_IMG = 1;

    /**
     * 表情包是否免费：不免费(需要付费)
     **/
    public static final int PACK_FREE_NO = 0;
    /**
     * 表情包是否免费：免费(免费领取)
     **/
    public static final int PACK_FREE_YES = 1;

    /**
     * 表情包是否已获得：未获得(需要付费或免费领取)
     **/
    public static final int PACK_OWN_NO = 0;
    /**
     * 表情包是否已获得：已获得(不需要付费或免费领取)
     **/
    public static final int PACK_OWN_YES = 1;

    /**
     * Intent键：已购买的表情包id
     **/
    public static final String INTENT_KEY_EMOT_FEE_ID = "INTENT_KEY_EMOT_FEE_ID";

    /**
     * Editor display modes; no method in this helper reads them.
     */
    public static final int MODE_FULL = 1;
    public static final int MODE_EMOT_CHAR = 2;
    /**
     * 只有表情
     */
    public static final int MODE_ONLY_EMOT_CHAR = 3;

    /**
     * 单个表情字体大小：小
     **/
    public static final int STYLE_CHAR_SMALL = 0;
    /**
     * 单个表情字体大小：中
     **/
    public static final int STYLE_CHAR_MIDDLE = 1;
    /**
     * 单个表情字体大小：大
     **/
    public static final int STYLE_CHAR_LARGE = 2;

    /**
     * 键盘高度默认取值
     */
    public static final int SP_DEFVALUE_KEYBOARD_HEIGHT = -1;

    /**
     * 键盘高度存字段
     */
    private static final String keyboardHeightPortraitKey = "SP_KEY_KEYBOARD_HEIGHT_PORTRAIT";
    /**
     * Keyboard height is stored separately for each orientation, because the soft keyboard usually
     * differs in height between portrait and landscape.
     */
    private static final String keyboardHeightLandscapeKey = "SP_KEY_KEYBOARD_HEIGHT_LANDSCAPE";
    /**
     * Holds the user name for which emoticon assets were last synced; getNeedUpdateAsset compares
     * it with the logged-in user.
     */
    private static final String assetUserKey = "SP_KEY_ZYEDITOR_ASSET_USR";

    /**
     * Accepts a JavaScript identifier or a dotted path of identifiers, such as
     * "page.onKeyboardOpen". Anything with parentheses, quotes, spaces or other symbols fails, so
     * only a bare function name is ever joined into a "javascript:" URL.
     */
    private static final Pattern JS_CALLBACK_NAME = Pattern.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

    /**
     * Lazily created, process-wide drawable shared by every caller of getEmotColorDrawable.
     */
    private static ColorDrawable emotColorDrawable;
    /**
     * Emoticon directory, read from PATH once and then reused by the three path builders below.
     */
    private static String emotDirCache;

    /**
     * Callbacks from ZyEditorView for user actions; handleReplyJs implements only submit and
     * leaves the book and image actions as no-ops.
     */
    public interface IInteractListener {
        void submit(ZyEditorView view, String content);

        void insertBook(ZyEditorView view, String content);

        void insertImg(ZyEditorView view);
    }

    /**
     * Receives editor show and hide events; show gets the editor's y position and the keyboard
     * height in pixels.
     */
    public interface IUIListener {
        void show(int y, int keyBoardHeight);

        void hide();
    }

    /**
     * Returns true only when the tapped emoticon may be inserted right away; every other path
     * returns false after starting a side action. Order for a paid pack (is_free == PACK_FREE_NO):
     * login, then asset sync, then purchase. Example: a paid pack tapped while logged out opens
     * login and returns false. When logged in but assets are not ready, it starts a sync and
     * returns false. Once ready but not owned, it opens the fee page and returns false. A free
     * pack (is_free == PACK_FREE_YES) skips all of these, because isNeedBuy also requires
     * PACK_FREE_NO.
     */
    public static boolean checkItemClick(EmotPackInfo packInfo, EmotInfo emotInfo, String bid, String bname, int type) {
        boolean isNeedBuy = isNeedBuy(packInfo);
        // 非免费表情包：需先登录且资产已同步
        if (packInfo.is_free == PACK_FREE_NO) {
            if (!PluginRely.isLoginSuccess()) {
                // The quick-click guard stops a fast double tap from launching the login page
                // twice.
                if (Util.inQuickClick()) {
                    return false;
                }
                LoginLauncher.startLogin(APP.getCurrActivity());
                return false;
            }
            if (!EmotPackManager.assetsReady) {
                if (Util.inQuickClick()) {
                    return false;
                }
                // A sync is attempted only when a network is present; checkNet shows the offline
                // toast otherwise.
                if (checkNet()) {
                    updateCurUsrAsset();
                }

                return false;
            }
        }
        // Checked after the login and sync steps, so getNeedUpdateAsset inside isNeedBuy reflects
        // the current user's synced assets.
        if (isNeedBuy) {
            if (checkNet()) {
                if (Util.inQuickClick()) {
                    return false;
                }
                startActivityFee(packInfo.id, bid, bname, type);
            }
            return false;
        }

        return true;
    }

    /**
     * A net type of -1 from Device is treated as offline; the user gets a toast and callers skip
     * the network step.
     */
    public static boolean checkNet() {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.online_net_error_tip);
            return false;
        }
        return true;
    }

    /*------------------------------------ 转译文本用 Start ------------------------------------*/

    /**
     * @param text 富文本
     **/
    public static String fromHtmlOnlyHandleEmot(String text) {
        // Hands the text to HtmlParser with flag 3 and converts the result to a String, so any
        // spans the parser produced are dropped and only their text remains.
        return HtmlParser.parseHtml(text, 3, -1).toString();
    }

    /**
     * @param text 富文本
     **/
    public static Spanned fromHtml(String text) {
        // Default overload: filter flag 1 and conversion type -1, the same values
        // fromHtml(ParserResultInfo) uses.
        return fromHtml(text, 1);
    }

    /**
     * @param text 富文本
     **/
    public static Spanned fromHtml(String text, int flag) {
        return fromHtml(text, flag, -1);
    }

    /**
     * @param text  富文本
     * @param flag  过滤类型
     * @param wrong 转译类型
     **/
    public static Spanned fromHtml(String text, int flag, int wrong) {
        // All fromHtml overloads end here; the flag and wrong values are passed to HtmlParser
        // unchanged.
        return HtmlParser.parseHtml(text, flag, wrong);
    }

    public static Spanned fromHtml(ParserResultInfo info) {
        // Same defaults as fromHtml(String), but it starts from already parsed data instead of raw
        // markup.
        return HtmlParser.parseInfo(info, 1, -1);
    }

    /**
     * @param text 需要复制到剪贴板的内容
     **/
    public static String getClipTextFromSpanned(CharSequence text) {
        // A null input gives an empty string, and plain non-Spanned text is returned unchanged.
        if (text == null) {
            return "";
        }
        if (!(text instanceof Spanned)) {
            return text.toString();
        }
        // Works on a copy so the caller's displayed text keeps its emoticon spans.
        SpannableStringBuilder customSpan = new SpannableStringBuilder(text);
        ReplacementSpan[] replacementSpans = customSpan.getSpans(0, customSpan.length(), ReplacementSpan.class);
        if (replacementSpans != null && replacementSpans.length > 0) {
            // For each replacement span, the covered token text (for example "smile_3_17_40_40")
            // is swapped for its short form "[smile]". The short form is inserted at the span end
            // before start..end is deleted, so the deleted range is exactly the old token and the
            // new text takes its place.
            for (int i = replacementSpans.length - 1; i >= 0; i--) {
                int start = customSpan.getSpanStart(replacementSpans[i]);
                int end = customSpan.getSpanEnd(replacementSpans[i]);
                customSpan.insert(end, getEmotSimpleFormat(customSpan.toString().substring(start, end)));
                customSpan.delete(start, end);
            }
        }

        return customSpan.toString();
    }


    /**
     * Emoticon image spans load their drawables on their own; this attaches one shared callback so
     * that any drawable update repaints the host view. It does nothing for null input, non-Spanned
     * text or text without EmotImgSpan.
     */
    public static void initEmotDrawableCallback(CharSequence charSequence, final View view) {
        if (charSequence == null || view == null || !(charSequence instanceof Spanned)) {
            return;
        }
        Spanned spanned = (Spanned) charSequence;
        EmotImgSpan[] spans = spanned.getSpans(0, charSequence.length(), EmotImgSpan.class);
        if (spans == null || spans.length <= 0) {
            return;
        }
        EmotImgSpan.EmotImgSpanCallback callback = new EmotImgSpan.EmotImgSpanCallback() {

            @Override
            public void invalidateDrawable(@NonNull Drawable who) {
                // The callback keeps a reference to the view for as long as the spans hold it.
                view.invalidate();
            }
        };
        for (EmotImgSpan span : spans) {
            span.setEmotImgSpanCallback(callback);
        }
    }

    /*------------------------------------ 转译文本用 End ------------------------------------*/

    public static EmotSaveFormat getEmotSaveFormat(String str) {
        // Parses "name_packId_emotId_width_height". Example: "smile_3_17_40_40" gives name
        // "smile", packId 3, emotId 17, width 40, height 40. It returns null for empty input,
        // fewer than five parts or a non-numeric field. Parts after the fifth are ignored, and
        // type and strChar stay unset.
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        String[] array = str.split("_");
        if (array.length > 4) {
            try {
                EmotSaveFormat save = new EmotSaveFormat();
                save.name = array[0];
                save.packId = Integer.parseInt(array[1]);
                save.emotId = Integer.parseInt(array[2]);
                save.width = Integer.parseInt(array[3]);
                save.height = Integer.parseInt(array[4]);
                return save;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * @param text 数据存储格式：表情_表情包id_表情编号_宽_高
     **/
    public static String getEmotSimpleFormat(String text) {
        // Wraps the part before the first underscore in brackets: "smile_3_17_40_40" becomes
        // "[smile]". It returns "" for empty text, text without an underscore, or text that starts
        // with one (index 0).
        if (!TextUtils.isEmpty(text)) {
            int index = text.indexOf("_");
            if (index > 0) {
                return "[" + text.substring(0, index) + "]";
            }
        }
        return "";
    }

    /**
     * The emoticon id is appended straight onto the directory path, so PATH.getEmotDir must end in
     * a separator for this to name a file inside it.
     */
    public static String getEmotIconPath(int emotId) {
        if (StringUtil.isEmpty(emotDirCache)) {
            emotDirCache = PATH.getEmotDir();
        }
        return emotDirCache + emotId;
    }

    /**
     * Zip file of a pack, e.g. pack 5 maps to emotDir + "packzip_5".
     */
    public static String getPackIconZipPath(int packId) {
        if (StringUtil.isEmpty(emotDirCache)) {
            emotDirCache = PATH.getEmotDir();
        }
        return emotDirCache + "packzip_" + packId;
    }

    /**
     * Icon of a pack, e.g. pack 5 maps to emotDir + "pack_5"; setBitmap also uses it as a cache
     * key.
     */
    public static String getPackIconPath(int packId) {
        if (StringUtil.isEmpty(emotDirCache)) {
            emotDirCache = PATH.getEmotDir();
        }
        return emotDirCache + "pack_" + packId;
    }

    /**
     * Every caller gets the same instance, so a color or bounds change made by one caller is seen
     * by all.
     */
    public static ColorDrawable getEmotColorDrawable() {
        if (emotColorDrawable == null) {
            emotColorDrawable = new ColorDrawable();
        }
        return emotColorDrawable;
    }

    /**
     * Splits the support list on commas and trims each entry. Example: with support "1, 4",
     * entrance 4 matches and entrance 2 does not; with support "0", every entrance matches. An
     * empty or null list matches nothing.
     */
    private static boolean isSupportEntrance(int entrance, String support) {
        if (!StringUtil.isEmpty(support)) {
            String[] categoryIds = support.split(",");
            String entranceStrIdAll = String.valueOf(ENTRANCE_ALL);
            String entranceStrIdOne = String.valueOf(entrance);
            for (String key : categoryIds) {
                key = key.trim();
                if (key.equals(entranceStrIdAll) || key.equals(entranceStrIdOne)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new list of EmotPackManager.packs in their original order, keeping only packs whose
     * support list names this entrance or ENTRANCE_ALL; with no packs loaded it returns an empty
     * list, never null.
     */
    public static List<EmotPackInfo> getLstEmot(int entrance) {
        List<EmotPackInfo> list = new ArrayList<>();
        if (EmotPackManager.packs != null && EmotPackManager.packs.size() > 0) {
            for (EmotPackInfo pack : EmotPackManager.packs) {
                if (isSupportEntrance(entrance, pack.support_entrace)) {
                    list.add(pack);
                }

            }
        }
        return list;
    }

    /**
     * 获取底部虚拟按键栏的高度
     */
    public static int getNavigationHeight(Context activity) {
        // A null context gives 0; otherwise the system dimen navigation_bar_height is read, but
        // only if navigationBarExist reports a bar.
        if (activity == null) {
            return 0;
        }
        int navigationBarHeight = 0;
        Resources rs = activity.getResources();
        boolean exist = navigationBarExist(activity);
        if (exist) {
            navigationBarHeight = rs.getDimensionPixelSize(rs.getIdentifier("navigation_bar_height", "dimen", "android"));
        }
        return navigationBarHeight;
    }

    /**
     * 判断虚拟按键栏是否存在
     */
    public static boolean navigationBarExist(Context act) {
        if (act == null) {
            return false;
        }
        // A device with neither a permanent menu key nor a hardware back key is assumed to have an
        // on-screen bar.
        boolean hasMenuKey = ViewConfiguration.get(act).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        boolean ret = false;
        if (!hasMenuKey && !hasBackKey) {
            ret = true;
        }
        if (!ret) {
            Display d = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            // getRealMetrics exists only from API 17; below that the real metrics stay at 0, the
            // differences cannot be positive, and the method reports no bar.
            if (Build.VERSION.SDK_INT >= 17) {
                d.getRealMetrics(realDisplayMetrics);
            }
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;
            // Compares the full panel size with the usable area; e.g. a real height of 1920
            // against a usable 1794 leaves 126 pixels taken by system UI, so a bar is reported.
            ret = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        }
        return ret;
    }

    /**
     * 图片设置
     */
    public static void setBitmap(final ImageView imageView, boolean isEmot, int emotIndex, final String url) {
        // isEmot picks the emoticon icon path, otherwise the pack icon path; the path doubles as
        // the image cache key.
        String path = isEmot ? getEmotIconPath(emotIndex) : getPackIconPath(emotIndex);
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), path);
        if (bitmap == null || bitmap.isRecycled()) {
            // Cleared first so a recycled ImageView does not keep showing a previous icon while
            // the download runs.
            imageView.setImageBitmap(null);
            if (!StringUtil.isEmpty(url)) {
                // The tag records which key this view now waits for; the response is applied only
                // if the tag still matches, so a late result for an old key cannot overwrite a
                // reused view.
                imageView.setTag(path);
                ImageListener imageListener = new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean b) {
                        if (response.mBitmap != null && !response.mBitmap.isRecycled() && imageView.getTag() != null && response.mCacheKey.equals(imageView.getTag())) {
                            imageView.setImageBitmap(response.mBitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                };
                // Downloads from url and caches under path, so the next call finds the bitmap in
                // the first lookup. Download errors are ignored and the view stays blank.
                VolleyLoader.getInstance().get(url, path, imageListener);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns -1 (SP_DEFVALUE_KEYBOARD_HEIGHT) until setKeyboardHeight has stored a value for the
     * current orientation.
     */
    public static int getKeyboardHeight() {
        if (isLandscape()) {
            return SPHelperTemp.getInstance().getInt(keyboardHeightLandscapeKey, SP_DEFVALUE_KEYBOARD_HEIGHT);
        }
        return SPHelperTemp.getInstance().getInt(keyboardHeightPortraitKey, SP_DEFVALUE_KEYBOARD_HEIGHT);
    }

    /**
     * Writes to the key of the current orientation, so it must be called while the screen is still
     * in the orientation in which the height was measured.
     */
    public static void setKeyboardHeight(int height) {
        if (isLandscape()) {
            SPHelperTemp.getInstance().setInt(keyboardHeightLandscapeKey, height);
        } else {
            SPHelperTemp.getInstance().setInt(keyboardHeightPortraitKey, height);
        }
    }

    public static boolean isLandscape() {
        // Orientation is read from the current activity, so these values follow whichever screen
        // is in front.
        return Util.isLandscape(APP.getCurrActivity());
    }

    /**
     * 判断该表情包是否需要购买
     */
    public static boolean isNeedBuy(EmotPackInfo packInfo) {
        // A pack counts as owned only if own == PACK_OWN_YES and the assets were synced for the
        // current user. Example: after an account switch, a pack marked own 1 by the previous sync
        // still needs buying until updateAssetFinish runs for the new user.
        boolean isOwn = (((!getNeedUpdateAsset() && PACK_OWN_YES == packInfo.own) ? true : false));
        return packInfo.is_free == PACK_FREE_NO && !isOwn;
    }

    /**
     * 表情包订单流程结束
     */
    public static void handleEmotOrderFinish(final JSONObject jsonObj) {
        // The bridge result is handled in a posted runnable; any exception, such as a missing
        // "Data" object, is caught and ends the handling without feedback.
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsData = jsonObj.optJSONObject("Data");
                    // Stays -1 when the order did not succeed, and that -1 is still sent back as
                    // INTENT_KEY_EMOT_FEE_ID.
                    int packId = -1;
                    // Code为0：表情包已购买成功
                    int returnCode = jsData.optInt("Code", -1);
                    if (returnCode == 0) {
                        // On success "Body" carries the purchased pack id, which is marked owned
                        // at once so the pack is usable without a new sync.
                        packId = jsData.optInt("Body");
                        EmotPackManager.markOwned(packId);
                    }
                    // 关闭支付页面并回传结果
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        intent.putExtra(INTENT_KEY_EMOT_FEE_ID, packId);
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }
                    // The server message is shown whatever the result code was.
                    String msg = jsData.optString("Msg", "");
                    if (!StringUtil.isEmpty(msg)) {
                        APP.showToast(msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 表情包订单流程结束
     */
    @VersionCode(760)
    public static void handleEmotVipOrderFinish(final JSONObject jsonObj) {
        // Same flow as handleEmotOrderFinish, but a successful order starts a full asset check
        // instead of marking a single pack, and the result intent carries no pack id.
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsData = jsonObj.optJSONObject("Data");
                    // Code为0：表情包已购买成功
                    int returnCode = jsData.optInt("Code", -1);
                    if (returnCode == 0) {
                        EmotPackManager.checkAssetDownloads();
                    }
                    // 关闭支付页面并回传结果
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }
                    String msg = jsData.optString("Msg", "");
                    if (!StringUtil.isEmpty(msg)) {
                        APP.showToast(msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 编辑器不是全屏弹窗
     */
    @VersionCode(750)
    public static void handleNotFullScreen(final String info, final String hint, final int maxCount, final boolean hasBook, final String upImgTips, final String activityId,
                                           final String content, final IInteractListener interactListener, final IUIListener uiListener) {
        // Without an interact listener nothing is shown, because submitting would have no handler.
        if (interactListener == null) {
            return;
        }
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The editor is attached only when the front activity is an ActivityBase with
                    // a top fragment; in any other case the call does nothing.
                    if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                        BaseFragment mBaseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                        if (mBaseFragment != null) {
                            // The editor view is created once per fragment and then reused.
                            // maxCount, hasBook, upImgTips and activityId therefore take effect
                            // only on the first call for that fragment; later calls update only
                            // the hint, the listeners, the visibility and the prefilled content.
                            if (mBaseFragment.mEditorView == null) {
                                mBaseFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                                mBaseFragment.mEditorView.initControlBarNotFullScreen(ENTRANCE_NOT_FULLSCREEN, maxCount, hasBook, upImgTips, activityId, interactListener);
                                // Added invisible and made visible below, after the hint and
                                // listeners are set, so it never appears with the previous call's
                                // settings.
                                mBaseFragment.mEditorView.setVisibility(View.INVISIBLE);
                                ((ViewGroup) mBaseFragment.getView()).addView(mBaseFragment.mEditorView);
                                // Pan mode moves the window instead of resizing it when the
                                // keyboard opens, so the fragment layout keeps its size.
                                APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                            }
                            // Listeners are replaced on every call, so a reused editor reports to
                            // the latest caller only.
                            mBaseFragment.mEditorView.updateEditTextHint(info, hint);
                            mBaseFragment.mEditorView.setUIListener(uiListener);
                            mBaseFragment.mEditorView.setInteractListener(interactListener);
                            mBaseFragment.mEditorView.setVisibility(View.VISIBLE);
                            // Prefill runs only for non-empty content; otherwise the existing text
                            // of a reused editor is left as it is.
                            if (!StringUtil.isEmpty(content)) {
                                mBaseFragment.mEditorView.getViewEditText().setTextFormated(content);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same lifecycle as handleNotFullScreen, but a new editor is set up for ENTRANCE_REPLY and
     * nothing is prefilled. If the fragment already holds an editor, it keeps the entrance and
     * limits it was created with.
     */
    public static void handleReplyInner(final String info, final String hint, final int maxCount, final IInteractListener interactListener,
                                        final IUIListener uiListener) {
        if (interactListener == null) {
            return;
        }
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                        BaseFragment mBaseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                        if (mBaseFragment != null) {
                            if (mBaseFragment.mEditorView == null) {
                                mBaseFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                                mBaseFragment.mEditorView.initControlBar(ENTRANCE_REPLY, maxCount, interactListener);
                                mBaseFragment.mEditorView.setVisibility(View.INVISIBLE);
                                ((ViewGroup) mBaseFragment.getView()).addView(mBaseFragment.mEditorView);
                                APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                            }
                            mBaseFragment.mEditorView.updateEditTextHint(info, hint);
                            mBaseFragment.mEditorView.setUIListener(uiListener);
                            mBaseFragment.mEditorView.setInteractListener(interactListener);
                            mBaseFragment.mEditorView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 回复js
     */
    public static void handleReplyJs(JSONObject jsonObj, final WebView webView) {
        // parentId uses optInt, so a missing or non-numeric value is sent as "0"; the other fields
        // fall back to empty strings.
        JSONObject json = jsonObj.optJSONObject("Data");
        final String topicId = json.optString("topicId");
        final String parentId = String.valueOf(json.optInt("parentId"));
        final String toUserId = json.optString("to");
        final String toUser = json.optString("toUser");
        String hint = json.optString("hint");
        JSONObject func = json.optJSONObject("func");

        final String openCallback;
        final String closeCallback;
        // Callback names are read only when the page supplied "func" and a WebView exists, and
        // each name is kept only if it passes the identifier check; otherwise the empty name makes
        // show and hide return early.
        if (func != null && webView != null) {
            openCallback = jsCallbackName(func.optString("keyboardOpen"));
            closeCallback = jsCallbackName(func.optString("keyboardClose"));
        } else {
            openCallback = "";
            closeCallback = "";
        }
        // The page's own hint wins; otherwise the reply target's name is used, and with no target
        // the hint is left empty.
        if (StringUtil.isEmpty(hint)) {
            if (!StringUtil.isEmpty(toUser)) {
                hint = "回复：" + toUser;
            } else {
                hint = "";
            }
        }
        // Replies are limited to 2000 characters.
        ZyEditorHelper.handleReplyInner(parentId, hint, 2000,
                new ZyEditorHelper.IInteractListener() {
                    @Override
                    public void submit(final ZyEditorView view, final String editText) {
                        // The content is posted with the reply context captured above, and the
                        // parameters are signed after all of them are in the map, since the
                        // signature is computed from the map's contents.
                        String url = URL.appendURLParam(URL.URL_EDITOR_REPLY);
                        ArrayMap<String, String> mapParams = new ArrayMap<>();
                        mapParams.put("content", editText);
                        mapParams.put("topicId", topicId);
                        mapParams.put("parentId", parentId);
                        mapParams.put("res", "");
                        mapParams.put("to", toUserId);
                        AccountLoginBase.signParams(mapParams);
                        final CacheHttpClient client = new CacheHttpClient();
                        client.setOnHttpEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(HttpChannel task, int what, Object msg) {
                                switch (what) {
                                    // Event 0 is handled as a request failure and event 5 as a
                                    // finished response whose body is JSON with "code" and "msg";
                                    // other events are ignored.
                                    case 0:
                                        APP.hideProgressDialog();
                                        APP.showToast(R.string.network_general_error);
                                        break;
                                    case 5:
                                        try {
                                            APP.hideProgressDialog();
                                            JSONObject returnJson = new JSONObject(msg.toString());
                                            int code = returnJson.optInt("code");
                                            // On code 0 the editor is closed and the page reloads
                                            // from the top. The showBox=1 parameter is stripped
                                            // from the URL so the reloaded page does not open the
                                            // reply box again.
                                            if (code == 0) {
                                                APP.showToast(R.string.editor_submit_success);
                                                IreaderApplication.getInstance().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (view != null) {
                                                            view.disapear();
                                                        }
                                                        if (webView != null) {
                                                            webView.scrollTo(0, 0);
                                                            String url = webView.getOriginalUrl().replace("&showBox=1", "").replace("?showBox=1", "");
                                                            webView.loadUrl(url);
                                                        }
                                                    }
                                                });
                                            } else {
                                                String msgTips = returnJson.optString("msg");
                                                // A server message is shown when present, otherwise
                                                // the generic failure text.
                                                APP.showToast(StringUtil.isEmpty(msgTips) ? APP.getResources().getString(R.string.editor_submit_fail) : msgTips);
                                            }
                                        } catch (JSONException e) {
                                            APP.showToast(R.string.editor_submit_fail);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        try {
                            // The network is checked again at submit time, since the state may
                            // have changed while the user was typing.
                            if (PluginRely.getNetTypeImmediately() == -1) {
                                APP.showToast(R.string.network_general_error);
                            } else {
                                client.postBytes(url, Util.getUrledParamStr(mapParams).getBytes("UTF-8"));
                                // The progress dialog is shown after the request starts, and
                                // cancelling it cancels that same client.
                                APP.showProgressDialog(APP.getCurrActivity(), APP.getResources().getString(R.string.editor_submit_loading), new APP.ProgressDialogListener() {
                                    @Override
                                    public void onCancel(Object obj) {
                                        client.cancel();
                                    }
                                });
                            }
                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    @Override
                    public void insertBook(ZyEditorView view, String content) {

                    }

                    @Override
                    public void insertImg(ZyEditorView view) {

                    }
                }, new ZyEditorHelper.IUIListener() {

                    @Override
                    public void hide() {
                        // An empty name means the page gave no usable close callback, so nothing
                        // is called.
                        if (StringUtil.isEmpty(closeCallback)) {
                            return;
                        }
                        // Delayed by 100 ms before the page's close function is called.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null && !StringUtil.isEmpty(closeCallback)) {
                                    String url = "javascript:" + closeCallback + "()";
                                    webView.loadUrl(url);
                                }
                            }
                        }, 100);
                    }

                    @Override
                    public void show(int y, int keyBoardHeight) {
                        // An empty name means the page gave no usable open callback, so nothing is
                        // called.
                        if (StringUtil.isEmpty(openCallback)) {
                            return;
                        }
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @SuppressLint("UseValueOf")
                            @Override
                            public void run() {
                                if (webView != null && !StringUtil.isEmpty(openCallback)) {
                                    float density = APP.getResources().getDisplayMetrics().density;
                                    int barHeight = 0;
                                    // The current activity is assumed to be an ActivityBase here;
                                    // if the editor is missing, only the keyboard height is
                                    // reported.
                                    BaseFragment mBaseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                                    if (mBaseFragment != null && mBaseFragment.mEditorView != null) {
                                        barHeight = mBaseFragment.mEditorView.getControlBarHeight();
                                    }
                                    // Pixels are divided by the display density so the page gets
                                    // density-independent units. Example: keyboard 840 px plus bar
                                    // 150 px at density 3 gives (840 + 150) / 3 = 330, so the page
                                    // calls its open function with 330.
                                    int height = (int) ((keyBoardHeight + barHeight) / density);
                                    String url = "javascript:" + openCallback + "(" + new Integer(height) + ")";
                                    webView.loadUrl(url);
                                }
                            }
                        }, 100);
                    }
                });
    }

    private static String jsCallbackName(String name) {
        // A null or non-matching name gives "", which the show and hide handlers treat as no
        // callback. Example: "page.kbOpen" is kept, "a(1)" is rejected.
        if (name != null && JS_CALLBACK_NAME.matcher(name).matches()) {
            return name;
        }
        return "";
    }

    /**
     * 开启话题编辑器
     */
    public static void handleEditTopicJs(JSONObject jsonObj) {
        // Checked before posting, and then read again inside the runnable.
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole "Data" object is also parsed by fastjson into ParserResultInfo, so
                    // its field names must match that bean's properties; any exception stops the
                    // page from opening.
                    JSONObject data = jsonObj.optJSONObject("Data");
                    String circleId = data.optString("circleId");
                    String topicId = data.optString("topicId");
                    // The "caUpImg" flag is read as hasBook and passed on under its original key.
                    boolean hasBook = data.optBoolean("caUpImg");
                    String upImgTips = data.optString("upImgToast");
                    String activityId = data.optString("activityId");
                    String activityDesc = data.optString("activityDesc");
                    ParserResultInfo info = JSON.parseObject(data.toString(), ParserResultInfo.class);
                    // The topic editor opens as the BookCommentFragmentNew page of a plugin, in a
                    // new activity with request code 8456.
                    String url = PageRouter.pluginUrl("pluginwebdiff_k12bookdetail") + "/BookCommentFragmentNew";
                    Bundle bundle = new Bundle();
                    bundle.putInt("supportEntrance", ZyEditorHelper.ENTRANCE_TOPIC);
                    bundle.putInt("maxCount", 2000);
                    bundle.putString("circleId", circleId);
                    bundle.putString("topicId", topicId);
                    bundle.putBoolean("caUpImg", hasBook);
                    bundle.putString("upImgToast", upImgTips);
                    bundle.putParcelable("parserResultInfo", info);
                    bundle.putString("activityId", activityId);
                    bundle.putString("activityDesc", activityDesc);
                    PageRouter.openUrlWithNewActivity(APP.getCurrActivity(), url, bundle, 8456, true);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Does nothing when no activity is in front.
     */
    public static void startActivityFee(int packId, String bookId, String bookName, int type) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            String feeUrl = URL.URL_EDITOR_EMOT_ORDER;
            Intent intent = new Intent(activity, ActivityFee.class);
            Bundle b = new Bundle();
            // The pack id is appended straight after the order URL, followed by book id, name and
            // type. Example: pack 12, book "100", type 2 gives order URL +
            // "12&bid=100&bname=<name>&type=2"; the values are added without URL encoding.
            b.putString("feeUrl", feeUrl + packId + "&bid=" + bookId + "&bname=" + bookName + "&type=" + type);
            intent.putExtras(b);
            // Started for a result; the order-finish handlers close this ActivityFee and return
            // RESULT_OK.
            activity.startActivityForResult(intent, 8454);
            Util.feeEnterAnim(activity);
        }
    }

    /**
     * Parsed form of an emoticon token; getEmotSaveFormat and getStrSaveFormat use only name,
     * packId, emotId, width and height, not type or strChar.
     */
    public static class EmotSaveFormat {
        public String name;
        public int type;
        public String strChar;
        public int packId;
        public int emotId;
        public int width;
        public int height;
    }

    /**
     * 数据存储格式：表情_表情包id_表情编号_宽_高
     **/
    public static String getStrSaveFormat(EmotSaveFormat saveFormat) {
        // Writes the stored width and height unchanged.
        return getStrSaveFormat(saveFormat, false);
    }

    /**
     * 数据存储格式：表情_表情包id_表情编号_宽_高
     **/
    public static String getStrSaveFormat(EmotSaveFormat saveFormat, boolean shouldShowRealScale) {
        // A null format gives "", otherwise the fields are joined with underscores in the order
        // that getEmotSaveFormat reads them back.
        StringBuilder sb = new StringBuilder("");

        if (saveFormat != null) {
            sb.append(saveFormat.name);
            sb.append("_");
            sb.append(saveFormat.packId);
            sb.append("_");
            sb.append(saveFormat.emotId);
            sb.append("_");
            // With shouldShowRealScale, each size is multiplied by 1.25 and truncated: 40 becomes
            // 50 and 33 becomes 41 (from 41.25). Parsing such a string back therefore gives the
            // scaled sizes, not the originals.
            sb.append(shouldShowRealScale ? (int) ((saveFormat.width) * 1.25) : saveFormat.width);
            sb.append("_");
            sb.append(shouldShowRealScale ? (int) ((saveFormat.height) * 1.25) : saveFormat.height);
        }

        return sb.toString();
    }

    public static boolean getNeedUpdateAsset() {
        // Returns true until updateAssetFinish has stored the current user name, and true again
        // after any account switch.
        String assetStoredUser = SPHelperTemp.getInstance().getString(assetUserKey, "");
        String curUser = Account.getInstance().getUserName();
        return !assetStoredUser.equals(curUser);
    }

    public static void updateAssetFinish() {
        // Must run once a sync for the current account has completed; until then isNeedBuy ignores
        // own flags for that account.
        SPHelperTemp.getInstance().setString(assetUserKey, Account.getInstance().getUserName());
    }

    public static void updateCurUsrAsset() {
        // Only starts the asset check in EmotPackManager; recording the synced user is left to
        // updateAssetFinish.
        EmotPackManager.checkAssetDownloads();
    }
}
