package unnamed;

/**
 * Holds the one Jsr75Phonebook, made when the phone has the PIM API.
 */
public final class PhonebookLoader {
    private static Jsr75Phonebook phonebook = null;

    public static boolean isPhonebookAvailable() {
        try {
            Class.forName("javax.microedition.pim.PIM");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Null when the phone has no PIM API. */
    public static synchronized Jsr75Phonebook getPhonebook() {
        if (phonebook == null && isPhonebookAvailable()) {
            phonebook = new Jsr75Phonebook();
        }
        return phonebook;
    }
}
