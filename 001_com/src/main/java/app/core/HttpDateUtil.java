/*
 * Turns HTTP response headers into a cache entry, and formats or parses HTTP dates in the RFC 1123
 * GMT form. parseCacheHeaders reads Date, Expires, Last-Modified, ETag and Cache-Control, then
 * picks a soft expiry measured from the local clock. It returns null when caching is refused or
 * nothing usable is found.
 */
package app.core;

import anet.channel.util.HttpHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class HttpDateUtil {
  /*
   * 返回缓存的控制字段，包括过期和新鲜时间以及etag
   * */
  public static HttpCacheHeaders.Entry parseCacheHeaders(Map<String, List<String>> headers) {
    long now = System.currentTimeMillis();

    long serverExpires = 0;
    long lastModified = 0;

    String dateString = HttpHelper.getSingleHeaderFieldByKey(headers, "Date");
    // A missing or unparsable Date gives 0, which also rules out the Expires branch below.
    long serverDate = dateString != null ? parseDate(dateString) : 0;

    String single = HttpHelper.getSingleHeaderFieldByKey(headers, "Expires");
    if (single != null)
      serverExpires = parseDate(single);

    single = HttpHelper.getSingleHeaderFieldByKey(headers, "Last-Modified");
    if (single != null)
      lastModified = parseDate(single);

    String serverEtag = HttpHelper.getSingleHeaderFieldByKey(headers, "ETag");


    boolean hasCacheControl = false;
    long maxAge = 0;

    String cacheControl = HttpHelper.getSingleHeaderFieldByKey(headers, "Cache-Control");
    if (cacheControl != null) {
      hasCacheControl = true;
      // Directives are split on commas and trimmed. no-store returns null at once, no-cache sets
      // maxAge to 0 and stops the scan, and a max-age that fails to parse keeps the previous
      // value.
      String[] pieces = cacheControl.split(",");
      for (int i = 0; i < pieces.length; i++) {
        String piece = pieces[i].trim();
        if (piece.equals("no-store")) {
          return null;
        }
        if (piece.equals("no-cache")) {
          maxAge = 0;
          break;
        }
        if (piece.startsWith("max-age=")) {
          try {
            maxAge = Long.parseLong(piece.substring(8));
          } catch (Exception ignored) {
          }
        }
      }
    }

    long softExpire = 0;

    // Figure out the soft expire time, using this insane priority order:
    //   1. max-age
    //   2. server expires
    //   3. lastModified
    if (hasCacheControl) {
      // Any Cache-Control header wins, even one without max-age: "public" gives now, and
      // "max-age=60" gives now + 60000.
      softExpire = now + maxAge * 1000;
    } else if (serverDate > 0 && serverExpires >= serverDate) {
      // Expires is applied as an offset from the server Date, so client clock skew does not
      // matter: Date 12:00:00 with Expires 12:05:00 gives now + 300000.
      softExpire = now + (serverExpires - serverDate);
    } else if (lastModified > 0) {
      softExpire = now;
    }

    //  目前未处理实际有效期，硬过期逻辑
    if(softExpire == 0 && serverEtag == null) {
      return null;
    }

    HttpCacheHeaders.Entry e = new HttpCacheHeaders.Entry();
    e.etag = serverEtag;
    e.softExpire = softExpire;
    e.serverDate = serverDate;
    e.lastModified = lastModified;
    e.headers = headers;
    return e;
  }

  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  /**
   * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance.
   */
  private static final ThreadLocal<SimpleDateFormat> formatHolder =
          new ThreadLocal<SimpleDateFormat>();

  private static SimpleDateFormat getDateFormat() {
    SimpleDateFormat format = formatHolder.get();
    if (format == null) {
      // Locale.US keeps day and month names in English whatever the device locale.
      format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      format.setTimeZone(GMT);
      formatHolder.set(format);
    }
    return format;
  }

  /**
   * Returns the date for {@code epochMillis}. For example: {@code "Thu, 01 Jan 1970 00:00:00 GMT"}
   */
  public static String formatDate(long epochMillis) {
    return getDateFormat().format(new Date(epochMillis));
  }

  /**
   * Returns the epoch millis parsed from an HTTP header string.
   */
  private static long parseDate(String value) {
    if(value.length() == 0)
      return 0;
    try {
      ParsePosition position = new ParsePosition(0);
      Date date = getDateFormat().parse(value, position);
      // The whole string must be consumed; a partial or failed parse gives 0, as does an empty
      // string.
      if(position.getIndex() == value.length())
        return date.getTime();
      else {
        return 0;
      }
    } catch(Exception ignored) {
    }
    return 0;
  }
}
