/*
 * Picks a DNS server from the system properties net.dns1 to net.dns4. They are read in that order
 * by reflection on android.os.SystemProperties, and the first one that is non-empty and not a
 * private address is returned. isPrivateAddress turns the dotted address into a number and
 * compares it with the 10/8, 172.16/12 and 192.168/16 ranges.
 */
package app.core;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DnsUtils {
  private final static String TAG = "em";

  static private final String DNS_PROPS[] =
      new String[] {
        "net.dns1", "net.dns2", "net.dns3", "net.dns4",
      };

  private static long ipToLong(String ipAddress) {
    String[] ipAddressInArray = ipAddress.split("\\.");

    return Integer.parseInt(ipAddressInArray[0]) * 256L * 256L * 256L
        + Integer.parseInt(ipAddressInArray[1]) * 256L * 256L
        + Integer.parseInt(ipAddressInArray[2]) * 256L
        + Integer.parseInt(ipAddressInArray[3]);
  }
  // 判断IP地址是否在给定范围内
  private static boolean inRange(long ip, long rangeStart, long rangeEnd) {
    // Both ends count as inside.
    return ip >= rangeStart && ip <= rangeEnd;
  }

  // 判断IP地址是否为内网地址
  public static boolean isPrivateAddress(String ipAddress) {
    long ip = ipToLong(ipAddress);

    long rangeStart10 = ipToLong("10.0.0.0");
    long rangeEnd10 = ipToLong("10.255.255.255");

    long rangeStart172 = ipToLong("172.16.0.0");
    long rangeEnd172 = ipToLong("172.31.255.255");

    long rangeStart192 = ipToLong("192.168.0.0");
    long rangeEnd192 = ipToLong("192.168.255.255");
    // Loopback matches only as the exact string 127.0.0.1.
    return inRange(ip, rangeStart10, rangeEnd10)
        || inRange(ip, rangeStart172, rangeEnd172)
        || inRange(ip, rangeStart192, rangeEnd192)
        || ipAddress.equals("127.0.0.1");
  }

  public static String getRadomDNSServer() {
    try {

      Class<?> SystemPropertiesProxy = Class.forName("android.os.SystemProperties");
      Method getMethod = SystemPropertiesProxy.getMethod("get", new Class<?>[]{String.class});
      for (String propString : DNS_PROPS) {
        String dns = (String) getMethod.invoke(null, propString);
        // A malformed entry is logged and skipped, and the loop moves on to the next property;
        // null comes back when no entry qualifies or reflection fails.
        try {
          if (!TextUtils.isEmpty(dns) && !isPrivateAddress(dns)) {

            return dns;
          }
        } catch (NumberFormatException e) {
          Log.e(TAG, "getRadomDNSServer::", e);
        }
      }

    } catch (IllegalArgumentException e) {
      Log.e(TAG, "getRadomDNSServer::", e);
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "getRadomDNSServer::", e);
    } catch (NoSuchMethodException e) {
      Log.e(TAG, "getRadomDNSServer::", e);
    } catch (IllegalAccessException e) {
      Log.e(TAG, "getRadomDNSServer::", e);
    } catch (InvocationTargetException e) {
      Log.e(TAG, "getRadomDNSServer::", e);
    }

    return null;
  }
}
