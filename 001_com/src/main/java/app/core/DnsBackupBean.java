package app.core;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The signed DNS backup config as DnsConfigParser reads it. */
public class DnsBackupBean {
    public String sign;
    /** Domain to its replacement rule ("replacd_domains"). */
    public ConcurrentHashMap<String, ReplaceDomain> replaceDomains;
    /** File type (category) to host to its backup hosts ("cdn_backups"). */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> backupHostMap;
    /** Domain to its resolved addresses; the config read here carries none, so it stays empty. */
    public ConcurrentHashMap<String, DomainItem> domainMap = new ConcurrentHashMap<>();
    /** The domains that are to be reached over https ("https_conf"). */
    public Config config;

    public static class ReplaceDomain {
        public String domain;
        public int replaceType;
        public CopyOnWriteArrayList<String> backups;
    }

    public static class DomainItem {
        public int status;
        public List<String> ipList;
    }

    public static class Config {
        public boolean enabled;
        public List<String> domains;
        /** Cleared when the device time is found wrong, so the config counts as unchecked. */
        public boolean verified = true;
    }
}
