/*
 * Gives each test its own freshly started Phone on a record store in memory, and walks it back out
 * through quit afterwards.
 */
import org.junit.After;
import org.junit.Before;

/** A test that starts the game afresh, with its progress in memory, and leaves it at the end. **/
public abstract class PhoneTest {

    Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = Phone.start("memory");
    }

    @After
    public void quit() throws Exception
    {
        phone.quit();
    }
}
