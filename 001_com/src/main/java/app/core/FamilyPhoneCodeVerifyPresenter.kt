/*
 * Drives the phone-code verification screen used when setting a family password. sendPhoneCode
 * posts a signed form to request a code and, on a success code, lets the view refresh its resend
 * button. setPassword sends the password, phone and an optional code as a signed GET and leaves
 * setup on success. Both requests report back through CacheHttpClient listeners that switch to the
 * UI thread. Every view call checks isViewAttached first, because replies can outlive the
 * fragment.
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
import com.torbedor.iReader.family.ui.FamilyPhoneCodeVerifyFragment
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import com.torbedor.net.CacheHttpClient
import com.torbedor.net.HttpChannel
import com.torbedor.read.edu.R
import org.json.JSONException
import org.json.JSONObject

class FamilyPhoneCodeVerifyPresenter(view: FamilyPhoneCodeVerifyFragment) :
    FragmentPresenter<FamilyPhoneCodeVerifyFragment>(view) {

    fun sendPhoneCode(phoneNumber: String) {
        val params = ArrayMap<String, String>()
        params["device"] = DeviceInfor.mModelNumber
        // The counter lives in SendCodeManager, so it is shared beyond this presenter. Each call
        // here raises it by one before sending it as times.
        SendCodeManager.requestTimes++
        params["times"] = SendCodeManager.requestTimes.toString() + ""
        params["channelId"] = Device.channel
        params["versionId"] = Device.APP_UPDATE_VERSION
        params["imei"] = DeviceInfor.getIMEI()
        params["phone"] = phoneNumber
        params["sendType"] = "0"
        params["flag"] = "9"
        AccountLoginBase.signParamsWithHash(params)
        val cacheHttpClient = CacheHttpClient()
        cacheHttpClient.setOnHttpEventListener { requestId, actionCode, result ->
            onSendCodeEvent(requestId, actionCode, result)
        }

        // Unlike the other requests in this class, the signed map goes in a POST form body, and
        // the URL is built with appendURLParamNoSign.
        cacheHttpClient.postForm(
            URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PCODE_GET),
            params
        )
    }

    private fun onSendCodeEvent(request: HttpChannel, event: Int, result: Any?) {
        // 0: request failed, 5: response data received
        when (event) {
            0 -> PluginRely.runOnUiThread {
                showSendCodeFailed()
            }

            5 -> PluginRely.runOnUiThread {
                handleSendCodeResult(result)
            }
        }
    }

    private fun showSendCodeFailed() {
        if (isViewAttached) {
            APP.showToast(APP.getString(R.string.family_verify_send_code_failed))
        }
    }

    private fun handleSendCodeResult(result: Any?) {
        if (!isViewAttached) return
        val jsonStr = result as String
        try {
            val root = JSONObject(jsonStr)
            val code = root.optInt("code", -1)
            // Any non-zero code, or a missing one read as -1, shows the send-failure toast and
            // leaves the resend button as it is.
            if (code == 0) {
                view.refreshResendButton()
            } else {
                APP.showToast(APP.getString(R.string.family_verify_send_code_failed))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Each null argument is left out of the request, so callers send only the fields they have;
     * code defaults to null.
     */
    fun setPassword(passwd: String?, phone: String?, code: String? = null) {
        if (isViewAttached) {
            view.showDarkProgressDialog()
        }
        val params = HashMap<String, String>()
        params["ku"] = Account.getInstance().getkUser()
        if (passwd != null) {
            params["passwd"] = passwd
        }
        if (phone != null) {
            params["phone"] = phone
        }
        if (code != null) {
            params["code"] = code
        }
        AccountLoginBase.signParamsWithHash(params)
        // Parameters are signed before they are appended to the base URL. The progress dialog
        // shown above stays up until a reply or a failure arrives.
        val url = URL.appendURLParam(URL.URL_FAMILY_PASSWORD_SET) + "&" + Util.getUrledParamStr(params, "ku")
        val client = CacheHttpClient()
        client.setOnHttpEventListener { requestId, actionCode, result ->
            onSetPasswordEvent(requestId, actionCode, result)
        }
        client.get2(url)
    }

    private fun onSetPasswordEvent(request: HttpChannel, event: Int, result: Any?) {
        // 0: request failed, 5: response data received
        when (event) {
            0 -> PluginRely.runOnUiThread {
                notifySetPasswordFailed()
            }

            5 -> PluginRely.runOnUiThread {
                handleSetPasswordResult(result)
            }
        }
    }

    private fun notifySetPasswordFailed() {
        if (isViewAttached) {
            view.hideDarkProgressDialog()
            APP.showToast(APP.getString(R.string.family_password_set_failed))
        }
    }

    private fun handleSetPasswordResult(result: Any?) {
        if (!isViewAttached) return
        view.hideDarkProgressDialog()
        val jsonStr = result as String
        try {
            val root = JSONObject(jsonStr)
            val code = root.optInt("code", -1)
            if (code == 0) {
                APP.showToast(APP.getString(R.string.family_password_set_success))
                // exitSetup runs only on code 0; any other code leaves the user on this screen to
                // try again.
                view.exitSetup()
            } else {
                val msg = root.optString("msg", "")
                // A non-empty server msg is shown in place of the local failure text.
                APP.showToast(if (msg.isEmpty()) APP.getString(R.string.family_password_set_failed) else msg)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // A malformed reply counts as a failure, so the user still gets feedback after the
            // dialog has been hidden.
            APP.showToast(APP.getString(R.string.family_password_set_failed))
        }
    }
}
