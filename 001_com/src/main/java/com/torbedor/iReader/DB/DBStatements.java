package com.torbedor.iReader.DB;

import java.util.ArrayList;

/**
 * 下载文件&&安装包 data table
 *
 */
public final class DBStatements
{
    public static final String TABLE_NAME                 = "appdownload";
    public static final String ID_COLUMN                  = "_id";
    public static final String appId                      = "app_id";
    public static final String fileName                   = "file_name";                   // 文件名
    public static final String filePathName               = "file_path_name";              // 文件路径
    public static final String filePathNameTemp           = "file_path_name_temp";         // 临时文件路径
    public static final String fileDownloadUrl            = "file_download_url";           // 文件下载url
    public static final String fileTotalSize              = "file_total_size";             // 文件总大小
    public static final String fileDownloadState          = "file_download_state";         // 文件下载状态
    public static final String fileVersionName            = "file_version_name";           // 版本名称
    public static final String fileVersionCode            = "file_version_code";           // 版本号
    public static final String filePackageName            = "file_package_name";           // 应用PackageName
    public static final String filePackageType            = "file_package_type";
    public static final String fileDes                    = "file_des";                    // 描述
    public static final String fileSize                   = "file_size";                   // 文件大小
    public static final String fileImageIcon              = "file_image_icon";             // 图标
    public static final String callbackUrl                = "callback_url";                // 回调url
    public static final String softName                   = "soft_name";                   // 应用名称
    public static final String classifyId                 = "classify_id";                 // 分类id
    public static final String isGive                     = "is_give";
    public static final String virturlCount               = "virturl_count";
    /**
     * The p2 and p3 columns have no fixed meaning here. They are stored as text.
     */
    public static final String extraColumn2               = "p2";
    public static final String extraColumn3               = "p3";

    /**
     * Builds the create statement, for example "create table if not exists appdownload (_id
     * integer primary key autoincrement,app_id text,...,p3 text);". Because of "if not exists",
     * running it again on an existing table does nothing, and a changed column list is not applied
     * to that table.
     */
    public static String getSQLCreateAppDownloadList()
    {
        // Columns appear in the table in the order they are added to this list.
        ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();
        list.add(new ColumnDef(ID_COLUMN, "integer primary key autoincrement"));
        list.add(new ColumnDef(appId, "text"));
        list.add(new ColumnDef(fileName, "text"));
        list.add(new ColumnDef(filePathName, "text"));
        list.add(new ColumnDef(filePathNameTemp, "text"));
        list.add(new ColumnDef(fileDownloadUrl, "text"));
        list.add(new ColumnDef(fileTotalSize, "integer"));
        list.add(new ColumnDef(fileDownloadState, "integer"));
        list.add(new ColumnDef(fileVersionName, "text"));
        list.add(new ColumnDef(fileVersionCode, "integer"));
        list.add(new ColumnDef(filePackageName, "text"));
        list.add(new ColumnDef(filePackageType, "text"));
        list.add(new ColumnDef(fileDes, "text"));
        // file_size is text, while file_total_size is integer. Code reading these columns must use
        // the matching cursor getter.
        list.add(new ColumnDef(fileSize, "text"));
        list.add(new ColumnDef(fileImageIcon, "text"));
        list.add(new ColumnDef(callbackUrl, "text"));
        list.add(new ColumnDef(softName, "text"));
        list.add(new ColumnDef(classifyId, "text"));
        list.add(new ColumnDef(isGive, "text"));
        list.add(new ColumnDef(virturlCount, "text"));
        list.add(new ColumnDef(extraColumn2, "text"));
        list.add(new ColumnDef(extraColumn3, "text"));
        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ").append(TABLE_NAME);
        sql.append(" (");
        int cnt = list.size();
        for (int i = 0; i < cnt; i++)
        {
            ColumnDef def = list.get(i);
            if (def != null)
            {
                sql.append(def.name).append(" ").append(def.type);
                // A comma goes after every entry except the one at the last index, so the list has
                // no trailing comma before ")".
                if (i != cnt - 1)
                {
                    sql.append(",");
                }
            }
        }
        sql.append(");");
        return sql.toString();
    }

    /**
     * A name and type pair. Both strings are copied into the SQL text without escaping.
     */
    public static class ColumnDef
    {
        public ColumnDef(String name, String type)
        {
            this.name = name;
            this.type = type;
        }

        public String name;
        public String type;
    }
}
