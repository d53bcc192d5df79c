package app.core;

/** A cloud download key split by CloudUtil.parseDownloadKey: type 1 has key, type 2 key and extraKey. */
public class DownloadKeyInfo {
    public String prefix;
    public int type;
    public String key;
    public String extraKey;
}
