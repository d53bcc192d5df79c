/*
 * Parses a signed remote DNS and backup-host configuration and applies parts of it. parseConfig
 * checks the response code, Base64-decodes body.data, verifies it against body.sign, and then
 * fills a DnsBackupBean with domain replacements, CDN backup hosts and https settings. The
 * http_dns, anti_hijack, base_dns and dns_conf sections are pushed straight into HttpDnsResolver
 * instead. parseDomainAddresses turns a domain-to-addresses section into resolved InetAddress
 * lists for the anti_hijack and base_dns sections.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.net.HttpDnsResolver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsConfigParser {

    /**
     * Returns null unless the section exists with enabled true, or when reading it throws, for
     * example on a missing items array. Entries with an empty domain or no addrs array are
     * skipped. An address that InetAddress.getByName rejects is dropped alone, so a domain can map
     * to an empty list. A repeated domain keeps its last entry, and isBase shuffles each list.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDomainAddresses(
            JSONObject configJson, boolean isBase) {
        try {
            if (configJson != null && configJson.optBoolean("enabled")) {
                ConcurrentHashMap<String, List<InetAddress>> domainAddressesMap =
                        new ConcurrentHashMap<>();
                JSONArray domains = configJson.getJSONArray("items");
                for (int i = 0; i < domains.length(); i++) {
                    JSONObject domainConf = domains.getJSONObject(i);
                    if (domainConf != null) {
                        String domain = domainConf.optString("domain");
                        JSONArray addrs = domainConf.optJSONArray("addrs");
                        if (!TextUtils.isEmpty(domain) && addrs != null) {
                            List<InetAddress> inetAddresses = new ArrayList<>();
                            for (int j = 0; j < addrs.length(); j++) {
                                String ipStr = addrs.optString(j);
                                if (!TextUtils.isEmpty(ipStr)) {
                                    try {
                                        inetAddresses.add(InetAddress.getByName(ipStr));
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                            if (isBase) {
                                Collections.shuffle(inetAddresses);
                            }
                            domainAddressesMap.put(domain, inetAddresses);
                        }
                    }
                }
                return domainAddressesMap;
            }
        } catch (Throwable throwable) {
        }
        return null;
    }

    public static DnsBackupBean parse(String text) {
        return parseConfig(text);
    }

    /**
     * Returns null for empty text, a nonzero code, a failed signature check or any exception while
     * building the bean; resolver settings applied before a later exception stay applied.
     */
    public static DnsBackupBean parseConfig(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject wholeJson = new JSONObject(text);
            // getInt throws when code is missing, and the outer catch turns that into null.
            if (wholeJson.getInt("code") != 0) {
                return null;
            }
            JSONObject bodyJson = wholeJson.getJSONObject("body");
            DnsBackupBean dnsBackupBean = new DnsBackupBean();
            String sign = bodyJson.optString("sign");
            dnsBackupBean.sign = sign;
            String base64Data = bodyJson.optString("data");
            // The signature is checked over the decoded text, not over the Base64 form.
            String jsonText = new String(BASE64.decode(base64Data), "utf-8");
            if (!RsaUtil.verify(jsonText, sign, "")) {
                return null;
            }
            JSONObject configJson = new JSONObject(jsonText);
            // Keyed by each entry's domain: an entry without one lands under "", and a repeated
            // domain replaces the earlier entry.
            dnsBackupBean.replaceDomains = new ConcurrentHashMap<>();

            JSONArray replacd_domains = configJson.optJSONArray("replacd_domains");
            if (replacd_domains != null) {
                for (int i = 0; i < replacd_domains.length(); i++) {
                    JSONObject domainConf = replacd_domains.getJSONObject(i);
                    DnsBackupBean.ReplaceDomain replaceDomain = new DnsBackupBean.ReplaceDomain();
                    replaceDomain.backups = new CopyOnWriteArrayList<>();
                    replaceDomain.domain = domainConf.optString("domain");
                    replaceDomain.replaceType = domainConf.optInt("replace_type");
                    JSONArray backups = domainConf.optJSONArray("backups");
                    // A missing backups array leaves an empty list for that domain.
                    for (int j = 0; backups != null && j < backups.length(); j++) {
                        String domain = backups.optString(j);
                        replaceDomain.backups.add(domain);
                    }
                    dnsBackupBean.replaceDomains.put(replaceDomain.domain, replaceDomain);
                }
            }

            // Keyed by file_type, then by domain, giving its backup hosts: items {img, a, [x]} and
            // {img, b, [y]} give {img: {a: [x], b: [y]}}.
            dnsBackupBean.backupHostMap = new ConcurrentHashMap<>();
            JSONObject cdn_backups = configJson.optJSONObject("cdn_backups");
            if (cdn_backups != null) {
                JSONArray cdn = cdn_backups.optJSONArray("items");
                if (cdn != null) {
                    for (int i = 0; i < cdn.length(); i++) {
                        JSONObject domainConf = cdn.getJSONObject(i);
                        CopyOnWriteArrayList<String> backups = new CopyOnWriteArrayList<>();
                        String domain = domainConf.optString("domain");
                        String fileType = domainConf.optString("file_type");
                        ConcurrentHashMap<String, CopyOnWriteArrayList<String>> cdnMap =
                                dnsBackupBean.backupHostMap.get(fileType);
                        if (cdnMap == null) {
                            cdnMap = new ConcurrentHashMap<>();
                            dnsBackupBean.backupHostMap.put(fileType, cdnMap);
                        }
                        JSONArray backupsJson = domainConf.optJSONArray("backups");
                        for (int j = 0; backupsJson != null && j < backupsJson.length(); j++) {
                            String backup = backupsJson.optString(j);
                            backups.add(backup);
                        }
                        cdnMap.put(domain, backups);
                    }
                }
            }
            JSONObject https_conf = configJson.optJSONObject("https_conf");
            if (https_conf != null) {
                DnsBackupBean.Config httpsConf = new DnsBackupBean.Config();
                // enabled defaults to true when the key is absent; domains stays unset without a
                // domains array, and config stays unset without https_conf.
                httpsConf.enabled = https_conf.optBoolean("enabled",true);
                JSONArray httpsDomains = https_conf.optJSONArray("domains");
                if (httpsDomains != null) {
                    ArrayList<String> domains = new ArrayList<>();
                    for (int i = 0; i < httpsDomains.length(); i++) {
                        domains.add(httpsDomains.optString(i));
                    }
                    httpsConf.domains = domains;
                }
                dnsBackupBean.config = httpsConf;
            }
            //http dns
            try {
                // A separate try block: an address getByName rejects, or any other failure here,
                // is logged and the later sections still run, but then no http-dns map is
                // installed.
                JSONObject http_dns = configJson.optJSONObject("http_dns");
                if (http_dns != null && http_dns.optBoolean("enabled")) {
                    JSONArray dnsItems = http_dns.optJSONArray("items");
                    ConcurrentHashMap<String, InetAddress> httpDNS = new ConcurrentHashMap<>();
                    for (int i = 0; i < dnsItems.length(); i++) {
                        JSONObject domainConf = dnsItems.optJSONObject(i);
                        if (domainConf != null) {
                            String domain = domainConf.optString("domain");
                            String addr = domainConf.optString("addr");
                            // Each domain gets a single address, and a repeated domain overwrites
                            // the earlier one.
                            if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(addr)) {
                                InetAddress inetAddress = InetAddress.getByName(addr);
                                httpDNS.put(domain, inetAddress);
                            }
                        }
                    }
                    HttpDnsResolver.setHttpDNS(httpDNS);
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
            //anti_hijack
            JSONObject antiJson = configJson.optJSONObject("anti_hijack");
            // Anti-hijack lists keep their configured order; they are installed, and the raw
            // section is saved under "dns_config", only when the section is enabled.
            ConcurrentHashMap<String, List<InetAddress>> dnsAddress =
                    parseDomainAddresses(antiJson, false);
            if (dnsAddress != null) {
                HttpDnsResolver.setConfigDNS(dnsAddress);
                SPHelper.getInstance().setString("dns_config", antiJson.toString());
            }

            //base dns
            JSONObject dns_base = configJson.optJSONObject("base_dns");
            // Base lists are shuffled per domain before they are installed.
            ConcurrentHashMap<String, List<InetAddress>> baseDnsConf =
                    parseDomainAddresses(dns_base, true);
            if (baseDnsConf != null) {
                HttpDnsResolver.setBaseDNS(baseDnsConf);
            }
            //dns_conf
            JSONObject dns_conf = configJson.optJSONObject("dns_conf");
            if (dns_conf != null) {
                // The mode defaults to 4 when dns_conf lacks it; without dns_conf the resolver
                // mode is left as it was.
                int mode = dns_conf.optInt("mode", 4);
                HttpDnsResolver.setDNSMode(mode);
            }

            return dnsBackupBean;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }
}
