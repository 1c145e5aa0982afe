/*
 * Runs a side-scrolling platform game on a MIDP canvas. startGame shows two splash images, picks a
 * locale, loads the text table and two image sets behind a loading bar, starts a tick thread,
 * restores saved progress and hands control to runMainMenu. runMainMenu cycles through the title
 * menu, setup, help and level select, loads a level map (fixed, or stitched at random from four
 * map quarters) and calls playLevel, which runs one frame per tick until the level is won, every
 * life is lost or the player quits. Every screen follows the same pattern: draw into
 * screenGraphics through the scaling wrappers, call flushScreen, then poll pollKeys in a short
 * wait loop until a key changes state. Fields such as settings, score, lives, powerLevel, powerUp,
 * secondHero and arcShots carry state between menus and levels, and saveProgress and loadProgress
 * keep part of it in the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends BaseCanvas and relies on its inherited key state, softkey labels, font, softkeyHeight,
 * colour helper rgb and offscreen buffer; every screen here draws into screenGraphics and then
 * calls flushScreen to show the result.
 */
class AdventureGame extends BaseCanvas {

    /**
     * Vertical offset used by showSetup: the header strip is filled from -hudHeight after
     * translating to +hudHeight, so it begins at the top edge. The same value sets the height of
     * the setup footer bar.
     */
    final int    hudHeight       = 20; 
    /**
     * Initial value of topOffset, the height of the black top bar that holds the in-game status
     * line; the 96-px play area is drawn below it.
     */
    final int    topBarHeight    = 45; 
    /**
     * Used by showSetup to place the help text for the selected row this far above the bottom
     * edge.
     */
    final int    bottomBarHeight = 64; 
    /**
     * Rows the setup screen's blue panel reaches above its translated origin, so it overlaps the
     * lower edge of the header band.
     */
    final int    margin          = 10; 
    final int    baseOffset      = 0; 
    final int    spacing         = 50; 
    /**
     * Scale between logical and device pixels: every drawing wrapper multiplies by it and every
     * size query divides by it. At 1, getWidth()/stepSize is the plain width, and the whole layout
     * rescales consistently only as long as new drawing code also goes through the wrappers.
     */
    final int    stepSize        = 1;  
    
    /**
     * Offscreen Graphics taken from getBufferGraphics in startGame before anything is drawn; all
     * menus, the level loop and the loading bar paint into it, and flushScreen pushes it to the
     * display.
     */
    private Graphics screenGraphics;
    

    /**
     * Localized strings loaded in startGame from a file chosen by locale; getText returns one
     * entry by key and wrapText splits an entry into lines no wider than a given pixel width.
     */
    private TextTable texts;
    
    /**
     * At most one Player is held at a time: playSound stops and closes the previous one before
     * loading a new track, and stopMusic clears the reference so the next play builds a fresh
     * player.
     */
    public Player  music;
    
    /**
     * One full sine period in 32 steps, peaking at 32767 at index 8 and back to 0 at 16. Callers
     * scale it by division: /1365 gives about ±24 px, /4096 about ±8 px, and multiplying by a size
     * before dividing by 65536 yields at most half that size.
     */
    public int [] sineTable =                  
        {
            0,6392,12539,18204,23170,27245,30273,32138,32767,32138,
            30273,27245,23170,18204,12539,6392,0,-6392,-12539,-18204,-23170,
            -27245,-30273,-32138,-32767,-32138,-30273,-27245,-23170,-18204,
            -12539,-6392
        };
    
    /**
     * Set by the in-level pause key and by the credits request; the frame loop then stays in its
     * pause screen, and flushScreen only re-enables gameInput while this is false.
     */
    public boolean paused          = false;   
    /**
     * Set by the in-level back key; the frame loop then shows the return-to-title question until
     * yes or no is chosen.
     */
    public boolean inMenu          = false;   
    /**
     * Set only when the player declines to continue after beating the last fixed level; it ends
     * runMainMenu's level loop and is cleared again after the high score is recorded.
     */
    public boolean gameOver        = false;   
    /**
     * Stored and restored with the saved progress but not otherwise read here; sound decisions
     * come from bits 4-5 of settings.
     */
    public boolean soundOn         = false;   
    /**
     * Enabled by the second title-screen key code or by beating the world 1 boss, and cleared
     * whenever the title screen starts a new game, so it lasts for one game.
     */
    public boolean arcShots        = false;   
    /**
     * Selects the alternate hero sprites (imageIndex offset 40 instead of 20) and the alternate
     * lives icon; enabled by the third title-screen code or by beating the world 1 boss, and
     * cleared at each new game.
     */
    public boolean secondHero      = false;   
    /**
     * Dash state: the hero runs right on its own, the next hit only costs one health pip and a
     * knockback, and touched enemies or obstacles are destroyed. Granted by item 214 or the pause
     * code, and cleared by a hit, a lost life or entering a boss stage.
     */
    public boolean powerUp;                   
    
    public int     lastMusic      = -1;       
    /**
     * Best score seen; raised on game over, on quitting a level and after the ending, shown on the
     * title screen and written by saveProgress.
     */
    public int     highScore      = 0;        
    /**
     * Highest level the level-select screen offers, from 0 up to maxLevel; raised after the first
     * win of a level or by the first title cheat, and saved with the rest of the progress.
     */
    public int     maxLevelReached= 0;        
    /**
     * Last level read from its own map file; levels above it are assembled at random from map
     * quarters, and winning this level plays the ending sequence.
     */
    public int     maxLevel = 7;              
    /**
     * Bits of settings: the low nibble (0-9) is the life count copied into lives, bits 4-5
     * are the sound mode, bit 8 (256) drops type-117 obstacles, bit 9 (512) drops types 113/114,
     * and bit 10 (1024) stops type 136 from throwing stones back. 0x23 starts with 3 lives and
     * sound mode 2.
     */
    public int     settings   = 0x23;         
    /**
     * Extra tries left; set from settings at each new game and shown as a single digit image, so
     * the value has to stay within 0-9.
     */
    public int     lives;              
    public int     score;                     
    /**
     * Shot strength: 0 means the hero cannot throw, while 1 and 2 are copied into each new shot's
     * state and decide whether it bounces off armoured foes (1) or breaks them (2). Reset to 0
     * after every lost life and at each new game.
     */
    public int     powerLevel;                
    /**
     * Highest sound mode: the setup screen cycles the 2-bit mode in settings through
     * 0..maxDifficulty, three values in all.
     */
    public int     maxDifficulty=2;           
    
    /**
     * Owning MIDlet, kept so showAlert can ask the platform to open a link.
     */
    MIDlet midlet;
    
    /**
     * Bit masks tested against getPressedKeys; pollKeys returns one counter per mask in the same
     * order. The code uses index 0 for up and jump, 1 for down, 2 and 3 for left and right, 4 and
     * 6 to confirm (6 also toggles auto fire in play) and 5 to go back.
     */
    int [] menuFlags = {131076, 524544, 65552, 262208, 2097152, 4194304, 1048608};
    /**
     * Per-mask hold counters, sized in the constructor to match menuFlags and handed out by
     * pollKeys.
     */
    int [] menuCounters;
    /**
     * Exit flag for the inner key-wait loops: each screen clears it before flushing, and the loop
     * leaves by break or when the cheat check sets it. playLevel also reads it to decide when to
     * restore the in-game softkey labels.
     */
    boolean menuDone;                       
    /**
     * Frame clock: the timer thread increments it and every animated loop waits for it to change,
     * so animation speed follows the timer rather than drawing speed.
     */
    int tick;                               
    /**
     * Height of the in-game status bar; the play area is translated down by it.
     */
    int topOffset = topBarHeight;           
    /**
     * When set, pause doubles waits under 4 s and flushScreen sleeps 10 ms after each repaint.
     */
    boolean slowDevice = false;             
    /**
     * Lookup tables from a logical image id to a position in the loaded image arrays, filled from
     * the .index resources; -1 marks an id with no image. textIndex pairs with images and
     * imageIndex with heroImages.
     */
    int [] textIndex,imageIndex;            
    /**
     * True only while playLevel is running a level; flushScreen and setFlagBit check it, and
     * runMainMenu clears it after each level.
     */
    static boolean gameRunning = false;

    Image titleImage = null;
    Image logoImage  = null;
    
    /**
     * Loop condition of the timer thread; stopTimer clears it and then waits for threadDone.
     */
    boolean running = true;                 
    boolean threadDone = false;             
    /**
     * Number of the last track started; restartMusic plays it again, and the listener compares it
     * before and after its wait to tell whether another track took over.
     */
    int currentTrack = 0;                   
    boolean trackPlaying = false;
    
    /**
     * Restarts a player that lost its audio device: after a one-second wait it calls start again,
     * but only if currentTrack still names the same track, so a track change during the wait is
     * not undone. Any error, such as on a closed player, is ignored.
     */
    PlayerListener musicListener = new PlayerListener() {
            public void playerUpdate(Player player, String event, Object eventData) {
                if (event == PlayerListener.DEVICE_UNAVAILABLE) {
                    try { 
                        int current = currentTrack;
                        Thread.sleep(1000);
                        if(current == currentTrack) {
                            player.start();
                        }
                    }
                    catch(Exception e) {}
                }
            }
        };
                
    
    /**
     * "en" or "cn" once startGame has read the device locale; it picks the text file, the title
     * image, the English image overrides and the wider arrow spacing on the title screen.
     */
    String locale;
    /**
     * Counts calls to drawLoadingProgress; only every fifth call redraws, and the bar length is
     * loadCounter/5 steps.
     */
    int loadCounter = 0;
    
    AdventureGame()
    {
        // Both arrays share one index, so adding a key only needs a new menuFlags entry.
        menuCounters = new int[menuFlags.length];
    }

    /** Key repeat tracking; each counter stops at 5 while its key is held. **/
    public int [] pollKeys()
    {
        // Key state is read once per poll, so all seven counters reflect the same moment.
        int flags = getPressedKeys();
        for(int i = 0; i < menuFlags.length; ++i)
        {
            if((flags & menuFlags[ i ]) != 0)
            {
                // A counter equals 1 only on the first poll after a press; callers test ==1 for
                // one-shot actions and >0 for held keys such as walking. Capping at 5 keeps the
                // value small during long holds.
                if( ++menuCounters[ i ] > 5 )
                {
                    menuCounters[ i ] = 5;
                }
            }
            else
            {
                // Releasing resets the counter, so the next press reports 1 again.
                menuCounters[ i ] = 0;
            }
        }
        // Returns the shared field itself: each call overwrites the values, so callers read what
        // they need before polling again.
        return menuCounters;
    }

    /** Pausing. **/
    public void pause( int millis )
    {
        try
        {
            // Example: pause(20) sleeps 40 ms on a slow device, while pause(5000) stays 5000 ms.
            // Interruption and other exceptions are swallowed, so a wait may end early but never
            // throws.
            Thread.sleep( millis*(slowDevice&&(millis<4000)?2:1) );
            Thread.yield();
        }
        catch( Exception e )
        {
        }
    }

    
    /** Shows setup screen with options from settings. **/
    public void showSetup( Image [] images ) throws Throwable
    {
        // Rows 0-4 edit, in order: the sound mode in bits 4-5 of settings, the flags in bits 8, 9
        // and 10 (a clear bit reads yes), and the life count in the low nibble.
        int option = 0;
        // Edits go straight into settings; this copy lets the back key undo all of them at once.
        // Nothing is written to storage here; saveProgress stores settings later.
        int oldSettings = settings;
        // Each pass redraws the whole screen once, then waits for a single key action before
        // looping.
        while(true)
        {
            setSoftkey(0,texts.getText("softkey.ok"));
            setSoftkey(1,texts.getText("softkey.back"));
            // Header strip: translate to y=20 and fill from -20, so the black band covers rows
            // 0-34 and the title text sits 5 px below the translated origin.
            translateGraphics(screenGraphics,0,hudHeight);
            screenGraphics.setColor(rgb(0,0,0));
            fillRectangle(screenGraphics,0,-hudHeight,getWidth()/stepSize-0,35);
            screenGraphics.setColor(rgb(255,255,255));
            drawText(screenGraphics,texts.getText("game.setup"),(getWidth()/stepSize-stringWidth(font,texts.getText("game.setup")))/2, 5);
            // translateGraphics sets an absolute origin, so this is y=40, not 60; the blue panel
            // starts 10 px above it at row 30 and overlaps the header's bottom rows.
            translateGraphics(screenGraphics,0,40);
            screenGraphics.setColor(rgb(51,0,153));
            fillRectangle(screenGraphics,0, -margin, getWidth()/stepSize-0, getHeight()/stepSize-0);
            // Scroll offset: rows are 25 px apart and from grows until the selected row lies
            // within the space above the softkeys. Example: with 60 px available and option 4, 100
            // and 75 are too far, so from stops at 2 (50 px).
            int from = 0;
            while( (option-from)*25 > (getHeight()/stepSize-softkeyHeight-40))
            {
                ++from;
            }
            // Row labels are images 260-264, drawn from the first visible row down.
            for(int i = from; i < 5; ++i)
            {
                drawImage(screenGraphics,images[textIndex[260+i]],30,(i-from)*25+6);
            }
            // Arrows flank the selected row to show its value changes with left and right.
            drawImage(screenGraphics,images[textIndex[252]],70 - images[textIndex[252]].getWidth()/stepSize + 20, (option-from)*25 + 8);
            drawImage(screenGraphics,images[textIndex[251]],130, (option-from)*25 + 8);
            screenGraphics.setColor(rgb(255,255,255));
            // Values are centred on x=110; rows 0 and 1 are skipped once scrolled off the top.
            if(from == 0)
            {
                // Mode 0 shows no; modes 1 and 2 both show yes.
                switch((settings>>4)&3)
                {
                case 0: drawText(screenGraphics,texts.getText("game.no"),110-stringWidth(font, texts.getText("game.no"))/2,6+lineHeight());
                    break;
                default: drawText(screenGraphics,texts.getText("game.yes"),110-stringWidth(font, texts.getText("game.yes"))/2,6+lineHeight());
                    break;
                }
            }
            if(from <= 1)
            {
                // Bits 8, 9 and 10 are disable flags, so a clear bit reads yes; filterObstacles
                // and the stone-throwing enemy in playLevel test the same bits.
                if((settings&256) == 0)    drawText(screenGraphics,texts.getText("game.yes"),110-stringWidth(font, texts.getText("game.yes"))/2,(1-from)*25+6+lineHeight());
                else drawText(screenGraphics,texts.getText("game.no"),110-stringWidth(font, texts.getText("game.no"))/2,(1-from)*25+6+lineHeight());
            }
            if((settings&512) == 0)    drawText(screenGraphics,texts.getText("game.yes"),110-stringWidth(font, texts.getText("game.yes"))/2,(2-from)*25+6+lineHeight());
            else drawText(screenGraphics,texts.getText("game.no"),110-stringWidth(font, texts.getText("game.no"))/2,(2-from)*25+6+lineHeight());
            if((settings&1024) == 0)    drawText(screenGraphics,texts.getText("game.yes"),110-stringWidth(font, texts.getText("game.yes"))/2,(3-from)*25+6+lineHeight());
            else drawText(screenGraphics,texts.getText("game.no"),110-stringWidth(font, texts.getText("game.no"))/2,(3-from)*25+6+lineHeight());
            // Life count digit from the low nibble, kept in 0-9 by the editing code below.
            drawText(screenGraphics,(""+(settings&15)),110-stringWidth(font, (""+(settings&15)))/2,(4-from)*25+6+lineHeight());
            screenGraphics.setColor(rgb(0,0,0));
            // Black footer 40 px above the bottom holds the help text for the selected row.
            fillRectangle(screenGraphics,0,getHeight()/stepSize-0-40,getWidth()/stepSize-0,hudHeight);
            screenGraphics.setColor(rgb(255,255,255));
            switch(option)
            {
            case 0:
                drawText(screenGraphics,texts.getText("game.tone"),(getWidth()/stepSize-0)/2-stringWidth(font, texts.getText("game.tone"))/2,getHeight()/stepSize-0-bottomBarHeight+lineHeight());
                break;
            case 1:
                drawText(screenGraphics,texts.getText("game.fire"),(getWidth()/stepSize-0)/2-stringWidth(font, texts.getText("game.fire"))/2,getHeight()/stepSize-0-bottomBarHeight+lineHeight());
                break;
            case 2:
                drawText(screenGraphics,texts.getText("game.stone"),(getWidth()/stepSize-0)/2-stringWidth(font,texts.getText("game.stone"))/2,getHeight()/stepSize-0-bottomBarHeight+lineHeight());
                break;
            case 3:
                drawText(screenGraphics,texts.getText("game.snake"),(getWidth()/stepSize-0)/2-stringWidth(font,texts.getText("game.snake"))/2,getHeight()/stepSize-0-bottomBarHeight+lineHeight());
                break;
            case 4:
                drawText(screenGraphics,texts.getText("game.life"),(getWidth()/stepSize-0)/2-stringWidth(font,texts.getText("game.life"))/2,getHeight()/stepSize-0-bottomBarHeight+lineHeight());
                break;
            }
            // Cleared before the wait so the loop below runs until a key breaks out.
            menuDone = false;
            flushScreen();
            while(!menuDone)
            {
                int [] buttons = pollKeys();
                // Left/right edit the selected row, then break out of the wait so the screen
                // redraws with the new value.
                if(buttons[2] == 1 || buttons[3]== 1)
                {
                    switch(option)
                    {
                    case 0: 
                        // Steps the mode down by adding maxDifficulty modulo maxDifficulty+1: with
                        // three modes, 0 becomes 2 and 2 becomes 1. The 0xff0f mask keeps bits 0-3
                        // and 8-15 while the new mode replaces bits 4-7.
                        if(buttons[2]==1)    settings = (settings&0xff0f)+((((settings>>4)&15)+maxDifficulty)%(maxDifficulty+1)<<4);
                        // Steps the mode up with wrap-around, so 2 becomes 0.
                        if(buttons[3] == 1) settings = (settings&0xff0f)+((((settings>>4)&15)+1)%(maxDifficulty+1)<<4);
                        break;
                    // XOR flips only the one flag bit, leaving mode and life count as they are.
                    case 1: settings = settings^256; break;
                    case 2: settings = settings^512; break;
                    case 3: settings = settings^1024; break;
                    case 4:
                        // Adding 9 modulo 10 steps the count down with wrap: 0 becomes 9, 3
                        // becomes 2. The 0xfff0 mask keeps every bit above the nibble.
                        if(buttons[2]==1)    settings = (settings&0xfff0)+((settings&15)+9)%10;
                        // Steps up with wrap: 9 becomes 0.
                        if(buttons[3] == 1) settings = (settings&0xfff0)+((settings&15)+1)%10;
                        break;
                    }
                    break;
                }
                // Up moves to the previous row: adding 4 modulo 5 turns 0 into 4; down below does
                // the reverse.
                if(buttons[0] == 1) { option = (option+4)%5; break; }
                if(buttons[1] == 1) { option = (option+1)%5; break; }
                // Confirm keeps the edited settings as they stand.
                if(buttons[4] == 1 || buttons[6] == 1) return;
                // Back restores the settings from when the screen opened and leaves.
                if(buttons[5] == 1) { settings = oldSettings; return; }
                // Short sleep keeps the poll loop from spinning at full speed.
                pause(10);
            }
        }    
    }

    /** Shows an scrolling text; for help and about. **/
    
