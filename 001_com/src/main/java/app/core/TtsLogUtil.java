package app.core;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.Map;

/** Reports what the reader does with the English words of the reading page and the vocabulary. */
public class TtsLogUtil {

    private static void click(String resType, String resName) {
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "reading");
        params.put("cli_res_type", resType);
        if (resName != null) {
            params.put("cli_res_name", resName);
        }
        BEvent.clickEvent(params, true, null);
    }

    /** The vocabulary level was changed to level. */
    public static void d(String level) {
        click("vocabulary_level", level);
    }

    public static void logShow() {
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "reading");
        params.put("cli_res_type", "english_word_menu");
        BEvent.showEvent(params, true, null);
    }

    public static void logWord(String word) {
        click("english_word", word);
    }

    public static void logPlayWord(String word) {
        click("play_word", word);
    }

    public static void logWordPlay() {
        click("play_sentence", null);
    }

    public static void logAddVocabulary(String word) {
        click("add_vocabulary", word);
    }

    public static void logWordMastered(String word) {
        click("word_mastered", word);
    }

    public static void logVocabularyOpen() {
        click("open_vocabulary", null);
    }
}
