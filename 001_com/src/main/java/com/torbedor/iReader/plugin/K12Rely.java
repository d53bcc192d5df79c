/*
 * Static bridge that lets plugin code reach host-app services: grade selection, the family-center
 * and login screens, QR images, English word speech, voice playback, local broadcasts, sharing,
 * avatar upload and account data. Most methods pass the call straight to a host singleton or
 * utility and keep no state of their own. Shared state lives in preferences, through getter and
 * setter pairs that must use the same key, and in public static flags that callers read and write
 * directly. Many methods act on APP.getCurrActivity(), so what they do depends on which activity
 * is in front when they run.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.BookLauncher;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.Share.IShareStatus;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.AccountAction;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.AvatarViewManager;
import com.torbedor.iReader.duration.LocalDurationStorage;
import com.torbedor.iReader.duration.ReadBean;
import com.torbedor.iReader.family.ui.ActivityFamilyPasswordSetup;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.grade.SelectGradeDialog;
import com.torbedor.iReader.mine.MineData;
import com.torbedor.iReader.mine.MineDataLoader;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.setting.ui.AccountSafeFragment;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.widget.AvaterRelativeLayout;
import com.torbedor.read.edu.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.core.GradeRepository;
import app.core.PageRouter;
import app.core.QrCodeUtil;
import app.core.StatusBarHelper;
import dict.VocabularyBridge;

public class K12Rely {

    /**
     * 获取黑名单数量上限
     * @return
     */
    @VersionCode(14091453)
    public static int getMaxBlackListCount() {
        // The limit is fixed, and no setting or server value changes it.
        return 200;
    }
    @VersionCode(14091453)
    public static String getGradeNameById(Object gradeId) {
        // A null id returns an empty name without calling the repository.
        if (gradeId == null) return "";
        return GradeRepository.Companion.getGradeNameById(gradeId);
    }

    @VersionCode(14091453)
    public static boolean containsChannelId(String channelId) {
        // A null channel id counts as unknown and is never passed to the repository.
        if (channelId == null) return false;
        return GradeRepository.Companion.containsChannelId(channelId);
    }

    /**
     * Preference key shared by getSelectedGradeId and setSelectedGradeId, so both must keep using
     * it.
     */
    private static final String KEY_SELECT_GRADE = "unlogin_grade_id";
    //默认值为空字符串，没有经过选择
    @VersionCode(14091453)
    public static String getSelectedGradeId() {
        return SPHelper.getInstance().getString(KEY_SELECT_GRADE,"");
    }

    @VersionCode(14091453)
    public static void setSelectedGradeId(String id) {
        // Null is stored as an empty string, so a cleared grade reads back the same as one that
        // was never chosen.
        SPHelper.getInstance().setString(KEY_SELECT_GRADE,id==null?"":id);
    }

    public static boolean isScreenPortrait() {
        return Util.isScreenPortrait();
    }

    /**
     * Public static flag that callers set and read directly; nothing in this class changes it.
     */
    @VersionCode(14091353)
    public static boolean needShowGradeSelectTip;

    /**
     * Builds a new dialog on each call and hands the picked grade to the listener along with the
     * dialog, so the listener can act on it. A null activity shows nothing, and the listener is
     * never called.
     */
    @VersionCode(14091353)
    public static void showSelectGradeDialog(Activity activity, String id,
                                             OnGradeSelectedListener listener) {
        if (activity == null) return;
        SelectGradeDialog dialog = new SelectGradeDialog(activity);
        dialog.setOnGradeSelectedListener((gradeId, gradeName) -> {
            if (listener != null) {
                listener.onGradeSelected(dialog, gradeId, gradeName);
            }
            // The callback must return a value, so it returns null after the listener runs.
            return null;
        });
        //只有当有年级id时才预选该年级
        if (!TextUtils.isEmpty(id)) dialog.setSelectedById(id);
        dialog.show();
    }

    /**
     * Works like the overload above, but no grade is preselected.
     */
    @VersionCode(14091353)
    public static void showSelectGradeDialog(Activity activity,OnGradeSelectedListener listener) {
        if (activity == null) return;
        SelectGradeDialog dialog = new SelectGradeDialog(activity);
        dialog.setOnGradeSelectedListener((gradeId, gradeName) -> {
            if (listener != null) {
                listener.onGradeSelected(dialog,gradeId, gradeName);
            }
            return null;
        });
        dialog.show();
    }

    /**
     * Starts as false, and like needShowGradeSelectTip it is only set and read by callers.
     */
    @VersionCode(14091353)
    public static boolean needUpdateChannelList = false;

    /**
     * channelId receives the grade id reported by the dialog.
     */
    public interface OnGradeSelectedListener {
        void onGradeSelected(Dialog dialog, String channelId, String name);
    }

    /**
     * When the user is logged in, opens the password setup screen with both strings as extras;
     * otherwise it starts the login flow with a callback that does nothing.
     */
    @VersionCode(14091353)
    public static void startFamilyCenter(Activity activity,String sex,String grade) {
        if (activity==null)return;
        if (PluginRely.isLoginSuccess()) {
            Intent intent = new Intent(activity, ActivityFamilyPasswordSetup.class);
            intent.putExtra("phoneNumber",sex);
            intent.putExtra("grade",grade);
            APP.startActivity(intent);
            Util.overridePendingTransition(activity,R.anim.push_left_in,R.anim.push_left_out);
        } else {
            PluginRely.login(activity, new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    @VersionCode(14091353)
    public static void startTimeManagementUnlock(Activity activity) {
        if (activity==null) return;
        Intent intent=new Intent(activity, ActivityFamilyPasswordSetup.class);
        intent.putExtra("isTimeManagementMode",true);
        // Request code 8483 identifies the result when the setup screen finishes in
        // time-management mode.
        APP.startActivityForResult(intent, 8483);
        Util.overridePendingTransition(activity,R.anim.push_left_in,R.anim.push_left_out);
    }

    /**
     * 直接跳转编辑密码界面，并且带回手机号，不需要提示用户输入手机号
     *
     * @param activity
     */
    @VersionCode(14091353)
    public static void startFamilyCenterForForgetPassword(Activity activity) {
        // Passes an empty phone number, which the screen receives as the phoneNumber extra.
        startFamilyCenterForForgetPassword(activity,"");
    }

    @VersionCode(14091353)
    public static void startFamilyCenterForForgetPassword(Activity activity,String phoneNumber) {
        if (activity == null) return;
        // Unlike startFamilyCenter, a logged-out user gets no login prompt here, and the call does
        // nothing.
        if (PluginRely.isLoginSuccess()) {
            Intent intent = new Intent(activity, ActivityFamilyPasswordSetup.class);
            intent.putExtra("isForgetPasswordMode", true);
            // A null phone number becomes an empty string, so the extra is always a non-null
            // String.
            intent.putExtra("phoneNumber",phoneNumber==null?"":phoneNumber);
            intent.putExtra("grade","");
            APP.startActivity(intent);
            Util.overridePendingTransition(activity,R.anim.push_left_in,R.anim.push_left_out);
        }
    }

    @VersionCode(14040253)
    public static Bitmap generateQRImage(String content, int width, int height) {
        // Draws black modules with no logo; the five-argument overload picks the cache file.
        return generateQRImage(content, width, height, Color.BLACK);
    }

    @VersionCode(14040253)
    public static Bitmap generateQRImage(String content, int width, int height, int onColor){
        return generateQRImage(content, width, height, onColor,null);
    }

    @VersionCode(14040253)
    public static Bitmap generateQRImage(String content, int width, int height,
                                         int offColor, int onColor,
                                         Bitmap logoBitmap, String file) {
        // The QR code is written to the file and then decoded back from it; when creation fails
        // the file is not read and null is returned.
        if (QrCodeUtil.createQrCode(content, width, height, offColor, onColor, logoBitmap, file)) {
            return BitmapFactory.decodeFile(file);
        } else {
            return null;
        }
    }

    @VersionCode(14040253)
    public static Bitmap generateQRImage(String content, int width, int height, int color,Bitmap logoBitmap) {
        // Off color -1 is Color.WHITE. The cache file is named after the content's hashCode, so
        // equal content maps to the same file: "abc" gives 96354 and the path
        // PATH.getCacheDir()+"96354". A negative hash keeps its minus sign in the name. Null or
        // empty content falls back to the current time in milliseconds.
        return generateQRImage(content, width, height, -1, color, logoBitmap,
                PATH.getCacheDir() + ((!TextUtils.isEmpty(content)) ? content.hashCode() : System.currentTimeMillis()));
    }

    /**
     * 英文单词朗读回调
     */
    @VersionCode(14080553)
    public interface IEnglishTtsListener {
        /**
         * 语音合成进度回调
         *
         * @param text       当前语音合成的TTSContent
         * @param percentage 完成进度
         */
        void onSpeakProgress(TTSContent text, float percentage);

        /**
         * TTS播报状态
         *
         * @param status {@link TTSStatus}
         */
        void onStatusChange(TTSStatus status);

        /**
         * TTS播报失败
         *
         * @param code {@link com.torbedor.iReader.Plug.Tts.ErrorCode}
         */
        void onError(ErrorCode code);
    }

    /**
     * 播放英文单词
     *
     * @param word     播放的单词内容
     * @param listener 播放回调监听
     */
    @VersionCode(14080553)
    public static void playWord(String word, IEnglishTtsListener listener) {
        // A null or empty word returns early, so the listener gets no callback at all.
        if (TextUtils.isEmpty(word)) return;
        TTSEnglishWordManager.getInstance().playWord(word, listener);
    }

    /**
     * 停止播放英文单词
     */
    @VersionCode(14080553)
    public static void stopTTsWord() {
        TTSEnglishWordManager.getInstance().stop();
    }

    /**
     * 初始化生词本语音播放器
     */
    @VersionCode(14080553)
    public static void initTTSPlayer() {
        // Initializes only when the manager's preload flag is set; otherwise the call does
        // nothing.
        if (TTSEnglishWordManager.mIsNeedPreLoadTTS) {
            TTSEnglishWordManager.getInstance().initTTSPlayer(null);
        }
    }

    /**
     * 查询生词本生词数量
     *
     * @return 生词数量
     */
    @VersionCode(14080553)
    public static int queryNewWordCount() {
        return VocabularyBridge.getInstance().queryCount();
    }

    @VersionCode(14040253)
    public static BaseFragment getWebFragment(String url) {
        return WebFragment.newInstanceWithUrl(url);
    }

    @VersionCode(14040253)
    public static BaseFragment getWebFragment(Bundle data) {
        return WebFragment.newInstance(data);
    }

    /**
     * 播放下一首
     */
    @VersionCode(14040253)
    public static int playNext() {
        // Returns whatever int VoicePlayManager reports for the move, unchanged.
        return VoicePlayManager.getInstance().playNext();
    }

    /**
     * 播放上一首
     */
    @VersionCode(14040253)
    public static int playPre() {
        return VoicePlayManager.getInstance().playPrevious();
    }

    /**
     * 获取播放列表
     *
     * @return
     */
    @VersionCode(14040253)
    public static List<ChapterBean> getPlayList() {
        return VoicePlayManager.getInstance().getPlaylist();
    }

    /**
     * 检测权限
     *
     * @param permission
     * @return
     */
    @VersionCode(14040253)
    public static boolean checkPermission(String permission) {
        return PermissionUtils.isPermissionGranted(permission);
    }

    @VersionCode(14040253)
    public static void sendLocalBroadCastSync(Intent intent){
        // Matching receivers run on the calling thread before this returns.
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcastSync(intent);
    }

    @VersionCode(14040253)
    public static boolean sendLocalBroadCast(Intent intent){
        // Returns true only when at least one registered receiver matched; delivery happens later
        // on the main looper.
        return LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    @VersionCode(14040253)
    public static void registerReceiverLocalBroadCast(BroadcastReceiver r,IntentFilter intent){
        // The receiver stays registered on the application-wide manager until
        // unregisterReceiverLocalBroadCast is called with the same instance.
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(r,intent);
    }

    @VersionCode(14040253)
    public static void unregisterReceiverLocalBroadCast(BroadcastReceiver r){
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(r);
    }


    @VersionCode(12000053)
    public static void doShare(Activity activity, Bundle data) {
        // Uses a new default ShareStatus when the caller supplies none.
        doShare(activity, data, new ShareStatus());
    }

    @VersionCode(12000053)
    public static void doShare(Activity activity, Bundle data, IShareStatus shareStatus) {
        // Any exception, including one from a null bundle, is logged and swallowed, so callers get
        // no error signal.
        try {
            String title = data.getString("title", "");
            String subject = data.getString("content", "");
            String summary = data.getString("summary", "");
            String link = data.getString("url", "");
            String imgName = data.getString("picUrl", "");
            // Only shareType has no default, so it is null when absent; every other string
            // defaults to empty.
            String type = data.getString("shareType");
            String speaker = data.getString("Speaker", "");
            String circle = data.getString("circle", "");
            String excepttype = data.getString("type", "");
            String pos = data.getString("pos", "");
            String posterUrl = data.getString("posterUrl", "");
            boolean isEdit = data.getBoolean("isEdit", false);
            // localErrPoster defaults to true, while isEdit defaults to false.
            boolean localErrPoster = data.getBoolean("localErrPoster", true);

            Share.getInstance().doShare(activity, type, title, subject, summary, pos, excepttype, link,
                    imgName, speaker, circle,posterUrl,isEdit,localErrPoster,null,shareStatus);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @VersionCode(12000053)
    public static void dealPhotoFromCamera() {
        // Acts only when the activity in front is an ActivityBase; otherwise the captured photo is
        // not handled.
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            if (activity instanceof ActivityBase) {
                // With slice upload the edit screen opens first, under request code 187; otherwise
                // the image is compressed into the cache and uploaded directly.
                if (UploadIconUtils.isSliceUpload) {
                    Intent editIntent = new Intent(activity, ActivityUploadIconEdit.class);
                    editIntent.putExtra("Album", UploadIconUtils.getIconUri());
                    ((ActivityBase) activity).startActivityForResult(editIntent, 187);
                } else {
                    String cacheFile = UploadIconUtils.compressToCache(UploadIconUtils.getIconUri().toString());
                    UploadIconUtils.uploadWithDefaultUrl((ActivityBase) activity, cacheFile, true);
                }
            }
        }
    }

    @VersionCode(12000053)
    public static boolean checkPermissionIfNotRequest(String permission, String title, String message, Runnable callback) {
        // Returns the permission helper's result unchanged and passes it the callback.
        return PermissionUtils.requestPermissionWithTip(permission, title, message, callback);
    }

    @VersionCode(12040053)
    public static String desDecryptData(String data) {

        try {
            // Decodes the Base64 first and then DES-decrypts the bytes; the result becomes text in
            // the platform default charset.
            byte[] result = Util.desDecrypt(BASE64.decode(data), "YOUR_KEY");
            return new String(result);
        } catch (Throwable throwable) {
            // Any failure, including malformed Base64, returns null instead of throwing.
            return null;
        }
    }
    @VersionCode(13000053)
    public static void submitThreadPoolRun(Runnable task) {
        // Null tasks are dropped without notice.
        if (task!=null) {
            FifoThreadPool.submit(task);
        }
    }
    @VersionCode(13010053)
    public static void checkShowDialog(){
        // The dialog check runs on the application handler 2000 ms later, not at once.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showDialog();
            }
        },2000);
    }
    @VersionCode(13000053)
    public static Handler getHandler() {
        return IreaderApplication.getInstance().getHandler();
    }

    @VersionCode(14060053)
    public static int getNavigationBarHeight(Context context) {
        // A null context falls back to the application context.
        return Util.getNavigationBarHeight(null == context ? APP.getAppContext() : context);
    }

    @VersionCode(12000053)
    public static void uploadIcon(ActivityBase ctx, String uid) {
        // Uses the default upload URL; the overload below lets the caller choose the URL and
        // Base64 encoding.
        UploadIconUtils.uploadWithDefaultUrl(ctx, uid, true);
    }

    @VersionCode(12000053)
    public static void uploadIcon(ActivityBase ctx, String uid, String dstUrl, boolean isBase64) {
        UploadIconUtils.upload(ctx, uid, dstUrl, isBase64);
    }

    @VersionCode(12000053)
    public static void showUploadIconDialog(Activity ctx, String photoUrl) {
        // The three showUploadIconDialog overloads differ only in the photo URL (null when not
        // given) and the Base64 flag; the other arguments are fixed.
        UploadIconUtils.startUpload(ctx, null, photoUrl, null, true, false, 0);
    }

    @VersionCode(12000053)
    public static void showUploadIconDialog(Activity ctx, String photoUrl, boolean isBase64) {
        UploadIconUtils.startUpload(ctx, null, photoUrl, null, true, isBase64, 0);
    }

    @VersionCode(12000053)
    public static void showUploadIconDialog(Activity ctx, boolean isBase64) {
        UploadIconUtils.startUpload(ctx, null, null, null, true, isBase64, 0);
    }

    @VersionCode(1)
    public static String getNickName() {
        // Falls back to the user name when the nickname is null or empty.
        return TextUtils.isEmpty(Account.getInstance().getNickName()) ? Account.getInstance().getUserName() : Account.getInstance().getNickName();
    }

    @VersionCode(1)
    public static String getAvatar() {
        return Account.getInstance().getUserAvatar();
    }

    @VersionCode(1)
    public static void gotoAccountSafety() {
        final Activity activity = APP.getCurrActivity();
        if (null == activity) return;
        // The activity in front must be an ActivityBase, since it is cast without a check.
        ActivityBase act = (ActivityBase) activity;
        act.getCoverFragmentManager().startFragment(new AccountSafeFragment());
    }

    @VersionCode(12000053)
    public static Uri getUploadIconUri() {
        return UploadIconUtils.getIconUri();
    }

    @VersionCode(12000053)
    public static String getCoverUrl(String bookId) {
        // The book id is added to the cover base URL before the common parameters are appended.
        return URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
    }

    @VersionCode(12000053)
    public static void openBook(int bid) {
        BookLauncher.openBookByIdAuto(bid);
    }

    @VersionCode(12000053)
    public static void jumpBookDetail(BaseFragment frag, String id) {
        // A null fragment, or one without an activity, does nothing.
        if (frag == null || null == frag.getActivity())
            return;
        Activity activity = frag.getActivity();
        jumpBookDetail(activity, id);
    }

    @VersionCode(12000053)
    public static void jumpBookDetail(Activity frag, String id) {
        Bundle bundle = new Bundle();
        // The id goes under the bookid key that the Bundle overload passes on.
        bundle.putString("bookid", id);
        jumpBookDetail(frag, bundle);
    }

    @VersionCode(12010053)
    public static void jumpBookDetail(Activity frag, Bundle bundle) {
        if (frag == null)
            return;
        // Routes to BookDetailFragment inside the pluginwebdiff_k12bookdetail plugin and passes
        // the bundle unchanged.
        PluginRely.startActivityOrFragment(frag, PageRouter.pluginUrl("pluginwebdiff_k12bookdetail") + "/BookDetailFragment", bundle);
    }

    @VersionCode(12000053)
    public static void gotoBindPhoneActivity() {
        // 登录成功并且未绑定手机号，才去跳转绑定手机号页面
        if (APP.getCurrActivity() == null) {
            return;
        }
        // Only logged-in users with an empty phone number are sent to bind one.
        if (PluginRely.isLoginSuccess() && TextUtils.isEmpty(Account.getInstance().getUserPhone())) {
            // Posting with zero delay defers the launch to a later pass of the message loop, so
            // the activity is fetched again when it runs.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity in front can change between posting and
                    // running.
                    if (APP.getCurrActivity() == null) {
                        return;
                    }
                    Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
                    intent.putExtra("LauncherBy", LoginEntrySource.Unknow);
                    intent.putExtra("LauncherFor", AccountAction.BIND_PHONE);
                    // Request code 28672 lets the calling activity recognize the bind-phone
                    // result.
                    APP.startActivityForResult(intent, 28672);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
                }
            }, 0);
        }
    }

    @VersionCode(12000053)
    public static void refreshAvatar(AvaterRelativeLayout view) {
        AvatarViewManager.loadAvatar(view);
    }

    @VersionCode(12000053)
    public static int getUserRoleType() {
        // Role type is stored per user: user name u1 reads the key u1key_identify, and 0 is
        // returned when nothing is stored.
        return SPHelper.getInstance().getInt(Account.getInstance().getUserName() + "key_identify", 0);
    }

    @VersionCode(12000053)
    public static void updateAvatar(String nick, String avatar) {
        // The account is updated first, so the avatar refresh posted to the UI thread sees the new
        // nickname and avatar.
        Account.getInstance().updateNickAndAvatar(nick, avatar);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAvatar(null);
            }
        });
    }

    @VersionCode(12000053)
    public static void refreshMineData() {
        // Does nothing when logged out, and load failures are ignored.
        if (!PluginRely.isLoginSuccess()) return;
        MineDataLoader.loadMineData(new MineDataLoader.LoadCallback() {
            @Override
            public void onLoadSuccess(MineData data) {
                // A null result or null user info leaves every cached value as it was.
                if (data == null || data.userInfo == null) return;
                updateAvatar(data.userInfo.nick, data.userInfo.avatar);
                setUsrRoleType(data.userInfo.roleType);
                // A null or empty frame is stored as an empty string.
                String avatarFrame = TextUtils.isEmpty(data.userInfo.avatarFrame) ? "" : data.userInfo.avatarFrame;
                Account.getInstance().setUserCoinAndAvatarFrame(data.userInfo.coin, avatarFrame);
                APP.sendEmptyMessage(930001);
                APP.sendEmptyMessage(930002);
                // 记录会员到期时间（毫秒），非会员为0
                if (data.userInfo.isVip) {
                    // The server gives seconds, which are stored as milliseconds: 120 becomes
                    // 120000. A VIP user with no vip data is also stored as 0.
                    SPHelperTemp.getInstance().setLong(PluginRely.getUserName() + "vtim",
                            data.vip != null ? data.vip.timestamp * 1000L : 0L);
                } else {
                    SPHelperTemp.getInstance().setLong(PluginRely.getUserName() + "vtim", 0L);
                }
            }

            @Override
            public void onLoadFail(Exception e) {
            }
        });
    }

    @VersionCode(13010053)
    public static void startFeeUrl(String url, String feeKey, String feeInfo) {
        // The URL, fee key and fee info travel under feeUrl, feeKey and feeInfo in one bundle.
        Intent intent = new Intent(APP.getAppContext(), ActivityFee.class);
        Bundle bundle = new Bundle();
        bundle.putString("feeKey", feeKey);
        bundle.putString("feeInfo", feeInfo);
        bundle.putString("feeUrl", url);
        intent.putExtras(bundle);
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            activity.startActivity(intent);
            Util.feeEnterAnim(activity);
        } else {
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, because there is
            // no activity task to join.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            APP.getAppContext().startActivity(intent);
        }
    }

    /**
     * 添加头像View
     * @param mine1
     */
    @VersionCode(12000053)
    public static void addAvaterView(AvaterRelativeLayout mine1) {
        AvatarViewManager.addView(mine1);
    }

    /**
     * 获取 AvaterView
     * @param activity
     */
    @VersionCode(12000053)
    public static AvaterRelativeLayout getAvaterView(Activity activity){
        // Creates a new view on each call; add and remove the same instance through addAvaterView
        // and removeAvaterView.
        return new AvaterRelativeLayout(activity);
    }

    /**
     * 移除之前添加的 AvaterView
     * @param mine1
     */
    @VersionCode(12000053)
    public static void removeAvaterView(AvaterRelativeLayout mine1){
        AvatarViewManager.removeView(mine1);
    }

    /**
     * 小红点是否可见
     */
    @VersionCode(12000053)
    public static void setAvaterRedPointVisibility() {
    }

    /**
     * 设置用户角色
     */
    @VersionCode(12000053)
    public static void setUsrRoleType(int roleType) {
        // Writes the same per-user key that getUserRoleType reads, so the stored value follows the
        // current user name.
        SPHelper.getInstance().setInt(Account.getInstance().getUserName() + "key_identify", roleType);
    }


    public static int setTXTStatusBarMode(Window windowView, boolean isBackLight) {
        return StatusBarHelper.setStatusBarMode(windowView, isBackLight);
    }

    @VersionCode(14020253)
    public static void checkSDCardPermission(Runnable r){
        Activity activity = APP.getCurrActivity();
        // If the check passes at once for a live activity, r runs immediately, and the callback
        // also runs r when a later request is granted. With no activity, or one that is finishing,
        // neither path runs.
        if (activity != null && !activity.isFinishing() && PermissionUtils.checkStoragePermission(activity, new PermissionUtils.PermissionCallback() {
            @Override
            public void onRequested(boolean Permission) {
                if (Permission) {//授权成功
                    if (r != null) r.run();
                }
            }
        }) && r != null) {
            r.run();
        }
    }

    @VersionCode(14070153)
    public static String getKUser() {
        return Account.getInstance().getkUser();
    }

    @VersionCode(14020553)
    public static boolean isLandscape(){
        return Util.isLandscape(APP.getCurrActivity());
    }

    @VersionCode(12010053)
    public static void addBookMarkData(String bookID, int startChapterIndex) {
        return;
    }

    @VersionCode(12010053)
    public static void removeBookMarkData(String bookID) {
        return;
    }

    @VersionCode(12010053)
    public static void requestBookMarkData() {
        return;
    }

    @VersionCode(14070153)
    public static void openBook(int bid, int chapterIndex) {
        // Opens at the given chapter index, unlike openBook(int), which lets BookLauncher pick the
        // position.
        BookLauncher.openBookById(bid,chapterIndex);
    }

    @VersionCode(14070153)
    public static boolean isAppOnForeground() {
        // Reads a static flag kept by APP instead of asking the system.
        return APP.sIsFontground;
    }

    @VersionCode(11010053)
    public static int getVersionCode(){
        // Returns a fixed number, independent of the installed package.
        return 14091953;
    }
    public static void storageLocal(ReadBean readBean) {
        // Passes the reading record to local duration storage as it is.
        LocalDurationStorage.storage(readBean);
    }

}
