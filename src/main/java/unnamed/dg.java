/*
 * Each screen is rebuilt on demand and passed to show, which makes this object the screen's
 * listener and puts the screen on the canvas. start needs setMidlet and setCallbacks first,
 * because it uses the midlet for the Display and the callbacks for startup. Screens hand values
 * back through fields: choices, timeField and pinText are filled when a screen is built and read
 * when its soft key arrives. checkInDoneText decides whether a successful check-in ends on a
 * dialog or on the menu. Results from worker threads arrive through contactSyncDone, onResult and
 * GatewayTask.run, and each of them replaces the canvas content itself.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import com.calnorix.cellbackup.j2me.CBMIDlet;

/**
 * The default ActionProcessor: the engine that drives the screens. One RequestHandler canvas shows
 * every screen; soft keys and menu items come back as command ids through onCommand. Network
 * work runs in its own thread (ContactSyncStarter's task, or a GatewayTask for the account and
 * language requests) and reports back here.
 */
public final class dg implements ActionProcessor, ResultHandler, TextListener {
    // Main menu items, in the order shown
    private static final int MENU_BACKUP = 1;
    private static final int MENU_AUTO_BACKUP = 2;
    private static final int MENU_ACCOUNT = 3;
    private static final int MENU_LANGUAGE = 4;
    private static final int MENU_ABOUT = 5;
    private static final int MENU_EXIT = 6;
    // Soft keys
    private static final int CMD_SELECT = 10;
    private static final int CMD_MENU = 11;
    private static final int CMD_CANCEL = 12;
    private static final int CMD_SAVE_AUTO_BACKUP = 13;
    private static final int CMD_PIN_OK = 14;
    private static final int CMD_LANGUAGE_OK = 15;

    // What a GatewayTask does
    private static final int JOB_SETUP = 0;
    /**
     * exchange maps these ids to SyncProtocol calls: JOB_SETUP to setupAccount, JOB_CHECK_IN to
     * checkIn, and any other value to createAccount, which is how the language list is fetched.
     */
    private static final int JOB_CHECK_IN = 1;
    private static final int JOB_LANGUAGES = 2;

    private CBMIDlet midlet;
    private AppThread callbacks;
    private RequestHandler canvas;
    private FormScreen splash;
    private ProgressBar splashBar;
    private CaptionItem splashText;
    private ProfileScreen menu;
    /**
     * Holds only the most recently started task; cancel and shutdown reach that one.
     */
    private GatewayTask gatewayTask;
    private AnimatedImageItem animation;
    private boolean paused = false;

    // Screen state read back by the soft keys
    private SelectionGroup choices;
    private TimeField timeField;
    /**
     * Cleared each time the PIN screen opens and updated through textChanged; CMD_PIN_OK stores
     * whatever it holds.
     */
    private String pinText = "";
    /** Shown when a check-in succeeds; null returns to the menu at once. */
    private String checkInDoneText;

