/*
 * Reads the whole resource into memory, decodes it as UTF-8 and splits it into a key-to-text table
 * in the constructor. getText looks a key up, and wrapText cuts a looked-up text into lines for a
 * given font and width. Lines without '=' are skipped, key and value are trimmed, and a repeated
 * key keeps its last value.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The game's texts, read from a UTF-8 resource with one key=value a line. A \n in a value is a
 * line break.
 */
class TextTable {

    Hashtable texts = new Hashtable();

    TextTable(MIDlet midlet, String name) throws IOException
    {
        InputStream in = midlet.getClass().getResourceAsStream(name);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte [] chunk = new byte[1024];
        // Reads until read gives 0 or -1. A missing resource gives a null stream and a
        // NullPointerException here.
        for(int n; (n = in.read(chunk)) > 0; ) bout.write(chunk, 0, n);
        in.close();
        String all = new String(bout.toByteArray(), "UTF-8");
        int start = 0;
        while(start < all.length())
        {
            // A last line with no newline is still read, because end falls back to the text's
            // length. The trims below also drop a trailing carriage return.
            int end = all.indexOf('\n', start);
            if(end < 0) end = all.length();
            String line = all.substring(start, end);
            start = end + 1;
            int eq = line.indexOf('=');
            if(eq < 0) continue;
            StringBuffer value = new StringBuffer(line.substring(eq + 1).trim());
            // Scans from the end and turns each backslash-n pair into one line break, so the four
            // typed characters a\nb become three.
            for(int i = value.length() - 2; i >= 0; i--)
            {
                if(value.charAt(i) == '\\' && value.charAt(i + 1) == 'n')
                {
                    value.deleteCharAt(i + 1);
                    value.setCharAt(i, '\n');
                }
            }
            texts.put(line.substring(0, eq).trim(), value.toString());
        }
    }

    public String getText(String key)
    {
        return (String)texts.get(key);
    }

    /**
     * Breaks the text from character from into lines no wider than width: at a line break, else
     * at the last space that fits, else before the character that would overflow. The array ends
     * with one empty entry, which the callers do not show.
     */
    public String [] wrapText(String key, int from, Font font, int width)
    {
        String text = getText(key);
        Vector lines = new Vector();
        int start = from;
        // If from is at or past the end, only the empty end entry comes back.
        while(start < text.length())
        {
            int end = start;
            int space = -1;
            while(end < text.length() && text.charAt(end) != '\n')
            {
                if(text.charAt(end) == ' ') space = end;
                // The width is measured from start to end inclusive, so the loop stops with end on
                // the first character that would overflow.
                if(font.substringWidth(text, start, end - start + 1) > width) break;
                end++;
            }
            if(end < text.length() && text.charAt(end) != '\n')
            {
                // Prefers the last space inside the line. If the very first character is already
                // too wide, it is taken alone so the loop always moves on.
                if(space > start) end = space;
                else if(end == start) end++;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // Drops the one break character, a newline or the space broken at, so the next line
            // does not start with it.
            if(start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) start++;
        }
        lines.addElement("");
        String [] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
