/*
 * Describes one downloadable theme resource: metadata such as type, name, version, size, CRC,
 * category and preview image, an optional InstallParams extra, and a FileDownloadInfo built at
 * construction. The constructors chain into the 16-argument one, which fills defaults and resolves
 * the save path. fromJson reads the metadata keys, toJson writes them back, toBaseJson adds file
 * name, URL and download state, and toJsonWithExt nests that base object with the extra. Equality
 * and hashing use the file name, and copyFrom refreshes metadata in place while keeping the
 * download info.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.InstallParams;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.read.edu.R;

import java.io.Serializable;

import org.json.JSONObject;

 public class ThemeItem implements Serializable {

 private static final long serialVersionUID = -4090033680016780124L;
   /**
    * No constructor sets it, so it starts false; copyFrom carries it over, but none of the JSON
    * methods write it.
    */
   public boolean enabled;
   public double version;/** 版本号 */
   public String showSize;/** 显示大小 */
  /**
   * Written under "Ext" by toJsonWithExt, as an empty object when null; copyFrom shares the
   * reference instead of copying it.
   */
  public InstallParams extra;
  public String category;/** 分类 */
   public String previewImg;/** 预览图 */
    public boolean showStatus; // 1显示，0不显示

   public String crc; // 校验值

    public boolean rangeEnabled;  // 是否支持分段下载
   public int type;  // 资源类型
   public String url; // 下载地址
  public String iconUrl; // 封面地址
   public String fileName; // 文件名
   public String name;// 显示名字
   public String applyVersion;
   public String introduce;// 简介
