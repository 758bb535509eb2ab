/*
 * Tracks the phase of a contact sync in one shared instance and mirrors its progress on an
 * optional ProgressBar. The calls follow this order: startSync, then startSending, then one
 * contactSent per contact, then sendingDone. After that come startReceiving, one contactAdded,
 * contactUpdated or contactDeleted per change, and finally finishSync. Each start call resets the
 * bar's range to its count, and each per-item call advances the bar by one. All public mutators
 * are synchronized on the instance, so a bar set from one thread is seen by the thread reporting
 * progress.
 */
package unnamed;

/**
 * The state of the running contact sync, shown on a ProgressBar: the bar runs once over the
 * contacts sent and once over the changes received.
 */
public final class SyncState {
    public static final int IDLE = 0;
    public static final int STARTED = 1;
    public static final int SENDING = 2;
    public static final int SENT = 3;
    public static final int RECEIVING = 4;
    public static final int FINISHED = 5;

    private static final SyncState instance = new SyncState();

    public int state = IDLE;
    private ProgressBar progressBar = null;

    public static SyncState getInstance() {
        return instance;
    }

    /** 0 before the first successful sync, 1 after it. */
    public static int getSyncMode() {
        // A stored time of -1 yields 0; any time of 0 or more yields 1.
        return AppData.getLastSyncTime() < 0 ? 0 : 1;
    }

    public final synchronized void setProgressBar(ProgressBar bar) {
        progressBar = bar;
    }

    public final synchronized void startSync() {
        state = STARTED;
    }

    public final synchronized void startSending(int count) {
        state = SENDING;
        restart(count);
    }

    public final synchronized void contactSent() {
        step();
    }

    public final synchronized void sendingDone() {
        state = SENT;
    }

    public final synchronized void startReceiving(int count) {
        state = RECEIVING;
        restart(count);
    }

    public final synchronized void contactAdded() {
        step();
    }

    public final synchronized void contactUpdated() {
        step();
    }

    public final synchronized void contactDeleted() {
        step();
    }

    public final synchronized void finishSync() {
        state = FINISHED;
        if (progressBar != null) {
            progressBar.complete();
        }
    }

    /**
     * With no bar set, restart and step do nothing, so a sync can report progress without any
     * screen attached.
     */
    private void restart(int count) {
        if (progressBar != null) {
            progressBar.setRange(0, count);
        }
    }

    private void step() {
        if (progressBar != null) {
            progressBar.increment();
        }
    }
}
