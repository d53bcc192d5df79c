/*
 * Dialog that shows labels in a GridView fed by a LabelGridAdapter and passes item clicks to the
 * given listener. onCreate hands the GridView whatever adapter setGridAdapter stored, so the
 * adapter has to be set before the dialog is first shown. The column count follows the orientation
 * and is recomputed both in onCreate and on every show, so a rotation between shows is picked up.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class LabelGridDialog extends Dialog {
	private Context context;
	private LabelGridAdapter gridAdapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private GridView gridView;
	public int spacing = 5;

	public LabelGridDialog(Context context, AdapterView.OnItemClickListener itemClickListener) {
		super(context, R.style.labelDialog);
		this.context = context;
		this.itemClickListener = itemClickListener;
		// Converts 5 dp to pixels; the theme constructor skips this and keeps the raw default of
		// 5.
		spacing = Util.dipToPixel(getContext(), 5);
	}

	public LabelGridAdapter getGridViewAdapter() {
		return gridAdapter;
	}

	public LabelGridDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_grid_fast);

		gridView = (GridView) findViewById(R.id.gridview_label);
		gridView.setVerticalSpacing(spacing);
		gridView.setHorizontalSpacing(spacing);
		gridView.setGravity(Gravity.CENTER);
		gridView.setVerticalScrollBarEnabled(false);


		gridView.setOnItemClickListener(itemClickListener);
		gridView.setAdapter(gridAdapter);

		updateColumnCount();
		setCanceledOnTouchOutside(true);
	}

	public void updateColumnCount() {
		// gridView is null until onCreate, so earlier calls do nothing. An orientation other than
		// landscape or portrait leaves the columns unchanged.
		if (null != gridView) {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gridView.setNumColumns(7);//横屏时是7列
			} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(4);//竖屏时是4列
			}
		}
	}

	public void setGridAdapter(LabelGridAdapter gridAdapter) {
		this.gridAdapter = gridAdapter;
	}

	@Override
	public void show() {
		updateColumnCount();
		super.show();
	}
}
