package app.core;

/** The name BookDatabaseHelper gives EmotInfoDao when it creates the tables of iReader.db. */
public class SecondaryTableDao extends EmotInfoDao {
}
