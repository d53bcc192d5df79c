package app.core;

/** The name BookDatabaseHelper gives ChannelDbAdapter when it creates the tables of iReader.db. */
public class AuxiliaryTableDao extends ChannelDbAdapter {
}
