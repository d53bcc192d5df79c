/*
 * Builds a debug settings screen that shows the server mode, host URL, channel, build id and push
 * device token, and lets the user change them. onViewCreated calls initViews first, which binds
 * the views and registers the listeners. It then calls refreshConfigInfo, which fills the views
 * from the presenter and checks the radio buttons. Checking a button fires onCheckedChanged, which
 * writes urlType or topicId back to the presenter and shows or hides the related input rows.
 * Nothing is saved until the commit button passes the four text fields to saveSettings and
 * restarts the app; the reset button clears preferences and restarts instead.
 */
package com.torbedor.iReader.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgConfigPresenter;
import com.torbedor.read.edu.R;

/**
 * The fragment is its own listener for both radio groups and for every clickable view, so
 * onCheckedChanged dispatches by id and onClick dispatches by comparing view references.
 */
public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private TextView eventLogText;
    private TextView urlTypeText; // 环境描述
    private TextView phpBaseText; // 真实的php url
    private TextView infoText;

    private TextView umengTokenText;   // 友盟的设备Token

    private RadioButton huiduRadio;
    private RadioButton simulateRadio;
    private RadioButton formalRadio;

    /**
     * Input rows start with the layout's own visibility; onCheckedChanged and the expand branch of
     * onClick show or hide them later.
     */
    private View simulateLayout;
    private EditText simulateEdit;

    private View channelLayout;
    private EditText channelEdit;

    private View innerVersionLayout;
    private EditText innerVersionEdit;

    private View customHostLayout;
    private EditText customHostEdit;

    /**
     * moreConfigTip also acts as a flag: once it is GONE the extra rows have been expanded, and
     * onCheckedChanged then allows the custom host row to appear.
     */
    private View moreConfigTip;
    private View devCommitButton;
    private View resetCommitButton;
    private View checkTopicLayout;
    private View storagePermissionView; // 请求手机全部文件访问权限
    private RadioButton topicDebugRadio;
    private RadioButton topicFormalRadio;

    /**
     * The presenter is attached in the constructor, so mPresenter is set before any lifecycle
     * callback uses it.
     */
    public DgConfigFragment() {
        setPresenter(new DgConfigPresenter(this));
    }

    private void initViews() {
        eventLogText = (TextView) findViewById(R.id.current_event_log);
        urlTypeText = (TextView) findViewById(R.id.current_urltype);
        phpBaseText = (TextView) findViewById(R.id.current_php_base);
        // ORs one more flag into the URL text's paint while keeping the flags it already has.
        phpBaseText.getPaint().setFlags(phpBaseText.getPaintFlags() | 4);
        infoText = (TextView) findViewById(R.id.current_info);
        umengTokenText = (TextView) findViewById(R.id.umeng_device_token);
        moreConfigTip = findViewById(R.id.more_config_tip);
        resetCommitButton = findViewById(R.id.reset_commit);
        devCommitButton = findViewById(R.id.dg_commit);
        storagePermissionView = findViewById(R.id.request_storage_permission);

        devCommitButton.setOnClickListener(this);
        moreConfigTip.setOnClickListener(this);
        resetCommitButton.setOnClickListener(this);
        storagePermissionView.setOnClickListener(this);
        eventLogText.setOnClickListener(this);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.switch_group);
        huiduRadio = (RadioButton) findViewById(R.id.switch_huidu);
        simulateRadio = (RadioButton) findViewById(R.id.switch_simulate);
        formalRadio = (RadioButton) findViewById(R.id.switch_formal);
        // The listener is registered before refreshConfigInfo runs, so the setChecked calls there
        // reach onCheckedChanged and set the matching rows' visibility.
        radioGroup.setOnCheckedChangeListener(this);

        simulateLayout = findViewById(R.id.simulate_confiture_layout);
        simulateEdit = (EditText) findViewById(R.id.simulate_configure_edit);

        channelLayout = findViewById(R.id.channel_confiture);
        channelEdit = (EditText) findViewById(R.id.channnel_configure_edit);

        innerVersionLayout = findViewById(R.id.inner_version_config);
        innerVersionEdit = (EditText) findViewById(R.id.inner_version_edit);

        customHostLayout = findViewById(R.id.custom_host);
        customHostEdit = (EditText) findViewById(R.id.custom_host_edit);

        checkTopicLayout = findViewById(R.id.check_topic_layout);
        topicDebugRadio = (RadioButton) findViewById(R.id.check_topic_debug);
        topicFormalRadio = (RadioButton) findViewById(R.id.check_topic_fomal);
        RadioGroup topicRadio = (RadioGroup) findViewById(R.id.check_topic_group);
        topicRadio.setOnCheckedChangeListener(this);

        // Simulates a tap on the expand tip, so the channel, build id, custom host and topic rows
        // show at start and the tip is GONE from then on, which onCheckedChanged relies on.
        onClick(moreConfigTip);
    }

    /**
     * 请求SD卡权限
     */
    private void requestStoragePermission() {
        // On API 30 and above, broad shared-storage access comes only from the all-files-access
        // setting, not from a runtime dialog, so the user is sent to that settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // === Android 11+ (API 30+): 特殊处理，必须跳转所有文件访问权限页面 ===
            if (Environment.isExternalStorageManager()) {
                APP.showToast("已拥有所有文件访问权限");
                return;
            }

            // 跳转到"所有文件访问权限"设置页面
            try {
                // First tries the per-app settings page, addressed by a package: URI; if no
                // activity handles it, startActivity throws and the code falls through to the
                // general list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + APP.getPackageName());
                intent.setData(uri);
                startActivity(intent);
                APP.showToast("请在设置中开启\"允许访问所有文件\"权限");
            } catch (Exception e) {
                // 尝试打开通用设置
                try {
                    // This general page lists every app that can hold the permission, so the user
                    // must find this app there.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                    APP.showToast("请找到本应用并开启\"允许访问所有文件\"权限");
                } catch (Exception ex) {
                    APP.showToast("无法打开设置页面，请手动前往设置");
                }
            }
        } else {
            // === Android 10 及以下 (API < 30): 标准动态权限申请 ===
            if (PermissionUtils.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                APP.showToast("已拥有存储权限");
                return;
            }
            // 使用项目中已有的K12Rely权限检查方法
            K12Rely.checkSDCardPermission(new Runnable() {
                @Override
                public void run() {
                    APP.showToast("存储权限申请成功");
                }
            });
        }
    }

    /**
     * 显示当前的配置信息
     */
    private void refreshConfigInfo() {
        // Shows the flag as the string true or false; the eventLogText branch of onClick keeps it
        // in sync when it is toggled.
        eventLogText.setText("" + CONSTANT.ENABLE_EVENT_LOG_VIEW);

        // With no host URL the line is hidden; nothing here makes it visible again, and this
        // method is only called from onViewCreated.
        if (TextUtils.isEmpty(mPresenter.hostUrl)) {
            phpBaseText.setVisibility(View.GONE);
        } else {
            phpBaseText.setText(mPresenter.hostUrl);
        }

        String information = "渠道：" + mPresenter.channel + "，内部版本号：" + mPresenter.buildId;
        infoText.setText(information);

        // 获取并显示友盟Device Token
        try {
            // An empty registration id means no token is available yet; any exception is shown
            // with its message instead of ending the screen.
            String deviceToken = PushAgent.getInstance(getActivity()).getRegistrationId();
            if (!TextUtils.isEmpty(deviceToken)) {
                umengTokenText.setText(deviceToken);
            } else {
                umengTokenText.setText("未获取到（请确保已初始化友盟推送）");
            }
        } catch (Exception e) {
            umengTokenText.setText("获取失败：" + e.getMessage());
        }

        // The label is looked up by urlType before the switch. For mode 2 the channel id is
        // appended, so configId 5 gives the mode-2 name followed by ，通道号：5.
        String urlType = mPresenter.modeNames.get(mPresenter.urlType);
        // 1灰度, 2模拟, 3正式
        switch (mPresenter.urlType) {
            case 3:
                formalRadio.setChecked(true);
                break;
            case 1:
                huiduRadio.setChecked(true);
                break;
            case 2:
                simulateRadio.setChecked(true);
                urlType += "，通道号：" + mPresenter.configId;
                break;
            // Any other urlType checks no button, so onCheckedChanged does not run and the input
            // rows keep their current visibility.
            default:
                break;
        }
        urlTypeText.setText(urlType);

        // 1调试, 3正式
        switch (ServerEnvConfig.topicMode) {
            case 1:
                topicDebugRadio.setChecked(true);
                break;
            case 3:
                topicFormalRadio.setChecked(true);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        refreshConfigInfo();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("DG环境配置");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's layout_ attributes are not applied.
        return inflater.inflate(R.layout.activity_dgconfig, null);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this handler; their button ids differ, so one switch covers both
        // server mode and topic mode.
        switch (checkedId) {
            case R.id.switch_formal:
                // Mode 3 hides both the channel-id row and the custom host row.
                mPresenter.urlType = 3;
                simulateLayout.setVisibility(View.GONE);
                customHostLayout.setVisibility(View.GONE);
                break;
            case R.id.switch_huidu:
                mPresenter.urlType = 1;
                simulateLayout.setVisibility(View.GONE);
                if (moreConfigTip.getVisibility() == View.GONE) {
                    // 点击过展开后才显示自定义host
                    customHostLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.switch_simulate:
                mPresenter.urlType = 2;
                simulateLayout.setVisibility(View.VISIBLE);
                if (moreConfigTip.getVisibility() == View.GONE) {
                    // 点击过展开后才显示自定义host
                    customHostLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Topic ids use the same values as ServerEnvConfig.topicMode in refreshConfigInfo: 1
            // and 3.
            case R.id.check_topic_debug:
                mPresenter.topicId = 1;
                break;
            case R.id.check_topic_fomal:
                mPresenter.topicId = 3;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Sends the raw text of all four fields, including empty ones; no empty check is made here
        // before the app restarts.
        if (v == devCommitButton) {
            // 点击确定保存Dg配置信息
            mPresenter.saveSettings(
                    simulateEdit.getText().toString(),
                    channelEdit.getText().toString(),
                    innerVersionEdit.getText().toString(),
                    customHostEdit.getText().toString()
            );
            mPresenter.restartApp();
        } else if (v == resetCommitButton) {
            // 点击重置设置
            mPresenter.clearPreferences();
            mPresenter.restartApp();
        } else if (v == moreConfigTip) {
            // Runs from initViews before the radio state is restored, so checking mode 3
            // afterwards hides the custom host row again.
            moreConfigTip.setVisibility(View.GONE);
            channelLayout.setVisibility(View.VISIBLE);
            innerVersionLayout.setVisibility(View.VISIBLE);
            customHostLayout.setVisibility(View.VISIBLE);
            checkTopicLayout.setVisibility(View.VISIBLE);
        } else if (v == eventLogText) {
            // Flips the static flag in memory only; this branch writes nothing to storage.
            CONSTANT.ENABLE_EVENT_LOG_VIEW = !CONSTANT.ENABLE_EVENT_LOG_VIEW;
            eventLogText.setText("" + CONSTANT.ENABLE_EVENT_LOG_VIEW);
        } else if (v == storagePermissionView) {
            // 请求SD卡/手机存储权限
            requestStoragePermission();
        }
    }
}
