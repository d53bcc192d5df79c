package app.core;

/**
 * Mutable pair of public ints with no validation.
 */
public class IndexCount {
	public int index;
	public int count;
}
