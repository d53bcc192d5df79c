/*
 * Returns a book cursor from DBAdapter for rows where shelfhide<>1, which in SQL also drops null
 * shelfhide; the caller must close it.
 */
package app.core;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class ShelfCursorProvider {

	public ShelfCursorProvider() {

	}

	public Cursor getCursor() {
		final StringBuilder selection = new StringBuilder();
		selection.append("shelfhide<>1");
		Cursor c = DBAdapter.getInstance().queryBooks(selection.toString(), null, null);
		return c;
	}
}
