/*
 * Runnable that turns captured network-call data into a LogEvent of kind "network". It passes the
 * event to the monitor manager's enhance, merges the event's extras into its JSON and hands the
 * JSON string to LogSender.
 */
package app.core;

import org.json.JSONObject;

public class NetworkEventTask implements Runnable {
   public final String appVersion;
   public final long durationMs;
   public final String eventName;
   public final int errorCode;
   public final JSONObject payload;
   public final String sessionId;
   public final long timestamp;

   public NetworkEventTask(long timestamp, long durationMs, String eventName, String appVersion, String sessionId, int errorCode, JSONObject payload) {
      this.timestamp = timestamp;
      this.durationMs = durationMs;
      this.eventName = eventName;
      this.appVersion = appVersion;
      this.sessionId = sessionId;
      this.errorCode = errorCode;
      this.payload = payload;
   }

   public void run() {
      LogEvent event = new LogEvent("network", this.timestamp, this.durationMs, this.eventName, this.appVersion, this.sessionId, this.errorCode, this.payload);
      IEnhance monitor = MonitorManager.Holder.INSTANCE;
      // enhance runs before toJson and the extras merge, which read the event afterwards; an
      // exception here is not caught and escapes run.
      monitor.enhance(event);

      try {
         JSONObject json = event.toJson();
         // When toJson returns null, nothing is sent; any failure while serializing or sending is
         // swallowed.
         if (json != null) {
            JsonHelper.putExtras(json, event.extras);
            LogSender.INSTANCE.send(json.toString());
         }
      } catch (Throwable ignored) {
      }
   }
}
