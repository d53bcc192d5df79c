/*
 * Lists plugin configurations in a RecyclerView, either the loaded or the installed ones, chosen
 * by the integer type argument read in onCreate. The adapter picks its list once, when
 * onViewCreated constructs it, so type must already be set by then. Each row shows a display name,
 * id, version, minimum version and the full config text. A long press on that text copies it to
 * the clipboard.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.PluginConfig;
import app.core.PluginListPresenter;

public class DgPluginInfoFragment extends BaseFragment<PluginListPresenter> implements View.OnLongClickListener {

    /**
     * Values for the type argument. Both the title and the adapter treat any other value,
     * including the default 0, the same as TYPE_INSTALLED.
     */
    public static final int TYPE_LOADED = 1;
    public static final int TYPE_INSTALLED = 2;

    private RecyclerView recyclerView;
    private PluginAdapter pluginAdapter;
    private int type;   // 1已加载的插件, 2已安装的插件

    public DgPluginInfoFragment() {
        setPresenter(new PluginListPresenter(this));
    }

    @Override
    public void assembleToolbar() {
        String title = type == TYPE_LOADED ? "已加载的插件信息" : "已安装的插件列表";
        mToolbar.setTitle(title);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getArguments must not be null here; if the type key is missing, type becomes 0.
        type = getArguments().getInt("type", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dg_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_plugin_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        // The adapter is created after onCreate, so its field initializer sees the final type.
        pluginAdapter = new PluginAdapter();
        recyclerView.setAdapter(pluginAdapter);
    }

    @Override
    public boolean onLongClick(View v) {
        // The cast holds because this listener is only set on contentText in bind.
        TextView textView = (TextView) v;
        String text = textView.getText().toString();

        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(text);

        Vibrator myVibrator = (Vibrator) APP.getAppContext().getSystemService(Service.VIBRATOR_SERVICE);
        // Vibrates for 30 ms as feedback; returning true consumes the long press so no click
        // follows it.
        myVibrator.vibrate(30);
        APP.showToast("文本已复制到粘贴板");
        return true;
    }

    public class PluginViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView idText;
        private TextView versionText;
        private TextView minVersionText;
        private TextView contentText;

        public PluginViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            versionText = (TextView) itemView.findViewById(R.id.tv_version);
            minVersionText = (TextView) itemView.findViewById(R.id.tv_min_version);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            idText = (TextView) itemView.findViewById(R.id.tv_id);
        }

        public void bind(PluginConfig pluginConfig) {
            String id = pluginConfig.name;
            // Looks up the display name by name first; if that is empty, cfgName becomes both the
            // lookup key and the id shown.
            String pluginDisplayName = mPresenter.getPluginDisplayName(id);

            if (TextUtils.isEmpty(pluginDisplayName)) {
                id = pluginConfig.cfgName;
                pluginDisplayName = mPresenter.getPluginDisplayName(id);
            }
            nameText.setText(pluginDisplayName);

            idText.setText(id);
            versionText.setText(pluginConfig.version);
            minVersionText.setText(pluginConfig.minVersion);
            // 显示插件配置信息
            contentText.setText(pluginConfig.toString());
            // 长按保存文本到粘贴板
            contentText.setOnLongClickListener(DgPluginInfoFragment.this);
        }
    }

    public class PluginAdapter extends RecyclerView.Adapter<PluginViewHolder> {

        /**
         * The list is chosen once, when the adapter is built; type is not checked again
         * afterwards.
         */
        public List<PluginConfig> pluginList =
                type == TYPE_LOADED ? mPresenter.getLoadedPluginList() : mPresenter.getInstalledPluginList();

        @Override
        public int getItemCount() {
            return pluginList.size();
        }

        @Override
        public PluginViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with a null parent, so the item root's layout params are not applied.
            View view = inflater.inflate(R.layout.layout_plugin_info_item, null);
            return new PluginViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PluginViewHolder holder, int position) {
            PluginConfig pluginConfig = pluginList.get(position);
            holder.bind(pluginConfig);
        }
    }
}