public long createdTime;// 创建时间

     /**
      * Set by the main constructor; getFilePath and the DownloadStatus and FileSize keys of
      * toBaseJson read from it, and copyFrom leaves it alone.
      */
     public FileDownloadInfo downloadInfo;
    public static final int CODE_1 = 1;
   public static final int CODE_2 = 2;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
   public static final int CODE_8 = 8;
   public static final int CODE_9 = 9;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_4096 = 4096;

    /**
     * Delegates with state 0, empty apply version, CRC and introduction, and no install params;
     * the next constructor then leaves category and preview image null.
     */
    public ThemeItem(int type, String savePath, String url, String iconUrl, String fileName, String showSize, double version, String name,
                     boolean rangeSupport) {
        this(type, savePath, 0, url, iconUrl, fileName, showSize, "", "", "", version, name, rangeSupport, null);
    }

    public ThemeItem(int type, String savePath, int state, String url, String iconUrl, String fileName, String showSize, String applyVersion, String crc, String introduce, double version, String name,
                      boolean rangeSupport, InstallParams installParams) {
        this(type, savePath, state, url, iconUrl, fileName, showSize, applyVersion, crc, introduce, version, name, rangeSupport, installParams, null, null);
    }

    public ThemeItem(int type, String savePath, int state, String url, String iconUrl, String fileName, String showSize, String applyVersion, String crc, String introduce, double version, String name,
                      boolean rangeSupport,InstallParams installParams,String category,String previewImg) {
        this.type = type;
        this.url = url;
        this.iconUrl = iconUrl;
        this.fileName = fileName;
        this.showSize = showSize;
        this.applyVersion = applyVersion;
        this.crc = crc;
        this.introduce = introduce;
        this.version = version;
        this.name = name;
        this.rangeEnabled = rangeSupport;
        this.showStatus = true;
        this.extra = installParams;
        this.category = category;
        this.previewImg = previewImg;
        // A null or empty savePath is replaced by FileDownloadConfig's path for fileName; fromJson
        // passes "" for both, so it always takes this branch.
        if (TextUtils.isEmpty(savePath))
        {
            savePath = FileDownloadConfig.getDownloadFullPath(fileName);
        }
        this.downloadInfo = new FileDownloadInfo(savePath, url, state, rangeSupport, true);
        // Stamped at construction and absent from every JSON form, so an item built by fromJson
        // carries the parse time.
        this.createdTime = System.currentTimeMillis();
    }

    public static final String KEY_TYPE = "Type";
      public static final String KEY_ICON_URL = "IconUrl";
     public static final String KEY_SHOW_STATUS = "ShowStatus";
    public static final String KEY_SHOW_SIZE = "ShowSize";
     public static final String KEY_APPLY_VERSION = "ApplyVersion";
    public static final String KEY_CRC = "CRC";
    public static final String KEY_INTRODUCE = "Introduce";
    public static final String KEY_VERSION = "Version";
     public static final String KEY_NAME = "Name";
     public static final String KEY_IS_RANGE = "isRange";
     public static final String KEY_PREVIEW_IMG = "PreviewImg";
     public static final String KEY_CATEGORY = "Category";
    // 从json数据创建实体对象
    public static ThemeItem fromJson(JSONObject jsonObj) {
        // Only Type is required: getInt throws when it is missing or not numeric, and the catch
        // turns that, like any other failure, into null. Save path, URL and file name are passed
        // as empty.
        ThemeItem baseItem = null;
        try {

            int type = jsonObj.getInt(KEY_TYPE);

            String iconUrl = jsonObj.optString(KEY_ICON_URL, "");

            // Only 1 means shown; a missing key counts as 1, while 0 or any other number hides it,
            // so {"ShowStatus":2} gives false.
            boolean showStatus = jsonObj.optInt(KEY_SHOW_STATUS, 1) == 1;

            String showSize = jsonObj.optString(KEY_SHOW_SIZE, "");

            String applyVersion = jsonObj.optString(KEY_APPLY_VERSION, "");

            String crc = jsonObj.optString(KEY_CRC, "");

            String introduce = jsonObj.optString(KEY_INTRODUCE, "");

            double version = jsonObj.optDouble(KEY_VERSION, 0.0);

            String name = jsonObj.optString(KEY_NAME, "");

            // A missing isRange assumes range support, and a missing Category falls back to a
            // localized string resource.
            boolean rangeSupport = jsonObj.optBoolean(KEY_IS_RANGE, true);

            String category = jsonObj.optString(KEY_CATEGORY, APP.getString(R.string.theme_default_category));

            String previewImgs = jsonObj.optString(KEY_PREVIEW_IMG, "");

            baseItem = new ThemeItem(type, "", 0, "", iconUrl, "", showSize, applyVersion, crc, introduce, version, name,
                                     rangeSupport, null,category,previewImgs);
            baseItem.downloadInfo.downloadStatus = 0;
            // Applied after construction because the constructor always sets showStatus to true.
            baseItem.showStatus = showStatus;
        } catch (Exception e) {
            return null;
        }
        return baseItem;
    }

    // 转换到json数据
    public String toJson() {
        // Writes exactly the keys fromJson reads, so metadata round-trips; any exception leaves
        // the result as the empty string.
        String result = "";
        try {
            JSONObject object = new JSONObject();
            object.put(KEY_TYPE, type);
            object.put(KEY_ICON_URL, iconUrl);
            object.put(KEY_SHOW_STATUS, showStatus ? 1 : 0);
            object.put(KEY_SHOW_SIZE, showSize);
            object.put(KEY_APPLY_VERSION, applyVersion);
            object.put(KEY_CRC, crc);
            object.put(KEY_INTRODUCE, introduce);
            object.put(KEY_VERSION, version);
            object.put(KEY_NAME, name);
            object.put(KEY_IS_RANGE, rangeEnabled);
            object.put(KEY_CATEGORY, category);
            object.put(KEY_PREVIEW_IMG, previewImg);
            result = object.toString();
        } catch (Exception e) {
        }

        return result;
    }

    public static final String KEY_EXT = "Ext";
    public static final String KEY_BASE = "Base";
    public static final String KEY_FILE_NAME = "FileName";
     public static final String KEY_DOWNLOAD_STATUS = "DownloadStatus";
     public static final String KEY_FILE_SIZE = "FileSize";
     public static final String KEY_URL = "Url";
    /**
     * Shape is {"Base": toBaseJson(), "Ext": extra or {}}; null comes back when the base object
     * fails or serializing the extra throws.
     */
    public JSONObject toJsonWithExt(){
        JSONObject object = null;
        try {
            object = new JSONObject();
            JSONObject base = toBaseJson();
            if (base == null)
            {
                return  null;
            }

            object.put(KEY_BASE, base);

            JSONObject ext = null;

            ext = extra == null? new JSONObject() : extra.toJson();

            object.put(KEY_EXT, ext);


        } catch (Exception e) {
            return null;
        }

        return object;

    }

    /**
     * Writes the toJson keys plus FileName, DownloadStatus, FileSize and Url, which fromJson does
     * not read back; if downloadInfo is null the dereference throws and null is returned.
     */
    public org.json.JSONObject toBaseJson() {
        org.json.JSONObject object = null;
        try {
            object = new org.json.JSONObject();
            object.put(KEY_TYPE, type);
            object.put(KEY_ICON_URL, iconUrl);
            object.put(KEY_SHOW_STATUS, showStatus ? 1 : 0);
            object.put(KEY_SHOW_SIZE, showSize);
            object.put(KEY_APPLY_VERSION, applyVersion);
            object.put(KEY_CRC, crc);
            object.put(KEY_INTRODUCE, introduce);
            object.put(KEY_VERSION, version);
            object.put(KEY_NAME, name);
            object.put(KEY_IS_RANGE, rangeEnabled);
            object.put(KEY_CATEGORY, category);
            object.put(KEY_PREVIEW_IMG, previewImg);

            // 记录下状态
            object.put(KEY_FILE_NAME, fileName);
            object.put(KEY_DOWNLOAD_STATUS, downloadInfo.downloadStatus);
            object.put(KEY_FILE_SIZE, downloadInfo.fileTotalSize);
            object.put(KEY_URL, url);

        } catch (Exception e) {
            return null;
        }

        return object;
    }

    /**
     * Compares by file name alone, and the argument's name must be non-empty for a match.
     */
    @Override
     public boolean equals(Object item) {
        if (item instanceof ThemeItem) {
            ThemeItem baseItem = (ThemeItem) item;
            if (!TextUtils.isEmpty(baseItem.fileName) && baseItem.fileName.equals(this.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the file name only, so equal items, which share a name, hash alike.
     */
    @Override
    public int hashCode() {
        return fileName == null ? 0 : fileName.hashCode();
    }

    /**
     * Empty string when there is no download info; otherwise the info's filePathName as it stands.
     */
    public String getFilePath()
    {
        String filePath = "";
        if (downloadInfo == null)
        {
            return filePath;
        }

        filePath = downloadInfo.filePathName;

        return filePath;
    }
    /**
     * Copies metadata but not type, downloadInfo or createdTime, so the item keeps its download
     * state and path even when fileName changes; a null source is ignored.
     */
    public void copyFrom(ThemeItem item){
        if(item == null){
            return;
        }
        this.enabled = item.enabled;
        this.rangeEnabled = item.rangeEnabled;
        this.url = item.url;
        this.applyVersion = item.applyVersion;
        this.crc = item.crc;
        this.iconUrl = item.iconUrl;
        this.introduce = item.introduce;
        this.name = item.name;
        this.showSize = item.showSize;
        this.extra = item.extra;
        this.fileName = item.fileName;
        this.version = item.version;
        this.showStatus = item.showStatus;
        this.category = item.category;
        this.previewImg = item.previewImg;
    }
    /**
     * 校验本地文件，目前总是返回true
     * @return
     */
    public boolean verify(){
        if(FILE.isExist(FileDownloadConfig.getDownloadFullPath(fileName)) && !TextUtils.isEmpty(crc) && !crc.equals("0")){
            return true;
        }
        return true;
    }
}
