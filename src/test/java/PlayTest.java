/*
 * Checks the title codes, the # and * requests, pausing, the back question and the music, each on
 * a freshly started game. The music checks read the emulator's Player through reflection, because
 * its listeners sit in a private field named vListeners.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class PlayTest extends PhoneTest {

    @Test
    public void theTitleCodesOpenEveryLevelTheArcingShotsAndTheSecondHero() throws Exception
    {
        phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN);
        // One run of the code opens all eight levels.
        assertEquals(7, phone.game.maxLevelReached);
        // Four rounds of up, left, down, right turn on arcShots.
        for(int i = 0; i < 4; i++) phone.press(Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        assertTrue(phone.game.arcShots);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.DOWN);
        // This eight-key run alone leaves secondHero off; the left and right after it turn it on.
        assertFalse(phone.game.secondHero);
        phone.press(Phone.LEFT, Phone.RIGHT);
        assertTrue(phone.game.secondHero);
    }

    @Test
    public void hashFinishesTheLevelAndStarShowsTheCreditsThenThePause() throws Exception
    {
        phone.choose(0);
        phone.await("softkey.pause", "softkey.title");
        // Finishing the first level with # counts as reaching level 1.
        phone.finishLevel();
        assertEquals(1, phone.game.maxLevelReached);

        phone.request(Phone.KEY_STAR);
        // The credits' left label is compared as written, which same allows. Pressing it leads to
        // the pause screen, and the left key there plays on.
        phone.await("\u8fd4\u56de", null);
        phone.press(Phone.SOFT_LEFT);
        phone.await("softkey.continue", null);
        phone.press(Phone.SOFT_LEFT);
        phone.await("softkey.pause", "softkey.title");
    }

    @Test
    public void theSystemPauseDropsTheLevelIntoItsPauseScreen() throws Exception
    {
        phone.choose(0);
        phone.await("softkey.pause", "softkey.title");
        // Calls pauseApp as the system would, which sets the game's flag bit and brings up the
        // level's pause screen. startApp then only clears the flag and leaves the pause up, so
        // continue is pressed by hand.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.await("softkey.continue", null);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Thread.sleep(300);
        phone.press(Phone.SOFT_LEFT);
        phone.await("softkey.pause", "softkey.title");
        assertFalse(phone.game.paused);
    }

    @Test
    public void thePauseKeySequenceGivesTheStrongWeaponForAThousandPoints() throws Exception
    {
        phone.choose(0);
        phone.await("softkey.pause", "softkey.title");
        phone.finishLevel();
        int score = phone.game.score;
        // The first level's bonus puts the score over 1000, enough to pay for the weapon.
        assertTrue(score > 1000);
        phone.press(Phone.SOFT_LEFT);
        phone.await("softkey.continue", null);
        // On the pause screen the title code buys powerLevel 2 for exactly 1000 points.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.game.powerLevel);
        assertEquals(score - 1000, phone.game.score);
    }

    @Test
    public void theBackKeyInALevelAsksNoResumesYesReturnsToTheTitle() throws Exception
    {
        phone.choose(0);
        phone.await("softkey.pause", "softkey.title");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("game.yes", "game.no");
        // No, the right key, goes back to the running level. The second time, yes, the left key,
        // drops to the title and clears gameRunning.
        phone.press(Phone.SOFT_RIGHT);
        phone.await("softkey.pause", "softkey.title");
        assertTrue(phone.game.gameRunning);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("game.yes", "game.no");
        phone.press(Phone.SOFT_LEFT);
        phone.await("softkey.ok", "softkey.quit");
        assertFalse(phone.game.gameRunning);
    }

    @Test
    public void eachStageStyleStartsItsOwnTrackWhenTheSoundSettingAllowsIt() throws Exception
    {
        // Expected track for levels 0 to 3; levels 0 and 2 share track 5.
        int [] tracks = {5, 6, 5, 0};
        for(int level = 0; level < 4; level++)
        {
            phone.playLevel(level);
            assertEquals(tracks[level], phone.game.currentTrack);
            Player music = phone.game.music;
            assertEquals(Player.STARTED, music.getState());
            Field listeners = music.getClass().getDeclaredField("vListeners");
            listeners.setAccessible(true);
            // The listener must be on the Player that was started, not only on one that was
            // loaded.
            assertTrue(((Vector)listeners.get(music)).contains(phone.game.musicListener));
            phone.press(Phone.SOFT_RIGHT);
            phone.await("game.yes", "game.no");
            phone.press(Phone.SOFT_LEFT);
        }
        phone.choose(1);
        phone.await("softkey.ok", "softkey.back");
        // One step right on the first setup entry and OK; after that, level 1 no longer starts a
        // track of its own.
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await("softkey.ok", "softkey.quit");
        phone.playLevel(1);
        // the title's track is the last one started
        assertEquals(7, phone.game.currentTrack);
    }
}
