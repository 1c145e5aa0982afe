/*
 * Builds the game canvas on the first startApp, shows it, and runs startGame on a new thread so
 * startApp returns at once. When startGame returns, that thread stops the timer and ends the
 * MIDlet. pauseApp and later startApp calls only set or clear the game's flag bit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game on a thread of its own and ends the MIDlet when the player leaves it. **/
public class AdventureMIDlet extends MIDlet {

    AdventureGame game;

    protected void startApp()
    {
        // A resume after pauseApp clears the flag and does not build a second game.
        if(game != null)
        {
            game.setFlagBit(false);
            return;
        }
        game = new AdventureGame();
        Display.getDisplay(this).setCurrent(game);
        new Thread()
        {
            public void run()
            {
                game.startGame(AdventureMIDlet.this);
                game.stopTimer();
                notifyDestroyed();
            }
        }.start();
    }

    protected void pauseApp()
    {
        if(game != null) game.setFlagBit(true);
    }

    protected void destroyApp(boolean unconditional)
    {
        game.stopMusic();
        game.stopTimer();
    }
}
