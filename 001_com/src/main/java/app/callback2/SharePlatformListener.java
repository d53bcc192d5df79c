/*
 * Reports which one of the five SharePlatform values was selected.
 */
package app.callback2;

public interface SharePlatformListener {

    public enum SharePlatform {
        qq, sina, torbedor, weixin, sms
    }
    public void onPlatformSelected(SharePlatform platform);
}
