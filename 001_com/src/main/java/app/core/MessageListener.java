/*
 * Callback that receives one text message per onMessage call.
 */
package app.core;

public interface MessageListener {
	
	public void onMessage(String msg); 

}
