package com.torbedor.iReader.ui.window;

/**
 * Changes asked for from the font window; the two boolean calls answer whether the change took.
 */
public interface ListenerFont {
	void onChangeFontSize(int fontSize);

	boolean changeLanguage(boolean isTraditionalChinese);

	void tryLoadFont();

	boolean changeHVLayout(boolean isVertical);
}
