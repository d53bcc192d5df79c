/*
 * Singleton facade over DBAdapter for stored cartoon open-mode records. save inserts, get looks up
 * by book id and album flag, reset clears all records and deleteOpenMode removes one book's
 * record.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;

public class OpenModeManager {

    private static volatile OpenModeManager instance;

    private OpenModeManager() {

    }

    public static OpenModeManager getInstance() {
        if (instance == null) {
            synchronized (OpenModeManager.class) {
                if (instance == null) {
                    OpenModeManager created = new OpenModeManager();
                    // The table check runs before the instance is published, so every caller that
                    // gets the instance has already passed ensureTable.
                    created.ensureTable();
                    instance = created;
                }
            }
        }
        return instance;
    }

  public void save(CartoonOpenMode cartoonOpenMode) {
        DBAdapter.getInstance().insertOpenModeAC(cartoonOpenMode);
    }

   public CartoonOpenMode get(String bookId,boolean isAlbum){
        return DBAdapter.getInstance().queryCartoonOpenType(bookId,isAlbum);
    }

  public   void ensureTable() {
        // Creates the "openmode" table only when isTBExist reports it missing, so repeat calls
        // leave an existing table alone.
        if(!DBAdapter.getInstance().isTBExist("openmode"))
            DBAdapter.getInstance().createOpenModeTB();
    }

  public void reset(){
      DBAdapter.getInstance().clearOpenModeAC();
  }

  public void deleteOpenMode(String bookId){
      DBAdapter.getInstance().deleteOpenType(bookId);
  }
}
