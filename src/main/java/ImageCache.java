import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * World images by path, each loaded once. GameCanvas drops the whole cache when play ends.
 */
public class ImageCache {

    public static Hashtable cache = new Hashtable();

    public static Image get(final String path) {
        if (cache == null) {
            cache = new Hashtable();
        }
        Image image = (Image)cache.get(path);
        if (image == null) {
            image = ResourceLoader.loadImage(path);
            cache.put(path, image);
        }
        return image;
    }
}
