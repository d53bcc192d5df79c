/*
 * Upgrades an http URL to https when its host is in the domain list of an enabled DNS backup
 * config. In every other case the input comes back unchanged, and empty input gives null. The
 * constructor throws, so the class only holds the static method.
 */
package app.core;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.dns.DnsManager;

import java.net.MalformedURLException;
import java.util.List;

public final class UrlSchemeUpgrader {

    private UrlSchemeUpgrader() {
        throw new AssertionError();
    }

    public static String upgradeToHttps(String originalUrl) {
        if (SqlStrings.isEmpty(originalUrl)) {
            return null;
        }

        if (originalUrl.startsWith("javascript") || originalUrl.startsWith(URL.URL_LOG_BASE))return  originalUrl;
        DnsBackupBean backupBean = DnsManager.getInstance().getBackupBean();
        if (backupBean == null) {
            return originalUrl;
        }
        DnsBackupBean.Config config = backupBean.config;
        if (config == null || !config.enabled) {
            return originalUrl;
        }
        List<String> domains = config.domains;
        if (domains == null || domains.isEmpty()) {
            return originalUrl;
        }
        java.net.URL url;
        try {
            url = new java.net.URL(originalUrl);
        } catch (MalformedURLException e) {
            return originalUrl;
        }
        if (!domains.contains(url.getHost())) {
            return originalUrl;
        }

        String schemeFrom = null;
        String schemeTo = null;
        if (originalUrl.startsWith("http")) {
            schemeFrom = "http";
            schemeTo = "https";
        }
        if (originalUrl.startsWith("HTTP")) {
            schemeFrom = "HTTP";
            schemeTo = "HTTPS";
        }
        if (schemeFrom != null && !originalUrl.startsWith(schemeTo)) {
            originalUrl = originalUrl.replaceFirst(schemeFrom, "https");
        }

        return originalUrl;
    }
}
