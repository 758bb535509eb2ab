package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.calnorix.cellbackup.j2me.CBMIDlet;

import gateway.Gateway;

/**
 * Test helper: the MIDlet started from its JAD in MicroEmulator (headless, RMS in memory) beside
 * the gateway stand-in on this machine's loopback, with the example address book. One phone per
 * test JVM; keys and soft keys are pressed on its canvas as a user would.
 */
final class Phone {
    static Path dir;
    static Path gatewayData;
    static Path contacts;
    static Gateway gateway;

    /** jadLines replace the JAD lines with the same key. */
    static void start(String... jadLines) throws Exception {
        dir = Files.createTempDirectory("cellbackup");
        gatewayData = dir.resolve("gateway");
        Files.createDirectories(gatewayData);
        for (File f : new File("../stubs/data").listFiles()) {
            Files.copy(f.toPath(), gatewayData.resolve(f.getName()));
        }
        contacts = dir.resolve("contacts.txt");
        Files.copy(Paths.get("../stubs/contacts.txt"), contacts);
        System.setProperty("pim.contacts", contacts.toString());
        gateway = Gateway.start(gatewayData.toFile(), 0, 0);

        String jad = new String(Files.readAllBytes(Paths.get("target/CellBackup.jad")), StandardCharsets.UTF_8)
                .replace("17900", "" + gateway.syncPort()).replace("17901", "" + gateway.httpPort());
        for (String line : jadLines) {
            jad = jad.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*$", line);
        }
        Path jadFile = dir.resolve("CellBackup.jad");
        Files.write(jadFile, jad.getBytes(StandardCharsets.UTF_8));
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jadFile.toString(), "com.calnorix.cellbackup.j2me.CBMIDlet"}));
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 300 && !(MIDletBridge.getCurrentMIDlet() instanceof CBMIDlet); i++) {
            Thread.sleep(100);
        }
    }

    /** Reads the app's display without creating one: Display.getDisplay would race the app's own first call. */
    static BaseCanvas canvas() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        Object current = display == null ? null : display.getCurrent();
        return current instanceof BaseCanvas ? (BaseCanvas) current : null;
    }

    static Container content() {
        BaseCanvas canvas = canvas();
        return canvas == null ? null : (Container) field(canvas, "content");
    }

    /** Waits until a screen of that type other than 'not' is shown. */
    static <T> T waitFor(Class<T> type, Object not) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Container c = content();
            if (type.isInstance(c) && c != not) {
                return type.cast(c);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown; showing " + content());
    }

    static <T> T waitFor(Class<T> type) throws InterruptedException {
        return waitFor(type, null);
    }

    /** The main menu, after the screen shown now. */
    static ProfileScreen menu() throws InterruptedException {
        ProfileScreen menu = waitFor(ProfileScreen.class);
        return field(menu, "titleBar") != null && "CellBackup".equals(field(field(menu, "titleBar"), "text"))
                ? menu : waitFor(ProfileScreen.class, menu);
    }

    /** Back to the main menu from a test that stopped on another screen. */
    static void home() throws InterruptedException {
        Container shown = content();
        if (!(shown instanceof ProfileScreen) || !"CellBackup".equals(field(field(shown, "titleBar"), "text"))) {
            ((SoftkeyScreen) shown).listener.onCommand(11); // the command of OK, Back and Cancel on forms
            menu();
        }
    }

    /** A key of the keypad: '0'-'9', '*' or '#'. */
    static void key(char key) {
        canvas().keyReleased(key);
    }

    static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            key(c);
        }
    }

    /** Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    static void press(int gameAction) {
        BaseCanvas canvas = canvas();
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    /** Waits for a screen with a soft key of that label. */
    static MenuCommand waitForSoftkey(String label) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            for (Enumeration e = ((Vector) field(canvas(), "menuCommands")).elements(); e.hasMoreElements();) {
                MenuCommand command = (MenuCommand) e.nextElement();
                if (label.equals(command.label)) {
                    return command;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No soft key " + label + " on " + content());
    }

    static void softkey(String label) throws InterruptedException {
        canvas().commandAction(waitForSoftkey(label), canvas());
    }

    /** The text of the dialog shown next. */
    static String dialogText() throws InterruptedException {
        return (String) field(field(waitFor(TextDialog.class), "textArea"), "text");
    }

    static String gatewayFile(String name) throws Exception {
        return new String(Files.readAllBytes(gatewayData.resolve(name)), StandardCharsets.UTF_8);
    }

    static void writeGatewayFile(String name, String text) throws Exception {
        Files.write(gatewayData.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    static String contactsFile() throws Exception {
        return new String(Files.readAllBytes(contacts), StandardCharsets.UTF_8);
    }

    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name + " in " + owner.getClass());
    }

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int FIRE = Canvas.FIRE;
}
