/*
 * A SerialTask that carries an int status: 0 idle, 1 running, 2 paused, 3 finished, starting idle.
 * pause and resume write the literals 2 and 1, which equal STATUS_PAUSED and STATUS_RUNNING.
 * restartTask and resetTask both call setPending and then notify observers, differing only in
 * which notify method they use.
 */
package app.core;

import com.torbedor.iReader.task.serial.SerialTask;

public abstract class StatefulTask extends SerialTask {
    public int status;

    public static final int STATUS_FINISHED    = 3;
    public static final int STATUS_IDLE        = 0;
    public static final int STATUS_PAUSED      = 2;
    public static final int STATUS_RUNNING     = 1;

    public int getStatus() {
        return this.status;
    }

    public void markFinished() {
        this.status = STATUS_FINISHED;
    }

    public void markRunning() {
        this.status = STATUS_RUNNING;
    }

    public void restartTask() {
        setPending();
        notifyObserversDefault();
    }

    public void resetTask() {
        setPending();
        notifyObserversOnMain();
    }

    public void pause() {
        this.status = 2;
    }

    public void resume() {
        this.status = 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public StatefulTask() {
        this.status = STATUS_IDLE;
    }
}
