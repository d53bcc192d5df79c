/*
 * Callbacks a settings view uses to report page-turn, font, size and vocabulary-level changes.
 */
package com.torbedor.iReader.ui.window;

public interface ISettingListener {

	public void onChangeTurnPage(int turnMode);

	public void tryLoadFont();

	void onChangeFontSize(int pos);

	void onChangeVocabularyLevel(int level, String availableSizes);
}
