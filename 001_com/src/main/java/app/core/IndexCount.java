package app.core;

/**
 * Mutable pair of public ints with no validation.
 */
public class IndexCount {
	public int index;
	public int count;
	/** Download progress: bytes the response announces and bytes read so far. */
	public int contentLength;
	public int receivedLength;
}
