/*
 * Copies and clears the pending queue under its lock, then dispatches each copied payload outside
 * the lock.
 */
package app.core;

import java.util.LinkedList;

public class PendingFlusher implements Runnable {

	public final RequestContext context;

	public PendingFlusher(RequestContext context) {
		this.context = context;
	}

	@Override
	public void run() {
		LinkedList<EventPayload> copy;
		synchronized (context.pending) {
			copy = new LinkedList<EventPayload>(context.pending);
			context.pending.clear();
		}
		for(EventPayload e : copy){
			context.dispatch(e);
		}
	}
	
	
}
