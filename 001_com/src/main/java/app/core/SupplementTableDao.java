package app.core;

/** The name BookDatabaseHelper gives BatchDownloadDao when it creates the tables of iReader.db. */
public class SupplementTableDao extends BatchDownloadDao {
}
