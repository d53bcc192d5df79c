/*
 * Shows the decoded barcode text passed in the launching Intent under the "content" extra, with a
 * themed title and the right header slot hidden. onCreate sets up a full-screen window with no
 * title bar and inflates the layout. It then calls initViews to bind and fill the views before
 * initListeners attaches clicks, so the views must be bound first. Both the back area and the
 * rescan button simply finish the activity, returning to whichever screen launched it.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdplatform.barcode.widget.TitleTextView;
import com.torbedor.read.edu.R;

/**
 * 扫描结果界面
 */
public class ResultActivity extends ActivityBase {

	private LinearLayout	topLeftLayout;	// 返回
	private LinearLayout	topRightLayout;
	private TitleTextView	titleView;

	private TextView		contentView;
	private Button			scanButton;

	private String			content;

	/**
	 * 初始化变量
	 */
	private void initViews() {
		topLeftLayout = (LinearLayout) findViewById(R.id.public_top_left);

		topRightLayout = (LinearLayout) findViewById(R.id.public_top_right);
		titleView = (TitleTextView) findViewById(R.id.public_top_text_Id);

		contentView = (TextView) findViewById(R.id.tv_qr_content);
		scanButton = (Button) findViewById(R.id.btnScan);

		// content stays null when there is no Intent or the extra is missing, and that null is
		// still handed to the text view.
		Intent intent = getIntent();
		if (intent != null) {
			content = intent.getStringExtra("content");
		}
		contentView.setText(content);
		titleView.setText(APP.getString(R.string.barcode_title_text));
		topRightLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * 注册监听器
	 */
	private void initListeners() {
		// 返回
		topLeftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 重新扫描
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Calls to getResources on this activity return the application instance's resources rather
	 * than this activity context's own.
	 */
	@Override
	public Resources getResources() {
		return IreaderApplication.getInstance().getResources();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, which Android enforces by
		// throwing if the content view already exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_result_act);

		initViews();
		initListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
