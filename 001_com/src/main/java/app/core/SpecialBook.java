/*
 * BookReadManager built from a string key; it never reports loading and uses default book type 25.
 */
package app.core;

import com.torbedor.iReader.read.Book.BookReadManager;

public class SpecialBook extends BookReadManager {

	public SpecialBook(String key) {
		super(key);
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getDefaultBookType() {
		return 25;
	}
}
