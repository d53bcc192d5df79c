/*
 * Shows a ball loading animation and progress text while a plugin loads, and switches to a
 * tappable error view that asks the presenter to retry. The factory methods put arguments such as
 * the url into the fragment.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;
import com.torbedor.read.edu.R;

public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter> {

	private TextView progressText;
	private View errorView;
	private BallProgressBar loadingBar;

	public LoadPluginFragment() {
		setPresenter(new LoadPluginPresenter(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pluginfragment_layout, null);
		// The animation starts as soon as the view is built; showErrorWithRetry stops it.
		loadingBar = (BallProgressBar) root.findViewById(R.id.loading_progressBar);
		loadingBar.startBallAnimation();
		progressText = (TextView) root.findViewById(R.id.progress);
		// 错误点击重新加载View
		errorView = root.findViewById(R.id.error);
		TextView errorTip = (TextView) root.findViewById(R.id.detail_fail_tip);
		// setTextSize(float) takes sp units, so the tip text is 14 sp.
		errorTip.setTextSize(14);
		return root;
	}

	public void showErrorWithRetry(final String url) {
		loadingBar.setVisibility(View.GONE);
		loadingBar.stopBallAnimation();
		errorView.setVisibility(View.VISIBLE);
		// Each call replaces the click listener, so a retry always uses the url from the latest
		// error. The click restores the loading state before asking the presenter to load again.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				loadingBar.startBallAnimation();
				mPresenter.refreshOnAction(url);
			}
		});
	}

	public void setProgressText(String text) {
		// May be called before onCreateView has set the view; in that case the text is dropped.
		if (progressText != null) {
			progressText.setText(text);
		}
	}

    public static LoadPluginFragment newInstance(Bundle bundle) {
        LoadPluginFragment instance = new LoadPluginFragment();
        Bundle arguments = new Bundle();
        // Copies the entries into a new Bundle, so the fragment does not keep the caller's Bundle
        // object.
        arguments.putAll(bundle);
        instance.setArguments(arguments);
        return instance;
    }

    public static LoadPluginFragment newInstanceWithUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        return newInstance(bundle);
    }
}
