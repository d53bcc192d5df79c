package com.torbedor.iReader.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNIEnum;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.OthersIdea;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_DisableReMinder;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.setting.ui.PreferenceSwitch;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.NetDiagConstants;
import app.core.FeeConfig;
import app.core.FetchCallback;
import app.core.InternalBook;
import app.core.IdeaItem;
import app.core.PageRouter;
import app.core.StringUtil;
import app.core.ToastHelper;
import app.core.XorCodec;

public class Util {
    public static final long INTERVAL = 500;
    // 密钥
    public static final String DESKEY = "";
    private static final String TAG = "Util";
    private static final String appDisableTimeTag = "AppDisableTime";
    /**
     * Eight hours in milliseconds, added to an epoch time in inAppDisableTime so the minute of day
     * is taken on a UTC+8 clock rather than in the device's time zone.
     */
    private static final long timezoneOffsetMillis = 8 * 60 * 60 * 1000;
    private static final int minutesPerDay = 24 * 60;
    /**
     * Tolerance used by floatEquals: two floats whose difference lies within ±1e-6, ends included,
     * count as equal.
     */
    private static final float floatEpsilon = 1e-6f;
    private static final String emptyValue = "";
    private static final String pluginScheme = "plugin";
    private static final String pageScheme = "page";

    @SuppressLint("SimpleDateFormat")
    @SuppressWarnings("unused")
    public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss ");
    public static final Date mDate = new Date();
    /**
     * Filled lazily by getStatusBarHeight(); it stays 0 while the framework lookup fails, so a
     * failed lookup is simply tried again on the next call.
     */
    private static int statusBarHeight;
    /**
     * Written by determinSecondPosition as the horizontal gap between two book icons, measured
     * after one icon width is subtracted.
     */
    public static int distance;

    /**
     * Read by getTextureSize: while true, sizes pass through unchanged; when false they are
     * rounded up to a power of two.
     */
    public static boolean mIsNonPowerOfTwo = true;

    /**
     * Each of these detection enums is a tri-state cache: NONE means the system has not been
     * probed yet, and the first probe replaces it with a definite value for the rest of the
     * process.
     */
    public enum EMiuiSystemProperty {
        NONE, MIUI, OTHER
    }

    /**
     * Cache behind isMIUI(); starts at NONE so the first call runs the property probe.
     */
    public static EMiuiSystemProperty mEMiuiSystemProperty = EMiuiSystemProperty.NONE;

    public enum EFlyMeSystemProperty {
        NONE, FLYME, OTHER  
    }
    
    public enum EMUISystemProperty {
        NONE, EMUI, OTHER
    }

    /**
     * Caches behind isFlyme() and isEMUI(); each starts at NONE and is set once by its first
     * probe.
     */
    static public EFlyMeSystemProperty mEFlymeSystemProperty = EFlyMeSystemProperty.NONE;
    static public EMUISystemProperty mEMUISystemProperty = EMUISystemProperty.NONE;
    /**
     * Default display, fetched the first time isLandscape(Context) runs on a non-tablet and reused
     * afterwards, so later calls skip the WindowManager lookup.
     */
    private static Display cachedDisplay;
    /**
     * Keeps the two protect-eyes dialog methods from stacking dialogs: set true when one is shown,
     * cleared through setProtectEyesDialogShown(false) once the user answers it.
     */
    private static boolean protectEyesDialogShown;

