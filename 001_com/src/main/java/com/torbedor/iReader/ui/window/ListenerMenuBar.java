/*
 * Menu bar action ids and the callback that receives them. Each constant has a distinct value, so
 * a receiver can switch on the id alone.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerMenuBar {
    public final static int MENU_BAR_BACK = 1;
    public final static int MENU_BAR_SEARCH = 2;
    public final static int MENU_BAR_MARK = 3;
    public final static int MENU_BAR_MORE = 4;
    public final static int MENU_BAR_EYES = 5;
    public final static int MENU_LONG_BAR_EYES = 7;
    public final static int MENU_BAR_PACKAGE = 6;
    public final static int MENU_BAR_BBS = 8;
    public final static int MENU_BAR_TTS = 9;
    public final static int MENU_BAR_HISTORY = 10;
    public final static int MENU_BAR_INMERSIVE = 11;
    public final static int MENU_BAR_REWARD = 12;
    public final static int MENU_BAR_CLOSE_IDEA = 14;
    public final static int MENU_BAR_OPEN_IDEA = 15;
    public final static int MENU_BAR_DEL_MARK = 16;

    /**
     * Further reader actions; the ids here run from 17 to 24.
     */
    public final static int MENU_BAR_READ_DETAIL = 17;
    public final static int MENU_BAR_ADD_BOOKSHELF = 18;
    public final static int MENU_BAR_NIGHT = 19;
    public final static int MENU_BAR_IDEA = 20;
    public final static int MENU_BAR_NOTIFY = 21;
    public final static int MENU_BAR_RECOMMEND_READ = 22;
    public final static int MENU_BAR_JOIN_CORNER = 23;
    public final static int MENU_VOCABULARY = 24;
    public final static int PDF2_MENU_BAR_REFLOW = 37;

    /**
     * Actions of the cartoon menu bar, numbered 33 to 36, apart from the reader bar's.
     */
    public final static int CARTOON_MENU_BAR_BACK = 33;
    public final static int CARTOON_MENU_BAR_DOWNLOAD = 34;
    public final static int CARTOON_MENU_BAR_BBS = 35;
    public final static int CARTOON_MENU_BAR_MORE = 36;
    public final static int MENU_BAR_GIFT = 38;
    public final static int MENU_BAR_SHARE = 39;

    /**
     * Receives one of the ids above; what gid, cid and offset carry is left to the caller.
     */
    public void onMenuBar(int id, int gid, int cid, int offset);
}
