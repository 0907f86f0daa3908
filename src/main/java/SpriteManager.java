import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprites: /s/ID.sprite holds short frameWidth, short frameHeight, byte animCount and
 * one frame count byte an animation; /s/ID.png holds frame f of animation a at (f*w, a*h).
 */
public class SpriteManager {

    public static SpriteManager shared = new SpriteManager();
    /** id → { int[] { w, h, frame counts... }, Image } */
    private final Hashtable sprites = new Hashtable();

    public void loadSprite(final String path, final int id) {
        if (this.sprites.containsKey(new Integer(id))) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            final short width = in.readShort();
            final short height = in.readShort();
            final int[] header = new int[2 + in.readByte()];
            header[0] = width;
            header[1] = height;
            for (int i = 2; i < header.length; ++i) {
                header[i] = in.readByte();
            }
            in.close();
            final Image image = ResourceLoader.loadImage(path.substring(0, path.lastIndexOf('.')) + ".png");
            this.sprites.put(new Integer(id), new Object[] { header, image });
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void releaseSprite(final int id) {
        this.sprites.remove(new Integer(id));
    }

    public int frameCount(final int id, final int anim) {
        return ((int[])((Object[])this.sprites.get(new Integer(id)))[0])[2 + anim];
    }

    /**
     * Draws one frame (anchor -1: bottom centre, else top left) and returns the next frame, wrapped
     * to 0 when loop is set. A sprite that is not loaded draws nothing.
     */
    public int drawSprite(final Graphics g, int x, int y, final int anchor, final int id, final int anim, final int frame, final boolean mirror, final boolean loop) {
        final Object[] sprite = (Object[])this.sprites.get(new Integer(id));
        if (sprite == null) {
            return frame;
        }
        final int[] header = (int[])sprite[0];
        if (anchor == -1) {
            x -= header[0] / 2;
            y -= header[1];
        }
        Painter.draw(g, (Image)sprite[1], x, y, header[0], header[1], frame * header[0], anim * header[1]);
        if (loop && frame + 1 >= header[2 + anim]) {
            return 0;
        }
        return frame + 1;
    }
}
