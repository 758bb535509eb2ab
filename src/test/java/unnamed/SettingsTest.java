/*
 * Checks that AppData settings persist in RMS, that a device sheet sets caps, values, file types
 * and phonebook attributes, and that deleting the record stores clears them. All three tests share
 * AppData's static state and the emulator's record stores. The NAME_ASCENDING order with the a_,
 * b_ and c_ prefixes makes the deletion test run last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.pim.Contact;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** AppData's settings in RMS, the device sheet, and deleting the record stores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends PhoneTest {
    @Test
    public void a_settingsSurviveASaveAndAReloadFromRms() throws Exception {
        AppData.setAutoSyncEnabled(true);
        AppData.setAutoSyncSchedule(2);
        AppData.setAutoSyncTime(123000L);
        AppData.setPin("4321");
        AppData.setLanguage("fr");
        // After the save, the in-memory values are overwritten, so the assertions can only pass if
        // loadProperties reads them back from RMS.
        AppData.saveProperties();
        AppData.setPin("0000");
        AppData.setLanguage("en");
        AppData.setAutoSyncEnabled(false);

        AppData.loadProperties(MIDletBridge.getCurrentMIDlet());
        assertEquals("4321", AppData.getPin());
        assertEquals("fr", AppData.getLanguage());
        assertTrue(AppData.isAutoSyncEnabled());
        assertEquals(2, AppData.getAutoSyncSchedule());
        assertEquals(123000L, AppData.getAutoSyncTime());
        // The expected URL is built from the test gateway's sync port.
        assertEquals("socket://127.0.0.1:" + Phone.gateway.syncPort(), AppData.getServerUrl());
        assertFalse(UrlUtils.isSetupRequired());
        assertTrue(AppData.isCapEnabled("cap_useheartbeat"));
        // File types are keyed by Integer, so the lookup uses a boxed 11, not a bare int.
        NamedType photos = (NamedType) AppData.getFileTypes().get(new Integer(11));
        assertEquals(Arrays.asList("jpg", "jpeg", "png", "gif"), photos.items);
        assertEquals("file:///root1/photos/", photos.getValues().nextElement());
    }

    @Test
    public void b_theDeviceSheetSetsCapsValuesFileTypesAndPhonebookTables() throws Exception {
        // The sheet gives keys and values on alternating lines. The final cap_ignored has no value
        // line after it, and unknown is a second file type in data.items.
        AppData.parseDeviceSheet("cap_fullsynconly\ntrue\nval_softkeyplacement\nNK01\n"
                + "data.items\nringtones:1:/snd!:a^/tones:\"mid MP3\",unknown:0:/x:\"y\"\n"
                + "phonebook_attrs\n0,0,0,0,0,0,0,64\nval_backspacekeycode\n-8\ncap_ignored\n");
        assertTrue(AppData.isCapEnabled("cap_fullsynconly"));
        assertFalse(AppData.isPartialSync());
        assertEquals("NK01", AppData.getSoftkeyPlacement());
        assertEquals(-8, AppData.getBackspaceKeyCode());
        // The assertions expect the ringtones type under key 2, with values split at '^', the '!'
        // dropped, and items lower-cased. The unknown type and the earlier photos type 11 are
        // expected to be gone, leaving one entry.
        NamedType ringtones = (NamedType) AppData.getFileTypes().get(new Integer(2));
        assertEquals(Arrays.asList("/snd:a", "/tones"), Collections.list(ringtones.getValues()));
        assertEquals(Arrays.asList("mid", "mp3"), ringtones.items);
        assertEquals(1, AppData.getFileTypes().size());
        assertEquals(64, PhonebookLoader.getPhonebook().attributeIds[7]);
        // Only eight attributes are given, so the ninth entry is expected to be Contact.ATTR_HOME
        // rather than anything from the sheet.
        assertEquals(Contact.ATTR_HOME, PhonebookLoader.getPhonebook().attributeIds[8]);

        // a cap survives a restart
        AppData.parseDeviceSheet("cap_fillinblankaddressfields\ntrue\n");
        AppData.saveProperties();
        // The in-memory cap is set to false after the save, so a true result after the reload
        // proves it came from RMS.
        AppData.parseDeviceSheet("cap_fillinblankaddressfields\nfalse\n");
        AppData.loadProperties(MIDletBridge.getCurrentMIDlet());
        assertTrue(AppData.isCapEnabled("cap_fillinblankaddressfields"));
    }

    @Test
    public void c_deleteRecordStoresRemovesTheSettingsAndHashStores() throws Exception {
        // An empty hash store is created so that the deletion has a second store to remove.
        RecordStore.openRecordStore("cb_rms_contact_hash", true).closeRecordStore();
        AppData.saveProperties();
        AppData.deleteRecordStores();
        // MIDP's listRecordStores returns null when no stores exist, so null is treated as an
        // empty list.
        List<String> stores = RecordStore.listRecordStores() == null ? Collections.<String>emptyList()
                : Arrays.asList(RecordStore.listRecordStores());
        // The list is the failure message, so a failed assertion shows the stores that remain.
        assertFalse(stores.toString(), stores.contains("cb_rms_prim"));
        assertFalse(stores.toString(), stores.contains("cb_rms_contact_hash"));
        assertTrue(UrlUtils.isSetupRequired());
    }
}
