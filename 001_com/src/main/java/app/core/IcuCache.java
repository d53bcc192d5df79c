/*
 * Keeps per-user maps from integer keys to strings in memory and mirrors each to its own text
 * file, named icu_<userId>_<account user name> under the paint head URL directory. put stores only
 * non-blank values and never replaces an existing key. loadFromFile reads key###value lines back
 * through put, skipping keys whose paint file already exists. saveToFile rewrites the file from
 * the map, or deletes the file when the map is empty or absent.
 */
package app.core;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按键缓存 ICU 条目，并可持久化到文件。
 */
public class IcuCache {

    /**
     * Outer key is the user id, or a cartoon id when entries come from putTask; each inner
     * LinkedHashMap keeps insertion order, which is also the order saved to the file.
     */
    private ConcurrentHashMap<String, LinkedHashMap<Integer, String>> cache;

    private static IcuCache instance;

    /**
     * A value containing ### splits into more than two parts, so its line is skipped when loaded.
     */
    private static final String SEPARATOR = "###";

    private IcuCache() {
        cache = new ConcurrentHashMap<String, LinkedHashMap<Integer, String>>();
    }

    public static IcuCache getInstance() {
        if (null == instance) {
            synchronized (IcuCache.class) {
                if (null != instance) {
                    return instance;
                }
                instance = new IcuCache();
            }
        }
        return instance;
    }

    /**
     * Returns the live map, or null when the user has none.
     */
    public LinkedHashMap<Integer, String> getEntries(String userId) {
        return cache.get(userId);
    }

    public String getValue(String userId, int key) {
        if (cache.containsKey(userId)) {
            return cache.get(userId).get(key);
        }
        // An unknown user gives "", while a known user with a missing key gives null.
        return "";
    }

    public void reload(String userId) {
        loadFromFile(userId);
    }

    public void removeValue(String userId, int key) {
        LinkedHashMap<Integer, String> hisMap = null;

        if (cache.containsKey(userId)) {
            hisMap = cache.get(userId);
        }

        if (null != hisMap) {
            hisMap.remove(key);
        }
    }

    public void loadFromFile(String userId) {
        String file = PATH.getPaintHeadURLDir() + "icu_" + userId + "_" + Account.getInstance().getUserName();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
            String line;

            while ((line = reader.readLine()) != null) {
                if (StringUtil.isBlank(line)) {
                    continue;
                }

                String[] parts = line.split(SEPARATOR);
                // Lines that don't split into exactly two parts are ignored; a non-numeric key
                // throws NumberFormatException, which the IOException catch below does not handle.
                if (parts.length == 2) {
                    int key = Integer.parseInt(parts[0]);
                    String val = parts[1];

                    // Keys whose paint file already exists on disk are not loaded back.
                    if (FILE.isExist(PATH.getPaintPath(userId, String.valueOf(key)))) {
                        continue;
                    }
                    // put keeps the first value for a duplicate key, so the earlier line in the
                    // file wins.
                    put(userId, key, val);
                }
            }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves the cache as it was.
            return;
        }
    }

    public void persist(String userId) {
        saveToFile(userId);
    }

    public void saveToFile(String userId) {
        String snapshot = PATH.getPaintHeadURLDir();
        String file = snapshot + "icu_" + userId + "_" + Account.getInstance().getUserName();

        if (!FILE.isDirExist(snapshot)) {
            FILE.createDir(snapshot);
        }

        LinkedHashMap<Integer, String> hisMap = cache.get(userId);
        // An empty or absent map deletes the file rather than leaving old entries on disk.
        if (null != hisMap && hisMap.size() > 0) {
            File iFile = new File(file);
            BufferedWriter writer = null;

            try {
                // FileWriter truncates the file, so each save rewrites it whole.
                writer = new BufferedWriter(new FileWriter(iFile));
                iFile.createNewFile();

                for (Map.Entry<Integer, String> entry : hisMap.entrySet()) {
                    String entryStr = entry.getKey() + SEPARATOR + entry.getValue();
                    writer.write(entryStr);
                    writer.newLine();
                }
            } catch (IOException e) {
                return;
            } finally {
                FILE.close(writer);
            }
        } else {
            FILE.delete(file);
        }
    }

    public void clear(String userId) {
        // Removing first makes saveToFile find no map and delete the file.
        cache.remove(userId);
        saveToFile(userId);
    }

    public void put(String userId, int key, String icu) {
        if (StringUtil.isBlank(icu)) {
            return;
        }

        LinkedHashMap<Integer, String> hisMap = null;
        if (!cache.containsKey(userId)) {
            hisMap = new LinkedHashMap<Integer, String>();
            cache.put(userId, hisMap);
        } else {
            hisMap = cache.get(userId);
        }

        // An existing key is kept: put(u, 1, "a") then put(u, 1, "b") leaves "a".
        if (!hisMap.containsKey(key)) {
            hisMap.put(key, icu);
        }
    }

    /** A paint's head URL under its cartoon id and paint id, as put keeps it. */
    public void putTask(String cartoonId, int paintId, String headUrl) {
        put(cartoonId, paintId, headUrl);
    }

}
