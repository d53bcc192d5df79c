/*
 * Passes the initial delay and period to PeriodicTask and, on each run, calls search on the
 * searcher given at construction.
 */
package app.core;

/**
 * 延迟定时执行的Task
 */
public class DelayedSearchTask extends PeriodicTask {
    private final Searcher2 searcher;

    public DelayedSearchTask(Searcher2 searcher, long initialDelay, long period) {
        super(initialDelay, period);
        this.searcher = searcher;
    }

    @Override
    public void run() {
        searcher.search();
    }
}
