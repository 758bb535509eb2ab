/*
 * Runs the application's start-up on its own thread and relays pause, resume and shutdown between
 * the MIDlet and the action engine. run() builds the engine from the factory and hands it the
 * MIDlet and this object as its callbacks. startup() needs run() to have assigned engine first,
 * because it calls engine.init() and would otherwise throw a NullPointerException. startup()
 * performs its steps in a fixed order, and each step is followed by a progress-bar step and a
 * check of the paused flag. A pause() from the MIDlet therefore holds start-up between steps until
 * resumeThread() clears the flag.
 */
package unnamed;

import com.calnorix.cellbackup.j2me.CBMIDlet;

import javax.microedition.io.PushRegistry;

public final class AppThread extends Thread implements AppCallbacks {

    /**
     * The MIDlet given to the engine; start-up also uses it for RMS loading, app properties, push
     * registration and exit.
     */
    public final CBMIDlet midlet;

    /**
     * Set only in run(), so pause(), resumeThread() and shutdown() check for null to cope with
     * calls that arrive before the engine exists.
     */
    public ActionProcessor engine;

    /**
     * Guarded by this object's monitor; pause() and resumeThread() change it and waitWhilePaused()
     * reads it.
     */
    private boolean paused;

    public AppThread(CBMIDlet midlet) {
        super();
        this.paused = false;
        this.midlet = midlet;
    }

    //
    //---------------------------------------------------------------
    // implement AppCallbacks
    //---------------------------------------------------------------
    //

    public final void pause() {
        // The flag is set under the lock so the start-up thread sees it at its next
        // waitWhilePaused() check; the engine itself is paused outside the lock.
        synchronized (this) {
            this.paused = true;
        }
        if (this.engine != null) {
            this.engine.pause();
        }
    }

    public final void resumeThread() {
        synchronized (this) {
            this.paused = false;
            // Wakes the start-up thread blocked in waitWhilePaused(); notifyAll also wakes any
            // other thread waiting on this monitor.
            this.notifyAll();
        }
        if (this.engine != null) {
            this.engine.resume();
        }
    }

    public final void shutdown() {
        if (this.engine != null) {
            this.engine.shutdown();
        }
    }

    //
    //---------------------------------------------------------------
    // implement Runnable
    //---------------------------------------------------------------
    //

    public final void run() {
        // Any Throwable from creating, configuring or starting the engine is only logged at level
        // 3, and the thread then ends.
        try {
            engine = ActionProcessorFactory.createActionProcessor();
            engine.setMidlet(this.midlet);
            engine.setCallbacks(this);
            engine.start();
        } catch (Throwable t) {
            Log.log(3, "" + "IT.run - Throwable: " + t);
        }
    }

