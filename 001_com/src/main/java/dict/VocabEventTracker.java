/*
 * Reports reader click events for the English vocabulary features. Each method fills a new
 * EventMapData with a page_type and a cli_res_type that name the screen and the click. Some
 * methods also put the clicked word or the chosen level into ext, and every event is sent with
 * PluginRely.clickEvent. The methods that take a word send nothing when it is null or empty; the
 * two level methods send whatever level they are given.
 */
package dict;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点类
 */
public class VocabEventTracker {


    /**
     * Sent with no ext map, so the event records only that a tagged sentence was clicked.
     */
    public static void trackTagSentenceClick() {
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_book_browser";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_tag_sentence";
        PluginRely.clickEvent(data);
    }

    /**
     * The word goes into a new single-entry ext map, so each event carries only this word.
     */
    public static void trackTagWordClick(String word) {
        if (TextUtils.isEmpty(word)) return;
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_book_browser";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_tag_word";
        Map<String, String> map = new HashMap<String, String>();
        map.put("", word);
        data.ext = map;
        PluginRely.clickEvent(data);
    }

    /**
     * Unlike the other word events it also sets cli_res_name. It uses the en_word_highlight page
     * type shared with the masked and play clicks.
     */
    public static void trackNewWordClick(String word) {
        if (TextUtils.isEmpty(word)) return;
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_word_highlight";
        data.cli_res_name = "点击加入单词本";
        data.cli_res_type = "click_en_new_word";
        Map<String, String> map = new HashMap<String, String>();
        map.put("", word);
        data.ext = map;
        PluginRely.clickEvent(data);
    }

    public static void trackMaskedClick(String word) {
        if (TextUtils.isEmpty(word)) return;
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_word_highlight";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_masked";
        Map<String, String> map = new HashMap<String, String>();
        map.put("", word);
        data.ext = map;
        PluginRely.clickEvent(data);
    }

    public static void trackPlayClick(String word) {
        if (TextUtils.isEmpty(word)) return;
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_word_highlight";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_play";
        Map<String, String> map = new HashMap<String, String>();
        map.put("", word);
        data.ext = map;
        PluginRely.clickEvent(data);

    }

    /**
     * The only event here that sets page_name; it carries no ext map.
     */
    public static void trackSentencePlayClick() {
        EventMapData data = new EventMapData();
        data.page_name = "句子高亮弹窗";
        data.page_type = "en_highlight_sentence";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_play_sentence";
        PluginRely.clickEvent(data);
    }

    /**
     * Shares cli_res_type with trackSetLevelFromGuide; the two events differ only in page_type.
     */
    public static void trackSetLevelFromBrowser(String level) {
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_book_browser";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_set_word_level";
        Map<String, String> map = new HashMap<String, String>();
        map.put("level", level);
        data.ext = map;
        PluginRely.clickEvent(data);
    }

    public static void trackSetLevelFromGuide(String level) {
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_guide_page";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_set_word_level";
        Map<String, String> map = new HashMap<String, String>();
        map.put("level", level);
        data.ext = map;
        PluginRely.clickEvent(data);
    }

    /**
     * Sent without ext, like the sentence click events.
     */
    public static void trackNewWordsMenuClick() {
        EventMapData data = new EventMapData();
        data.page_name = "";
        data.page_type = "en_book_browser";
        data.cli_res_name = "";
        data.cli_res_type = "click_en_new_words_menu";
        PluginRely.clickEvent(data);
    }

}
