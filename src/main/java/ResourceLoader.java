/*
 * Loads class-path images, returning null for a missing file, and text files split into lines. It
 * plays MIDI through a single shared player: each play closes the previous player and its stream
 * before starting the new one. The id and loop count of the last play are kept so the music can be
 * started again the same way.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Loads images, text and sound from the class path and plays the one music player.
 */
public class ResourceLoader {

    public static boolean soundOn;
    /**
     * Id of the sound played last, from /m/ID.mid.
     */
    public static int musicId;
    /** Loop count of the sound played last, so resuming plays it the same way. */
    public static int musicLoops;
    private static Player player;
    private static InputStream stream;

    public static void play(final int id, final int loops) {
        ResourceLoader.musicId = id;
        ResourceLoader.musicLoops = loops;
        try {
            // Closes any earlier player, so only one sound exists at a time.
            clear();
            stream = ResourceLoader.class.getResourceAsStream("/m/" + id + ".mid");
            player = Manager.createPlayer(stream, "audio/midi");
            // A loop count of -1 repeats without end, as the media API defines.
            player.setLoopCount(loops);
            player.start();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                // Stops without closing, so the player stays until clear.
                player.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Closes the music player and the stream it reads.
     */
    public static void clear() throws IOException {
        if (player != null) {
            player.close();
            player = null;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    /**
     * Returns null when the file is missing.
     */
    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Each id is both the file name and the table index, so the table must be longer than every
     * id.
     */
    public static void load(final Image[] table, final int[] ids, final String dir) {
        for (int i = 0; i < ids.length; ++i) {
            table[ids[i]] = loadImage("/" + dir + "/" + ids[i] + ".png");
        }
    }

    public static void release(final Image[] table, final int[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            table[ids[i]] = null;
        }
    }

    /**
     * Reads a UTF-8 text file, one string a line.
     */
    public static String[] readLines(final String path) {
        final Vector lines = new Vector();
        final StringBuffer line = new StringBuffer();
        try {
            final InputStreamReader in = new InputStreamReader(ResourceLoader.class.getResourceAsStream(path), "UTF-8");
            // Splits on '\n' and drops '\r'; for example, "a\r\nb" gives {"a", "b"}.
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r') {
                    line.append((char)c);
                }
            }
            in.close();
        }
        catch (IOException ex) {
            // On a read error the lines read so far are still returned.
            ex.printStackTrace();
        }
        // A last line without '\n' is kept, but a final '\n' adds no empty line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
