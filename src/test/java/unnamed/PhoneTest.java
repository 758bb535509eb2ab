package unnamed;

import org.junit.Before;
import org.junit.BeforeClass;

/** A test class of the running app: one phone for the class, each test starting on the menu. */
public abstract class PhoneTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.menu();
    }

    @Before
    public void home() throws Exception {
        Phone.home();
    }
}
