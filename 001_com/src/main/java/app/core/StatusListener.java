/*
 * Callback with separate methods for status text and error text.
 */
package app.core;

public interface StatusListener {

	public void onStatus(String msg);
	public void onError(String w);
	
}