    public final void setMidlet(CBMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void setCallbacks(AppThread callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Shows the splash screen while AppThread.startup runs, then the account setup on the first
     * run, otherwise the main menu.
     */
    public final void start() {
        canvas = new RequestHandler();
        Display.getDisplay(midlet).setCurrent(canvas);
        // Stores the canvas width and height into AppData.pendingCount and AppData.pendingFlags,
        // read after setCurrent has shown the canvas.
        AppData.pendingCount = canvas.getWidth();
        AppData.pendingFlags = canvas.getHeight();

        splash = new FormScreen();
        // When the descriptor has no MIDlet-Name, the caption is empty rather than null.
        String name = midlet.getAppProperty("MIDlet-Name");
        splashText = new CaptionItem(name == null ? "" : name);
        splash.showItem(splashText, false);
        splashBar = new ProgressBar();
        // The bar is 20 pixels narrower than the canvas and 12 high, for example 220 wide on a
        // 240-wide canvas.
        splashBar.setPreferredSize(canvas.getWidth() - 20, 12);
        splash.showItem(splashBar, false);
        // The splash is shown before startup because startup runs on this thread and reports its
        // progress through splashBar.
        show(splash);

        try {
            // Any failure, including Errors, ends start with a message; that dialog's OK sends
            // CMD_MENU and so still leads to the menu.
            callbacks.startup(splashBar);
        } catch (Throwable t) {
            Log.log(3, "Start-up failed: " + t);
            showMessage(Properties.get("error.startup") + " " + t);
            return;
        }
        // checkInDoneText stays null on first-run setup, so a successful setup goes straight to
        // the menu without a confirmation dialog.
        if (UrlUtils.isSetupRequired()) {
            checkInDoneText = null;
            startAccount();
        } else {
            showMenu();
        }
    }

    /** The strings are loaded: the splash screen says what it is doing. */
    public final void init() {
        // splashText is null until start has built the splash, and then nothing is updated.
        if (splashText != null) {
            splashText.setText(Properties.get("splash.starting"));
        }
    }

    public final void pause() {
        paused = true;
        Log.log(1, "Engine paused");
    }

    public final void resume() {
        paused = false;
        Log.log(1, "Engine resumed");
        // Makes the canvas current again and repaints it; this is skipped when start has not yet
        // created the canvas.
        if (canvas != null) {
            Display.getDisplay(midlet).setCurrent(canvas);
            canvas.repaint();
        }
    }

    /** Cancels the running task and saves settings that are still pending. */
    public final void shutdown() {
        // Cancels any running NetworkTask and the latest GatewayTask before saving.
        NetworkTask.cancelRunning();
        if (gatewayTask != null) {
            gatewayTask.cancel();
        }
        // A failed save is only logged, and the pending flag stays set because
        // setPendingSave(false) runs only after saveProperties returns.
        if (AppData.isPendingSave()) {
            try {
                AppData.saveProperties();
                AppData.setPendingSave(false);
            } catch (Throwable t) {
                Log.log(3, "Cannot save settings on shutdown: " + t);
            }
        }
    }

    /** While paused, soft keys and menu items are ignored until onResume. */
    public final void onCommand(int commandId) {
        Log.log(0, "dg.onCommand " + commandId);
        if (paused) {
            return;
        }
        switch (commandId) {
        case MENU_BACKUP:
            startBackup();
            break;
        case MENU_AUTO_BACKUP:
            showAutoBackup();
            break;
        case MENU_ACCOUNT:
            // Setting checkInDoneText makes this account flow end on a confirmation dialog, unlike
            // the first-run setup started from start.
            checkInDoneText = Properties.get("account.done");
            startAccount();
            break;
        case MENU_LANGUAGE:
            // The progress screen comes first so that its Cancel soft key can stop the language
            // request.
            showProgress(Properties.get("language.progress"));
            startGatewayTask(JOB_LANGUAGES);
            break;
        case MENU_ABOUT:
            showAbout();
            break;
        case MENU_EXIT:
            midlet.exit();
            break;
        case CMD_SELECT:
            // Acts on the selected item of the main menu and forwards that item's text to the
            // menu's selectItem.
            CaptionItem item = menu.getSelectedItem();
            if (item != null) {
                menu.selectItem(item.text);
            }
            break;
        case CMD_MENU:
            showMenu();
            break;
        case CMD_CANCEL:
            // Every progress screen shares this Cancel, so it stops both the running NetworkTask
            // and the latest GatewayTask.
            NetworkTask.cancelRunning();
            if (gatewayTask != null) {
                gatewayTask.cancel();
            }
            break;
        case CMD_SAVE_AUTO_BACKUP:
            saveAutoBackup();
            break;
        case CMD_PIN_OK:
            // The typed PIN replaces the stored one and is marked for saving before the check-in
            // is tried again; run saves it only if the check-in succeeds.
            AppData.setPin(pinText);
            AppData.setPendingSave(true);
            showProgress(Properties.get("account.progress"));
            startGatewayTask(JOB_CHECK_IN);
            break;
        case CMD_LANGUAGE_OK:
            chooseLanguage();
            break;
        default:
            Log.log(3, "Unknown command: " + commandId);
        }
    }

    public final void onPause() {
        callbacks.pause();
    }

    public final void onResume() {
        callbacks.resumeThread();
    }

    public final void onDestroy() {
        callbacks.exitApp();
    }

    /** The outcome of a backup, on the task's thread. */
    public final void contactSyncDone(short result, String text) {
        // Stops the progress animation before the result dialog replaces the progress screen.
        stopAnimation();
        String message;
        if (result == 0) {
            // On success both counters are shown. On failure the key is built from the code, so
            // result -3 reads backup.error-3, with the task's text on a new line when it has any.
            message = Properties.get("backup.done") + " " + AppData.getNumContactsBackedUp() + "\n"
                    + Properties.get("backup.received") + " " + AppData.getNumContactsReceived();
        } else {
            message = Properties.get("backup.error" + result);
            if (text != null && text.length() > 0) {
                message += "\n" + text;
            }
        }
        showMessage(message);
    }

    /** The outcome of the WAP authentication, on its task's thread. */
    public final void onResult(short result) {
        // Any nonzero result ends the account flow here, with the code shown in parentheses, for
        // example (-2); setup is not started.
        if (result != 0) {
            showMessage(Properties.get("account.error.wap") + " (" + result + ")");
            return;
        }
        // Stores the subscriber id and phone number from AuthManager before setup, because
        // GatewayTask.getAccount answers the stored phone number.
        AppData.setSubId(AuthManager.getSubId());
        AppData.setPhoneNumber(AuthManager.getMsisdn());
        startGatewayTask(JOB_SETUP);
    }

    /** The PIN field's text. */
    public final void textChanged(String text) {
        pinText = text;
    }

    //
    //---------------------------------------------------------------
    // screens
    //---------------------------------------------------------------
    //

    private void show(SoftkeyScreen screen) {
        // Every screen sends its soft key and menu commands back through listener, which is set
        // before the screen becomes the canvas content.
        screen.listener = this;
        canvas.setContent(screen);
        canvas.repaint();
    }

    private void showMenu() {
        boolean language = AppData.isSwitchLanguageAllowed();
        // Without language switching the language entry is left out, but the other ids keep their
        // values, so About stays id 5 and reads menu.5.
        int[] ids = language
                ? new int[] {MENU_BACKUP, MENU_AUTO_BACKUP, MENU_ACCOUNT, MENU_LANGUAGE, MENU_ABOUT, MENU_EXIT}
                : new int[] {MENU_BACKUP, MENU_AUTO_BACKUP, MENU_ACCOUNT, MENU_ABOUT, MENU_EXIT};
        String[] texts = new String[ids.length];
        Image[] images = null;
        if (AppData.numberImages != null) {
            images = new Image[ids.length];
            // Copies one image per shown item, so numberImages must hold at least as many entries
            // as there are items (five or six), or arraycopy throws.
            System.arraycopy(AppData.numberImages, 0, images, 0, ids.length);
        }
        for (int i = 0; i < ids.length; i++) {
            // Item text comes from properties keyed by id, for example menu.1 for the first item.
            texts[i] = Properties.get("menu." + ids[i]);
        }
        menu = new ProfileScreen(texts, images, ids, null, Properties.get("menu.title"));
        menu.setSoftkey(Properties.get("cmd.select"), 0, CMD_SELECT);
        // The Exit soft key sends MENU_EXIT, the same id as the menu's Exit item, so both paths
        // reach midlet.exit.
        menu.setSoftkey(Properties.get("cmd.exit"), 2, MENU_EXIT);
        show(menu);
    }

    /** A TextDialog whose OK returns to the menu. */
    private void showMessage(String text) {
        TextDialog dialog = new TextDialog(text, 90, 80, 1);
        dialog.setSoftkey(Properties.get("cmd.ok"), 0, CMD_MENU);
        show(dialog);
    }

    /** A progress screen whose Cancel cancels the running task. */
    private ProgressBar showProgress(String text) {
        // Ends any earlier animation first, because the animation field holds only one item.
        stopAnimation();
        FormScreen screen = new FormScreen();
        screen.showItem(new CaptionItem(text), false);
        ProgressBar bar = new ProgressBar();
        bar.setPreferredSize(canvas.getWidth() - 20, 12);
        screen.showItem(bar, false);
        if (AppData.highlightImages != null) {
            animation = new AnimatedImageItem(AppData.highlightImages, canvas.getWidth() - 20);
            // The animation thread runs while its item is flagged disabled.
            animation.setDisabled(true);
            screen.showItem(animation, false);
        }
        screen.setSoftkey(Properties.get("cmd.cancel"), 2, CMD_CANCEL);
        show(screen);
        return bar;
    }

    /**
     * Clearing the disabled flag ends the animation thread, and dropping the reference makes
     * further calls do nothing; the method is called from both the UI and worker threads.
     */
    private void stopAnimation() {
        if (animation != null) {
            animation.setDisabled(false);
            animation = null;
        }
    }

    private void showAbout() {
        FormScreen screen = new FormScreen();
        if (AppData.aboutImage != null) {
            screen.showItem(new CaptionItem("", AppData.aboutImage), false);
        }
        // A negative last sync time shows about.never. The received count is clamped at zero, so a
        // stored -1 shows 0.
        long last = AppData.getLastSyncTime();
        String text = Properties.get("about.version") + " " + AppData.getAppVersion() + "\n"
                + Properties.get("about.device") + " " + AppData.getDeviceName() + "\n"
                + Properties.get("about.last") + " " + (last < 0 ? Properties.get("about.never") : new Date(last).toString()) + "\n"
                + Properties.get("backup.done") + " " + AppData.getNumContactsBackedUp() + "\n"
                + Properties.get("backup.received") + " " + Math.max(AppData.getNumContactsReceived(), 0);
        TextAreaItem area = new TextAreaItem(text);
        area.setWidth(canvas.getWidth());
        screen.showItem(area, false);
        screen.setSoftkey(Properties.get("cmd.ok"), 0, CMD_MENU);
        show(screen);
    }

    private void startBackup() {
        // The new progress bar is given to SyncState before the sync starts, so the sync's first
        // updates already move it.
        SyncState.getInstance().setProgressBar(showProgress(Properties.get("backup.progress")));
        ContactSyncStarter.startContactSync(this);
    }

    /** Off / Daily / Weekly and the time of day, set to what is stored. */
    private void showAutoBackup() {
        FormScreen screen = new FormScreen();
        screen.showItem(new CaptionItem(Properties.get("auto.title")), false);
        PagedList list = new PagedList();
        choices = new SelectionGroup(0);
        String[] names = {Properties.get("auto.off"), Properties.get("auto.daily"), Properties.get("auto.weekly")};
        // The stored schedule indexes the list: 0 Off, 1 Daily, 2 Weekly. A disabled schedule
        // shows Off whatever schedule is stored.
        int current = AppData.isAutoSyncEnabled() ? AppData.getAutoSyncSchedule() : 0;
        for (int i = 0; i < names.length; i++) {
            ChoiceItem item = new ChoiceItem(names[i]);
            item.selected = (i == current);
            choices.addItem(item);
            list.addItem(item);
        }
        list.addListener(choices);
        // The height fits all three rows at one item's height plus 1 each, plus 8; items 20 high
        // give 21*3+8 = 71.
        list.setPreferredSize(canvas.getWidth(), (choices.getItem(0).getPreferredHeight() + 1) * names.length + 8);
        screen.showItem(list, true);
        screen.showItem(new CaptionItem(Properties.get("auto.time")), false);
        Calendar time = Calendar.getInstance();
        long timeOfDay = AppData.getAutoSyncTime();
        // The stored time is milliseconds from midnight, so 30600000 gives hour 8
        // (30600000/3600000) and minute 30 (510 % 60); the date stays today.
        time.set(Calendar.HOUR_OF_DAY, (int) (timeOfDay / 3600000L));
        time.set(Calendar.MINUTE, (int) (timeOfDay / 60000L % 60));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Uses the default time zone, the same one as the Calendar above.
        timeField = new TimeField(time.getTime(), TimeZone.getDefault());
        screen.showItem(timeField, true);
        screen.setSoftkey(Properties.get("cmd.save"), 0, CMD_SAVE_AUTO_BACKUP);
        screen.setSoftkey(Properties.get("cmd.back"), 2, CMD_MENU);
        show(screen);
        list.onEnter();
    }

    /**
     * Stores the schedule (0 off, 1 daily, 2 weekly on today's weekday) and reports it to the
     * gateway by a check-in.
     */
    private void saveAutoBackup() {
        // choices is a radio group (mode 0), so the single selected row maps directly to the
        // schedule values 0, 1 and 2.
        int schedule = choices.indexOfSelected();
        // Reduces the field's full date to milliseconds since midnight, the same unit
        // showAutoBackup reads back.
        long timeOfDay = TimeUtils.getTimeOfDayMillis(timeField.getTime().getTime(), null);
        // The time is stored even when backup is turned off. The schedule, weekday and next run
        // are updated only when backup is on, so turning it off keeps the old values.
        AppData.setAutoSyncEnabled(schedule > 0);
        AppData.setAutoSyncTime(timeOfDay);
        if (schedule > 0) {
            AppData.setAutoSyncSchedule(schedule);
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            AppData.setAutoSyncDow(day);
            // Daily uses the next day start for the time of day, and weekly uses today's weekday,
            // so a schedule set on a Tuesday runs on Tuesdays.
            AppData.setAutoSyncScheduleTime(schedule == 1 ? TimeUtils.getNextDayStart(timeOfDay, null)
                    : TimeUtils.getNextWeekdayTime(day, timeOfDay, null));
        }
        AppData.setPendingSave(true);
        // A check-in runs even when backup is turned off, and its success shows auto.done.
        checkInDoneText = Properties.get("auto.done");
        showProgress(Properties.get("account.progress"));
        startGatewayTask(JOB_CHECK_IN);
    }

    /** WAP authentication first when WAP_URL is set, then the setup and the check-in. */
    private void startAccount() {
        showProgress(Properties.get("account.progress"));
        String wapUrl = AppData.getWapUrl();
        // With no WAP URL the setup starts at once; otherwise onResult continues the flow when
        // authentication ends.
        if (wapUrl != null) {
            AuthManager.authenticate(wapUrl, AppData.getProxyUrl(), AppData.getSubId(),
                    AppData.getPhoneNumber(), AppData.getDeviceName(), this);
        } else {
            startGatewayTask(JOB_SETUP);
        }
    }

    private void showPinEntry() {
        FormScreen screen = new FormScreen();
        screen.showItem(new CaptionItem(Properties.get("pin.prompt")), false);
        MultiTapTextField field = new MultiTapTextField(8);
        // pinText is cleared so that a PIN typed on an earlier visit is not reused; the field
        // holds up to 8 characters.
        pinText = "";
        field.addListener(this);
        screen.showItem(field, true);
        screen.setSoftkey(Properties.get("cmd.ok"), 0, CMD_PIN_OK);
        screen.setSoftkey(Properties.get("cmd.cancel"), 2, CMD_MENU);
        show(screen);
    }

    /** A radio list of the languages the gateway offers, the current one selected. */
    private void showLanguages(Vector codes, Vector names) {
        ProfileScreen screen = new ProfileScreen(null, null, null, null, Properties.get("language.title"));
        choices = new SelectionGroup(0);
        // codes and names are parallel Vectors filled in the same order by onChoice, so index i
        // pairs a code with its display name.
        for (int i = 0; i < codes.size(); i++) {
            ValueChoiceItem item = new ValueChoiceItem((String) names.elementAt(i));
            item.value = codes.elementAt(i);
            // An item starts selected when its code equals the stored language; if none matches,
            // no item starts selected.
            item.selected = item.value.equals(AppData.getLanguage());
            choices.addItem(item);
            screen.addItem(item);
        }
        screen.setSoftkey(Properties.get("cmd.ok"), 0, CMD_LANGUAGE_OK);
        screen.setSoftkey(Properties.get("cmd.back"), 2, CMD_MENU);
        show(screen);
    }

    /** Stores the chosen language, reloads the strings and rebuilds the menu in it. */
    private void chooseLanguage() {
        // When getItem returns no item for the selected index, the menu is shown and the language
        // stays unchanged.
        ChoiceItem chosen = choices.getItem(choices.indexOfSelected());
        if (chosen == null) {
            showMenu();
            return;
        }
        String code = (String) ((ValueChoiceItem) chosen).value;
        try {
            // The file name is built from the code, so es loads /message_es.properties. If loading
            // throws, setLanguage and the save are skipped.
            Properties.load("/message_" + code + ".properties");
            AppData.setLanguage(code);
            AppData.saveProperties();
        } catch (Throwable t) {
            Log.log(3, "Cannot switch to language " + code + ": " + t);
            showMessage(Properties.get("language.error") + " " + code);
            return;
        }
        showMenu();
    }

    private void startGatewayTask(int job) {
        // Each call makes a new thread and replaces the gatewayTask reference.
        gatewayTask = new GatewayTask(job);
        gatewayTask.start();
    }

    /**
     * One or two requests to the gateway, each over its own connection: the account setup
     * (followed by a check-in), a check-in, or the language list.
     */
    private final class GatewayTask extends Thread implements AccountSetupCallback, CheckInCallback, AccountCallback {
        private final int job;
        /**
         * The request exchange is running now; onResponse uses it to tell the setup's answer from
         * the check-in's.
         */
        private int step;
        /**
         * Set by cancel from another thread; checked before each connection and in beforeSend and
         * beforeReceive.
         */
        private boolean cancelled = false;
        private StreamConnection connection = null;
        /**
         * Filled by onChoice during the language request and passed to showLanguages once it ends.
         */
        private Vector codes = new Vector();
        private Vector names = new Vector();

        GatewayTask(int job) {
            this.job = job;
        }

        /**
         * The flag is set before the connection closes, so an IOException from the closed
         * connection is reported as cancelled rather than as a network error.
         */
        final void cancel() {
            cancelled = true;
            close();
        }

        public final void run() {
            String error = null;
            try {
                if (job == JOB_SETUP) {
                    try {
                        exchange(JOB_SETUP);
                    } catch (AccountException e) {
                        // -11: the account exists already; its PIN is checked by the check-in.
                        if (e.code != -11) {
                            throw e;
                        }
                        Log.log(1, "Account exists: " + e.getMessage());
                    }
                    // Reached for a new account or for code -11. The setup is marked done, but
                    // saving waits until the check-in succeeds.
                    AppData.setSetupComplete(true);
                    UrlUtils.setSetupRequired(false);
                    AppData.setPendingSave(true);
                }
                // Setup and check-in jobs both end with a check-in; only the language job makes
                // its own request.
                exchange(job == JOB_LANGUAGES ? JOB_LANGUAGES : JOB_CHECK_IN);
                // Properties are saved only after a successful check-in; the language job saves
                // nothing.
                if (job != JOB_LANGUAGES) {
                    AppData.saveProperties();
                    AppData.setPendingSave(false);
                }
            } catch (AuthException e) {
                Log.log(3, "Wrong PIN: " + e);
                stopAnimation();
                showPinEntry();
                return;
            } catch (AccountException e) {
                // The key includes the code, so -8 reads account.error-8, and the server's text
                // follows on a new line when it has any.
                error = Properties.get("account.error" + e.code) + withText(e.serverText);
            } catch (ErrorException e) {
                error = Properties.get("error.request") + withText(e.detail);
            } catch (ProtocolException e) {
                error = Properties.get("error.protocol");
            } catch (InterruptedException e) {
                error = Properties.get("error.cancelled");
            } catch (IOException e) {
                // Also covers the IOException that exchange throws itself when the flag is already
                // set before connecting.
                error = Properties.get(cancelled ? "error.cancelled" : "error.network");
            } catch (Throwable t) {
                error = Properties.get("error.unknown") + " " + t;
            } finally {
                // Runs on every path, including the early return after a wrong PIN.
                close();
            }
            // Every outcome below replaces the progress screen from this task's thread.
            stopAnimation();
            if (error != null) {
                Log.log(3, "Gateway request failed: " + error);
                showMessage(error);
            } else if (job == JOB_LANGUAGES) {
                showLanguages(codes, names);
            } else if (checkInDoneText != null) {
                showMessage(checkInDoneText);
            } else {
                showMenu();
            }
        }

        /**
         * Adds a leading newline only to non-empty text; null and empty both give an empty string.
         */
        private String withText(String text) {
            return (text == null || text.length() == 0) ? "" : "\n" + text;
        }

        private void exchange(int request) throws Exception {
            // step is set before the cancel check, so the callbacks of this exchange see which
            // request is running.
            step = request;
            if (cancelled) {
                throw new IOException("Cancelled");
            }
            // Each request opens a fresh connection to the server URL and closes it at the end; on
            // an exception, run's finally closes it instead.
            connection = (StreamConnection) Connector.open(AppData.getServerUrl());
            InputStream in = connection.openInputStream();
            OutputStream out = connection.openOutputStream();
            if (request == JOB_SETUP) {
                SyncProtocol.setupAccount(in, out, this);
            } else if (request == JOB_CHECK_IN) {
                SyncProtocol.checkIn(in, out, this);
            } else {
                // Reached only for JOB_LANGUAGES; the offered languages arrive through onChoice.
                SyncProtocol.createAccount(in, out, this);
            }
            close();
        }

        /**
         * Synchronized because cancel calls it from another thread while this task may be closing
         * the same connection; setting connection to null makes a second close do nothing.
         */
        private synchronized void close() {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                Log.log(3, "Cannot close connection: " + e);
            }
            connection = null;
        }

        /**
         * The account sent to the gateway is the phone number stored after WAP authentication.
         */
        public final String getAccount() {
            return AppData.getPhoneNumber();
        }

        public final String getPin() {
            return AppData.getPin();
        }

        public final String getDeviceId() {
            return AppData.getDeviceId();
        }

        public final String getDeviceName() {
            return AppData.getDeviceName();
        }

        public final String getLanguage() {
            return AppData.getLanguage();
        }

        public final String getVersion() {
            return AppData.getAppVersion();
        }

        public final long getSyncScheduleTime() {
            return AppData.getAutoSyncScheduleTime();
        }

        /**
         * getFlags and getBaseFlags both answer the same stored socket flags.
         */
        public final int getFlags() {
            return AppData.getSocketFlags();
        }

        public final int getBaseFlags() {
            return AppData.getSocketFlags();
        }

        /**
         * Throwing here aborts the request in progress, and run reports it as cancelled.
         */
        public final void beforeSend() throws InterruptedException {
            if (cancelled) {
                throw new InterruptedException("Cancelled");
            }
        }

        /**
         * Receiving is checked exactly the same way as sending.
         */
        public final void beforeReceive() throws InterruptedException {
            beforeSend();
        }

        /** The setup answers the new PIN, the check-in the device sheet. */
        public final void onResponse(String text) {
            // During setup the answer text is stored as the account's PIN; any other request's
            // text is parsed as the device sheet.
            if (step == JOB_SETUP) {
                AppData.setPin(text);
            } else {
                AppData.parseDeviceSheet(text);
            }
        }

        /**
         * The remaining callbacks have no use in these requests and do nothing.
         */
        public final void onDataHeader() {
        }

        public final void onChoice(ContactChoice choice) {
            codes.addElement(choice.choiceName);
            names.addElement(choice.choiceDesc);
        }

        public final void onQuestion(Question question) {
        }

        public final void onChoiceEnd() {
        }

        public final void onSyncEnd() {
        }
    }
}
