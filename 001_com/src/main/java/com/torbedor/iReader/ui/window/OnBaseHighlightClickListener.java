/*
 * Ids of the actions offered on a text highlight and the callback that receives them; the
 * constants take each value from 0 to 14 exactly once.
 */
package com.torbedor.iReader.ui.window;

public interface OnBaseHighlightClickListener {
    public final static int MENU_ID_PAN = 0;
    public final static int MENU_ID_COLOR_ORGANGE = 1;
    public final static int MENU_ID_COLOR_GREEN = 2;
    public final static int MENU_ID_COLOR_BLUE = 3;
    public final static int MENU_ID_COPY = 7;
    public final static int MENU_ID_RUBBER = 5;
    public final static int MENU_ID_NOTE = 6;
    public final static int MENU_ID_ERROR = 8;
    public final static int MENU_ID_SHARE = 9;
    public final static int MENU_ID_DICT = 10;
    public final static int MENU_ID_TRANSLATE = 13;
    public final static int MENU_ID_KNOWLEDGE = 12;
    public final static int MENU_ID_COLOR_LINE = 11;
    public final static int MENU_ID_COLOR_PURPLE = 4;
    public final static int MENU_ID_EN_WORD_LEARNED = 14;

    /**
     * Called with one of the ids above when the user picks an action.
     */
    public void onClick(int id);
}
