/*
 * Drives a contact backup through the running app's menu against the local gateway, then checks
 * both the gateway's stored file and the phone's address book, and finally the error dialog for
 * each failure. Tests run in name order on one shared phone and gateway. The first test's backup
 * file and acknowledged ids are the state later tests start from. The unreachable-gateway test
 * must come last because the test before it stops the gateway. Each test starts on the main menu
 * via the base class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Back up contacts, from the menu to the gateway and back, and how it fails. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupTest extends PhoneTest {
    /**
     * The gateway's stored backup for this phone, read after a backup and rewritten to simulate
     * changes made on the gateway side.
     */
    private static final String BACKUP = "backup-15551234567.txt";

    /**
     * Key 1 on the main menu starts a backup; the result dialog's text is captured, OK dismisses
     * it and the wait for the menu ensures the next call or test starts from there.
     */
    private static String backUp() throws Exception {
        Phone.key('1');
        String text = Phone.dialogText();
        Phone.softkey("OK");
        Phone.menu();
        return text;
    }

    @Test
    public void a_theBackupSendsEveryContactAndAppliesTheGatewaysChanges() throws Exception {
        // Three contacts come from the copied address book; nothing comes back because the
        // gateway's file had no marked changes yet.
        assertEquals("Contacts backed up: 3\nChanges received: 0", backUp());
        String backup = Phone.gatewayFile(BACKUP);
        for (String field : new String[] {"(NAME given) = Anna", "(NAME family) = Lindqvist", "(ORG) = Nordvik Shipping",
                "(TEL preferred) = +46 70 555 01 23", "(TEL mobile) = +46 70 555 01 23", "(TEL home) = +46 18 555 04 56",
                "(EMAIL) = anna.lindqvist@example.com", "(ADDR home street) = Storgatan 12", "(ADDR home country) = Sweden",
                "(BIRTHDAY millis) = 449366400000", "(ADDR work extra) = Unit 4", "(NAME given) = Claire", "(NOTE) = Met at"}) {
            // Each phone field appears in the gateway file as "(label) = value"; the same number
            // appears both as the preferred and the mobile entry.
            assertTrue(field + " in " + backup, backup.contains(field));
        }
        assertTrue(AppData.getLastSyncTime() > 0);
        assertTrue(AppData.isPartialSync()); // no changes came back, so the next backup may be partial

        // An operator updates Daniel's e-mail, deletes Claire and adds Ravi
        backup = backup.replace("phone_id = 2\nmark =", "phone_id = 2\nmark = update")
                .replace("d.okafor@example.org", "daniel@example.org")
                .replace("phone_id = 3\nmark =", "phone_id = 3\nmark = delete")
                + "\n[contact]\nfield 0 = Ravi\nfield 2 = Shankar\nfield 20 = +91 98765 43210\nfield 21 = +91 98765 43210\n";
        // The edits mark the second record for update with a new e-mail and the third for delete,
        // and append a new record by numeric field keys, with fields 20 and 21 holding the same
        // number.
        Phone.writeGatewayFile(BACKUP, backup);
        // The upload happens before changes are applied, so three are still backed up; the three
        // changes are one update, one delete and one add.
        assertEquals("Contacts backed up: 3\nChanges received: 3", backUp());
        String phone = Phone.contactsFile();
        assertTrue(phone, phone.contains("EMAIL;WORK;daniel@example.org"));
        // The deleted contact's family name must be gone from the phone's file.
        assertFalse(phone, phone.contains("Moreau"));
        assertTrue(phone, phone.contains("NAME;;Shankar;Ravi;;;"));
        // The same number under fields 20 and 21 ends up as one mobile number flagged preferred.
        assertTrue(phone, phone.contains("TEL;MOBILE|PREFERRED;+91 98765 43210"));
        // the id the phone gave Ravi was acknowledged
        String ravi = Phone.gatewayFile(BACKUP).substring(Phone.gatewayFile(BACKUP).indexOf("Ravi") - 80);
        assertTrue(ravi, ravi.contains("phone_id = 4"));
        // The gateway log shows the acknowledgement that carried the new id back.
        assertTrue(Phone.gatewayFile("log.txt").contains("ack code 0, ids [4]"));
    }

    @Test
    public void b_aWrongPinIsReported() throws Exception {
        String pin = AppData.getPin();
        // Picks a PIN that differs from the stored one whatever it is; the finally block restores
        // it so later tests can authenticate.
        AppData.setPin("9999".equals(pin) ? "8888" : "9999");
        try {
            // Only the start is compared, so any text the dialog adds after the message does not
            // matter.
            assertTrue(backUp().startsWith(Properties.get("backup.error-2007")));
        } finally {
            AppData.setPin(pin);
        }
    }

    @Test
    public void c_aFullPhonebookIsReported() throws Exception {
        String config = Phone.gatewayFile("config.txt");
        // With a limit of one, the three uploaded contacts exceed it; the config is restored in
        // finally for later tests.
        Phone.writeGatewayFile("config.txt", config.replace("max_contacts=500", "max_contacts=1"));
        try {
            assertEquals(Properties.get("backup.error-2008"), backUp());
        } finally {
            Phone.writeGatewayFile("config.txt", config);
        }
    }

    @Test
    public void d_aBackupCancelledWhileTheGatewayIsSilentIsReported() throws Exception {
        int port = Phone.gateway.syncPort();
        Phone.gateway.stop();
        // A socket on the gateway's own sync port that accepts connections but never answers, so
        // the backup blocks waiting for a reply.
        final ServerSocket silent = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        // A Vector because it is filled on the acceptor thread and read on the test thread; its
        // methods are synchronized.
        final Vector accepted = new Vector();
        Thread acceptor = new Thread(() -> {
            try {
                // Returns once the phone connects; closing the server socket in finally makes
                // accept throw, which ends this thread.
                accepted.add(silent.accept());
            } catch (Exception e) {
                // closed
            }
        });
        acceptor.start();
        try {
            Phone.key('1');
            // Waits up to 100 × 50 ms = 5 s for the phone to connect, so Cancel interrupts a
            // request already waiting on the socket.
            for (int i = 0; i < 100 && accepted.isEmpty(); i++) {
                Thread.sleep(50);
            }
            Phone.softkey("Cancel");
            assertEquals(Properties.get("backup.error-2003"), Phone.dialogText());
        } finally {
            // Closing the server and any accepted socket frees the port and unblocks the phone's
            // read.
            silent.close();
            for (Object s : accepted) {
                ((Socket) s).close();
            }
        }
    }

    @Test
    public void e_anUnreachableGatewayIsReported() throws Exception {
        // Nothing listens on the sync port any more, so the connection itself fails.
        assertEquals(Properties.get("backup.error-2005"), backUp());
    }
}
