/*
 * Word lookup hooks: build search URLs for a word, show a word card, set up a dictionary, or
 * translate through a listener.
 */
package app.core;

import com.torbedor.iReader.dict.TranslateWordListener;

public interface WordLookupCallback {

    void showWordCard(String uri);

    String generateIcibaSearchUrl(String word);

    void initDict(String dataDir, boolean isLocal);

    String generateBaikeSearchUrl(String word);

    void translateWord(String word, TranslateWordListener translateWordListener);
}
