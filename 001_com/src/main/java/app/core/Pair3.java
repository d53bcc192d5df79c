package app.core;

/**
 * Public mutable fields with no checks; value starts at 0 and name at null.
 */
public class Pair3 {

	public  int value;
	public  String name;
	

}
