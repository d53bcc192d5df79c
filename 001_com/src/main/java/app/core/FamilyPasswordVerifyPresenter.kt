/*
 * Checks a family password with the server and opens the family center when it matches.
 * verifyPassword shows a progress dialog, signs the ku and passwd parameters and issues a GET. The
 * listener hops to the UI thread, sending state 0 to showVerifyError and state 5 to
 * handleVerifyResponse. Both handlers hide the dialog and act only while the view is still
 * attached.
 */
package app.core

import com.torbedor.iReader.account.Account
import com.torbedor.iReader.account.AccountLoginBase
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.family.ui.FamilyPasswordVerifyFragment
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import com.torbedor.net.CacheHttpClient
import com.torbedor.read.edu.R
import org.json.JSONException
import org.json.JSONObject

class FamilyPasswordVerifyPresenter(view: FamilyPasswordVerifyFragment) : FragmentPresenter<FamilyPasswordVerifyFragment>(view) {

    private fun showVerifyError() {
        if (!isViewAttached) return
        view.hideDarkProgressDialog()
        APP.showToast(APP.getString(R.string.family_password_error))
    }

    private fun handleVerifyResponse(arg: Any?) {
        if (!isViewAttached) return
        view.hideDarkProgressDialog()
        val result = arg as String
        try {
            val json = JSONObject(result)
            val code = json.optInt("code", -1)
            // Success needs both code 0 and a true boolean body. For example,
            // {"code":0,"body":false} still shows the error toast, and so does a reply that is not
            // JSON.
            if (code == 0) {
                val success = json.optBoolean("body", false)
                if (success) {
                    view.openFamilyCenter()
                } else {
                    APP.showToast(APP.getString(R.string.family_password_error))
                }
            } else {
                json.optString("msg", "")
                APP.showToast(APP.getString(R.string.family_password_error))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            APP.showToast(APP.getString(R.string.family_password_error))
        }
    }

    fun verifyPassword(password: String?) {
        if (isViewAttached) {
            view.showDarkProgressDialog()
        }

        val params = HashMap<String, String>()
        val ku = Account.getInstance().getkUser()
        params["ku"] = ku
        // A null password leaves passwd out of the signed parameters instead of sending an empty
        // value.
        if (password != null) {
            params["passwd"] = password
        }
        // Signing runs after every parameter has been added, so it sees the final map.
        AccountLoginBase.signParamsWithHash(params)

        val url =
            URL.appendURLParam(URL.URL_FAMILY_PASSWORD_CHECK) + "&" +
                Util.getUrledParamStr(params, "ku")

        // A new client is made for each call, so overlapping verifications each report through
        // their own listener.
        val http = CacheHttpClient()
        http.setOnHttpEventListener { request, state, arg ->
            // 0: request failed, 5: response received
            when (state) {
                0 -> PluginRely.runOnUiThread { showVerifyError() }
                5 -> PluginRely.runOnUiThread { handleVerifyResponse(arg) }
            }
        }
        http.get2(url)
    }
}
