/*
 * One-method interface that hands callers a JSONObject of super properties.
 */
package app.core;

import org.json.JSONObject;

public interface SuperPropertiesProvider {
    JSONObject getDynamicSuperProperties();
}