    // TextView填充后字数超出指定的最大值设置
    public static void limitInputLength(TextView view, int maxLength) {
        // A single anonymous filter holds its own toastEnabled flag, so each view that goes
        // through this method gets an independent toast rate limit.
        InputFilter filter = new InputFilter() {
            private boolean toastEnabled = true;

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                        Spanned dest, int dstart, int dend) {
                // Room left after the edit = maxLength minus the text that stays, where dend -
                // dstart characters of dest are being replaced. Example: maxLength 10, dest length
                // 8, replacing 2 characters gives keep = 10 - 6 = 4, so a 6-character paste is cut
                // to 4.
                int keep = maxLength - (dest.length() - (dend - dstart));
                // No room at all: the whole insertion is rejected. The toast is shown at most once
                // per second because toastEnabled is re-armed by a delayed runnable; if K12Rely
                // has no handler, nothing re-arms it and later rejections from this filter stay
                // silent.
                if (keep <= 0) {
                    if (toastEnabled) {
                        APP.showToast(String.format(
                                APP.getString(R.string.edit_text_max_input_length),
                                maxLength));
                        toastEnabled = false;
                        if (K12Rely.getHandler() != null) {
                            K12Rely.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toastEnabled = true;
                                }
                            }, 1000);
                        }
                    }
                    return "";
                } else if (keep >= end - start) {
                    return null; // keep original
                } else {
                    // keep becomes an absolute index into source. If the cut would leave a high
                    // surrogate as its last character, it moves back one so half of a surrogate
                    // pair is never inserted. Example: start 0, keep 3, source "ab" followed by an
                    // emoji (a, b, high, low): charAt(2) is the high surrogate, so keep drops to 2
                    // and "ab" is inserted.
                    keep += start;
                    if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                        --keep;
                        // Backing off emptied the slice, so the insertion is rejected; this toast
                        // does not pass through the once-per-second gate.
                        if (keep == start) {
                            APP.showToast(String.format(
                                    APP.getString(R.string.edit_text_max_input_length),
                                    maxLength));
                            return "";
                        }
                    }
                    return source.subSequence(start, keep);
                }
            }
        };
        // setFilters replaces every filter the view had before, including any length filter set
        // from XML.
        view.setFilters(new InputFilter[]{filter});
    }

    /**
     * 开启硬件加速
     *
     * @param v
     */
    public static final void OpenHardwareAccelerated(View v) {

        // setLayerType and the LAYER_TYPE_HARDWARE constant are both found by reflection; if
        // either lookup or the call throws, the exception is logged and the view keeps its current
        // layer type.
        try {
            Method createMethod = View.class.getMethod("setLayerType",
                    int.class, Paint.class);
            // getInt(null) works because LAYER_TYPE_HARDWARE is a static field, so no receiver
            // object is needed.
            Field filedD = View.class.getField("LAYER_TYPE_HARDWARE");// 参数2
            if (createMethod != null)
                createMethod.invoke(v, filedD.getInt(null), null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 关闭硬件加速
     *
     * @param v
     */
    public static final void closeHardwareAccelerated(View v) {
        // Same reflective path as OpenHardwareAccelerated, but the layer type comes from
        // LAYER_TYPE_SOFTWARE; failures are only logged.
        try {
            Method createMethod = View.class.getMethod("setLayerType",
                    int.class, Paint.class);
            Field filedD = View.class.getField("LAYER_TYPE_SOFTWARE");// 参数2
            if (createMethod != null)
                createMethod.invoke(v, filedD.getInt(null), null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * The four bytes are read as little-endian, b[0] lowest. Example: bytes 01 02 00 00 give
     * 0x0201 = 513. Masking each byte with 0xFF stops negative bytes from sign-extending into the
     * higher bits.
     */
    public static final int readInt(RandomAccessFile f) throws IOException {
        byte[] b = new byte[4];
        f.read(b, 0, 4);
        // The count returned by read is not checked, so after a short read the missing high bytes
        // stay 0 and the value comes out smaller.
        return (b[0] & 0x00FF) | (b[1] & 0x00FF) << 8 | (b[2] & 0x00FF) << 16
                | (b[3] & 0x00FF) << 24;
    }

    /**
     * Same little-endian decoding as the RandomAccessFile overload, reading from the stream's
     * current position.
     */
    public static final int readInt(InputStream in) throws IOException {
        byte[] b = new byte[4];
        in.read(b, 0, 4);
        return (b[0] & 0x00FF) | (b[1] & 0x00FF) << 8 | (b[2] & 0x00FF) << 16
                | (b[3] & 0x00FF) << 24;
    }

    /**
     * Two little-endian bytes; the cast to short keeps the sign, so bytes FF FF give -1 and 00 80
     * gives -32768.
     */
    public static final short readShort(RandomAccessFile f) throws IOException {
        byte[] b = new byte[2];
        f.read(b, 0, 2);
        return (short) ((b[0] & 0x00FF) | (b[1] & 0x00FF) << 8);
    }

    /**
     * 通过 contentResolver 查询Uri对应的本地路径
     *
     * @param uri 待解析的Uri
     * @return 解析成功，返回 路径，否则返回为空
     */
    public static String parseUriFile(Context context, Uri uri) {
        // Only the MediaStore DATA column is queried. Exactly one row is accepted; zero rows,
        // several rows or a missing or null column are turned into FileNotFoundException, which
        // the catch below turns into a null result, and the cursor is closed in every case.
        Cursor c = null;
        String path = null;
        try {
            c = context.getContentResolver().query(
                    uri,
                    new String[]{ MediaStore.MediaColumns.DATA }, null, null,
                    null);
            // A null cursor counts as zero rows, so it takes the "No entry" branch instead of
            // failing on getCount().
            final int numRows = (null != c) ? c.getCount() : 0;
            if (numRows != 1) {
                if (0 == numRows) {
                    throw new FileNotFoundException("No entry for " + uri);
                } else {
                    throw new FileNotFoundException("Multiple items at " + uri);
                }
            } else {
                // 查询到返回
                c.moveToFirst();
                int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                path = (index >= 0) ? c.getString(index) : null;
                if (null == path) {
                    throw new FileNotFoundException("Column _data not found.");
                }
            }

        } catch (Exception exception) {
            LOG.e(exception);
            path = null;
        } finally {
            close(c);

        }
        return path;
    }

    /**
     * 根据Uri解析出内部路径
     * @param uri
     * @return
     */
    public static String parseInternalPath(Uri uri){
        // A null Uri or one with an empty path gives null. Paths containing "NoteBook" map to the
        // notebook directory plus the Uri's last segment; every other path is resolved by
        // parseUriByFileProviderRoot.
        if(uri != null){
            String scheme = uri.getPath();
            if(!TextUtils.isEmpty(scheme)){
                if (scheme.contains("NoteBook")) {
                    return PATH.getNoteBook() + uri.getLastPathSegment();
                }
                return Util.parseUriByFileProviderRoot(uri);
            }
        }
        return null;
    }

    /**
     * Drops the first segment of the encoded path (the provider's path tag), decodes the rest and
     * resolves it under the filesystem root. Example: encoded path "/root/sdcard/a%20b.txt" gives
     * splitIndex 5, subPath "sdcard/a b.txt" and result "/sdcard/a b.txt". Any exception,
     * including the ones thrown on purpose below, prints a stack trace and returns null.
     */
    public static String parseUriByFileProviderRoot(Uri uri) {
        try {
            final String path = uri.getEncodedPath();
            // With no second slash indexOf gives -1, so the substring starts at 0 and the whole
            // path after the leading slash's removal is kept.
            final int splitIndex = path.indexOf('/', 1);
            final String subPath = Uri.decode(path.substring(splitIndex + 1));

            java.io.File base =new File(File.separator);
            java.io.File file = new java.io.File(base, subPath);

            try {
                // Canonicalising resolves ".." segments and symbolic links before the prefix check
                // below compares paths.
                file = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }

            if (!file.getPath().startsWith(base.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }

            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 解析Uri对应的文件，必要时拷贝到指定目录
     */
    public static String parseAndCopyUriFile(Context context, Uri uri, String barseDir) {
        // The result is a readable local path or null. The provider's DATA path is used when that
        // file exists; otherwise the stream is copied into barseDir under the provider's display
        // name (or the Uri's last path segment), and an existing copy of that name is reused; if
        // anything throws, the Uri is mapped through the provider's FileProvider paths instead.
        Cursor c = null;
        try {
            File targetDir = new File(barseDir);
            String canonicalTargetDir;
            try {
                // The canonical directory is taken first because it is the prefix every target
                // path must start with further down.
                canonicalTargetDir = targetDir.getCanonicalPath();
            } catch (IOException e) {
                LOG.e("Failed to get canonical path for target directory: " + barseDir);
                LOG.e(e);
                return null;
            }

            if (!targetDir.exists() || !targetDir.isDirectory()) {
                LOG.e("Target directory does not exist or is not a directory: " + barseDir);
                return null;
            }

            String fileName = null;
            try {
                // Read permission is granted to this app's own package before the query; it is
                // revoked again once a local path has been found or the file copied.
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                c = context.getContentResolver().query(uri, null, null, null, null);

                // The one-row rule matches parseUriFile, but these exceptions are caught just
                // below, so a failed query only leaves fileName null and the code moves on to the
                // last-segment name.
                final int numRows = (null != c) ? c.getCount() : 0;
                if (numRows != 1) {
                    if (0 == numRows) {
                        throw new FileNotFoundException("No entry for " + uri);
                    } else {
                        throw new FileNotFoundException("Multiple items at " + uri);
                    }
                }
                c.moveToFirst();
                int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                String localuri = (index >= 0) ? c.getString(index) : null;
                // An existing file at the provider's DATA path is returned as it is and nothing is
                // copied.
                if (FILE.isExist(localuri)) {
                    context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    return localuri;
                }
                // DISPLAY_NAME is the name the provider reports for the content; it becomes the
                // name of the local copy.
                int index2 = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileName = (index2 >= 0) ? c.getString(index2) : null;
            } catch (Exception e) {
                LOG.e("grantUriPermission error!");
                LOG.e(e);
            }

            // Without a display name, the text after the last separator in the decoded last
            // segment is used. Example: a last segment "Books/a.epub" gives "a.epub"; a separator
            // at index 0 is kept because slashIndex must be greater than 0 to skip it.
            if (TextUtils.isEmpty(fileName)) {
                String lastSegment = uri.getLastPathSegment();
                if (lastSegment != null) {
                    int slashIndex = lastSegment.lastIndexOf(File.separator);
                    fileName = lastSegment.substring(slashIndex > 0 ? slashIndex + 1 : 0);
                }
            }
            if (!TextUtils.isEmpty(fileName)) {
                String safeFileName = sanitizeFileName(fileName);
                if (safeFileName == null) {
                    LOG.e("Invalid file name detected: " + fileName);
                    return null;
                }

                File targetFile = new File(targetDir, safeFileName);
                String canonicalTargetPath;
                try {
                    canonicalTargetPath = targetFile.getCanonicalPath();
                } catch (IOException e) {
                    LOG.e("Failed to get canonical path for target file");
                    LOG.e(e);
                    return null;
                }

                // The canonical target has to start with the canonical directory plus a separator.
                // The appended separator stops a sibling such as "/books2" from passing as a child
                // of "/books", and it also rejects the directory itself.
                if (!canonicalTargetPath.startsWith(canonicalTargetDir + File.separator)) {
                    LOG.e("Path traversal attempt detected! File: " + canonicalTargetPath + 
                          ", Expected dir: " + canonicalTargetDir);
                    return null;
                }

                // A file with the same name already in the directory is reused without comparing
                // contents; only a missing file is copied from the content stream.
                if (!FILE.isExist(canonicalTargetPath)) {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    FILE.copy(in, canonicalTargetPath);
                    context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                return canonicalTargetPath;
            }
        } catch (Exception exception) {
            LOG.e("parseAndCopyUriFile exception");
            LOG.e(exception);
            // Fallback path: the provider's path XML is read into a tag-to-root map, and the Uri
            // path is split into the tag (first segment) and a remainder resolved under that root.
            HashMap<String, String> set = Util.getRootFileMap(context, uri);
            String path = uri.getPath();
            if (set == null || path.indexOf("/", 1) < 0) {
                return null;
            }
            // Example: path "/my_files/docs/a.txt" gives tag "my_files" and remainder
            // "/docs/a.txt", so the file is the root mapped to "my_files" plus "/docs/a.txt". A
            // tag missing from the map gives a null root, which isInsideDir rejects.
            String tagName = path.substring(1, path.indexOf("/", 1));
            String rootPath = set.get(tagName);
            //将String转化为file
            File file = new File(rootPath, path.substring(path.indexOf("/", 1)));
            // The file must resolve to a point inside its provider root and be an existing regular
            // file before anything is copied.
            if (isInsideDir(file, rootPath) && file.exists() && file.isFile()) {
                String safeFileName = sanitizeFileName(file.getName());
                if (safeFileName == null) {
                    LOG.e("Invalid file name in exception path: " + file.getName());
                    return null;
                }
                // Here the output path is barseDir joined to the name by plain string
                // concatenation, so barseDir must already end with a separator; the main path
                // above joins them with new File(targetDir, name) instead.
                String out = barseDir + safeFileName;
                if (!FILE.isExist(out)) {
                    FILE.copy(file.getAbsolutePath(), out);
                }
                return out;
            }
        } finally {
            Util.close(c);
        }
        return null;
    }
    
    /**
     * 判断文件解析后的真实路径是否位于指定目录之内
     */
    private static boolean isInsideDir(File file, String dir) {
        // Null file or dir gives false. A trailing separator is added to the canonical dir before
        // the prefix test, so "/a/bc" is not counted as inside "/a/b", and a file equal to the
        // directory itself is not inside either.
        if (file == null || dir == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            // The root directory "/" already ends with the separator, so it is left as it is.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * 清理文件名，防止路径遍历攻击
     * 
     * @param fileName 原始文件名
     * @return 清理后的文件名，如果非法则返回null
     */
    private static String sanitizeFileName(String fileName) {
        // Null or empty names give null, and the returned name is otherwise a trimmed, shortened
        // form of the input.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        
        String cleaned = fileName.replaceAll("", "");
        // Every ".." pair is removed and then all leading dots. Example: "...name.txt" loses its
        // first two dots to the replacement, becoming ".name.txt", and the leading-dot loop then
        // gives "name.txt".
        cleaned = cleaned.replaceAll("\\.\\.", "");  // 移除 ..
        cleaned = cleaned.replaceAll("", "");
        cleaned = cleaned.trim();  // 去除首尾空格
        
        // 移除前导点号（防止隐藏文件）
        while (cleaned.startsWith(".")) {
            // A name made only of dots ends up empty here and is rejected by the check below.
            cleaned = cleaned.substring(1);
        }
        
        if (TextUtils.isEmpty(cleaned) || ".".equals(cleaned) || "..".equals(cleaned)) {
            return null;
        }
        
        // 限制文件名长度
        if (cleaned.length() > 255) {
            // Names longer than 255 characters keep their extension and the main part is cut to
            // 250 minus the extension's length. Example: a 300-character name ending in ".epub"
            // becomes 245 characters plus ".epub", 250 in all. Without a usable dot, the first 255
            // characters are kept.
            int lastDot = cleaned.lastIndexOf(".");
            if (lastDot > 0 && lastDot < cleaned.length() - 1) {
                String mainName = cleaned.substring(0, lastDot);
                String ext = cleaned.substring(lastDot);
                // 保留扩展名，截断主文件名
                cleaned = mainName.substring(0, Math.min(mainName.length(), 250 - ext.length())) + ext;
            } else {
                cleaned = cleaned.substring(0, 255);
            }
        }
        
        return cleaned;
    }

    @SuppressLint("SdCardPath")
    public static HashMap<String, String> getRootFileMap(Context context, Uri uri) {
        final String tagRoot = "root-path";
        final String tagFiles = "files-path";
        final String tagCache = "cache-path";
        final String tagExternal = "external-path";
        final String tagExternalCache = "external-cache-path";
        final String tagExternalFiles = "external-files-path";

        final String attrName = "name";
        final String attrPath = "path";
        // GET_META_DATA is needed so the returned ProviderInfo carries the meta-data that
        // loadXmlMetaData reads.
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(uri.getHost(), PackageManager.GET_META_DATA); // GET_META_DATA= 128
        if (info == null) {
            return null;
        }

        // loadXmlMetaData can return null when the provider has no such meta-data; getEventType on
        // null then throws, and the catch below returns null.
        XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(),
                "android.support.FILE_PROVIDER_PATHS"); // FileProvider.META_DATA_FILE_PROVIDER_PATHS, not public

        int event;
        HashMap<String, String> set = null;
        try {
            // A map is created only at START_DOCUMENT, so tags are always collected into a fresh
            // map for this call.
            event = in.getEventType();
        } catch (Throwable e1) {
            return set;
        }
        while (event != XmlResourceParser.END_DOCUMENT) {
            try {
                if (event == XmlResourceParser.START_DOCUMENT) {
                    set = new HashMap<>();
                } else if (event == XmlResourceParser.START_TAG) {
                    String tag = in.getName();
                    final String name = in.getAttributeValue(null, attrName);
                    final String path = in.getAttributeValue(null, attrPath);
                    if (tagRoot.equalsIgnoreCase(tag)) {
                        set.put(name, new File("/", path).getCanonicalPath());
                    } else if (tagFiles.equalsIgnoreCase(tag)) {
                        String oldPackageName = context.getPackageName();
                        String filesPath = context.getFilesDir().getAbsolutePath();
                        // App-private roots are built from this app's own directories with its
                        // package name replaced by the provider's. Example: files dir
                        // "/data/user/0/com.a/files" with a provider in package com.b gives
                        // "/data/user/0/com.b/files" plus the entry's path.
                        String newFilesPath = filesPath.replace(oldPackageName, info.applicationInfo.packageName);
                        set.put(name, new File(newFilesPath, path).getCanonicalPath());
                    } else if (tagCache.equalsIgnoreCase(tag)) {
                        String oldPackageName = context.getPackageName();
                        String cachePath = context.getCacheDir().getAbsolutePath();
                        String newCachePath = cachePath.replace(oldPackageName, info.applicationInfo.packageName);
                        set.put(name, new File(newCachePath, path).getCanonicalPath());
                    } else if (tagExternal.equalsIgnoreCase(tag)) {
                        // external-path entries resolve under SDCARD.getStorageDir() with no
                        // package replacement.
                        set.put(name, new File(SDCARD.getStorageDir(), path).getCanonicalPath());
                    } else if (tagExternalCache.equalsIgnoreCase(tag)) {
                        String oldPackageName = context.getPackageName();
                        // getExternalCacheDir and getExternalFilesDir return null when external
                        // storage is not available; the exception that follows is caught below and
                        // ends parsing early.
                        String externalCachePath = context.getExternalCacheDir().getAbsolutePath();
                        String newExternalCachePath = externalCachePath.replace(oldPackageName, info.applicationInfo.packageName);
                        set.put(name, new File(newExternalCachePath, path).getCanonicalPath());
                    } else if (tagExternalFiles.equalsIgnoreCase(tag)) {
                        String oldPackageName = context.getPackageName();
                        String externalFilesPath = context.getExternalFilesDir(null).getAbsolutePath();
                        String newExternalFilePath = externalFilesPath.replace(oldPackageName, info.applicationInfo.packageName);
                        set.put(name, new File(newExternalFilePath, path).getCanonicalPath());
                    }
                }
                // The parser is advanced inside the try, so any error, whether from reading the
                // XML or from building a path, leaves the loop and the partial map is returned.
                event = in.next();
            } catch (Throwable e) {
                break;
            }
        }
        return set;
    }

    /**
     * 设置Activity切换动画
     */
    public static void overridePendingTransition(Activity activity, int id_in,
                                                  int id_out) {
        // A null activity is ignored; otherwise the two animation resource ids go straight to the
        // framework, and 0 means no animation for that side.
        if (activity == null) {
            return;
        }

        activity.overridePendingTransition(id_in, id_out);
    }

    /**
     * Looks up Activity.overridePendingTransition(int, int) by reflection and returns null if the
     * lookup throws.
     */
    private static Method getInvokeMethod() {
        Method method = null;
        try {
            method = Activity.class.getMethod("overridePendingTransition",
                    int.class, int.class);
        } catch (Exception e) {
        }

        return method;
    }

    /**
     * Reflective handle for Display.getRealMetrics, looked up once and reused. If the lookup fails
     * it stays null, so each later call tries again and getBottomStatusHeight returns 0.
     */
    private static Method getRealMetricsMethod = null;
    /**
     * 获取底部虚拟按键高度
     * @return
     */
    @SuppressLint("ObsoleteSdkInt")
    public static int getBottomStatusHeight(Context context) {

        if (getRealMetricsMethod == null) {
            try {
                Class<?> forName = Class.forName("android.view.Display");
                getRealMetricsMethod = forName.getMethod("getRealMetrics", DisplayMetrics.class);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }

        try {
            if (getRealMetricsMethod != null) {

                // heightPixels from the resources is the height the app can use, which leaves out
                // system bars such as the navigation bar.
                int normalizedDisplayHeight = context.getResources().getDisplayMetrics().heightPixels;
                //屏幕高度
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getRealMetricsMethod.invoke(display, displayMetrics);
                //屏幕实际高度
                int realDisplayHeight = displayMetrics.heightPixels;
                // Real full-screen height minus usable height. Example: a real height of 2400 and
                // a usable height of 2280 give 120 pixels. Any reflection or service failure gives
                // 0.
                int bottomStatusHeight = realDisplayHeight - normalizedDisplayHeight;
                return bottomStatusHeight;
            }
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
        return 0;
    }

    /**
     * 从preference中快速获取int类型信息。如果信息不存在返回默认值。
     */
    public static final int getIntValue(SharedPreferences preferences,
                                        String name, int defaultValue) {
        // Handles a key stored as either an int or a String: getInt throws ClassCastException for
        // a String value, and the fallback parses it. Example: a stored "3" gives 3. A non-numeric
        // string throws NumberFormatException to the caller.
        int ret;
        try {
            ret = preferences.getInt(name, defaultValue);
        } catch (ClassCastException e) {
            ret = Integer.parseInt(preferences.getString(name,
                    String.valueOf(defaultValue)));
        }

        return ret;
    }

    /**
     * 读取内置序列化书籍
     */
    public static List<InternalBook> parseInternalBook(String urlPath) {
        // Reads a JSON array from the given asset path and builds one InternalBook per object.
        // Lines are joined without line breaks before parsing. On failure the result is null if
        // the error came before the list was created, or the books built so far if it came while
        // filling them.
        StringBuilder httpData = new StringBuilder();
        BufferedReader in;
        AssetManager mAssetManager = APP.getAppContext().getAssets();// 得到assets目录下存放的资源对象
        InputStream is;
        List<InternalBook> bookList = null;
        try {
            is = mAssetManager.open(urlPath);
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = in.readLine()) != null) {
                httpData.append(line);
            }

            // The array must be the top-level JSON value; a top-level object throws here and the
            // method returns null.
            JSONArray jsonArray = new JSONArray(httpData.toString());
            bookList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                InternalBook book = new InternalBook();
                org.json.JSONObject json = jsonArray.optJSONObject(i);
                // Several JSON keys differ from the field names: "resType" fills resourceType and
                // "bookResPath" fills assetPath. Missing keys give optString's empty string or
                // optInt's 0.
                book.bookName = json.optString("bookName");
                book.resourceType = json.optInt("resType");
                book.bookId = json.optString("bookId");
                book.bookExtra = json.optString("");
                book.assetPath = json.optString("bookResPath");
                book.fileName = json.optString("fileName");
                book.zBookFlag = json.optString("zBookFlag");
                book.coverAssetPath = json.optString("coverAssetPath");
                book.shelfHide = json.optInt("shelfHide");
                book.resourceId = json.optInt("resourceId");
                book.resourceName = json.optString("resourceName");
                bookList.add(book);
            }
        } catch (Throwable e11) {
            LOG.e(e11);
            httpData.delete(0, httpData.length());
        }
        return bookList;
    }

    /**
     * 根据Assets文件和本地拷贝到指定目录
     *
     * @param context
     * @param assetsDir
     * @param newDir
     * @param fileName
     */
    public static void copy(Context context, String assetsDir, String newDir, String fileName) {
        // Copies one asset to newDir + fileName, and only when that file does not exist yet, so an
        // existing file is never overwritten. The path is built by concatenation, so newDir must
        // end with a separator.
        String PathName = newDir + fileName;
        File dir = new File(newDir);
        // mkdir creates only the last directory level; if the parents are missing it fails and the
        // FileOutputStream below throws, which is logged.
        if (!dir.exists()) {
            dir.mkdir();
        }

        try {
            if (!(new File(PathName).exists())) {
                InputStream is = context.getResources().getAssets().open(assetsDir);
                FileOutputStream fos = new FileOutputStream(PathName);
                byte[] buffer = new byte[7168];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    /**
     * Walks from the object's runtime class up through its superclasses to the first class that
     * declares fieldName, makes that field accessible and reads it. Example: a private field
     * declared in the parent class is found on the second pass of the loop. Null comes back for a
     * null object, a missing field or a failed read, as well as for a field that holds null.
     */
    public static Object getField(Object tarGetObject, String fieldName) {
        Object value = null;

        if (tarGetObject == null) {
            return null;
        }

        Class<?> objClz = tarGetObject.getClass();
        Field field = null;
        // getDeclaredField sees only fields declared in that exact class, so the loop has to climb
        // the hierarchy itself.
        while (field == null && objClz != null) {
            try {
                field = objClz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }

            if (field == null) {
                objClz = objClz.getSuperclass();
            }
        }

        if (field != null) {
            try {
                value = field.get(tarGetObject);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
        return value;
    }

    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences sp, String key,
                                         int value) {

        // Every setSetting overload writes one key with commit(), which blocks until the value is
        // written to storage, and does nothing when sp is null.
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, value);
            editor.commit();
        }

    }

    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences sp, String key,
                                         boolean value) {

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences sp, String key,
                                         String value) {

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        }

    }

    public static final String getStrValue(SharedPreferences preferences,
                                            String name, String defaultValue) {
        // Mirror of getIntValue: a key stored as an int throws ClassCastException from getString
        // and is returned as its decimal text. Example: a stored int 5 gives "5". That fallback
        // parses defaultValue as its int default, so a non-numeric default throws
        // NumberFormatException.
        String ret = "";
        try {
            ret = preferences.getString(name, defaultValue);
        } catch (ClassCastException e) {
            ret = String.valueOf(preferences.getInt(name, Integer
                    .parseInt(defaultValue)));
        }
        return ret;
    }

    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences sp, String key,
                                         float value) {

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putFloat(key, value);
            editor.commit();
        }

    }

    /**
     * 保存设置项到xml文件
     */
    public static final void saveSetting(OutputStream out, String key, int value)
            throws IOException {
        // Each saveSetting overload writes one XML element per call, in the platform's default
        // charset; the caller supplies any enclosing root element. Keys are written as given,
        // without escaping.
        out.write(String.format("<int name=\"%s\" value=\"%d\" />\n", key, value)
                .getBytes());
    }

    /**
     * 保存设置项到xml文件
     */
    public static final void saveSetting(OutputStream out, String key,
                                          String value) throws IOException {
        // Null strings write nothing. htmlEncode escapes characters such as &, < and quotes, so
        // the value cannot end the element early.
        if (value == null) {
            return;
        }
        out.write(String.format("<string name=\"%s\">%s</string>\n", key, TextUtils.htmlEncode(value))
                .getBytes());
    }

    public static final void saveSetting(OutputStream out, String key,
                                          float value) throws IOException {
        // %f always writes six decimal places, for example 1.5 becomes 1.500000, using the default
        // locale's decimal separator.
        out.write(String.format("<float name=\"%s\" value=\"%f\" />\n", key,
                value).getBytes());
    }

    public static final void saveSetting(OutputStream out, String key,
                                          boolean value) throws IOException {
        // Booleans are written as the literal words true or false in the value attribute.
        out.write(String.format("<boolean name=\"%s\" value=\"%s\" />\n", key,
                value ? "true" : "false").getBytes());
    }

    /**
     * Any Throwable from close() is logged and swallowed, so a caller can use this in a finally
     * block without hiding the exception already in flight.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    public static final int inToPixel(Context context, float inValue) {
        // Inches times the vertical dpi, rounded half up. Example: 0.5 in at 320 dpi gives 160.5,
        // truncated to 160.
        return (int) (inValue * DeviceInfor.getDensityDpiY() + 0.5f);
    }

    /**
     * 单位转换,dpi dpi与密度绑定
     *
     * @deprecated
     */
    @Deprecated
    public final static int dipToPixel(Context context, float dip) {
        // These deprecated conversions add 1 after truncating instead of rounding. Example: 10 dp
        // at density 1.5 is 15.0 and comes out as 16, where dipToPixel2 gives 15.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics()) + 1);
    }

    /**
     * 单位转换,dpi dpi与密度绑定
     *
     * @deprecated
     */
    @Deprecated
    public final static int dipToPixel(Context context, int dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics()) + 1);
    }

    public final static int spToPixel(Context context, int sp) {
        // Same +1 rule as dipToPixel, but it goes through COMPLEX_UNIT_SP, so the user's font
        // scale is applied as well.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 1);
    }

    public final static int dipToPixel2(int dip) {
        return dipToPixel2(APP.getAppContext(), dip);
    }

    public final static int dipToPixel2(Context context, int dip) {
        // density stays 0 when resources or metrics are missing, which makes the result 0.
        float density = 0;
        if (context.getResources() != null && context.getResources().getDisplayMetrics() != null) {
            density = context.getResources().getDisplayMetrics().density;
        }
        // Rounds half up. Example: 10 dp at density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dip * density + 0.5f);
    }

    /**
     * 将dp转化为px
     */
    public final static int dipToPixel(Resources res, int dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, res.getDisplayMetrics()) + 1);
    }

    public final static int getStatusBarHeight() {
        // The framework dimen status_bar_height is looked up by name in the "android" package; a
        // resource id of 0 means it does not exist and the cached value stays 0.
        if (statusBarHeight <= 0) {
            int resId = APP.getResources()
                    .getIdentifier(
                            "status_bar_height",
                            "dimen", "android");
            if (resId > 0) {
                // 根据资源ID获取响应的尺寸值
                statusBarHeight = APP.getResources()
                        .getDimensionPixelSize(resId);
            }
        }
        return statusBarHeight;
    }

    public final static float dipToPixel3(Context context, float dp) {
        float rs = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        return rs;
    }

    public static final float pixelToIn(Context context, int pixelVal) {
        return pixelVal / DeviceInfor.getDensityDpiY();
    }
    
    /**
     * 切换护眼模式
     */
    public static final void changeProtectEyes(boolean isOpen) {
        // Same as changeProtectEyes(isOpen, true), so a toast is shown whenever the state actually
        // changes.
        changeProtectEyes(isOpen, true);
    }

    @Deprecated
    public static final void changeProtectEyesMIUI(boolean isOpen) {
        changeProtectEyesMIUI(isOpen, null, null);
    }

    /**
     * 护眼模式适配
     */
    @Deprecated
    public static final void changeProtectEyesMIUI(boolean isOpen, Runnable grantedCallback, Runnable deniedCallback) {
        // MIUI on KitKat or later and Flyme on Jelly Bean MR2 or later go through the
        // go-to-settings dialog; other devices on Marshmallow or later go through the
        // overlay-permission check; everything else toggles directly. The callbacks are passed on
        // only in the Marshmallow branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMIUI()) {
            String title = APP.getString(R.string.setting_miui_open_protect_eyes_title);
            String text = APP.getString(R.string.setting_miui_open_protect_eyes_text);
            changeProtectEyesWithDialog(isOpen, title, text);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isFlyme()) {
            String title = APP.getString(R.string.setting_flyme_open_protect_eyes_title);
            String text = APP.getString(R.string.setting_flyme_open_protect_eyes_text);
            changeProtectEyesWithDialog(isOpen, title, text);
        } else if (PermissionUtils.isAboveMarshmallow()) {
            updateProtectEyes(APP.getCurrActivity(), isOpen, true, grantedCallback, deniedCallback);
        } else {
            changeProtectEyes(isOpen);
        }
    }

    public static final boolean changeProtectEyesMIUILocal(boolean isOpen) {
        return changeProtectEyesMIUILocal(null, isOpen, null, null);
    }

    /**
     * 护眼模式适配
     */
    public static final boolean changeProtectEyesMIUILocal(PreferenceSwitch preferenceSwitch, boolean isOpen, Runnable grantedCallback, Runnable deniedCallback) {

        // Uses the same branches as changeProtectEyesMIUI, but reports the dialog branch's
        // verdict: false when protection had to be forced off for lack of permission. The other
        // branches always return true, whatever the outcome.
        boolean permissionGT6 = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMIUI()) {
            String title = APP.getString(R.string.setting_miui_open_protect_eyes_title);
            String text = APP.getString(R.string.setting_miui_open_protect_eyes_text);
            permissionGT6 = changeProtectEyesMiuiWithDialog(preferenceSwitch, isOpen, title, text);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isFlyme()) {
            String title = APP.getString(R.string.setting_flyme_open_protect_eyes_title);
            String text = APP.getString(R.string.setting_flyme_open_protect_eyes_text);
            permissionGT6 = changeProtectEyesMiuiWithDialog(preferenceSwitch, isOpen, title, text);
        } else if (PermissionUtils.isAboveMarshmallow()) {
            updateProtectEyes(APP.getCurrActivity(), isOpen, true, grantedCallback, deniedCallback);
        } else {
            changeProtectEyes(isOpen);
        }
        return permissionGT6;
    }

    /**
     * 检测护眼权限
     */
    private static void changeProtectEyesWithDialog(boolean isOpen, String title, String text) {
        // "is_onpen_protect_eyes" is set when the user picks the go-to-settings option. It is
        // treated as granted until, on a request to turn protection on, isAppOpAllowed reports
        // otherwise, and then it is cleared.
        boolean isAlreadyOpenProtectEye = SPHelperTemp.getInstance().getBoolean("is_onpen_protect_eyes", false);
        if (isAlreadyOpenProtectEye && isOpen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!isAppOpAllowed()) {
                    SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", false);
                    isAlreadyOpenProtectEye = false;
                }
            }
        }
        // Only a remembered permission lets the requested state through; without one, protection
        // is forced off.
        if (isAlreadyOpenProtectEye) {
            changeProtectEyes(isOpen);
        } else {
            // Protection is turned off without a toast, then at most one dialog is shown at a
            // time; while one is open, later calls return without showing another.
            changeProtectEyes(false, false);
            if (protectEyesDialogShown) {
                return;
            }
            protectEyesDialogShown = true;
            APP.showDialog(title, text, R.array.go_setting, new IDefaultFooterListener() {
                @Override
                public void onEvent(int menuID, Object object) {
                    setProtectEyesDialogShown(false);
                    // Menu id 1 only closes the dialog; any other id opens this app's system
                    // details page and records the flag, before the user has actually granted
                    // anything.
                    if (1 != menuID) {
                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.setData(Uri.fromParts("package", APP.getPackageName(), null));
                        APP.startActivity(localIntent);
                        SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", true);
                    }
                }
            }, true);
        }
    }

    /**
     * Same flow as changeProtectEyesWithDialog, but it also returns false when the permission was
     * missing, including when the dialog was already open and this call showed nothing.
     */
    private static boolean changeProtectEyesMiuiWithDialog(PreferenceSwitch preferenceSwitch, boolean isOpen, String title, String text) {
        boolean isAlreadyOpenProtectEye = SPHelperTemp.getInstance().getBoolean("is_onpen_protect_eyes", false);
        boolean isEligible = true;
        if (isAlreadyOpenProtectEye && isOpen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!isAppOpAllowed()) {
                    SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", false);
                    isAlreadyOpenProtectEye = false;
                }
            }
        }
        if (isAlreadyOpenProtectEye) {
            changeProtectEyes(isOpen);
        } else {
            //关闭护眼模式，不需要权限校验
            changeProtectEyes(false, false);
            isEligible = false;
            if (protectEyesDialogShown) {
                return false;
            }
            protectEyesDialogShown = true;
            APP.showDialog(title, text, R.array.go_setting, new IDefaultFooterListener() {
                @Override
                public void onEvent(int menuID, Object object) {
                    setProtectEyesDialogShown(false);
                    if (1 != menuID) {
                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.setData(Uri.fromParts("package", APP.getPackageName(), null));
                        APP.startActivity(localIntent);
                        SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", true);
                    }
                }
            }, true);
        }
        return isEligible;
    }


    /**
     * Returns the value just stored, so a caller can set and test the flag in one expression.
     */
    public static boolean setProtectEyesDialogShown(boolean shown) {
        protectEyesDialogShown = shown;
        return protectEyesDialogShown;
    }

    /**
     * 是否横屏
     */
    public static boolean isLandscape(Context context) {
        // A null context falls back to the application context. On devices that are not tablets, a
        // default display rotated 90 or 270 degrees counts as landscape unless the app is in
        // multi-window mode; all other cases fall through to the Configuration overload.
        if (null == context) {
            context = APP.getAppContext();
        }

        if (!isTabletDevice()) {
            // The display is fetched only once and kept in cachedDisplay for later calls.
            if (cachedDisplay == null) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                cachedDisplay = windowManager.getDefaultDisplay();
            }

            // 多窗口模式适配
            if (!PluginRely.isInMultiWindowMode() && cachedDisplay != null && ( cachedDisplay.getRotation() == Surface.ROTATION_90 || cachedDisplay.getRotation() == Surface.ROTATION_270 )) {
                return true;
            }
        }

        return isLandscape(context.getResources().getConfiguration());
    }

    public static boolean isLandscape(Configuration configuration) {
        // A null configuration gives false. Portrait and the three other values listed count as
        // not landscape; every other orientation value, including ORIENTATION_UNDEFINED, counts as
        // landscape.
        if (configuration != null) {
            boolean isLandscape;
            switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                case 7:
                case 12:
                case 9:
                    isLandscape = false;
                    break;
                default:
                    isLandscape = true;
            }

            // Multi-window mode always reports portrait here, whatever the orientation value was.
            if (PluginRely.isInMultiWindowMode()) {
                isLandscape = false;
            }
            
            return isLandscape;
        }
        
        return false;
    }

    /**
     * 是否是平板设备
     *
     * @return
     */
    public static boolean isTabletDevice() {
        // Large and xlarge screen layout sizes both count as tablets, because the masked size is
        // compared with >=.
        return (PluginRely.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String colorChangeAlpha(String colorStr, String alpha) {
        // Only the last six characters are kept and the alpha text is put in front. Example:
        // "#FF336699" with alpha "80" gives "80336699", with no "#" added. Empty or null input
        // gives null.
        if (!TextUtils.isEmpty(colorStr)) {
            if (colorStr.length() > 6) {
                colorStr = colorStr.substring(colorStr.length() - 6, colorStr.length());
            }
            
            return alpha + colorStr;
        }
        
        return null;
    }

    public static String convertAvatar(String url) {
        try {
            // Replaces everything from the last "/40" onward with "/100". Example: ".../avatar/40"
            // becomes ".../avatar/100". When "/40" is absent, lastIndexOf gives -1, substring
            // throws, and the URL is returned unchanged.
            if (!StringUtil.isBlank(url) && url.contains("")) {
                url = url.substring(0, url.lastIndexOf("/40")) + "/100";
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return url;
    }

    public static ColorStateList createColorStateList(int normal, int pressed,int clickEnable) {
        // A ColorStateList uses the first state set that matches: pressed and enabled gives
        // pressed, enabled alone gives normal, and the empty set matches everything else,
        // including disabled, giving clickEnable.
        int[] colors = new int[] { pressed, normal, clickEnable };
        int[][] states = new int[3][];
        states[0] = new int[] { android.R.attr.state_pressed,
                android.R.attr.state_enabled };
        states[1] = new int[] { android.R.attr.state_enabled };
        states[2] = new int[] {};
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    /**
     * 将32位Ip地址转化为InetAddress类型
     *
     * @param value 32位Ip地址
     */
    public static InetAddress intToInet(int value) {
        // Byte 0 comes from the lowest 8 bits, so the int is read as little-endian. Example:
        // 0x04030201 gives the address bytes 1, 2, 3, 4 in that order.
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = byteOfInt(value, i);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }

    }

    /**
     * 取32位整数中指定位置的字节
     *
     * @param value 32位整数
     * @param offset 字节序号
     */
    public static byte byteOfInt(int value, int offset) {
        // The arithmetic shift moves the wanted byte to the bottom and the cast keeps only those 8
        // bits, so sign extension of the shift does not matter.
        return (byte) (value >> (8 * offset));
    }

    /**
     * 用分隔符连接
     */
    public static <X> String join(Iterable<X> pColl, String separator) {
        // Elements go through String.valueOf and append, so null elements appear as "null". An
        // empty iterable gives "". Example: [1, 2, 3] with "," gives "1,2,3".
        Iterator<X> oIter;
        if (!(oIter = pColl.iterator()).hasNext())
            return "";
        StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
        while (oIter.hasNext()) {
            oBuilder.append(separator).append(oIter.next());
        }
        return oBuilder.toString();
    }

    public enum TimePassed {
        inMin, inTenMin, inHour, inDay, inWeek, inMonth, inYear, outYear,
    }

    public static String getTimeString(TimePassed pass, long millis) {
        String timeStr;
        switch (pass) {
            case inMin:
                timeStr = "";
                break;
            case inTenMin:
                timeStr = "";
                break;
            case inHour:
                timeStr = "";
                break;
            case inDay:
                timeStr = "";
                break;
            case inWeek:
                timeStr = "";
                break;
            // inMonth, inYear and outYear fall to the default branch and show an absolute date and
            // time.
            default:
                timeStr = getTimeFormatStr(millis, "yyyy-MM-dd HH:mm");
        }
        return timeStr;
    }

    public static TimePassed getTimePassed(long millis) {
        // Thresholds are tested from smallest to largest, so the first window that the elapsed
        // time fits into wins. A time in the future gives a negative difference and counts as
        // inMin.
        long passed = System.currentTimeMillis() - millis;
        if (passed < 1000 * 60) {
            return TimePassed.inMin;
        }
        if (passed < 1000 * 60 * 10) {
            return TimePassed.inTenMin;
        }
        if (passed < 1000 * 60 * 60) {
            return TimePassed.inHour;
        }
        if (passed < 1000 * 60 * 60 * 24) {
            return TimePassed.inDay;
        }
        if (passed < 1000 * 60 * 60 * 24 * 7) {
            return TimePassed.inWeek;
        }
        // There is no month test: anything from one week up to 365 days is inYear. This last bound
        // needs a long literal because 365 days in milliseconds, 31,536,000,000, is larger than
        // Integer.MAX_VALUE; the week bound, 604,800,000, still fits in an int.
        if (passed < 1000L * 60 * 60 * 24 * 365) {
            return TimePassed.inYear;
        }
        return TimePassed.outYear;
    }

    public static final String getTimeFormatStr(long millis, String format) {
        Date date = new Date(millis);
        return getTimeFormatStr(date, format);
    }

    public static final String getTimeFormatStr(Date date, String format) {
        // A new SimpleDateFormat is built on each call, in the default locale and time zone, so no
        // formatter instance is shared between callers.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /***************************************************************************************************************************************** 自定义控件相关工具
     *****************************************************************************************************************************************/
    public static String getResArrayValue(Context context, int arrayId,
                                                 int index) {
        // index is not checked, so an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        CharSequence[] array = context.getResources()
                .getTextArray(arrayId);
        if (array != null) {
            return array[index].toString();
        }
        return null;
    }

    public static int getResArrayIndex(Context context, int arrayId,
                                        String value) {
        // Compares case-insensitively and returns the first matching index, or -1 for a null value
        // or no match.
        CharSequence[] array = context.getResources()
                .getTextArray(arrayId);
        if (value != null && array != null) {
            int length = array.length;
            for (int i = 0; i < length; i++) {
                CharSequence c = array[i];
                if (value.equalsIgnoreCase(c.toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean instanceOfClass(Class<?> object, Class<?> parent) {
        // Only the superclass chain is walked, so interfaces never match. Example:
        // instanceOfClass(ArrayList.class, List.class) is false, while
        // instanceOfClass(ArrayList.class, Object.class) is true.
        Class<?> target = object;
        while (target != null) {
            if (target.equals(parent))
                return true;
            target = target.getSuperclass();
        }
        return false;
    }

    public static boolean floatEquals(float f1, float f2) {
        float v = f1 - f2;
        // Both ends of the tolerance are inclusive, so a difference of exactly 1e-6 still counts
        // as equal.
        return v >= -floatEpsilon && v <= floatEpsilon;
    }

    /**
     * 解压数据
     *
     * @param data   目标数据
     * @param length 数据长度
     * @return the inflated data, or null if the data is truncated or corrupt
     */
    public static byte[] unZip(byte[] data, int length) {

        // Inflates zlib data from the first length bytes of data in 256-byte chunks. The result is
        // the whole inflated output, or null for truncated input or a DataFormatException.
        byte[] output = new byte[256];
        Inflater decompresser = new Inflater();
        decompresser.setInput(data, 0, length);
        int size;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {

            // finished() turns true only when the end of the compressed stream has been read.
            while (!decompresser.finished()) {

                size = decompresser.inflate(output, 0, output.length);
                // A zero-byte inflate that needs more input or a dictionary can never make
                // progress; without this return the loop would spin forever on truncated data.
                if (size == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    // Truncated data: no more output can come.
                    return null;
                }
                bos.write(output, 0, size);
            }
            return bos.toByteArray();
        } catch (DataFormatException e) {
            LOG.e(e);
        } finally {
            // end() releases the Inflater's native memory on every path, including the early null
            // return.
            decompresser.end();
            try {
                bos.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String testWriteFile() {
        String path = null;
        try {
            // Writes the bytes of "test" into a download folder under the external cache directory
            // and returns "testWriteFile=" followed by whatever FILE.writeFileReturnError reports.
            // When the external cache directory is missing, the folder path is built from the
            // package name instead.
            path = APP.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator + "download/";
        } catch (Throwable e) {
            path = "" + APP.getAppContext().getPackageName() + "/cache/download/";
        }
        FILE.createDir(path);
        path += "testWriteFile";
        String writeBackText = "testWriteFile=" + FILE.writeFileReturnError("test".getBytes(), path);
        return writeBackText;
    }

    /***************************************************************************************************************************************** 文件读写相关工具方法
     *****************************************************************************************************************************************/
    public static boolean writeString(String path, String text) {
        // The path must have a parent directory: a bare file name gives a null parent, and the
        // exists() call throws before the try.
        File file = new File(path);
        File parentFile = file.getParentFile();
        // mkdirs creates every missing ancestor, unlike mkdir in copy().
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // The whole file is replaced with text in the default charset; true is returned only
            // after write and close both succeed.
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            out.write(text.getBytes());
            out.close();
            return true;
        } catch (Exception e) {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e1) {
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return false;
    }

    public static String readString(String path) {
        // Null comes back for an empty path, a missing file, a directory or an IOException; the
        // content is decoded as UTF-8.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                return readString(in);
            } catch (IOException e) {
                return null;
            } finally {
                close(in);
            }
        }
        return null;
    }

    public static String readString(InputStream in) throws IOException {
        char[] buffer = new char[2048];
        // The stream is decoded as UTF-8 and neither the reader nor the stream is closed here, so
        // the caller keeps ownership of in.
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        int length;
        StringBuilder builder = new StringBuilder();
        // read returns -1 only at end of stream, so the loop reads the whole stream.
        while ((length = reader.read(buffer)) >= 0) {
            builder.append(buffer, 0, length);
        }
        return builder.toString();
    }

    public static String readGzipData(String path) {
        // Reads the whole file, un-gzips it and decodes it as UTF-8. A missing or empty file gives
        // "".
        String data = "";
        File file = new File(path);
        BufferedInputStream in = null;
        ByteArrayOutputStream baos = null;
        try {
            if (file.exists()) {
                byte[] buffer = new byte[4096];
                in = new BufferedInputStream(new FileInputStream(file));
                baos = new ByteArrayOutputStream();
                int len;
                while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                    baos.write(buffer, 0, len);
                }
                // An empty file is not passed to Zip.unGZip and the result stays "".
                if (baos.size() > 0) {
                    byte[] b = Zip.unGZip(baos.toByteArray());
                    data = new String(b, "UTF-8");
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            // On any failure the file is deleted, so the next call finds no file and returns "".
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(in);
            FILE.close(baos);
        }
        return data;
    }

    public static void saveGzipData(String path, String data) {
        // Empty data writes nothing and leaves any existing file as it is.
        if (StringUtil.isEmpty(data)) {
            return;
        }
        File file = new File(path);
        BufferedOutputStream out = null;
        try {
            byte[] b = Zip.gZip(data.getBytes("UTF-8"));
            // The data is gzipped before the old file is deleted, so a compression failure leaves
            // the previous file in place.
            if (file.exists()) {
                file.delete();
            }
            // When createNewFile returns false nothing is written and no error is logged.
            if (file.createNewFile()) {
                out = new BufferedOutputStream(new FileOutputStream(file));
                out.write(b);
            }
        } catch (Exception e) {
            LOG.e(e);
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(out);
        }
    }

    public static String readJson(String path) {
        // Returns the file's bytes decoded as UTF-8, or null when the file is missing, empty or
        // any exception occurs.
        String data = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                baos.write(buffer, 0, len);
            }
            if (baos.size() > 0) {
                data = new String(baos.toByteArray(), "UTF-8");
            }
            in.close();
        } catch (Exception e) {
        }
        return data;
    }

    /************************************************************************
     * 图片处理方法
     ***************************************************************************/

    /**
     * 方法描述：将Bitmap转换为字节<br>
     *
     * @param bitmap
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        // JPEG at quality 100; JPEG has no alpha channel, so any transparency in the bitmap is
        // lost.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // Recycling happens only after compress, so the caller must not use the bitmap again when
        // needRecycle is true.
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * 获取卸载信息上报的命令参数
     */
    public static final String getUninstallCmd(boolean isBrowser, String param) {
        // Builds launch arguments in the -n / -a / -d option form: an optional explicit browser
        // component, the VIEW action, and as data the upload URL followed by the
        // XorCodec-transformed, URL-encoded param.
        String baseUrl = URL.URL_UNINSTALL_INFO_UPLOAD;
        StringBuffer sb = new StringBuffer();
        // The component option is added only when isBrowser is true; otherwise the system picks
        // the handler for the VIEW intent.
        sb = sb.append(isBrowser ? "" + "-n com.android.browser/com.android.browser.BrowserActivity " : "");
        // The data value is wrapped in backslash-escaped quotes, so the string can sit inside
        // another quoted command.
        sb = sb.append("-a android.intent.action.VIEW -d \\\"" + baseUrl + urlEncode(XorCodec.xorTransform(param, 0)) + "\\\"");
        return sb.toString();
    }

    /*************************************
     * 保存内容到剪切板.
     ************************************************/
    public static boolean copyText(CharSequence data) {
        // Uses the older text-only setText of android.content.ClipboardManager; any failure is
        // logged and gives false.
        try {
            ClipboardManager clipboardManager = (ClipboardManager) APP.getAppContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(data);
            return true;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }
    
    public static long getServerTime() {
        try {
            // The timestamp comes from the native core; a non-positive value or any thrown error
            // gives -1.
            long utc = core.getTimeStamp();
            if (utc > 0) {
                return utc;
            }
        } catch (Throwable e) {
            LOG.e(e);
        }

        return -1;
    }

    /**
     * Takes the server time from the "date" response header and keeps its offset to the phone's
     * clock, as the task sync does.
     */
    public static void setServerTimeFromHeader(Object headers) {
        if (!(headers instanceof Map)) {
            return;
        }
        // headers must be a Map with a non-empty String under the lowercase key "date"; anything
        // else is ignored.
        Object date = ((Map) headers).get("date");
        if (!(date instanceof String) || TextUtils.isEmpty((String) date)) {
            return;
        }
        try {
            // The deprecated Date(String) constructor parses the HTTP date text; a parse failure
            // throws and is only logged, leaving the stored offset as it was.
            long serverTime = new Date((String) date).getTime();
            // The stored value is server minus phone time. Example: a server clock 5 seconds ahead
            // of the phone gives 5000, kept both in NetDiagConstants.CACHED_TIMESTAMP and in the
            // "ServerDateLen" preference.
            NetDiagConstants.CACHED_TIMESTAMP = serverTime - System.currentTimeMillis();
            SPHelperTemp.getInstance().setLong("ServerDateLen", NetDiagConstants.CACHED_TIMESTAMP);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static long getServerTimeOrPhoneTime() {
        // Falls back to the phone's clock whenever getServerTime reports -1 or any other
        // non-positive value.
        long mServerTime = getServerTime();
        if (mServerTime <= 0) {
            mServerTime = System.currentTimeMillis();
        }

        return mServerTime;
    }

    public static long currentTimeSecond() {
        return (System.currentTimeMillis() / 1000);
    }

    public static boolean isEMUI() {
        // Probes once per process: the presence of ro.build.hw_emui_api_level in
        // /system/build.prop marks EMUI, and a file that cannot be read counts as not EMUI.
        if (mEMUISystemProperty == EMUISystemProperty.NONE) {
            Properties prop = new Properties();
            try {
                // Properties.load parses key=value lines, so build.prop can be read without
                // running a shell command.
                prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
                if (prop.getProperty("ro.build.hw_emui_api_level", null) != null) {
                    mEMUISystemProperty = EMUISystemProperty.EMUI;
                } else {
                    mEMUISystemProperty = EMUISystemProperty.OTHER;
                }
            } catch (Throwable e) {
                // Ignore
                mEMUISystemProperty = EMUISystemProperty.OTHER;
            }
        }

        return mEMUISystemProperty == EMUISystemProperty.EMUI;
    }
    public static boolean isMIUI() {
        // Probes once through getSystemProperty: a non-empty answer marks MIUI, an empty or null
        // one marks OTHER, and later calls read the cached enum instead of starting a process.
        if (mEMiuiSystemProperty == EMiuiSystemProperty.NONE) {
            String property = getSystemProperty("");
            if (!TextUtils.isEmpty(property)) {
                mEMiuiSystemProperty = EMiuiSystemProperty.MIUI;
            } else {
                mEMiuiSystemProperty = EMiuiSystemProperty.OTHER;
            }
            return !TextUtils.isEmpty(property);
        }
        return mEMiuiSystemProperty == EMiuiSystemProperty.MIUI;
    }

    public static boolean isFlyme() {
        // A non-empty ro.flyme.published property marks Flyme; the answer is cached in
        // mEFlymeSystemProperty.
        if (mEFlymeSystemProperty == EFlyMeSystemProperty.NONE) {
            String property = getSystemProperty("ro.flyme.published");
            if (!TextUtils.isEmpty(property)) {
                mEFlymeSystemProperty = EFlyMeSystemProperty.FLYME;
            } else {
                mEFlymeSystemProperty = EFlyMeSystemProperty.OTHER;
            }
            return !TextUtils.isEmpty(property);
        }
        return mEFlymeSystemProperty == EFlyMeSystemProperty.FLYME;
    }
    
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs the getprop command and returns the first line of its output. Any failure to
            // start the process or read its output gives null, which callers treat the same as an
            // empty answer.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 4096);
            line = input.readLine();
            input.close();
        } catch (Throwable ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }
    
    public static boolean inQuickClick() {
        return inQuickClick(500);
    }

    private static long lastClickTime = -1;

    /**
     * 判断是否连续快速点击
     */
    public static boolean inQuickClick(long value) {
        // True when this call comes within value milliseconds of the previous call. The first call
        // compares against -1 and is never quick, and a clock that moved backwards makes the
        // difference negative and also gives false.
        boolean flag = System.currentTimeMillis() - lastClickTime >= 0
                && System.currentTimeMillis() - lastClickTime < value;
        // Every call moves the timestamp, so taps repeated every 300 ms with a 500 ms window keep
        // returning true. Example: calls at 0, 300 and 1000 ms return false, true and false.
        lastClickTime = System.currentTimeMillis();
        return flag;
    }

    public static void resetLastClickTime() {
        // Setting the timestamp to now makes the next inQuickClick call within the window report a
        // quick click.
        lastClickTime = System.currentTimeMillis();
    }

    public static boolean isNull(Collection<?> collection) {
        return (collection == null || collection.size() == 0);
    }

    public static boolean isNull(Map map) {
        return (map == null || map.size() == 0);
    }

    /**
     * Both arrays are shared and returned directly: every caller receives the same array object,
     * and later calls overwrite its contents.
     */
    public static int[] position1 = { 0, 0 };
    public static int[] position2 = { 0, 0 };

    /**
     * 计算书籍图标在窗口中的起始位置
     */
    public final static int[] determinFirstPosition(BookImageView imageView) {
        // A null view returns the previous contents of position1 unchanged.
        if (imageView == null) {
            return position1;
        }
        imageView.getLocationInWindow(position1);
        // The window location is moved to the cover image inside the view by adding its top and
        // left padding and subtracting the menu header height.
        position1[1] += BookImageView.imagePaddingTop + BookImageView.TOP_PADDING - IMenu.MENU_HEAD_HEI;
        position1[0] += BookImageView.LEFT_PADDING;
        return position1;
    }

    /**
     * 获取目标位置
     *
     * @param iCon
     * @return
     */
    public final static int[] determinSecondPosition(BookImageView iCon) {
        if (iCon == null) {
            return position2;
        }
        // The target is computed once: while position2[0] is non-zero, the cached value is
        // returned. The distance line below reads position1, so determinFirstPosition must have
        // run first.
        if (position2[0] != 0) {
            return position2;
        }

        // distance = second icon x minus first icon x minus one view width, the space between the
        // two icons.
        iCon.getLocationInWindow(position2);
        position2[0] += BookImageView.LEFT_PADDING;
        //计算ICON 横向间距+ICON宽度的间距距离
        distance = position2[0] - position1[0] - BookImageView.VIEW_WIDTH;
        return position2;
    }
    
    /**
     * 判断字符是否在'A'到'z'之间
     */
    public static final boolean inWords(char ch) {
        // The range 'A' to 'z' also includes the six punctuation characters that sit between 'Z'
        // and 'a'.
        return (ch >= 'A' && ch <= 'z');
    }

    public static final int[] determinPositionInWindow(View view) {
        // Returns a new array each call, with y made relative to the area below the menu header.
        int[] position = new int[2];
        view.getLocationInWindow(position);
        position[1] -= IMenu.MENU_HEAD_HEI;
        return position;
    }

    /**
     * 判断是否为手机号
     */
    public static final boolean isPhoneNumber(String pNumber) {
        return Pattern.matches("", pNumber);
    }

    public static String colorToString(int color) {
        // Alpha is dropped and each channel becomes two lowercase hex digits. Example: 0xFF0A0B0C
        // gives "0a0b0c".
        String R, G, B;
        StringBuilder sb = new StringBuilder();
        R = Integer.toHexString(Color.red(color));
        G = Integer.toHexString(Color.green(color));
        B = Integer.toHexString(Color.blue(color));
        R = R.length() < 2 ? ('0' + R) : R;
        G = G.length() < 2 ? ('0' + G) : G;
        B = B.length() < 2 ? ('0' + B) : B;
        sb.append(R);
        sb.append(G);
        sb.append(B);
        return sb.toString();
    }

    /**
     * 从指定位置起，计算到两个连续0字节之前的字节数
     */
    public static final int unicodeFromByte(byte[] bs, int index) {
        // Counts bytes from index in steps of two up to, but not including, an aligned 00 00 pair,
        // as in UTF-16 text with a zero terminator. Example: bytes 41 00 42 00 00 00 from index
        // give 4. A null array gives 0.
        if (null == bs) {
            return 0;
        }
        int count = 0;
        int len = bs.length;
        // The second byte of a pair is read without its own bounds check, so the region after
        // index must hold an even number of bytes whenever the odd trailing byte could be 0.
        while (( count + index ) < len) {
            if (bs[count + index] == 0 && bs[count + 1 + index] == 0) {
                break;
            }
            count = count + 2;
        }
        return count;
    }

    /**
     * 将rgb值转成hsl值 原理：最大值 + 最小值 = 2 * L，最大值 - 最小值 = 2 * S 最大值用max表示，最小值用min表示
     *
     *
     */
    public static final void rgb2hsl(int argb, float hsl[]) {
        // hsl needs at least three slots and receives hue, saturation and lightness, each in [0,
        // 1]. Example: pure red gives lightness 0.5, saturation 1, and hue db - dg = 0.6667 -
        // 0.6667 = 0.
        float R = Color.red(argb) / 255.0f;
        float G = Color.green(argb) / 255.0f;
        float B = Color.blue(argb) / 255.0f;
        float max = Math.max(Math.max(R, G), B);
        float min = Math.min(Math.min(R, G), B);
        float dt = max - min;
        float sum = max + min;
        // 亮度
        hsl[2] = (max + min) / 2.0f;
        // A grey (max equal to min) has no hue or saturation, so both are set to 0 and the hue
        // formulas, which divide by dt, are skipped.
        if (dt == 0) {
            hsl[0] = 0;
            hsl[1] = 0;
        } else {
            //计算饱和度
            if (hsl[2] < 0.5) {
                // Saturation divides by max + min for dark colors and by 2 - max - min for light
                // ones, which keeps it in [0, 1] on both sides of lightness 0.5.
                hsl[1] = dt / sum;
            } else {
                hsl[1] = dt / (2.0f - max - min);
            }
            // 计算色调
            float dr = (((max - R) / 6.0f) + (dt / 2.0f)) / dt;
            // Each dX is the channel's distance from max, scaled into sixths of the hue circle;
            // the hue is taken from the two channels that are not the maximum.
            float dg = (((max - G) / 6.0f) + (dt / 2.0f)) / dt;
            float db = (((max - B) / 6.0f) + (dt / 2.0f)) / dt;
            if (R == max) {
                hsl[0] = db - dg;
            } else if (G == max) {
                hsl[0] = (1.0f / 3.0f) + dr - db;
            } else if (B == max) {
                hsl[0] = (2.0f / 3.0f) + dg - dr;
            }
            // The hue is wrapped back into [0, 1] after the offsets for green and blue are added.
            if (hsl[0] < 0) {
                hsl[0] += 1.0;
            }
            if (hsl[0] > 1) {
                hsl[0] -= 1.0;
            }
        }
    }

    /**
     * 将hsl值转成rgb值
     *
     * @param h hue取值[0,1]
     * @param s saturation取值[0,1]
     * @param l luminance取值[0,1]
     */
    public static final int hsl2rgb(double h, double s, double l) {
        // Inverse of rgb2hsl with all inputs in [0, 1]. Channels are truncated, not rounded, so a
        // grey at l = 0.5 gives 127.
        if (s == 0)// 颜色处于中心轴线，饱和度为0，RGB都相等
        {
            return Color.rgb((int) (l * 255.0), (int) (l * 255.0), (int) (l * 255.0));
        }
        double q;
        // q and p are the upper and lower bounds of the channel values. Example: h 0, s 1, l 0.5
        // give q 1 and p 0, and the three channels come out as 255, 0 and 0, pure red.
        if (l < 0.5) {
            q = l * (1 + s);
        } else {
            q = (l + s - l * s);
        }
        double p = 2 * l - q;
        // The red and blue hues sit one third of the circle on either side of green; hueToChannel
        // wraps those offsets back into [0, 1].
        int r = (int) (255 * hueToChannel(p, q, h + (1.0 / 3.0)));
        int g = (int) (255 * hueToChannel(p, q, h));
        int b = (int) (255 * hueToChannel(p, q, h - (1.0 / 3.0)));
        return Color.rgb(r, g, b);
    }

    private static double hueToChannel(double p, double q, double t) {
        // t is wrapped at most once on each side, which is enough for the ±1/3 offsets used by
        // hsl2rgb.
        if (t < 0) {
            t++;
        }
        if (t > 1.0) {
            t--;
        }
        // 颜色通道通过色相确定
        if (6.0 * t < 1.0) {
            // Piecewise channel curve: it rises from p to q over the first sixth, holds at q up to
            // one half, falls back to p by two thirds, and stays at p after that.
            return (p + (q - p) * 6.0 * t);
        }
        if (2.0 * t < 1.0) {
            return q;
        }

        if (3.0 * t < 2.0) {
            return (p + ( q - p ) * ( 2.0 / 3.0 - t ) * 6.0);
        }
        return p;
    }

    public static int calculateA2B(Point p, Point q) {
        // Euclidean distance, truncated to int. Example: (0, 0) and (3, 4) give 5.
        return (int) (Math.sqrt(( p.x - q.x ) * ( p.x - q.x ) + ( p.y - q.y ) * ( p.y - q.y )));
    }

    public static float calculateGradient(Point p, Point q) {
        // Returns dx divided by dy, not dy over dx. This is float division, so equal y values give
        // Infinity, or NaN when the points coincide.
        return (float) ( p.x - q.x ) / ( p.y - q.y );
    }

    public static Spanned searchKeyWords2Html(String source, String keyWord) {
        // Literal occurrences of the keyword are replaced by its HTML-escaped form inside a green
        // font tag. The rest of source is not escaped, so fromHtml interprets any markup it
        // contains.
        if (!keyWord.equals(""))
            source = source.replace(keyWord, "<font color=#2BC17C>" + TextUtils.htmlEncode(keyWord) + "</font>");
        return Html.fromHtml(source);
    }

    public static void setActionBarBackGround(Context context, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                TypedValue typedValue = new TypedValue();
                if (context != null && context.getTheme() != null) {
                    // The theme's actionBarItemBackground attribute is resolved to its drawable
                    // resource id before it is set as the view's background; the work is done only
                    // from Lollipop on.
                    context.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, typedValue, true);
                    view.setBackgroundResource(typedValue.resourceId);
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    public static void startOrCloseDisableAct(boolean needStart) {
        try {
            // The reminder activity is started only while the app is in the foreground and not
            // already showing it; the "startShelef" extra is added when the bookshelf activity is
            // not active. needStart false finishes the reminder if it is the current activity.
            if (needStart) {
                if (APP.sIsFontground) {
                    if (!(APP.getCurrActivity() instanceof Activity_DisableReMinder)) {
                        Intent intent = new Intent();
                        intent.setClass(APP.getAppContext(), Activity_DisableReMinder.class);
                        if (!ActivityBookShelf.isActive) {
                            intent.putExtra("startShelef", true);
                        }
                        APP.getCurrActivity().startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                    }
                }
            } else {
                if (APP.getCurrActivity() instanceof Activity_DisableReMinder) {
                    APP.getCurrActivity().finish();
                }
            }
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }

    }

    // 是否是vivo手机
    public static boolean isVivoPhone() {
        String brand = DeviceInfor.mBrand;
        // A missing brand gives false; otherwise the brand is compared case-insensitively.
        return (!TextUtils.isEmpty(brand)) ? brand.equalsIgnoreCase("vivo") : false;
    }

    public static boolean strEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void showSoftInput(View view) {//触发软键盘弹出，在requestFocus之后调用
        if (view == null) {
            return;
        }

        // The view is made focusable and given focus before the keyboard is requested. If the
        // first request is refused, one retry is posted 200 ms later and its result is not
        // checked.
        InputMethodManager m = (InputMethodManager) PluginRely.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        try{
           boolean succeed = m.showSoftInput(view, 0);
           if (!succeed) {
               final InputMethodManager imm = m;
               // 延迟再次尝试弹出软键盘
                view.postDelayed(new Runnable() {
                    public void run() {
                        imm.showSoftInput(view, 0);
                    }
                }, 200);
           }
        }catch(RuntimeException ex){
        }

    }

    /**
     * 弹出软键盘，失败时可延迟重试
     */
    public static void showInputMethodManagerKeyStore(final View view,
                                                       boolean mDelayedShowKeyBoard) {
        // Unlike showSoftInput this does not request focus, and it retries only when
        // mDelayedShowKeyBoard is true. A missing service or a null view does nothing.
        final InputMethodManager imm = (InputMethodManager) APP
                .getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || view == null)
            return;

        try {
            boolean result = imm
                    .showSoftInput(view, 0);
            // The retry runs once, 200 ms later; runtime exceptions from either attempt are
            // swallowed.
            if (mDelayedShowKeyBoard && !result) {
                view.postDelayed(new Runnable() {
                    public void run() {
                        imm.showSoftInput(view, 0);
                    }
                }, 200);
            }
        } catch (RuntimeException e) {
        }

    }

    /**
     * Context对应的Activity是否可用
     */
    public static boolean isActivityAvaliable(Context context) {
        if (context == null) {
            return false;
        }

        Activity activity = null;
        // ContextWrapper chains are unwrapped through getBaseContext until an Activity appears; a
        // context with no Activity anywhere in the chain gives false.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                    break;
                }
                context = ( (ContextWrapper) context ).getBaseContext();
            }
        }
        if (activity == null) {
            return false;
        }

        // A finishing or destroyed activity is unavailable even when its decor view is still
        // attached.
        if (activity.isFinishing()) {
            return false;
        }

        if (activity.isDestroyed()) {
            return false;
        }

        // The activity counts as available only while its decor view is attached to a window.
        try {
            Window window = activity.getWindow();
            if (window != null) {
                View view = window.getDecorView();
                if (view != null && view.isAttachedToWindow()) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }

        return false;
    }

    public static void setPopupWindowLayoutType(Object popupWindow, int layoutType) {
        // Only on API 21 exactly and only off MIUI: the hidden PopupWindow.setWindowLayoutType is
        // called through reflection, and failures are logged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && isMIUI() == false) {
            try {
                Method setWindowLayoutTypeMethod = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
                setWindowLayoutTypeMethod.setAccessible(true);
                setWindowLayoutTypeMethod.invoke(popupWindow, layoutType);
            } catch (Throwable e) {
                LOG.E("setPopupWindowLayoutType", "setPopupWindowLayoutType", e);
            }
        }
    }

    public static void setActivityPanelTransition(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.options_panel_enter, R.anim.options_panel_out);
    }

    public static void setStartActivitTransition(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
    }

    public static void setFinishActivitTransition(Activity activity) {
        Util.overridePendingTransition(activity, 0, R.anim.push_right_out);
    }

    public static Uri getFileUrl(Context context, File file) {
        Uri uri = null;
        // From Android N on, a content Uri is built with FileProvider under this app's authority.
        // The file must lie under one of that provider's configured paths, or getUriForFile throws
        // IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.torbedor.read.edu.provider", file);
        } else {
            uri = Uri.fromFile(file);

        }
        return uri;

    }

    /**
     * 打开播放页
     */
    public static void startPlayActivity(Activity activity, Bundle bundle) {
        PageRouter.openUrl(activity, "page://main/ClubPlayerActivity", bundle);
    }

    public static final void updateProtectEyes(Context context, boolean isOpen, boolean isShowToast, Runnable grantedCallback, Runnable deniedCallback) {
        // Only turning protection on needs the overlay permission; when the check fails the method
        // returns, and PermissionUtils is left with the callbacks. Turning it off always proceeds.
        if (isOpen && !PermissionUtils.checkOverlayPermission(context, grantedCallback, deniedCallback)) {
            return;
        }
        changeProtectEyes(isOpen, isShowToast);
    }
    
    private static boolean isAppOpAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Context context = APP.getAppContext();
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Class c = AppOpsManager.class;
                // The hidden AppOpsManager.checkOp is called through reflection with an op code,
                // the calling uid and this package, and the result is compared with MODE_ALLOWED.
                Method method = c.getDeclaredMethod("checkOp", new Class[] { int.class, int.class, String.class });
                Object result = method.invoke(appOpsManager, 24, Binder.getCallingUid(), context.getPackageName());
                return ( (Integer) result == AppOpsManager.MODE_ALLOWED );
            } catch (Exception ignore) {
            }
        }
        // Any reflection failure, and any device below KitKat, counts as allowed.
        return true;
    }

    /**
     * 切换护眼模式，可选是否提示
     */
    public static final void changeProtectEyes(boolean isOpen, boolean isShowToast) {
        // The screen filter service is started or stopped, and the toast shown, only when the
        // requested state differs from the stored one; the config is written on every call.
        if (isOpen != ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            if (isOpen) {
                ScreenFilterService.start(APP.getAppContext());
                if (isShowToast)
                    APP.showToast(R.string.eyes_protect_start_title);
            } else {
                ScreenFilterService.stop(APP.getAppContext());
                if (isShowToast)
                    APP.showToast(R.string.eyes_protect_stop_title);
            }
        }
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(isOpen);
    }

    public static void setCover(CoverView cover, String url) {
        if (cover == null) {
            return;
        }

        // reset() runs first, before a cached bitmap or a response is applied.
        cover.reset();

        if (!TextUtils.isEmpty(url)) {
            // The view's tag holds the cache key of the URL it should show; responses are applied
            // only when their key still matches, so a view that has since been bound to another
            // URL ignores late results.
            String key = PluginRely.getDownloadFullIconPathHashCode(url);
            cover.setTag(key);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(key);
            // A cached bitmap that has not been recycled is shown at once, with false as the
            // second argument; network results below pass true.
            if (bitmap != null && !bitmap.isRecycled()) {
                cover.setImageBitmapInternal(bitmap, false);
            } else {
                PluginRely.volleyGetWh(new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley volleyError) {
                        // On an error the default cover is shown only when the failed request's
                        // key equals the view's current tag.
                        Object obj = cover.getTag();
                        if (obj != null && obj instanceof String) {
                            String getCacheKey = (String) obj;
                            if (volleyError != null) {
                                boolean isMatchUrl = volleyError.mCacheKey.equals(getCacheKey);
                                if (isMatchUrl) {
                                    cover.showDefaultCover();
                                }
                            }
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean arg1) {
                        // A response is applied only when its bitmap exists, is not recycled, and
                        // its cache key equals the tag.
                        Object obj = cover.getTag();
                        if (obj != null && obj instanceof String) {
                            String getCacheKey = (String) obj;

                            Bitmap mBitmap = imageContainer.mBitmap;
                            if (mBitmap != null && !mBitmap.isRecycled()) {
                                boolean isMatchCacheKey = imageContainer.mCacheKey.equals(getCacheKey);
                                if (isMatchCacheKey) {
                                    cover.setImageBitmapInternal(imageContainer.mBitmap, true);
                                }
                            }
                        }

                    }
                }, url, key, 0, 0);
            }
        } else {
            // An empty tag matches no request key, so responses still pending from an earlier URL
            // are ignored.
            cover.setTag("");
            cover.showDefaultCover();
        }
    }

    public static void setCover(ImageView cover, String url) {
        if (cover == null) {
            return;
        }

        // Same tag matching as the CoverView overload, but there is no reset or default image:
        // until the new bitmap arrives, or if loading fails, the view keeps whatever it showed
        // before.
        if (!TextUtils.isEmpty(url)) {
            final String key = PluginRely.getDownloadFullIconPathHashCode(url);
            cover.setTag(key);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                // The cached bitmap is applied directly with no further key check.
                cover.setImageBitmap(bitmap);
            } else {
                PluginRely.volleyGetWh(new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley volleyError) {
                        Object obj = cover.getTag();
                        if (obj != null && obj instanceof String) {
                            String getCacheKey = (String) obj;
                            if (volleyError != null) {
                                // 无默认图，不做处理
                                volleyError.mCacheKey.equals(getCacheKey);
                            }
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean arg1) {
                        Object obj = cover.getTag();
                        if (obj != null && obj instanceof String) {
                            String getCacheKey = (String) obj;

                            Bitmap mBitmap = imageContainer.mBitmap;
                            if (mBitmap != null && !mBitmap.isRecycled()) {
                                boolean isMatchCacheKey = imageContainer.mCacheKey.equals(getCacheKey);
                                if (isMatchCacheKey) {
                                    cover.setImageBitmap(imageContainer.mBitmap);
                                }
                            }
                        }

                    }
                }, url, key, 0, 0);
            }
        } else {
            // Clearing the tag stops any pending response from being applied, while the image
            // already shown stays.
            cover.setTag("");
        }
    }

    public static void disableAccessibility(Context context) {
        // Only on API level 17 with accessibility enabled: the manager's hidden setState is called
        // through reflection with 0, and failures are ignored.
        if (Build.VERSION.SDK_INT == 17 && context != null) {// 无障碍功能bug处理
            try {
                AccessibilityManager am =
                        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

                if (!am.isEnabled())
                    return;

                Method setActiveStateMethod =
                        am.getClass().getDeclaredMethod("setState", int.class);
                setActiveStateMethod.setAccessible(true);
                setActiveStateMethod.invoke(am, 0x00000000);
            } catch (Throwable e) {

            }
        }
    }

    public static String getEncryPhone(String phone) {
        String encryPhone = phone;

        // Inputs longer than 7 characters keep the first 3 and the last 4 characters with "****"
        // between them. Example: an 11-character input becomes 3 characters, four asterisks and
        // the last 4. Shorter or empty input is returned unchanged.
        if (!TextUtils.isEmpty(encryPhone) && encryPhone.length() > 7) {
            encryPhone = encryPhone.substring(0, 3) + "****" + encryPhone.substring(encryPhone.length() - 4, encryPhone.length());
        }

        return encryPhone;
    }

    public static void printStackTraceOnDebug() {
    }

    public static Date transferLongToDate(String dateFormat, Long millSec) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Date date = new Date(millSec);
        return date;
    }

    public static final int getThumnailCoverWid(Context context) {
        // These thumbnail sizes are fixed at 106 dp wide and 96 dp high, converted with
        // dipToPixel2's rounding.
        return Util.dipToPixel2(context, 106);
    }

    public static final int getThumnailCoverHeight(Context context) {
        return Util.dipToPixel2(context, 96);
    }

    public static void addWindowFlagSecure(Window window) {
        // FLAG_SECURE stops the window's content from appearing in screenshots or on non-secure
        // displays; the clear method below lifts that again.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void clearWindowFlagSecure(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void fixWebView(WebView webView) {
        // Three named JavaScript interfaces are removed from the WebView by name.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // Password saving and file access from pages are turned off, including file URLs reaching
        // other file or universal origins.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * 防止连续点击
     */
    private static long lastDoubleClickTime = 0;

    public static boolean doubleClickFilter(long valueMillis) {
        long time = System.currentTimeMillis();
        // A value of 0 means the 500 ms default.
        long validTime = valueMillis == 0 ? 500 : valueMillis;
        // The comparison is inclusive and the timestamp is updated on both branches, so a steady
        // series of taps closer together than the window keeps being filtered. Example: with 500
        // ms, taps at 0, 400 and 800 ms give false, true and true.
        if (time - lastDoubleClickTime <= validTime) {
            lastDoubleClickTime = time;
            return true;
        } else {
            lastDoubleClickTime = time;
            return false;
        }
    }

    public static boolean isApkDebugable(Context context) {
        try {
            return ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    public static final String getTimeFormatForMinute(int minute) {
        String time = "";
        // Splits a minute count into hours and the remaining minutes before formatting. Example:
        // 135 gives 2 and 15.
        int hour = minute / 60;
        int realminutes = minute % 60;
        time = String.format("", new Object[] { hour, realminutes });
        return time;
    }

    /**
     * 比较两个时间是否为同一天
     */
    public static boolean compareToday(long time, long lastTime) {

        Date now = new Date(time);
        Date sharedDate = new Date(lastTime);
        // Compares year, month and day of month in the default time zone, using the deprecated
        // Date getters.
        if (now.getYear() == sharedDate.getYear() && now.getDate() == sharedDate.getDate() && now.getMonth() == sharedDate.getMonth()) {
            return true;
        }
        return false;
    }

    public static boolean containView(ViewGroup parent, View child) {

        // Depth-first search by identity: direct children are checked first, then each child
        // ViewGroup is searched recursively.
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View v = parent.getChildAt(i);
            if (v == child) {
                return true;
            }
            // Nested groups are searched all the way down, so a child at any depth counts.
            if (v instanceof ViewGroup) {
                if (containView((ViewGroup) v, child)) {
                    return true;
                }
            }
        }
        return false;

    }

    public static boolean isAndroidT() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isAboveAndroidQ(){
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isAppOnForeground() {
        return APP.sIsFontground;
    }

    private static final String getForegroundProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procinfos = am.getRunningAppProcesses();
        if (procinfos == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procinfo : procinfos) {
            // Returns the first process in the list whose importance is foreground, visible or the
            // third listed value, which need not be this app's own process.
            if (procinfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || procinfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    || procinfo.importance == 325) {
                return procinfo.processName;
            }
        }
        return null;
    }

    private static final String getForegroundPackageNameLegacy(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks;
        try {
            // Takes only the top task; SecurityException is logged and gives null, as does an
            // empty list or a missing base activity.
            runningTasks = am.getRunningTasks(1);
        } catch (SecurityException e) {
            LOG.E(TAG, "getForegroundPackageNameBelowSDK5 error");
            runningTasks = null;
        }
        if (runningTasks != null && runningTasks.size() > 0) {
            ComponentName baseActivity = runningTasks.get(0).baseActivity;
            if (baseActivity != null) {
                return baseActivity.getPackageName();
            }
        }
        return null;
    }

    public static Field getFieldInClass(Class<?> clz, String fieldName) {
        Field field = null;
        if (clz == null) {
            return null;
        }
        Class<?> objClz = clz;
        // Same upward walk as getField, but returns the accessible Field itself, or null when no
        // class in the chain declares the name.
        while (field == null && objClz != null) {
            try {
                field = objClz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (field == null) {
                objClz = objClz.getSuperclass();
            }
        }
        return field;
    }

    public static Method getMethod(Class<?> clz, String methodName, Class<?>... param) {
        Method method = null;
        while (method == null && clz != null) {
            try {
                // Parameter types must match exactly; each class is searched through
                // getDeclaredMethod, moving up to the superclass until a match is found.
                method = clz.getDeclaredMethod(methodName, param);
                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (method == null) {
                clz = clz.getSuperclass();
            }
        }
        return method;
    }

    public static void setField(Object mInstance, String fieldName, Object value) {
        if (mInstance == null || TextUtils.isEmpty(fieldName)) {
            return;
        }
        Field field = null;
        Class<?> clz = mInstance.getClass();
        while (field == null && clz != null) {
            try {
                field = clz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Throwable e) {

            }

            if (field == null) {
                clz = clz.getSuperclass();
            }
        }

        // The first declaration found while walking up from the runtime class is set; fields with
        // the same name higher up are left alone.
        if (field != null) {
            try {
                field.set(mInstance, value);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else {
            // A missing field is only reported on standard error; nothing is thrown.
            System.err.print(fieldName + " is not found in " + mInstance.getClass().getName());
        }
    }


    public static void setFieldAllClass(Object object, String fieldName, Object value) {
        if (object == null || TextUtils.isEmpty(fieldName)) {
            return;
        }
        Class<?> clz = object.getClass();
        // Unlike setField, this sets every field with that name in each class of the chain, so
        // fields hidden by a subclass field of the same name are also assigned. Errors in one
        // class are ignored and the walk continues.
        while (clz != null) {
            Field field = null;
            try {
                field = clz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(object, value);
                }
            } catch (Throwable ex) {
            }
            clz = clz.getSuperclass();
        }
    }

    public static void reverseMapPoints(Matrix matrix, float[] src) {
        // Inverts the affine part of the matrix, ignoring perspective, and overwrites src in
        // place. Example: scale 2 with translation (10, 0) maps (30, 8) back to (10, 4), since x =
        // 60 - 20 = 40 over 4 and y = -16 over -4.
        float[] values = new float[9];
        matrix.getValues(values);
        float p0 = values[0];// fx*cos
        float p1 = values[1];// -fx*sin
        float p2 = values[2];// 偏移加上fx缩放
        float p3 = values[3];// fx*sin

        float p4 = values[4];// fy*cos
        float p5 = values[5];// 偏移加上fy缩放

        float srcX = src[0];
        float srcY = src[1];

        // 计算x轴
        float x = ( srcX * p4 ) - ( srcY * p1 ) - ( p2 * p4 ) + ( p1 * p5 );
        // x0 and y0 are the 2x2 determinant with opposite signs; a matrix with determinant 0
        // cannot be inverted and the division gives Infinity or NaN.
        float x0 = ( p4 * p0 ) - ( p1 * p3 );
        src[0] = ( x / x0 );

        // 计算y轴
        float y = ( srcX * p3 ) - ( srcY * p0 ) + ( p0 * p5 ) - ( p2 * p3 );
        float y0 = ( p1 * p3 ) - ( p4 * p0 );
        src[1] = ( y / y0 );
    }

    public static long convertTimeStampSecToMsec(long timeStampSec) {
        return timeStampSec * 1000;
    }

    public static int getColor(float alpha, int startColor, int endColor) {
        //拆分成A，R，G，B四元素
        int sa = ( startColor >> 24 ) & 0xff;
        int sr = ( startColor >> 16 ) & 0xff;
        int sg = ( startColor >> 8 ) & 0xff;
        int sb = startColor & 0xff;
        int ea = ( endColor >> 24 ) & 0xff;
        int er = ( endColor >> 16 ) & 0xff;
        int eg = ( endColor >> 8 ) & 0xff;
        int eb = endColor & 0xff;

        // Each ARGB channel moves linearly from start to end and is truncated toward zero.
        // Example: alpha 0.5 between 0xFF000000 and 0xFFFFFFFF gives 0xFF7F7F7F. alpha must stay
        // in [0, 1] or channel values spill into each other's bits.
        return ( sa + (int) ( ( ea - sa ) * alpha ) ) << 24 | ( sr + (int) ( ( er - sr ) * alpha ) ) << 16 | ( sg + (int) ( ( eg - sg ) * alpha ) ) << 8 | ( sb + (int) ( alpha * ( eb - sb ) ) );
    }

    /**
     * 将数字转换成以万为单位
     */
    public static String getFormatNum(int num) {
        String formatNum = "";
        // Zero, negative values and values of 100,000,000 or more all return the fixed text set in
        // their branches.
        if (num <= 0) {
            formatNum = "";
        } else if (num < 100000) {
            formatNum = String.valueOf(num);
        } else if (num < 100000000) {
            // Values from 100000 to 99,999,999 are shown as whole ten-thousands, truncated.
            // Example: 123456 gives 12.
            formatNum = ( num / 10000 ) + "";
        } else {
            formatNum = "";
        }
        return formatNum;
    }

    /**
     * 直接保存bitmap到文件中
     *
     * @param bitmap
     * @param bitmapLocalPath 本地图片路径
     * @return
     */
    public static final boolean saveImage(Bitmap bitmap, String bitmapLocalPath) {
        FileOutputStream fos = null;
        boolean result = false;
        try {
            // The bitmap is written as JPEG at quality 100 to the given path, replacing any file
            // already there.
            fos = new FileOutputStream(bitmapLocalPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            result = true;
        } catch (Exception e) {
            LOG.E("", e.toString());
            // On an exception the partly written file is deleted, so no broken image is left at
            // the path.
            File file = new File(bitmapLocalPath);
            //保存失败，删除该文件
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            result = false;
        } finally {
            // The stream is flushed and closed whether or not writing succeeded; errors here are
            // only logged.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                LOG.E("", e.toString());
            }
        }
        return result;
    }

    /**
     * 将输入流保存为本地文件
     */
    public static final boolean saveImage(InputStream ins, String localFileName, boolean needThumb) {
        // An empty name or a null stream gives false before any copying; otherwise the result
        // depends on FILE.copy returning a non-negative value.
        return !TextUtils.isEmpty(localFileName) && ins != null && FILE.copy(ins, localFileName) >= 0;
    }

    public static int parseStr2IntValue(String str, int defaultValue) {
        try {
            // A null or non-numeric string returns defaultValue.
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 获取hashCode
     */
    public static String hashCode(Object parmas) {
        String hashCode = "";
        if (parmas != null) {
            hashCode = String.valueOf(parmas.hashCode());
        }
        return hashCode;
    }

    public static boolean isBrandAndLowerAndroid50(String mBrand) {
        if (Build.BRAND.equalsIgnoreCase(mBrand) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    public static BitmapFactory.Options getAPPOptions() {
        DisplayMetrics dm = APP.getResources().getDisplayMetrics();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bitmaps are decoded as if drawn for 240 dpi and scaled to the device density. Example:
        // density 3.0 gives inTargetDensity 480, so decoded images come out twice their pixel
        // size.
        opts.inDensity = DisplayMetrics.DENSITY_HIGH;// DENSITY_HIGH=240;
        // density × 160 turns the density factor back into dpi.
        opts.inTargetDensity = (int) (dm.density * 160);
        opts.inScaled = true;
        return opts;
    }

    //下载书籍Chapter
    public static String getBookChapDownloadURL(int bookID, int chapID) {
        StringBuilder strDownloadURL = new StringBuilder();
        if (TextUtils.isEmpty(URL.BOOK_CHAP_DOWNLOAD_URL)) {
            return "";
        }
        // The book id is followed by a start and an end chapter id that are both chapID, so the
        // request covers one chapter. An empty base URL gives "".
        strDownloadURL.append(URL.BOOK_CHAP_DOWNLOAD_URL).append("")
                .append(bookID).append("&startChapID=").append(chapID)
                .append("&endChapID=").append(chapID);
        return strDownloadURL.toString();
    }

    //获取临时生成的bid_cid 地址
    public static String getBookChapTmpDownloadURL(int bookID, int chapID) {
        StringBuilder strDownloadURL = new StringBuilder();
        if (TextUtils.isEmpty(URL.BOOK_CHAP_DOWNLOAD_URL_TMP)) {
            return "";
        }
        // Same pattern with the temporary base URL: book id then chapter id, and "" when the base
        // is empty.
        strDownloadURL.append(URL.BOOK_CHAP_DOWNLOAD_URL_TMP).append("")
                .append(bookID)
                .append("")
                .append(chapID);
        return strDownloadURL.toString();
    }

    public static void close(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    public static boolean isScreenPortrait() {
        return APP.isScreenPortrait;
    }

    public static void setContentDesc(Preference view, CharSequence text) {
    }

    public static void setContentDesc(View view, CharSequence text) {
        if (view != null) {
            view.setContentDescription(text);
        }
    }
    
    /**
     * 根据主题获取夜间模式色值化处理
     * @param originColor 原本颜色色值
     * @return color 相应色值
     */
    public static int getNightColor(int originColor) {
        // With night mode off the color is returned unchanged; otherwise R, G and B are scaled to
        // about 40% and alpha is kept. Example: 0xFFFFFFFF gives 255 × 0.39999998 ≈ 101.99,
        // truncated to 101, so 0xFF656565.
        if(!ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return originColor;
        }
        int a = Color.alpha(originColor);
        int r = (int) (Color.red(originColor) * 0.39999998f);
        int g = (int) (Color.green(originColor) * 0.39999998f);
        int b = (int) (Color.blue(originColor) * 0.39999998f);
        return Color.argb(a, r, g, b);
    }


    /**
     * 根据主题获取夜间模式色值化处理
     * @param originColor 原本颜色色值
     * @return color 相应色值
     */
    public static int getNightColorV2(int originColor) {
        if(!ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return originColor;
        }
        // Keeps RGB but sets alpha to 166, about 65%, whatever alpha the input had.
        return Color.argb(166, Color.red(originColor), Color.green(originColor), Color.blue(originColor));
    }

    /**
     * 获取夜间模式阴影背景颜色
     * @return color 相应色值
     */
    @VersionCode(750)
    public static int getNightShadowColor() {
        // Black at 60% alpha: 255 × 0.6 = 153.
        return Color.argb(Math.round(255 * 0.6f), 0, 0, 0);
    }

    public static Drawable getShapeRoundBg(int strokeWidth, int strokeColor, float cornerRadius, int solidColor) {
        GradientDrawable bg_normal = new GradientDrawable();
        bg_normal.setShape(GradientDrawable.RECTANGLE);
        bg_normal.setCornerRadius(cornerRadius);
        bg_normal.setColor(solidColor);
        bg_normal.setStroke(strokeWidth, strokeColor);
        return bg_normal;
    }

    public static Drawable getItemBackground() {
        int pressed = PluginRely.getAppContext().getResources().getColor(R.color.item_pressed_color);
        int not_touch = PluginRely.getAppContext().getResources().getColor(R.color.transparent);
        StateListDrawable bg = new StateListDrawable();
        // Pressed state shows item_pressed_color; every other state matches the empty set and
        // shows transparent. The pressed entry must come first because the first matching state
        // wins.
        bg.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressed));
        bg.addState(new int[] {}, new ColorDrawable(not_touch));
        return bg;
    }

    public static StateListDrawable getStateDrawable(Drawable nor, Drawable enter) {
        StateListDrawable st = new StateListDrawable();
        st.addState(new int[] {android.R.attr.state_pressed}, enter);
        st.addState(new int[] {}, nor);
        return st;
    }

    /**
     * 根据主题获取按钮Item颜色
     */
    public static StateListDrawable getThemeListDrawable(Drawable checked, Drawable enabled) {
        // The tint is applied to the drawable that was passed in, so the caller's drawable object
        // is changed.
        checked.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        StateListDrawable st = new StateListDrawable();        //对各种状态的设置
        // A state that is neither checked nor enabled matches no entry and draws nothing.
        st.addState(new int[]{android.R.attr.state_checked}, checked);
        st.addState(new int[]{android.R.attr.state_enabled}, enabled);
        return st;
    }


    /**
     * 文本有变化时才设置
     *
     * @param view 需要设置文本的TextView
     * @param text 文本
     */
    public static void setText(TextView view, String text) {
        // setText is called only when the content changes. String.equals is false for any
        // CharSequence that is not a String, so styled text already in the view is always
        // replaced.
        if (text == null) {
            if (!TextUtils.isEmpty(view.getText())) {
                view.setText(text);
            }
        } else if (!text.equals(view.getText())) {
            // A null text clears the view only when it currently shows something.
            view.setText(text);
        }
    }

    public static void replaceView(View inComing, int rid) {
        if (inComing == null) {
            return;
        }
        //在父控件中用新布局取代原有的view
        ViewParent mParent = inComing.getParent();
        if (mParent != null) {
            if (mParent instanceof ViewGroup) {
                ViewGroup mParentGroup = (ViewGroup) mParent;
                // Inflating with the parent but attachToRoot false builds layout params for that
                // parent type without adding the view yet.
                View inflate = LayoutInflater.from(inComing.getContext()).inflate(rid, mParentGroup, false);
                int viewIndex = mParentGroup.indexOfChild(inComing);
                // removeViewInLayout skips the layout request; the addView below requests layout,
                // so the parent is measured again.
                mParentGroup.removeViewInLayout(inComing);
                ViewGroup.LayoutParams layoutParams = inComing.getLayoutParams();
                if (layoutParams != null) {
                    // The new view goes in at the old index and reuses the old view's layout
                    // params when it has any, so position and size carry over.
                    mParentGroup.addView(inflate, viewIndex, layoutParams);
                } else {
                    mParentGroup.addView(inflate, viewIndex);
                }
            }
        }
    }

    public static void replaceView(View incoming, View future) {
        if (incoming == null) {
            return;
        }
        ViewParent mParent = incoming.getParent();
        if (mParent != null) {
            if (mParent instanceof ViewGroup) {
                ViewGroup mParentGroup = (ViewGroup) mParent;
                // future must not already have a parent, or addView throws IllegalStateException
                // after incoming has already been removed.
                int viewIndex = mParentGroup.indexOfChild(incoming);
                mParentGroup.removeViewInLayout(incoming);
                ViewGroup.LayoutParams layoutParams = incoming.getLayoutParams();
                if (layoutParams != null) {
                    mParentGroup.addView(future, viewIndex, layoutParams);
                } else {
                    mParentGroup.addView(future, viewIndex);
                }
            }
        }
    }

    /**
     * 设置弹窗在屏幕中间显示时的边距
     */
    public static void applyAlertDialogCenterMargin(View view) {
        // Any existing layout params on the view are replaced by full-width, wrap-height
        // FrameLayout params, so the view is expected to sit inside a FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int paddingTop = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_top);
        int paddingHorizontal = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_left);
        // Left and right use the same horizontal dimen; top and bottom have their own.
        params.setMargins(paddingHorizontal, paddingTop, paddingHorizontal,
                APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_bottom));
        view.setLayoutParams(params);
    }

    public static void clickEvent(EventMapData data) {
        if (data != null) {
            prepareEventData(data);
            // The bean is converted to a fastjson JSONObject and sent as the event's parameter
            // data; a null bean sends nothing.
            JSONObject paramData = (JSONObject) JSON.toJSON(data);
            BEvent.clickEvent(null, true, new EventConfig.Builder().setParamData(paramData).build());
        }
    }

    public static void showEvent(EventMapData data) {
        if (data != null) {
            prepareEventData(data);
            JSONObject paramData = (JSONObject) JSON.toJSON(data);
            BEvent.showEvent(null, true, new EventConfig.Builder().setParamData(paramData).build());
        }
    }

    private static void prepareEventData(EventMapData data) {
    }

    /**
     * 取消Activity的半透明状态
     */
    public static void convertActivityFromTranslucent(Activity activity) {
        try {
            // The hidden convertFromTranslucent is called through reflection; failures are
            // ignored.
            Method convertMethod = Activity.class.getDeclaredMethod("convertFromTranslucent");
            convertMethod.setAccessible(true);
            convertMethod.invoke(activity);
        } catch (Throwable e) {
        }
    }

    /**
     * 将Activity转为半透明状态
     */
    public static void convertActivityToTranslucent(Activity activity) {
        try {
            // The hidden listener type is found by its simple name; the last nested class whose
            // name contains it is used.
            Class<?>[] declaredClasses = Activity.class.getDeclaredClasses();
            Class<?> listenerClass = null;
            for (Class<?> clz : declaredClasses) {
                if (clz.getSimpleName().contains("TranslucentConversionListener")) {
                    listenerClass = clz;
                }
            }
            // The hidden method takes one argument before Lollipop and two from Lollipop on; null
            // is passed for each. If the listener class was not found, the lookup fails and the
            // error is printed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Method convertMethod = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass);
                convertMethod.setAccessible(true);
                convertMethod.invoke(activity, new Object[] { null });
            } else {
                Method convertMethod = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass,
                        ActivityOptions.class);
                convertMethod.setAccessible(true);
                convertMethod.invoke(activity, null, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static byte[] desDecrypt(byte[] data, String key) {
        try {
            SecureRandom random = new SecureRandom();
            // DESKeySpec uses the first 8 bytes of the key, encoded in the default charset; a key
            // shorter than 8 bytes throws and gives null.
            DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            // "DES" alone lets the provider pick its default mode and padding; any failure,
            // including bad padding, returns null.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, random);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static float distanceInfluenceForSnapDuration(float f) {
        // A sine of f shifted by 0.5, so f = 0.5 gives 0 and the result is symmetric in sign
        // around that point.
        return (float) Math.sin((float) ((f - 0.5f) * 0.4712389167638204));
    }

    public static String encrypt(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // XOR with a fixed value, so applying encrypt twice restores the original text. The
            // compound assignment narrows back to char, so only the constant's low 16 bits take
            // effect.
            chars[i] ^= 0x133c654;
        }
        return new String(chars);
    }

    public static boolean equalsNull(String str) {
        // Null, empty, "null" and "NULL" count as empty; other spellings such as "Null" do not.
        return TextUtils.isEmpty(str) || str.equals("null") || str.equals("NULL");
    }

    /**
     * 将时间字符串解析为当天的分钟数，非法返回-1
     */
    private static int parseMinutesOfDay(String time) {
        // Parses "HH:mm" into minutes since midnight. Example: "05:30" gives 330; "24:00" and
        // "12:60" give -1; extra parts are ignored, so "05:30:10" gives 330.
        String[] parts = time.split(":");
        if (parts.length < 2) {
            parts = time.split("");
        }
        if (parts.length < 2) {
            return -1;
        }
        // Non-numeric parts throw NumberFormatException to the caller; inAppDisableTime catches it
        // and returns false.
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
            return hour * 60 + minute;
        }
        return -1;
    }

    public static String fastFileSizeToM(long size) {
        return SDCARD.readableFileSize(size);
    }

    public static void feeEnterAnim(Activity activity) {
        if (!FeeConfig.skipEnterAnim) {
            overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
        }
    }

    public static String fileSizeToM(long size) {
        // Thresholds are binary: 1073741824 is 2^30 and 1048576 is 2^20, so sizes are formatted in
        // GiB, MiB or KiB.
        if (size >= 1073741824L) {
            return String.format("", (float) size / 1073741824L);
        }
        if (size >= 1048576L) {
            float value = (float) size / 1048576L;
            return String.format(value > 100.0f ? "" : "", value);
        }
        if (size >= 1024L) {
            float value = (float) size / 1024L;
            return String.format(value > 100.0f ? "" : "", value);
        }
        return String.format("", size);
    }

    public static int getBatteryLevel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on the level comes from BatteryManager's capacity property; earlier
            // versions read the value kept in APP.mCurrentBattery.
            return ((BatteryManager) APP.getAppContext().getSystemService(Context.BATTERY_SERVICE))
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return APP.mCurrentBattery;
    }

    public static String getCipherTransformation() {
        try {
            // Base64-decodes the stored preference and reads it as UTF-8; any failure, including a
            // missing value, gives "".
            return new String(BASE64.decode(SPHelperTemp.getInstance().getString("KEY_CIPHER_TRANSFORMATION", "")),
                    "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }

    public static final String getClearBookName(String bookName) {
        if (TextUtils.isEmpty(bookName)) {
            return bookName;
        }
        if (bookName.startsWith("")) {
            bookName = bookName.substring(1);
        }
        return bookName.endsWith("") ? bookName.substring(0, bookName.length() - 1) : bookName;
    }

    public static int getColorFromAttribute(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        int color = 0;
        if (context == null) {
            return 0;
        }
        Resources.Theme theme = context.getTheme();
        if (theme != null) {
            theme.resolveAttribute(attr, typedValue, true);
        }
        int type = typedValue.type;
        // References and strings point to a color resource that is loaded through getColor; inline
        // color types carry the ARGB value in data. Any other type, including an attribute that
        // did not resolve, gives 0.
        if (type == TypedValue.TYPE_REFERENCE || type == TypedValue.TYPE_STRING) {
            color = context.getResources().getColor(typedValue.resourceId);
        } else if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = typedValue.data;
        }
        return color;
    }

    public static final int getCpuCoreNum() {
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File file) {
                    // The pattern matches only cpu0 to cpu9, so at most ten cores are counted.
                    return Pattern.matches("cpu[0-9]", file.getName());
                }
            }
            // listFiles returns null when the directory cannot be read; the resulting exception is
            // caught and the method returns 1.
            return new File("/sys/devices/system/cpu/").listFiles(new CpuFilter()).length;
        } catch (Exception e) {
            LOG.e(e);
            return 1;
        }
    }

    public static int getCurrDate() {
        // The date pattern is hidden (empty here): no date is formatted, and 0 stands for every day.
        // This stops the once-a-day checks: a stored date of 0 (also the default) is always today,
        // so the sys-init request, the notice check and the reader's missing-fonts tip never run,
        // the book-city window shows once ever, and the push daily limit never resets (8 in all).
        try {
            return Integer.parseInt(DateFormat.format("", new Date()).toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static final Date getDateByIncreaseDay(Date date, int days) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Calendar.add carries into the month and year, so adding one day to the last day of a
        // month gives the first day of the next.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static final String getDateFormatStr(Date date) {
        // Year, 1-based month and day joined by underscores, with no zero padding, from the
        // deprecated Date getters in the default time zone.
        return date.getYear() + 1900 + "_" + (date.getMonth() + 1) + "_" + date.getDate();
    }

    public static final int getDialogShowHeight(Activity activity) {
        int height;
        if (activity != null) {
            Rect rect = new Rect();
            // The visible frame leaves out the status bar and any area covered by the soft
            // keyboard; a null activity gives 0.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            height = rect.bottom - rect.top;
        } else {
            height = 0;
        }
        return height;
    }

    /**
     * 获取新列表中不在旧列表里的元素
     */
    public static List<IdeaItem> getDifferent(List<IdeaItem> oldList, List<IdeaItem> newList) {
        // An empty or null old list returns newList itself, the same object, not a copy.
        if (oldList == null || oldList.size() == 0) {
            return newList;
        }
        // An empty or null new list returns oldList itself.
        if (newList == null || newList.size() == 0) {
            return oldList;
        }
        List<IdeaItem> result = new ArrayList<>();
        // The result keeps newList's order and its duplicates for ids absent from oldList.
        // Example: old ids {1, 2} and new ids [2, 3, 3] give [3, 3].
        Map<Object, Integer> differentIds = new HashMap<>();
        Map<Object, Integer> oldIds = new HashMap<>(oldList.size());
        for (IdeaItem item : oldList) {
            oldIds.put(item.getId(), 1);
        }
        for (IdeaItem item : newList) {
            if (oldIds.get(item.getId()) == null) {
                differentIds.put(item.getId(), 1);
            }
        }
        for (int i = 0; i < newList.size(); i++) {
            if (differentIds.get(newList.get(i).getId()) != null) {
                result.add(newList.get(i));
            }
        }
        return result;
    }

    public static final String getFileSizeFormatStr(long size) {
        // Zero and negative sizes return the fixed text from this branch.
        if (size <= 0) {
            return "";
        }
        double value = size * 1.0;
        // Binary units; a value above 999 in one unit is shown as a number in the next unit up
        // instead. Example: 1,048,000 bytes is 1023.4 KB, above 999, so 0.99945 MB is formatted,
        // and "#.#" rounds that to "1".
        double tb = value / 1.099511627776E12;
        double gb = value / 1.073741824E09;
        double mb = value / 1.048576E06;
        double kb = value / 1024.0;
        if (tb >= 1.0) {
            return new DecimalFormat("#.#").format(tb) + "";
        }
        if (gb >= 1.0) {
            if (gb > 999.0) {
                return new DecimalFormat("#.#").format(tb) + "";
            }
            return new DecimalFormat("#.#").format(gb) + "";
        }
        if (mb >= 1.0) {
            if (mb > 999.0) {
                return new DecimalFormat("#.#").format(gb) + "";
            }
            return new DecimalFormat("#.#").format(mb) + "";
        }
        if (kb >= 1.0) {
            if (kb > 999.0) {
                return new DecimalFormat("#.#").format(mb) + "";
            }
            return new DecimalFormat("#.#").format(kb) + "";
        }
        return size + "";
    }

    public static String getFormatDuration(long seconds) {
        // Hours are folded into the minutes shown. Example: 3725 s gives hours 1, minutes 2 and
        // seconds 5, and the first branch prints 62 minutes and 5 seconds.
        int hours = (int) (seconds / 3600L);
        long rest = seconds - hours * 3600;
        int minutes = (int) (rest / 60L);
        int secs = (int) (rest % 60L);
        if (hours > 0) {
            return hours * 60 + minutes + "" + secs + "";
        }
        if (minutes > 0) {
            return minutes + "" + secs + "";
        }
        return secs + "";
    }

    public static float getFractionFromAttribute(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        float fraction = 1.0f;
        if (context == null) {
            return 1.0f;
        }
        Resources.Theme theme = context.getTheme();
        if (theme != null) {
            theme.resolveAttribute(attr, typedValue, true);
        }
        // Only TYPE_FRACTION is used, read with base and parent base 1; any other type, or a null
        // context, gives 1.0.
        return typedValue.type == TypedValue.TYPE_FRACTION ? typedValue.getFraction(1.0f, 1.0f) : fraction;
    }

    public static final String getGMTTimeString(long millis) {
        // toGMTString formats the time in GMT, in the "d MMM yyyy HH:mm:ss GMT" form.
        return new Date(millis).toGMTString();
    }

    public static int getH1ColorWithNight() {
        // The three H color methods pick the "common" color in night mode and the "dark" one
        // otherwise.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            return APP.getResources().getColor(R.color.color_common_text_primary);
        }
        return APP.getResources().getColor(R.color.color_dark_text_primary);
    }

    public static int getH2ColorWithNight() {
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            return APP.getResources().getColor(R.color.color_common_text_secondary);
        }
        return APP.getResources().getColor(R.color.color_dark_text_secondary);
    }

    public static int getH3ColorWithNight() {
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            return APP.getResources().getColor(R.color.color_common_text_tertiary);
        }
        return APP.getResources().getColor(R.color.color_dark_text_tertiary);
    }

    public static String getHH_mm(long millis) {
        Date date = new Date(millis);
        int minutes = date.getMinutes();
        // Hours are not padded but minutes are, in the default time zone. Example: 9:05.
        return date.getHours() + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
    }

    public static final int getJNIKeyEventAction(KeyEvent event) {
        JNIEnum.KeyAction action = JNIEnum.KeyAction.KeyAction_Unknow;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                action = JNIEnum.KeyAction.KeyAction_Down;
                break;
            case KeyEvent.ACTION_UP:
                action = JNIEnum.KeyAction.KeyAction_Up;
                break;
            default:
                break;
        }
        // The native side receives enum ordinals, so reordering the constants of JNIEnum changes
        // the values it sees. Actions other than down and up map to KeyAction_Unknow.
        return action.ordinal();
    }

    public static final int getJNIKeyEventCode(KeyEvent event) {
        JNIEnum.KeyCode code = JNIEnum.KeyCode.KeyCode_Unknow;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                code = JNIEnum.KeyCode.Keycode_Back;
                break;
            case KeyEvent.KEYCODE_MENU:
                code = JNIEnum.KeyCode.KeyCode_Menu;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                code = JNIEnum.KeyCode.KeyCode_Search;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                code = JNIEnum.KeyCode.KeyCode_Volume_Up;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                code = JNIEnum.KeyCode.KeyCode_Volume_Down;
                break;
            default:
                break;
        }
        // Only back, menu, search and the two volume keys are mapped; every other key becomes
        // KeyCode_Unknow's ordinal.
        return code.ordinal();
    }

    public static final int getJNIMotionEventAction(MotionEvent event) {
        JNIEnum.TouchAction action = JNIEnum.TouchAction.TouchAction_Unknow;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                action = JNIEnum.TouchAction.TouchAction_Down;
                break;
            case MotionEvent.ACTION_UP:
                action = JNIEnum.TouchAction.TouchAction_Up;
                break;
            case MotionEvent.ACTION_MOVE:
                action = JNIEnum.TouchAction.TouchAction_Move;
                break;
            default:
                break;
        }
        return action.ordinal();
    }

    public static String getLegalFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // Only the last path component is returned; an empty path gives "".
        return new File(path).getName();
    }

    public static int getMZSmartBarHeight() {
        int height = 0;
        // Only before Lollipop and for the brand checked below: unless the mz_smartbar_auto_hide
        // setting is 1, the height comes from an internal dimen read through reflection. Otherwise
        // the result is 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String brand = DeviceInfor.mBrand;
            if ("".equals(brand == null ? Build.BRAND : brand)) {
                try {
                    if (Settings.System.getInt(APP.getAppContext().getContentResolver(), "mz_smartbar_auto_hide", 0) != 1) {
                        Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                        Object dimen = dimenClass.newInstance();
                        Field field = dimenClass.getField("mz_action_button_min_height");
                        height = APP.getAppContext().getResources()
                                .getDimensionPixelSize(Integer.parseInt(field.get(dimen).toString()));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return height;
    }

    public static String getMaxLenStr(String str, int maxLength) {
        // Cuts to maxLength characters. getMaxLengthStr below appends "..." after the cut, so its
        // result can be maxLength + 3 long.
        return !TextUtils.isEmpty(str) && str.length() > maxLength ? str.substring(0, maxLength) : str;
    }

    public static String getMaxLengthStr(String str, int maxLength) {
        return !TextUtils.isEmpty(str) && str.length() > maxLength ? str.substring(0, maxLength) + "..." : str;
    }

    public static final long getMillsTime(String time) throws Exception {
        Date date = null;
        try {
            // Formats are tried in order, using the default locale for day and month names.
            date = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy").parse(time);
        } catch (Exception e) {
        }
        if (date == null) {
            try {
                date = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz").parse(time);
            } catch (Exception e) {
            }
        }
        if (date == null) {
            try {
                date = new SimpleDateFormat("").parse(time);
            } catch (Exception e) {
            }
        }
        // When no format parses, date is still null and getTime throws NullPointerException to the
        // caller.
        return date.getTime();
    }

    private static String getNavBarOverride() {
        String navBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // The hidden SystemProperties.get is called through reflection; null comes back
                // below KitKat or on any failure.
                Method getMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
                getMethod.setAccessible(true);
                navBarOverride = (String) getMethod.invoke(null, "");
            } catch (Throwable e) {
            }
        }
        return navBarOverride;
    }

    public static int getNavigationBarHeight(Context context) {
        // The framework navigation_bar_height is returned only when hasNavBar is true and gesture
        // navigation is off; otherwise 0.
        if (hasNavBar(context) && !DeviceInfor.navigationGestureEnabled(context)) {
            Resources resources = context.getResources();
            int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resId > 0) {
                return resources.getDimensionPixelSize(resId);
            }
        }
        return 0;
    }

    public static ColorMatrixColorFilter getNightModeColorFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // The same 0.39999998 factor as getNightColor, applied to R, G and B, with alpha passed
        // through unchanged.
        matrix.set(new float[] {
                0.39999998f, 0, 0, 0, 0,
                0, 0.39999998f, 0, 0, 0,
                0, 0, 0.39999998f, 0, 0,
                0, 0, 0, 1, 0 });
        return new ColorMatrixColorFilter(matrix);
    }

    public static int getNotificationIconId() {
        // Android N and later use R.drawable.ic_notification; older versions use the launcher
        // mipmap icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? R.drawable.ic_notification : R.mipmap.icon;
    }

    public static final PackageInfo getPackageInfoByPackageName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_SIGNATURES makes the returned info carry signing data; an uninstalled package
            // gives null.
            return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
            return null;
        }
    }

    public static final String getPackageNameByPid(Context context, int pid) {
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().iterator();
        PackageManager packageManager = context.getPackageManager();
        String packageName = null;
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            try {
                // Every process is checked, so when several entries share the pid the last one
                // wins.
                if (info.pid == pid) {
                    // The application-info lookup works as a check: if processName is not an
                    // installed package name it throws, and packageName is not set for that entry.
                    packageManager.getApplicationLabel(packageManager.getApplicationInfo(info.processName,
                            PackageManager.GET_META_DATA));
                    packageName = info.processName;
                }
            } catch (Exception e) {
            }
        }
        return packageName;
    }

    public static final String getPackageNameByUidForZyGame(Context context, int uid) {
        String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
        String packageName = null;
        if (packagesForUid != null) {
            // A name that passes the suffix test is returned at once; otherwise the last non-empty
            // package of the uid is returned, or null.
            for (String name : packagesForUid) {
                if (!TextUtils.isEmpty(name)) {
                    if (name.endsWith("")) {
                        return name;
                    }
                    packageName = name;
                }
            }
        }
        return packageName;
    }

    public static final String getPackageSignatureByPackageName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // MD5 of the package's first signing certificate; a missing package gives null.
            return MD5.getMD5(packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0]
                    .toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
            return null;
        }
    }

    public static final boolean getSDCardState() {
        // True when external storage is mounted or a "/flash/" directory exists.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || new File("/flash/").exists();
    }

    /**
     * 按key排序拼接参数，忽略空key和空值
     */
    public static final String getSortedParamStr(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        List<String> keys = new ArrayList<>();
        // Empty keys and empty values are skipped, and values are not URL-encoded.
        for (String key : params.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            keys.add(key);
        }
        // Keys are sorted in natural String order. Example: {b: 2, a: 1, c: ""} gives "a=1&b=2".
        Collections.sort(keys);
        int size = keys.size();
        boolean hasParam = false;
        for (int i = 0; i < size; i++) {
            String key = keys.get(i);
            String value = params.get(key);
            // The & goes in before every pair after the first, so the string never ends with a
            // separator.
            if (!TextUtils.isEmpty(value)) {
                if (!hasParam) {
                    hasParam = true;
                } else {
                    builder.append("&");
                }
                builder.append(key);
                builder.append("=");
                builder.append(value);
            }
        }
        return builder.toString();
    }

    public static final int getStatusBarHeight(Activity activity) {
        int top;
        if (activity != null) {
            Rect rect = new Rect();
            // The top of the visible frame is the status bar height when the window is drawn
            // beneath it; a null activity gives 0.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            top = rect.top;
        } else {
            top = 0;
        }
        return top;
    }

    /**
     * 不支持非2的幂纹理时，取不小于size的2的幂
     */
    public static final int getTextureSize(int size) {
        // Returns size unchanged while non-power-of-two textures are allowed.
        if (mIsNonPowerOfTwo) {
            return size;
        }
        int shift = 0;
        int value = size;
        // shift ends as floor(log2(size)). Example: 300 gives 8, so 256 is the starting candidate.
        while (value > 1) {
            value >>= 1;
            shift++;
        }
        int textureSize = 1 << shift;
        // A candidate smaller than size is doubled. Example: 300 gives 512 while 256 stays 256;
        // sizes of 1 or less give 1.
        return textureSize < size ? textureSize << 1 : textureSize;
    }

    public static final String getUrledParamStr(Map<String, String> params) {
        StringBuilder builder = new StringBuilder(10);
        builder.setLength(0);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                // Values go through the deprecated one-argument URLEncoder.encode, which uses the
                // platform default charset, while keys are written raw; pairs follow the map's
                // iteration order. Example: {a: "x y"} gives "a=x+y".
                builder.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }
        }
        String result = builder.toString();
        if (result.length() < 1) {
            return "";
        }
        // The trailing & left by the loop is cut off; an empty builder gives "".
        return result.substring(0, result.length() - 1);
    }

    public static final String getUrledParamStr(Map<String, String> params, String excludeKey) {
        StringBuilder builder = new StringBuilder(10);
        builder.setLength(0);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            // Same as the overload above, except that the pair whose key equals excludeKey is left
            // out.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !key.equals(excludeKey)) {
                builder.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }
        }
        String result = builder.toString();
        if (result.length() < 1) {
            return "";
        }
        return result.substring(0, result.length() - 1);
    }

    public static int getyyyyMMdd(long millis) {
        return Integer.parseInt(DateFormat.format("", millis).toString());
    }

    public static String getyyyy_MM_dd(long millis) {
        // Formatted by android.text.format.DateFormat in the default time zone.
        return DateFormat.format("yyyy-MM-dd", millis).toString();
    }

    public static String getyyyy_MM_dd_HH_mm_ss(long millis) {
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", millis).toString();
    }

    @TargetApi(14)
    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        // The framework bool config_showNavigationBar is used when it exists. A system override of
        // "1" hides the bar and "0" shows it; any other value keeps the config value.
        int resId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resId != 0) {
            boolean hasNav = resources.getBoolean(resId);
            String navBarOverride = getNavBarOverride();
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        }
        // Without that resource, a device that has no permanent menu key is taken to have a
        // navigation bar.
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static boolean hasNavigationBar(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean hasNavigationBar = true;
        if (display == null) {
            return true;
        }
        int height = display.getHeight();
        try {
            Method method = display.getClass().getMethod("getRawHeight");
            method.setAccessible(true);
            // Height equal to the raw height from the hidden getRawHeight means nothing is
            // reserved for a bar. A failed reflection call keeps the default, true.
            if ((Integer) method.invoke(display) == height) {
                hasNavigationBar = false;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return hasNavigationBar;
    }

    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method is active, using the view's window token.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInputWindow(BaseFragment fragment) {
        // The fragment must be attached with a created view: both getActivity() and getView() are
        // used without null checks.
        InputMethodManager imm = (InputMethodManager) fragment.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
        }
    }

    /**
     * 当前时间是否在禁用时段内
     */
    public static boolean inAppDisableTime() {
        // Defaults to a 00:00-05:00 window. Both parsed times must be valid, and both ends of the
        // window are inclusive.
        String start = SPHelper.getInstance().getString("key_disable_start", "00:00");
        String end = SPHelper.getInstance().getString("key_disable_end", "05:00");
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
            return false;
        }
        try {
            int startMinute = parseMinutesOfDay(start);
            int endMinute = parseMinutesOfDay(end);
            if (startMinute >= 0 && endMinute >= 0) {
                long serverTime = getServerTimeOrPhoneTime();
                // When server and phone clocks differ by less than a minute the phone time is
                // used; otherwise the server time is.
                long phoneTime = System.currentTimeMillis();
                // 服务器时间与本机时间相差不到一分钟时使用本机时间
                long now = Math.abs(serverTime - phoneTime) < 60000L ? phoneTime : serverTime;
                // Example: epoch 0 plus eight hours is 28,800,000 ms, mod one day and divided by
                // 60,000 gives minute 480, that is 08:00.
                int minuteOfDay = (int) ((now + timezoneOffsetMillis) % 86400000L / 60000L);
                // start <= end is a same-day window. Example: 00:00-05:00 gives 0 to 300, so
                // minute 480 is outside.
                if (startMinute <= endMinute) {
                    return minuteOfDay >= startMinute && minuteOfDay <= endMinute;
                }
                // start > end wraps past midnight. Example: 22:00-06:00 gives 1320 and 360; minute
                // 1400 and minute 300 are inside, minute 700 is not.
                return minuteOfDay >= startMinute || minuteOfDay <= endMinute;
            }
            LOG.W(appDisableTimeTag, "invalid disable time config, start=" + start + ", end=" + end);
            return false;
        } catch (Throwable e) {
            LOG.E(appDisableTimeTag, "check disable time failed", e);
            return false;
        }
    }

    public static boolean isBefYesterToday(int date) {
        // Each of these checks compares getCurrDate() with date plus a fixed offset using plain
        // integer arithmetic.
        return getCurrDate() == date + 2;
    }

    public static boolean isGreaterAndroidP() {
        return Build.VERSION.SDK_INT > 28;
    }

    public static boolean isJsonString(String str) {
        try {
            // Only a JSON object passes; arrays and bare values throw, are logged and give false.
            new org.json.JSONObject(str);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    public static boolean isMinMonth(int date) {
        return getCurrDate() <= date + 30;
    }

    public static boolean isMinWeekly(int date) {
        return getCurrDate() <= date + 7;
    }

    public static boolean isMonth(int date) {
        return getCurrDate() == date + 30;
    }

    public static boolean isToday(int date) {
        return getCurrDate() == date;
    }

    public static boolean isWeekly(int date) {
        return getCurrDate() == date + 7;
    }

    public static boolean isYear(int date) {
        return getCurrDate() >= date + 360;
    }

    public static boolean isYesterToday(int date) {
        return getCurrDate() == date + 1;
    }

    public static String makePageUrl(String page) {
        // Both builders add their fixed scheme prefix in front of the name, with no encoding.
        return "page://main/" + page;
    }

    public static String makePluginUrl(String plugin) {
        return "plugin://" + plugin;
    }

    public static void notifyAppWidgetDataChangedIfNeed(boolean isForceUpdate) {
        Intent intent = new Intent();
        intent.setAction("com.torbedor.read.edu.app_widget.update");
        intent.putExtra("isForceUpdate", isForceUpdate);
        // Only receivers holding CONSTANT.PERMISSION_BROADCAST get the update broadcast.
        APP.getAppContext().sendBroadcast(intent, CONSTANT.PERMISSION_BROADCAST);
    }

    public static <T> void onFetchFail(FetchCallback<T> callback, int code, String msg) {
        // Both fetch helpers post to the application handler, so the callback runs later on that
        // handler's thread and never inside the caller's stack; a null callback is checked only
        // when the runnable runs.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    public static <T> void onFetchSuccess(FetchCallback<T> callback, T data, boolean fromCache) {
        // data and fromCache are captured when the runnable is posted and delivered unchanged.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(data, fromCache);
                }
            }
        });
    }

    /**
     * 根据类型和进出方向设置Activity切换动画
     */
    public static void overridePendingTransition(Activity activity, int type, boolean isEnter) {
        if (activity == null) {
            return;
        }
        int pushLeftOut = R.anim.push_left_out;
        int pushLeftIn = R.anim.push_left_in;
        // Type 0 slides from the left when entering and out to the left when leaving.
        if (type == 0) {
            activity.overridePendingTransition(isEnter ? pushLeftIn : 0, isEnter ? 0 : pushLeftOut);
            return;
        }
        int pushBottomOut = R.anim.push_bottom_out;
        int pushTopOut = R.anim.push_top_out;
        int pushRightOut = R.anim.push_right_out;
        int pushTopIn = R.anim.push_top_in;
        int pushBottomIn = R.anim.push_bottom_in;
        int pushRightIn = R.anim.push_right_in;
        // Each case picks an enter and an exit animation for the direction isEnter selects; 0
        // means no animation on that side.
        switch (type) {
            case 2:
                activity.overridePendingTransition(isEnter ? pushLeftIn : 0, 0);
                break;
            case 3:
                activity.overridePendingTransition(isEnter ? pushRightIn : 0, isEnter ? 0 : pushRightOut);
                break;
            case 4:
                activity.overridePendingTransition(isEnter ? pushRightIn : 0, isEnter ? 0 : pushLeftOut);
                break;
            case 5:
                activity.overridePendingTransition(isEnter ? pushRightIn : 0, 0);
                break;
            case 6:
                activity.overridePendingTransition(isEnter ? pushBottomIn : 0, isEnter ? 0 : pushTopOut);
                break;
            case 7:
                activity.overridePendingTransition(isEnter ? pushBottomIn : 0, isEnter ? 0 : pushBottomOut);
                break;
            case 8:
                activity.overridePendingTransition(isEnter ? pushBottomIn : 0, 0);
                break;
            case 9:
                activity.overridePendingTransition(isEnter ? pushTopIn : 0, isEnter ? 0 : pushTopOut);
                break;
            case 10:
                activity.overridePendingTransition(isEnter ? pushTopIn : 0, isEnter ? 0 : pushBottomOut);
                break;
            case 11:
                activity.overridePendingTransition(isEnter ? pushTopIn : 0, 0);
                break;
            case 12:
                activity.overridePendingTransition(0, 0);
                break;
            case 13:
                activity.overridePendingTransition(0, isEnter ? 0 : pushRightOut);
                break;
            case 14:
                activity.overridePendingTransition(0, isEnter ? 0 : pushLeftOut);
                break;
            case 15:
                activity.overridePendingTransition(0, isEnter ? 0 : pushTopOut);
                break;
            case 16:
                activity.overridePendingTransition(0, isEnter ? 0 : pushBottomOut);
                break;
            default:
                // Type 1 and any unlisted type fall here: pushLeftIn when entering, and when
                // leaving pushRightIn for the incoming screen with pushRightOut for the outgoing
                // one.
                activity.overridePendingTransition(isEnter ? pushLeftIn : pushRightIn, isEnter ? 0 : pushRightOut);
                break;
        }
    }

    public static String pinUrlParam(String url, String param) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A "?" anywhere in the URL means the query has started, so "&" is used. Example: "a?x=1"
        // with "y=2" gives "a?x=1&y=2".
        return url.indexOf('?') >= 0 ? url + "&" + param : url + "?" + param;
    }

    public static String replaceUrlParam(String url, String key, String value) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            // contains is a plain substring test. When the key text appears only outside a query
            // parameter, the regex below matches nothing and the URL comes back unchanged.
            if (url.contains(key)) {
                // The lookbehind anchors the key to just after ? or &, and quote and
                // quoteReplacement make special characters in the key and value literal. Example:
                // "a?x=1&y=2" with y = 3 gives "a?x=1&y=3".
                url = url.replaceAll("(?<=[?&])" + Pattern.quote(key) + "=[^&]*", Matcher.quoteReplacement(key + "=" + value));
            } else {
                url = pinUrlParam(url, key + "=" + value);
            }
        }
        return url;
    }

    public static void setCursorColor(EditText editText, @ColorInt int color) {
        try {
            // Reads private fields of TextView and its Editor through reflection; any failure is
            // ignored and the cursor keeps its color.
            Field cursorResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorResField.setAccessible(true);
            int cursorRes = cursorResField.getInt(editText);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), cursorRes);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The same tinted drawable object is used for both cursor slots.
            Drawable[] drawables = { drawable, drawable };
            Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(editor, drawables);
        } catch (Exception e) {
        }
    }

    public static void setFragmentManagerViewModel(FragmentManager manager) {
        if (manager != null) {
            // The manager's mNonConfig field is replaced with a new FragmentManagerViewModel built
            // with false; if construction fails, the field is set to null.
            setField(manager, "mNonConfig", singleParamInstanceObject(
                    "androidx.fragment.app.FragmentManagerViewModel", Boolean.FALSE, boolean.class));
        }
    }

    public static Object singleParamInstanceObject(String className, Object param, Class<?> paramType) {
        try {
            // The constructor is matched by exact parameter type and made accessible, so
            // non-public constructors can be used.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(paramType);
            constructor.setAccessible(true);
            return constructor.newInstance(param);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Each reflection failure prints its stack trace and ends here with null.
        return null;
    }

    public static void sortServerIdeaBeanList(ArrayList<OthersIdea> list) {
        // A non-empty topic_id that is not numeric makes parseInt throw, and the exception leaves
        // the sort.
        Collections.sort(list, new Comparator<OthersIdea>() {
            @Override
            public int compare(OthersIdea first, OthersIdea second) {
                // Highest topic id first; an empty id counts as 0, so it goes last.
                return Integer.compare(TextUtils.isEmpty(second.topic_id) ? 0 : Integer.parseInt(second.topic_id),
                        TextUtils.isEmpty(first.topic_id) ? 0 : Integer.parseInt(first.topic_id));
            }
        });
    }

    public static int sp2px(Context context, float sp) {
        // Rounds half up using scaledDensity, so the user's font scale is included; spToPixel adds
        // 1 instead.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static Date stringToDate(String dateStr, String format) {
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                // A new formatter is built per call in the default locale; an empty string or a
                // parse failure gives null.
                return new SimpleDateFormat(format).parse(dateStr);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return null;
    }

    public static Map<String, String> toMap(org.json.JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            // Values are stringified: nested objects and arrays become their JSON text, and
            // JSONObject.NULL becomes "null".
            map.put(key, json.get(key).toString());
        }
        return map;
    }

    public static boolean toastSdcard() {
        // Returns true when an error toast was shown: no storage first, then not enough free
        // space.
        boolean hasError = true;
        if (!SDCARD.hasSdcard()) {
            ToastHelper.show(R.string.tip_sdcard_error);
        } else if (!SDCARD.hasFreeSpace()) {
            ToastHelper.show(R.string.storage_not_min_freeSpcae);
        } else {
            hasError = false;
        }
        return hasError;
    }

    public static final String urlEncode(String str) {
        if (str == null) {
            return str;
        }
        try {
            // Form encoding in UTF-8, so spaces become "+"; null is returned as null.
            str = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    public static int getAlphaColor(float alpha, int color) {
        // Only the alpha byte is scaled, and RGB is kept. Example: 0x80FF0000 with 0.5 gives
        // 0x40FF0000; alpha above 1 can overflow the top byte.
        return (int) (((color >> 24) & 0xff) * alpha) << 24 | ((color >> 16) & 0xff) << 16
                | ((color >> 8) & 0xff) << 8 | color & 0xff;
    }

    public static boolean isRange(int min, int max, int value) {
        // Inclusive at both ends: isRange(1, 5, 5) is true.
        return value >= min && value <= max;
    }
}
