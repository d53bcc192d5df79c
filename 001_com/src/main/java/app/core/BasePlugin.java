/*
 * Abstract plugin base that finds a plugin's package file and its encrypted meta file in a
 * per-plugin directory, decrypts the meta into a PluginConfig, and derives install state, current
 * version and update checks from it. isInstall checks each file listed in the meta on disk, and
 * can also verify each file's MD5 against a signed digest. cachedMeta is shared state:
 * getPluginMeta overwrites it on every read, getPluginMetaWithCacheMeta reads only while it is
 * null, and install clears it. uninstall deletes the package zip, the unpacked folder and the
 * plugin directory.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginPlatform;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.iReader.tools.Zip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class BasePlugin extends AbsPlugin {

    /**
     * Last meta read by getPluginMeta; null when the meta file is missing, empty or unreadable.
     */
    public PluginConfig cachedMeta;
    /** The version (folder tag) the last install unpacked. */
    public String installVersion;

    public BasePlugin(String mId) {
        super(mId);
    }

    public String getPluginFilePath(String pluginId) {
        return buildPluginFilePath(pluginId, getPathInfo());
    }

    /**
     * Web plugins and hotfixes are stored as ".apk" and all others as ".jar"; for pathInfo "x" a
     * normal plugin resolves to the plugin dir + "x.jar".
     */
    public String buildPluginFilePath(String pluginId, String pathInfo) {
        if (!PluginUtil.isWebPlugin(pluginId) && !PluginUtil.isHotFix(pluginId)) {
            return PluginUtil.getPlugDir(pluginId) + pathInfo + ".jar";
        }
        return PluginUtil.getPlugDir(pluginId) + pathInfo + ".apk";
    }

    public String getPluginMetaPath(String pluginId) {
        return PluginUtil.getPlugDir(pluginId) + "plugin.meta";
    }

    /**
     * The tag names both the package file and the target folder; arch picks the lib file key
     * passed to the unzip, so only that architecture's libraries are selected.
     */
    public boolean unzipPlugin(String tag, int arch) {
        String unzipPath = PATH.getInsidePluginPath() + pluginName + "/" + tag + "/";
        FILE.createDir(unzipPath);
        String archKey = PluginUtil.getLibFile(arch);
        return Zip.unzipFileByRegForPlug(buildPluginFilePath(pluginName, tag), unzipPath, archKey, tag);
    }

    /**
     * Uses the cached meta and returns false when there is none; for version "2.5" and threshold
     * 3.0 it returns true. A non-numeric version makes Double.valueOf throw NumberFormatException.
     */
    public boolean isVersionBelow(double threshold) {
        PluginConfig meta = getPluginMetaWithCacheMeta();
        return meta != null && Double.valueOf(meta.version) < threshold;
    }

    public PluginConfig parsePluginMeta(String content) {
        return new PluginConfig(content);
    }

    /**
     * Returns null when the file is missing or empty, or when reading or decryption throws.
     */
    public String readPluginMeta(String pluginId) {
        String filePath = getPluginMetaPath(pluginId);
        File metaFile = new File(filePath);
        String result = null;

        if (metaFile.exists()) {
            try (InputStream inputStream = new FileInputStream(metaFile)) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int totalBytes = 0;
                int bytesRead;

                // The loop ends when read returns -1 at end of stream.
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }

                // An empty file is not passed to the decryptor, so result stays null.
                if (totalBytes > 0) {
                    // The meta file is stored encrypted; decode it with the bundled public key
                    String encrypted = new String(outputStream.toByteArray(), "UTF-8");
                    result = RsaCipher.decryptWithPublicKey(encrypted,
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB");
                }

                outputStream.close();
            } catch (Exception exception) {
                LOG.E("log", exception.getMessage());
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns 0.0 when the plugin is not installed, has no meta, or its version string does not
     * parse. The meta is read from disk twice, once in isInstall and once here.
     */
    @Override
    public double getCurrVersion() {
        if (isInstall(0.0, false)) {
            PluginConfig meta = getPluginMeta();
            if (meta != null) {
                try {
                    return Double.valueOf(meta.version);
                } catch (Throwable throwable) {
                    LOG.e(throwable);
                }
            }
        }
        return 0.0;
    }

    /**
     * Always rereads from disk and overwrites cachedMeta, with null if nothing could be read.
     */
    public PluginConfig getPluginMeta() {
        String metaContent = readPluginMeta(pluginName);
        PluginConfig config = null;
        if (!TextUtils.isEmpty(metaContent)) {
            config = parsePluginMeta(metaContent);
        }
        cachedMeta = config;
        return config;
    }

    /**
     * A null result is not remembered, so a missing meta is read again on the next call.
     */
    public PluginConfig getPluginMetaWithCacheMeta() {
        if (cachedMeta == null) {
            cachedMeta = getPluginMeta();
        }
        return cachedMeta;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getPluginName() {
        PluginConfig meta = getPluginMeta();
        return meta != null ? meta.name : null;
    }

    /**
     * With installed version 1.2 and version 1.5 this returns true; an uninstalled plugin never
     * reports an update.
     */
    @Override
    public boolean hasUpdate(double version) {
        return isInstall(0.0, false) && getCurrVersion() < version;
    }

    /**
     * A minVersion of 0.0 skips the version check; minVersion 2.0 against meta version 1.5 returns
     * false. A meta with a null or empty file list counts as installed.
     */
    @Override
    public boolean isInstall(double minVersion, boolean strictCheck) {
        PluginConfig meta = getPluginMeta();

        if (meta == null) {
            return false;
        }

        if (minVersion != 0.0 && minVersion > meta.getVersion()) {
            return false;
        }

        // Only ".so" entries whose names start with the current architecture's lib prefix are
        // looked up in the unpacked version folder; ".so" entries for other architectures fall to
        // the last branch and are looked up in the plugin dir.
        String cpuFile = PluginUtil.getLibFile(PluginUtil.getCpuArchitecture());
        String optimizedDir = PATH.getInsidePluginPath() + pluginName + "/" + PluginUtil.getPathInfo(pluginName) + "/";
        String pluginDir = PluginUtil.getPlugDir(pluginName);

        ArrayList<PluginConfig.FileEntry> files = meta.fileList;
        File file;

        if (files != null) {
            Iterator<PluginConfig.FileEntry> iterator = files.iterator();

            while (iterator.hasNext()) {
                PluginConfig.FileEntry entry = iterator.next();

                if (entry.fileName.endsWith(".so") && entry.fileName.startsWith(cpuFile)) {
                    // The entry name as listed is tried first, then the name produced by
                    // getFinalSoName.
                    if (FILE.isExist(optimizedDir + entry.fileName)) {
                        file = new File(optimizedDir + entry.fileName);
                    } else {
                        file = new File(optimizedDir + PluginUtil.getFinalSoName(entry.fileName, getPathInfo()));
                    }
                } else if (entry.fileName.endsWith(".apk")) {
                    file = new File(getPluginFilePath(pluginName));
                } else {
                    file = new File(pluginDir + entry.fileName);
                }

                // In strict mode the first missing file, failed decryption or digest mismatch
                // returns false.
                if (strictCheck) {
                    if (!file.exists()) {
                        return false;
                    }

                    // The expected MD5 is signed; decrypt it and compare with the file's actual MD5
                    byte[] expectedMd5 = com.torbedor.iReader.tools.MD5.getByte(entry.fileMd5);
                    byte[] publicKey = null;

                    try {
                        publicKey = RsaCipher.decryptBytesWithPublicKey(expectedMd5,
                                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB");
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }

                    if (publicKey == null) {
                        return false;
                    }

                    byte[] fileMd5 = MD5.md5(file);
                    if (fileMd5 == null) {
                        return false;
                    }

                    String actualHash = MD5.getString(fileMd5);
                    String expectedHash = MD5.getString(publicKey);

                    if (!actualHash.equals(expectedHash)) {
                        return false;
                    }
                } else if (!file.exists()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Unpacks only the "assets" directory of the ".jar" package into the plugin dir; the ".apk"
     * naming used for web plugins and hotfixes is not applied here.
     */
    public boolean extractAssets(String pluginId, String pathInfo) {
        String pluginPath = PluginUtil.getPlugDir(pluginId);
        String filePath = pluginPath + pathInfo + ".jar";
        return Zip.unZipDirFile(filePath, pluginPath, "assets");
    }

    /** Drops the cached meta, so the meta of the version being installed is read afresh. */
    @Override
    public boolean install() {
        cachedMeta = null;
        return true;
    }

    /**
     * The first exception skips the remaining deletions and returns false; the finally block
     * removes the plugin from the platform cache whether or not deletion succeeded.
     */
    @Override
    public boolean uninstall() {
        try {
            String zipPath = PluginUtil.getZipPath(pluginName);
            FILE.delete(zipPath);

            String libPath = PATH.getInsidePluginPath() + pluginName + "/";
            File libDir = new File(libPath);
            PluginUtil.deleteDirectory(libDir);

            String pluginDir = PluginUtil.getPlugDir(pluginName);
            File pluginDirFile = new File(pluginDir);
            PluginUtil.deleteDirectory(pluginDirFile);

            return true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        } finally {
            PluginPlatform.removeCachedPlugin(pluginName);
        }
    }
}
