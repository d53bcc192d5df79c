package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.Entrance.CloudLauncher;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.grade.ActivitySelectGrade;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.widget.AvaterRelativeLayout;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.core.PageRouter;
import app.core.ParentPhoneLoader;

/**
 * The Me tab (page "MineFragment" of the mine plugin): the user's avatar and name, or sign in,
 * then a row for each of settings, family centre, grade, messages and the cloud shelf.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    private TextView nameView;
    private TextView gradeView;
    private AvaterRelativeLayout avatarView;
    /** The grade shown: the server's for a signed-in user (what the grade screen sends it), else the one kept on the phone. */
    private String gradeId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mine, null);
        root.setPadding(0, getIsImmersive() ? Util.getStatusBarHeight() : 0, 0, 0);
        nameView = (TextView) root.findViewById(R.id.mine_name);
        gradeView = (TextView) root.findViewById(R.id.mine_grade);
        avatarView = K12Rely.getAvaterView(getActivity());
        ((ViewGroup) root.findViewById(R.id.mine_avatar)).addView(avatarView);
        K12Rely.addAvaterView(avatarView);
        // on its own page the avatar opens what the user row opens
        avatarView.setOnClickListener(this);
        int[] rows = {R.id.mine_user, R.id.mine_setting, R.id.mine_family, R.id.mine_grade, R.id.mine_message, R.id.mine_cloud};
        for (int id : rows) {
            root.findViewById(id).setOnClickListener(this);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean login = PluginRely.isLoginSuccess();
        nameView.setText(login ? K12Rely.getNickName() : getString(R.string.login));
        showGrade(login ? gradeId : K12Rely.getSelectedGradeId());
        if (login) {
            loadGrade();
        }
        K12Rely.refreshAvatar(avatarView);
        K12Rely.refreshMineData();
    }

    private void showGrade(String id) {
        gradeId = id;
        String grade = K12Rely.getGradeNameById(id);
        gradeView.setText(gradeView.getResources().getString(R.string.mine_grade) + (grade.length() > 0 ? ": " + grade : ""));
    }

    /** Asks the server for the signed-in user's grade, as the main screen's grade check does. */
    private void loadGrade() {
        Map<String, String> params = new HashMap<>();
        params.put("ku", Account.getInstance().getkUser());
        AccountLoginBase.signParamsWithHash(params);
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener((request, event, data) -> {
            if (event == 5) {
                try {
                    JSONObject answer = new JSONObject((String) data);
                    JSONObject body = answer.optJSONObject("body");
                    if (answer.optInt("code", -1) == 0 && body != null) {
                        String id = body.optString("gradeId", "");
                        PluginRely.runOnUiThread(() -> showGrade(id));
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
        });
        client.get2(URL.appendURLParam(URL.URL_GRADE_INFO) + "&" + Util.getUrledParamStr(params, "ku"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mine_setting) {
            PluginRely.startSetting(getActivity());
        } else if (id == R.id.mine_family) {
            ParentPhoneLoader.queryParentPhone((has, phone) -> K12Rely.startFamilyCenter(getActivity(), phone, K12Rely.getGradeNameById(gradeId)), null, null);
        } else if (id == R.id.mine_grade) {
            ActivitySelectGrade.start(getActivity());
        } else if (id == R.id.mine_message) {
            MsgCenterManager.getInstance().setMsgNum(0); // as the web message centre does when it opens (msgCenterOpened)
            PluginRely.startActivityOrFragment(getActivity(), PageRouter.pageUrl("MessageFragment"), null);
        } else if (id == R.id.mine_cloud) {
            CloudLauncher.openCloudShelf(getActivity());
        } else if (PluginRely.isLoginSuccess()) {
            K12Rely.gotoAccountSafety();
        } else {
            PluginRely.login(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        K12Rely.removeAvaterView(avatarView);
    }
}
