package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.widget.ListView;

/** The list of ideas shown in the reader's idea window. */
public class IdeaListView extends ListView {

	public IdeaListView(Context context) {
		super(context);
	}
}
