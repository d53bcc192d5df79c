/*
 * Runnable that fills the shared config's "device_id" from the reporter for the stored app id. It
 * does this only when a config exists and that field is empty; errors are printed, not thrown.
 */
package app.core;

import android.text.TextUtils;

import com.bytedance.apm.insight.ApmInsight;

public class DeviceIdFetcher implements Runnable {
   public final String appId;

   public DeviceIdFetcher(ApmInsight insight, String appId) {
      this.appId = appId;
   }

   public void run() {
      try {
         if (ApiConfig.getConfig() != null && TextUtils.isEmpty(ApiConfig.getConfig().optString("device_id"))) {
            ApiConfig.put("device_id", ApmReporter.getInstance(this.appId).getDid());
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }
}
