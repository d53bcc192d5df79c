/*
 * Parsed server reply: code starts at -1, msg empty, data holds the payload.
 */
package app.message;

public class ApiResponse<T> {
	public int code=-1 ;
	public T data ;
	public String msg="" ;
	
}
