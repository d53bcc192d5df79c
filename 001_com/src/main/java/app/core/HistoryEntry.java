package app.core;

/**
 * Public mutable fields with no checks; value starts at 0 and name at null. As a history row,
 * info is the stored text (the "info" column of the history table).
 */
public class HistoryEntry {

	public  int value;
	public  String name;
	public  String info;

}
