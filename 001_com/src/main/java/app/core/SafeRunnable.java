package app.core;

public class SafeRunnable implements Runnable {

    public final Runnable delegate;

    /**
     *  Runnable that catches and prints exceptions thrown by the delegate.
     * @param delegate  needed to execute.
     * @param name not used.
     */
    public SafeRunnable(Runnable delegate, String name) {
        this.delegate = delegate;
    }


    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }
}
