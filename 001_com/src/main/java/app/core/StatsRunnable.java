/*
 * Saves the page name and time into StatState: the first page only once, the last page on every
 * run. It then uses up the one-shot ReaderFlags.pending.
 */
package app.core;

public class StatsRunnable implements Runnable {
    public final String pageName;

    public StatsRunnable(String pageName) {
        this.pageName = pageName;
    }

    @Override
    public void run() {
        // 仅记录第一次的页面及时间
        if (StatState.firstPageTime == 0) {
            StatState.firstPageName = pageName;
            StatState.firstPageTime = System.currentTimeMillis();
        }

        StatState.lastPageTime = System.currentTimeMillis();
        StatState.lastPageName = pageName;

        if (ReaderFlags.pending) {
            ReaderFlags.pending = false;
            // Only when the state is unchanged: code 4 if enabled but not handled, code 3 if
            // disabled, and nothing if both enabled and handled.
            if (ReaderFlags.currentState.equals(ReaderFlags.initialState)) {
                if (ReaderFlags.enabled && !ReaderFlags.handled)
                    StatState.report(4, false);
                else if (!ReaderFlags.enabled)
                    StatState.report(3, false);
            }
        }
    }
}
