/*
 * Runs a dialog script one line at a time: start loads the lines, advance moves on when key 5 or
 * KEY_NUM5 is pressed, and draw shows the current line. A line starting with '<' goes whole to
 * GameCanvas.showMessage. Any other line is wrapped to 220 pixels and shown two wrapped lines per
 * page in a panel near the bottom. All state is static, so one dialog runs at a time, and reaching
 * the end of the script clears the text and the open flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DialogState {
    private static String[] lines;
    private static String currentLine;
    private static int lineIndex;
    private static int pageIndex;
    private static String[] pageLines;
    private static boolean messageLine;
    private static boolean open;
    private static boolean hidden;

    public static void start(String[] script) {
        lineIndex = 0;
        lines = script;
        showLine(lineIndex);
    }

    /**
     * A leading '%' sets hidden and drops the first and last characters. The result is written
     * back into the array passed to start, and the '<' test then runs on what remains.
     */
    private static void showLine(int index) {
        if (lines[index].charAt(0) == '%') {
            hidden = true;
            lines[index] = lines[index].substring(1, lines[index].length() - 1);
        }

        if (lines[index].charAt(0) == '<') {
            messageLine = true;
            currentLine = lines[index].substring(1, lines[index].length() - 1);
        } else {
            messageLine = false;
            currentLine = lines[index];
            pageIndex = 0;
            pageLines = TextRenderer.wrapText(currentLine, TextRenderer.SMALL_FONT,
                    220);
        }
    }

    public static void advance() {
        // Only key codes 5 and KEY_NUM5 move the dialog on.
        if (GameCanvas.keyCode != 5
                && GameCanvas.keyCode != Canvas.KEY_NUM5) {
            return;
        }

        if (messageLine) {
            if (lineIndex >= lines.length - 1) {
                reset();
            } else {
                showLine(++lineIndex);
            }
        } else {
            pageIndex++;

            // The page count is the wrapped line count halved and rounded up. With 5 lines the
            // pages are 0, 1 and 2: the third press makes pageIndex 3, which passes 5 / 2 = 2, so
            // the dialog moves on. With 4 lines, pageIndex 2 reaches 4 / 2 and moves on.
            if (pageLines.length % 2 == 0) {
                if (pageIndex >= pageLines.length / 2) {
                    if (lineIndex >= lines.length - 1) {
                        reset();
                    } else {
                        showLine(++lineIndex);
                    }
                }
            } else if (pageIndex > pageLines.length / 2) {
                if (lineIndex >= lines.length - 1) {
                    reset();
                } else {
                    showLine(++lineIndex);
                }
            }
        }
    }

    /**
     * open is cleared, but hidden is left as it is.
     */
    private static void reset() {
        lines = null;
        currentLine = null;
        pageLines = null;
        open = false;
    }

    public static boolean isOpen() {
        return open;
    }

    public static void setOpen(boolean open) {
        DialogState.open = open;
    }

    public static void setHidden(boolean hide) {
        hidden = hide;
    }

    public static boolean isHidden() {
        return hidden;
    }

    public static void draw() {
        if (messageLine) {
            GameCanvas.showMessage(currentLine);
            return;
        }

        TextRenderer.setFont(TextRenderer.SMALL_FONT, 1);

        int lineCount = 2;
        int h = TextRenderer.getLineHeight() * lineCount;
        int x = 4;
        // The panel sits 5 pixels above y = 320 and spans 232 pixels, from x = 4 to x = 236.
        int y = (320 - h - 5);
        int w = 240 - 2 * x;

        GameCanvas.drawPanel(x, y, w, h + 1, true);

        GameCanvas.graphics.setColor(0xC8AA55);

        for (int i = 0; i < lineCount; i++) {
            int lineIdx = pageIndex * 2 + i;
            // On the last page of an odd count, the second slot is past the end and is skipped.
            if (lineIdx <= pageLines.length - 1) {
                TextRenderer.drawText(GameCanvas.graphics, pageLines[lineIdx], x + 1,
                        y + 1 + TextRenderer.getLineHeight() * i, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
