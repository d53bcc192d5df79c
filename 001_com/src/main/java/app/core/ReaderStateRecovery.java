/*
 * Static helpers and preference keys for reopening a book on launch. getRecoverBook reads a saved
 * book key id from SPHelperTemp and looks it up through DBAdapter. It returns the book only when
 * the current activity is recoverable, that is, neither ActivityPDF2 nor a reading page.
 * setCurrentState stores a state value under STATE_KEY.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Desc：记录启动时阅读状态的Controller
 */
public class ReaderStateRecovery {

    public static final String RECOVER_KEY_ID_KEY  = "state_recover_key_id";

    public static final String STATE_KEY           = "state_recover";

    public static final String RECOVER_TIME_KEY    = "state_recover_time";

    public static final long   RECOVER_INTERVAL_MS = 60000L;

    public static final String DAY_OF_MONTH_KEY    = "key_to_store_day_of_month";

    public static final int    STATE_DEFAULT       = 0;

    public static final int    STATE_1             = 1;
    public static final int    STATE_2             = 2;
    public static final int    STATE_3             = 3;

    public static void startActivitySafely(Activity activity, Intent intent) {
        // A null activity or intent starts nothing.
        if (intent != null && activity != null) {
            activity.startActivity(intent);
        }
    }

    public static boolean isRecoverablePage(ActivityBase activity) {

        if (activity == null) {
            return false;
        } else {
            // The PDF activity is matched by its exact class name string, so subclasses of it are
            // not excluded.
            return !activity.getClass().getName().equals("com.torbedor.iReader.PDF2.ui.ActivityPDF2")
                    && !activity.isReadingPage();
        }
    }

    public static ShelfBookHolder getRecoverBook(ActivityBase activity) {
        long recoverBookKeyId = SPHelperTemp.getInstance().getLong(ReaderStateRecovery.RECOVER_KEY_ID_KEY, -1);
        // -1 is the default when no id was stored; null is then returned without querying.
        if (recoverBookKeyId == -1) return null;

        ShelfBookHolder recoverBookInfo = DBAdapter.getInstance().queryBookWithHolder(recoverBookKeyId);
        return isRecoverablePage(activity) && recoverBookInfo != null ? recoverBookInfo : null;
    }

    public static void setCurrentState(int state) {
        SPHelperTemp.getInstance().setInt(STATE_KEY, state);
    }

}
