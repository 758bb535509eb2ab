/*
 * Acts as the MIDlet lifecycle entry point and hands all real work to one AppThread. The platform
 * calls startApp, pauseApp and destroyApp. The first startApp creates and starts the thread, and a
 * later startApp after pauseApp resumes it instead. The static block switches every log level on
 * and hides source locations before any instance exists. exit() lets the application end itself by
 * running the same cleanup the platform would.
 */
package com.calnorix.cellbackup.j2me;

import javax.microedition.midlet.MIDlet;

import unnamed.AppCallbacks;
import unnamed.AppThread;
import unnamed.Log;

public class CBMIDlet extends MIDlet implements AppCallbacks {
    /**
     * Static, so it outlives any one instance; it stays null until the first startApp, which is
     * why destroyApp checks it.
     */
    private static AppThread initThread = null;

    /**
     * Tells a first start from a resume; only pauseApp sets it and only the resume path clears it.
     */
    private boolean paused = false;

    public CBMIDlet() {
    }

    static {
        // Runs once at class load, so logging is configured before the constructor or startApp can
        // log anything.
        Log.setAuditLevel(true);
        Log.setInfoLevel(true);
        Log.setErrorLevel(true);
        Log.setTimeLevel(true);
        Log.setDebugLevel(true);
        Log.setIndentSource(false);
        Log.setShowSource(false);
    }

    public final void exit() {
        Log.log(1, "Exiting midlet...");
        // Cleanup runs first because, under MIDP, notifyDestroyed does not call destroyApp itself.
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        Log.log(0, new StringBuffer("(+) CBMIDlet.destroyApp (unconditional: ").append(unconditional).append(")").toString());

        // Shut down the app thread, if one was started
        try {
            if (initThread != null) {
                initThread.shutdown();
            }
        } catch (Throwable t) {
            Log.log(3, new StringBuffer("Throwable during destroyApp: ").append(t).toString());
        }

        Log.log(0, "CBMIDlet.destroyApp - \tDone stopping application.");
        Log.log(0, "CBMIDlet.destroyApp - END application.");

        Log.log(2, "---------------------------------------------");
        Log.log(2, "  == END CBMIDlet ==");
        Log.log(2, "---------------------------------------------");

    }

    public void pauseApp() {
        try {
            Log.log(0, "(+) CBM.pauseApp");
            paused = true;
            initThread.pause();
            Log.log(0, "(-) CBM.pauseApp - done");
        } catch (Throwable t) {
            Log.log(3, new StringBuffer("Unhandled exception during pauseApp(): ").append(t).toString());
        }
    }

    public void startApp() {
        Log.log(0, "CBM.startApp -   Start app called");
        try {
            // When paused is false no thread exists yet, so one is created; otherwise the existing
            // thread is resumed.
            if (!paused) {
                Log.log(0, "CBM.startApp -   creating init thread");
                initThread = new AppThread(this);
                initThread.start();
            } else {
                paused = false;
                initThread.resumeThread();
            }
        }
        catch (Throwable t) {
            Log.log(3, new StringBuffer("CBM.startApp -    error running initThread: ").append(t).toString());
            // A failed start tears down whatever thread was created rather than leaving the MIDlet
            // half started.
            destroyApp(true);
        }
    }
}
