/*
 * Implements HiddenApiBypass with an invokeHiddenApiRestrictions that does nothing.
 */
package app.core;

public class HiddenApiUnlocker implements HiddenApiBypass {
	
	@Override
	public void invokeHiddenApiRestrictions() {
	}
}
