/*
 * Turns raw key codes into bits and keeps two sets of them: the keys held now and the keys pressed
 * since the last poll. It also paints a whole-screen image that the game draws into, with the soft
 * key labels laid over its bottom strip. keyPressed and keyReleased arrive from the UI thread.
 * getPressedKeys, polled by the game, merges both sets and clears the pressed ones. paint shows
 * nothing until getBufferGraphics has made the image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas under the game: a full-screen off-screen buffer, the soft key labels and the key
 * bits. A key's bit is set in keyStates while it is held: digit n is bit n, LEFT, UP, RIGHT, DOWN
 * and FIRE are bits 16 to 20, and the left and right soft keys are bits 21 and 22.
 */
abstract class BaseCanvas extends Canvas {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int softkeyHeight;
    int keyStates;
    /** Set by the game while a level runs; only then do # and * make their requests. **/
    boolean gameInput;
    boolean finishRequested;
    boolean creditsRequested;

    Image buffer;
    String [] softkeys = new String[2];
    /** Presses remembered until the next getPressedKeys, so a short tap still counts once. **/
    int pressedKeys;

    BaseCanvas()
    {
        setFullScreenMode(true);
        // The strip is the font height plus 2, so labels drawn 1 px above the bottom edge fit
        // inside the black bar.
        softkeyHeight = font.getHeight() + 2;
    }

    public int rgb(int r, int g, int b)
    {
        // Each part must be 0 to 255 or it runs into the next; rgb(255, 128, 0) gives 0xff8000.
        return (r << 16) | (g << 8) | b;
    }

    public Graphics getBufferGraphics()
    {
        // Every call makes a new image, so Graphics taken from an earlier call draw into an image
        // that paint no longer shows.
        buffer = Image.createImage(getWidth(), getHeight());
        return buffer.getGraphics();
    }

    protected void paint(Graphics g)
    {
        if(buffer != null) g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /** 0 is the left soft key and 1 the right one; null shows no label. **/
    public void setSoftkey(int i, String label)
    {
        softkeys[i] = label;
    }

    /** Draws the soft key labels into the bottom strip of the buffer, whatever the translation. **/
    public void flushBuffer(Graphics g)
    {
        // With neither label set the strip is not cleared, and the game's drawing shows down to
        // the bottom edge.
        if(softkeys[0] == null && softkeys[1] == null) return;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        int color = g.getColor();
        // Undoes the caller's translation so the strip lands in screen coordinates. Colour and
        // translation are put back at the end, but the font stays the label font.
        g.translate(-tx, -ty);
        g.setColor(0);
        g.fillRect(0, getHeight() - softkeyHeight, getWidth(), softkeyHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        if(softkeys[0] != null) g.drawString(softkeys[0], 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
        if(softkeys[1] != null) g.drawString(softkeys[1], getWidth() - 2, getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
        g.setColor(color);
        g.translate(tx, ty);
    }

    protected void keyPressed(int keyCode)
    {
        if(gameInput)
        {
            // These are flags for the game to read. They are set whether or not the same key also
            // gets a bit below.
            if(keyCode == KEY_POUND) finishRequested = true;
            if(keyCode == KEY_STAR) creditsRequested = true;
        }
        int bit = keyBit(keyCode);
        if(bit < 0) return;
        // The release clears this held bit but not the press remembered by keyEvent.
        keyStates |= 1 << bit;
        keyEvent(0, bit);
    }

    protected void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        if(bit < 0) return;
        keyStates &= ~(1 << bit);
        keyEvent(1, bit);
    }

    int keyBit(int keyCode)
    {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so KEY_NUM2 gives bit 2.
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode - KEY_NUM0;
        // MIDP names no soft keys; -6 and -7 are the codes most phones and the emulator send.
        if(keyCode == -6) return 21;
        if(keyCode == -7) return 22;
        // Every other code goes through the device's game action mapping. A code mapping to none
        // of the five gives -1 and is ignored.
        switch(getGameAction(keyCode))
        {
        case LEFT: return 16;
        case UP: return 17;
        case RIGHT: return 18;
        case DOWN: return 19;
        case FIRE: return 20;
        }
        return -1;
    }

    /** type 0 is a press, 1 a release; a press is kept until the next getPressedKeys. **/
    public synchronized void keyEvent(int type, int bit)
    {
        // Releases need no record here, because keyReleased clears keyStates itself.
        if(type == 0) pressedKeys |= 1 << bit;
    }

    public synchronized int getPressedKeys()
    {
        // LEFT pressed and released, then 2 pressed and held: the first poll gives bits 16 and 2,
        // and the next gives only bit 2.
        int keys = keyStates | pressedKeys;
        pressedKeys = 0;
        return keys;
    }

    public synchronized void resetKeys()
    {
        keyStates = 0;
        pressedKeys = 0;
    }
}
