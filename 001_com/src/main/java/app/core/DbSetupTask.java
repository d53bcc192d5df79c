package app.core;

import com.torbedor.iReader.DB.DBAdapter;

/** Sets up a restored database that lacks the shelf tables: creates shelfitem and the app's other tables anew. */
public class DbSetupTask {

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBAdapter.getInstance().createShelfItem();
                DbTableCreator.resetCreateFlags();
                DbTableCreator.ensureSignTable();
                DbTableCreator.ensureIdeaTable();
                DbTableCreator.ensurePercentIdeaTable();
                DbTableCreator.ensureRelationTable();
                DbTableCreator.ensureServerIdeaNumTable();
                DbTableCreator.ensureServerIdeaTable();
                DbTableCreator.ensureEditorPackTable();
                DbTableCreator.ensureEditorEmotTable();
                DbTableCreator.ensureChannelTable();
                DbTableCreator.ensureBatchDownloadTable();
            }
        }, "DbSetupTask").start();
    }
}
