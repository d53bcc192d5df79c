/*
 * Presenter for the family center screen: it passes menu actions to the view and fetches the
 * blacklist count from the server. getBlacklistBooks shows a progress dialog and sends a signed
 * GET request. The HTTP listener then switches to the UI thread, hides the dialog and, on a
 * success code, passes the count from the pager to the view. Every view call is guarded by
 * isViewAttached because the reply can arrive after the fragment has been detached.
 */
package app.core

import com.torbedor.iReader.account.Account
import com.torbedor.iReader.account.AccountLoginBase
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.family.ui.FamilyCenterFragment
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import com.torbedor.net.CacheHttpClient
import com.torbedor.net.HttpChannel
import org.json.JSONException
import org.json.JSONObject

class FamilyCenterPresenter(view: FamilyCenterFragment) : FragmentPresenter<FamilyCenterFragment>(view) {
    override fun onResume() {
        super.onResume()
    }

    fun refreshList() {
        if (isViewAttached) {
            view.showTimeDialog()
        }
    }

    fun checkViewAttached() {
        isViewAttached
    }
    fun getBlacklistBooks() {
        if (isViewAttached) {
            view.showDarkProgressDialog()
        }
        val params = HashMap<String, String>()
        params["resType"] = "0"
        params["ku"] = Account.getInstance().getkUser()
        // page and pageSize are added after signParamsWithHash runs, so the signing does not see
        // them. Only pager.totalRecord is read from the reply, so one record per page is enough.
        AccountLoginBase.signParamsWithHash(params)
        params["page"] = "1"
        params["pageSize"] = "1"
        val url = URL.appendURLParam(URL.URL_FAMILY_BLACKLIST_LIST) + "&" +
                Util.getUrledParamStr(params, "ku")
        val client = CacheHttpClient()
        client.setOnHttpEventListener { requestId, actionCode, result ->
            onBlacklistEvent(requestId, actionCode, result)
        }
        client.get2(url)
    }

    private fun onBlacklistEvent(request: HttpChannel, event: Int, result: Any?) {
        // 0: request failed, 5: response data received
        when (event) {
            0 -> PluginRely.runOnUiThread {
                hideProgress()
            }
            5 -> PluginRely.runOnUiThread {
                handleBlacklistResult(result)
            }
        }
    }

    private fun hideProgress() {
        if (isViewAttached) {
            view.hideDarkProgressDialog()
        }
    }

    private fun handleBlacklistResult(result: Any?) {
        if (!isViewAttached) return
        view.hideDarkProgressDialog()
        val jsonStr = result as String
        try {
            val root = JSONObject(jsonStr)
            val code = root.optInt("code")
            // A non-zero code or a missing body leaves the count on screen unchanged.
            if (code != 0) return
            val body = root.optJSONObject("body") ?: return
            val pager = body.optJSONObject("pager")
            // Stays 0 when the body has no pager, so the view is then told the count is zero.
            var totalRecord = 0
            if (pager != null) {
                pager.optInt("currentPage", 1)
                pager.optInt("totalPage", 1)
                totalRecord = pager.optInt("totalRecord", 0)
            }
            view.updateBlacklistCount(totalRecord)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun refreshBlacklist() {
        if (isViewAttached) {
            view.openBlacklist()
        }
    }

}
