/*
 * Resolves font names used by book content to Android Typeface objects. refreshFonts scans a
 * directory tree and a few system font paths into mFontFileMap (lower-cased face name to file) and
 * mFontList. mapZYFonts then adds the fixed alias names from FONT_NAME_MAP, so a lookup by alias
 * reaches the same file as the face name; addNewFont extends both collections one file at a time.
 * getTypeFace, isSupportFont and fixZYFontName read these maps, and FontCache loads the actual
 * Typeface by absolute path. All of this state lives in the single shared instance, so a refresh
 * or release changes what every caller sees.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;
import android.os.Environment;

import com.torbedor.iReader.JNI.graphics.ITypefaceManager;
import com.torbedor.iReader.app.FontCache;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TypefaceManager implements ITypefaceManager
{	
	/**
	 * Alias to face name pairs. mapFont lower-cases both and links each alias to whatever file is
	 * already registered for its face, so an alias resolves only once a font with that face name
	 * has been scanned or added. Two aliases may share one face, e.g. ZY-SONGTI and ZY-ZW-SONGTI.
	 */
	public static final String[][] FONT_NAME_MAP = new String[][] {
        {"ZY-HEITI","方正悠黑"},				//黑体
        {"ZY-FANGSONG","方正仿宋"},				//仿宋
        {"ZY-XIHEITI","方正悠黑 511M"},			//黑体2
        {"ZY-KAITI","方正新楷体"},				//楷体
        {"ZY-SONGTI","方正新书宋"},				//宋体
        {"ZY-XIAOBIAOSONG","方正小标宋"},		// 小标宋
        {"ZY-ZW-SONGTI","方正新书宋"},			// 宋体
        {"ZY-ZW-HEITI","方正悠黑"},				// 黑体
        {"ZY-LIBIAN","方正隶变"},				// 隶变
        {"ZY-SERIF","Noto Serif"},				//衬线
        {"ZY-CODE","Inconsolata"},				//代码
        {"ZY-SYMBOL","Noto Serif"},				//符号
        {"ZY-HANDWRITTEN", "Niconne"},			//手写
        {"ZY-SANSSERIF-B","Quattrocento Sans"},	//无衬线粗体
        {"ZY-SANSSERIF","Questrial"}			//无衬线
    };

	/**
	 * Alias to absolute path pairs; refreshFonts registers each one only when its file exists,
	 * adding the alias as both a file-map key and a font-list entry.
	 */
	public static final String[][] SYSTEM_FONT_NAME_MAP = new String[][] {
        {"ZY-SYSTEM","/system/fonts/DroidSansFallback.ttf"},	//系统
        {"ZY-CODE","/system/fonts/DroidSans.ttf"},					//系统代码
        {"ZY-SERIF","/system/fonts/DroidSans.ttf"},				//系统衬线
        {"ZY-SYMBOL","/system/fonts/DroidSans.ttf"}				//系统符号
    };

	public static final int TYPEFACE_MAX_CACHE = 10;
	
	private static final TypefaceManager mInstance = new TypefaceManager();
	
	/**
	 * Lower-cased alias to lower-cased face name. An alias keeps its first mapping because mapFont
	 * never overwrites an entry, and neither refreshFonts nor releaseFonts clears this map.
	 */
	private HashMap<String, String> mFontNameMap = new HashMap<String, String>();
	/**
	 * Lower-cased face or alias name to font file; getTypeFace and isSupportFont look keys up
	 * exactly as passed, without lower-casing them.
	 */
	private HashMap<String, File> mFontFileMap = new HashMap<String, File>();
	/**
	 * Face names in the order they were found; duplicates can occur because addNewFont and the
	 * scan add names without checking. getFontList returns this same list object.
	 */
	private ArrayList<String> mFontList = new ArrayList<String>();
	private ArrayList<TypefaceItem> mTypefaceBuff = new ArrayList<TypefaceItem>();
	
	private FontNameReader mCurFont = new FontNameReader();

	private TypefaceManager() {
	}
	
	@SuppressWarnings("unused")
	@Deprecated
	private Typeface addFont(String name, File file) {
		if (null == file) {
			return null;
		}

		Typeface typeFace = FontCache.getInstance().getTypeface(file.getAbsolutePath());
		
		return typeFace;
	}

	public static TypefaceManager getInstance() {
		return mInstance;
	}
	
	/**
	 * Records alias to face only when the alias is new, but copies the face's file to the alias
	 * key on every call. Re-running it after more fonts arrive therefore fills in aliases whose
	 * face was missing before, and it can replace a system path stored under zy-code, zy-serif or
	 * zy-symbol with the file for the listed face.
	 */
	private void mapFont(String aliasName, String faceName) {
		faceName = faceName.toLowerCase();
		aliasName = aliasName.toLowerCase();
		if (!mFontNameMap.containsKey(aliasName)) {
			mFontNameMap.put(aliasName, faceName);			
		}
		File f = mFontFileMap.get(faceName);
		if (f != null) {
			mFontFileMap.put(aliasName, f);			
		}
	}
	
	private void mapZYFonts() {
		for (int i = 0; i < FONT_NAME_MAP.length; ++i) {
			mapFont(FONT_NAME_MAP[i][0], FONT_NAME_MAP[i][1]);
		}
	}
	
	/**
	 * Registers one file under the face name FontNameReader reads from it; a null name ends the
	 * call with nothing added. Any exception is logged and swallowed, leaving the maps as they
	 * were at that point.
	 */
	public void addNewFont(String sFilePath) {
		try {
			// 跳过以cishu开头的字体文件
			if (sFilePath != null) {
				File fontFile = new File(sFilePath);
				String fileName = fontFile.getName().toLowerCase();
				if (fileName.startsWith("cishu")) {
					LOG.W("TypefaceManager", "Skip adding font starting with 'cishu': " + sFilePath);
					return;
				}
			}

			String fontName = mCurFont.getFontNameFromPath(sFilePath);
			if (fontName == null) {
				return;
			}

			fontName = fontName.toLowerCase();
			
			mFontFileMap.put(fontName, new File(sFilePath));
			mFontList.add(fontName);
			
			// Re-links aliases, so any alias whose face is this new font now resolves to its file.
			mapZYFonts();
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Rewrites the array in place. Each non-null entry becomes the face name mapped to its
	 * lower-cased form, or the empty string when it is not a known alias, and null entries stay
	 * null. Example: {"ZY-KAITI", "Arial", null} becomes {the face for zy-kaiti, "", null}.
	 */
	public void fixZYFontName(String[] names) {
		if (names == null) {
			return;
		}
		
		for (int i = 0; i < names.length; ++i) {
			if (names[i] == null) {
				continue;
			}
			names[i] = names[i].toLowerCase();
			if (mFontNameMap.containsKey(names[i])) {
				names[i] = mFontNameMap.get(names[i]);
			} else {
				names[i] = "";
			}
		}
	}
	
	public List<String> getFontList() {
		return mFontList;
	}

	/*
	 * 获取字体详细信息 style 对应android系统支持的ITALIC BOLD默认字体 NORMAL 普通
	 */
	@Override
	public Typeface getTypeFace(String sFontName, int style) {
		// Tries these in order: the file registered under the exact name; the built-in monospace,
		// serif or sans-serif face for the three ZY- names, ignoring case; then, if the read
		// config allows changing epub fonts, the file for the configured font family. Anything
		// still unresolved falls back to the default face for style. The style is applied only on
		// that fallback, not to faces loaded from files.
		if (sFontName == null) {
			return Typeface.defaultFromStyle(style);
		}
		
		Typeface tempTypeface = null;		
		File f = mFontFileMap.get(sFontName);
		if (f != null) {
			tempTypeface = FontCache.getInstance().getTypeface(f.getAbsolutePath()); 
		}
		if (tempTypeface != null) {
			return tempTypeface;
		}
		
		// 对可能的字体名进行转换
		if (sFontName.compareToIgnoreCase("ZY-CODE") == 0) {
			tempTypeface = Typeface.MONOSPACE;
		} else if (sFontName.compareToIgnoreCase("ZY-SERIF") == 0) {
			tempTypeface = Typeface.SERIF;
		} else if (sFontName.compareToIgnoreCase("ZY-SYMBOL") == 0) {
			tempTypeface = Typeface.SANS_SERIF;
		} else {
			if (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont) {
				sFontName = ConfigMgr.getInstance().getReadConfig().mFontFamily;
				f = mFontFileMap.get(sFontName);
				if (f != null) {
					tempTypeface = FontCache.getInstance().getTypeface(f.getAbsolutePath()); 
				} 
				if (tempTypeface == null) {
					tempTypeface = Typeface.defaultFromStyle(style);
				}
			} else {
				tempTypeface = Typeface.defaultFromStyle(style);
			}
		}
		return tempTypeface;
	}
	
	/**
	 * @param sFontName
	 * @return 是否支持该字体
	 */
	public boolean isSupportFont(String sFontName) {
		// sFontName must be non-null. Returns true when the exact key has a file, or when the name
		// is one of the three ZY- names that getTypeFace can serve from built-in faces.
		if (mFontFileMap.containsKey(sFontName)
				|| sFontName.compareToIgnoreCase("ZY-CODE") == 0				//系统代码
				|| sFontName.compareToIgnoreCase("ZY-SERIF") == 0				//系统衬线
				|| sFontName.compareToIgnoreCase("ZY-SYMBOL") == 0) {			//系统符号
			return true;
		} else {
			return false;
		}
	}
		
	@Override
	public boolean isHyFontSupport(String name) {
		return false;
	}
	
	@Override
	public String getHyFontPath(String name) {
		return null;
	}
	
	/**
	 * Rebuilds the file map and list from scratch. Both are cleared first, so if external storage
	 * is not mounted the method returns with them empty and no system fonts registered. A failure
	 * while reading the storage state is only logged, and the scan goes on. The array that
	 * dir.list returns is ignored; the filter is used only to fill the maps.
	 */
	public void refreshFonts(File dir) {			
		mFontFileMap.clear();
		mFontList.clear();
		
		try {
			String externalStorageState = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
				return;
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
						
		if (dir.exists()) {
			dir.list(new FilenameFilter() {
				public String ttf = null;
				public String fontName = null;
				public File fontFile = null;

				@Override
				public boolean accept(File dir, String fileName) {
					File file = new File(dir, fileName);
					if (file.isFile()) {
						// 跳过以cishu开头的字体文件
						if (fileName.toLowerCase().startsWith("cishu")) {
							LOG.W("TypefaceManager", "Skip scanning font starting with 'cishu': " + fileName);
							return false;
						}
						// Joins dir and name as a string path. Any exception while reading the
						// face name skips that file silently, because the catch is empty.
						ttf = dir + "/" + fileName;
						try {
							fontName = mCurFont.getFontNameFromPath(ttf);
							fontName = fontName.toLowerCase();
							if (fontName == null) {
								return true;
							}
							fontFile = new File(ttf);
							mFontFileMap.put(fontName, fontFile);
							mFontList.add(fontName);
						} catch (Exception e) {							
						}
					} else {											
						// Recurses into a subdirectory with this same filter instance; its fields
						// ttf, fontName and fontFile are scratch values reused across files.
						file.list(this);
					}
					return false;
				}
			});
		}					
	
		// 支持系统字体. 支持ZY-CODE等
		for (int i=0; i<SYSTEM_FONT_NAME_MAP.length; i++) {
			// System fonts are added after the scan, so each replaces any scanned font whose face
			// name equals its lower-cased alias. The mapZYFonts call that follows may overwrite
			// the zy-code, zy-serif and zy-symbol entries again with files for their faces from
			// FONT_NAME_MAP.
			File f = new File(SYSTEM_FONT_NAME_MAP[i][1]);
			if (f.exists()) {
				mFontFileMap.put(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase(), f);
				mFontList.add(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase());
			}
		}

		mapZYFonts();
	}
	
	/**
	 * Leaves mFontNameMap in place, so fixZYFontName still knows the aliases, but they resolve to
	 * no file until fonts are registered again.
	 */
	public void releaseFonts() {
		mFontFileMap.clear();
		mFontList.clear();
		mTypefaceBuff.clear();
	}
	
	@Override
	public boolean isSystemFontSupport(String name) {
		return true;
	}
	

	/**
	 * Sets result[i] to true for each of the first size names that isSupportFont accepts after
	 * lower-casing. Other entries are left unchanged, so the caller must prepare result. Both
	 * arrays need at least size entries, and those entries of nameBuf must be non-null.
	 */
	public void isSupportFont(String[] nameBuf, int size, boolean[] result) {
		for (int i=0; i<size; i++) {
			String str = nameBuf[i].toLowerCase();
			if (isSupportFont(str)) {
				LOG.i("support font:" + str);
				result[i] = true;
			}			
		}		
	}
	
}
