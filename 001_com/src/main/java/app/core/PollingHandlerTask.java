/*
 * Runnable that posts itself onto an Android Handler, with a fixed default delay and an interval
 * exposed for subclasses.
 */
package app.core;

import android.os.Handler;

public abstract class PollingHandlerTask implements Runnable{
    private Handler handler;
    private final long delay;
    private final long interval;

    public PollingHandlerTask(Handler handler, long delay, long interval) {
        this.handler = handler;
        this.delay = delay;
        this.interval = interval;
    }

    public long getInterval(){
        return interval;
    }

    public long getDelay(){
        return delay;
    }


    /**
     * A positive millis posts with that delay, and zero or negative posts at once; the no-arg form
     * applies the same rule to the stored delay.
     */
    public void schedule(long millis){
        if(millis > 0){
            handler.postDelayed(this, millis);
        }else{
            handler.post(this);
        }
    }

    public void schedule(){
        if(getDelay() > 0){
            handler.postDelayed(this, getDelay());
        }else{
            handler.post(this);
        }
    }
}
