/*
 * Makes sure a set of database tables exist, each tracked by a boolean in SPHelperTemp under one
 * of the key constants below. Each ensure method reads its flag with a default of false; if the
 * flag is not set, it asks the database whether the table exists. If the table is there it stores
 * true, otherwise it creates the table and leaves the flag false. A table therefore needs two
 * calls before its flag is stored, and after that the database is no longer consulted.
 * resetCreateFlags clears five of the flags so their tables are checked again.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * 建表帮助类
 */
public class DbTableCreator {

    /**
     * Preference keys for the per-table flags; changing a value means the flag is read under a new
     * key with default false, so that table is checked again.
     */
    public final static String SIGN_FLAG = "is_create_sign";
    public final static String IDEA_FLAG = "is_create_idea";
    public final static String IDEA_SWITCH_FLAG = "is_create_IdeaSwitch";
    public final static String EDITOR_EMOT_FLAG = "is_create_editor_emot";
    public final static String EDITOR_PACK_FLAG = "is_create_editor_pack";
    public final static String CHANNEL_FLAG = "is_create_channel";
    public final static String PERCENT_IDEA_FLAG = "is_create_percentIdea";
    public final static String BATCH_DOWNLOAD_FLAG = "is_create_batch_download";
    public final static String RELATION_FLAG = "is_create_relation";
    public final static String SERVER_IDEA_FLAG = "is_create_serverIdea";
    public final static String SERVER_IDEA_NUM_FLAG = "is_create_serverIdeaNum";



    /**
     * Fresh install trace: the first call finds the flag false and no sign table, so it runs
     * getSQLCreateSign. The second call finds the flag false but the table present and stores
     * true. From the third call on, only the flag is read.
     */
    public static void ensureSignTable() {
        if (!SPHelperTemp.getInstance().getBoolean(SIGN_FLAG, false)) {
            if (DBAdapter.getInstance().isTBExist("sign")) {
                SPHelperTemp.getInstance().setBoolean(SIGN_FLAG, true);
            } else {
                DBAdapter.getInstance().createTB(DBAdapter.getSQLCreateSign());
            }
        }
    }

    public static void ensureIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(IDEA_FLAG, false)) {
            // The existence check uses the literal name paragrahIdea while creation goes through
            // ParagraphIdeaDao, so both must name the same table for the flag to be stored.
            if (DBAdapter.getInstance().isTBExist("paragrahIdea")) {
                SPHelperTemp.getInstance().setBoolean(IDEA_FLAG, true);
            } else {
                ParagraphIdeaDao.getInstance().createTable();
            }
        }
    }

    public static void ensurePercentIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(PERCENT_IDEA_FLAG, false)) {
            if (DBAdapter.getInstance().isTBExist(IdeaManager.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(PERCENT_IDEA_FLAG, true);
            } else {
                IdeaManager.getInstance().createTable();
            }
        }
    }

    public static void ensureServerIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(SERVER_IDEA_FLAG, false)) {
            // This table and the one in ensureServerIdeaNumTable are checked through their own
            // getDataBase() rather than DBAdapter, so the check looks in whichever database that
            // returns.
            if (ServerIdeaTable.getInstance().getDataBase().isTBExist(ServerIdeaTable.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(SERVER_IDEA_FLAG, true);
            } else {
                ServerIdeaTable.getInstance().createTable();
            }
        }
    }

    public static void ensureServerIdeaNumTable() {
        if (!SPHelperTemp.getInstance().getBoolean(SERVER_IDEA_NUM_FLAG, false)) {
            if (ServerIdeaNumDao.getInstance().getDataBase().isTBExist(ServerIdeaNumDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(SERVER_IDEA_NUM_FLAG, true);
            } else {
                ServerIdeaNumDao.getInstance().createTable();
            }
        }
    }

    public static void ensureEditorPackTable() {
        if (!SPHelperTemp.getInstance().getBoolean(EDITOR_PACK_FLAG, false)) {
            if (DBAdapter.getInstance().isTBExist(EmotPackDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(EDITOR_PACK_FLAG, true);
            } else {
                EmotPackDao.getInstance().createTable();
            }
        }
    }

    public static void ensureEditorEmotTable() {
        if (!SPHelperTemp.getInstance().getBoolean(EDITOR_EMOT_FLAG, false)) {
            if (DBAdapter.getInstance().isTBExist(EmotInfoDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(EDITOR_EMOT_FLAG, true);
            } else {
                EmotInfoDao.getInstance().createTable();
            }
        }
    }

    public static void ensureChannelTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CHANNEL_FLAG, false)) {
            if (DBAdapter.getInstance().isTBExist(ChannelDbAdapter.getInstance()
                    .getTableName())) {
                SPHelperTemp.getInstance().setBoolean(CHANNEL_FLAG, true);
            } else {
                ChannelDbAdapter.getInstance().createTable();
            }
        }
    }

    public static void ensureBatchDownloadTable() {
        if (!SPHelperTemp.getInstance().getBoolean(BATCH_DOWNLOAD_FLAG, false)) {
            if (DBAdapter.getInstance().isTBExist(BatchDownloadDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(BATCH_DOWNLOAD_FLAG, true);
            } else {
                BatchDownloadDao.getInstance().createTable();
            }
        }
    }

    /**
     * Only the sign, percent idea, idea, editor pack and editor emot flags are cleared; the
     * channel, batch download, relation, server idea and server idea num flags keep their stored
     * values.
     */
    public static void resetCreateFlags() {
        SPHelperTemp.getInstance().setBoolean(SIGN_FLAG, false);
        SPHelperTemp.getInstance().setBoolean(PERCENT_IDEA_FLAG, false);
        SPHelperTemp.getInstance().setBoolean(IDEA_FLAG, false);
        SPHelperTemp.getInstance().setBoolean(EDITOR_PACK_FLAG, false);
        SPHelperTemp.getInstance().setBoolean(EDITOR_EMOT_FLAG, false);
    }

    /**
     * Follows the same two-step pattern, checking RelationManager's table name in DBAdapter before
     * creating the table through RelationManager.
     */
    public static void ensureRelationTable() {
        if (!SPHelperTemp.getInstance().getBoolean(RELATION_FLAG, false)) {
            if (DBAdapter.getInstance().isTBExist(RelationManager.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(RELATION_FLAG, true);
            } else {
                RelationManager.getInstance().createTable();
            }
        }
    }


}
