/*
 * Event payload describing a UI action on a page, with a JSON context. It reports type
 * "ui_action", is never realtime or sampled, is always syncable, and is sent only while the "ui"
 * switch is enabled. It builds its JSON into a reused object.
 */
package app.core;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class UiActionEvent implements EventPayload {
   public String action;
   public JSONObject cachedJson;
   public JSONObject context;
   public String page;

   public UiActionEvent(String action, String page, JSONObject context, JSONObject extra) {
      this.action = action;
      this.page = page;
      this.context = context;
      this.cachedJson = null;
   }

   @Override
   public String getLogType() {
      return "ui_action";
   }

   @Override
   public boolean isRealtime() {
      return false;
   }

   @Override
   public boolean isSampled() {
      return false;
   }

   @Override
   public boolean isSyncable() {
      return true;
   }

   @Override
   @Nullable
   public JSONObject toJson() {
      JSONObject json;
      try {
         // The JSON object is created once and refilled on each call, so later field changes
         // appear and every call returns the same instance.
         if (this.cachedJson == null) {
            this.cachedJson = new JSONObject();
         }

         this.cachedJson.put("log_type", "ui_action");
         this.cachedJson.put("action", this.action);
         this.cachedJson.put("page", this.page);
         // In org.json, putting a null value removes the key, so a null action, page or context is
         // left out instead of stored as null.
         this.cachedJson.put("context", this.context);
         json = this.cachedJson;
      } catch (JSONException e) {
         // Callers must handle a null result when a put throws.
         return null;
      }

      return json;
   }

   @Override
   public String getEventType() {
      return "ui_action";
   }

   @Override
   public boolean shouldSend() {
      return ProviderHolder.INSTANCE.isEnabled("ui");
   }
}
