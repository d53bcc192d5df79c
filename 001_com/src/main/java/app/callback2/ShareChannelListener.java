/*
 * Reports which share channel, phone or sms, was selected.
 */
package app.callback2;

public interface ShareChannelListener {

	public static enum ShareChannel {
		phone, sms
	}

	public void onChannelSelected(ShareChannel channel);
}
