/*
 * Checks that startup from the JAD ends on the main menu, then drives that menu with keys. The
 * first test checks the splash bar, the menu items and the account the gateway recorded. The
 * second test moves the highlight, opens items with FIRE and with a number key, and expects OK to
 * return to the same menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Start from the JAD to the main menu, and the menu's keys. */
public class StartTest extends PhoneTest {
    @Test
    public void firstStartRunsTheSplashAndAccountSetupThenShowsTheMenu() throws Exception {
        ProfileScreen menu = Phone.menu();
        // The splash bar at 100 shows that the splash ran to the end before the menu appeared.
        ProgressBar splashBar = (ProgressBar) Phone.field(menu.listener, "splashBar");
        assertEquals(100, splashBar.getPercent());
        PagedList list = (PagedList) Phone.field(menu, "container");
        assertEquals(6, ((Vector) Phone.field(list, "items")).size());
        assertEquals("Back up contacts", list.getItem(0).text);
        assertEquals("Language", list.getItem(3).text);

        // WAP authentication, account setup and check-in ran against the gateway
        assertEquals("0000115551234567", AppData.getSubId());
        String accounts = Phone.gatewayFile("accounts.txt");
        // In accounts.txt the account name comes first, followed by pin=. The trailing space
        // ensures the whole PIN matches, not just a prefix of a longer one.
        assertTrue(accounts, accounts.contains("15551234567 pin=" + AppData.getPin() + " "));
        assertTrue(accounts, accounts.contains("version=1.0.0"));
        assertTrue(AppData.isCapEnabled("cap_useheartbeat"));
        assertTrue(!UrlUtils.isSetupRequired());
    }

    @Test
    public void upDownMoveTheHighlightAndFireOrANumberOpensTheItem() throws Exception {
        ProfileScreen menu = Phone.menu();
        PagedList list = (PagedList) Phone.field(menu, "container");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses are expected to bring the highlight to index 2.
        assertEquals(2, list.selected);
        Phone.press(Phone.UP);
        assertEquals(1, list.selected);
        assertTrue(list.borderVisible);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // From index 1, three DOWN presses reach index 4, which FIRE opens as a FormScreen.
        Phone.press(Phone.FIRE);
        FormScreen about = Phone.waitFor(FormScreen.class);
        Phone.softkey("OK");
        // Closing the form must bring back the same menu listener, not a new menu.
        assertSame(menu.listener, Phone.menu().listener);

        Phone.key('5');
        // Passing the previous form lets the test wait for a FormScreen other than that one, so
        // pressing 5 has to open a new form.
        assertTrue(Phone.waitFor(FormScreen.class, about) != about);
        Phone.softkey("OK");
        Phone.menu();
    }
}
