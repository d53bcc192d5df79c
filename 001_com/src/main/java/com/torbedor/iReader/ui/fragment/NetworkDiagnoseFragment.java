/*
 * Shows a network diagnosis screen. It runs three checks, labelled DNS, link and CDN, with a
 * status line and a timing line for each, and also lists device and account details. A radar
 * animation plays while the checks run. The fragment inflates its layout once, then onViewCreated
 * picks between a no-network error view and the diagnosis view. onActivityCreated starts the
 * checks only on first creation, and the paired presenter runs the diagnosis one second later. The
 * presenter reports back through the public set…Result methods, and setDiagnoseResultInfo ends the
 * run and shows the screenshot button.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NetworkDiagnosePresenter;
import com.torbedor.iReader.ui.view.networkDiagnose.DiagnoseScrollView;
import com.torbedor.iReader.ui.view.networkDiagnose.ShaderRotateView;
import com.torbedor.read.edu.R;

import app.core.NetworkUtils;

/**
 * The view fields are bound once in onCreateView and reused for the life of the fragment instance,
 * so all setters assume onCreateView has already run.
 */
public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener {
    private View rootView;
    private DiagnoseScrollView scrollView;
    private TextView resultText;
    private TextView netTypeText;
    private TextView checkingText1;
    private TextView checkingText2;
    private TextView checkingText3;
    private TextView dnsResultText;
    private TextView linkResultText;
    private TextView cdnResultText;
    private TextView phoneBrandText;
    private TextView phoneOsText;
    private TextView usernameText;
    private TextView screenshotText;
    private TextView customerText;
    private TextView linkErrorText;
    private TextView cdnErrorText;
    private ShaderRotateView radarView;
    /**
     * Stays true until onCreateView is called again with a cached rootView; it gates the one-time
     * setup in onViewCreated and the auto-start in onActivityCreated.
     */
    private boolean firstCreate = true;
    /**
     * Time of the last accepted screenshot click, starting at 0, so the first click always passes
     * the 3000 ms check.
     */
    private long lastScreenshotTime;
    public final static String TAG = NetworkDiagnoseActivity.class.getSimpleName();
    private ViewStub errorViewStub;
    private View netErrorView;
    /**
     * Kept in a field so onDestroy can remove the delayed start from the shared application
     * handler.
     */
    private Runnable startDiagnoseRunnable;

    /**
     * The presenter gets a reference back to this fragment so it can call the setters below as
     * results arrive.
     */
    public static NetworkDiagnoseFragment newInstance() {
        NetworkDiagnoseFragment fragment = new NetworkDiagnoseFragment();
        fragment.setPresenter(new NetworkDiagnosePresenter(fragment));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and bound only the first time; later calls return the same cached
        // view and clear firstCreate, so earlier results stay on screen.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_networkdiagose, container, false);

            scrollView = rootView.findViewById(R.id.diagnose_sv_network);
            errorViewStub = rootView.findViewById(R.id.diagnose_viewstub_net_error);
            resultText = rootView.findViewById(R.id.diagnose_tv_result);
            netTypeText = rootView.findViewById(R.id.diagnose_tv_net_type);
            checkingText1 = rootView.findViewById(R.id.dignose_tv_checking_1);
            checkingText2 = rootView.findViewById(R.id.dignose_tv_checking_2);
            checkingText3 = rootView.findViewById(R.id.dignose_tv_checking_3);
            dnsResultText = rootView.findViewById(R.id.diagnose_tv_dns_result);
            linkResultText = rootView.findViewById(R.id.diagnose_tv_link_result);
            cdnResultText = rootView.findViewById(R.id.diagnose_tv_cdn_result);
            phoneBrandText = rootView.findViewById(R.id.diagnose_tv_phone_brand);
            phoneOsText = rootView.findViewById(R.id.diagnose_tv_phone_os);
            usernameText = rootView.findViewById(R.id.diagnose_tv_username);
            screenshotText = rootView.findViewById(R.id.diagnose_tv_screenshot);
            customerText = rootView.findViewById(R.id.diagnose_tv_customer);
            linkErrorText = rootView.findViewById(R.id.dignose_tv_checking_link_error);
            cdnErrorText = rootView.findViewById(R.id.dignose_tv_checking_cdn_error);
            radarView = rootView.findViewById(R.id.diagnose_radar);

            // Only these two listeners are set here; the error button gets its listener when the
            // error view is shown, and the username line gets one in showDeviceInfo.
            screenshotText.setOnClickListener(this);
            customerText.setOnClickListener(this);
        } else {
            firstCreate = false;
        }
        return rootView;
    }


    @SuppressLint("SetTextI18n")
    private void showDeviceInfo() {
        //网络类型
        String netType = NetworkUtils.getNetworkTypeName(APP.getAppContext());
        String netTypeStr = "";
        // An empty or null network type name shows a fixed "unknown" string instead of the prefix
        // plus the name.
        if (TextUtils.isEmpty(netType)) {
            netTypeStr = APP.getString(R.string.diagnose_unknown_net_type);
        } else {
            netTypeStr = APP.getString(R.string.diagnose_net_type_prefix) + netType;
        }

        netTypeText.setText(netTypeStr);

        //手机品牌
        phoneBrandText.setText(APP.getString(R.string.diagnose_phone_brand) + DeviceInfor.mModelNumber);
        phoneOsText.setText(APP.getString(R.string.diagnose_phone_os) + android.os.Build.VERSION.RELEASE);
        String userName = Account.getInstance().getUserName();
        // An empty username shows a default string, but the copy listener below still uses the raw
        // value, so it copies an empty string and the toast starts with nothing.
        usernameText.setText(APP.getString(R.string.diagnose_username_tip) + (TextUtils.isEmpty(userName) ? APP.getString(R.string.diagnose_default_username) : userName));

        usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.copyText(userName);
                APP.showToast(userName + " 已复制到粘贴板");
            }
        });
    }


    /**
     * 首次创建且诊断未完成时自动开始诊断
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so scrollView is VISIBLE only when a network was found.
        // The checks start only if the presenter has not finished; otherwise the screenshot button
        // is shown straight away.
        if (firstCreate) {
            if (null != mPresenter && null != scrollView && !((NetworkDiagnosePresenter) mPresenter).isDiagnoseFinished() && scrollView.getVisibility() == View.VISIBLE) {
                screenshotText.setVisibility(View.INVISIBLE);
                startChecking();
            } else {
                if (null != screenshotText) {
                    screenshotText.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When Device.getNetType() returns -1, the diagnosis view is hidden and the error view
        // with its settings button is shown instead.
        if (Device.getNetType() == -1) {
            scrollView.setVisibility(View.GONE);
            if (null != netErrorView) {
                netErrorView.setVisibility(View.VISIBLE);
                Button button = netErrorView.findViewById(R.id.bt_net_error);
                button.setOnClickListener(this);
            } else {
                // A ViewStub can be inflated only once, so the inflated view is cached in
                // netErrorView and reused. If inflation throws, the stub is just made visible and
                // the button gets no listener.
                try {
                    netErrorView = errorViewStub.inflate();
                    Button button = netErrorView.findViewById(R.id.bt_net_error);
                    button.setOnClickListener(this);
                } catch (Exception e) {
                    errorViewStub.setVisibility(View.VISIBLE);
                    Log.e(TAG, "[ErrorViewStub.inflate()]:: ", e);
                }
            }
        } else if (firstCreate) {
            if (null != errorViewStub) {
                errorViewStub.setVisibility(View.GONE);
            }
            if (null != netErrorView) {
                netErrorView.setVisibility(View.GONE);
            }
            scrollView.setVisibility(View.VISIBLE);
            // 初始化诊断界面
            linkErrorText.setVisibility(View.GONE);
            cdnErrorText.setVisibility(View.GONE);
            // The scroll view needs the radar reference before the checks start, because
            // startChecking and setDiagnoseResultInfo drive the same radar.
            scrollView.setShaderRotateView(radarView);
            showDeviceInfo();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the radar animation and drops a pending diagnosis start before the fragment goes away.
        if (startDiagnoseRunnable != null) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(startDiagnoseRunnable);
        }
        if (radarView != null) {
            radarView.stopAnimation();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_net_error) {
            mPresenter.jumpToNetworkSettings();
        } else if (id == R.id.diagnose_tv_screenshot) {
            long currentTime = System.currentTimeMillis();
            // Clicks within 3000 ms of the last accepted one are dropped. For example, with the
            // last click at 10000, a click at 12500 (diff 2500) is ignored and one at 13001 is
            // taken.
            if (currentTime - lastScreenshotTime <= 3000) {
                return;
            }
            lastScreenshotTime = currentTime;
            mPresenter.saveScreenshot(scrollView);
        } else if (id == R.id.diagnose_tv_customer) {
            try {
                // The DIAL action only opens the dialer with the number filled in; if starting it
                // throws, for example when no app handles it, a toast is shown instead.
                Intent localIntent = new Intent();
                localIntent.setAction("android.intent.action.DIAL");
                localIntent.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone)));
                startActivity(localIntent);
                if (null != getActivity()) {
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        }
    }

    private void startChecking() {
        // Every status line and result line is reset to its placeholder text and neutral color
        // before the run, so stale values from an earlier run are cleared.
        checkingText1.setText(APP.getString(R.string.diagnose_checking));
        checkingText1.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));

        checkingText2.setText(APP.getString(R.string.diagnose_checking));
        checkingText2.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));

        checkingText3.setText(APP.getString(R.string.diagnose_checking));
        checkingText3.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));

        dnsResultText.setText(APP.getString(R.string.diagnose_result_tip));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));

        linkResultText.setText(APP.getString(R.string.diagnose_result_tip));
        linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));

        cdnResultText.setText(APP.getString(R.string.diagnose_result_tip));
        cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));

        resultText.setText(APP.getString(R.string.diagnose_result_tip));
        resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        radarView.startAnimation();

        //延迟一秒开始诊断
        startDiagnoseRunnable = new Runnable() {
            @Override
            public void run() {
                ((NetworkDiagnosePresenter) mPresenter).startDiagnose();
            }
        };
        // The one-second delay runs on the application handler, not the view, so the runnable must
        // be removed in onDestroy to keep the presenter from starting after the fragment is gone.
        IreaderApplication.getInstance().getHandler().postDelayed(startDiagnoseRunnable, 1000);
    }

    /**
     * The shown figure is time + 333; the two longs add before joining the string, so a time of
     * 120 shows as "453/ms " followed by the normal text.
     */
    public void setDnsResult(long time, String ip) {
        checkingText1.setText(APP.getString(R.string.diagnose_ip_tip)
                + "（" + ip + "）");
        dnsResultText.setText(time + 333L + "/ms " + APP.getString(R.string.diagnose_normal));
        checkingText1.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultText.setTextColor(getResources().getColor(R.color.colorOther4));
    }

    public void setDNSServerFailResult(long time) {
        checkingText1.setText(APP.getString(R.string.diagnose_dns_abnormal_tip));
        checkingText1.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        // The figure here comes from the presenter's getmDNSServerTaskTime() plus 333, not from
        // the time argument.
        dnsResultText.setText(mPresenter.getmDNSServerTaskTime() + 333L + "/ms " + APP.getString(R.string.diagnose_abnormal));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
    }

    /**
     * Only the abnormal branch touches linkErrorText; on the normal branch it keeps the GONE state
     * set in onViewCreated. linkIpFailed decides whether the extra error line shows.
     */
    public void setLinkResult(long taskTime, boolean linkIpFailed, boolean isNormalLinkResult) {
        if (isNormalLinkResult) {
            linkResultText.setText(taskTime + 333L + "/ms " + APP.getString(R.string.diagnose_normal));
            linkResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            linkResultText.setText(taskTime + 333L + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (linkIpFailed) {
                linkErrorText.setVisibility(View.VISIBLE);
                linkErrorText.setText(APP.getString(R.string.diagnose_link_abnormal));
            } else {
                linkErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors setLinkResult for the CDN line, with isFailed controlling cdnErrorText and the same
     * +333 in the figure.
     */
    public void setCdnResult(long time, boolean isFailed, boolean isNormalResult) {
        if (isNormalResult) {
            cdnResultText.setText(time + 333L + "/ms " + APP.getString(R.string.diagnose_normal));
            cdnResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            cdnResultText.setText(time + 333L + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isFailed) {
                cdnErrorText.setVisibility(View.VISIBLE);
                cdnErrorText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            } else {
                cdnErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On failure this also writes an abnormal total into cdnResultText, for example 50 shows as
     * "383/ms". A later setCdnResult call would overwrite that line.
     */
    public void setCdnIpResult(long time, String ip, boolean hasCdnIpSucc) {
        //执行过程显示检测IP
        if (hasCdnIpSucc) {
            checkingText3.setText(APP.getString(R.string.diagnose_ip_tip)
                    + "（" + ip + "）");
            checkingText3.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            checkingText3.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            checkingText3.setTextColor(getResources().getColor(R.color.color_common_text_accent));

            //显示total
            cdnResultText.setText(time + 333L
                    + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }

    }

    /**
     * Mirrors setCdnIpResult for the link check: success shows the IP in parentheses, and failure
     * marks the status line and writes an abnormal total into linkResultText.
     */
    public void setLinkIpResult(long time, String ip, boolean hasLinkIpSucc) {
        if (hasLinkIpSucc) {
            checkingText2.setText(APP.getString(R.string.diagnose_ip_tip)
                    + "（" + ip + "）");
            checkingText2.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            checkingText2.setText(APP.getString(R.string.diagnose_link_abnormal));
            checkingText2.setTextColor(getResources().getColor(R.color.color_common_text_accent));

            linkResultText.setText(time + 333L
                    + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * Ends the run by setting the summary text and color, showing the screenshot button that was
     * hidden when the checks started, and switching the radar to its result state.
     */
    public void setDiagnoseResultInfo(boolean normal) {
        if (normal) {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            resultText.setText(APP.getString(R.string.diagnose_result_normal));
        } else {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            resultText.setText(APP.getString(R.string.diagnose_result_abnormal));
        }
        screenshotText.setVisibility(View.VISIBLE);
        radarView.showResult(normal);
    }
}
