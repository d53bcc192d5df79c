/*
 * Sends through the given Sender only once its send interval has passed since the last send, and
 * records the send time even when sending throws.
 */
package app.core;

public class PingTask extends PeriodicTask {
	private final Sender pinger;

	public PingTask (Sender pingSender, long initialDelay, long delay) {
		super(initialDelay, delay);
		this.pinger = pingSender;
	}

	@Override
	public void run () {
		if (System.currentTimeMillis () - pinger.lastSendTime >= pinger.sendInterval) {
			try {
				Sender.send(pinger);
			} catch (Throwable e) {
				ApmLog.error(LogTags.TAG, "send", e);
			}
			pinger.lastSendTime = System.currentTimeMillis ();
		}
	}

}
