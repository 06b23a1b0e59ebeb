import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

/**
 * A list of lines read from a text resource. The first line goes on (state 1) and the last goes
 * back (state 0); lines between are only text.
 */
public final class MenuScreen {

    public boolean ready = false;
    public int state = 0;

    private String[] lines;
    private int selected = 0;
    private int canvasWidth;
    private int canvasHeight;

    public MenuScreen(String resource, int count, int w, int h) {
        lines = new String[count];
        canvasWidth = w;
        canvasHeight = h;

        // Reads the first count lines of the UTF-8 resource; a carriage return is dropped.
        try {
            final InputStreamReader reader = new InputStreamReader(
                    getClass().getResourceAsStream(resource), "UTF-8");
            StringBuffer line = new StringBuffer();
            int n = 0;
            int c = reader.read();
            while (n < count && c != -1) {
                if (c == '\n') {
                    lines[n++] = line.toString();
                    line = new StringBuffer();
                } else if (c != '\r') {
                    line.append((char) c);
                }
                c = reader.read();
            }
            if (n < count) {
                lines[n] = line.toString();
            }
            reader.close();
        } catch (Exception exception) {
            System.out.println("Menu: " + exception);
        }
    }

    /**
     * The lines are centred one under another around three quarters of the height, each with a
     * black copy one pixel off as a shadow, and the selected one in the highlight colour.
     */
    public void draw(Graphics g, float frameDelta) {
        final int lineHeight = g.getFont().getHeight();
        int y = (canvasHeight * 3) / 4 - (lines.length * lineHeight) / 2;

        for (int i = 0; i < lines.length; i++) {
            g.setColor(0x0);
            g.drawString(lines[i], canvasWidth / 2 + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(i == selected ? 0xFF7722 : 0xFFFFFF);
            g.drawString(lines[i], canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
    }

    /**
     * 1 (up) selects the first line, 2 (down) the last, and 3 (select) makes the menu ready with
     * state 1 for the first line and 0 for the last.
     */
    public void handleAction(int action) {
        if (action == 1) {
            selected = 0;
        } else if (action == 2) {
            selected = lines.length - 1;
        } else if (action == 3) {
            state = selected == 0 ? 1 : 0;
            ready = true;
        }
    }
}
