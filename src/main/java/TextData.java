import javax.microedition.lcdui.Font;

/**
 * The text font and the shop table read in state 0.
 */
public class TextData {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineSpacing = font.getHeight();
    public static short[][] shopData;
}
