package app.core;

/** The name BookDatabaseHelper gives EmotPackDao when it creates the tables of iReader.db. */
public class ExtraTableDao extends EmotPackDao {
}
