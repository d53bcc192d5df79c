/*
 * Holds a page name and type, plus optional JSON params set after construction.
 */
package com.torbedor.iReader.Platform.Collection.behavior

import org.json.JSONObject

data class SensorDataPage(
    val page: String,
    val pageType: String
) {
    var params: JSONObject? = null
}
