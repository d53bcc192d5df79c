/*
 * Walks a directory tree depth first and collects files into maps keyed by each directory's path
 * with a trailing slash, following rules registered beforehand with addRule. For each directory
 * the rules are looked up once from RuleRegistry, then each plain file in it is tested against the
 * list, size, extension and count rules. Ignore rules prune whole subtrees. Rules must be added
 * before scan, and results are read afterwards through the getters, which return the live maps.
 */
package com.torbedor.monitor;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.monitor.RuleRegistry.Rule;
import com.torbedor.monitor.RuleRegistry.RuleType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirScanner {

    private String dirPath;

    // dir 文件总数
    private Map<String, Integer> fileListCount;

    // dir 文件列表
    private Map<String, List<File>> fileList;

    // 大小限制条件
    private Map<String, List<File>> fileListLimitSize;

    // 扩展名限制条件
    private Map<String, List<File>> fileListLimitExt;

    // 大小限制、扩展名限制条件
    private Map<String, List<File>> fileListLimitSizeExt;

    /**
     * Holds paths from FileIgnore rules; they are matched against slash-terminated directory
     * paths, so an ignore rule takes effect only when its path ends with "/".
     */
    private Set<String> ignoredPaths;

    private RuleRegistry rules;

    public DirScanner(String dir) {
        if (!FILE.isDirExist(dir)) {
            throw new RuntimeException("dir not found");
        }

        this.dirPath = dir;
        fileListCount = new ArrayMap<>();
        ignoredPaths = new HashSet<>();
        rules = new RuleRegistry();
        fileList = new ArrayMap<>();
        fileListLimitExt = new ArrayMap<>();
        fileListLimitSize = new ArrayMap<>();
        fileListLimitSizeExt = new ArrayMap<>();
    }

    /**
     * Creates the directory's list on first use, so a directory gets a key only once at least one
     * of its files passes that filter.
     */
    private void addToMap(Map<String, List<File>> map, String key, File file) {
        if (map == null) {
            return;
        }

        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<>());
        }

        map.get(key).add(file);
    }

    private void scanDir(String dirName) {
        // 补末尾 /
        final String path = !dirName.endsWith("/") ? dirName + "/" : dirName;

        if (TextUtils.isEmpty(path)) {
            return;
        }

        final File dir = new File(path);
        if (!dir.isDirectory()) {
            return;
        }

        // 如果忽略监控，则跳过
        if (ignoredPaths.contains(path)) {
            return;
        }

        // 求该目录下需要监控的信息
        Rule rule = rules.findCountRule(path);
        // Each lookup yields at most one rule of its kind for this directory; a null result means
        // that kind is not collected here.
        final Rule listRule = rules.findListRule(path);
        final Rule limitSizeRule = rules.findLimitSizeRule(path);
        final Rule limitExtRule = rules.findLimitExtRule(path);
        final boolean hasList = listRule != null;
        final boolean hasLimitSize = limitSizeRule != null;
        final boolean hasLimitExt = limitExtRule != null;
        final boolean hasCount = rule != null;

        // The filter always returns false, so listFiles yields an empty array and all the work
        // happens as side effects inside accept, including recursion into subdirectories as they
        // are met; because the ignore check runs first, an ignored directory's whole subtree is
        // skipped.
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    scanDir(file.getAbsolutePath());
                    return false;
                }

                // 把符合规则的文件按目录保存到map，用于上报
                if (hasList) {
                    addToMap(fileList, path, file);
                }

                if (hasLimitSize) {
                    // Keeps only files strictly smaller than the limit: with a limit of 1024, a
                    // 1023-byte file is kept and a 1024-byte file is not.
                    if (file.length() < limitSizeRule.limit) {
                        // 跳过超限文件
                        addToMap(fileListLimitSize, path, file);
                    }
                }

                if (hasLimitExt) {
                    // A case-sensitive suffix test on the full path: key ".txt" matches "a.txt"
                    // but not "a.TXT", and an empty key matches every file.
                    if (file.getAbsolutePath().endsWith(limitExtRule.key)) {
                        addToMap(fileListLimitExt, path, file);
                    }
                }

                // Counts only plain files directly in this directory; subdirectories return
                // earlier and are counted under their own path.
                if (hasCount) {
                    Integer count = fileListCount.get(path);
                    if (count == null) {
                        count = 1;
                        fileListCount.put(path, count);
                    } else {
                        count += 1;
                        fileListCount.put(path, count);
                    }
                }
                return false;
            }
        });
    }

    public List<File> getFiles(String key) {
        return fileList.get(key);
    }

    public List<File> getFileListLimitExtFiles(String key) {
        return fileListLimitExt.get(key);
    }

    public Map<String, List<File>> getFileList() {
        return fileList;
    }

    public Map<String, Integer> getFileListCount() {
        return fileListCount;
    }

    public Map<String, List<File>> getFileListLimitExt() {
        return fileListLimitExt;
    }

    public Map<String, List<File>> getFileListLimitSize() {
        return fileListLimitSize;
    }

    public Map<String, List<File>> getFileListLimitSizeExt() {
        return fileListLimitSizeExt;
    }

    public List<File> getFileListLimitSizeFiles(String key) {
        return fileListLimitSize.get(key);
    }

    public List<File> getFileListLimitSizeExtFiles(String key) {
        return fileListLimitSizeExt.get(key);
    }

    public void addRule(Rule rule) {
        if (rule.type == RuleType.FileIgnore) {
            ignoredPaths.add(rule.path);
        } else {
            rules.addRule(rule);
        }
    }

    /**
     * 开始扫描
     */
    public void scan() {
        // Results are added to the existing maps, so calling scan twice on one scanner lists each
        // file twice and doubles the counts.
        scanDir(this.dirPath);
    }
}
