package unnamed;

/**
 * A task thread that can be cancelled: the task calls checkCancelled at each step. Its
 * PairCallback methods take what a PostRequester request hands on.
 */
public abstract class BackgroundTask extends Thread implements PairCallback {
    public boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public final void checkCancelled() throws InterruptedException {
        if (cancelled) {
            throw new InterruptedException("Cancelled");
        }
    }
}
