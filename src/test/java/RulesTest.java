/*
 * Calls the game's level building, filtering, music loading, key handling and text wrapping
 * directly, on one game started once for the class. The inputs are hand-made and their results are
 * traced below. A test that changes shared state, such as settings, restores it, because later
 * tests use the same game.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that the levels, the keys and the texts rest on, on the running game's own objects. **/
public class RulesTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.start("memory");
    }

    @AfterClass
    public static void quit() throws Exception
    {
        phone.quit();
    }

    @Test
    public void buildLevelTilesMakesEdgesSlopesAndPits()
    {
        // 132 cells at height 64. Cells 6 and 7 are set to 112, which the asserts read as a pit,
        // and cells 11 to 19 dip to 80.
        byte [] cells = new byte[132];
        java.util.Arrays.fill(cells, (byte)64);
        cells[6] = cells[7] = 112;
        for(int i = 11; i < 20; i++) cells[i] = 80;
        byte [] header = new byte[16];
        header[4] = 5;
        byte [] tiles = new byte[132];
        byte [] ground = new byte[132 * 4];
        // ground holds four entries per cell, so cell c covers ground[4c] to ground[4c+3]. The
        // pit's cells 6 and 7 are ground 24 to 31.
        phone.game.buildLevelTiles(null, tiles, ground, cells, header);

        assertEquals(1, tiles[0]);
        assertEquals(1, tiles[2]);
        // the edge before the pit and after it; the pit has no tile and lies below the play area
        assertEquals(2, tiles[4]);
        assertEquals(-1, tiles[6]);
        assertEquals(-1, tiles[7]);
        assertEquals(0, tiles[8]);
        for(int i = 24; i < 32; i++) assertEquals(127, ground[i]);
        // down from 64 to 80 and back up: a slope over three cells each, ramping 16 px
        assertEquals(4, tiles[10]);
        assertEquals(3, tiles[19]);
        for(int k = 0; k < 12; k++)
        {
            // Integer division keeps the ramp in whole pixels: k = 6 gives 64 + 96 / 12 = 72 going
            // down, and 80 - 8 = 72 coming back up.
            assertEquals(64 + k * 16 / 12, ground[40 + k]);
            assertEquals(80 - k * 16 / 12, ground[76 + k]);
        }
        // ground[52] is cell 13, past the downslope and on the flat floor at 80.
        assertEquals(80, ground[52]);
        // the second quarter takes its tiles from its own base
        assertEquals(6, tiles[34]);
    }

    @Test
    public void theFiltersKeepTheirTypesAndTheSetupBitsDropObstacles()
    {
        // Each entry is six ints: two values, a type, then three more. The filters pick entries by
        // type.
        int [] map = {
            10, 20, 5, 0, 0, 0,
            20, 30, 100, 1, -16, 16,
            30, 40, 103, 0, -8, 8,
            40, 50, 101, 0, 0, 0,
            50, 60, 105, 0, 0, 0,
            60, 70, 111, 2, 0, 0,
            70, 80, 112, 0, 0, 0,
            80, 90, 113, 0, 0, 0,
            90, 10, 115, 0, 0, 0,
            100, 20, 117, 0, 0, 0,
            110, 30, 169, 4, 5, 6,
            120, 40, 170, 0, 0, 0,
        };
        AdventureGame game = phone.game;
        assertArrayEquals(new int[] {10, 20, 5}, game.filterScenery(map));
        // Each kept platform becomes eight ints. For 100 the fifth and sixth are 20 - 16 = 4 and
        // 20 + 16 = 36. For 103 they are 40 - 8 = 32 and 40 + 8 = 48, and the fourth becomes 2.
        // 101 keeps zeros.
        assertArrayEquals(new int[] {20, 30, 100, 1, 4, 36, 0, 1, 30, 40, 103, 2, 32, 48, 0, 1, 40, 50, 101, 0, 0, 0, 0, 0},
                game.filterMovingPlatforms(map));
        assertArrayEquals(new int[] {50, 60, 105}, game.filterFruits(map));
        // Hazards keep all six values and gain two zeros, for types 111 and 169 alike; 170 is not
        // kept.
        assertArrayEquals(new int[] {60, 70, 111, 2, 0, 0, 0, 0, 110, 30, 169, 4, 5, 6, 0, 0}, game.filterHazards(map));
        // A spring keeps its first two values and puts 0 where the type was.
        assertArrayEquals(new int[] {90, 10, 0}, game.filterSprings(map));
        int settings = game.settings;
        try
        {
            // With 0x23 both obstacles stay, each as its first three values and a 0. Adding 256
            // drops the 117 entry, and adding 512 drops the 113 entry.
            game.settings = 0x23;
            assertArrayEquals(new int[] {80, 90, 113, 0, 100, 20, 117, 0}, game.filterObstacles(map));
            game.settings = 0x23 | 256;
            assertArrayEquals(new int[] {80, 90, 113, 0}, game.filterObstacles(map));
            game.settings = 0x23 | 512;
            assertArrayEquals(new int[] {100, 20, 117, 0}, game.filterObstacles(map));
        }
        finally
        {
            game.settings = settings;
        }
    }

    @Test
    public void everyTrackIsAMidiFileThatLoadMusicTurnsIntoAPlayerWithTheListener() throws Exception
    {
        for(int n = 0; n < 8; n++)
        {
            // Each resource 0.mid to 7.mid must parse as MIDI with more than two events in its
            // first track.
            Sequence sequence = MidiSystem.getSequence(getClass().getResourceAsStream("/" + n + ".mid"));
            assertTrue(sequence.getTracks()[0].size() > 2);
            Player player = phone.game.loadMusic(n);
            // loadMusic leaves the Player prefetched, not started. It is closed here so no players
            // stay open.
            assertEquals(Player.PREFETCHED, player.getState());
            Field listeners = player.getClass().getDeclaredField("vListeners");
            listeners.setAccessible(true);
            assertTrue(((Vector)listeners.get(player)).contains(phone.game.musicListener));
            player.close();
        }
        // There is no track 8, and loadMusic answers null.
        assertNull(phone.game.loadMusic(8));
    }

    @Test
    public void aPressCountsOnceUntilPolledAndHashAndStarOnlyInPlay()
    {
        // A separate canvas, never shown, so its key state starts clear.
        AdventureGame canvas = new AdventureGame();
        canvas.keyPressed(Phone.LEFT);
        canvas.keyReleased(Phone.LEFT);
        canvas.keyPressed(Canvas.KEY_NUM2);
        // LEFT is released but its press is still remembered as bit 16, and 2 is held as bit 2.
        // The second poll keeps only the held 2.
        assertEquals(1 << 16 | 1 << 2, canvas.getPressedKeys());
        assertEquals(1 << 2, canvas.getPressedKeys());
        canvas.keyPressed(Phone.SOFT_RIGHT);
        // resetKeys drops both held and remembered keys, so the held soft key gives nothing.
        canvas.resetKeys();
        assertEquals(0, canvas.getPressedKeys());

        canvas.keyPressed(Phone.KEY_POUND);
        canvas.keyPressed(Phone.KEY_STAR);
        // With gameInput off, # and * set no flags.
        assertFalse(canvas.finishRequested || canvas.creditsRequested);
        canvas.gameInput = true;
        canvas.keyPressed(Phone.KEY_POUND);
        canvas.keyPressed(Phone.KEY_STAR);
        assertTrue(canvas.finishRequested && canvas.creditsRequested);
    }

    @Test
    public void wrapTextBreaksAtLineBreaksAtSpacesOrBeforeTheCharacterThatOverflows() throws Exception
    {
        for(String locale : new String[] {"en", "cn"})
        {
            TextTable texts = new TextTable(phone.midlet, "/text__" + locale + ".txt");
            String help = texts.getText("help");
            // Width 100 with the game's own font; the last entry is the empty end marker.
            String [] lines = texts.wrapText("help", 0, phone.game.font, 100);
            assertEquals("", lines[lines.length - 1]);
            StringBuffer joined = new StringBuffer();
            for(int i = 0; i < lines.length - 1; i++)
            {
                assertTrue(lines[i], phone.game.font.stringWidth(lines[i]) <= 100);
                joined.append(lines[i]);
                // Rebuilds the text by putting back the break character wrapText dropped after
                // each line. A line that ends without one must be from the cn texts, be empty, or
                // be the last line.
                char next = joined.length() < help.length() ? help.charAt(joined.length()) : 'x';
                if(next == '\n' || next == ' ') joined.append(next);
                else assertTrue(locale.equals("cn") || lines[i].length() == 0 || i == lines.length - 2);
            }
            assertEquals(help, joined.toString());
        }
    }
}
