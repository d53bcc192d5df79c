/*
 * Reports heap use as a percentage of the maximum heap, and deletes a file or a directory tree.
 */
package app.core;

import androidx.annotation.NonNull;

import java.io.File;
import java.math.BigDecimal;

/**
 * {@link MemoryFileUtil}
 * @Description: 内存使用情况工具
 */
public class MemoryFileUtil {

    //内存信息使用百分百位描述
    public static float getUsedMemoryPercent() {
        // Used heap is the allocated heap minus its free part.
        long totalMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        //分子,已使用内存
        BigDecimal dividendDecimal = new BigDecimal(totalMemory);
        // The maximum heap is read once and cached in a public field.
        if (cachedMaxMemory == -1) {
            cachedMaxMemory = Runtime.getRuntime().maxMemory();
        }
        //分母,最大可用内存
        BigDecimal divisorDecimal = new BigDecimal(cachedMaxMemory);
        //已使用内存百分比
        float percent = (float) dividendDecimal.divide(divisorDecimal, 4, BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
        return percent;
    }

    public static long cachedMaxMemory = -1;

    /**
     * 删除文件夹及文件夹下的文件
     *
     * @param fileOrDirectory
     */
    public static void deleteRecursively(@NonNull File fileOrDirectory) {
        // A null or missing path is ignored; children are removed before the directory itself, and
        // failed deletes are not reported.
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();
                for (File child : children != null ? children : new File[0]) {
                    if (child.isFile()) {
                        child.delete();
                    } else if (fileOrDirectory.isDirectory()) {
                        deleteRecursively(child);
                    }
                }
            }
            fileOrDirectory.delete();
        }
    }
}
