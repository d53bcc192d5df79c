package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.fragment.DgPluginInfoFragment;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.read.edu.R;

import java.util.Calendar;
import java.util.TimeZone;

public class ActivityAbout extends ActivityBase implements ItemLineView.ItemListener, View.OnClickListener {

    private TextView userNameText;
    private View ireaderImage;
    private ItemLineView legalProvisionItem;
    private ItemLineView privacyPolicyItem;
    private ItemLineView checkUpdateItem;

    private ItemLineView dgConfigItem;
    private ItemLineView dgPluginLoadedItem;
    private ItemLineView dgPluginInstalledItem;
    private View dgConfigDivider;
    private View dgPluginDivider;
    private View dgServiceDivider;
    private View pluginInstalledDivider;

    /**
     * Number of consecutive taps on ireaderImage; reset when two taps are more than a second
     * apart.
     */
    private int clickCount = 0;
    /**
     * Time of the previous tap in milliseconds; 0 means no tap yet, so the first tap always
     * counts.
     */
    private long lastClickTime = 0;

    /**
     * Required by ItemLineView.ItemListener; no item on this screen reacts to switch changes.
     */
    @Override
    public void onSwitchChanged(View view, boolean isMemory) {
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.about_back_title);
    }

    private void updateVersionText() {
        TextView version = findViewById(R.id.aboutVersion);
        // The label, a full-width colon, the fixed version literal and Device.APP_UPDATE_VERSION
        // in parentheses.
        String text = getString(R.string.about_version) + "：" + "4.9.19 (" + Device.APP_UPDATE_VERSION + ")";
        version.setText(text);
    }

    /**
     * Opens the dialer with the support number filled in; ACTION_DIAL does not place the call. If
     * no app handles the intent, startActivity throws and a toast is shown instead.
     */
    private void dialCustomerService(View view) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone)));
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
        } catch (Exception e) {
            APP.showToast(R.string.telphone_null);
        }
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        updateVersionText();

        TextView copyrightText = findViewById(R.id.copyright);
        // The year is read in the GMT+08 zone from Util.getServerTimeOrPhoneTime and is never
        // shown earlier than 2025; e.g. a clock reading 2024 still prints 2025.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08"));
        c.setTimeInMillis(Util.getServerTimeOrPhoneTime());
        String format = getString(R.string.app_copyright);
        copyrightText.setText(String.format(format, Math.max(2025, c.get(Calendar.YEAR))));

        legalProvisionItem = findViewById(R.id.about_legal_provision);
        privacyPolicyItem = findViewById(R.id.about_privacy_policy);
        checkUpdateItem = findViewById(R.id.about_check_update);
        userNameText = findViewById(R.id.about_item_margin_top_text_view);
        ireaderImage = findViewById(R.id.about_img_ireader);

        dgConfigItem = findViewById(R.id.about_dg_config);
        dgPluginLoadedItem = findViewById(R.id.about_dg_plugin_loaded);
        dgPluginInstalledItem = findViewById(R.id.about_dg_plugin_installed);

        dgConfigDivider = findViewById(R.id.dg_config_divider);
        dgPluginDivider = findViewById(R.id.dg_plugin_divider);
        dgServiceDivider = findViewById(R.id.dg_service_divider);
        pluginInstalledDivider = findViewById(R.id.dg_plugin_installed_divider);

        legalProvisionItem.setOnItemListener(this);
        privacyPolicyItem.setOnItemListener(this);
        checkUpdateItem.setOnItemListener(this);
        dgConfigItem.setOnItemListener(this);
        dgPluginLoadedItem.setOnItemListener(this);
        dgPluginInstalledItem.setOnItemListener(this);
        ireaderImage.setOnClickListener(this);

        // The extra items and all their dividers stay hidden until showHiddenItems runs. The user
        // name is cleared so that method knows to fill it.
        dgConfigItem.setVisibility(View.GONE);
        dgPluginLoadedItem.setVisibility(View.GONE);
        dgPluginInstalledItem.setVisibility(View.GONE);
        dgConfigDivider.setVisibility(View.GONE);
        dgPluginDivider.setVisibility(View.GONE);
        dgServiceDivider.setVisibility(View.GONE);
        pluginInstalledDivider.setVisibility(View.GONE);
        userNameText.setText("");

        // The support row uses a method reference rather than onClick, so it takes no part in the
        // identity checks there.
        findViewById(R.id.customer_service).setOnClickListener(this::dialCustomerService);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            // update message
            case 1111113:
                SoftUpdateManager.showDialogInActivity(this);
                break;
            default:
                result = false;
        }
        return result || super.handleMessage(msg);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the stored fields.
        if (legalProvisionItem == view) {
            OnlineLauncher.openUrl("https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/70d249a5-2455-45a0-a832-a0527fab46c5.html");
        } else if (view == privacyPolicyItem) {
            OnlineLauncher.openUrl("https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/17bc4686-0740-4b7d-9a98-113b7d99e50d.html");
        } else if (view == checkUpdateItem) {
            SoftUpdateManager.checkAndUpdate();
        } else if (view == dgConfigItem) {
            getCoverFragmentManager().startFragment(new DgConfigFragment());
        } else if (view == dgPluginInstalledItem) {
            // The two info entries open the same fragment and differ only in the "type" argument:
            // 2 for the installed item and 1 for the loaded item.
            DgPluginInfoFragment fragment = new DgPluginInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 2);
            fragment.setArguments(bundle);
            getCoverFragmentManager().startFragment(fragment);
        } else if (view == dgPluginLoadedItem) {
            DgPluginInfoFragment fragment = new DgPluginInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            fragment.setArguments(bundle);
            getCoverFragmentManager().startFragment(fragment);
        } else if (view == ireaderImage) {
            // A gap of more than one second resets the count to 0, not 1, so after a pause six
            // quick taps are needed. The very first streak needs only five because lastClickTime
            // starts at 0. Example: on a fresh screen, taps at 0, 300, 600, 900 and 1200 ms give
            // counts 1 to 5 and reveal the items.
            if (lastClickTime != 0 && Math.abs(System.currentTimeMillis() - lastClickTime) > 1000) {
                clickCount = 0;
            } else {
                clickCount++;
            }
            lastClickTime = System.currentTimeMillis();
            // The check is for equality, so further quick taps push the count past 5 and do not
            // call showHiddenItems again.
            if (clickCount == 5) {
                showHiddenItems();
            }
        }
    }

    private void showHiddenItems() {
        dgConfigItem.setVisibility(View.VISIBLE);
        dgConfigDivider.setVisibility(View.VISIBLE);
        dgPluginLoadedItem.setVisibility(View.VISIBLE);
        dgPluginDivider.setVisibility(View.VISIBLE);
        dgServiceDivider.setVisibility(View.VISIBLE);
        dgPluginInstalledItem.setVisibility(View.VISIBLE);
        pluginInstalledDivider.setVisibility(View.VISIBLE);

        String name = userNameText.getText().toString();
        // The name is filled only while the field is still empty, so repeated reveals do not
        // overwrite it.
        if (TextUtils.isEmpty(name)) {
            userNameText.setText(Account.getInstance().getUserName());
        }
    }
}
