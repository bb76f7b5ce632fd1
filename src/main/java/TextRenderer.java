/*
 * Draws and wraps text using a current font and line spacing held in static fields, so setFont
 * must run before any measuring or drawing method. findLineBreak finds where a line ends by
 * summing character widths. countLines, wrapText and drawWrappedText call it repeatedly, cutting
 * the text after each break until it returns 0, then treat any remainder as the last line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private static Font font;
    private static int lineSpacing;
    public static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static void setFont(Font f, int spacing) {
        font = f;
        lineSpacing = spacing;
    }

    public static final int getFontHeight() {
        return font.getHeight();
    }

    public static final int getLineHeight() {
        return font.getHeight() + lineSpacing;
    }

    public static final int getTextWidth(String text) {
        return font.stringWidth(text);
    }

    // Always drawn centred on a 240-pixel wide screen; x and anchor are not used.
    public static void drawOutlinedText(Graphics g, String text, int x, int y,
            int anchor) {
        // White copies offset one pixel right, down and diagonally go underneath the final draw in
        // the caller's colour. The anchor is HCENTER | TOP, so 120 is the centre line.
        g.setFont(font);
        int prevColor = g.getColor();
        g.setColor(16777215);
        g.drawString(text, 121, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, 120, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, 121, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(prevColor);
        g.drawString(text, 120, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawText(Graphics g, String text, int x, int y,
            int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Returns the index just past a newline, or the index of the first character that would
     * overflow maxWidth, or 0 when the rest fits on one line.
     */
    private static int findLineBreak(String text, Font font, int maxWidth) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == '\n') {
                return i + 1;
            }

            if ((width += font.charWidth(ch)) > maxWidth) {
                // Up to two punctuation marks at the break are pulled onto the current line even
                // though they overflow. With 6-pixel characters and maxWidth 20, "abc.," overflows
                // at index 3 and breaks at 5, keeping a 30-pixel line.
                for (int k = 0; k < 2; k++) {
                    if (i < text.length()
                            && ((ch = text.charAt(i)) == '。' || ch == '！'
                                    || ch == '？' || ch == '，' || ch == '.'
                                    || ch == '!' || ch == '?' || ch == '"'
                                    || ch == ',')) {
                        i++;
                    }
                }
                // A first character wider than maxWidth returns 0 here, so callers take the
                // remaining text as one final line.
                return i;
            }
        }
        return 0;
    }

    public static int countLines(String text, Font font, int maxWidth) {
        int lines = 0;
        int idx;

        while ((idx = findLineBreak(text, font, maxWidth)) != 0) {
            text = text.substring(idx, text.length());
            lines++;
        }

        // Text ending in a newline leaves an empty remainder, so "ab\n" counts as one line.
        if (text != null && text.length() != 0) {
            lines++;
        }

        return lines;
    }

    public static String[] wrapText(String text, Font font, int maxWidth) {
        Vector buffer = new Vector();
        int idx;

        while ((idx = findLineBreak(text, font, maxWidth)) != 0) {
            char ch = text.charAt(idx - 1);

            String line;
            // Only the newline that ends this line is dropped; a line cut for width keeps all its
            // characters.
            if (ch == '\n') {
                line = text.substring(0, idx - 1);
            } else {
                line = text.substring(0, idx);
            }

            text = text.substring(idx, text.length());
            buffer.addElement(line);
        }

        if (text != null && text.length() != 0) {
            buffer.addElement(text);
        }

        String[] result = new String[buffer.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) buffer.elementAt(i);
        }
        return result;
    }

    public static void drawWrappedText(Graphics g, String text, int x, int y,
            int maxWidth, int anchor) {
        g.setFont(font);

        int idx;
        while ((idx = findLineBreak(text, font, maxWidth)) != 0) {
            char ch = text.charAt(idx - 1);

            String line;
            if (ch == '\n') {
                line = text.substring(0, idx - 1);
            } else {
                line = text.substring(0, idx);
            }

            g.drawString(line, x, y, anchor);
            text = text.substring(idx, text.length());
            // Each line steps down by getLineHeight, so the spacing given to setFont applies here.
            y += getLineHeight();
        }

        if (text != null && text.length() != 0) {
            g.drawString(text, x, y, anchor);
        }
    }
}
