/*
 * Drives the app through PhoneTest's Phone helper, which presses keys and soft keys, waits for
 * screens, and reads dialog text and the gateway's accounts.txt. These tests check the PIN retry,
 * an unknown account, saving auto backup, switching language and a refused WAP authentication. The
 * last three tests call MultiTapTextField, TimeField and SelectionGroup directly, without any
 * screen. The unknown-account and language tests put back the accounts file and English
 * afterwards, so later tests start from the usual state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;

/** Account check-in and PIN entry, auto backup, language; and their widgets. */
public class AccountTest extends PhoneTest {
    private static String gatewayPin() throws Exception {
        String accounts = Phone.gatewayFile("accounts.txt");
        // 16 is the length of the search string "15551234567 pin=", so the four PIN characters
        // begin right after it.
        int at = accounts.indexOf("15551234567 pin=") + 16;
        return accounts.substring(at, at + 4);
    }

    /** Types digits on the multi-tap keypad, pressing each key until its digit comes up. */
    private static void typeDigits(String digits) throws InterruptedException {
        // Each string lists one key's characters in press order, indexed by digit, so digit 7
        // takes five presses, passing p, q, r and s.
        String[] keyLetters = {" 0", ".@/1:,!;?-", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        char last = 0;
        for (char d : digits.toCharArray()) {
            // Waits before pressing the same key again, so the second press starts a new character
            // instead of cycling the last one.
            if (d == last) {
                Thread.sleep(1100);
            }
            for (int i = 0; i <= keyLetters[d - '0'].indexOf(d); i++) {
                Phone.key(d);
            }
            last = d;
        }
    }

    @Test
    public void aWrongPinOpensPinEntryAndTheCheckInIsTriedAgain() throws Exception {
        ProfileScreen menu = Phone.menu();
        String pin = gatewayPin();
        // Stores a PIN that always differs from the gateway's, so the first check-in fails with a
        // wrong PIN.
        AppData.setPin("1111".equals(pin) ? "2222" : "1111");
        // Key 3 starts the account check-in; the wrong PIN then brings up the PIN screen with its
        // OK soft key.
        Phone.key('3');
        Phone.waitForSoftkey("OK");
        typeDigits(pin);
        Phone.softkey("OK");
        assertEquals(Properties.get("account.done"), Phone.dialogText());
        assertEquals(pin, AppData.getPin());
        Phone.softkey("OK");
        Phone.waitFor(ProfileScreen.class, menu);
    }

    @Test
    public void aCheckInOfAnUnknownAccountShowsTheGatewaysError() throws Exception {
        Phone.menu();
        String accounts = Phone.gatewayFile("accounts.txt");
        // Emptying the file makes the gateway not know the account; the finally restores it even
        // when the assertion fails.
        Phone.writeGatewayFile("accounts.txt", "");
        try {
            Phone.key('2');
            Phone.waitFor(FormScreen.class);
            Phone.softkey("Save");
            // The gateway's code -8 reaches the dialog through the account.error key built in
            // GatewayTask.run.
            assertTrue(Phone.dialogText().startsWith(Properties.get("account.error-8")));
        } finally {
            Phone.writeGatewayFile("accounts.txt", accounts);
        }
        Phone.softkey("OK");
        Phone.menu();
    }

    @Test
    public void autoBackupSavesTheScheduleAndReportsItToTheGateway() throws Exception {
        Phone.menu();
        Phone.key('2');
        Phone.waitFor(FormScreen.class);
        // Down and Fire pick Daily, two more Downs reach the time field, and 0830 types 8:30.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.keys("0830");
        Phone.softkey("Save");
        assertEquals(Properties.get("auto.done"), Phone.dialogText());
        assertTrue(AppData.isAutoSyncEnabled());
        assertEquals(1, AppData.getAutoSyncSchedule());
        // 8:30 as milliseconds since midnight: (8*60+30)*60000 = 30600000.
        assertEquals((8 * 60 + 30) * 60000L, AppData.getAutoSyncTime());
        assertTrue(AppData.getAutoSyncScheduleTime() > System.currentTimeMillis());
        String accounts = Phone.gatewayFile("accounts.txt");
        // The gateway's file records the check-in, including the next run time the app computed.
        assertTrue(accounts, accounts.contains("token=1000830 next=" + AppData.getAutoSyncScheduleTime()));
        Phone.softkey("OK");
        Phone.menu();
    }

    @Test
    public void theChosenLanguageIsStoredAndTheMenuRebuiltInIt() throws Exception {
        Phone.menu();
        Phone.key('4');
        ProfileScreen languages = Phone.waitFor(ProfileScreen.class, Phone.content());
        Vector items = (Vector) Phone.field(Phone.field(languages, "container"), "items");
        // Spanish is the second language offered, so one Down and Fire select it.
        assertEquals("Español", ((CaptionItem) items.elementAt(1)).text);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.softkey("OK");
        ProfileScreen menu = Phone.menu();
        assertEquals("es", AppData.getLanguage());
        assertEquals("Copiar contactos", ((PagedList) Phone.field(menu, "container")).getItem(0).text);
        // Restores English so that later tests see the default strings.
        Properties.load("/message_en.properties");
        AppData.setLanguage("en");
    }

    @Test
    public void aRefusedWapAuthenticationReportsAnErrorAndKeepsTheCredentials() throws Exception {
        // 1 is a value no result takes here (0 or negative), so the loop waits up to 100 * 50 ms =
        // 5 s for the callback.
        final short[] result = {1};
        AuthManager.authenticate(AppData.getWapUrl(), null, "someone", null, null, new ResultHandler() {
            public void onResult(short code) {
                result[0] = code;
            }
        });
        for (int i = 0; i < 100 && result[0] == 1; i++) {
            Thread.sleep(50);
        }
        assertTrue(result[0] < 0);
        // A refused authentication leaves AuthManager's earlier subscriber id in place.
        assertEquals("0000115551234567", AuthManager.getSubId());
    }

    @Test
    public void multiTapCyclesAKeysLettersAndClearDeletes() throws Exception {
        MultiTapTextField field = new MultiTapTextField(3);
        final String[] text = {""};
        field.addListener(new TextListener() {
            public void textChanged(String t) {
                text[0] = t;
            }
        });
        // Two quick presses of key 2 cycle one character from a to b.
        field.dispatchTick(2);
        field.dispatchTick(2);
        assertEquals("b", text[0]);
        field.dispatchTick('*'); // shift, which also raises the letter just typed
        assertEquals("B", text[0]);
        field.dispatchTick(3);
        assertEquals("BD", text[0]);
        field.dispatchTick(127);
        assertEquals("B", text[0]);
        field.dispatchTick(4);
        field.dispatchTick(5);
        field.dispatchTick(6); // the field is full
        assertEquals("BGJ", text[0]);
        field.dispatchTick(5); // but its last letter still cycles and changes case
        field.dispatchTick('*');
        assertEquals("BGk", text[0]);
    }

    @Test
    public void timeFieldTakesValidDigitsAndTogglesAmPm() throws Exception {
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        TimeField field = new TimeField(midnight.getTime(), TimeZone.getTimeZone("GMT"));
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        field.dispatchTick(2); // hour tens takes only 0 or 1
        field.dispatchTick(1);
        field.dispatchTick(5); // 15 is no 12-hour clock hour
        field.dispatchTick(1);
        field.dispatchTick(6); // minute tens stops at 5
        field.dispatchTick(4);
        field.dispatchTick(5);
        time.setTime(field.getTime());
        // Hour digits 1 and 1 and minute digits 4 and 5 give 11:45 once the rejected digits are
        // skipped.
        assertEquals(11, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, time.get(Calendar.MINUTE));
        field.dispatchTick(0); // the AM/PM cell
        time.setTime(field.getTime());
        // Switching to PM moves hour 11 to 23.
        assertEquals(23, time.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void aRadioGroupKeepsOneSelectionAndAMultipleGroupMany() throws Exception {
        SelectionGroup radio = new SelectionGroup(0);
        SelectionGroup multiple = new SelectionGroup(1);
        for (String name : new String[] {"A", "B", "C"}) {
            radio.addItem(new ChoiceItem(name));
            multiple.addItem(new ChoiceItem(name));
        }
        // In radio mode only the latest selection stays, and setSelections with two true entries
        // keeps just the first one, index 1.
        radio.selectItem("A");
        radio.selectItem("C");
        assertEquals(2, radio.indexOfSelected());
        assertEquals(1, radio.getSelectedItems().size());
        radio.setSelections(new boolean[] {false, true, true});
        assertEquals(1, radio.indexOfSelected());
        assertEquals(1, radio.getSelectedItems().size());

        multiple.selectItem("A");
        multiple.selectItem("C");
        assertEquals(2, multiple.getSelectedItems().size());
        // In multiple mode, selecting A again deselects it, which leaves C first among the
        // selected items.
        multiple.selectItem("A");
        assertFalse(((ChoiceItem) multiple.getSelectedItems().elementAt(0)).text.equals("A"));
        assertNotEquals(-1, multiple.indexOfSelected());
    }
}
