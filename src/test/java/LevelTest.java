/*
 * Plays whole levels through Phone, each test on a freshly started game, and checks the outcome by
 * the game's fields and by colours read from the screen buffer. Which level has started is told by
 * the pixel at (60, 50) once play begins. Walking holds a key with keyPressed and keyReleased on
 * the canvas; menus use short presses.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelTest extends PhoneTest {

    /**
     * Colour searched for in the play area to know the boss is on screen.
     */
    static final int BOSS = 0x96003c;

    @Test
    public void walkingTheFirstLevelToItsEndGivesTheBonusAndOpensTheNext() throws Exception
    {
        phone.choose(0);
        phone.await("softkey.pause", "softkey.title");
        // the hero, the ground, fruit and the egg are drawn
        for(int colour : new int[] {0x00ff00, 0x8b5a2b, 0xe62828, 0xfaf0c8}) assertNotEquals(-1, phone.find(colour));
        phone.game.keyPressed(Phone.RIGHT);
        // Holding RIGHT walks the hero through the level, and maxLevelReached reaching 1 shows the
        // first level was finished.
        Phone.waitUntil(60000, () -> phone.game.maxLevelReached == 1);
        phone.game.keyReleased(Phone.RIGHT);
        // every fruit taken: 12 times 100, and a bonus of 5000 and more
        assertTrue("score " + phone.game.score, phone.game.score > 6200);
        phone.await("softkey.pause", "softkey.title");
        assertEquals(0xffc896, phone.pixel(60, 50));
    }

    @Test
    public void losingEveryLifeEndsTheGameAndKeepsTheHighScore() throws Exception
    {
        phone.choose(1);
        phone.await("softkey.ok", "softkey.back");
        // These setup keys, then OK, leave settings at 0x20.
        phone.press(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.await("softkey.ok", "softkey.quit");
        assertEquals(0x20, phone.game.settings);
        // With RIGHT held in the second level, play goes on until the title menu's labels return.
        phone.playLevel(1);
        phone.game.keyPressed(Phone.RIGHT);
        phone.await("softkey.ok", "softkey.quit");
        phone.game.keyReleased(Phone.RIGHT);
        assertTrue(phone.game.highScore >= 100);
    }

    @Test
    public void levelSelectStartsTheChosenLevelAndBackReturns() throws Exception
    {
        phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN);
        phone.choose(0);
        phone.await("softkey.ok", "softkey.back");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("softkey.ok", "softkey.quit");
        phone.press(Phone.FIRE);
        phone.await("softkey.ok", "softkey.back");
        // Steps through the level select and starts the level reached, which the pixel colour then
        // identifies.
        phone.press(Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.await("softkey.pause", "softkey.title");
        assertEquals(0x96dcb4, phone.pixel(60, 50));
    }

    @Test
    public void theEndingAsksToGoOnAndYesStartsARandomLevel() throws Exception
    {
        phone.playLevel(7);
        // Finishing the last level with # leads to a screen with only an OK label, then to the
        // yes/no question.
        phone.request(Phone.KEY_POUND);
        phone.await("softkey.ok", null);
        phone.press(Phone.FIRE);
        phone.await("game.yes", "game.no");
        phone.press(Phone.FIRE);
        phone.await("softkey.pause", "softkey.title");
        assertTrue(phone.game.gameRunning);
    }

    @Test
    public void theFirstBossCanBeHitAndBeaten() throws Exception
    {
        phone.playLevel(3);
        phone.game.keyPressed(Phone.RIGHT);
        Phone.waitUntil(60000, () -> phone.find(BOSS) >= 0);
        phone.game.keyReleased(Phone.RIGHT);
        // shots fired from a jump in front of the boss reach its hit band
        for(int i = 0; phone.game.score < 8000; i++)
        {
            // Gives up after 200 jumps; a score past 8000 is taken as the boss beaten.
            assertTrue("the boss stands", i < 200);
            phone.press(Phone.UP);
        }
        // The labels clear between levels. Waiting for that first keeps the old level's labels
        // from satisfying the next wait.
        phone.await(null, null);
        phone.await("softkey.pause", "softkey.title");
        assertEquals(0xb4a0ff, phone.pixel(60, 50));
    }
}
