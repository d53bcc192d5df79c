/*
 * Drives the SMS-code step of the family password reset for a FamilyForgetPasswordVerifyFragment:
 * sendVerifyCode asks the server to send a code, and verifyCode checks the code the user typed.
 * Each request builds a parameter map, signs it with AccountLoginBase.signParamsWithHash and
 * starts a new CacheHttpClient. That client's listener passes the event, together with this
 * presenter, to a companion callback. Those callbacks move to the UI thread and act only while the
 * view is still attached. A JSON reply whose code is 0 advances the screen, and anything else ends
 * in a toast.
 */
package app.core

import androidx.collection.ArrayMap
import com.torbedor.iReader.account.Account
import com.torbedor.iReader.account.AccountLoginBase
import com.torbedor.iReader.account.SendCodeManager
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.Device
import com.torbedor.iReader.app.DeviceInfor
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.family.ui.FamilyForgetPasswordVerifyFragment
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import com.torbedor.net.CacheHttpClient
import com.torbedor.net.HttpChannel
import com.torbedor.read.edu.R
import org.json.JSONObject

class FamilyVerifyPresenter(view: FamilyForgetPasswordVerifyFragment) : FragmentPresenter<FamilyForgetPasswordVerifyFragment>(view) {

    /**
     * 发送验证码
     */
    fun sendVerifyCode(phoneNumber: String) {
        val params: MutableMap<String, String> = ArrayMap()
        params["device"] = DeviceInfor.mModelNumber
        // Pre-increments the shared SendCodeManager counter, so the value sent already counts this
        // request: a stored 2 becomes 3, and "3" is sent.
        val requestTimes: Int = ++SendCodeManager.requestTimes
        params["times"] = requestTimes.toString()
        params["channelId"] = Device.channel
        params["versionId"] = Device.APP_UPDATE_VERSION
        params["imei"] = DeviceInfor.getIMEI()
        params["phone"] = phoneNumber
        params["sendType"] = "0"
        params["flag"] = "10"
        // Every field is put in before this call, so the signing sees the whole map; a field added
        // after this line would be posted but would not pass through signing.
        AccountLoginBase.signParamsWithHash(params)

        val client = CacheHttpClient()
        // The lambda captures this presenter and hands it to the static handler, which checks
        // attachment again before touching the view.
        client.setOnHttpEventListener { channel, code, t ->
            onSendCodeResult(this, channel, code, t)
        }

        // Unlike verifyCode, the params are posted as a form rather than being joined onto the
        // URL.
        client.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PCODE_GET), params)
    }

    /**
     * 验证验证码
     */
    fun verifyCode(phoneNumber: String, code: String) {
        // The dialog is shown only for an attached view; both verification handlers hide it again
        // when they run against an attached view.
        if (isViewAttached) {
            view.showDarkProgressDialog()
        }

        val params: MutableMap<String, String> = HashMap()
        // ku is taken from the current Account singleton and is signed together with phone and
        // code.
        val kUser: String = Account.getInstance().getkUser()
        params["ku"] = kUser
        params["phone"] = phoneNumber
        params["code"] = code
        AccountLoginBase.signParamsWithHash(params)

        // The signed map is turned into a query string by Util.getUrledParamStr and appended after
        // "&" to the base URL from URL.appendURLParam, so the request is a plain GET.
        val url = URL.appendURLParam(URL.URL_FAMILY_PASSWORD_VERIFY_CODE) + "&" + Util.getUrledParamStr(params, "ku")

        val client = CacheHttpClient()
        client.setOnHttpEventListener { channel, code, t ->
            onVerifyCodeResult(this, channel, code, t)
        }

        client.get2(url)
    }

    companion object {

        /**
         * 发送验证码结果回调
         */
        private fun onSendCodeResult(presenter: FamilyVerifyPresenter, channel: HttpChannel?, code: Int, t: Any?) {
            // Only listener codes 5 and 0 are acted on. With code 5 the reply body is read from t,
            // code 0 leads to the failure toast, and any other code does nothing.
            when (code) {
                // The handlers show toasts and call view methods, so they are posted through
                // PluginRely.runOnUiThread instead of running inside the listener.
                5 -> PluginRely.runOnUiThread { handleSendCodeResponse(presenter, t) }
                0 -> PluginRely.runOnUiThread { showSendCodeFailed(presenter) }
            }
        }

        private fun showSendCodeFailed(presenter: FamilyVerifyPresenter) {
            // The toast is skipped once the fragment has detached.
            if (presenter.isViewAttached) {
                APP.showToast(APP.getString(R.string.family_verify_send_code_failed))
            }
        }

        private fun handleSendCodeResponse(presenter: FamilyVerifyPresenter, t: Any?) {
            if (presenter.isViewAttached) {
                // The cast to String sits outside the try; the catch covers building and reading
                // the JSONObject.
                val response = t as String
                try {
                    val json = JSONObject(response)
                    // A missing code field reads as -1 and is handled like any server error; only
                    // 0 starts the resend countdown on the view.
                    if (json.optInt("code", -1) == 0) {
                        presenter.view.startResendCountdown()
                    } else {
                        val msg = json.optString("msg", "")
                        // The server's msg is shown when it is non-empty; otherwise the localized
                        // send-failure text is shown.
                        APP.showToast(if (msg.isNotEmpty()) msg else APP.getString(R.string.family_verify_send_code_failed))
                    }
                } catch (e: Exception) {
                    // Malformed JSON ends in the same generic send-failure toast.
                    e.printStackTrace()
                    APP.showToast(APP.getString(R.string.family_verify_send_code_failed))
                }
            }
        }

        /**
         * 验证验证码结果回调
         */
        private fun onVerifyCodeResult(presenter: FamilyVerifyPresenter, channel: HttpChannel?, code: Int, t: Any?) {
            // Same dispatch as onSendCodeResult, but routed to the verification handlers.
            when (code) {
                5 -> PluginRely.runOnUiThread { handleVerifyCodeResponse(presenter, t) }
                0 -> PluginRely.runOnUiThread { showVerifyCodeFailed(presenter) }
            }
        }

        private fun showVerifyCodeFailed(presenter: FamilyVerifyPresenter) {
            if (presenter.isViewAttached) {
                // The progress dialog opened in verifyCode is closed on this failure path as well.
                presenter.view.hideDarkProgressDialog()
                APP.showToast(APP.getString(R.string.family_verify_code_error))
            }
        }

        private fun handleVerifyCodeResponse(presenter: FamilyVerifyPresenter, t: Any?) {
            if (presenter.isViewAttached) {
                // The dialog is dismissed before parsing, so success, a server error and bad JSON
                // all leave no progress dialog behind.
                presenter.view.hideDarkProgressDialog()

                val response = t as String
                try {
                    val json = JSONObject(response)
                    // Code 0 moves the fragment on to password creation; other codes show the
                    // server msg, or the localized code-error text when msg is empty.
                    if (json.optInt("code", -1) == 0) {
                        presenter.view.resetAndShowPasswordCreate()
                    } else {
                        val msg = json.optString("msg", "")
                        APP.showToast(if (msg.isNotEmpty()) msg else APP.getString(R.string.family_verify_code_error))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    APP.showToast(APP.getString(R.string.family_verify_code_error))
                }
            }
        }
    }
}
