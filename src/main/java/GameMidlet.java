import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the one GameCanvas, which runs the game on its own thread.
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet midlet;

    public GameMidlet() {
        GameMidlet.midlet = this;
    }

    protected void startApp() {
        if (GameCanvas.instance == null) {
            new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
