/*
 * Log channel whose only override reports the channel name "alog".
 */
package app.core;

public class AlogChannel extends LogChannel {

	@Override
	public String getName() {
		return "alog";
	}

}