    public final void startup(ProgressBar progressBar) throws Exception {
        waitWhilePaused();

        final long startupMillis = System.currentTimeMillis();

        // Eight increment() calls follow before complete() is called, against a range of 1 to 10.
        progressBar.setRange(1, 10);

        // load AppData
        long startMillis = System.currentTimeMillis();
        AppData.loadProperties(midlet);
        logTiming(startMillis, System.currentTimeMillis(), "loading from RMS");
        progressBar.increment();
        waitWhilePaused();

        // set up net logging
        startMillis = System.currentTimeMillis();
        // Network logging is used only when the stored log type is 2; the sink is named "CB:" plus
        // the phone number and is initialised with the configured logger URL. Any other type
        // configures Log with type 0 and no sink.
        if (2 == AppData.getLogType()) {
            NetLogSink sink = new NetLogSink();
            String dbName = "CB:" + AppData.getPhoneNumber();
            String url = AppData.getLoggerUrl();
            sink.init(dbName, url);
            Log.configure(true, AppData.getLogType(), sink);

            Log.log(2, "---------------------------------------------");
            Log.log(2, "  == START CBMIDlet ==");
            Log.log(2, "---------------------------------------------");
        } else {
            System.out.println("---------------------------------------------");
            System.out.println("  NOT using NET_LOGGING...");
            System.out.println("---------------------------------------------");
            Log.configure(true, 0, null);
        }
        logTiming(startMillis, System.currentTimeMillis(), "initializing NetLogger");
        progressBar.increment();
        waitWhilePaused();

        // load i18n properties
        startMillis = System.currentTimeMillis();
        // For a language value of "en", the bundle path is "/message_en.properties".
        String path = "/message_" + AppData.getLanguage() + ".properties";
        Properties.load(path);
        logTiming(startMillis, System.currentTimeMillis(), "loading i18n strings");

        // Runs after the i18n strings are loaded and before the images.
        this.engine.init();
        progressBar.increment();
        waitWhilePaused();

        // load application images
        startMillis = System.currentTimeMillis();
        AppData.loadImages();
        if (!AppData.areImagesLoaded()) {
            Log.log(3, "Application cannot load all images; exiting.");
        }
        Log.log(4, "  IT.ctor() - took " + (System.currentTimeMillis() - startMillis)
                + " millis while loading images");
        progressBar.increment();
        waitWhilePaused();

        progressBar.increment();
        waitWhilePaused();

        // test for presence of content APIs
        startMillis = System.currentTimeMillis();
        // Start-up needs at least one of the phonebook and file-system APIs; with neither of them,
        // the MIDlet's exit() is called.
        final boolean hasPbApi = PhonebookLoader.isPhonebookAvailable();
        final boolean hasFileApi = FileSystemHolder.isFileSystemAvailable();
        if (!hasPbApi && !hasFileApi) {
            Log.log(3,
                    "Phone neither has a Phonebook nor FileSystem API! -- "
                            + "Application exiting.");
            midlet.exit();
        }
        if (!hasPbApi) {
            Log.log(3, "  No Phonebook API.");
        }
        if (!hasFileApi) {
            Log.log(3, "  No FileSystem API.");
        }
        Log.log(4, "  IT.ctor() - took " + (System.currentTimeMillis() - startMillis)
                + " millis while testing content APIs");
        progressBar.increment();
        waitWhilePaused();

        // initialize BaseCanvas properties
        startMillis = System.currentTimeMillis();
        // Static UI settings: the clear key comes from AppData, and every BaseCanvas is
        // double-buffered, which makes Component.repaintRegion repaint the whole canvas.
        BaseCanvas.setClearKeyCode(AppData.getBackspaceKeyCode());
        BaseCanvas.setDoubleBuffered(true);
        TextDialog.setBorderColor(-12112);
        TextDialog
                .setBackgroundColor(255);
        logTiming(startMillis, System.currentTimeMillis(), "initializing UI props");
        progressBar.increment();
        waitWhilePaused();

        startMillis = System.currentTimeMillis();
        progressBar.increment();
        long endTime = System.currentTimeMillis();
        logTiming(startMillis, endTime, "instantiating ActionProcessor (including wait time)");
        logTiming(startupMillis, endTime, "-- STARTING UP --");

        progressBar.complete();
        waitWhilePaused();

        Log.log(1, "IT.initApp() - Remaining memory: " + java.lang.Runtime.getRuntime().freeMemory());

        //
        // Register SMS if it's not set up in the JAD
        //

        String listenerName = midlet.getAppProperty("MIDlet-Push-1");
        int logLevel = 0;
        String logMsg = null;
        if (listenerName == null) {
            // client hasn't set up push in the JAD
            logLevel = 0;
            logMsg = "  Registering SMS listener on url: ";
            String connectionUrl = "sms://:" + AppData.getSmsPort();
            String midletName = midlet.getClass().getName();
            String filterUrl = "*";
            logMsg += connectionUrl + "...";
            Log.log(logLevel, logMsg);
            try {

                PushRegistry.registerConnection(connectionUrl, midletName,
                        filterUrl);
                logLevel = 0;
                logMsg = "    ...success.";
            } catch (Throwable t) {
                // A registration failure is logged at level 3 and does not stop start-up.
                logLevel = 3;
                logMsg = "Failed to register SMS listener connection: "
                        + t;
            }
        } else {
            // client has set up push in the JAD
            logLevel = 0;
            logMsg = "  Registering SMS listener using JAD properties.";
        }
        // Logs whichever outcome was chosen above: success, failure or the JAD case.
        Log.log(logLevel, logMsg);
    }

    public final void exitApp() {
        this.midlet.exit();
    }

    /**
     * The loop re-checks the flag after every wakeup, and interrupts are swallowed, so only
     * resumeThread() ends the wait.
     */
    private void waitWhilePaused() {
        synchronized (this) {
            while (this.paused) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // eat it
                }
            }
        }
    }

    private static void logTiming(long start, long end, final String steps) {
        // Elapsed time is end minus start in milliseconds, logged at level 4.
        final long elapsed = end - start;
        final String logMsg = "  IT.initApp() - took " + elapsed
                + " millis while " + steps;
        Log.log(4, logMsg);
    }

}// AppThread
