/*
 * Checks the About screen, the log lines the app sends to the gateway, pausing and resuming both
 * through the MIDlet lifecycle calls and through key codes typed on the menu, and the exit key
 * code. Tests run in name order on one shared phone. The About test runs a backup first so the
 * last-backup line and counts have values. The exit test runs last because it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.calnorix.cellbackup.j2me.CBMIDlet;

/** About, pause / resume / exit, network logging. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends PhoneTest {
    /**
     * Reads CBMIDlet's static initThread by reflection so a test can tell whether resuming kept
     * the same app thread.
     */
    private static AppThread appThread() throws Exception {
        Field f = CBMIDlet.class.getDeclaredField("initThread");
        f.setAccessible(true);
        return (AppThread) f.get(null);
    }

    /**
     * Reads the engine's private paused flag through Phone.field, which also searches
     * superclasses.
     */
    private static boolean enginePaused() throws Exception {
        return (Boolean) Phone.field(appThread().engine, "paused");
    }

    @Test
    public void a_aboutShowsTheVersionDeviceLastBackupAndCounts() throws Exception {
        Phone.key('1');
        Phone.dialogText();
        Phone.softkey("OK");
        Phone.menu();
        Phone.key('5');
        FormScreen about = Phone.waitFor(FormScreen.class);
        Container form = (Container) Phone.field(about, "grid");
        // The grid's first child must be the caption that holds the about image.
        CaptionItem image = (CaptionItem) form.childrenEnumeration().nextElement();
        assertSame(AppData.aboutImage, Phone.field(image, "icon"));
        TextAreaItem text = null;
        // The last text area among the children is kept; it holds the version, device and backup
        // summary.
        for (java.util.Enumeration e = form.childrenEnumeration(); e.hasMoreElements();) {
            Object child = e.nextElement();
            if (child instanceof TextAreaItem) {
                text = (TextAreaItem) child;
            }
        }
        String shown = (String) Phone.field(text, "text");
        assertTrue(shown, shown.startsWith("Version: 1.0.0\nDevice: MicroEmulator\nLast backup: "));
        assertFalse(shown, shown.contains("never"));
        // The summary ends with the same text the backup dialog showed.
        assertTrue(shown, shown.endsWith("Contacts backed up: 3\nChanges received: 0"));
    }

    @Test
    public void b_logLinesReachTheGatewaysLogEndpoint() throws Exception {
        String log = "";
        // Log lines reach the gateway asynchronously, so this polls up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !log.contains("CB:15551234567 [INFO]"); i++) {
            Thread.sleep(100);
            log = Phone.gatewayFile("log.txt");
        }
        assertTrue(log, log.contains("CB:15551234567 [INFO]"));
    }

    @Test
    public void c_pauseAndResumeKeepTheAppThreadAndTheKeyCodesPauseAndResume() throws Exception {
        CBMIDlet midlet = (CBMIDlet) MIDletBridge.getCurrentMIDlet();
        AppThread thread = appThread();
        ProfileScreen menu = Phone.menu();
        // Calls the lifecycle method directly, as the platform would.
        midlet.pauseApp();
        assertTrue(enginePaused());
        Phone.key('5');
        Thread.sleep(300);
        // While paused, key 5 must not open About, so after 300 ms the same menu is still shown.
        assertSame(menu, Phone.content());
        midlet.startApp();
        // startApp must reuse the existing app thread rather than start another.
        assertSame(thread, appThread());
        assertFalse(enginePaused());

        // These key sequences, typed on the menu, pause and then resume the engine.
        Phone.keys("*3328");
        assertTrue(enginePaused());
        Phone.keys("*17");
        assertFalse(enginePaused());
        // After resuming, keys work again: 5 opens About.
        Phone.key('5');
        Phone.waitFor(FormScreen.class);
    }

    @Test
    public void d_theExitKeyCodeEndsTheMidletAndSavesPendingSettings() throws Exception {
        // A setting held in memory with the pending flag set; the exit code must write it before
        // the MIDlet ends.
        AppData.setAutoSyncTime(4321000L);
        AppData.setPendingSave(true);
        Phone.keys("*37");
        // Polls up to 5 s for the emulator to drop the MIDlet.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof CBMIDlet; i++) {
            Thread.sleep(100);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CBMIDlet);
        assertFalse(AppData.isPendingSave());
        // Loads the record store directly, so the check proves the value was written and not only
        // kept in memory.
        PropertyStore saved = new PropertyStore("cb_rms_prim");
        saved.load();
        assertEquals(4321000L, saved.getLong("AUTOSYNCTIME", 0));
    }
}
