import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text resource wrapped to the screen width and shown a screenful at a time, one line per
 * scroll.
 */
final class TextScroller {
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Vector lines = new Vector();
    private int visibleLines;
    private int topLine = 0;

    public TextScroller(String resource, int width, int height) {
        visibleLines = height / font.getHeight();

        StringBuffer text = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
            int c;
            while ((c = reader.read()) != -1) text.append((char) c);
            reader.close();
        } catch (Exception ex) {}
        if ((text.length() == 0) || (text.charAt(text.length() - 1) != '\n')) text.append('\n');

        // Words are added to the line while it fits in the width less a 2 px margin on each side;
        // a word that does not fit starts the next line.
        String line = "";
        String word = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') continue;
            if ((c != ' ') && (c != '\n')) {
                word += c;
                continue;
            }
            String joined = (line.length() == 0) ? word : line + ' ' + word;
            if ((line.length() > 0) && (font.stringWidth(joined) > width - 4)) {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            word = "";
            if (c == '\n') {
                lines.addElement(line);
                line = "";
            }
        }
    }

    /**
     * Draws the lines that fit the height from the current line on, in the colour already set.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        for (int i = 0; (i < visibleLines) && (topLine + i < lines.size()); i++) {
            g.drawString((String) lines.elementAt(topLine + i), 2, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void reset() {
        topLine = 0;
    }

    public final void scrollUp() {
        if (topLine > 0) topLine--;
    }

    /**
     * Stops once the last line is on screen.
     */
    public final void scrollDown() {
        if (topLine < lines.size() - visibleLines) topLine++;
    }
}
