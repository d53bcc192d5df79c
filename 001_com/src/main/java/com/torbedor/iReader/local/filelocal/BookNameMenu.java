/*
 * Builds a two-item popup menu (import and phone) and reports taps on it to a MenuListener.
 * getContentView inflates the night or day layout according to the general config's night flag. It
 * applies the labels from setItemText and colors the selected item in the theme's red. Labels must
 * be set before getContentView, which reads them only while building the view; the listener is
 * read only when a tap happens.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.read.edu.R;

public class BookNameMenu {

	private Context context;
	private ViewGroup contentView;
	private TextView importButton;
	private TextView phoneButton;

	private MenuListener listener;
	private String[] itemTexts;

	/**
	 * 1 highlights the phone item; any other value, including 0 or a negative, highlights the
	 * import item.
	 */
	private int selectedIndex;

	public BookNameMenu(Context context, int selectedIndex) {

		this.context = context;
		this.selectedIndex = selectedIndex;
	}

	public ViewGroup getContentView() {

		// Each call inflates a fresh view and replaces the held references, so text set afterwards
		// through setItemText does not reach a view already returned.
		contentView = (LinearLayout) LayoutInflater.from(context).inflate((ConfigMgr.getInstance().getGeneralConfig().mEnableNight) ? R.layout.localbook_name_menu_night : R.layout.localbook_name_menu, null);
		importButton = (TextView) contentView.findViewById(R.id.localbook_menu_name_import);

		phoneButton = (TextView) contentView.findViewById(R.id.localbook_menu_name_phone);

		importButton.setOnClickListener(clickListener);
		phoneButton.setOnClickListener(clickListener);

		// Labels are applied only when at least two strings are given; extra entries are ignored,
		// and a shorter array leaves the layout's own texts.
		if (itemTexts != null) {
			if (itemTexts.length >= 2) {
				importButton.setText(itemTexts[0]);
				phoneButton.setText(itemTexts[1]);
			}

		}
		TextView _tv = (selectedIndex == 1) ? phoneButton : importButton;

		_tv.setTextColor(ThemeManager.getInstance().getColor(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color));

		return contentView;
	}

	public void setItemClickListener(MenuListener listener) {
		this.listener = listener;
	}

	public void setItemText(String[] texts) {
		itemTexts = texts;
	}

	/**
	 * The listener field is read at tap time, so setItemClickListener may be called before or
	 * after getContentView.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.localbook_menu_name_import:
				listener.onImport();
				break;
			case R.id.localbook_menu_name_phone:
				listener.onPhone();
				break;
			default:
				break;
			}
		}
	};

	public interface MenuListener {

		public void onImport();

		public void onPhone();
	}
}
