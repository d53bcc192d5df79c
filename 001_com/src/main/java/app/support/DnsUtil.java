/*
 * Reads the device's DNS server properties through reflection on android.os.SystemProperties and
 * returns the first address that is not in a reserved range. Addresses are compared by turning
 * dotted IPv4 text into one long and checking it against inclusive bounds.
 */
package app.support;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DnsUtil {
    public static final String TAG = "";
    public static final String[] DNS_PROPERTIES = {
            "net.dns1", "net.dns2", "net.dns3", "net.dns4"
    };

    public static long ipToLong(String ip) {
        String[] ipSections = ip.split("\\.");
        long ipAddress = Integer.parseInt(ipSections[0]) * 256L * 256L * 256L + Integer.parseInt(ipSections[1]) * 256L * 256L
                + Integer.parseInt(ipSections[2]) * 256L + Integer.parseInt(ipSections[3]);
        return ipAddress;
    }

    /**
     * Checks the properties in DNS_PROPERTIES order and returns the first non-empty value that
     * isLocalDns rejects. It returns null when none qualify or when a reflection step fails, after
     * logging the failure.
     */
    public static String getRandomDnsServer() {
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getter = classType.getMethod("get", new Class<?>[]{
                    String.class
            });
            for(String property: DNS_PROPERTIES) {
                // The get method is static, so it is invoked with a null receiver.
                Object value = getter.invoke(null, new Object[]{
                        property
                });
                if (value != null && !TextUtils.isEmpty((String)value) && !isLocalDns((String)value)) {
                    return (String)value;
                }

            }

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getRadomDNSServer::", e);
        } catch (ClassNotFoundException cE) {
            Log.e(TAG, "getRadomDNSServer::", cE);
        } catch (NoSuchMethodException nE) {
            Log.e(TAG, "getRadomDNSServer::", nE);
        } catch (IllegalAccessException ilE) {
            Log.e(TAG, "getRadomDNSServer::", ilE);
        } catch (InvocationTargetException iE) {
            Log.e(TAG, "getRadomDNSServer::", iE);
        }
        return null;
    }

    /**
     * 判断一个字符串是否为预留ip段的dns地址
     *
     * @param dns Domain name server address
     */
    public static boolean isLocalDns(String dns) {
        // The address counts as reserved when inRange places it inside any of the three bound
        // pairs built below, or when it equals the literal compared at the end.
        long d = ipToLong(dns);
        long local1 = ipToLong("10.0.0.0");
        long local2 = ipToLong("");
        long local3 = ipToLong("");
        long local4 = ipToLong("");
        long local5 = ipToLong("");
        long local6 = ipToLong("");
        return inRange(d, local1, local2) || inRange(d, local3, local4) ||
                inRange(d, local5, local6) || dns.equals("");
    }

    /**
     * Both ends are inclusive, so an address equal to start or end counts as inside.
     */
    public static boolean inRange(long d, long start, long end) {
        return (d >= start && d <= end);
    }
}
