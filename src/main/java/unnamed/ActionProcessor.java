package unnamed;

import com.calnorix.cellbackup.j2me.CBMIDlet;

/**
 * The engine that drives the screens. AppThread creates it through ActionProcessorFactory and
 * hands it the MIDlet and itself; screens report soft key commands and key sequences to it.
 */
public interface ActionProcessor {
    void setMidlet(CBMIDlet midlet);
    void setCallbacks(AppThread callbacks);
    /** Runs on the AppThread: startup with a splash screen, then the first screen. */
    void start();
    /** Called during startup once the i18n strings are loaded. */
    void init();
    void pause();
    void resume();
    void shutdown();
    void onCommand(int commandId);
    void onPause();
    void onResume();
    void onDestroy();
    /** The outcome of ContactSyncStarter: 0, or one of its negative codes. */
    void contactSyncDone(short result, String text);
}
