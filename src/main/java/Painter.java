import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared image tables and the drawing helpers that cut regions out of them.
 */
public class Painter {

    public static Image[] imageTable;
    public static Image[] tempImages;
    public static Image headerImage;
    public static Painter digits = new Painter();

    /**
     * Draws the w×h region at (srcX, srcY) of img at (x, y), then gives back the whole-screen clip.
     */
    public static void draw(final Graphics g, final Image img, final int x, final int y, final int w, final int h, final int srcX, final int srcY) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void fill(final Graphics g, final int colour, final int x, final int y, final int w, final int h, final int arc) {
        g.setColor(colour);
        g.fillRoundRect(x, y, w, h, arc, arc);
    }

    /**
     * Writes the numbers joined by '.'.
     */
    public void drawDigits(final Graphics g, final int[] values, final int x, final int y, final int colour) {
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                text.append('.');
            }
            text.append(values[i]);
        }
        g.setColor(colour);
        g.setFont(TextData.font);
        g.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
