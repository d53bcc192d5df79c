/*
 * Keeps comic and cartoon reading state in three places: static flags for the current open (web
 * origin, first open, whole-book purchase, batch head result) plus a shared list of download
 * events, flags stored through SPHelper for guides and chapter sorting, and one read-mode integer
 * per type in ConfigMgr's read config. A read mode packs a portrait style into the MASK_FLAGS
 * bits, a landscape style into the SCALE_MASK bits and the orientation into ORIENTATION_BIT. The
 * orientation and style getters call initReadModeIfNeeded first, so an unset mode receives
 * defaults before it is read. The class can also list the files in the DRM and cartoon cache
 * directories whose names contain the book's name start from PATH.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import app.core.CartoonDownloadEvent;
import app.core.CartoonPageRef;

public class CartoonHelper {

    /**
     * Static and shared by every caller. getLstDownloadResult returns this same list, and
     * clearDownloadResults and addDownloadResult recreate it if it is ever null.
     */
    private static List<CartoonDownloadEvent> lstDownloadResult = new ArrayList<CartoonDownloadEvent>();

    /**
     * Read-mode bit layout: MODE_SINGLE_PAGE and MODE_DOUBLE_PAGE fit inside MASK_FLAGS,
     * MODE_SCROLL and MODE_FLIP fit inside SCALE_MASK, MASK_ALL_BITS covers both fields, and
     * ORIENTATION_BIT lies above all of them.
     */
    private static final int MASK_FLAGS = 3;
    /**
     * Read only by hasModeBits, for type 0.
     */
    private static final int MASK_FLAGS_B = 11;
    private static final int MASK_ALL_BITS = 15;
    public static final int MODE_DOUBLE_PAGE = 2;
    public static final int MODE_EXTRA = 5;
    public static final int MODE_FLIP = 8;
    public static final int MODE_NONE = 0;
    public static final int MODE_SCROLL = 4;
    public static final int MODE_SINGLE_PAGE = 1;
    private static boolean fromWeb = false;
    private static boolean firstOpenBook = false;
    private static boolean wholeBookPayed = false;
    private static CartoonPageRef headResultForBatch = null;
    public static final int DEFAULT_LIMIT = 1000;
    /**
     * Equal to 1 << 4, which is the value setPortraitMode gets by shifting ORIENTATION_LANDSCAPE
     * left by four.
     */
    private static final int ORIENTATION_BIT = 16;

    private static final int SCALE_MASK = 12;
    /**
     * 默认 竖屏阅读
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int TYPE_COMIC = 1;


    /**
     * The filter does the collecting: it adds the absolute path of each DRM directory entry whose
     * name contains the book's name start. accept returns false, so listFiles itself returns
     * nothing and its result is ignored. A missing directory gives an empty list.
     */
    public static final ArrayList<String> listDrmPaints(final int bookId) {
        final ArrayList<String> result = new ArrayList<String>();
        File dir = new File(PATH.getDRMDir());
        if (dir.exists() && dir.isDirectory()) {
            dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.indexOf(PATH.getCartoonDirNameStart(String.valueOf(bookId)))
                        >= 0) {
                        String path = dir.getAbsolutePath() + File.separator + filename;
                        result.add(path);
                    }
                    return false;
                }
            });
        }
        
        return result;
    }

    /**
     * Performs the same scan as listDrmPaints, but over the cartoon cache directory.
     */
    public static final ArrayList<String> listCachePaints(final int bookId) {
        final ArrayList<String> result = new ArrayList<>();
        File dir = new File(PATH.getCartoonCacheDir());
        if (dir.exists() && dir.isDirectory()) {
            dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.indexOf(PATH.getCartoonDirNameStart(String.valueOf(bookId)))
                        >= 0) {
                        String path = dir.getAbsolutePath() + File.separator + filename;
                        result.add(path);
                    }
                    return false;
                }
            });
        }
        return result;
    }

    /**
     * Reads the per-book key chapter_sort_ followed by the id; an unset key means false.
     */
    public static final boolean isChapterSortEnabled(String bookId) {
        return SPHelper.getInstance().getBoolean("chapter_sort_" + bookId, false);
    }

    public static final void clearDownloadResults() {
        if (lstDownloadResult == null) {
            lstDownloadResult = new ArrayList<CartoonDownloadEvent>();
        }
        lstDownloadResult.clear();
    }

    /**
     * Fills in defaults for both read modes. A comic mode of MODE_NONE becomes 22. A cartoon mode
     * with no SCALE_MASK bit becomes 9 if it was 0, or gets MODE_FLIP ORed in otherwise. Both
     * results keep a SCALE_MASK bit (9 & 12 = 8), so this block does not run again while that
     * stays true.
     */
    private static void initReadModeIfNeeded() {
        if (ConfigMgr.getInstance().getReadConfig().mComicReadMode == MODE_NONE) {
            ConfigMgr.getInstance().getReadConfig().setComicReadMode(22);

        }
        if ((ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & SCALE_MASK) == 0) {
            int mode = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode;
            mode = mode == MODE_NONE ? 9 : MODE_FLIP | mode;
            // ORIENTATION_BIT is added when the ReadSetting preference ScreenPortrait is false.
            // When the preference is unset, it defaults to the opposite of K12Rely.isLandscape().
            if (!APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode()).getBoolean("ScreenPortrait", !K12Rely.isLandscape())) {
                mode = mode | ORIENTATION_BIT;
            }
            ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
        }
    }

    public static final boolean isDoubleClickZoomable() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonDoubleClickZoomable;
    }

    public static final boolean isFirstOpenBook() {
        return firstOpenBook;
    }

    public static final CartoonPageRef getHeadResultForBatch() {
        return headResultForBatch;
    }

    public static final List<CartoonDownloadEvent> getLstDownloadResult() {
        return lstDownloadResult;
    }

    public static final boolean isFromWeb() {
        return fromWeb;
    }

    public static final boolean isNetworkAlertEnable() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonNetAlertEnable;
    }

    public static final boolean isSensorEnable() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonSensorEnable;
    }

    /**
     * Replaces one style field of the chosen mode: isBaseFlag clears the MASK_FLAGS bits,
     * otherwise the SCALE_MASK bits are cleared, and then flags is ORed in. flags is not masked,
     * so any bits it has outside the cleared field are added too. Type 1 writes the comic mode and
     * any other type the cartoon mode. Example: cartoon mode 25, isBaseFlag false, flags 4 gives
     * 25 & ~12 = 17, then 17 | 4 = 21.
     */
    public static final void setModeFlags(boolean isBaseFlag, int type, int flags) {
        int mask = isBaseFlag ? MASK_FLAGS : SCALE_MASK;
        if (type == 1) {
            int mode = (ConfigMgr.getInstance().getReadConfig().mComicReadMode & ~mask) | flags;
            ConfigMgr.getInstance().getReadConfig().setComicReadMode(mode);
        } else {
            int mode = (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & ~mask) | flags;
            ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
        }

    }

    /**
     * Portrait means ORIENTATION_BIT is clear in the mode. TYPE_COMIC reads the comic mode and any
     * other type reads the cartoon mode.
     */
    public static final boolean isPortraitMode(int type) {
        initReadModeIfNeeded();
        boolean result = true;
        if (type == TYPE_COMIC) {
            result = (ConfigMgr.getInstance().getReadConfig().mComicReadMode & ORIENTATION_BIT)
                    == ORIENTATION_PORTRAIT;
        } else {
            result = (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & ORIENTATION_BIT)
                    == ORIENTATION_PORTRAIT;
        }
        return result;
    }

    public static final boolean isWholeBookPayed() {
        return wholeBookPayed;
    }

    /**
     * The stored flag records that the guide was shown, so an unset key (false) means the guide
     * should appear.
     */
    public static final boolean shouldShowChapterDownloadGuide() {
        boolean result = SPHelper.getInstance().getBoolean("CartoonGuideChapterDownload", false);
        return !result;
    }

    public static final boolean shouldShowMenuFunctionGuide() {
        boolean result = SPHelper.getInstance().getBoolean("MenuGuideFunction", false);
        return !result;
    }

    /**
     * Portrait and landscape keep separate flags, MenuGuide_p and MenuGuide_l, which are the same
     * keys setMenuGuideShown writes.
     */
    public static final boolean shouldShowMenuGuide(boolean isportrait) {
        boolean result = false;
        if (isportrait) {
            result = SPHelper.getInstance().getBoolean("MenuGuide_p", false);
        } else {
            result = SPHelper.getInstance().getBoolean("MenuGuide_l", false);
        }
        return !result;
    }

    public static final void setChapterDownloadGuideShown(boolean enable) {
        SPHelper.getInstance().setBoolean("CartoonGuideChapterDownload", enable);
    }


    public static final void setChapterSortEnabled(String bookId, boolean enabled) {
        SPHelper.getInstance().setBoolean("chapter_sort_" + bookId, enabled);
    }

    public static final void setMenuGuideShown(boolean portrait, boolean enable) {
        if (portrait) {
            SPHelper.getInstance().setBoolean("MenuGuide_p", enable);
        } else {
            SPHelper.getInstance().setBoolean("MenuGuide_l", enable);
        }
    }

    /**
     * A null event is ignored.
     */
    public static final void addDownloadResult(CartoonDownloadEvent downloadResult) {
        if (downloadResult == null) {
            return;
        }
        if (lstDownloadResult == null) {
            lstDownloadResult = new ArrayList<CartoonDownloadEvent>();
        }
        lstDownloadResult.add(downloadResult);
    }

    public static final void setDoubleClickZoomable(boolean isEnable) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonDoubleClickZoom(isEnable);
    }

    public static final void setFristOpenBook(boolean isFrist) {
        firstOpenBook = isFrist;
    }

    public static final void setFromWeb(boolean isFromWeb) {
        fromWeb = isFromWeb;
    }

    public static final void setHeadResultForBatch(CartoonPageRef headResult) {
        headResultForBatch = headResult;
    }

    public static final void setNetworkAlertEnable(boolean isEnable) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonNetworkAlert(isEnable);
    }

    public static final void setSensorEnable(boolean isEnable) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonSensorEnable(isEnable);
    }

    public static final void setWholeBookPayed(boolean payed) {
        wholeBookPayed = payed;
    }

    public static final void setMenuFunctionGuideShown(boolean enable) {
        SPHelper.getInstance().setBoolean("MenuGuideFunction", enable);
    }

    /**
     * Writes the orientation bit and keeps only the four low style bits, so every higher bit is
     * cleared. Example: setting comic mode 22 to portrait gives 0 | (22 & 15) = 6, and setting it
     * to landscape gives 16 | 6 = 22.
     */
    public static final void setPortraitMode(int type, boolean isPortrait) {
        int orientation = isPortrait ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
        orientation = orientation << 4;
        if (type == TYPE_COMIC) {
            int mode = orientation | (ConfigMgr.getInstance().getReadConfig().mComicReadMode
                    & MASK_ALL_BITS);
            ConfigMgr.getInstance().getReadConfig().setComicReadMode(mode);
        } else {
            int mode = orientation | (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode
                    & MASK_ALL_BITS);
            ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
        }
    }

    /**
     * 根据页面模式、位置和打开方式计算模式标记
     */
    public static final int computeModeFlag(int modeType, int position, boolean isOpenByArrow) {
        // When opened by arrow, position 0 gives MODE_SINGLE_PAGE and any other position gives
        // MODE_DOUBLE_PAGE. Otherwise modeType 0 gives MODE_FLIP, and a non-zero modeType gives
        // MODE_SCROLL at position 0 and MODE_FLIP at any other position.
        if (isOpenByArrow) {
            return position == 0 ? MODE_SINGLE_PAGE
                    : MODE_DOUBLE_PAGE;
        } else {
            return modeType == 0 ? MODE_FLIP :
                    (position == 0 ? MODE_SCROLL :
                            MODE_FLIP);
        }
    }

    public static boolean isPageSwitchable(int flag, int position, boolean isOpenByArrow) {
        // True only when flag is 0, and then only if the page was opened by arrow or position is
        // not 0.
        return (position != 0 || isOpenByArrow) && flag == 0;
    }

    /** screenMode is the chapter's mask of allowed styles; 0 allows every style. */
    public static boolean isModeSupported(int screenMode, int modeStyle) {
        return screenMode == MODE_NONE || (screenMode & modeStyle) != 0;
    }

    /** readMode 0 is left-right paging, 1 up-down scrolling; paging needs its style allowed. */
    public static boolean isPageMode(int readMode, int screenMode, boolean isPortrait) {
        return readMode == 0 && isModeSupported(screenMode, isPortrait ? MODE_SINGLE_PAGE : MODE_SCROLL);
    }

    /**
     * The style saved for this orientation (portrait in the low two bits, landscape in the scale
     * bits); with none saved, readMode 0 gives the single-page style and any other the second one.
     */
    public static int getModeStyle(int type, int readMode, boolean isPortrait) {
        initReadModeIfNeeded();
        int mode = type == TYPE_COMIC ? ConfigMgr.getInstance().getReadConfig().mComicReadMode
                : ConfigMgr.getInstance().getReadConfig().mCartoonReadMode;
        // Portrait reads the MASK_FLAGS field and landscape the SCALE_MASK field, matching the
        // field saveReadStyle writes for the same orientation.
        int style = mode & (isPortrait ? MASK_FLAGS : SCALE_MASK);
        if (style != 0) {
            return style;
        }
        if (readMode == 0) {
            return isPortrait ? MODE_SINGLE_PAGE : MODE_SCROLL;
        }
        return isPortrait ? MODE_DOUBLE_PAGE : MODE_FLIP;
    }

    /**
     * isPortrait is passed as setModeFlags' isBaseFlag, so a portrait style lands in the
     * MASK_FLAGS bits and a landscape style in SCALE_MASK, the fields getModeStyle reads back.
     */
    public static void saveReadStyle(boolean isPortrait, int type, int modeStyle) {
        setModeFlags(isPortrait, type, modeStyle);
    }

    /**
     * Type 0 tests the MASK_FLAGS_B bits (11) of infoMask, and type 1 tests all four style bits.
     * Any other type returns true without looking at infoMask.
     */
    public static boolean hasModeBits(int type, int infoMask) {
        switch (type) {
            case 0:
                return (infoMask & MASK_FLAGS_B) != 0;
            case 1:
                return (infoMask & MASK_ALL_BITS) != 0;
            default:
                return true;
        }
    }
}
