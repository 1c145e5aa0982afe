/*
 * Runs MicroEmulator's Headless entry on its own thread and waits, through MIDletBridge, until a
 * new AdventureMIDlet with its game appears. It then drives the game only through keyPressed and
 * keyReleased on its canvas. Every wait polls the soft key labels, compared against a text table
 * loaded for the locale the game chose. option and selected mirror the cursors of the title menu
 * and the level select, so choose and playLevel assume every menu move went through them. Each
 * wait fails the test by assertion once its time runs out.
 */
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts AdventureMIDlet in MicroEmulator's headless mode inside the test JVM and plays it by
 * key, as a player would. The soft key labels tell which screen is up.
 */
class Phone {

    /**
     * Raw key codes for keyPressed. The arrows and fire reach their bits through the canvas's game
     * action mapping; the soft keys go through keyBit's own -6 and -7.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY_STAR = 42, KEY_POUND = 35;
    /** The play area on the screen: 96 px from the top bar down. **/
    static final int PLAY_TOP = 45, PLAY_BOTTOM = 141;

    AdventureMIDlet midlet;
    AdventureGame game;
    TextTable texts;
    /** The title menu's entry; it stays while the menu is left and is reset after a game. **/
    int option;
    /** The level select starts from the level last played. **/
    int selected;
    /** The colours seen in the middle of the screen before the texts were loaded. **/
    Set<Integer> splashes = new HashSet<Integer>();

