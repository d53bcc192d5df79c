package app.core;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

/** Show and click events of the note editor (page "editor"): its buttons, stickers and sticker packs. */
public class EmotReporter {
    private static final String PAGE_TYPE = "editor";

    private static EventMapData data(String resType, int bizType, boolean inBook) {
        EventMapData data = new EventMapData();
        data.page_type = PAGE_TYPE;
        data.cli_res_type = resType;
        data.biz_type = String.valueOf(bizType);
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("in_book", inBook ? "1" : "0");
        data.ext = ext;
        return data;
    }

    private static void click(String resType) {
        EventMapData data = new EventMapData();
        data.page_type = PAGE_TYPE;
        data.cli_res_type = resType;
        Util.clickEvent(data);
    }

    public static void reportEditorShow(int bizType, boolean inBook) {
        Util.showEvent(data("editor", bizType, inBook));
    }

    public static void reportPackShow(int entrance, boolean inBook, EmotPackInfo packInfo) {
        EventMapData data = data("emot_pack", entrance, inBook);
        if (packInfo != null) {
            data.cli_res_id = String.valueOf(packInfo.id);
            data.cli_res_name = packInfo.name;
        }
        Util.showEvent(data);
    }

    public static void reportEmotClick(int bizType, boolean inBook, EmotInfo emotInfo) {
        EventMapData data = data("emot", bizType, inBook);
        if (emotInfo != null) {
            data.cli_res_id = String.valueOf(emotInfo.id);
            data.cli_res_name = emotInfo.name;
        }
        Util.clickEvent(data);
    }

    public static void reportSwitchEmotClick(int bizType, boolean inBook) {
        Util.clickEvent(data("switch_emot", bizType, inBook));
    }

    public static void reportSubmitClick(int bizType, boolean inBook) {
        Util.clickEvent(data("submit", bizType, inBook));
    }

    public static void reportStyleClick() {
        click("style");
    }

    public static void reportBoldClick() {
        click("bold");
    }

    public static void reportRedClick() {
        click("red");
    }

    public static void reportInsertImgClick() {
        click("insert_img");
    }

    public static void reportInsertBookClick() {
        click("insert_book");
    }
}
