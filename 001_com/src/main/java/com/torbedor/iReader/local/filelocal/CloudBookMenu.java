/*
 * Builds a sort-style popup menu with three items, and a fourth when four labels are given, and
 * dispatches taps by view id to the four MenuItemListener callbacks. getContentView picks the
 * background shadow from the general config's night flag, applies the labels, and colors the item
 * chosen by redPosition in the theme's red. Labels and redPosition are read only while
 * getContentView builds the view, so they must be set before it is called.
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

public class CloudBookMenu {

	private Context context;
	private String[] itemTexts;
	/**
	 * Index of the item to highlight: 0 to 3 map to items one to four, and any other value falls
	 * back to item one.
	 */
	private int redPosition;
	private MenuItemListener listener;

	public CloudBookMenu(Context context, int redPosition) {

		this.context = context;
		this.redPosition = redPosition;
	}

	public ViewGroup getContentView() {
		contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cloudbook_sort_menu, null);
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			contentView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
		} else {
			contentView.setBackgroundResource(R.drawable.pop_list_shadow);
		}
		button1 = (TextView) contentView.findViewById(R.id.cloud_book_menu_1);
		button2 = (TextView) contentView.findViewById(R.id.cloud_book_menu_2);
		button3 = (TextView) contentView.findViewById(R.id.cloud_book_menu_3);

		button1.setOnClickListener(clickListener);
		button2.setOnClickListener(clickListener);
		button3.setOnClickListener(clickListener);
		// The first three labels are applied only when the array holds at least three strings; a
		// shorter array keeps the layout's texts.
		if (itemTexts != null) {
			if (itemTexts.length >= 3) {
				button1.setText(itemTexts[0]);
				button2.setText(itemTexts[1]);
				button3.setText(itemTexts[2]);
			}

		}
		// The fourth item is looked up, shown and wired only here. For example, {"a","b","c","d"}
		// makes it visible with text "d", while three strings leave it as the layout defines it.
		if (itemTexts != null && itemTexts.length >= 4) {
			button4 = (TextView) contentView.findViewById(R.id.cloud_book_menu_4);
			button4.setVisibility(View.VISIBLE);
			button4.setOnClickListener(clickListener);
			button4.setText(itemTexts[3]);
		}

		TextView b = null;
		// Example: redPosition 2 colors button3; 7 or -1 fall to the default and color button1.
		switch (redPosition) {
		case 0:
			b = button1;
			break;
		case 1:
			b = button2;
			break;
		case 2:
			b = button3;
			break;
		case 3:
			b = button4;
			break;
		default:
			b = button1;
			break;
		}
		b.setTextColor(ThemeManager.getInstance().getColor(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color));
		return contentView;
	}

	public void setItemClickListener(MenuItemListener listener) {
		this.listener = listener;
	}

	public void setItemText(String[] texts) {
		itemTexts = texts;
	}

	/**
	 * Takes effect only on the next getContentView call, because the view is colored when it is
	 * built.
	 */
	public void setRedPosition(int redPosition) {
		this.redPosition = redPosition;
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.cloud_book_menu_1:
				listener.onItem1();
				break;
			case R.id.cloud_book_menu_2:
				listener.onItem2();
				break;
			case R.id.cloud_book_menu_3:
				listener.onItem3();
				break;
			case R.id.cloud_book_menu_4:
				listener.onItem4();
				break;
			default:
				break;
			}
		}
	};

	public interface MenuItemListener {

		public void onItem1();

		public void onItem2();

		public void onItem3();

		public void onItem4();
	}

	/**
	 * View references are filled by getContentView and overwritten on every call.
	 */
	private TextView button1;
	private TextView button2;
	private TextView button3;
	private TextView button4;
	private ViewGroup contentView;
}