    public void showHelpOrAbout(boolean help)
    {
        // Index of the first wrapped line shown; each scroll key changes it by one.
        int firstLine = 0;
        int screenWidth = getWidth() / stepSize;
        int screenHeight = getHeight() / stepSize;
        int padding = 10;
        int border = 10;
        int bezel = 10;
        
        // Visible lines: screen height minus softkeys, 20 px of padding and 20 px of bezel,
        // divided by the line pitch (font height + 2). Example: a 208-px screen, 20-px softkeys
        // and a 14-px font give 148/16 = 9 lines.
        int lineCount = ( screenHeight - softkeyHeight - padding*2 - bezel*2 ) / (fontHeight(font)+2) ;
        int boxWidth = screenWidth - border*2 ;
        // Box height fits exactly lineCount lines plus the bezel; with the example above, 20 +
        // 16*9 = 164 px.
        int boxHeight = bezel*2 +(fontHeight(font) + 2)* lineCount ;
        
        String[] lines;
        // Wrap width leaves 1 px each side inside the box, which spans the screen width less a
        // 10-px border on each side.
        if(help)
            lines = texts.wrapText("help", 0, font, (screenWidth-border*2-2));
        else
            lines = texts.wrapText("about", 0, font, (screenWidth-border*2-2));
        
        
        while(true)
        {
            setSoftkey(0,texts.getText("softkey.ok"));
            setSoftkey(1,null);
            translateGraphics(screenGraphics,0,0);
            
            // Three fills, each 1 px smaller all round, draw a black and then a white frame around
            // the gold text box.
            screenGraphics.setColor(rgb(0,0,0));
            fillRectangle(screenGraphics,border -2, padding - 2, boxWidth+4, boxHeight+4);
            screenGraphics.setColor(rgb(255,255,255));
            fillRectangle(screenGraphics,border-1,padding-1,boxWidth+2,boxHeight+2);
            screenGraphics.setColor(rgb(255,215,0));
            fillRectangle(screenGraphics,border,padding,boxWidth,boxHeight);
            screenGraphics.setColor(rgb(0,0,0));
            
            for(int i = 0; i < lineCount; ++i)
            {
                // Only indexes below lines.length-1 are drawn, and the scroll limits below count
                // the same lines.length-1 entries, so drawing and scrolling stay in step.
                if(firstLine+i < lines.length-1)
                    drawText(screenGraphics,lines[firstLine + i],border+3,padding+bezel + i*(fontHeight(font)+2)+1+font.getHeight());
            }
            
            
            // Up arrow: three stacked lines that shorten toward the top, shown once the text has
            // been scrolled.
            if(firstLine != 0 && ( lines.length-1 > lineCount))
            {
                screenGraphics.drawLine(screenWidth * stepSize / 2 -2, (padding + bezel / 2) * stepSize - 2, screenWidth * stepSize / 2 +3, (padding + bezel / 2) * stepSize - 2);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -1, (padding + bezel / 2) * stepSize - 3, screenWidth * stepSize / 2 +2, (padding + bezel / 2) * stepSize - 3);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -0, (padding + bezel / 2) * stepSize - 4, screenWidth * stepSize / 2 +1, (padding + bezel / 2) * stepSize - 4);
            }
            // Down arrow below the text while lines remain past the last visible one.
            if(firstLine < lines.length-1-lineCount)
            {
                screenGraphics.drawLine(screenWidth * stepSize / 2 -2, (padding + boxHeight - bezel / 2) * stepSize + 2, screenWidth * stepSize / 2 +3, (padding + boxHeight - bezel / 2) * stepSize + 2);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -1, (padding + boxHeight - bezel / 2) * stepSize + 3, screenWidth * stepSize / 2 +2, (padding + boxHeight - bezel / 2) * stepSize + 3);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -0, (padding + boxHeight - bezel / 2) * stepSize + 4, screenWidth * stepSize / 2 +1, (padding + boxHeight - bezel / 2) * stepSize + 4);
            }
            // Reset before waiting; the loop ends only by break or return.
            menuDone = false;
            
            flushScreen();
            while(!menuDone)
            {
                int [] buttons = pollKeys();
                // Scroll up one line, clamped at the top.
                if(buttons[0] == 1) { firstLine--; if(firstLine<0) firstLine = 0; break; }
                // Scroll down only when the text is longer than the box, clamped so the last page
                // stays full. Example: 20 lines with 9 visible stop firstLine at 10.
                if(buttons[1] == 1 && lines.length > lineCount) { firstLine++; if(firstLine > lines.length-1-lineCount) firstLine = lines.length-1-lineCount; break; }
                // Either confirm key closes the screen.
                if(buttons[4] == 1 ) return;
                if(buttons[6]== 1) return ;
                pause(10);
            }    
        }
    }

    /**
     * Same boxed, scrollable text layout as showHelpOrAbout, showing the "alert" entry with look
     * and no-look softkeys; startGame calls it once after the main menu returns.
     */
    public void showAlert()
    {
        int firstLine = 0;
        int screenWidth = getWidth() / stepSize;
        int screenHeight = getHeight() / stepSize;
        int padding = 10;
        int border = 10;
        int bezel = 10;
        int lineCount = ( screenHeight - softkeyHeight - padding*2 - bezel*2 ) / (fontHeight(font)+2) ;
        int boxWidth = screenWidth - border*2 ;
        int boxHeight = bezel*2 +(fontHeight(font) + 2)* lineCount ;
        String [] lines = texts.wrapText("alert", 0, font, (screenWidth-border*2-2));
        while(true)
        {
            setSoftkey(0,texts.getText("softkey.look"));
            setSoftkey(1,texts.getText("softkey.nolook"));
            translateGraphics(screenGraphics,0,0);
            screenGraphics.setColor(rgb(0,0,0));
            fillRectangle(screenGraphics,border -2, padding - 2, boxWidth+4, boxHeight+4);
            screenGraphics.setColor(rgb(255,255,255));
            fillRectangle(screenGraphics,border-1,padding-1,boxWidth+2,boxHeight+2);
            screenGraphics.setColor(rgb(255,215,0));
            fillRectangle(screenGraphics,border,padding,boxWidth,boxHeight);
            screenGraphics.setColor(rgb(0,0,0));
            for(int i = 0; i < lineCount; ++i)
                if(firstLine+i < lines.length-1)
                    drawText(screenGraphics,lines[firstLine + i],border+3,padding+bezel + i*(fontHeight(font)+2)+1+font.getHeight());
            
            if(firstLine != 0 && ( lines.length-1 > lineCount))
            {
                screenGraphics.drawLine(screenWidth * stepSize / 2 -2, (padding + bezel / 2) * stepSize - 2, screenWidth * stepSize / 2 +3, (padding + bezel / 2) * stepSize - 2);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -1, (padding + bezel / 2) * stepSize - 3, screenWidth * stepSize / 2 +2, (padding + bezel / 2) * stepSize - 3);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -0, (padding + bezel / 2) * stepSize - 4, screenWidth * stepSize / 2 +1, (padding + bezel / 2) * stepSize - 4);
            }
            if(firstLine < lines.length-1-lineCount)
            {
                screenGraphics.drawLine(screenWidth * stepSize / 2 -2, (padding + boxHeight - bezel / 2) * stepSize + 2, screenWidth * stepSize / 2 +3, (padding + boxHeight - bezel / 2) * stepSize + 2);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -1, (padding + boxHeight - bezel / 2) * stepSize + 3, screenWidth * stepSize / 2 +2, (padding + boxHeight - bezel / 2) * stepSize + 3);
                screenGraphics.drawLine(screenWidth * stepSize / 2 -0, (padding + boxHeight - bezel / 2) * stepSize + 4, screenWidth * stepSize / 2 +1, (padding + boxHeight - bezel / 2) * stepSize + 4);
            }
            menuDone = false;
            flushScreen();
            while(!menuDone)
            {
                int [] buttons = pollKeys();
                if(buttons[0] == 1) { firstLine--; if(firstLine<0) firstLine = 0; break; }
                if(buttons[1] == 1 && lines.length > lineCount) { firstLine++; if(firstLine > lines.length-1-lineCount) firstLine = lines.length-1-lineCount; break; }
                // Confirm asks the platform, through the MIDlet, to open a fixed link; a failure
                // is ignored and the method returns either way.
                if(buttons[4] == 1 || buttons[6]== 1 )
                {
                    try {  midlet.platformRequest("http://portal.example"); } catch(Exception e) { }
                    return;
                }
                // Back returns without opening anything.
                if(buttons[5] == 1 ) return ;
                pause(10);
            }    
        }
    }
    
    /** Advances the loading bar a few steps. **/
    
    public void advanceLoadingBar()
    {
        try 
        {
            // drawLoadingProgress only redraws on every fifth call, so these eight calls move the
            // bar by one or two steps; any error is ignored so loading carries on.
            for(int i = 0; i < 8; ++i) drawLoadingProgress();
        }
        catch (Throwable e) { }
        System.gc();
    }
    
    /** Loads and prefetches a MIDI track from the resources. **/
    Player loadMusic(int track)
    {
        try
        {
            // Tracks above 7 have no file, so they give null and nothing plays.
            if(track>7) return null;
            // The resource name is the number alone: track 5 reads /5.mid.
            InputStream in = getClass().getResourceAsStream("/"+track+".mid");
            pause(30);
            Player p = Manager.createPlayer(in,"audio/midi");
            // The listener lets a player interrupted by loss of the audio device resume by itself.
            p.addPlayerListener(musicListener);
            pause(30);
            // Realize and then prefetch so start can play without loading delay; the short pauses
            // between steps give other threads time to run.
            p.realize();
            pause(30);
            p.prefetch();
            pause(30);
            return p;
        }
        catch(Exception e)
        {
            // Any failure gives null; playSound checks for null before starting.
            return null;
        }
    }
    
    
    /**
     * Plays the current track again after a pause or menu has stopped it.
     */
    public void restartMusic()
    {
        playSound(currentTrack);
        trackPlaying = false;
            
    }

    /**
     * Bits 4-5 of settings pick the sound mode: tracks 0, 5 and 6 are level music and need bit 5
     * (mode 2 or 3), tracks 1-4 and 7 play with any nonzero mode, and numbers above 7, which the
     * game passes for jumps, hits and pickups, have no effect. All errors are swallowed.
     */
    public void playSound( int track )
    {
            try {
        if((track>7))
        {
            if(((settings>>4)&1) != 0) {}
        }
        else
        {
            // Level music loops; the other tracks, such as the title tune 7 and the jingles 1-4,
            // play once.
            if(track==0 || track==5 || track==6)
            {
                
                if(((settings>>4)&2) != 0)
                {    
                    // Stopping first closes and clears music, so the null test below loads the
                    // requested track instead of reusing the old player.
                    try { stopMusic(); } catch(Throwable th) { }
                    if(music == null)    music = loadMusic(track);
                    
                    if(music != null)
                    {
                        currentTrack = track;
                        // A loop count of 255 keeps the level tune repeating through a long level.
                        music.setLoopCount(255); 
                        music.start();
                        
                        // A short pause after start before gameplay continues.
                        pause(100);
                    }
                }
            }
            else
            {
                
                if(((settings>>4)&3) != 0)
                {
                    try { stopMusic(); } catch(Throwable th) { }
                    if(music == null)    music = loadMusic(track);
                    
                    if(music != null) 
                    {   
                        currentTrack = track;
                        music.start(); 
                        pause(100);
                    }
                }
            }
        }
            } catch(Throwable t) { }
    }
    
    /**
     * Stops and closes the current player and drops the reference so the next playSound builds a
     * fresh one; with no music loaded it does nothing.
     */
    public void stopMusic()
    {
        try {
            if(music != null)
            {   
                music.stop();
                music.close();
                music = null;
                System.gc();
            }
        } catch(Exception e) { }
    }
        
    /**
     * images is the array built by loadImagesWithEnglish and heroImages the one from loadImages.
     * So images is always indexed through textIndex and heroImages through imageIndex, and every
     * draw below keeps that pairing.
     */
    public void runMainMenu (Image[] images, Image [] heroImages ) throws Throwable
    {
        // Declared outside the game loop so the level-select screen opens on the level last
        // picked.
        int level = 0;
        
        // Each pass is one visit to the title screen followed by one game.
        mainLoop:
        while(true)
        {
            // A new game starts with no score, no shot power and no dash.
            score = 0;  
            powerUp = false;
            powerLevel = 0;
            // The title tune starts once per return to the title, not each time a submenu closes.
            playSound(7);
            // Set to 0 only by choosing start, which ends the title menu loop.
            int menuRunning = 1;
            // key sequences typed on the title screen
            int [][] cheatCodes = {{2,2,3,3,0,0,1,1},{0,2,1,3,0,2,1,3,0,2,1,3,0,2,1,3},{1,1,0,1,1,0,0,1,2,3}};
            // How many keys of each code have been matched; a finished code is not checked again
            // until the next title visit.
            int [] cheatProgress = {0,0,0};
            // Cheat and boss rewards last for one game only.
            secondHero = false;
            arcShots = false;
            // 0 start, 1 setup, 2 help, 3 about, 4 exit.
            int menuOption = 0;
            
            menuLoop:
            while (menuRunning != 0)        
            {
                setSoftkey(0,texts.getText("softkey.ok"));
                setSoftkey(1,texts.getText("softkey.quit"));
                screenGraphics.setColor( rgb( 51,0,153 ) );
                fillRectangle(screenGraphics,0,0,getWidth()/stepSize-0,getHeight()/stepSize-0);
                // The play-area origin starts below the top bar, and the title image sits 25 px
                // below it.
                translateGraphics(screenGraphics,0,this.topOffset);
                drawImage(screenGraphics,titleImage,(getWidth()/stepSize-0)/2 - titleImage.getWidth()/stepSize/2,25);
                screenGraphics.setColor( rgb( 0,0, 0 ) );
                // Black bands cover the top strip (drawn from -topOffset so it starts at the
                // screen top) and everything from 96 px below the origin down.
                fillRectangle(screenGraphics,0,-this.topOffset,getWidth()/stepSize,this.topOffset+15);
                fillRectangle(screenGraphics,0,96,getWidth()/stepSize,getHeight()/stepSize-96);
                // Centres the high-score label and its digits as one group; on a narrow screen a
                // negative result is clamped to 0.
                int yy = (getWidth() / stepSize - images[textIndex[239]].getWidth()/stepSize - 56 - 10)/2;
                drawImage(screenGraphics,images[textIndex[239]],yy<0 ? 0 : yy,0);
                drawImage(screenGraphics,images[textIndex[221]],(getWidth()/stepSize-0)/2 - images[textIndex[221]].getWidth()/stepSize/2,121);
                int xx = yy+images[textIndex[239]].getWidth()/stepSize+10;
                // Eight digits from the ten-millions down, leading zeros included, 8 px apart:
                // 1234 shows as 00001234.
                for(int i = 10000000; i > 0; i /= 10)
                {
                    int digit = highScore / i; 
                    digit = digit % 10;
                    drawImage(screenGraphics,images[textIndex[240+digit]],xx,1);
                    xx += 8;
                }
                // Only the current option's label is shown, with arrows on both sides.
                switch(menuOption)
                {
                case 0:
                    drawImage(screenGraphics,images[textIndex[235]],(getWidth()/stepSize-0)/2 - images[textIndex[235]].getWidth()/stepSize/2,102);
                    break;
                case 1:
                    drawImage(screenGraphics,images[textIndex[268]],(getWidth()/stepSize-0)/2 - images[textIndex[268]].getWidth()/stepSize/2,102);
                    break;
                case 2:
                    drawImage(screenGraphics,images[textIndex[269]],(getWidth()/stepSize-0)/2 - images[textIndex[269]].getWidth()/stepSize/2,102);
                    break;
                case 3:
                    drawImage(screenGraphics,images[textIndex[270]],(getWidth()/stepSize-0)/2 - images[textIndex[270]].getWidth()/stepSize/2,102);
                    break;
                case 4:
                    drawImage(screenGraphics,images[textIndex[271]],(getWidth()/stepSize-0)/2 - images[textIndex[271]].getWidth()/stepSize/2,102);
                    break;
                }
                // English labels are wider, so the arrows sit 28 px out instead of 6. The spacing
                // is measured from the start label's width whichever option is shown.
                if(menuOption==4 && locale.equals("en"))
                {
                    drawImage(screenGraphics,images[textIndex[251]],(getWidth()/stepSize-0)/2 - images[textIndex[235]].getWidth()/stepSize/2 + images[textIndex[235]].getWidth() + 28, 102);
                    drawImage(screenGraphics,images[textIndex[252]],(getWidth()/stepSize-0)/2 - images[textIndex[235]].getWidth()/stepSize/2 - 28 - images[textIndex[252]].getWidth(),102);
                }
                else
                {
                    drawImage(screenGraphics,images[textIndex[251]],(getWidth()/stepSize-0)/2 - images[textIndex[235]].getWidth()/stepSize/2 + images[textIndex[235]].getWidth() + 6,102);
                    drawImage(screenGraphics,images[textIndex[252]],(getWidth()/stepSize-0)/2 - images[textIndex[235]].getWidth()/stepSize/2 - 6 - images[textIndex[252]].getWidth(),102);
                }
                
                menuDone = false;
                flushScreen();        
                // Clears inherited key state so a key still held from the previous screen does not
                // act here.
                resetKeys();
                
                while(!menuDone)
                {
                    // Cheat codes are checked on every poll before normal handling, so their keys
                    // also move the menu.
                    int [] menuKeys = pollKeys();
                    for (int kk = 0; kk < 3; kk ++)    
                    {
                        // Finished codes are skipped.
                        if ( cheatCodes[kk].length > cheatProgress[kk] )
                        {
                            for (int k = 0; k < menuKeys.length; k++)
                            {
                                // Any other key pressed this poll restarts that code. The expected
                                // key is excluded, so a repeated step such as the 2,2 opening of
                                // the first code is not undone.
                                if ( menuKeys[k]==1 && k!=cheatCodes[kk][cheatProgress[kk]] ) cheatProgress[kk] = 0;
                            }
                            // Example with {2,2,3,3,0,0,1,1}: presses 2, 2, 3 leave progress at 3;
                            // pressing 1 next resets it to 0.
                            if (menuKeys[cheatCodes[kk][cheatProgress[kk]]] ==1)
                            {
                                cheatProgress[kk]++;
                                if ( cheatCodes[kk].length<=cheatProgress[kk] )        
                                {
                                    // The first code unlocks every fixed level, and only when some
                                    // were still locked.
                                    if(kk==0 && maxLevelReached<maxLevel)
                                    {
                                        playSound(12);
                                        maxLevelReached = maxLevel;
                                    }
                                    if (kk==1) { playSound(12); arcShots = true; }
                                    if (kk==2) { playSound(12); secondHero = true; }
                                    // Ends the wait so the menu redraws.
                                    menuDone = true;
                                }
                            }
                        }
                    }
                    
                    // The back key opens the exit question without changing the selected option.
                    if(menuKeys[5] == 1)        
                    {
                        // Music is stopped only when some sound mode is on.
                        if(((settings>>4)&3) != 0)
                        {
                            try { stopMusic(); } catch(Throwable th) { }
                        }
                        
                        // Yes returns from runMainMenu and so ends play in startGame; no redraws
                        // the title menu without restarting the title tune.
                        for(;;)
                        {
                            try { pause(100); } catch(Exception e) { }
                            translateGraphics(screenGraphics,0,0);
                            screenGraphics.setColor( rgb( 51,0,153 ) );
                            fillRectangle(screenGraphics,0,0,getWidth()/stepSize,getHeight()/stepSize);
                            screenGraphics.setColor( rgb( 255,255,255 ) );
                            drawText(screenGraphics,texts.getText("game.exit"),(getWidth()/stepSize-stringWidth(font,texts.getText("game.exit")))/2,(getHeight()/stepSize-fontHeight(font))/2+fontHeight(font));
                            setSoftkey(0,texts.getText("game.yes"));
                            setSoftkey(1,texts.getText("game.no"));
                            flushScreen();
                            int [] exitKeys = pollKeys();
                            if(exitKeys[4] == 1)    return;
                            if(exitKeys[5]== 1)    continue menuLoop;
                            pause(10);
                        }
                    }
                    // Left/right cycle through the five options with wrap-around.
                    if (menuKeys[2] == 1 )
                    {
                        menuOption = (menuOption+4)%5;
                        break;
                    }
                    if(menuKeys[3] == 1 )
                    {
                        menuOption = (menuOption+1)%5;
                        break;
                    }
                    // Anything other than a confirm key keeps waiting.
                    if(menuKeys[4] != 1 && menuKeys[6] != 1)
                    {
                        pause(10);
                        continue;
                    }
                    
                    switch(menuOption)    
                    {
                    // Start leaves the title loop and goes on to level select.
                    case 0:
                        menuRunning = 0;
                        continue menuLoop;
                        
                    // Submenus return here and the title is redrawn.
                    case 1:
                        showSetup(images);
                        continue menuLoop;
                        
                    case 2: 
                        showHelpOrAbout(true);
                        continue menuLoop;
                        
                    case 3: 
                        showHelpOrAbout(false);
                        continue menuLoop;
                        
                    // The same exit question as the back key.
                    case 4:
                        if(((settings>>4)&3) != 0)
                        {
                            try { stopMusic(); } catch(Throwable th) { }
                        }
                        
                        for(;;)
                        {
                            pause(100);
                            translateGraphics(screenGraphics,0,0);
                            screenGraphics.setColor( rgb( 51,0,153 ) );
                            fillRectangle(screenGraphics,0,0,getWidth()/stepSize,getHeight()/stepSize);
                            screenGraphics.setColor( rgb( 255,255,255 ) );
                            drawText(screenGraphics,texts.getText("game.exit"),(getWidth()/stepSize-stringWidth(font,texts.getText("game.exit")))/2,(getHeight()/stepSize-fontHeight(font))/2+fontHeight(font));
                            setSoftkey(0,texts.getText("game.yes"));
                            setSoftkey(1,texts.getText("game.no"));
                            flushScreen();
                            int [] buttons = pollKeys();
                            if(buttons[4] == 1)    return;
                            if(buttons[5]== 1)    continue menuLoop;
                            pause(10);
                        }
                        
                    default:
                        continue menuLoop;
                    }
                }
            }
            
            // Set when the level-select screen is left with back.
            boolean backToMenu = false;
            // Each new game starts with the life count chosen in setup, the low nibble of
            // settings.
            lives = settings & 15;
            // Level select and the first level played stay within 0-7: if the last game ended on a
            // random level such as 9, it becomes 1.
            level &= 7;
            
            boolean runSelect = true;
            setSoftkey(0,null);
            setSoftkey(1,null);
            // Level select appears only after at least one level is unlocked; otherwise play
            // starts straight away.
            if(maxLevelReached > 0)
            {
                setSoftkey(0,texts.getText("softkey.ok"));
                setSoftkey(1,texts.getText("softkey.back"));
                while (runSelect)        
                {
                    translateGraphics(screenGraphics,0,0);
                    screenGraphics.setColor( rgb( 51,0,153 ) );
                    fillRectangle(screenGraphics,0,0,getWidth()/stepSize-0,getHeight()/stepSize-0);
                    translateGraphics(screenGraphics,0,-5);
                    drawImage(screenGraphics,images[textIndex[224]],(getWidth()/stepSize-0)/2 - 36, (getHeight()/stepSize-0)/2-30 );
                    // World and stage digits: the digit images start at id 240, so 241+n shows
                    // n+1. Level 6 shows world 2, stage 3.
                    drawImage(screenGraphics,images[textIndex[(241+((level/4)%4)) ]],(getWidth()/stepSize-0)/2 - 10+3, (getHeight()/stepSize-0)/2-30 );
                    drawImage(screenGraphics,images[textIndex[226]],(getWidth()/stepSize-0)/2+4, (getHeight()/stepSize-0)/2-30 );
                    drawImage(screenGraphics,images[textIndex[(241+((level/1)%4)) ]],(getWidth()/stepSize-0)/2 + 30, (getHeight()/stepSize-0)/2-30 );
                    drawImage(screenGraphics,images[textIndex[225]],(getWidth()/stepSize-0)/2 - 36, (getHeight()/stepSize-0)/2-15 );
                    int xx = (getWidth()/stepSize-0)/2+35+7;
                    // Score digits are drawn from the ones place leftward, 7 px apart.
                    for(int i = 1; i <= 10000000; i *= 10)
                    {
                        int digit = score / i; digit = digit % 10;
                        drawImage(screenGraphics,images[textIndex[240+digit]],xx,(getHeight()/stepSize-0)/2-15);
                        xx -= 7;
                    }
                    if(secondHero)
                        drawImage(screenGraphics,images[textIndex[223]],(getWidth()/stepSize-0)/2-25,(getHeight()/stepSize-0)/2+13);
                    else
                        drawImage(screenGraphics,images[textIndex[222]],(getWidth()/stepSize-0)/2-25,(getHeight()/stepSize-0)/2+13);
                    drawImage(screenGraphics,images[textIndex[250]],(getWidth()/stepSize-0)/2+0, (getHeight()/stepSize-0)/2+15 );
                    // One image per digit, so lives must be within 0-9 here.
                    drawImage(screenGraphics,images[textIndex[240+lives]],(getWidth()/stepSize-0)/2+10, (getHeight()/stepSize-0)/2+15 );
                    drawImage(screenGraphics,images[textIndex[256]],(getWidth()/stepSize-0)/2-images[textIndex[256]].getWidth()/stepSize/2, (getHeight()/stepSize-0)/2+40 );
                    drawImage(screenGraphics,images[textIndex[252]],(getWidth()/stepSize-0)/2-46, (getHeight()/stepSize-0)/2-30 );
                    drawImage(screenGraphics,images[textIndex[251]],(getWidth()/stepSize-0)/2+40, (getHeight()/stepSize-0)/2-30 );
                    menuDone = false;
                    translateGraphics(screenGraphics,0,0);
                    flushScreen();
                    
                    while(!menuDone)
                    {
                        int [] buttons = pollKeys();
                        // Left steps to the previous level over 0..maxLevelReached: with 3
                        // unlocked, level 0 becomes 3.
                        if(buttons[2] == 1) { level = (level+maxLevelReached)%(maxLevelReached+1); break; }
                        if(buttons[3]== 1) { level = (level+1)%(maxLevelReached+1); break; }
                        // Confirm starts play at the shown level.
                        if(buttons[4] == 1 || buttons[6]== 1) { runSelect = false; break; }
                        // Back leaves select and returns to the title through backToMenu.
                        if(buttons[5] == 1) { runSelect = false; backToMenu = true; break; } 
                        pause(10);
                    }
                    
                }
            }
            if(backToMenu)
            {
                screenGraphics.setColor( rgb( 51,0,153 ) );
                fillRectangle(screenGraphics,0,0,getWidth()/stepSize-0,getHeight()/stepSize-0);
                // Restarts the outer loop: title tune, fresh score and fresh cheat state.
                continue;
            }
            
            // One pass per level until a loss, a quit or gameOver ends the game.
            do
            {        
                // Each map item is six shorts: x, y, type and three type-specific values.
                final int skip = 6;
                // One ground height per 16-px column, 132 columns split into quarters of 34, 32,
                // 32 and 34 cells; 96 or more marks a pit.
                byte [] cells  = new byte[132]; 
                // Four bytes per quarter: the first picks the tile set, the next three the sky
                // colour.
                byte [] header = new byte[16];
                int[] levelMap;
                
                // Levels past maxLevel are stitched from quarters of random map files.
                if(level>=maxLevel+1)    
                {
                    // random level assembled from quarters of four maps
                    Random random = new Random(System.currentTimeMillis());
                    int [] l = new int[4];
                    int [][] part = new int[4][];
                    // Repeats until the seams between quarters are close enough in height.
                    do
                    {
                        for(int i = 0; i < 4; ++i) part[i] = null;
                        // Quarters 0-2 each come from any of map0 to map7.
                        l[0] = random.nextInt()&7;
                        l[1] = random.nextInt()&7;
                        l[2] = random.nextInt()&7;
                        // The last quarter comes from map1 or map5 on odd levels; on even levels
                        // the second term is an int modulo 1, which is 0, so it is map0 or map4.
                        if((level&1)==1)    l[3] = (random.nextInt()&1)*4+1;
                        else            l[3] = (random.nextInt()&1)*4+(random.nextInt()&255)%1;        
                        
                        // Map file layout: 132 cell bytes, 16 header bytes, one item count byte,
                        // then that many six-short items. Quarter 0 reads cells 0-33, skips to the
                        // header, takes its first four bytes and skips the other twelve to reach
                        // the count.
                        DataInputStream helpDataInput = new DataInputStream(getClass().getResourceAsStream("/"+"map"+l[0]+".dat"));
                        
                        helpDataInput.readFully(cells,0,34);
                        helpDataInput.skip(98);
                        helpDataInput.readFully(header,0,4);
                        helpDataInput.skip(12);
                        int num = 0;
                        // Each file's full item list is read; items outside the quarter are
                        // dropped after the loop.
                        part[num] = new int[(helpDataInput.readByte()&255)*skip];
                        for(int k = 0; k < part[num].length; k += skip)
                        {
                            part[num][k+0] = helpDataInput.readShort();
                            part[num][k+1] = helpDataInput.readShort();
                            part[num][k+2] = helpDataInput.readShort();
                            part[num][k+3] = helpDataInput.readShort();
                            part[num][k+4] = helpDataInput.readShort();
                            part[num][k+5] = helpDataInput.readShort();
                        }
                        helpDataInput.close();
                        helpDataInput = null;
                        System.gc();
                        
                        // Quarter 1: cells 34-65, then skipping 70 lands at byte 136, so header
                        // bytes 4-7 are read and 8 more reach the count at byte 148.
                        helpDataInput = new DataInputStream(getClass().getResourceAsStream("/"+"map"+l[1]+".dat"));
                        helpDataInput.skip(34);
                        helpDataInput.readFully(cells,34,32);
                        helpDataInput.skip(70);
                        helpDataInput.readFully(header,4,4);
                        helpDataInput.skip(8);
                        num = 1;
                        part[num] = new int[(helpDataInput.readByte()&255)*skip];
                        for(int k = 0; k < part[num].length; k += skip)
                        {
                            part[num][k+0] = helpDataInput.readShort();
                            part[num][k+1] = helpDataInput.readShort();
                            part[num][k+2] = helpDataInput.readShort();
                            part[num][k+3] = helpDataInput.readShort();
                            part[num][k+4] = helpDataInput.readShort();
                            part[num][k+5] = helpDataInput.readShort();
                        }
                        helpDataInput.close();
                        helpDataInput = null;
                        System.gc();
                        
                        // Quarter 2: cells 66-97; 42 bytes on is byte 140, header bytes 8-11, then
                        // 4 more to the count.
                        helpDataInput = new DataInputStream(getClass().getResourceAsStream("/"+"map"+l[2]+".dat"));
                        helpDataInput.skip(66);
                        helpDataInput.readFully(cells,66,32);
                        helpDataInput.skip(42);
                        helpDataInput.readFully(header,8,4);
                        helpDataInput.skip(4);
                        num = 2;
                        part[num] = new int[(helpDataInput.readByte()&255)*skip];
                        for(int k = 0; k < part[num].length; k += skip)
                        {
                            part[num][k+0] = helpDataInput.readShort();
                            part[num][k+1] = helpDataInput.readShort();
                            part[num][k+2] = helpDataInput.readShort();
                            part[num][k+3] = helpDataInput.readShort();
                            part[num][k+4] = helpDataInput.readShort();
                            part[num][k+5] = helpDataInput.readShort();
                        }
                        helpDataInput.close();
                        helpDataInput = null;
                        System.gc();
                        
                        // Quarter 3: cells 98-131 end exactly at the header start; skipping 12
                        // reaches header bytes 12-15, which end right before the count.
                        helpDataInput = new DataInputStream(getClass().getResourceAsStream("/"+"map"+l[3]+".dat"));
                        helpDataInput.skip(98);
                        helpDataInput.readFully(cells,98,34);
                        helpDataInput.skip(12);
                        helpDataInput.readFully(header,12,4);
                        num = 3;
                        part[num] = new int[(helpDataInput.readByte()&255)*skip];
                        for(int k = 0; k < part[num].length; k += skip)
                        {
                            part[num][k+0] = helpDataInput.readShort();
                            part[num][k+1] = helpDataInput.readShort();
                            part[num][k+2] = helpDataInput.readShort();
                            part[num][k+3] = helpDataInput.readShort();
                            part[num][k+4] = helpDataInput.readShort();
                            part[num][k+5] = helpDataInput.readShort();
                        }
                        helpDataInput.close();
                        helpDataInput = null;
                        System.gc();
                    }
                    // A height jump of more than 36 across any seam rejects the mix; for example
                    // 64 next to 16 differs by 48, and all four files are read again.
                    while( Math.abs(cells[34-1] - cells[34]) > 36
                                   || Math.abs(cells[66-1] - cells[66]) > 36 
                                   || Math.abs(cells[98-1] - cells[98]) > 36 );
                    
                    // Each quarter spans 512 px (32 cells of 16), so an item belongs to quarter k
                    // when x/512 equals k. An item at x 700 is kept from the quarter-1 file and
                    // dropped from the others.
                    int itemCount = 0;
                    for(int k = 0; k < 4; ++k)
                    {
                        for(int i = 0; i < part[k].length; i += skip)
                        {
                            if((part[k][i+0]/512)==k)    ++itemCount;
                        }
                    }
                    
                    // Counting first lets the array be allocated at its exact size before copying.
                    levelMap = new int[itemCount*skip];
                    int counter = 0;
                    for(int k = 0; k < 4; ++k)
                    {
                        for(int i = 0; i < part[k].length; i += skip)
                        {
                            if((part[k][i+0]/512)==k)    
                            {
                                levelMap[counter+0] = part[k][i+0];
                                levelMap[counter+1] = part[k][i+1];
                                levelMap[counter+2] = part[k][i+2];
                                levelMap[counter+3] = part[k][i+3];
                                levelMap[counter+4] = part[k][i+4];
                                levelMap[counter+5] = part[k][i+5];
                                counter += skip;
                            }
                        }
                    }
                    
                    // Drops the per-file lists before the level starts to free memory.
                    for(int i = 0; i < 4; ++i) part[i] = null;
                    part = null;
                    System.gc();
                }
                else
                {
                    // Fixed levels read one file whole: cells, header, count, items.
                    DataInputStream helpDataInput = new DataInputStream(getClass().getResourceAsStream("/"+"map"+level+".dat"));
                    helpDataInput.readFully(cells);
                    helpDataInput.readFully(header);
                    levelMap = new int[(helpDataInput.readByte()&255)*skip];
                    for(int k = 0; k < levelMap.length; k += skip)
                    {
                        levelMap[k+0] = helpDataInput.readShort();
                        levelMap[k+1] = helpDataInput.readShort();
                        levelMap[k+2] = helpDataInput.readShort();
                        levelMap[k+3] = helpDataInput.readShort();
                        levelMap[k+4] = helpDataInput.readShort();
                        levelMap[k+5] = helpDataInput.readShort();
                    }
                    helpDataInput.close();
                    helpDataInput = null;
                }       
                
                System.gc();
                // Clears held keys so the confirm press from the menu does not act in the level.
                resetKeys();
                
                // level/4 is the world and level%4 the stage: level 5 runs world 1, stage 1. The
                // result is true only when the level was completed.
                boolean levelCompleted = playLevel(images,heroImages,cells,header,levelMap,level/4,level%4);
                
                // Leaves level mode so flushScreen stops re-enabling gameInput during menus.
                gameRunning = false;
                System.gc();
                // The first win of a level unlocks the next one, capped at maxLevel.
                if(levelCompleted && (level+1)>maxLevelReached)    
                {
                    setSoftkey(0,null);
                    setSoftkey(1,null);
                    maxLevelReached = level+1;        
                    if(maxLevelReached > maxLevel)    maxLevelReached = maxLevel;
                    // Winning the last fixed level plays the ending, then asks whether to go on
                    // into random levels.
                    if(level==maxLevel)
                    {
                        // lastTick makes the loop draw once per tick and otherwise sleep.
                        int lastTick = -1;
                        // Frame counter from 90 down to -38, then reset; it drives the descending
                        // picture and the blinking caption.
                        int continueWaveTimer = 90;
                        playSound(2);
                        for(;;)
                        {
                            if(lastTick == tick) 
                            {
                                pause(10);
                                continue;
                            }
                            lastTick = tick;
                            translateGraphics(screenGraphics,0,0);
                            screenGraphics.setColor( rgb( 0,0,0 ) );
                            fillRectangle(screenGraphics,0,0,getWidth()/stepSize,getHeight()/stepSize);
                            int yz = (getHeight()/stepSize-softkeyHeight-images[textIndex[266]].getHeight()/stepSize-images[textIndex[230]].getHeight()/stepSize-5)/2;
                            drawImage(screenGraphics,images[textIndex[266]],(getWidth()/stepSize-0)/2-images[textIndex[266]].getWidth()/stepSize/2, yz );
                            
                            // While the counter is non-negative a second picture moves up 1 px per
                            // frame and sways sideways.
                            if(continueWaveTimer >= 0)
                            {
                                // Sway: elapsed e = 90-timer picks sine entry 31*e/90 and scales
                                // it by e/131072, so the swing grows as it goes. e=22 gives entry
                                // 7 (32138) and 22*32138/131072 = 5 px.
                                int wave = (90-continueWaveTimer)*sineTable[31*(90-continueWaveTimer)/90]/131072;
                                drawImage(screenGraphics,images[textIndex[267]],(getWidth()/stepSize-0)/2+wave,(getHeight()/stepSize-0)/2-64-images[textIndex[267]].getHeight()/stepSize/2+60+continueWaveTimer-90);
                            }
                            // Blinks the caption: it shows while bit 5 of timer+38 is clear,
                            // switching every 32 frames.
                            if(((continueWaveTimer+38)&32)==0)
                                drawImage(screenGraphics,images[textIndex[230]],(getWidth()/stepSize-0)/2-images[textIndex[230]].getWidth()/stepSize/2,yz + images[textIndex[266]].getHeight()/stepSize+5);
                            
                            flushScreen();
                            // After one full cycle the OK softkey is labelled; the confirm keys
                            // work before that too.
                            if(--continueWaveTimer <= -38) 
                            {
                                setSoftkey(0,texts.getText("softkey.ok"));
                                setSoftkey(1,null);
                                continueWaveTimer = 90;
                            }
                            int [] buttons = pollKeys();
                            if(buttons[4] == 1 || buttons[6]== 1 )
                                break;
                        }
                        // Yes plays on into the random levels; no ends the game.
                        for(;;)
                        {
                            try { pause(100); } catch(Exception e) { }
                            translateGraphics(screenGraphics,0,0);
                            screenGraphics.setColor( 51,0,153 );
                            fillRectangle(screenGraphics,0,30+topOffset,getWidth()/stepSize,20);
                            screenGraphics.setColor( rgb( 255,255,255 ) );
                            drawText(screenGraphics,texts.getText("game.continue"),(getWidth()/stepSize-stringWidth(font,texts.getText("game.continue")))/2,30+topOffset+(20-fontHeight(font))/2+fontHeight(font));
                            setSoftkey(0,texts.getText("game.yes"));
                            setSoftkey(1,texts.getText("game.no"));
                            flushScreen();
                            int [] buttons = pollKeys();
                            if(buttons[4] == 1 || buttons[6]== 1)    break;
                            // gameOver ends the level loop once progress is saved.
                            if(buttons[5] == 1)    { gameOver = true; break; }
                            pause(10);
                        }
                    }
                }
                // Progress is saved after every level, won or lost.
                saveProgress();
                System.gc();
                // A lost or abandoned level returns to the title; playLevel has already recorded
                // the high score.
                if(!levelCompleted) continue mainLoop;
                // Winning moves on; past maxLevel this reaches the random levels.
                ++level;
            }
            while(!gameOver);
            
            if(highScore < score) highScore = score;
            gameOver = false;   
        }
    }
    
    
    /**
     * Runs one level until it is won (true) or the lives run out or the player quits to the title
     * (false). Each outer pass is one life: it restarts at the current quarter, shows an intro
     * card, then runs one frame per tick through input, physics, collisions and drawing.
     */
    public boolean playLevel(Image[] images, Image [] heroImages, byte[] cells, byte[] header, int[] itemMap, int world, int style)
    {     
        gameRunning = true;
        // One tile id per 16-px cell; -1 means none.
        byte [] tiles = new byte[cells.length];    
        // Ground height per 4-px column, four per cell, used for every landing and wall test.
        byte [] ground = new byte[cells.length * 4];    
        
        // Worlds 2 and up, which only random levels reach, keep world-1 in backgroundWorld and
        // reset world to 0, so the boss stats and the world 1 reward only ever see world 0 or 1.
        // Level 8 gives world 2, backgroundWorld 1 and world 0.
        int backgroundWorld = world - 1;
        if(backgroundWorld <= 0) backgroundWorld = 0;
        else world = 0;
        
        System.gc();
        // Tiles and ground are built once per level; later lives reuse them.
        buildLevelTiles(images,tiles,ground,cells,header);
        // Entity x values are stored 32 px behind world x and read as x+32; the hero starts at 32,
        // the first column of the level.
        int playerX = 32;
        // Key code that, entered on the pause screen, trades 1000 points for full shot power.
        int pauseCode[] = {2,2,3,3,0,0,1,1}; 
        int gcCounter = 0;
        
        // Each pass of this loop is one life.
        for(;;)
        {
            // The health bar has 8 pips.
            int fullHealth = 8;
            // Auto fire starts on; while on, any enemy on screen lets the hero throw.
            int autoFire = 1;
            // Two shot slots of six ints: x, y, x speed, y speed, state (0 free, 1 or 2 flying at
            // that power, 3 bursting, 4 bounced back) and animation frame.
            int[] shoot = new int[12];
            int onGround = 0;
            // Base index into imageIndex for the hero sprites: 20 for the first hero, 40 for the
            // second.
            int heroTypeOffset = 20;
            if(secondHero) heroTypeOffset = 40;
            
            // Worlds 2 and above start one pip down: 8-(1+1)/2 = 7; the floor keeps a start of at
            // least two pips.
            int playerHealth = fullHealth - (backgroundWorld+1)/2;        
            if(playerHealth<2) playerHealth=2;
            
            if(gcCounter++ > 50) { System.gc(); gcCounter = 0; }
            
            // restart from the beginning of the current quarter
            playerX = (playerX-32)/512*512+32;
            // Starts above the play area and falls in.
            int playerY = -32;
            int speed = 0;
            int playerYSpeed = 0;
            // Facing: 1 right, -1 left.
            int direction = 1;
            // Camera: world x of the screen's left edge.
            int hX = playerX; 
            // Last tick seen; each frame waits until tick moves past it.
            int timer = -1;
            // Animation step within the current pose.
            int drawStep = 0;
            // Frames since the last health drain or fruit.
            int damageCounter = 0; 
            int shotCooldown = 0;
            // Sprite pose offset: 0 on ground, 3 jumping, 4 throwing, 5 knocked back, 16, 18 and
            // 19 dying.
            int pose = 0;
            // Armoured foes keep the stones bounced off them; the thrower enemy later throws this
            // many back.
            int bouncedShots = 0;
            // The sky starts at the colour of the quarter the hero restarts in and then fades
            // toward each new quarter's colour.
            int skyColor = (header[(playerX-32)/512*4 + 1] & 255);
            int skyColorGreen = (header[(playerX-32)/512*4 + 2] & 255);
            int skyColorBlue = (header[(playerX-32)/512*4 + 3] & 255);
            // The last two cells are margin: the right limit is cellLength*16, 130*16 = 2080.
            int cellLength = cells.length-2;
            // Filtered again every life, so springs, fruits, obstacles and enemies come back after
            // a death. Each draw loop stops at the first entry past the right edge, which expects
            // the map to list items in ascending x.
            int [] movingPlatforms = filterMovingPlatforms(itemMap);
            int movingPlatformCount = movingPlatforms.length;
            int movingPlatformStart = 0;
            int [] scenery = filterScenery(itemMap);
            int sceneryCount = scenery.length;
            int sceneryStart = 0;
            int [] springs = filterSprings(itemMap);
            int springCount = springs.length;
            int springStart = 0;
            int [] fruits = filterFruits(itemMap);
            int fruitCount = fruits.length;
            int fruitStart = 0;
            int [] obstacles = filterObstacles(itemMap);
            int obstacleCount = obstacles.length;
            int obstacleStart = 0;
            int [] hazards = filterHazards(itemMap);
            int hazardCount = hazards.length;
            int hazardStart = 0;
            // Single enemy projectile: x, y, image id (0 none, 215 bursting), frame and remaining
            // frames of downward drift.
            int [] enemyShot = new int[5];
            // Set by answering yes to the return-to-title question; ends the level with false.
            int quit = 0;
            // Set when the boss stage begins; it stops the pause code from granting the dash and
            // keeps the boss from being created twice.
            int bossStarted = 0;
            // Once set, ground and platforms no longer hold the hero, who falls out of the play
            // area and ends the life.
            int dying = 0;
            // Set once the goal or the boss is beaten: input stops and the hero walks right.
            int finished = 0;
            // Set by any visible enemy while auto fire is on; each throw clears it.
            int canFire = 0;
            int refillHealth = 0;
            // Helper following the hero: x, y, image id (0 none, 210 shield, 212 slower drain) and
            // age in frames.
            int [] companion = new int[4];
            // 0 iris open and closing, -1 held open, 256 or more fully closed.
            int irisClosed = 0;
            // Frames spent on the tally screen.
            int endingCounter = 0;
            int fruitsCollected = 0;
            int screenWidth = getWidth()/stepSize;
            
            setSoftkey(0,null);
            setSoftkey(1,null);
            // Intro card for 40 ticks showing world, stage, score, hero and lives.
            for(int j = 0; j < 40; ++j)
            {
                translateGraphics(screenGraphics,0,0);
                screenGraphics.setColor( rgb( 51,0,153 ) );
                fillRectangle(screenGraphics,0,0,getWidth()/stepSize-0,getHeight()/stepSize-0);
                translateGraphics(screenGraphics,0,-5);
                drawImage(screenGraphics,images[textIndex[224]],(getWidth()/stepSize-0)/2 - 36, (getHeight()/stepSize-0)/2-30 );
                
                // For worlds 2 and above image 250 replaces the world digit.
                if(backgroundWorld == 0) 
                    drawImage(screenGraphics,images[textIndex[241+world]],(getWidth()/stepSize-0)/2 - 10+3, (getHeight()/stepSize-0)/2-30 );
                else
                    drawImage(screenGraphics,images[textIndex[250]],(getWidth()/stepSize-0)/2 - 10+3, (getHeight()/stepSize-0)/2-30 );
                
                drawImage(screenGraphics,images[textIndex[226]],(getWidth()/stepSize-0)/2+4, (getHeight()/stepSize-0)/2-30 );
                drawImage(screenGraphics,images[textIndex[241+style]],(getWidth()/stepSize-0)/2 + 30, (getHeight()/stepSize-0)/2-30 );
                drawImage(screenGraphics,images[textIndex[225]],(getWidth()/stepSize-0)/2 - 36, (getHeight()/stepSize-0)/2-15 );
                int xx = (getWidth()/stepSize-0)/2+35+7;
                for(int i = 1; i <= 10000000; i *= 10)
                {
                    int digit = score / i; digit = digit % 10;
                    drawImage(screenGraphics,images[textIndex[240+digit]],xx,(getHeight()/stepSize-0)/2-15);
                    xx -= 7;
                }
                if(secondHero)
                    drawImage(screenGraphics,images[textIndex[223]],(getWidth()/stepSize-0)/2-25,(getHeight()/stepSize-0)/2+13);
                else
                    drawImage(screenGraphics,images[textIndex[222]],(getWidth()/stepSize-0)/2-25,(getHeight()/stepSize-0)/2+13);

                drawImage(screenGraphics,images[textIndex[250]],(getWidth()/stepSize-0)/2+0, (getHeight()/stepSize-0)/2+15 );
                drawImage(screenGraphics,images[textIndex[240+lives]],(getWidth()/stepSize-0)/2+10, (getHeight()/stepSize-0)/2+15 );
                translateGraphics(screenGraphics,0,0);
                flushScreen();
                try { pause(10); } catch(Exception e) { }
                while(timer == tick) pause(10);
                timer = tick;
            }
            // Makes the first frame put up the pause and title softkeys.
            menuDone = true;

            // Stage 3 is the boss stage with track 0; stage 1 uses track 6, the others track 5.
            if(style == 3) playSound(0);    
            else    if(style == 1) playSound(6); 
            else playSound(5);                
            
            System.gc();    
            
            paused = false;    
            // Drops keys held through the intro.
            resetKeys();
            
            while(quit == 0)
            {
                // Reset every frame, so the pause code has to be entered within one pause.
                int pauseCheatProgress = 0;
                
                while(paused)
                {
                    // irisClosed drives the closing iris: 256-irisClosed is its diameter. Once
                    // it reaches 0 the level is over, so a pending pause is dropped.
                    if(256-irisClosed <= 0) 
                    { 
                        paused = false; 
                        break; 
                    }
                    
                    translateGraphics(screenGraphics,0,0);
                    screenGraphics.setColor( 51,0,153 );
                    fillRectangle(screenGraphics,0,30+topOffset,getWidth()/stepSize,20);
                    screenGraphics.setColor( rgb( 255,255,255 ) );
                    drawText(screenGraphics,texts.getText("game.pause"),(getWidth()/stepSize-stringWidth(font,texts.getText("game.pause")))/2,30+topOffset+(20-fontHeight(font))/2+fontHeight(font)+1);
                    // The pause screen draws once and waits; a finished code breaks out, so the
                    // banner is redrawn and the pause goes on.
                    menuDone = false;
                    setSoftkey(0,texts.getText("softkey.continue"));
                    setSoftkey(1,null);
                    
                    flushScreen();
                    
                    while(!menuDone)
                    {
                        int [] buttons = pollKeys();

                        // Matching keys advance the code; other keys do not reset it here.
                        if(pauseCode.length > pauseCheatProgress && buttons[pauseCode[pauseCheatProgress]]==1) 
                        {
                            pauseCheatProgress++;
                            if(pauseCode.length <= pauseCheatProgress)    
                            {
                                // Costs 1000 points, floored at 0.
                                if((score -= 1000) < 0) score = 0;
                                powerLevel = 2; 
                                // No dash is granted during a boss fight.
                                if(bossStarted == 0) powerUp = true;
                                playSound(12);    
                                break; 
                            }    
                        }    
                        
                        // Resume; level music restarts only in the modes that play it.
                        if(buttons[4] == 1)
                        {
                            try { if(((settings>>4)&2) != 0) { restartMusic(); } } catch(Exception e) { }
                            paused = false;
                            menuDone = true;
                            break;
                        }
                        pause(100);
                    }
                }
                
                while(inMenu)
                {
                    try { pause(100); } catch(Exception e) { }
                    translateGraphics(screenGraphics,0,0);
                    screenGraphics.setColor( 51,0,153 );
                    fillRectangle(screenGraphics,0,30+topOffset,getWidth()/stepSize,42);
                    screenGraphics.setColor( rgb( 255,255,255 ) );
                    drawText(screenGraphics,texts.getText("game.title"),(getWidth()/stepSize-stringWidth(font,texts.getText("game.title")))/2,30+topOffset+(20-fontHeight(font))/2+fontHeight(font)+1);
                    drawText(screenGraphics,texts.getText("game.backmenu"),(getWidth()/stepSize-stringWidth(font,texts.getText("game.backmenu")))/2,30+topOffset+(20-fontHeight(font))/2+fontHeight(font)*2+2);
                    setSoftkey(0,texts.getText("game.yes"));
                    setSoftkey(1,texts.getText("game.no"));
                    flushScreen();
                    int [] buttons = pollKeys();
                    // Yes stops music and marks the level for quitting after this frame.
                    if(buttons[4] == 1)    { try { stopMusic(); } catch(Exception e) { } quit = 1; inMenu = false; break; }
                    // Neither key yet: keep asking.
                    if(buttons[5] != 1)    { pause(10); continue; }
                    try { if(((settings>>4)&2) != 0) { restartMusic(); } } catch(Exception e) { }
                    menuDone = true;
                    inMenu = false;
                    break;
                }
                
                while(timer == tick) pause(10);
                // If a frame takes longer than a tick, the next wait returns at once, so the game
                // slows down rather than skipping frames.
                timer = tick;
                playerX += speed;
                // The helper is carried with the hero's move before it steers toward them.
                companion[0] += speed;
                // The hero cannot walk back past the camera's left edge.
                if(playerX < hX) playerX = hX;
                // The camera only scrolls right, keeping the hero at most 48 px from the left
                // edge.
                if(playerX - hX > 48)   hX = playerX - 48;
                // Clamps the camera at the level's right end.
                if(hX+screenWidth > cellLength*16)   hX=cellLength*16-screenWidth;
                // Foot probes 2 and 13 px into the 16-px-wide hero.
                int pos1 = playerX+2;
                int pos2 = playerX+13;
                if(speed != 0)
                {
                    int pos;
                    if(speed < 0) pos = pos1;
                    else    pos = pos2;
                    // walking into a wall; a jump is given if the step is low enough
                    if(ground[pos/4] + 5 <= playerY + 32)    
                    {
                        // On the ground, a wall no more than 20 px above the feet triggers a hop.
                        // Example: feet at 64 and a column top at 50 is a wall (55 <= 64) and low
                        // enough (70 >= 64), so the hero hops.
                        if(onGround != 0 && ground[pos/4] + 20 >= playerY + 32) { playerYSpeed = -10; playSound(9); }
                        // Undo the move and stop; the probes follow the restored x.
                        playerX -= speed; 
                        pos1 = playerX+2;
                        pos2 = playerX+13;
                        speed = 0;
                    }
                }
                playerY += playerYSpeed;        
                // Recomputed below from what the hero stands on this frame.
                onGround = 0;    
                // A dying hero ignores ground, springs and platforms.
                if(dying == 0)
                {
                    int groundHeight1 = ground[pos1/4] - 32;
                    int groundHeight2 = ground[pos2/4] - 32;
                    // Either foot at or below its ground snaps the hero onto the higher of the two
                    // (the smaller y).
                    if(playerY >= groundHeight1 || playerY >= groundHeight2)
                    {
                        if(groundHeight1 < groundHeight2)    
                            playerY = groundHeight1;
                        else                                 
                            playerY = groundHeight2;
                        playerYSpeed = 0; onGround = 1;
                        // Landing does not cut a throw animation short.
                        if(pose != 4) pose = 0;
                    }
                    // Springs: x, y, used flag.
                    for(int i = springStart; i < springCount; i += 3)
                    {
                        int helpX = springs[i+0] + 32;
                        int helpY = springs[i+1] - 32;
                        if(springs[i+2] == 0) helpY += 7;
                        // Entries are in x order, so the first one past the screen ends the check.
                        if(helpX-hX >= screenWidth) break;
                        // The test of the old y (playerY-playerYSpeed) against the new y
                        // catches falls that pass the spring top within one frame. An unused
                        // spring's top sits 7 px lower and launches with -18 once, then acts as
                        // plain ground.
                        if(helpX-hX >= -48 && pos2 >= helpX && pos1 < helpX + 16
                            && playerY - playerYSpeed <= helpY && playerY >= helpY)
                        {
                            playerY = helpY;
                            if(springs[i+2] == 0) { playSound(9); springs[i+2] = 1; playerYSpeed = -18; pose = 3; drawStep = 0; }
                            else { playerYSpeed = 0; onGround = 1; if(pose != 4) pose = 0; }
                        }
                    }
                    // Platforms: x, y, image id, axis (1 horizontal, 2 vertical), min, max, a
                    // spare field and velocity ±1.
                    for(int i = movingPlatformStart; i < movingPlatformCount; i += 8)
                    {
                        int helpX = movingPlatforms[i+0] + 32;
                        int helpY = movingPlatforms[i+1] - 32;
                        int type = movingPlatforms[i+2];
                        if(helpX-hX >= screenWidth) break;
                        if(helpX-hX >= -48)
                        {
                            int over = 0;
                            // Width by type: 100 is 64 px, 101-102 are 32 px and 103-104 are 48
                            // px.
                            int w = 64;
                            if(type>100) w=32;
                            if(type>102) w=48;
                            // Landing uses the same old-y/new-y test as springs.
                            if(pos2 >= helpX && pos1 < helpX + w
                                    && playerY - playerYSpeed <= helpY && playerY >= helpY)
                            {
                                playerY = helpY; playerYSpeed = 0;
                                over = 1; onGround = 1; if(pose != 4) pose = 0;
                            }
                            if(movingPlatforms[i+3] == 1)     
                            {
                                movingPlatforms[i+0] += movingPlatforms[i+7];     
                                // A horizontal platform carries a hero standing on it.
                                if(over != 0) playerX += movingPlatforms[i+7];
                                // Velocity flips at the limits, so the platform shuttles between
                                // min and max.
                                if(movingPlatforms[i+0] <= movingPlatforms[i+4]) movingPlatforms[i+7] = 1;
                                if(movingPlatforms[i+0] >= movingPlatforms[i+5]) movingPlatforms[i+7] = -1;
                            }
                            if(movingPlatforms[i+3] == 2)    
                            {
                                movingPlatforms[i+1] += movingPlatforms[i+7];    
                                // A vertical platform moves a hero standing on it up or down with
                                // it.
                                if(over != 0) playerY += movingPlatforms[i+7];
                                if(movingPlatforms[i+1] <= movingPlatforms[i+4]) movingPlatforms[i+7] = 1;
                                if(movingPlatforms[i+1] >= movingPlatforms[i+5]) movingPlatforms[i+7] = -1;
                            }
                        }
                    }
                }
                // Gravity adds 2 px per frame every frame, even when standing; landing resets it.
                playerYSpeed += 2;
                // Friction slows walking by 1 per frame, except while knocked back.
                if(pose != 5)
                {
                    if(speed < 0) speed++;
                    if(speed > 0) speed--;
                }
                
                // An external finish request ends the level at once: irisClosed 256 leaves no
                // iris, so the tally starts next frame. The world 1 boss stage grants the same
                // rewards as beating its boss.
                if(finishRequested)
                {
                    setSoftkey(0,null);
                    setSoftkey(1,null);
                    stopMusic();
                    finished = 1;
                    irisClosed = 256;
                    speed = 4; direction = 1;
                    finishRequested = false;
                    if(world == 1 && style == 3)    { secondHero = true; arcShots = true; }
                }
                // External request: shows a credits screen until key 4 or 5 is pressed; paused is
                // set so the pause banner follows.
                if(creditsRequested)
                {
                    creditsRequested = false;
                    paused = true;
                    stopMusic();
                    setSoftkey(0,"\u8fd4\u56de");
                    setSoftkey(1,null);
                    int [] buttons;
                    do
                    {
                        screenGraphics.setColor( rgb( 51,0,153 ) );
                        fillRectangle(screenGraphics,0,0,getWidth()/stepSize-0,getHeight()/stepSize-0);    
                        screenGraphics.setColor( rgb( 255,255,255 ) );
                        drawText(screenGraphics,"\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d",(getWidth()-font.stringWidth("\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d"))/2,getHeight()/2-2*(fontHeight(font)+2));
                        drawText(screenGraphics,"\u5f20\u4e09 \u795d\u60a8 ",(getWidth()-font.stringWidth("\u5f20\u4e09 \u795d\u60a8"))/2,getHeight()/2-(fontHeight(font)+2));
                        drawText(screenGraphics,"        \u73a9\u7684\u6109\u5feb\uff01",(getWidth()-font.stringWidth("        \u73a9\u7684\u6109\u5feb\uff01"))/2,getHeight()/2);
                        drawText(screenGraphics,"contact@mail.example",(getWidth()-font.stringWidth("contact@mail.example"))/2,getHeight()/2+(fontHeight(font)+2));
                        drawText(screenGraphics,"\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d",(getWidth()-font.stringWidth("\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d"))/2,getHeight()/2+2*(fontHeight(font)+2));
                        flushScreen();
                        buttons = pollKeys();
                    }
                    while(buttons[4] != 1 && buttons[5] != 1);
                }
                // Normal stages end four cells before the right edge: the jingle plays once and
                // the hero walks right on its own.
                if(style < 3)
                {
                    if(playerX >= (cellLength-4)*16)    
                    {
                        if(finished == 0) { playSound(1); }    
                        finished = 1; speed = 4; direction = 1;
                    }
                    // The hero never passes the level end.
                    if(playerX >= cellLength*16)
                    {
                        playerX = cellLength*16;    
                    }
                }
                else if(playerX >= (cellLength-8)*16 || bossStarted != 0)    
                {
                    // boss stage: the screen keeps scrolling towards the boss
                    hX+=3;
                    // The camera creeps right 3 px per frame until it reaches the level end.
                    if(hX+screenWidth > cellLength*16) hX=cellLength*16-screenWidth;
                    if(bossStarted == 0)
                    {
                        // Entering the boss stage cancels a dash with a knockback and one lost
                        // pip.
                        if(powerUp)
                        {
                            powerUp = false;
                            drawStep = 0;
                            pose = 5;
                            playerYSpeed = -10;
                            speed = direction*4;
                            playSound(12);
                            playerHealth--;
                        }        
                        // Health refills one pip per frame to full for the fight.
                        refillHealth = 1;
                        bossStarted = 1;
                        // Ordinary enemies are replaced by the boss alone in slot 0: x two cells
                        // from the end, y 24, type 170 or 172, hits 4 or 6 in field 3 and
                        // direction -1 in field 5.
                        hazards = new int[16];                    
                        hazardCount = hazards.length;
                        hazardStart = 0;
                        hazards[0] = (cellLength-2)*16;         
                        hazards[1] = 24;                         
                        hazards[2] = 170+world*2;    
                        hazards[3] = 4+world*2;        
                        hazards[5] = -1;                            
                    }
                }
                // Health drain, death and input only run until the level is finished.
                if(finished == 0)
                {
                    if(refillHealth != 0)    
                    {
                        // At full health the refill stops and the normal drain resumes.
                        if(++playerHealth > fullHealth) { playerHealth = fullHealth; refillHealth = 0; }
                        System.gc();
                    }
                    else
                    {
                        // Otherwise about one pip drains every 80 frames, 40 with the 212 helper;
                        // eating fruit resets the count.
                        int rate = 80;
                        if(companion[2] == 212) rate = 40;    
                        if(++damageCounter > rate) { damageCounter = 0; playerHealth--; }
                    }
                    // Health below 0 starts the death jump once; from then on the hero falls
                    // through the ground.
                    if(playerHealth < 0)
                    {
                        if(dying == 0 && finished == 0)
                        {
                            pose = 16;
                            direction = 1;
                            drawStep = 0;
                            dying = 1;
                            speed = 0;
                            playerYSpeed = -12;
                        }
                        // Alternates the dying frame every frame.
                        drawStep = drawStep+1 & 1;
                    }
                    
                    // A dash runs right at 3 px per frame whatever is pressed.
                    if(powerUp)
                    {
                        direction = 1;
                        speed = 3;
                    }
                    int [] buttons = pollKeys();
                    // Pause: music stops and the next pass enters the pause loop.
                    if(buttons[4]==1)
                    {
                        try{ stopMusic(); } catch(Exception e) {}
                        paused = true;
                        continue;
                    }
                    // Back: music stops and the next pass asks about returning to the title.
                    if(buttons[5]==1) { try{ stopMusic(); } catch(Exception e) {}  inMenu = true; continue; }
                    if(pose != 5 && dying == 0)
                    {
                        // Held keys accelerate by 2 up to ±3; facing only changes on the ground.
                        // During a dash left slows to 2 and right speeds up to 4, both still
                        // moving right.
                        if(buttons[2] > 0) { if(onGround != 0) direction = -1; if(powerUp) speed = 2; else {speed -= 2; if(speed < -3) speed = -3;} }
                        if(buttons[3] > 0) { if(onGround != 0) direction = 1; if(powerUp) speed = 4; else {speed += 2; if(speed > 3) speed = 3;} }
                        // Jump only on the first poll of a press and only from the ground.
                        if(buttons[0] == 1 && onGround != 0) {
                            playSound(9); 
                            playerYSpeed = -12; pose = 3; drawStep = 0; }
                        if(buttons[6] == 1) { autoFire = (autoFire == 0) ? 1 : 0; }
                    }
                    if(dying == 0)
                    {
                        if(shotCooldown > 0) shotCooldown--;
                        // A throw needs shot power, an enemy on screen (canFire), no cooldown and
                        // no knockback; it takes the first free slot.
                        if(powerLevel != 0 && canFire != 0 && shotCooldown == 0 && pose != 5)
                        {
                            for(int i = 0; i < 12; i += 6)
                            {    
                                if(shoot[i+4] == 0)
                                {
                                    shoot[i+0] = playerX;
                                    shoot[i+1] = playerY+8;
                                    // Speed is 4 plus twice the power, 6 or 8 px per frame, and
                                    // always rightward while dashing.
                                    if(powerUp) shoot[i+2] = 4+powerLevel*2;
                                    else shoot[i+2] = direction*(4+powerLevel*2);
                                    shoot[i+3] = 0;
                                    // The state mirrors the power: 1 bounces off armour, 2 breaks
                                    // it.
                                    shoot[i+4] = powerLevel;
                                    shoot[i+5] = 0;
                                    // Five frames between throws.
                                    shotCooldown = 5; 
                                    pose = 4;
                                    drawStep = 0;
                                    canFire = 0;
                                    // With arcShots, shots start upward (-6) at half speed and so
                                    // travel in an arc.
                                    if(arcShots) { shoot[i+3]=-6; shoot[i+2] /= 2; }
                                    break;
                                }
                            }
                        }    
                    }
                }
                
                int idx;
                // The header index is valid only while x is in the first four quarters; beyond
                // them the colour holds. Each channel moves one step per frame, so a change of 200
                // takes 200 frames.
                if((idx=(playerX-32)/512*4) < header.length)
                {
                    int r = header[idx+1] & 255;
                    int g = header[idx+2] & 255;
                    int b = header[idx+3] & 255;
                    if(skyColor > r) skyColor--;
                    else if(skyColor < r) skyColor++;
                    if(skyColorGreen > g) skyColorGreen--;
                    else if(skyColorGreen < g) skyColorGreen++;
                    if(skyColorBlue > b) skyColorBlue--;
                    else if(skyColorBlue < b) skyColorBlue++;
                }
                
                translateGraphics(screenGraphics,0,topOffset);
                screenGraphics.setColor(rgb(skyColor,skyColorGreen,skyColorBlue));
                // The play area is 96 px high, filled with the current sky colour.
                fillRectangle(screenGraphics,0,0,screenWidth,96);

                int irisSize = 256-irisClosed;
                // Once the iris has fully closed the tally screen is drawn instead.
                if(irisSize > 0) 
                {
                    // Each draw loop notes the first entry it drew and next frame starts there,
                    // skipping what the camera has passed; if nothing was drawn it starts from 0
                    // again.
                    int first = sceneryCount;
                    int i = sceneryStart;
                    sceneryStart = 0;
                    for(; i < sceneryCount; i += 3)
                    {
                        int helpX = scenery[i+0]+32-hX;
                        if(helpX > screenWidth) break;
                        // The 48-px margin keeps wide sprites drawn as they leave the left edge.
                        if(helpX >= -48)
                        {
                            drawImage(screenGraphics,images[textIndex[scenery[i+2]]],helpX,scenery[i+1]);
                            if(first > i) first = i;
                        }
                    }
                    if(first < sceneryCount) sceneryStart = first;
                    
                    first = movingPlatformCount;
                    i = movingPlatformStart;
                    movingPlatformStart = 0;
                    for(; i < movingPlatformCount; i += 8)
                    {
                        int helpX = movingPlatforms[i+0]+32-hX;
                        if(helpX > screenWidth) break;
                        if(helpX >= -48 && helpX < screenWidth)
                        {
                            drawImage(screenGraphics,images[textIndex[movingPlatforms[i+2]]],helpX,movingPlatforms[i+1]);
                            if(first > i) first = i;
                        }
                    }
                    if(first < movingPlatformCount) movingPlatformStart = first;
                    
                    first = springCount;
                    i = springStart;
                    springStart = 0;
                    for(; i < springCount; i += 3)
                    {
                        int helpX = springs[i+0]+32-hX;
                        if(helpX > screenWidth) break;
                        if(helpX >= -48)
                        {
                            if(springs[i+2] > 0) drawImage(screenGraphics,images[textIndex[116]],helpX,springs[i+1]);
                            else drawImage(screenGraphics,images[textIndex[115]],helpX,springs[i+1]);
                            if(first > i) first = i;
                        }
                    }
                    if(first < springCount) springStart = first;
                    
                    first = fruitCount;
                    i = fruitStart;
                    fruitStart = 0;
                    for(; i < fruitCount; i += 3)
                    {
                        int fx = fruits[i+0]+32-hX;
                        int fy = fruits[i+1];
                        int ftype = fruits[i+2];
                        if(fx > screenWidth) break;
                        if(fx >= -48)
                        {
                            // Pickup when the hero's centre column and a point 18 px below the
                            // hero's top are both inside the 16-px fruit.
                            if(fx < playerX+7-hX && fx+16 > playerX+7-hX && fy < playerY+18 && fy+16 > playerY+18 && dying == 0)
                            {
                                // An x of -128 puts it at -96-hX on screen, past the -48 cutoff,
                                // so it is never drawn again; removed entries elsewhere use -128
                                // or -127 the same way.
                                fruits[i+0] = -128;
                                // Types 105-107 give one pip, 108-110 two, capped at 8.
                                if(ftype < 108) playerHealth++;
                                else playerHealth += 2;
                                if(playerHealth > fullHealth) playerHealth = fullHealth;
                                score += 100;
                                fruitsCollected++;
                                playSound(10);
                                damageCounter = 0;
                            }
                            else
                            {
                                drawImage(screenGraphics,images[textIndex[ftype]],fx,fy);
                                if(first > i) first = i;
                            }
                        }
                    }
                    if(first < fruitCount) fruitStart = first;
                    
                    first = obstacleCount;
                    i = obstacleStart;
                    obstacleStart = 0;
                    for(; i < obstacleCount; i += 4)
                    {
                        int ox = obstacles[i+0]+32;
                        int oy = obstacles[i+1]-32;
                        int otype = obstacles[i+2];
                        if(ox-hX > screenWidth) break;
                        if(ox-hX >= -48)
                        {
                            // Types 215-217 are the burst animation, one frame each, after which
                            // the obstacle is removed.
                            if(obstacles[i+2] >= 215)
                            {
                                if(++obstacles[i+2] > 217) obstacles[i+0] = -127;
                                else drawImage(screenGraphics,images[textIndex[obstacles[i+2]]],ox-hX,oy+32);
                            }
                            else
                            {
                                // Contact: the hero's centre column lies inside the 16-px obstacle
                                // and the obstacle's top is above the hero's top plus 17.
                                if(ox < playerX+7 && ox+16 > playerX+7 && oy < playerY-15 && dying == 0)
                                {
                                    // The 210 helper shields the hero: the obstacle bursts
                                    // instead.
                                    if(companion[2] == 210) obstacles[i+2] = 215;
                                    else if(obstacles[i+2] >= 117 && !powerUp)
                                    {
                                        // Type 117 kills outright unless the hero is dashing.
                                        pose = 18; direction = 1; drawStep = 0;
                                        dying = 1; speed = 0; playerYSpeed = -12;
                                    }
                                    else
                                    {
                                        // Types 113/114, and 117 while dashing, knock the hero
                                        // back and cost a pip; a dash absorbs the hit and bursts
                                        // the obstacle.
                                        if(powerUp) { obstacles[i+2] = 215; powerUp = false; }
                                        playSound(12);
                                        drawStep = 0; pose = 5;
                                        playerYSpeed = -10; speed = direction*4;
                                        playerHealth--;
                                    }
                                }
                                // 113 and 114 can be shot: power-1 stones bounce back at half
                                // speed and are counted for the thrower enemy, while power-2 shots
                                // break them for 100 points.
                                if(otype == 113 || otype == 114)
                                {
                                    if(autoFire != 0) canFire = 1;
                                    for(int j = 0; j < 12; j += 6)
                                    {
                                        if((shoot[j+4] == 1 || shoot[j+4] == 2) && shoot[j+0]+7 >= ox && shoot[j+0]+7 <= ox+16
                                                && shoot[j+1]+7 >= oy+32 && shoot[j+1]+7 <= oy+48)
                                        {
                                            if(shoot[j+4] == 1)
                                            {
                                                bouncedShots++;
                                                playSound(11);
                                                shoot[j+4] = 4;
                                                shoot[j+2] = -shoot[j+2]/2;
                                            }
                                            else
                                            {
                                                score += 100;
                                                obstacles[i+0] = -128;
                                                shoot[j+4] = 3;
                                                shoot[j+5] = 0;
                                                playSound(8);
                                            }
                                        }
                                    }
                                }
                                // Only type 117 advances its counter, switching image every 4
                                // frames (117 for four frames, then 118); 113 and 114 keep a
                                // counter of 0.
                                drawImage(screenGraphics,images[textIndex[obstacles[i+2] + (obstacles[i+3]/4 & 1)]],ox-hX,oy+32);
                                if(obstacles[i+2] == 117) obstacles[i+3]++;
                            }
                            if(first > i) first = i;
                        }
                    }
                    if(first < obstacleCount) obstacleStart = first;
                    
                    {
                        // Tiles are drawn from two cells left of the camera; a cell's screen x is
                        // cell*16 - hX. With hX 37 drawing starts at cell 0 at x -37.
                        int helpOffset = -(hX % 16) - 32;
                        int cell = hX/16 - 2;
                        for(; helpOffset <= screenWidth; helpOffset += 16)
                        {
                            if(tiles[cell] >= 0)
                            {
                                int yOffset;
                                try
                                {
                                    // Tiles mapped to image positions 4 and 7 are drawn 16 px
                                    // higher; an invalid id falls back to no offset.
                                    if(textIndex[tiles[cell]] != 4 && textIndex[tiles[cell]] != 7) yOffset = 0;
                                    else yOffset = 16;
                                }
                                catch(Exception e)
                                { 
                                    yOffset = 0;
                                }
                                // Tile y is the cell height rounded down to a multiple of 16.
                                drawImage(screenGraphics,images[textIndex[tiles[cell]]],helpOffset,(cells[cell]&240)-yOffset);
                            }
                            cell++;
                        }    
                    }
                    
                    // Hazards: x, y, type, then five per-type fields in slots 3-7.
                    first = hazardCount;
                    int h = hazardStart;
                    hazardStart = 0;
                    for(; h < hazardCount; h += 8)
                    {
                        int hx = hazards[h+0] + 32;
                        int hy = hazards[h+1];
                        int type = hazards[h+2];
                        // Per-enemy results set by the type branches and handled after them:
                        // touchX/touchY is the contact point (-1 for none), and the hit fields
                        // give the box a shot must reach, its points and the defeated type.
                        int touchX = -1;
                        int touchY = -1;
                        int hitX = -1;
                        int hitY = -1;
                        int hitWidth = 0;
                        int hitPoints = 0;
                        // deadBounce makes the defeated sprite hop up (-6) before it falls.
                        int deadType = 0;
                        int deadBounce = 0;
                        // Points awarded when the 210 helper destroys this enemy on contact.
                        int touchPoints = 0;
                        if(hx-hX > screenWidth) break;
                        if(hx-hX >= -48)
                        {
                            // Eggs: 111 cracks to 112 when hit; breaking 112 releases what field 3
                            // holds.
                            if(type == 111 || type == 112)
                            {
                                if(hy < 80)
                                {
                                    int hit = 0;
                                    drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                    touchX = hx+7;
                                    touchY = hy+7;
                                    for(int s = 0; s < 12; s += 6)
                                    {
                                        if((shoot[s+4] == 1 || shoot[s+4] == 2) && shoot[s+0]+7 >= hx && shoot[s+0]+7 <= hx+16
                                                && shoot[s+1]+7 >= hy && shoot[s+1]+7 <= hy+16)
                                        {
                                            shoot[s+4] = 3;
                                            shoot[s+5] = 0;
                                            playSound(12);
                                            hit = 1;
                                        }
                                    }
                                    // Field 6 set means the egg was kicked.
                                    if(hazards[h+6] != 0)
                                    {
                                        // a kicked egg flies until it lands
                                        touchX = -1;
                                        // It flies with field 4 as x speed and field 5 as y speed,
                                        // falling 2 px per frame faster each frame, and breaks
                                        // when it lands.
                                        hazards[h+0] += hazards[h+4];
                                        hazards[h+1] += hazards[h+5];
                                        hazards[h+5] += 2;
                                        if(hazards[h+1] > ground[(hazards[h+0]+7+32)/4]-16)
                                        {
                                            hit = 1;
                                            hazards[h+1] = ground[(hazards[h+0]+7+32)/4]-16;
                                        }
                                    }
                                    if(hit != 0)
                                    {
                                        // Release: with no shot power a 200 stone appears;
                                        // otherwise field 3 value 1 gives a 204 stone, 2 the 214
                                        // dash item, 3 and 4 a 210 or 212 helper at the egg, and
                                        // anything else nothing.
                                        if(type == 111) hazards[h+2] = 112;
                                        else if(powerLevel == 0) hazards[h+2] = 200;
                                        else if(hazards[h+3] == 1) hazards[h+2] = 204;
                                        else if(hazards[h+3] == 2) hazards[h+2] = 214;
                                        else if(hazards[h+3] == 3)
                                        {
                                            companion[0] = hazards[h+0];
                                            companion[1] = hazards[h+1];
                                            companion[2] = 210;
                                            companion[3] = 0;
                                            hazards[h+0] = -127;
                                        }
                                        else if(hazards[h+3] == 4)
                                        {
                                            companion[0] = hazards[h+0];
                                            companion[1] = hazards[h+1];
                                            companion[2] = 212;
                                            companion[3] = 0;
                                            hazards[h+0] = -127;
                                        }
                                        else hazards[h+0] = -128;
                                    }
                                    // Any live enemy on screen allows the next throw while auto
                                    // fire is on.
                                    if(autoFire != 0) canFire = 1;
                                }
                            }
                            else if(type == 119)                    
                            {
                                // Type 119 hangs until the hero's x comes within 4 px of its own,
                                // then falls; landing or a hit turns it into 120, a hit scoring
                                // 20.
                                touchPoints = 20;
                                touchX = hx + 7; touchY = hy + 7;    
                                // Once below the play area it is removed.
                                if(hazards[h+1] >= 80)   hazards[h+0] = -128;
                                else
                                {
                                    drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                    for(int s = 0; s < 12; s += 6)
                                    {
                                        if((shoot[s+4] == 1 || shoot[s+4] == 2) && shoot[s+0]+7 >= hx && shoot[s+0]+7 <= hx+16
                                                && shoot[s+1]+7 >= hy && shoot[s+1]+7 <= hy+16)
                                        {
                                            score += 20;
                                            hazards[h+2] = 120;
                                            hazards[h+3] = 0;
                                            shoot[s+4] = 3;     
                                            shoot[s+5] = 0; 
                                            playSound(8);
                                        }
                                    }
                                    if(hazards[h+4] > 0 || hazards[h+0]+32-playerX < 4)
                                    {
                                        hazards[h+4] += 2;
                                        hazards[h+1] += hazards[h+4];
                                        if(hazards[h+1] >= ground[(hazards[h+0]+7+32)/4]-16)
                                        {
                                            hazards[h+1] = ground[(hazards[h+0]+7+32)/4]-16;
                                            hazards[h+2] = 120;
                                            hazards[h+3] = 0;
                                        }
                                    }
                                    if(autoFire != 0) canFire = 1;
                                }
                            }
                            else if(type == 120)                    
                            {
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                // Type 120 shows for six frames and then goes.
                                if(++hazards[h+3] > 5) hazards[h+0] = -128;
                            }
                            else if(type >= 121 && type <= 122)        
                            {
                                // Types 121/122 walk left 2 px per frame along the ground and swap
                                // images every 3 frames; their shot box spans ±15 around x and y.
                                touchPoints = 100;
                                if(++hazards[h+3] > 2)
                                {
                                    hazards[h+3] = 0; 
                                    if(hazards[h+2] == 121) hazards[h+2] = 122;
                                    else hazards[h+2] = 121;
                                }
                                touchX = hx + 15; touchY = hy + 15;    
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                for(int s = 0; s < 12; s += 6)
                                {
                                    if((shoot[s+4] == 1 || shoot[s+4] == 2) && shoot[s+0]+7 >= hx-15 && shoot[s+0]+7 <= hx+15
                                            && shoot[s+1]+7 >= hy-15 && shoot[s+1]+7 <= hy+15)
                                    {
                                        if(shoot[s+4] == 1) 
                                        {    
                                            bouncedShots++;
                                            playSound(11);
                                            shoot[s+4] = 4;
                                            shoot[s+2] = -shoot[s+2]/2;
                                        }
                                        else
                                        {    
                                            score += 100;
                                            hazards[h+0] = -128;
                                            shoot[s+4] = 3;     
                                            shoot[s+5] = 0; 
                                            playSound(8);
                                        }
                                    }
                                }
                                // Removed entries have negative x and stop moving.
                                if(hazards[h+0] > 0)
                                {
                                    hazards[h+0] -= 2;
                                    // Follows the ground 26 px above it; ground at 90 or lower on
                                    // screen means a pit and removes it.
                                    hazards[h+1] = ground[(hazards[h+0]+7+32)/4]-26;
                                    if(hazards[h+1] >= 64) hazards[h+0] = -128;
                                }
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 130 && type <= 131)     
                            {
                                touchPoints = 100;
                                // Types 130/131 fly left 1 px per frame on a wave: entry 8 gives
                                // 32767/1365 = 24 px of offset.
                                int waveY = hy + sineTable[hazards[h+4]%32]/1365;
                                if(++hazards[h+3] > 2)
                                {
                                    hazards[h+3] = 0; 
                                    if(hazards[h+2] == 130) hazards[h+2] = 131;
                                    else hazards[h+2] = 130;
                                }
                                touchX = hx + 7; touchY = waveY + 7;
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,waveY);
                                hitX = hx; hitY = waveY; hitWidth = 16; hitPoints = 200; deadType = 132; deadBounce = 1;
                                hazards[h+4]++;
                                hazards[h+0]--;
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 133 && type <= 134)     
                            {
                                // Types 133/134 creep left 1 px every 9 frames under gravity,
                                // stand on the ground and are removed once fallen to 80.
                                touchPoints = 10;
                                if(++hazards[h+3] > 8)
                                {
                                    hazards[h+3] = 0; 
                                    if(hazards[h+2] == 133) hazards[h+2] = 134;
                                    else hazards[h+2] = 133;
                                }
                                touchX = hx + 7; touchY = hy + 7;
                                hitX = hx; hitY = hy; hitWidth = 16; hitPoints = 20; deadType = 135; deadBounce = 1;
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                if(autoFire != 0) canFire = 1;
                                if(hazards[h+3] == 0) hazards[h+0]--;
                                hazards[h+1] += hazards[h+4] += 2;
                                if(hazards[h+1] > ground[(hazards[h+0]+7+32)/4]-16)
                                {
                                    hazards[h+1] = ground[(hazards[h+0]+7+32)/4]-16;
                                    hazards[h+4] = 0;
                                }
                                if(hazards[h+1] >= 80) hazards[h+0] = -127;
                            }
                            else if(type == 136)  
                            {
                                // Type 136 throws a 138 stone every nine frames or more while it
                                // holds bounced stones, no enemy shot is in flight and bit 10 of
                                // settings is clear; the stone drifts down for 6 frames.
                                touchPoints = 100;
                                // throws back the stones it has collected
                                if(++hazards[h+3] > 8 && bouncedShots > 0 && enemyShot[2] == 0 && (settings&1024) == 0)
                                {
                                    bouncedShots--;
                                    enemyShot[0] = hazards[h+0];
                                    enemyShot[1] = hazards[h+1];
                                    enemyShot[2] = 138;
                                    enemyShot[3] = 0;
                                    enemyShot[4] = 6;
                                    hazards[h+3] = 0; 
                                }
                                touchX = hx + 7; touchY = hy + 7;
                                drawImage(screenGraphics,images[textIndex[136]],hx-hX,hy);
                                hitX = hx; hitY = hy; hitWidth = 16; hitPoints = 100; deadType = 137; deadBounce = 1;
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 140 && type < 144)   
                            {
                                // Types 140-143 walk left 2 px per frame, stopped by rises, and
                                // jump with -10 from the ground when the hero is within 48 px to
                                // their left or past them; type+1 is the airborne image.
                                touchPoints = 200;
                                if(hazards[h+1] < 80)
                                {
                                    if(ground[(hazards[h+0]+7+32)/4]-16 <= hazards[h+1])
                                    {
                                        hazards[h+4] = 0;
                                        hazards[h+1] = ground[(hazards[h+0]+32+7)/4]-16;
                                        if(hazards[h+0]+32-playerX < 48) { hazards[h+4] = -10; hazards[h+1] -= 12; }
                                    }
                                    else
                                    {
                                        hazards[h+0] -= 2;
                                        if(ground[(hazards[h+0]+32+7)/4]-16 <= hazards[h+1]) hazards[h+0] += 2;
                                        hazards[h+1] += hazards[h+4];
                                        hazards[h+4] += 2;
                                    }
                                    touchX = hazards[h+0]+32+7;
                                    touchY = hazards[h+1]+7;
                                    if(hazards[h+1] < 80)
                                    {
                                        if(hazards[h+4] == 0) drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                        else drawImage(screenGraphics,images[textIndex[type+1]],hx-hX,hy);
                                    }
                                    hitX = hx; hitY = hy; hitWidth = 16; hitPoints = 100;
                                    // 140-141 turn into 142 without a hop, 142-143 into 144 with
                                    // one.
                                    if(type <= 141)    { deadType = 142; deadBounce = 0; }
                                    else            { deadType = 144; deadBounce = 1; }
                                    if(autoFire != 0) canFire = 1;
                                }
                            }
                            else if(type == 145 || type == 147)   
                            {
                                // Types 145/147 leap with gravity from field 6; after dropping to
                                // 80 their speed resets to field 3, so they leap again from below.
                                // Their shot box is 32 px wide.
                                touchPoints = 200;
                                hazards[h+6] += 2;
                                hazards[h+1] += hazards[h+6];
                                touchX = hx + 7; touchY = hy + 7;
                                if(hazards[h+1] >= 80) hazards[h+6] = hazards[h+3];
                                else drawImage(screenGraphics,images[textIndex[type]],hazards[h+0]+32-hX,hazards[h+1]);
                                hitX = hx; hitY = hy; hitWidth = 32; hitPoints = 100;
                                if(type == 145) { deadType = 147; deadBounce = 0; }
                                else { deadType = 148; deadBounce = 1; }
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 149 && type <= 151)    
                            {
                                // Types 149-151 walk left 2 px per frame, cycling three images
                                // every 5 frames.
                                touchPoints = 100;
                                if(++hazards[h+3] > 4)
                                {
                                    hazards[h+3] = 0; 
                                    hazards[h+2] = 149 + (hazards[h+2]-149+1)%3;
                                }
                                hazards[h+0] -= 2;
                                touchX = hx + 7 - 1; touchY = hy + 7;
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                hitX = hx; hitY = hy; hitWidth = 16; hitPoints = 100; deadType = 152; deadBounce = 1;
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 153 && type <= 155)        
                            {
                                // Types 153-155 stay put and cycle images every 2 frames; a hit is
                                // worth 10.
                                touchPoints = 100;
                                if(++hazards[h+3] > 1)
                                {
                                    hazards[h+3] = 0; 
                                    hazards[h+2] = 153 + (hazards[h+2]-153+1)%3;
                                }
                                touchX = hx + 7 - 1; touchY = hy + 7;
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                hitX = hx; hitY = hy; hitWidth = 16; hitPoints = 10; deadType = 156; deadBounce = 1;
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 157 && type <= 158)   
                            {
                                // Types 157/158 hang on a thread drawn from the top as a
                                // zero-width rectangle and move 1 px per frame between the y
                                // limits in fields 3 and 4.
                                touchPoints = 50;
                                if(++hazards[h+5] > 1)
                                {
                                    hazards[h+5] = 0; 
                                    hazards[h+2] = 157 + (hazards[h+2]-157+1)%2;
                                }
                                touchX = hx + 7; touchY = hy + 7;
                                // the spider hangs on a thread
                                screenGraphics.setColor(rgb(255,255,255));
                                drawRectOutline(screenGraphics,hx+7-hX,0,0,hy+3);
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                hitX = hx; hitY = hy; hitWidth = 16; hitPoints = 50; deadType = 159; deadBounce = 1;
                                if(hazards[h+6] == 0) hazards[h+1]++;
                                else hazards[h+1]--;
                                if(hazards[h+1] <= hazards[h+3]) hazards[h+6] = 0;
                                if(hazards[h+1] >= hazards[h+4]) hazards[h+6] = 1;
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 160 && type <= 163)    
                            {
                                // Types 160-163 wait until scrolled 16 px past the left edge, then
                                // run right 7 px per frame along the ground and leave at the right
                                // edge or in a pit.
                                touchPoints = 500;
                                if(hazards[h+4] == 0)
                                {
                                    if(hx-hX <= -16) hazards[h+4] = 1;
                                }
                                else
                                {
                                    if(++hazards[h+3] > 2) { hazards[h+3] = 0; hazards[h+2] ^= 1; }
                                    touchX = hx + 7; touchY = hy + 7;
                                    drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                    hitX = hx; hitY = hy; hitWidth = 32; hitPoints = 250;
                                    if(type <= 161)    { deadType = 162; deadBounce = 0; }
                                    else            { deadType = 164; deadBounce = 1; }
                                    hazards[h+0] += 7;
                                    hazards[h+1] = ground[(hazards[h+0]+7+32)/4]-15;
                                    if(hazards[h+0]+32-hX >= screenWidth) hazards[h+0] = -128;
                                    if(hazards[h+1] >= 80) hazards[h+0] = -128;
                                    if(autoFire != 0) canFire = 1;
                                }
                            }
                            else if(type >= 165 && type <= 166) 
                            {
                                // Types 165/166 bob ±8 px (32767/4096); while field 4 is 1 they
                                // wait until the hero is within 64 px to their left or past them,
                                // then drift left and down, no lower than y 64.
                                touchPoints = 50;
                                int waveY = hy + sineTable[hazards[h+4]%32]/4096;
                                if(++hazards[h+3] > 2)
                                {
                                    hazards[h+3] = 0; 
                                    hazards[h+2] = 165 + (hazards[h+2]-165+1)%2;
                                }
                                touchX = hx + 7; touchY = waveY + 7;
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,waveY);
                                hitX = hx; hitY = waveY; hitWidth = 16; hitPoints = 50; deadType = 167; deadBounce = 1;
                                if(hazards[h+4] != 1 || hazards[h+0]+32-playerX < 64)
                                {
                                    hazards[h+4]++;
                                    hazards[h+0]--;
                                    hazards[h+1]++;
                                    if(hazards[h+1] > 64) hazards[h+1] = 64;
                                }
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type == 168)
                            {
                                // Type 168 jumps across with the x speed in field 3 and gravity;
                                // after dropping to 80 its speed resets to field 4.
                                touchPoints = 100;
                                hazards[h+6] += 2;
                                hazards[h+0] += hazards[h+3];
                                hazards[h+1] += hazards[h+6];
                                touchX = hx + 7; touchY = hy + 15;
                                if(hazards[h+1] >= 80) hazards[h+6] = hazards[h+4];
                                else drawImage(screenGraphics,images[textIndex[type]],hazards[h+0]+32-hX,hazards[h+1]);
                                hitX = hx; hitY = hy; hitWidth = 32; hitPoints = 100; deadType = 169; deadBounce = 1;
                                if(autoFire != 0) canFire = 1;
                            }
                            else if(type >= 170 && type < 178)      
                            { 
                                // boss
                                if(finished != 0)
                                {
                                    // After defeat the boss falls from y 26 with growing speed and
                                    // drifts right by field 5 until y 72, keeping the iris held
                                    // open (-1).
                                    if(hazards[h+1] < 72)
                                    {
                                        drawImage(screenGraphics,images[textIndex[type+1]],hx-hX+hazards[h+5],hazards[h+1]);
                                        drawImage(screenGraphics,images[textIndex[180]],hx-hX,26);
                                        hazards[h+1] += hazards[h+3];
                                        hazards[h+3] += 2;
                                        hazards[h+5]++;
                                        // -1 keeps the player drawn and the iris held open while
                                        // the defeated boss falls (see the finished and
                                        // irisClosed tests below).
                                        irisClosed = -1;
                                        if(hazards[h+1] >= 72)
                                        {
                                            hazards[h+3] = 0;
                                            hazards[h+4] = 0;
                                            hazards[h+5] = 0;
                                            hazards[h+6] = 0;
                                        }
                                    }
                                    else
                                    {
                                        // Landed: 100 points per frame for 80 frames, 8000 in all;
                                        // at frame 90 the iris starts closing and the jingle
                                        // plays.
                                        if(hazards[h+4] < 80)
                                        {
                                            score += 100;
                                            // Drawn only when the counter and a tenth of it share
                                            // no set bits, which gives an irregular flicker.
                                            if((hazards[h+3] & hazards[h+3]/10) == 0) drawImage(screenGraphics,images[textIndex[180]],hx-hX,26);
                                        }
                                        hazards[h+3]++;
                                        hazards[h+4]++;
                                        if(hazards[h+4] == 90) { irisClosed = 0; playSound(1); }
                                    }
                                }
                                else
                                {
                                    // Field 7 is a pause after firing; otherwise field 4 counts
                                    // 0-7 and the boss steps 4 px each time it crosses a multiple
                                    // of 4, that is every 4 frames.
                                    if(hazards[h+7] == 0)
                                    {
                                        int step = hazards[h+4]/4;
                                        hazards[h+4] = hazards[h+4]+1 & 7;
                                        if(step != hazards[h+4]/4)
                                        {
                                            hx += hazards[h+5]*4;
                                            // Patrols between four and two cells from the end; at
                                            // the right end it fires a 181 shot if none is in
                                            // flight and pauses 10 frames.
                                            if(hx <= (cellLength-4)*16) hazards[h+5] = 1;
                                            if(hx >= (cellLength-2)*16)
                                            {
                                                hazards[h+5] = -1;
                                                if(enemyShot[2] == 0)
                                                {
                                                    hazards[h+7] = 10;
                                                    enemyShot[0] = hazards[h+0]-8;
                                                    enemyShot[1] = hazards[h+1]+20;
                                                    enemyShot[2] = 181;
                                                    enemyShot[3] = 0;
                                                    enemyShot[4] = 8;
                                                }
                                            }
                                            // hx was world x; store it back in the 32-px-behind
                                            // form.
                                            hazards[h+0] = hx-32;
                                        }
                                    }
                                    else hazards[h+7]--;
                                    // The boss sits in slot 0, so hazards[3] is its remaining
                                    // hits; touching it while hits remain kills the hero.
                                    if(hazards[3] > 0 && playerX+7 >= hx && playerX+7 <= hx+24 && playerY+16 >= 24) playerHealth = -1;
                                    // Field 6 counts 16 frames of hurt flash during which shots
                                    // are ignored.
                                    if(hazards[h+6] == 0)
                                    {
                                        for(int s = 0; s < 12; s += 6)
                                        {
                                            if(shoot[s+4] == 1 || shoot[s+4] == 2)
                                            {
                                                if(shoot[s+0]+7 >= hx && shoot[s+0]+7 <= hx+24)
                                                {
                                                    // Only shots whose centre is at y 18-38 count as
                                                    // hits; elsewhere power-1 stones bounce back and
                                                    // power-2 shots burst.
                                                    if(shoot[s+1]+7 >= 18 && shoot[s+1]+7 <= 38)
                                                    {
                                                        hazards[h+6] = 16;
                                                        hazards[h+4] = 0;
                                                        hazards[3]--;
                                                        shoot[s+4] = 0;
                                                        shoot[s+5] = 0;
                                                        playSound(8);
                                                    }
                                                    else
                                                    {
                                                        if(shoot[s+4] == 1)
                                                        {
                                                            shoot[s+4] = 4;
                                                            shoot[s+2] = -shoot[s+2]/2;
                                                            playSound(11);
                                                        }
                                                        else shoot[s+4] = 3;
                                                        shoot[s+5] = 0;
                                                        playSound(8);
                                                    }
                                                }
                                                // At 0 hits the level counts as finished. In world 1
                                                // this also turns on secondHero and arcShots for the
                                                // following levels.
                                                if(hazards[3] <= 0)
                                                {
                                                    System.gc();
                                                    // Start of the fall: y 26, upward speed -10, no
                                                    // drift.
                                                    hazards[h+1] = 26;
                                                    hazards[h+3] = -10;
                                                    hazards[h+4] = 0;
                                                    hazards[h+5] = 0;
                                                    finished = 1;
                                                    // -1 keeps the iris open while the defeated boss
                                                    // falls.
                                                    irisClosed = -1;
                                                    speed = 4;
                                                    direction = 1;
                                                    if(world == 1) { secondHero = true; arcShots = true; }
                                                }
                                            }
                                        }
                                    }
                                    else hazards[h+6]--;
                                    if(hazards[h+6] > 0) drawImage(screenGraphics,images[textIndex[type+1]],hx-hX,18);
                                    else drawImage(screenGraphics,images[textIndex[type+0]],hx-hX,18);
                                    // Mouth image 178 or 179 by animation phase, 180 while pausing
                                    // after a shot.
                                    if(hazards[h+7] == 0) drawImage(screenGraphics,images[textIndex[178+hazards[h+4]/4]],hx-hX,26);
                                    else drawImage(screenGraphics,images[textIndex[180]],hx-hX,26);
                                    if(autoFire != 0) canFire = 1;
                                }
                            }    
                            else if(type == 200 || type == 204 || type == 214)     
                            {
                                // Items released from eggs stay where they appeared and are
                                // collected on touch.
                                if(hy < 80)     
                                {
                                    drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                    touchX = hx + 7; touchY = hy + 7;    
                                }
                            }
                            else if(type >= 215 && type <= 217)     
                            {
                                // Burst animation at y 26, three frames, then removed.
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,26);
                                if(++hazards[h+2] > 217) hazards[h+0] = -127;
                            }
                            else if(hazards[h+1] < 80)                                   
                            {
                                // Any other type is a defeated enemy falling: field 3 is its
                                // speed, growing 2 per frame, and it is removed once it reaches y
                                // 80.
                                drawImage(screenGraphics,images[textIndex[type]],hx-hX,hy);
                                hazards[h+1] += hazards[h+3];
                                hazards[h+3] += 2;
                            }
                            else
                            {
                                hazards[h+0] = -128;
                            }
                            
                            // Shared shot test for branches that set a box: any flying shot whose
                            // centre lies inside scores, turns the enemy into its defeated type
                            // and bursts.
                            if(hitX >= 0 && hitY >= 0)
                            {
                                for(int s = 0; s < 12; s += 6)
                                {
                                    if((shoot[s+4] == 1 || shoot[s+4] == 2) && shoot[s+0]+7 >= hitX && shoot[s+0]+7 <= hitX+hitWidth
                                            && shoot[s+1]+7 >= hitY && shoot[s+1]+7 <= hitY+16)
                                    {
                                        score += hitPoints;
                                        hazards[h+2] = deadType;
                                        if(deadBounce != 0) hazards[h+3] = -6;
                                        shoot[s+4] = 3;     
                                        shoot[s+5] = 0; 
                                        playSound(8);
                                    }
                                }
                            }
                            
                            // Contact: the hero's centre column within 6 px of the point, and the
                            // hero's span from 8 to 24 px below its top overlapping 6 px around
                            // it.
                            if(touchX >= 0 && touchY >= 0 &&
                                    playerX + 7 >= touchX-6 && playerX + 7 <= touchX+6 &&
                                    playerY + 24 >= touchY-6 && playerY + 8 <= touchY+6)
                            {
                                System.gc();
                                if(type == 111 || type == 112)                    
                                {
                                    // Kicking an egg sends it along at the hero's speed with -6
                                    // upward.
                                    hazards[h+4] = speed;
                                    hazards[h+5] = -6;
                                    hazards[h+6] = 1;
                                }
                                else if(type == 200)        
                                {
                                    playSound(10);
                                    // A 200 stone gives power 1 without lowering power 2.
                                    if(powerLevel != 2) powerLevel = 1;
                                    hazards[h+0] = -128;
                                }
                                else if(type == 204)        
                                {
                                    playSound(10);
                                    powerLevel = 2;
                                    hazards[h+0] = -128;    
                                }
                                else if(type == 214)        
                                {
                                    playSound(10);
                                    powerUp = true;
                                    hazards[h+0] = -128;    
                                }
                                else if(type == 119)     
                                {
                                    // Touching a 119 bursts it with the shield, costs the dash, or
                                    // kills with pose 19.
                                    if(companion[2] == 210) { hazards[h+2] = 215; hazards[h+3] = 0; }    
                                    else if(powerUp)
                                    { 
                                        powerUp = false;
                                        drawStep = 0; pose = 5;
                                        playerYSpeed = -10; speed = direction*4;
                                        playSound(12);    
                                        playerHealth--;    
                                    }
                                    else if(dying == 0)
                                    {
                                        pose = 19; direction = 1; drawStep = 0;
                                        dying = 1; speed = 0; playerYSpeed = -12;
                                    }
                                }
                                else if(companion[2] == 210)
                                {
                                    // The shield helper destroys a touched enemy and scores its
                                    // touchPoints.
                                    score += touchPoints;
                                    hazards[h+2] = 215; hazards[h+3] = 0; 
                                }
                                else if(powerUp)
                                { 
                                    // A dash absorbs one hit: knockback, one pip lost, enemy
                                    // destroyed.
                                    powerUp = false;
                                    drawStep = 0; pose = 5;
                                    playerYSpeed = -10; speed = direction*4;
                                    playSound(12);    
                                    playerHealth--;
                                    hazards[h+2] = 215; hazards[h+3] = 0; 
                                }
                                else
                                {
                                    // Otherwise contact is fatal; health -1 starts the death jump
                                    // next frame.
                                    playerHealth = -1;
                                }
                            }
                            // Records the first entry inside the view for next frame's start.
                            if(first > h) first = h;
                        }
                    }
                    if(first < hazardCount) hazardStart = first;
                    
                    // The enemy shot uses entity coordinates (32 px behind): it moves left 3 px
                    // per frame, drifts down while field 4 lasts and swaps two images every 4
                    // frames.
                    if(enemyShot[2] != 0)
                    {
                        if(enemyShot[2] != 215)
                        {
                            enemyShot[0] -= 3;
                            if(enemyShot[4] > 0) { enemyShot[4]--; enemyShot[1]++; }
                            drawImage(screenGraphics,images[textIndex[enemyShot[2] + enemyShot[3]/4]],enemyShot[0]+32-hX,enemyShot[1]);
                            enemyShot[3] = (enemyShot[3]+1)%8;
                            // Removed 64 px past the camera's left edge.
                            if(enemyShot[0]+32 < hX-64) enemyShot[2] = 0;
                            if(dying == 0 && finished == 0 && playerX+7-32 >= enemyShot[0] && playerX+7-32 <= enemyShot[0]+16
                                    && playerY+24 >= enemyShot[1] && playerY+8 <= enemyShot[1]+16)
                            {
                                System.gc();
                                // The shield cancels the shot, a dash absorbs it with a knockback,
                                // otherwise it is fatal.
                                if(companion[2] == 210) enemyShot[2] = 0;
                                else if(powerUp)
                                {
                                    powerUp = false;
                                    drawStep = 0; pose = 5;
                                    playerYSpeed = -10; speed = direction*4;
                                    playSound(12);
                                    playerHealth--;
                                    enemyShot[2] = 215;
                                    enemyShot[3] = 0;
                                }
                                else playerHealth = -1;
                            }
                        }
                        else
                        {
                            drawImage(screenGraphics,images[textIndex[215+enemyShot[3]]],enemyShot[0]+32-hX,enemyShot[1]);
                            // Three burst frames, then the slot is free again.
                            if(++enemyShot[3] > 2) enemyShot[2] = 0;
                        }
                    }
                    
                    // Hero, helper, shots and health are drawn while playing and while the iris is
                    // held open.
                    if(finished == 0 || irisClosed < 0)
                    {
                        // Hidden once the feet are below the play area or the hero has left the
                        // right edge.
                        if(playerY + 32 < 96 && playerX - hX + 16 < screenWidth)
                        {
                            if(powerUp)
                            {
                                drawStep = (drawStep+1)%8;
                                // Dash sprites: +6/+7 facing right, +8/+9 facing left, switching
                                // every 4 frames.
                                if(direction < 0) drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset+8+drawStep/4]],playerX-hX,playerY);
                                else drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset+6+drawStep/4]],playerX-hX,playerY);
                            }
                            else
                            {
                                // Walking adds 2 per frame modulo 12, so drawStep/4 runs
                                // 0,0,1,1,2,2: three frames, two each.
                                if(pose == 0) drawStep = (drawStep+2)%12;
                                // A throw shows for four frames, then returns to pose 0.
                                if(pose == 4 && ++drawStep > 3) pose = 0;
                                if(pose >= 5) drawStep = 0;
                                // Sprite index is base + pose + frame, plus 10 when facing left.
                                if(direction == 1) drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset+0+pose+drawStep/4]],playerX-hX,playerY);
                                else drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset+10+pose+drawStep/4]],playerX-hX,playerY);
                            }
                        }
                        if(companion[2] != 0)
                        {
                            // After 200 frames the helper flies up-left 5 px per frame and is gone
                            // once above the top.
                            if(++companion[3] >= 200)
                            {
                                companion[0] -= 5;
                                companion[1] -= 5;
                                if(companion[1] < 0) companion[2] = 0;
                                else drawImage(screenGraphics,images[textIndex[companion[2] + (companion[3]&1)]],companion[0]+32-hX,companion[1]);
                            }
                            else
                            {
                                // Before that it steers 2 px per frame toward a spot 16 px behind
                                // and 4 px above the hero.
                                if(companion[0]+32 < playerX-16) companion[0] += 2;
                                if(companion[0]+32 > playerX-16) companion[0] -= 2;
                                if(companion[1] < playerY-4) companion[1] += 2;
                                if(companion[1] > playerY-4) companion[1] -= 2;
                                drawImage(screenGraphics,images[textIndex[companion[2] + (companion[3]&1)]],companion[0]+32-hX,companion[1]);
                            }
                        }
                        for(int s = 0; s < 12; s += 6)
                        {
                            if(shoot[s+4] != 0)
                            {
                                // Shots move by their x speed and half their y speed, which grows
                                // by 1 per frame: an arc shot starting at -6 rises 3, 2, 2, 1, 1
                                // px before levelling off and falling.
                                shoot[s+0] += shoot[s+2];
                                shoot[s+1] += shoot[s+3]/2;
                                shoot[s+3]++;
                                // A shot is freed when it leaves the view, drops to 80 or meets
                                // the ground under its centre.
                                if(shoot[s+0]+16 >= hX && shoot[s+0] <= hX+screenWidth && shoot[s+1] < 80
                                        && ground[(shoot[s+0]+8)/4] >= shoot[s+1]+8)
                                {
                                    if(shoot[s+4] == 1)
                                    {
                                        // Power-1 and bounced stones loop four images from 200,
                                        // power-2 shots loop three from 204, and bursts play
                                        // 215-217 once.
                                        shoot[s+5] = shoot[s+5]+1 & 3;
                                        drawImage(screenGraphics,images[textIndex[200+shoot[s+5]]],shoot[s+0]-hX,shoot[s+1]);
                                    }
                                    else if(shoot[s+4] == 2)
                                    {
                                        shoot[s+5] = (shoot[s+5]+1)%3;
                                        drawImage(screenGraphics,images[textIndex[204+shoot[s+5]]],shoot[s+0]-hX,shoot[s+1]);
                                    }
                                    else if(shoot[s+4] == 3)
                                    {
                                        drawImage(screenGraphics,images[textIndex[215+shoot[s+5]]],shoot[s+0]-hX,shoot[s+1]);
                                        if(++shoot[s+5] >= 3) shoot[s+4] = 0;
                                    }
                                    else if(shoot[s+4] == 4)
                                    {
                                        shoot[s+5] = shoot[s+5]+1 & 3;
                                        drawImage(screenGraphics,images[textIndex[200+shoot[s+5]]],shoot[s+0]-hX,shoot[s+1]);
                                    }
                                }
                                else shoot[s+4] = 0;
                            }
                        }
                        // Eight pips at the top right, 5 px apart, filled up to playerHealth.
                        for(int k = 0; k < fullHealth; k++)
                        {
                            if(k < playerHealth) drawImage(screenGraphics,images[textIndex[253]],screenWidth-42+k*5,2);
                            else drawImage(screenGraphics,images[textIndex[254]],screenWidth-42+k*5,2);
                        }
                    }
                    
                    translateGraphics(screenGraphics,0,0);
                    // Progress marker: screenWidth-16 scaled by the hero's cell over 132 cells.
                    // With a 176-px screen and x 1040, 160*65/132 = 78.
                    int p = (screenWidth-16)*(playerX/16)/cells.length;
                    screenGraphics.setColor(rgb(0,0,0));
                    fillRectangle(screenGraphics,0,topOffset+96,getWidth()/stepSize,getHeight()/stepSize-(topOffset+96));
                    drawImage(screenGraphics,images[textIndex[60]],0,topOffset+112);
                    drawImage(screenGraphics,images[textIndex[64]],screenWidth-16,topOffset+112);
                    drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset]],p,topOffset+96);
                    translateGraphics(screenGraphics,0,0);
                    
                    // No softkeys during the finish; after a menu the pause and title labels are
                    // put back once.
                    if(finished != 0 && irisClosed >= 0)
                    {
                        setSoftkey(0,null);
                        setSoftkey(1,null);
                    }
                    else if(menuDone)
                    {
                        System.gc();
                        setSoftkey(0,texts.getText("softkey.pause"));
                        setSoftkey(1,texts.getText("softkey.title"));
                    }
                    
                    // Status-bar rows at y 5, 17 and 21 come from subtracting this from 95, 107
                    // and 111.
                    int helpY = 90;
                    screenGraphics.setColor(0,0,0);
                    fillRectangle(screenGraphics,0,0,getWidth()/stepSize,topOffset);
                    translateGraphics(screenGraphics,0,0);
                    
                    if(secondHero)
                        drawImage(screenGraphics,images[textIndex[223]],5,95-helpY);
                    else
                        drawImage(screenGraphics,images[textIndex[222]],5,95-helpY);

                    drawImage(screenGraphics,images[textIndex[250]],25,95-helpY);
                    drawImage(screenGraphics,images[textIndex[240+lives]],32,95-helpY);
                    // The world-stage label is right-aligned, built leftward from the right edge.
                    int xx = getWidth()/stepSize-10;
                    xx -= images[textIndex[241+style]].getWidth()/stepSize;
                    drawImage(screenGraphics,images[textIndex[241+style]],xx-5,95-helpY);
                    xx -= images[textIndex[226]].getWidth()/stepSize+5;
                    drawImage(screenGraphics,images[textIndex[226]],xx-5,95-helpY);
                    if(backgroundWorld == 0)
                    {
                        xx -= images[textIndex[241+world]].getWidth()/stepSize+5;
                        drawImage(screenGraphics,images[textIndex[241+world]],xx-5,95-helpY);
                    }
                    else
                    {
                        xx -= images[textIndex[250]].getWidth()/stepSize+5;
                        drawImage(screenGraphics,images[textIndex[250]],xx-5,95-helpY);
                    }
                    xx -= images[textIndex[224]].getWidth()/stepSize+3;
                    drawImage(screenGraphics,images[textIndex[224]],xx-5,95-helpY);
                    translateGraphics(screenGraphics,0,0);
                    // Image 229 when auto fire is on, 228 when off.
                    if(autoFire != 0) 
                        drawImage(screenGraphics,images[textIndex[229]],5,111-helpY);
                    else drawImage(screenGraphics,images[textIndex[228]],5,111-helpY);
                    translateGraphics(screenGraphics,0,0);
                    drawImage(screenGraphics,images[textIndex[225]],getWidth()/stepSize-55-images[textIndex[225]].getWidth()/stepSize-5,107-helpY);
                    // Score digits from the ones place leftward, the ones digit at width-10.
                    int num = 125;
                    for(int d = 1; d <= 10000000; d *= 10)
                    {
                        int digit = score / d; digit = digit % 10;
                        drawImage(screenGraphics,images[textIndex[240+digit]],getWidth()/stepSize-135+num,107-helpY);
                        num -= 7;
                    }
                    translateGraphics(screenGraphics,0,0);
                    
                    // Once the iris runs, bands of the background colour close in around the hero.
                    if(finished != 0 && irisClosed >= 0)
                    {
                        // closing iris around the player
                        screenGraphics.setColor(rgb(51,0,153));
                        for(int k = 0; k < 16; k++)
                        {
                            // Entries 0..15 are the positive half period, so each band's
                            // half-width is at most irisSize/2. Together the 16 bands trace a round
                            // opening of diameter irisSize around the player.
                            int halfWidth = sineTable[k]*irisSize/65536;
                            int lx = playerX+7-hX-halfWidth;
                            int rx = playerX+7-hX+halfWidth;
                            // 16 bands, each irisSize/16 tall, starting irisSize/2 above the
                            // hero's middle and running down.
                            int ty = playerY+16-irisSize/2+(k+0)*irisSize/16;
                            int uy = playerY+16-irisSize/2+(k+1)*irisSize/16;
                            // Bands above the screen are clipped to 0 and empty bands are skipped.
                            if(ty<0) ty = 0;
                            if(uy<0) uy = 0;
                            if(uy-ty > 0)
                            {
                                if(lx>0) fillRectangle(screenGraphics,0,ty,lx, uy-ty);
                                if(rx<getWidth()/stepSize) fillRectangle(screenGraphics,rx,ty,getWidth()/stepSize-rx, uy-ty);
                            }
                        }
                        // Fill above and below the opening.
                        if(playerY+16-irisSize/2>0) fillRectangle(screenGraphics,0,0,getWidth()/stepSize,playerY+16-irisSize/2);
                        fillRectangle(screenGraphics,0,playerY+16+irisSize/2,getWidth()/stepSize,getHeight()/stepSize-(playerY+16-irisSize/2));
                        // The iris closes faster each frame. irisClosed goes
                        // 0,1,2,4,7,11,17,26,40,61,92,139,209,314, so the radius passes 0 after
                        // about 13 frames and the tally branch takes over.
                        irisClosed += irisClosed/2+1;
                        // The hero is drawn over the iris, shifted by topOffset because the origin
                        // is back at 0.
                        if(playerY + 32 < 96 && playerX - hX + 16 < screenWidth)
                        {
                            if(powerUp) 
                            {
                                drawStep = (drawStep+1)%8;
                                drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset+6+drawStep/4]],playerX-hX,playerY+topOffset);
                            }
                            else
                            {
                                drawStep = (drawStep+2)%12;
                                drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset+drawStep/4]],playerX-hX,playerY+topOffset);
                            }
                        }
                    }
                }
                else
                {
                    // level tally
                    translateGraphics(screenGraphics,0,0);
                    // The count-up runs for 16 frames and then holds.
                    int helpLength = endingCounter;
                    System.gc();
                    if(helpLength > 16) { helpLength = 16; }
                    // Bonus: 500 per remaining pip plus 50 per fruit, plus 5000 when every fruit
                    // (fruitCount/3 of them) was taken. 5 pips and 6 of 6 fruits give 2500 + 300 +
                    // 5000 = 7800.
                    int bonus = playerHealth*500+fruitsCollected*50;
                    if(fruitsCollected == fruitCount/3) { bonus += 5000; }
                    screenGraphics.setColor( rgb( 51,0,153 ) );
                    fillRectangle(screenGraphics,0,0,getWidth()/stepSize,getHeight()/stepSize);
                    int heroX, heroY;
                    // On boss stages the hero glides from its spot to (16,80) over 16 frames.
                    if(style == 3)
                    {
                        heroX = 16*helpLength/16 + (playerX-hX)*(16-helpLength)/16;
                        heroY = 80*helpLength/16 + playerY*(16-helpLength)/16;
                    }
                    else
                    {
                        heroX = 16;
                        heroY = 80;
                    }
                    int digitsX = 120;
                    drawStep = (drawStep+2)%12;
                    drawImage(screenGraphics,heroImages[imageIndex[heroTypeOffset+drawStep/4]],heroX,heroY);

                    drawImage(screenGraphics,images[textIndex[226]],(getWidth()/stepSize-0)/2 - 50, (getHeight()/stepSize-0)/2-30 );
                    drawImage(screenGraphics,images[textIndex[225]],(getWidth()/stepSize-0)/2 - 50+26, (getHeight()/stepSize-0)/2-30 );
                    int xx = digitsX+9;
                    for(int i = 1; i <= 10000000; i *= 10)
                    {
                        // Shows the share of the bonus counted so far: 7800 at step 8 shows 3900.
                        int digit = bonus*helpLength/16 / i; digit = digit % 10;
                        drawImage(screenGraphics,images[textIndex[240+digit]],15+xx,(getHeight()/stepSize-0)/2-30+1);
                        xx -= 7;
                    }
                    
                    drawImage(screenGraphics,images[textIndex[273]],(getWidth()/stepSize-0)/2 - 50, (getHeight()/stepSize-0)/2-15 );
                    drawImage(screenGraphics,images[textIndex[225]],(getWidth()/stepSize-0)/2 - 50+26, (getHeight()/stepSize-0)/2-15 );
                    xx = digitsX+9;
                    for(int i = 1; i <= 10000000; i *= 10)
                    {
                        // The total is score plus the counted bonus; score itself changes only at
                        // the end.
                        int digit = (score+bonus*helpLength/16) / i; digit = digit % 10;
                        drawImage(screenGraphics,images[textIndex[240+digit]],15+xx,(getHeight()/stepSize-0)/2-15+1);
                        xx -= 7;
                    }

                    // After 33 tally frames the bonus is added and the level counts as won.
                    if(endingCounter > 32)
                    {
                        System.gc();
                        score += bonus;
                        return true;
                    }
                    ++endingCounter;
                }
                menuDone = false;
                flushScreen();
                
                // A life ends when the hero's feet reach the bottom of the play area while playing
                // or dying; a fall during the finish does not count.
                if((finished == 0 || dying != 0) && playerY + 32 >= 96)
                {
                    System.gc();
                    break;
                }
            }
            
            System.gc(); 
            
            // Quitting records the high score and returns without costing a life.
            if(quit != 0) 
            {
                if(highScore < score) highScore = score;
                return false;
            }
    
            // Losing a life takes away shot power and the dash.
            powerUp = false;
            powerLevel = 0;
            // Each life lost counts down the lives taken from the low nibble of settings.
            // Dropping below 0 shows the game-over screen for 3 s (6 s on a slow device) and
            // returns false.
            if((--lives)<0)    
            {
                if(!paused) playSound(4);
                
                translateGraphics(screenGraphics,0,topOffset);
                screenGraphics.setColor(rgb(0,0,0));
                fillRectangle(screenGraphics,0,96, screenWidth, getHeight()/stepSize-96);
                drawImage(screenGraphics,images[textIndex[234]],(getWidth()/stepSize-0)/2-images[textIndex[234]].getWidth()/stepSize/2,102);
                // A new best shows an extra image and is recorded at once.
                if(highScore < score) { drawImage(screenGraphics,images[textIndex[233]],(getWidth()/stepSize-0)/2-images[textIndex[233]].getWidth()/stepSize/2,117); highScore = score; }
                setSoftkey(0,null);
                setSoftkey(1,null);
                flushScreen();
                // Game over holds for 3 s (6 s on a slow device) before returning false.
                pause(3000);
                return false;
            }
            
            // Jingle, then a one-second pause before the next life starts.
            if(!paused) playSound(3);
            pause(1000);
        }
    }
    
    /**
     * ground holds one ground y per 4-px column, four per cell, and tiles holds one tile per
     * cell, with -1 meaning no tile. A tile normally covers two cells and a slope covers three.
     */
    public void buildLevelTiles(Image[] images,byte[] tiles, byte[] ground, byte[] cells, byte[] header)
    {
        // Start with no tiles; cells not assigned below stay empty.
        for(int i = 0; i < tiles.length; i++) tiles[i] = -1;
        for(int i = 0; i < ground.length; i++)
        {
            // Each cell's height is copied to its four columns; slopes overwrite them below.
            ground[i] = cells[i/4];
            // Pits get 127, below the 96-px play area, so nothing lands there and the fall-out
            // check in playLevel ends the life.
            if((ground[i] >= 96)) ground[i] = 127;    
        }
        
        // Cell 0 gets the raw tile 1, not offset by the tile set.
        tiles[0] = 1;
        
        // Starts at cell 2 because the edge test reads the cell before; each branch advances by
        // the number of cells its tile covers.
        for(int i = 2; i < tiles.length; )
        {
            // Tile-set base from the header of this cell's quarter: (i-2)/32 is 0 for cells 2-33,
            // 1 for 34-65, and so on.
            final byte value = header[((((i-2)/32)&3)*4+0)];
            
            if(cells[i] >= 96 ) { i++; continue; }
            
            // Near the end there is no room to look ahead, so a flat tile is used.
            if((i+2) >= tiles.length)
            {
                tiles[i] = (byte)(1 + value);
                // If the tile set has no image for this variant, the base tile is used instead.
                if(textIndex[tiles[i]]==-1) tiles[i] = value;
                
                i += 2; continue;
            }
            // Next cell at least 4 px lower on screen (larger y): a downhill slope tile spanning
            // three cells.
            if(cells[i+1] - cells[i] >= 4)
            {
                tiles[i] = (byte)(4 + value);
                if(textIndex[tiles[i]]==-1) tiles[i] = value;
                
                for(int k = 0; k < 12; k++)
                {
                    // Ground over 12 columns grows in y by k*16/12: from 48 it goes 48, 49, 50, 52
                    // and on to 62.
                    ground[k+i*4] = (byte)(cells[i]+k*16/12);
                }
                
                i += 3; continue;
            }
            // Next cell at least 4 px higher: an uphill slope, its ground falling by the same
            // steps.
            if(cells[i] - cells[i+1] >= 4)
            {
                tiles[i] = (byte)(3 + value);
                if(textIndex[tiles[i]]==-1) tiles[i] = value;

                for(int k = 0; k < 12; k++)
                {
                    ground[k+i*4] = (byte)(cells[i]-k*16/12);
                }

                i += 3;
                continue;
            }
            
            // Previous cell in a lower 16-px band: left edge tile.
            if(cells[i-1]/16 > cells[i]/16)
            {
                tiles[i] = (byte)(0 + value);
                if(textIndex[tiles[i]]==-1) tiles[i] = value;
                
                i += 2; continue;
            }
            
            // The cell after this two-cell tile in a lower band: right edge tile.
            if(cells[i+2]/16 > cells[i+1]/16)
            {
                tiles[i] = (byte)(2 + value);
                if(textIndex[tiles[i]]==-1) tiles[i] = value;
                
                i += 2;
                continue;
            }
            
            // Otherwise a flat tile covering two cells.
            tiles[i] = (byte)(1 + value);
            if(textIndex[tiles[i]]==-1) tiles[i] = value;
            
            i += 2;
        }

    }

    
    /**
     * Fruits are types 105-110, copied as x, y, type triples in map order.
     */
    public int [] filterFruits(int [] oldScreen)
    {
        int counter = 0;
        for(int i = 0; i < oldScreen.length; i += 6)
        {
            if(oldScreen[i+2] >= 105 && oldScreen[i+2] < 105+6) counter++;
            
        }

        // The second pass copies into an array sized from the count.
        int [] onScreen = new int[counter*3]; counter = 0;
        for(int i = 0; i < oldScreen.length; i += 6)
        {
            if(oldScreen[i+2] >= 105 && oldScreen[i+2] < 105+6)
            {
                onScreen[counter*3+0] = oldScreen[i+0];
                onScreen[counter*3+1] = oldScreen[i+1];
                onScreen[counter*3+2] = oldScreen[i+2];
                counter++;
            }
        }
        return onScreen;
    }
    
    
    /**
     * Scenery is types 1-92, drawn but never collided with, copied as triples.
     */
    public int [] filterScenery(int [] oldPlatforms)
    {
        int counter = 0;
        for(int i = 0; i < oldPlatforms.length; i += 6)
        {
            if(oldPlatforms[i+2] > 0 && oldPlatforms[i+2] < 93)  counter++;
        }

        int [] onScreen = new int [counter*3];
        counter = 0;
        for(int i = 0; i < oldPlatforms.length; i += 6)
            if(oldPlatforms[i+2] > 0 && oldPlatforms[i+2] < 93)
        {
            onScreen [ counter*3+0 ] = oldPlatforms [ i+0 ];
            onScreen [ counter*3+1 ] = oldPlatforms [ i+1 ];
            onScreen [ counter*3+2 ] = oldPlatforms [ i+2 ];
            counter++;
        }
        return onScreen;
    }
    
    /**
     * Platforms are types 100-104, expanded to eight ints; fields 4 and 5 hold a range relative to
     * the start.
     */
    public int [] filterMovingPlatforms(int [] oldPlatforms)
    {
        int counter = 0;
        for(int i = 0; i < oldPlatforms.length; i += 6)
        {
            if(oldPlatforms[i+2] >= 100 && oldPlatforms[i+2] < 105)     counter++;
            
        }

        int [] onScreen = new int[counter*8]; counter = 0;
        for(int i = 0; i < oldPlatforms.length; i += 6)
        {
            if(oldPlatforms[i+2] >= 100 && oldPlatforms[i+2] < 105)     
            {
                onScreen[counter*8+0] = oldPlatforms[i+0];        
                onScreen[counter*8+1] = oldPlatforms[i+1];        
                onScreen[counter*8+2] = oldPlatforms[i+2];        
                onScreen[counter*8+3] = oldPlatforms[i+3];        
                onScreen[counter*8+4] = oldPlatforms[i+4];        
                onScreen[counter*8+5] = oldPlatforms[i+5];        
                if(onScreen[counter*8+4] != 0 ||
                        onScreen[counter*8+5] != 0)
                {
                    // Axis 0 with a range becomes a vertical mover with y bounds (y 40 with range
                    // -16..16 gives 24..56); axis 1 gets x bounds. Velocity starts at +1; a zero
                    // range leaves velocity 0, so the platform stays still.
                    if(onScreen[counter*8+3] == 0) { onScreen[counter*8+3] = 2; onScreen[counter*8+4] += onScreen[counter*8+1]; onScreen[counter*8+5] += onScreen[counter*8+1]; }
                    else if(onScreen[counter*8+3] == 1) { onScreen[counter*8+3] = 1; onScreen[counter*8+4] += onScreen[counter*8+0]; onScreen[counter*8+5] += onScreen[counter*8+0]; }
                    onScreen[counter*8+7] = 1;
                }
                counter++;
            }
        }
        return onScreen;
    }
    
    /**
     * Enemies are type 111 and types 119-169; fields 6 and 7 start at 0.
     */
    public int [] filterHazards(int [] oldEnemies)
    {
        int counter = 0;
        for(int i = 0; i < oldEnemies.length; i += 6)      
            if(oldEnemies[i+2] == 111 || (oldEnemies[i+2] >= 111+8 && oldEnemies[i+2] < 170)) counter++;
        
        int [] onScreen = new int[counter*8]; counter = 0;
        for(int i = 0; i < oldEnemies.length; i += 6)      
            if(oldEnemies[i+2] == 111 || (oldEnemies[i+2] >= 111+8 && oldEnemies[i+2] < 170))     
            {
                onScreen[counter*8+0] = oldEnemies[i+0];        
                onScreen[counter*8+1] = oldEnemies[i+1];        
                onScreen[counter*8+2] = oldEnemies[i+2];        
                onScreen[counter*8+3] = oldEnemies[i+3];        
                onScreen[counter*8+4] = oldEnemies[i+4];        
                onScreen[counter*8+5] = oldEnemies[i+5];        
                counter++;
            }
        return onScreen;
    }
    
    /**
     * Springs (type 115) keep x and y; the used flag starts at 0.
     */
    public int [] filterSprings(int [] levelMap)
    {
        int counter = 0;
        for(int i = 0; i < levelMap.length; i += 6)    
            if(levelMap[i+2] == 115)     counter++;
        
        int [] onScreen = new int[counter*3]; counter = 0;
        for(int i = 0; i < levelMap.length; i += 6)    
            if(levelMap[i+2] == 115)    
            {
                onScreen[counter*3+0] = levelMap[i+0];        
                onScreen[counter*3+1] = levelMap[i+1];        
                counter++;
            }
        return onScreen;
    }
    
    /**
     * Obstacles are types 113, 114 and 117, minus any type the settings bits turn off; field 3 is
     * an animation counter starting at 0.
     */
    public int [] filterObstacles(int [] oldItems)
    {
        int counter = 0;
        for(int i = 0; i < oldItems.length; i += 6)
            if((oldItems[i+2] == 113 || oldItems[i+2] == 113+1 || oldItems[i+2] == 117)
                    && ( oldItems[i+2] != 117 || (settings&256)==0 ) &&
                    ( oldItems[i+2] > 114 || (settings&512)==0 )
                )     counter++;
        
        int [] onScreen = new int[counter*4]; counter = 0;
        for(int i = 0; i < oldItems.length; i += 6)
            if((oldItems[i+2] == 113 || oldItems[i+2] == 113+1 || oldItems[i+2] == 117)
                    && ( oldItems[i+2] != 117 || (settings&256)==0 ) &&
                    ( oldItems[i+2] > 114 || (settings&512)==0 )
                )    
        {    onScreen[counter*4+0] = oldItems[i+0];        
            onScreen[counter*4+1] = oldItems[i+1];                
            onScreen[counter*4+2] = oldItems[i+2];                
            counter++;
            }
        return onScreen;
    }
    
    
    /**
     * Startup and main flow: splash images, locale, texts and images behind a loading bar, then
     * the timer, saved progress, the menus, a final save and the alert; any throwable is printed
     * and ends the flow.
     */
    public void startGame(MIDlet mid)
    {
        try 
        {
            midlet = mid;    
            screenGraphics = getBufferGraphics();
            long logo1Timer = System.currentTimeMillis();
            drawImage(screenGraphics,Image.createImage("/mlogo1.png"),0,0);
            flushScreen();
            // Busy-waits 2 s per splash image.
            while( System.currentTimeMillis() - logo1Timer < 2000 ) { }
            drawImage(screenGraphics,Image.createImage("/mlogo2.png"),0,0);
            repaint();
            long logo2Timer = System.currentTimeMillis();
            while( System.currentTimeMillis() - logo2Timer < 2000 ) { }
            try
            {
                // Locale: starting with en gives en; zh with cn after the first character gives
                // cn, other zh gives en, anything else gives cn. zh-cn gives cn, zh-tw en, fr-fr
                // cn; a missing property ends in the catch and gives en.
                String loc = System.getProperty("microedition.locale").toLowerCase();
                if(loc.startsWith("en")) locale = "en";
                else if(loc.startsWith("zh"))
                    if(loc.indexOf("cn") > 0) locale = "cn";
                    else locale = "en";
                else locale = "cn";
            }
            catch(Exception e) { locale = "en"; }
            
            try
            {
                // The loading-screen images have to exist before drawLoadingProgress draws them.
                titleImage = locale.equals("cn") ? Image.createImage("/t_cn.png") : Image.createImage("/t_en.png");
                logoImage = Image.createImage("/hudsonsoft.png"); 
                drawLoadingProgress();
                texts = new TextTable(midlet,"/text__"+(locale)+".txt");
            }
            catch(Exception e) { }        
            drawLoadingProgress();
            
            advanceLoadingBar();
            
            // Hero images first; the second loader also fills textIndex.
            Image [] heroImages = loadImages("/img2.dat");
            Image [] images = loadImagesWithEnglish("/img.dat",heroImages);
            
            // The timer has to run before the menus, because the animated loops wait for tick to
            // change.
            startTimer();
            // Saved settings and high score are restored before the title screen shows them.
            loadProgress();
                
            runMainMenu(images,heroImages);
            
            // Reached after the exit question: progress is saved, then the alert is shown.
            saveProgress();

            showAlert();
        } catch(Throwable t) { t.printStackTrace(); }
    }

    
    /**
     * Writes highScore, maxLevelReached, settings and soundOn (13 bytes) as record 1; loadProgress
     * reads them in the same order, so the two have to change together. Errors are ignored.
     */
    public void saveProgress()
    {
        try
        {
            java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream data = new java.io.DataOutputStream(bout);
            data.writeInt(highScore);       
            data.writeInt(maxLevelReached);    
            data.writeInt(settings);        
            data.writeBoolean(soundOn);
            data.close();
            RecordStore store = RecordStore.openRecordStore("adventure",true);
            // The first save adds the record, which becomes id 1; later saves overwrite it.
            if(store.getNumRecords()==0) { store.addRecord(bout.toByteArray(),0,bout.toByteArray().length); }
            else store.setRecord(1,bout.toByteArray(),0,bout.toByteArray().length);
            store.closeRecordStore();
        }
        catch(Exception e) {}
    }
    
    
    /**
     * A next record id other than 1 means a record was added, so record 1 exists; otherwise the
     * defaults stay. Errors are ignored.
     */
    public void loadProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("adventure",true);
            if(store.getNextRecordID() != 1) 
            {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                highScore = data.readInt();        
                maxLevelReached = data.readInt();    
                settings = data.readInt();        
                soundOn = data.readBoolean();    
                data.close();
            }
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }
    
    
    /**
     * Starts a thread that increments tick about every 20 ms (40 on a slow device) until running
     * is cleared, then sets threadDone.
     */
    public void startTimer()
    {
        Thread timerThread = new Thread()
        {
            public void run()
            {
                while ( running )
                {
                    ++tick;
                    try {  pause(20); } catch( Exception e) {}
                }
                threadDone = true;
            }
        };
        timerThread.start();
    }

    
    /**
     * Signals the tick thread to stop and waits until its loop has ended.
     */
    public void stopTimer()
    {
        running = false;
        while( !threadDone ) 
        {
            try  {  pause(10); } catch( Exception e) {}
        }
    }
    
    /**
     * Reads a count, then length-prefixed image data, advancing the loading bar per image. The
     * .index file then gives 45 pairs of logical id and array position for a 60-slot imageIndex.
     * Any failure returns null.
     */
    Image [] loadImages( String name )
    {
        try
        {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream(name));
            Image [] images = new Image[data.readInt()];
            for(int i = 0; i < images.length; i++)
            {
                byte [] imageData = new byte[data.readInt()];
                data.readFully(imageData);
                images[i] = Image.createImage(imageData,0,imageData.length);
                drawLoadingProgress();
            }
            data.close();
            data = null;
            data = 
                new DataInputStream(getClass().getResourceAsStream(name+".index"));
            imageIndex = new int[ 60 ];
            for( int i = 0; i < imageIndex.length; i++)    imageIndex[i] = -1;
            for( int j = 0; j < 45; j++)
            {
                // Both reads sit in one statement; Java evaluates left to right, so the first
                // short is the id and the second the position.
                imageIndex[data.readShort()] = data.readShort();
            }
            data.close();
            data = null;
            return images;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same format as loadImages, but zero-length entries leave null slots, and the index has one
     * pair per image into a 274-slot textIndex.
     */
    Image [] loadImagesWithEnglish(String name, Image [] original)
    {
        try
        {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream(name));
            Image [] images = new Image[data.readInt()];
            for(int i = 0; i < images.length; i++)
            {
                byte [] imageData = new byte[data.readInt()];
                if(imageData.length>0)
                {
                    data.readFully(imageData);
                    images[i] = Image.createImage(imageData,0,imageData.length);
                    drawLoadingProgress();
                }
            }
            data.close();
            data = null;
            
            // For English, fifteen fixed positions are replaced from en_img.dat in file order; a
            // failure keeps the originals.
            if(locale.equals("en"))
            try
            {
                DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/en_img.dat"));
                images[139] = readImage(din);
                images[140] = readImage(din);
                images[141] = readImage(din);
                images[144] = readImage(din);
                images[145] = readImage(din);
                images[146] = readImage(din);
                images[147] = readImage(din);
                images[149] = readImage(din);
                images[165] = readImage(din);
                images[174] = readImage(din);
                images[175] = readImage(din);
                images[176] = readImage(din);
                images[177] = readImage(din);
                images[178] = readImage(din);
                images[179] = readImage(din);
                din.close();
            }
            catch(Exception e) {}
            
            data = 
                new DataInputStream(getClass().getResourceAsStream(name+".index"));
            textIndex = new int[274];
            for( int i = 0; i < textIndex.length; i++) textIndex[i] = -1;
            for( int i = 0; i < images.length; i++) textIndex[data.readShort()] = data.readShort();
            data.close();
            data = null;
            return images;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Redraws only on every fifth call: screen, title, logo and a 90-px bar filled 2 px per step,
     * at most 45 steps. After 51 calls the bar is 10 steps, 20 px long.
     */
    void drawLoadingProgress()
    {
        if((loadCounter++)%5 != 0) return;
        int num = loadCounter/5;
        int max = 45;
        if(num > max) num = max;
        screenGraphics.setColor(rgb(0,0,0));
        fillRectangle(screenGraphics,0,0,getWidth()/stepSize,getHeight()/stepSize);
        drawImage(screenGraphics,titleImage,(getWidth()/stepSize-titleImage.getWidth()/stepSize)/2,(getHeight()/stepSize-titleImage.getHeight()/stepSize)/2);
        drawImage(screenGraphics,logoImage,(getWidth()/stepSize-0)/2 - logoImage.getWidth()/stepSize/2,(getHeight()/stepSize-titleImage.getHeight()/stepSize)/2+titleImage.getHeight()/stepSize+10);
        screenGraphics.setColor(rgb(255,255,255));
        // The bar sits 15 px above the softkey area.
        int yy = getHeight()/stepSize-15-softkeyHeight;
        drawRectOutline(screenGraphics,(getWidth()/stepSize-90)/2,yy,90,5);
        fillRectangle(screenGraphics,(getWidth()/stepSize-90)/2,yy,(num)*2,5);
        flushScreen();
    }

    /**
     * Outline in logical units; a null Graphics is skipped.
     */
    public void drawRectOutline(Graphics g, int x, int y, int w, int h)
    {
        if( g == null ) return;
        g.drawRect(x*stepSize,y*stepSize,w*stepSize,h*stepSize);
    }

    /** Fills a rectangle based on scale. **/
    public void fillRectangle( Graphics g,
            int x, int y, int w, int h )
    {
        // A null Graphics is skipped; coordinates are scaled by stepSize.
        if( g == null ) return;
        g.fillRect( x*stepSize, y*stepSize, w*stepSize, h*stepSize);
    }
    
    /**
     * Anchored at the bottom-left, so y is the text's bottom edge; callers add the font height to
     * place the top.
     */
    public void drawText(Graphics g, String text, int x, int y)
    {
        if ((g==null)||(text==null)) return;
        g.drawString(text,x*stepSize,y*stepSize,Graphics.LEFT | Graphics.BOTTOM);
    }
    
    /**
     * Top-left anchor; a null image or Graphics draws nothing, so an empty image slot is harmless.
     */
    public void drawImage( Graphics g, Image image,
            int x, int y )    
    {
        if( (g == null) || (image == null) ) return;
        g.drawImage(image, x*stepSize, y*stepSize, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Sets an absolute origin by subtracting the current translation, so repeated calls do not add
     * up.
     */
    public void translateGraphics(Graphics g, int x,
            int y)
    {
        if( g == null ) return;
        g.translate(x*stepSize-g.getTranslateX(), y*stepSize-g.getTranslateY());
    }

    public int lineHeight() { return fontHeight(font);    }

    /**
     * Width in logical units; 0 for a null font or text.
     */
    public int stringWidth( Font f, String text )
    {
        if( (f == null) || (text == null) ) return 0;
        return f.stringWidth( text )/stepSize;
    }
    
    public int fontHeight( Font f )
    {
        if( f == null ) return 0;
        return f.getHeight()/stepSize; 
        
    }
    
    /** Flushes buffer. **/
    public void flushScreen()
    {
        // Pushes the buffer to the screen and waits for the paint; gameInput stays off while
        // painting and comes back on only during an unpaused level.
        try
        {
            flushBuffer(screenGraphics);
            gameInput = false;
            repaint();
            serviceRepaints();
            if(slowDevice) pause(10);
        }    
        catch(Exception e) { }
        if(gameRunning && !paused)    {gameInput = true; }
    }

    /**
     * Reads one length-prefixed image; length 0 gives null so the slot stays empty.
     */
    public Image readImage(final DataInputStream in) throws IOException
    {
        byte[] data = new byte[in.readInt()];
        if(data.length>0)
        {
            in.readFully(data);
            return Image.createImage(data,0,data.length);
        }
        return null;
    }    
    
    /**
     * Mirrors an external press or release of the mask-4 key into keyStates and reports it through
     * keyEvent, with 0 for down and 1 for up.
     */
    public void setFlagBit(boolean down)
    {
        if(gameRunning)
        {
            // menuFlags[4] is bit 21, the left soft key. The bit is changed only while a
            // level is running.
            if(down)        { keyStates |= menuFlags[4]; keyEvent(0,21); }
            else            { keyStates &= ~menuFlags[4]; keyEvent(1,21); }
        }
    }
}
