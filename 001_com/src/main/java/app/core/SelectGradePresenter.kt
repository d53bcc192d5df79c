/*
 * Saves the reader's chosen grade for the grade selection screen. A guest's choice is stored
 * locally through K12Rely, and the screen closes at once. A logged-in user's choice is sent to the
 * server as a signed GET. The HTTP listener then switches to the UI thread, hides loading, and
 * closes the screen only when the reply code is 0.
 */
package app.core

import android.os.Bundle
import com.torbedor.iReader.account.Account
import com.torbedor.iReader.account.AccountLoginBase
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.grade.SelectGradeFragment
import com.torbedor.iReader.grade.SelectGradeItem
import com.torbedor.iReader.plugin.K12Rely
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import com.torbedor.net.CacheHttpClient
import com.torbedor.net.HttpChannel
import com.torbedor.read.edu.R
import org.json.JSONException
import org.json.JSONObject

class SelectGradePresenter(view: SelectGradeFragment) : FragmentPresenter<SelectGradeFragment>(view) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun selectGrade(groupItem: SelectGradeItem.GroupItem?) {
        if (!PluginRely.isLoginSuccess()) {
            // A null item is stored as an empty id.
            K12Rely.setSelectedGradeId(groupItem?.id ?: "")
            APP.showToast(APP.getString(R.string.grade_select_success))
            if (isViewAttached) {
                view.finishWithUpdatedChannels()
            }
            return
        }

        val params = HashMap<String, String>()
        params["ku"] = Account.getInstance().getkUser()
        // Without an item, the gradeId key is left out of the signed request instead of being sent
        // empty, unlike the guest path above.
        if (groupItem != null) {
            params["gradeId"] = groupItem.id
        }
        AccountLoginBase.signParamsWithHash(params)
        val url = URL.appendURLParam(URL.URL_GRADE_SELECT) +
                "&" +
                Util.getUrledParamStr(params, "ku")
        val client = CacheHttpClient()
        client.setOnHttpEventListener { requestId, actionCode, result ->
            onGradeSelectEvent(requestId, actionCode, result)
        }
        client.get2(url)
    }

    private fun onGradeSelectEvent(request: HttpChannel, event: Int, result: Any?) {
        // 0: request failed, 5: response data received
        when (event) {
            0 -> PluginRely.runOnUiThread {
                hideProgress()
            }
            5 -> PluginRely.runOnUiThread {
                handleGradeSelectResult(result)
            }
        }
    }

    /**
     * Used only for the request-failed event; the user gets no message, and the screen stays open.
     */
    private fun hideProgress() {
        if (isViewAttached) {
            view.hideLoading()
        }
    }

    private fun handleGradeSelectResult(result: Any?) {
        // Loading is hidden before parsing, so it goes away even when the reply is not valid JSON.
        if (isViewAttached) {
            view.hideLoading()
        }
        val jsonStr = result as String
        try {
            val root = JSONObject(jsonStr)
            val code = root.optInt("code", -1)
            if (code == 0) {
                // Success is announced through PayMessageHandler, while the failure branch and the
                // guest path use APP.showToast.
                PayMessageHandler.showMessage(APP.getString(R.string.grade_select_success))
                if (isViewAttached) {
                    view.finishWithUpdatedChannels()
                }
            } else {
                APP.showToast(APP.getString(R.string.grade_select_failed))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
