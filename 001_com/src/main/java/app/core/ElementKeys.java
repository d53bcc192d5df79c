/*
 * String constants used as property keys for element and screen data, each prefixed with a dollar
 * sign, plus the event name used for click events.
 */
package app.core;

public class ElementKeys {
    public static final String ELEMENT_CONTENT = "$element_content";
    public static final String ELEMENT_POSITION = "$element_position";
    public static final String ELEMENT_SELECTOR = "$element_selector";
    public static final String ELEMENT_TYPE = "$element_type";
    public static final String ELEMENT_PATH = "$element_path";
    public static final String SCREEN_NAME = "$screen_name";
    public static final String TITLE = "$title";

    public static final String ELEMENT_ID = "$element_id";

    //click事件
    public final static String APP_CLICK = "$AppClick";
}
