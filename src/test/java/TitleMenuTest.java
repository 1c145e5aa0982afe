/*
 * Covers the start screens, the texts by locale, setup, help, about, leaving and saved progress,
 * each on a freshly started game. Screen checks read pixels of the game's buffer at fixed places.
 * Saved progress is tested by quitting and restarting on a record store kept in files under the
 * user's .microemulator folder, which is deleted first.
 */
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class TitleMenuTest extends PhoneTest {

    @Test
    public void startShowsTheSplashesThenTheTitleMenuWithTheHighScore() throws Exception
    {
        // Colours that Phone.start sampled at (88, 110) before the texts were loaded.
        assertTrue(phone.splashes.contains(0x142878));
        assertTrue(phone.splashes.contains(0x14643c));
        // the title image, and the eight digits of the high score above it
        assertNotEquals(-1, phone.find(0xffa000));
        int digits = 0;
        for(int x = 0; x < 176; x++) if(phone.pixel(x, 50) == 0xffffa0) digits++;
        // Exactly 56 pixels of this colour across the 176 px row, seven for each of the eight
        // digits.
        assertEquals(8 * 7, digits);
    }

    @Test
    public void aPhoneInEnglishGetsTheEnglishTexts() throws Exception
    {
        phone.quit();
        System.setProperty("microedition.locale", "en-US");
        // The property is set only for this start and cleared after it, so the other tests keep
        // the emulator's default.
        try { phone = Phone.start("memory"); }
        finally { System.clearProperty("microedition.locale"); }
        assertEquals("en", phone.game.locale);
        assertEquals("OK", phone.game.softkeys[0]);
    }

    @Test
    public void setupChangesAValueBackRestoresItOkKeepsIt() throws Exception
    {
        phone.choose(1);
        phone.await("softkey.ok", "softkey.back");
        phone.press(Phone.RIGHT);
        // RIGHT on the first setup entry clears bits 4 and 5 of settings; back then restores the
        // earlier 0x23.
        assertEquals(0, (phone.game.settings >> 4) & 3);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("softkey.ok", "softkey.quit");
        assertEquals(0x23, phone.game.settings);

        phone.press(Phone.FIRE);
        phone.await("softkey.ok", "softkey.back");
        // This time the edits are kept with OK, giving 0x122.
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.await("softkey.ok", "softkey.quit");
        assertEquals(0x122, phone.game.settings);
    }

    @Test
    public void helpScrollsAndReturns() throws Exception
    {
        phone.choose(2);
        phone.await("softkey.ok", null);
        int [] first = box(phone);
        phone.press(Phone.DOWN);
        // Scrolling down changes the box's pixels, and scrolling up brings back exactly the first
        // picture.
        assertFalse(Arrays.equals(first, box(phone)));
        phone.press(Phone.UP);
        assertArrayEquals(first, box(phone));
        phone.press(Phone.FIRE);
        phone.await("softkey.ok", "softkey.quit");
    }

    /** The pixels of the text box. **/
    static int [] box(Phone phone)
    {
        // A 150 × 150 region with its corner at (12, 12).
        int [] box = new int[150 * 150];
        phone.game.buffer.getRGB(box, 0, 150, 12, 12, 150, 150);
        return box;
    }

    @Test
    public void aboutShowsItsTextAndReturns() throws Exception
    {
        phone.choose(3);
        phone.await("softkey.ok", null);
        int black = 0;
        // Row 28 from x 13 to 165 must hold at least one black pixel, taken as the about text.
        for(int x = 13; x < 166; x++) if(phone.pixel(x, 28) == 0) black++;
        assertTrue(black > 0);
        phone.press(Phone.SOFT_LEFT);
        phone.await("softkey.ok", "softkey.quit");
    }

    @Test
    public void leavingAsksAndNoReturnsYesEndsTheMidlet() throws Exception
    {
        // LEFT from the first entry lands on exit. It bypasses choose, so Phone.option stays 0.
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.await("game.yes", "game.no");
        // No returns to the title, and the right soft key there asks the same question. Yes leads
        // to the look/nolook question.
        phone.press(Phone.SOFT_RIGHT);
        phone.await("softkey.ok", "softkey.quit");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("game.yes", "game.no");
        phone.press(Phone.SOFT_LEFT);
        phone.await("softkey.look", "softkey.nolook");
        phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(10000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // The game's threadDone must be set once the emulator has moved off the MIDlet.
        assertTrue(phone.game.threadDone);
    }

    @Test
    public void progressIsSavedAndLoadedAtTheNextStart() throws Exception
    {
        phone.quit();
        // Deletes the emulator's stored files so the first start finds no saved progress.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        phone = Phone.start("file");
        assertEquals(0, phone.game.maxLevelReached);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN);
        phone.choose(1);
        phone.await("softkey.ok", "softkey.back");
        // These setup edits give 0x25, which the second start must read back along with level 7.
        phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.await("softkey.ok", "softkey.quit");
        phone.quit();

        phone = Phone.start("file");
        assertEquals(7, phone.game.maxLevelReached);
        assertEquals(0x25, phone.game.settings);
    }

    static void deleteAll(File file)
    {
        File [] files = file.listFiles();
        // Children are deleted first, because File.delete removes only empty folders.
        if(files != null) for(File f : files) deleteAll(f);
        file.delete();
    }
}
