/*
 * Adds one entry to a JSON object being collected: the value a utility helper derives from the
 * stored application context goes under the "access" key, and collect always returns true.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessInfoCollector extends JsonMatcher {
   public final Context appContext;

   public AccessInfoCollector(Context appContext) {
      super(true, true);
      this.appContext = appContext;
   }

   @Override
   @SuppressLint({"MissingPermission"})
   public boolean collect(JSONObject json) throws JSONException {
      SessionState.put(json, "access", com.bytedance.apm.common.utility.b.c(this.appContext));
      return true;
   }
}
