/*
 * Drives the time-management unlock screen. verifyPassword checks a family password and, on
 * success, sends the view to the forget-password flow. loadParentPhone fetches the parent's phone
 * and hands it to the view to proceed. Each request shows a progress dialog and posts its outcome
 * to the UI thread, where the handlers hide the dialog only while the view is attached. A failed
 * request, a non-zero code or an unparsable reply ends in a toast. For the phone lookup, a
 * non-empty server msg replaces the default text.
 */
package app.core

import com.torbedor.iReader.account.Account
import com.torbedor.iReader.account.AccountLoginBase
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.family.ui.FamilyTimeManagementUnlockFragment
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import com.torbedor.net.CacheHttpClient
import com.torbedor.net.HttpChannel
import com.torbedor.read.edu.R
import org.json.JSONException
import org.json.JSONObject

/**
 * 时间管理解锁界面 Presenter
 * 负责密码校验与家长手机号查询
 */
class TimeManagementUnlockPresenter(view: FamilyTimeManagementUnlockFragment) :
    FragmentPresenter<FamilyTimeManagementUnlockFragment>(view) {

    fun verifyPassword(password: String?) {
        if (isViewAttached) {
            view.showDarkProgressDialog()
        }

        val params = HashMap<String, String>()
        val ku = Account.getInstance().getkUser()
        params["ku"] = ku
        // A null password leaves passwd out instead of sending an empty value, and signing follows
        // so it sees the final map.
        password?.let { params["passwd"] = it }
        AccountLoginBase.signParamsWithHash(params)

        // ku is in the signed map and is also given as the second argument to getUrledParamStr.
        // The result is joined to appendURLParam's output with an ampersand.
        val url = URL.appendURLParam(URL.URL_FAMILY_PASSWORD_CHECK) + "&" +
                Util.getUrledParamStr(params, "ku")

        val http = CacheHttpClient()
        http.setOnHttpEventListener { request, state, arg ->
            onPasswordCheckEvent(request, state, arg)
        }
        http.get2(url)
    }

    /**
     * Only states 0 and 5 are acted on. Any other state is ignored and leaves the progress dialog
     * as it is.
     */
    private fun onPasswordCheckEvent(request: HttpChannel, state: Int, arg: Any) {
        // 5: response received, 0: request failed
        when (state) {
            5 -> {
                PluginRely.runOnUiThread {
                    handlePasswordResult(arg)
                }
            }

            0 -> {
                PluginRely.runOnUiThread {
                    showPasswordError()
                }
            }
        }
    }

    /**
     * For example, {"code":0,"body":true} navigates to forget password. Code 0 with a false or
     * missing body, any other code, or a parse error each show the error toast.
     */
    private fun handlePasswordResult(arg: Any) {
        if (!isViewAttached) return

        view.hideDarkProgressDialog()
        try {
            val json = JSONObject(arg as String)
            val code = json.optInt("code", -1)
            if (code == 0) {
                val body = json.optBoolean("body", false)
                if (body) {
                    view.navigateToForgetPassword()
                } else {
                    APP.showToast(APP.getString(R.string.family_password_error))
                }
            } else {
                APP.showToast(APP.getString(R.string.family_password_error))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            APP.showToast(APP.getString(R.string.family_password_error))
        }
    }

    private fun showPasswordError() {
        if (!isViewAttached) return
        view.hideDarkProgressDialog()
        APP.showToast(APP.getString(R.string.family_password_error))
    }

    fun loadParentPhone() {
        if (isViewAttached()) {
            view.showDarkProgressDialog()
        }
        // This sends the same signed usr request as ParentPhoneLoader, but the reply drives this
        // presenter's view directly instead of going through a callback.
        val params = java.util.HashMap<String, String>()
        val currentUsr = PluginRely.getUserName()
        params["usr"] = currentUsr
        com.torbedor.iReader.account.AccountLoginBase.signParams(params)
        val httpListener = object : PluginRely.IPluginHttpListener {
            override fun <T : Any?> onHttpEvent(what: Int, data: Any, vararg args: Any?) {
                // 0: request failed, 5: response received
                when (what) {
                    0 -> {
                        // The handlers receive the presenter explicitly and reach its view through
                        // it.
                        PluginRely.runOnUiThread { showPhoneNotFound(this@TimeManagementUnlockPresenter) }
                    }

                    5 -> {
                        // The try only guards posting to the UI thread. Exceptions thrown inside
                        // parsePhoneResult happen later, on the UI thread, and are not caught
                        // here.
                        try {
                            PluginRely.runOnUiThread {
                                parsePhoneResult(
                                    this@TimeManagementUnlockPresenter,
                                    data
                                )
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        PluginRely.postUrlString(false, PluginRely.appendURLParam(URL.URL_MINE), httpListener, null, Util.getUrledParamStr(params))
    }

    /**
     * Attachment is checked at delivery time, since the reply can arrive after the fragment has
     * gone.
     */
    private fun showPhoneNotFound(presenter: TimeManagementUnlockPresenter) {
        if (presenter.isViewAttached) {
            presenter.view.hideDarkProgressDialog()
            APP.showToast(APP.getString(R.string.family_phone_not_found))
        }
    }

    private fun parsePhoneResult(presenter: TimeManagementUnlockPresenter, data: Any) {
        if (presenter.isViewAttached) {
            presenter.view.hideDarkProgressDialog()
            try {
                val json = JSONObject(data as String)
                val code = json.optInt("code", -1)
                if (code == 0) {
                    val body = json.optJSONObject("body")
                    if (body != null) {
                        val parent = body.optJSONObject("parent")
                        val phone = parent?.optString("phone", "") ?: ""
                        // For example, a reply shaped
                        // {"code":0,"body":{"parent":{"phone":"<digits>"}}} proceeds. A missing
                        // body, a missing parent or an empty phone falls back to the not-found
                        // toast.
                        if (phone.length > 0) {
                            presenter.view.setPhoneNumberAndProceed(phone)
                        } else {
                            APP.showToast(APP.getString(R.string.family_phone_not_found))
                        }
                    } else {
                        APP.showToast(APP.getString(R.string.family_phone_not_found))
                    }
                } else {
                    val msg = json.optString("msg", "")
                    // For example, {"code":1,"msg":"busy"} shows busy as the toast. An empty or
                    // absent msg falls back to the not-found text.
                    APP.showToast(if (msg.length > 0) msg else APP.getString(R.string.family_phone_not_found))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                APP.showToast(APP.getString(R.string.family_phone_not_found))
            }
        }
    }
}
