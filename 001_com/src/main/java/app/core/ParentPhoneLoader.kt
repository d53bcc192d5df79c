/*
 * Asks the server for the current user's parent phone and reports through a callback on the UI
 * thread whether one exists. queryParentPhone signs the usr parameter, calls onStart and posts to
 * the mine URL. Its listener calls onFinish before passing the reply to handleParentPhoneResult or
 * reporting failure. queryParentPhoneWithCallback adapts a SimpleCallback that only needs the
 * boolean.
 */
package app.core

import com.torbedor.iReader.app.URL
import com.torbedor.iReader.account.AccountLoginBase
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

object ParentPhoneLoader {

    fun interface Callback {
        fun onResult(hasPhone: Boolean, phoneNumber: String)
    }

    @JvmStatic
    fun queryParentPhone(
        callback: Callback?,
        onStart: (() -> Unit)?,
        onFinish: (() -> Unit)?
    ) {
        // With no callback, nothing is sent and neither onStart nor onFinish runs.
        val safeCallback = callback ?: return
        val isLogin = PluginRely.isLoginSuccess()
        // The result is compared with true instead of being negated, so a null login state also
        // counts as logged out and gets (false, "").
        if (isLogin != true) {
            PluginRely.runOnUiThread {
                safeCallback.onResult(false, "")
            }
            return
        }

        val params = HashMap<String, String>()
        val currentUsr = PluginRely.getUserName()
        params["usr"] = currentUsr
        AccountLoginBase.signParams(params)

        // onStart runs only on the network path. The 5 and 0 branches and the encoding-failure
        // catch below each call onFinish.
        onStart?.invoke()

        val listener = object : PluginRely.IPluginHttpListener {
            override fun <T : Any?> onHttpEvent(what: Int, data: Any?, vararg args: Any?) {
                // 5: response received, 0: request failed
                when (what) {
                    5 -> {
                        PluginRely.runOnUiThread {
                            try {
                                // onFinish runs before parsing, so the caller's loading UI is
                                // already gone when the callback fires. Exceptions from either are
                                // printed and not rethrown.
                                onFinish?.invoke()
                                handleParentPhoneResult(data, safeCallback)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    0 -> {
                        PluginRely.runOnUiThread {
                            try {
                                onFinish?.invoke()
                                safeCallback.onResult(false, "")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        try {
            PluginRely.postUrlString(
                false,
                PluginRely.appendURLParam(URL.URL_MINE),
                listener,
                null,
                Util.getUrledParamStr(params)
            )
        } catch (e: UnsupportedEncodingException) {
            // This failure is reported on the calling thread, while the listener paths report on
            // the UI thread.
            e.printStackTrace()
            onFinish?.invoke()
            safeCallback.onResult(false, "")
        }
    }

    @JvmStatic
    fun queryParentPhoneWithCallback(
        callback: SimpleCallback?,
        onStart: (() -> Unit)?,
        onFinish: (() -> Unit)?
    ) {
        // A null SimpleCallback gives a null wrapper, which makes queryParentPhone return early.
        val wrapper = callback?.let { cb ->
            Callback { hasPhone, _ -> cb.onResult(hasPhone) }
        }
        queryParentPhone(wrapper, onStart, onFinish)
    }

    fun interface SimpleCallback {
        fun onResult(hasPhone: Boolean)
    }

    private fun handleParentPhoneResult(data: Any?, callback: Callback) {
        // Null or non-String data becomes empty and is reported as no phone.
        val result = data as? String ?: ""
        if (result.isEmpty()) {
            callback.onResult(false, "")
            return
        }
        try {
            val json = JSONObject(result)
            val code = json.optInt("code", -1)
            if (code == 0) {
                val body = json.optJSONObject("body")
                if (body != null) {
                    val parent = body.optJSONObject("parent")
                    val phone = parent?.optString("phone", "") ?: ""
                    // hasPhone is true only for a non-empty phone. For example, body {"parent":{}}
                    // gives (false, "").
                    callback.onResult(phone.isNotEmpty(), phone)
                } else {
                    callback.onResult(false, "")
                }
            } else {
                callback.onResult(false, "")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onResult(false, "")
        }
    }
}
