/*
 * Checks a family password against the server for RestMindUnlockDialog. verify shows the dialog's
 * progress, builds a signed GET URL and returns at once. The HTTP listener later switches to the
 * UI thread and either handles a network failure or parses the reply. Each path hides progress
 * first, then reports through callback.onSuccess or callback.onFailure, and shows a toast on
 * failure.
 */
package app.core

import com.torbedor.iReader.account.Account
import com.torbedor.iReader.account.AccountLoginBase
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.read.ui.RestMindUnlockDialog
import com.torbedor.iReader.tools.Util
import com.torbedor.net.CacheHttpClient
import com.torbedor.net.HttpChannel
import com.torbedor.read.edu.R
import org.json.JSONObject

class FamilyPasswordChecker : RestMindUnlockDialog.PasswordVerifier {
    override fun verify(
        password: String,
        callback: RestMindUnlockDialog.UnlockResultCallback,
        loadingCallback: RestMindUnlockDialog.ProgressCallback
    ) {
        loadingCallback.onShowProgress()

        val params = HashMap<String, String>()
        params["ku"] = Account.getInstance().getkUser()
        // An empty password leaves passwd out of the map entirely, so it is neither signed nor
        // sent.
        if (password.isNotEmpty()) {
            params["passwd"] = password
        }
        AccountLoginBase.signParamsWithHash(params)
        val url = URL.appendURLParam(URL.URL_FAMILY_PASSWORD_CHECK) +
                "&" + Util.getUrledParamStr(params, "ku")

        val client = CacheHttpClient()
        client.setOnHttpEventListener { requestId, actionCode, result ->
            onPasswordCheckEvent(loadingCallback, callback, requestId, actionCode, result)
        }
        client.get2(url)
    }

    private fun onPasswordCheckEvent(
        loadingCallback: RestMindUnlockDialog.ProgressCallback,
        callback: RestMindUnlockDialog.UnlockResultCallback,
        request: HttpChannel,
        event: Int,
        result: Any?
    ) {
        // 0: request failed, 5: response data received
        when (event) {
            0 -> PluginRely.runOnUiThread {
                onPasswordCheckFailed(loadingCallback, callback)
            }

            5 -> PluginRely.runOnUiThread {
                handlePasswordCheckResult(loadingCallback, result, callback)
            }
        }
    }

    private fun onPasswordCheckFailed(
        loadingCallback: RestMindUnlockDialog.ProgressCallback,
        callback: RestMindUnlockDialog.UnlockResultCallback
    ) {
        // Hiding progress, the toast and the failure report share one try, so an exception from
        // the dialog callbacks is only logged and does not escape the UI-thread task.
        try {
            loadingCallback.onHideProgress()
            APP.showToast(APP.getString(R.string.family_password_error))
            callback.onFailure(APP.getString(R.string.family_password_error))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handlePasswordCheckResult(
        loadingCallback: RestMindUnlockDialog.ProgressCallback,
        result: Any?,
        callback: RestMindUnlockDialog.UnlockResultCallback
    ) {
        try {
            loadingCallback.onHideProgress()
            // A non-String result becomes an empty string. JSONObject then throws on it, and the
            // catch below reports a failure.
            val jsonStr = result as? String ?: ""
            val root = JSONObject(jsonStr)
            val code = root.optInt("code", -1)
            // Success needs both code 0 and a body that reads as true. Code 0 with body false or
            // missing counts as a wrong password.
            if (code == 0) {
                val isSuccess = root.optBoolean("body", false)
                if (isSuccess) {
                    callback.onSuccess()
                } else {
                    val errorMsg = APP.getString(R.string.family_password_error)
                    APP.showToast(errorMsg)
                    callback.onFailure(errorMsg)
                }
            } else {
                // A non-empty server msg is passed only to onFailure; the toast always shows the
                // local error string.
                val msg = root.optString("msg", "")
                val errorMsg = if (msg.isEmpty()) {
                    APP.getString(R.string.family_password_error)
                } else {
                    msg
                }
                APP.showToast(APP.getString(R.string.family_password_error))
                callback.onFailure(errorMsg)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFailure(APP.getString(R.string.family_password_error))
        }
    }
}