    /** Starts the MIDlet with a record store in memory or in files, and waits for the title menu. **/
    static Phone start(final String rms) throws Exception
    {
        // Remembers the current MIDlet so one left from an earlier test is not taken for the new
        // one.
        final Object before = MIDletBridge.getCurrentMIDlet();
        new Thread() {
            public void run() { Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "AdventureMIDlet"}); }
        }.start();
        Phone phone = new Phone();
        waitUntil(20000, () -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m != before && m instanceof AdventureMIDlet && ((AdventureMIDlet)m).game != null;
        });
        phone.midlet = (AdventureMIDlet)MIDletBridge.getCurrentMIDlet();
        phone.game = phone.midlet.game;
        waitUntil(20000, () -> {
            // Until the game has a locale, the colour at (88, 110) is sampled every 20 ms.
            // splashes thus collects the screens shown during start.
            if(phone.game.buffer != null) phone.splashes.add(phone.pixel(88, 110));
            return phone.game.locale != null;
        });
        // Labels are compared as text, so the test reads the same text file the game picked.
        phone.texts = new TextTable(phone.midlet, "/text__" + phone.game.locale + ".txt");
        phone.await("softkey.ok", "softkey.quit");
        return phone;
    }

    static void waitUntil(long ms, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while(!done.getAsBoolean())
        {
            // Fails by assertion rather than returning, so callers need no timeout handling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    boolean on(String left, String right)
    {
        return same(game.softkeys[0], left) && same(game.softkeys[1], right);
    }

    boolean same(String shown, String key)
    {
        // A null key matches only an empty label slot. Otherwise the label may equal the key as
        // written or the text stored under it, so literal labels work too. A key not in the table,
        // if it does not match as written, throws a NullPointerException.
        return key == null ? shown == null : key.equals(shown) || texts.getText(key).equals(shown);
    }

    /** Waits until the soft keys show these labels, given as text keys or as themselves. **/
    void await(String left, String right) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while(!on(left, right))
        {
            assertTrue("waited for " + left + "/" + right + " on " + game.softkeys[0] + "/" + game.softkeys[1],
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // the labels are set before the screen is drawn and its keys are read
        Thread.sleep(250);
    }

    void press(int key) throws InterruptedException
    {
        game.keyPressed(key);
        // The short hold and the longer gap keep each press a separate press and release.
        Thread.sleep(40);
        game.keyReleased(key);
        Thread.sleep(200);
    }

    void press(int... keys) throws InterruptedException
    {
        for(int key : keys) press(key);
    }

    /**
     * Presses # or *, which count only while a level takes input, until the level leaves play.
     */
    void request(int key) throws InterruptedException
    {
        // A press that lands while the level takes no input is lost, so it is repeated until the
        // labels change, failing after 10 tries.
        for(int i = 0; on("softkey.pause", "softkey.title"); i++)
        {
            assertTrue("the request was not taken", i < 10);
            press(key);
            Thread.sleep(300);
        }
    }

    /** Finishes the running level with # and waits until the next one is in play. **/
    void finishLevel() throws InterruptedException
    {
        request(KEY_POUND);
        // The labels clear between levels. Waiting for that first keeps the old level's labels
        // from satisfying the next wait.
        await(null, null);
        await("softkey.pause", "softkey.title");
    }

    /** From the title menu, menu entry n: 0 start, 1 setup, 2 help, 3 about, 4 exit. **/
    void choose(int n) throws InterruptedException
    {
        await("softkey.ok", "softkey.quit");
        // Steps RIGHT through the five entries, wrapping from 4 to 0: from entry 3, choosing 1
        // takes three presses (3 to 4 to 0 to 1).
        for(; option != n; option = (option + 1) % 5) press(RIGHT);
        press(FIRE);
        // Only starting a game resets the entry to 0; the other entries leave the cursor where it
        // was.
        if(n == 0) option = 0;
    }

    /** The first title code opens every level; then level n is picked from the level select. **/
    void playLevel(int n) throws InterruptedException
    {
        await("softkey.ok", "softkey.quit");
        // This code, entered at the title, opens every level, which PlayTest checks as
        // maxLevelReached 7.
        press(LEFT, LEFT, RIGHT, RIGHT, UP, UP, DOWN, DOWN);
        choose(0);
        await("softkey.ok", "softkey.back");
        // The level select has eight entries, 0 to 7, wrapping like the title menu.
        for(; selected != n; selected = (selected + 1) % 8) press(RIGHT);
        press(FIRE);
        await("softkey.pause", "softkey.title");
    }

    int pixel(int x, int y)
    {
        int [] rgb = new int[1];
        game.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** The leftmost x of the play area where the colour shows, or -1. **/
    int find(int colour)
    {
        Image buffer = game.buffer;
        int [] row = new int[buffer.getWidth()];
        int found = -1;
        // Only rows 45 to 140 are scanned, so the top bar and the soft key strip do not count.
        for(int y = PLAY_TOP; y < PLAY_BOTTOM; y++)
        {
            buffer.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for(int x = 0; x < row.length; x++)
                if((row[x] & 0xffffff) == colour && (found < 0 || x < found)) found = x;
        }
        return found;
    }

    /** Leaves whatever screen is up for the title menu, then leaves the game. **/
    void quit() throws InterruptedException
    {
        game.keyReleased(RIGHT);
        long end = System.currentTimeMillis() + 30000;
        while(!on("softkey.ok", "softkey.quit"))
        {
            // Stops quietly if the MIDlet has already ended or 30 s have passed, so cleanup after
            // a test does not fail the run.
            if(MIDletBridge.getCurrentMIDlet() != midlet || System.currentTimeMillis() > end) return;
            // Each branch presses the key that leaves the screen these labels mark, heading back
            // to the title menu.
            if(on("softkey.pause", "softkey.title") || on("softkey.ok", "softkey.back")) press(SOFT_RIGHT);
            else if(on("game.yes", "game.no")) press(game.inMenu ? SOFT_LEFT : SOFT_RIGHT);
            else if(on("softkey.look", "softkey.nolook")) press(SOFT_RIGHT);
            else if(game.softkeys[0] != null) press(SOFT_LEFT);
            else Thread.sleep(50);
            Thread.sleep(100);
        }
        // At the title the sequence is quit, yes, then the right key of the look/nolook question.
        // It ends once the emulator's current MIDlet changes.
        press(SOFT_RIGHT);
        await("game.yes", "game.no");
        press(SOFT_LEFT);
        await("softkey.look", "softkey.nolook");
        press(SOFT_RIGHT);
        waitUntil(10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
