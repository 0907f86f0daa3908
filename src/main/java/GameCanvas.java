/*
 * Runs the game's screen flow on a fixed 240×320 canvas. The constructor builds the shared
 * GameWorld, enters state -6 and starts a thread whose run loop repaints about every 100 ms,
 * replays held input, advances the current screen through updateState and counts ticks. The static
 * byte `state` selects what paint draws, which handler handleKey calls and which step updateState
 * takes, while staged loaders do one piece of work per pass under `stage` and drawLoadingBar shows
 * their progress. Every screen change goes through setState, which frees the old screen's images
 * and sprites, loads the new ones and only then stores `state`. Screen size, tick counters,
 * `state` and the world live in static fields.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that is also the Runnable for its own game thread; paint and setState share
 * the instance lock, while run, the key callbacks and paint read and write the same fields.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Started once at the end of the constructor; its loop ends when `running` goes false.
     */
    private Thread gameThread;
    /**
     * Loop condition for run; handleSaveOnExitKeys clears it just before notifyDestroyed, and the
     * new-game and saved-game loaders set it true again at their first step.
     */
    public boolean running;
    /**
     * Cleared by hideNotify and set by showNotify; while false, run skips repainting, pacing,
     * updates and tick counting.
     */
    public boolean active;
    /**
     * Incremented once per active pass of run, so at the 100 ms pace it roughly counts tenths of a
     * second; hideNotify zeroes it and keyPressed waits for 3 before resuming. It also drives the
     * menu's scrolling strip and bobbing arrows.
     */
    public static int ticks;
    /**
     * Pass counter shared by states -7, -6 and -127; each of them zeroes it when it moves on, so
     * the next of these screens starts counting from zero.
     */
    public static int animTick;
    /**
     * Counts passes once the title table has reached its last row; the 51st such pass starts the
     * music if sound is on and switches to state 0.
     */
    public static int logoTimer;
    /**
     * While false, paint shows only a single frame from GameWorld.frames, and the next key press
     * after 3 ticks resumes play instead of reaching handleKey.
     */
    public boolean started;
    /**
     * Set to 240 by the constructor; every layout in this class is computed from these two fields.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Step counter for the loading states 0, 2, 8, 10 and 11: setState zeroes it on entry, each
     * pass runs the matching step and adds one, and step 20 leaves the state. drawLoadingBar draws
     * it at 6 px per step.
     */
    private int stage;
    /**
     * Six slots filled from the "sm" group; drawMainMenu draws slot 0 as the background, slot 3 as
     * the scrolling strip and slot 2 as the label strip.
     */
    private Image[] smallImages;
    /**
     * Logo shown in state -127; replaced every 51 passes and set to null when that state is left.
     */
    private Image logoImage;
    /**
     * Seventeen slots filled from the "logo" group by setState; which indices are present depends
     * on the current state, so a draw method may only touch the indices its state loaded.
     */
    private Image[] images;
    /**
     * Number of the logo file under /logo; starts at 5, the file setState loads on entering -127,
     * and updateState counts it up until a file fails to load.
     */
    private int logoIndex;
    public static GameWorld world;
    /**
     * Set in the constructor to the canvas it builds.
     */
    public static GameCanvas instance;
    /**
     * Flipped on every sizeChanged call, so its value only tells whether an odd or even number of
     * calls has arrived.
     */
    static boolean sizeToggle;
    /**
     * Frame value passed into SpriteManager.drawSprite for sprite 398 on each menu paint and
     * replaced by what that call returns.
     */
    private int menuFrame;
    /**
     * Frame of sprite 397 drawn by the opening; updateState counts it up once subFrame has reached
     * 3.
     */
    private int animFrame;
    /**
     * Reveal step of the opening, from 0 to 3; each step moves the two black bands 40 px further
     * apart.
     */
    private int subFrame;
    /**
     * Current screen: -128 exit confirm, -127 logos, -8 save-on-exit, -7 title animation, -6
     * intro, 0/2/8/10/11 loading, 1 menu, 3 slots, 4 sound settings, 5 previews, 6 menu overlay, 9
     * play, 12 sound prompt, 13 dialog, 16 opening. Only setState writes it.
     */
    public static byte state;
    /**
     * Highlighted option, whose range depends on the state: 0–6 in the main menu, 0–1 in settings,
     * 0–2 in the previews. setState resets it for some targets, so a caller that wants a
     * particular menu item sets it after the call.
     */
    private int selection;
    /**
     * Time at which the current pass is due to start; run sets it to now plus the sleep it is
     * about to take.
     */
    long lastTime;
    /**
     * Normalized direction and key held during play, -100 meaning none; run replays the pair each
     * pass.
     */
    int heldDir;
    int heldKey;
    /**
     * Code most recently passed to normalizeKey; because handleKey normalizes a second time, it
     * ends up holding the normalized code.
     */
    int lastKey;
    long spareTime = 0L;
    /**
     * Copied into column 6 of most title table rows at construction, so changing it later does not
     * reach the table.
     */
    public static int rowHeight = 40;
    /**
     * Current eventTable row drawn by drawTitleAnimation; advanced by updateState in state -7 and
     * held at the last row once it gets there.
     */
    public static int rowIndex = 0;
    /**
     * Column x centres for the title animation; drawTitleAnimation reads xPositionsB (48, 119,
     * 191).
     */
    int[] xPositionsA;
    int[] xPositionsB;
    int[] xPositionsC;
    int[] xPositionsD;
    int[] xPositionsE;
    /**
     * Vertical offsets added to 134 for images drawn centred in the title animation.
     */
    int[] yOffsetsA;
    int[] yOffsetsB;
    /**
     * For image 8 these are compared by value to choose which image to draw and with which anchor;
     * an entry equal to yOffsetsC[3] draws nothing.
     */
    int[] yOffsetsC;
    int menuTop;
    public int[][] eventTable;
    /**
     * Size of the soft-key labels in the bottom corners: 49×22, so the right one starts at x 191
     * and both start at y 298.
     */
    int softButtonWidth;
    int softButtonHeight;
    /**
     * The key handlers compare against the literals -7 and -6 directly.
     */
    int rightSoftKey = -7;
    int leftSoftKey = -6;

    /**
     * The order matters: the image arrays and Painter.imageTable are allocated before setState
     * loads state -6's images into them, and `running` and `active` are set before the thread
     * starts so run does not drop out at once. Passing -1 as the old state with releaseOld false
     * releases nothing. `started` is set true afterwards, so keys go to handleKey from the start.
     */
    public GameCanvas() {
        super();
        logoIndex = 5;
        menuFrame = 0;
        heldDir = -100;
        heldKey = -100;
        spareTime = 0L;
        xPositionsA = new int[] { 35, 88, 140 };
        xPositionsB = new int[] { 48, 119, 191 };
        xPositionsC = new int[] { 51, 103, 156 };
        xPositionsD = new int[] { 89, 160, 229 };
        xPositionsE = new int[] { 74, 181, 286 };
        yOffsetsA = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        yOffsetsB = new int[] { 16, 12, 2, -8, -12 };
        yOffsetsC = new int[] { 18, 15, -2, 0 };
        menuTop = 72;
        // Columns 0–5 of each row are three (image index, y offset) pairs, one per title column.
        // -1 leaves that column blank, and drawTitleAnimation reads only these six columns. The offsets
        // are copied out of the yOffsets arrays here, so later edits to those arrays do not reach
        // the table. Entries for image 8 are matched by value against yOffsetsC[0..2], so those
        // three values must stay distinct.
        eventTable = new int[][] {
            { 5, yOffsetsA[6], 3, yOffsetsA[6], 4, yOffsetsA[6], 500},
            { 5, yOffsetsA[2], 3, yOffsetsA[2], 4, yOffsetsA[2], rowHeight},
            { 5, yOffsetsA[1], 3, yOffsetsA[1], 4, yOffsetsA[1], rowHeight},
            { 5, yOffsetsA[0], 3, yOffsetsA[0], 4, yOffsetsA[0], rowHeight, 5},
            {-1, yOffsetsC[0], -1, yOffsetsC[0], -1, yOffsetsC[0], rowHeight},
            {-1, yOffsetsC[0],  8, yOffsetsC[0], -1, yOffsetsC[0], rowHeight},
            {-1, yOffsetsC[0],  8, yOffsetsC[1], -1, yOffsetsC[0], rowHeight},
            {-1, yOffsetsC[0],  8, yOffsetsC[2], -1, yOffsetsC[0], rowHeight},
            {-1, yOffsetsC[0],  8, yOffsetsC[3], -1, yOffsetsC[0], rowHeight},
            {-1, yOffsetsC[0],  8, yOffsetsC[0], -1, yOffsetsC[0], rowHeight},
            {-1, yOffsetsC[0],  8, yOffsetsC[1],  8, yOffsetsC[0], rowHeight, 4},
            {-1, yOffsetsC[0],  8, yOffsetsC[2],  8, yOffsetsC[1], rowHeight},
            { 8, yOffsetsC[0],  8, yOffsetsC[3],  8, yOffsetsC[2], rowHeight},
            { 8, yOffsetsC[1],  8, yOffsetsC[0],  8, yOffsetsC[3], rowHeight},
            { 8, yOffsetsC[2],  8, yOffsetsC[1],  8, yOffsetsC[0], rowHeight},
            { 8, yOffsetsC[3],  8, yOffsetsC[2],  8, yOffsetsC[1], rowHeight},
            { 8, yOffsetsC[0],  8, yOffsetsC[3],  8, yOffsetsC[2], rowHeight},
            { 8, yOffsetsC[1],  8, yOffsetsC[0],  8, yOffsetsC[3], rowHeight},
            { 8, yOffsetsC[2],  5, yOffsetsA[0],  8, yOffsetsC[0], rowHeight},
            { 8, yOffsetsC[3],  5, yOffsetsA[1],  8, yOffsetsC[1], rowHeight},
            { 8, yOffsetsC[0],  5, yOffsetsA[2],  8, yOffsetsC[2], rowHeight},
            { 8, yOffsetsC[1],  5, yOffsetsA[3],  8, yOffsetsC[3], rowHeight},
            { 8, yOffsetsC[2],  5, yOffsetsA[4],  8, yOffsetsC[0], rowHeight},
            { 8, yOffsetsC[3],  5, yOffsetsA[5],  8, yOffsetsC[1], rowHeight},
            { 6, yOffsetsA[0],  5, yOffsetsA[6],  8, yOffsetsC[2], rowHeight},
            { 6, yOffsetsA[1],  5, yOffsetsA[6],  8, yOffsetsC[3], rowHeight},
            { 6, yOffsetsA[2],  5, yOffsetsA[6],  8, yOffsetsC[0], rowHeight},
            { 6, yOffsetsA[3],  5, yOffsetsA[6],  8, yOffsetsC[1], rowHeight},
            { 6, yOffsetsA[4],  5, yOffsetsA[6],  8, yOffsetsC[2], rowHeight},
            { 6, yOffsetsA[5],  5, yOffsetsA[6],  8, yOffsetsC[3], rowHeight},
            { 7, yOffsetsA[0],  5, yOffsetsA[6],  6, yOffsetsA[6], rowHeight},
            { 7, yOffsetsA[1],  5, yOffsetsA[6],  6, yOffsetsA[6], rowHeight},
            { 7, yOffsetsA[2],  5, yOffsetsA[6],  6, yOffsetsA[6], rowHeight},
            { 7, yOffsetsA[6],  5, yOffsetsA[6],  6, yOffsetsA[6], 1000}
        };
        softButtonWidth = 49;
        softButtonHeight = 22;
        GameCanvas.instance = this;
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        GameCanvas.world = new GameWorld();
        this.images = new Image[17];
        this.smallImages = new Image[6];
        Painter.imageTable = new Image[50];
        // Frame table with 25 groups; paint reads frames[9][29] while paused and drawOpening reads
        // frames[9][63].
        GameWorld.frames = new int[25][][];
        GameWorld.resetStatics();
        this.setState((byte)-1, (byte)-6, false, true);
        this.active = true;
        this.running = true;
        (this.gameThread = new Thread(this)).start();
        this.started = true;
    }

    /**
     * Only records the call's parity in sizeToggle before passing it up; the layout stays at the
     * fixed 240×320.
     */
    protected void sizeChanged(final int width, final int height) {
        if (!GameCanvas.sizeToggle) {
            GameCanvas.sizeToggle = true;
        }
        else {
            GameCanvas.sizeToggle = false;
        }
        super.sizeChanged(width, height);
    }

    /**
     * Shares the lock with setState, so a screen switch's release and load happen wholly before or
     * wholly after a frame. While paused it draws one frame from GameWorld.frames through
     * drawWorld instead of the current screen.
     */
    protected synchronized void paint(final Graphics g) {
        if (!this.started) {
            GameCanvas.world.drawWorld(g, new int[][] { GameWorld.frames[9][29] });
        }
        else {
            this.drawState(g);
        }
    }

    private void drawState(final Graphics g) {
        // Restores a full-screen clip each frame because drawWrappedText narrows the clip to its
        // box.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (GameCanvas.state) {
            case -128: {
                this.drawConfirmExit(g);
                break;
            }
            case -127: {
                // Centres the logo; a 100×50 image lands at (70, 135).
                this.drawLogoCentered(g, (GameCanvas.screenWidth - this.logoImage.getWidth()) / 2, (GameCanvas.screenHeight - this.logoImage.getHeight()) / 2);
                break;
            }
            case -8: {
                // Save-on-exit prompt: black screen, image 2 centred, and soft-key labels 15 and
                // 16 in the bottom corners.
                Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                Painter.draw(g, this.images[2], GameCanvas.screenWidth / 2 - this.images[2].getWidth() / 2, (GameCanvas.screenHeight - this.images[2].getHeight()) / 2, this.images[2].getWidth(), this.images[2].getHeight(), 0, 0);
                Painter.draw(g, this.images[15], 0, GameCanvas.screenHeight - this.softButtonHeight, this.softButtonWidth, this.softButtonHeight, 0, 0);
                Painter.draw(g, this.images[16], GameCanvas.screenWidth - this.softButtonWidth, GameCanvas.screenHeight - this.softButtonHeight, this.softButtonWidth, this.softButtonHeight, 0, 0);
                break;
            }
            case -7: {
                this.drawTitleAnimation(g);
                break;
            }
            case -6: {
                this.drawIntroScreen(g);
                break;
            }
            // All five staged loading states share the progress bar.
            case 0:
            case 2:
            case 8:
            case 10:
            case 11: {
                this.drawLoadingBar(g);
                break;
            }
            case 1: {
                this.drawMainMenu(g, this.selection);
                break;
            }
            case 3: {
                GameCanvas.world.drawSlots(g, GameWorld.cameraX, GameWorld.cameraY, 0);
                break;
            }
            case 4: {
                GameCanvas.world.drawSoundChoice(g, GameWorld.cameraX, GameWorld.cameraY, this.selection);
                break;
            }
            case 5: {
                GameCanvas.world.drawMenuOverlay(g, GameWorld.cameraX, GameWorld.cameraY, 0, this.selection);
                break;
            }
            case 6: {
                // State 6 draws the full main menu under the overlay, which is why setState loads
                // the menu's images and sprite 398 for state 6 as well.
                this.drawMainMenu(g, this.selection);
                GameCanvas.world.drawMenuOverlay(g, GameWorld.cameraX, GameWorld.cameraY, 1, this.selection);
                break;
            }
            case 9: {
                GameCanvas.world.drawHud(g);
                break;
            }
            case 12: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawSoundPrompt(g);
                break;
            }
            case 13: {
                GameCanvas.world.drawDialog(g);
                break;
            }
            case 16: {
                this.drawOpening(g);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reuses the intro screen, whose images 0 and 11 stay loaded because leaving -6 releases
     * nothing, and adds image 12 along the bottom edge.
     */
    public void drawSoundPrompt(final Graphics g) {
        this.drawIntroScreen(g);
        Painter.draw(g, this.images[12], 0, GameCanvas.screenHeight - this.images[12].getHeight(), this.images[12].getWidth(), this.images[12].getHeight(), 0, 0);
    }

    /**
     * Composes the menu back to front: background, scrolling strip, animated sprite 398 at bottom
     * centre, a 216×23 bar, two bobbing arrows above and below the bar, and the label for the
     * current selection.
     */
    private void drawMainMenu(final Graphics g, final int selection) {
        g.drawImage(this.smallImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Strip x = -202 + (ticks % 240) * 2, so it slides right 2 px per tick from -202 to 276
        // and then jumps back; at tick 101 it sits at x 0.
        Painter.draw(g, this.smallImages[3], -202 + GameCanvas.ticks % GameCanvas.screenWidth * 2, 0, 202, 116, 0, 0);
        this.menuFrame = SpriteManager.shared.drawSprite(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, -1, 398, 0, this.menuFrame, false, true);
        Painter.draw(g, Painter.imageTable[47], (GameCanvas.screenWidth - 216) / 2, GameCanvas.screenHeight - 84, 216, 23, 0, 0);
        // ticks / 4 % 4 steps through 0, 1, 2, 3 every four ticks, so the upper arrow rises up to
        // 3 px while the lower one, drawn from the lower 11-px half of the same image, sinks by
        // the same amount.
        Painter.draw(g, Painter.imageTable[13], (GameCanvas.screenWidth - 22) / 2, GameCanvas.screenHeight - 103 - GameCanvas.ticks / 4 % 4, 22, 11, 0, 0);
        Painter.draw(g, Painter.imageTable[13], (GameCanvas.screenWidth - 22) / 2, GameCanvas.screenHeight - 52 + GameCanvas.ticks / 4 % 4, 22, 11, 0, 11);
        // The label strip holds 19-px rows selected by the last argument; selection 3 reads the
        // band starting 57 px down and draws it at y 238.
        Painter.draw(g, this.smallImages[2], (GameCanvas.screenWidth - this.smallImages[2].getWidth()) / 2, GameCanvas.screenHeight - 82, this.smallImages[2].getWidth(), 19, 0, 19 * selection);
    }

    /**
     * Plays sprite 397 behind two black bands that open from the middle: the top band covers y
     * -40·subFrame to 160 - 40·subFrame and the bottom one starts at 160 + 40·subFrame. At
     * subFrame 3 only 40-px bars remain at the top and bottom.
     */
    private void drawOpening(final Graphics g) {
        Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        SpriteManager.shared.drawSprite(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, -1, 397, 0, this.animFrame, false, false);
        Painter.fill(g, 0, 0, 0 - this.subFrame * (GameCanvas.screenHeight / 2) / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2, 0);
        Painter.fill(g, 0, 0, GameCanvas.screenHeight / 2 + this.subFrame * (GameCanvas.screenHeight / 2) / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2, 0);
        Painter.digits.drawDigits(g, GameWorld.frames[9][63], 0, GameCanvas.screenHeight - 12, 0xFFFFFF);
    }

    /**
     * Paces passes to about 100 ms. `lastTime` is set to when this pass's sleep ends, so the next
     * `elapsed` covers only the work done after waking; 30 ms of work, for example, gives a 70 ms
     * sleep. When a pass has already taken 100 ms or more, it skips the sleep and calls
     * serviceRepaints so the pending frame is still drawn.
     */
    public void run() {
        while (this.running) {
            if (!this.active) {
                // Loops straight back without painting, updating or counting until showNotify sets
                // `active` again.
                continue;
            }
            this.repaint();
            final long now = System.currentTimeMillis();
            final long elapsed = now - this.lastTime;
            this.lastTime = now + Math.max(0L, 100L - elapsed);
            if (100L - elapsed <= 0L) {
                this.serviceRepaints();
            }
            else {
                try {
                    Thread.sleep(100L - elapsed);
                }
                catch (InterruptedException ex) {}
            }
            // Held movement is replayed after the sleep and before updateState, only in play state
            // and only for scenes 0, 6 and 45, the same scenes in which handleKey stores keys
            // instead of forwarding them.
            if (GameCanvas.state == 9 && this.heldDir != -100 && this.heldKey != -100 && (GameCanvas.world.scene == 0 || GameCanvas.world.scene == 6 || GameCanvas.world.scene == 45)) {
                GameCanvas.world.handleInput(this.heldDir, this.heldKey);
            }
            // updateState runs only while not paused, but ticks still advance, and that is what
            // keyPressed's three-tick wait counts.
            if (this.started) {
                this.updateState();
            }
            ++GameCanvas.ticks;
        }
    }

    /**
     * After a hide, the first key arriving once three passes have run only resumes play and
     * restarts the stored music; earlier keys and that key itself are dropped. Otherwise the raw
     * code is normalized before handleKey.
     */
    protected void keyPressed(final int key) {
        if (!this.started) {
            if (GameCanvas.ticks >= 3) {
                this.started = true;
                if (ResourceLoader.soundOn) {
                    ResourceLoader.play(ResourceLoader.musicId, ResourceLoader.musicLoops);
                }
            }
        }
        else {
            this.handleKey(this.normalizeKey(key));
        }
    }

    /**
     * `key` arrives normalized, and `normalized` is that value run through normalizeKey again,
     * which leaves it unchanged; then only `key` is rewritten to -5 for code 8. Handlers therefore
     * get the fire-mapped code as key and the unmapped one as dir, so code 8 reaches them as key
     * -5 and dir 8.
     */
    private void handleKey(int key) {
        final int normalized = this.normalizeKey(key);
        if (normalized == 8 || key == Canvas.KEY_NUM5) {
            key = -5;
        }

        switch (GameCanvas.state) {
            case -128: {
                this.handleConfirmExitKeys(key, normalized);
                break;
            }
            case -8: {
                this.handleSaveOnExitKeys(key, normalized);
                break;
            }
            case 1: {
                this.handleMainMenuKeys(key, normalized);
                break;
            }
            case 3: {
                this.handleLoadKeys(key, normalized);
                break;
            }
            case 4: {
                this.handleSettingsKeys(key, normalized);
                break;
            }
            case 5: {
                this.handlePreviewKeys(key, normalized);
                break;
            }
            case 6: {
                switch (normalized) {
                    case -5: {
                        // selection is set after setState because entering state 1 resets it to 0;
                        // 4 puts the highlight back on the menu item that opens this screen.
                        this.setState(GameCanvas.state, (byte)1, true, true);
                        this.selection = 4;
                        break;
                    }
                }
                switch (key) {
                    case -7:
                    case -6: {
                        this.setState(GameCanvas.state, (byte)1, true, true);
                        this.selection = 4;
                        break;
                    }
                }
                break;
            }
            case 9: {
                // Outside scenes 0, 6 and 45 a key is handled once, immediately.
                if (GameCanvas.world.scene != 0 && GameCanvas.world.scene != 6 && GameCanvas.world.scene != 45) {
                    GameCanvas.world.handleInput(normalized, key);
                    break;
                }
                // Held while the scene is busy; replayed every tick from run()
                this.heldDir = normalized;
                this.heldKey = key;
                break;
            }
            case 12: {
                this.handleSoundPromptKeys(key, normalized);
                break;
            }
            case 13: {
                switch (key) {
                    case -6: {
                        // Soft key -6 closes the dialog at once; the release step frees the CG
                        // image and the menu images, and nothing is loaded because play state's
                        // assets were never released.
                        GameCanvas.world.pager.reset();
                        this.setState(GameCanvas.state, (byte)9, true, false);
                        GameCanvas.world.changeScene(GameCanvas.world.scene, false, (byte)2, false);
                        break;
                    }
                    default: {
                        // Any other key turns the page and closes the dialog after the last one;
                        // with three pages, the third press closes it.
                        if (GameCanvas.world.pager.pageIndex >= GameCanvas.world.pager.pages.length - 1) {
                            GameCanvas.world.pager.reset();
                            this.setState(GameCanvas.state, (byte)9, true, false);
                            GameCanvas.world.changeScene(GameCanvas.world.scene, false, (byte)2, false);
                            break;
                        }
                        GameCanvas.world.pager.pageIndex++;
                        break;
                    }
                }
                break;
            }
            case 16: {
                this.handleOpeningKeys(key, normalized);
                break;
            }
        }
    }

    /**
     * Any release in play state clears both held values, whichever key went up, then sends the
     * -100 pair to the world for scenes 0 and 6 only; in scene 45 the pair is just cleared, which
     * stops run's replay.
     */
    protected void keyReleased(final int key) {
        switch (GameCanvas.state) {
            case 9: {
                this.heldDir = (this.heldKey = -100);
                if (GameCanvas.world != null && (GameCanvas.world.scene == 0 || GameCanvas.world.scene == 6)) {
                    GameCanvas.world.handleInput(this.heldDir, this.heldKey);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Repeats are ignored; continuous movement comes from run replaying heldDir and heldKey.
     */
    protected void keyRepeated(final int key) {
    }

    /**
     * Stops audio and pauses: with `started` false, paint shows the still frame and the next key
     * resumes, and zeroing ticks makes that key wait three passes.
     */
    protected void hideNotify() {
        this.active = false;
        ResourceLoader.stop();
        this.started = false;
        GameCanvas.ticks = 0;
    }

    /**
     * Resets lastTime so the first pass after a long hide does not see a huge elapsed time and
     * skip its sleep. It does not end the pause; a key press does.
     */
    protected void showNotify() {
        this.active = true;
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Switches screens in a fixed order: per-target setup, then release the old state's assets,
     * then load the new state's assets, then assign `state` last. paint holds the same lock, so it
     * never draws a screen whose switch is under way. releaseOld gates the release step and
     * loadNew the load step. Callers pass the current `state` as fromState.
     */
    public synchronized void setState(final byte fromState, final byte toState, final boolean releaseOld, final boolean loadNew) {
        // Per-target setup before any loading: loading states restart at step 0, menus get their
        // first highlight, and the load screen starts on slot 0.
        switch (toState) {
            case 0:
            case 2:
            case 8:
            case 10:
            case 11: {
                this.stage = 0;
                break;
            }
            case 1:
            case 4: {
                this.selection = 0;
                break;
            }
            case 12: {
                // The sound prompt starts with option 1 highlighted.
                this.selection = 1;
                break;
            }
            case 3: {
                GameWorld.saveSlot = 0;
                break;
            }
            case 5: {
                // Opening the previews reads the save status, which the three slot previews drawn into
                // frames[18] show.
                GameWorld.openPreviews(3);
                for (int i = 0; i < 3; ++i) {
                    GameWorld.drawSaveSlot(GameWorld.frames[18][i * 2 + 1], 148, 130, i);
                }
                break;
            }
        }
        // Release what the previous state held
        if (releaseOld) {
            // Because release runs before load, an asset shared by the old and new states is freed
            // and then read again; going from state 1 to 3, for example, frees smallImages 0, 2
            // and 3 and then reloads them.
            switch (fromState) {
                case -127: {
                    this.logoImage = null;
                    break;
                }
                case -8: {
                    ResourceLoader.release(this.images, new int[] { 2, 13, 14, 15, 16 });
                    break;
                }
                case -7: {
                    ResourceLoader.release(this.images, new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
                    break;
                }
                case 1: {
                    ResourceLoader.release(this.smallImages, new int[] { 0, 2, 3 });
                    SpriteManager.shared.releaseSprite(398);
                    ResourceLoader.release(Painter.imageTable, new int[] { 1, 47, 13 });
                    break;
                }
                case 3:
                case 5:
                case 6: {
                    ResourceLoader.release(this.smallImages, new int[] { 0, 2, 3 });
                    ResourceLoader.release(Painter.imageTable, new int[] { 10, 11, 12, 16, 13 });
                    SpriteManager.shared.releaseSprite(398);
                    break;
                }
                case 4: {
                    ResourceLoader.release(Painter.imageTable, new int[] { 20, 49 });
                    break;
                }
                case 9: {
                    // Leaving play state drops the world's sprites, tiles, dialog images, both
                    // layers and the caches; the staged loaders load player sprites and tiles
                    // again.
                    if (GameCanvas.world != null) {
                        GameCanvas.world.unloadPlayerSprites();
                        GameCanvas.world.unloadTiles();
                        GameCanvas.world.unloadNpcSprites();
                        GameCanvas.world.unloadDialogImages();
                        GameCanvas.world.mapLayer = null;
                        GameCanvas.world.npcLayer = null;
                        GameWorld.mapCache = null;
                        GameWorld.npcCache = null;
                        ImageCache.cache = null;
                        break;
                    }
                    break;
                }
                case 13: {
                    ResourceLoader.release(this.smallImages, new int[] { 0, 2, 3 });
                    // Frees the CG image by the same cgSlots[cgIndex] id used to load it, so
                    // cgIndex has to stay unchanged while the dialog is open.
                    ResourceLoader.release(GameCanvas.world.cgImages, new int[] { GameCanvas.world.cgSlots[GameWorld.cgIndex].id });
                    break;
                }
                case 16: {
                    SpriteManager.shared.releaseSprite(397);
                    break;
                }
            }
        }
        // Load what the new state needs
        if (loadNew) {
            // Placing `default` first does not change matching; targets without a case (0, 2,
            // 8–11, 16 and others) load nothing here, and state 16's sprite comes from step 18 of
            // state 0.
            switch (toState) {
                default: {
                    break;
                }
                case -128: {
                    ResourceLoader.load(this.images, new int[] { 13, 14 }, "logo");
                    break;
                }
                case -127: {
                    // Loads the first logo file, /logo/5.png; later files are loaded by
                    // updateState.
                    this.logoImage = ResourceLoader.loadImage("/logo/5.png");
                    break;
                }
                case -8: {
                    ResourceLoader.load(this.images, new int[] { 2, 15, 16 }, "logo");
                    break;
                }
                case -7: {
                    ResourceLoader.load(this.smallImages, new int[] { 0, 2, 3 }, "sm");
                    ResourceLoader.load(this.images, new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10 }, "logo");
                    break;
                }
                case 4: {
                    ResourceLoader.load(Painter.imageTable, new int[] { 14, 20, 49 }, "n");
                }
                // state 4 also loads the shared menu assets
                case 3:
                case 5:
                case 6: {
                    ResourceLoader.load(this.smallImages, new int[] { 0, 2, 3 }, "sm");
                    ResourceLoader.load(Painter.imageTable, new int[] { 1, 3, 10, 11, 12, 13, 14, 16, 39, 40, 47, 8, 18, 19, 22, 42, 45, 48 }, "n");
                    SpriteManager.shared.loadSprite("/s/398.sprite", 398);
                    break;
                }
                case 1: {
                    // The main menu loads the shared imageTable set, its own images and sprite
                    // 398, then a second list that includes 1 and 47, entries it releases again on
                    // leaving.
                    ResourceLoader.load(Painter.imageTable, new int[] { 3, 12, 13, 14, 39, 40, 8, 18, 19, 22, 42, 45, 48 }, "n");
                    ResourceLoader.load(this.smallImages, new int[] { 0, 2, 3 }, "sm");
                    SpriteManager.shared.loadSprite("/s/398.sprite", 398);
                    ResourceLoader.load(Painter.imageTable, new int[] { 1, 47, 13 }, "n");
                    break;
                }
                case -6: {
                    ResourceLoader.load(this.images, new int[] { 0, 11, 12 }, "logo");
                    break;
                }
                case 12: {
                    ResourceLoader.load(Painter.imageTable, new int[] { 3, 12, 13, 14, 39, 40, 8, 18, 19, 22, 42, 45, 48 }, "n");
                    break;
                }
                case 13: {
                    // world.cgImages is created at step 3 of the new-game and saved-game loaders.
                    ResourceLoader.load(GameCanvas.world.cgImages, new int[] { GameCanvas.world.cgSlots[GameWorld.cgIndex].id }, "cg");
                    break;
                }
            }
        }
        GameCanvas.state = toState;
    }

    /**
     * Advances the current state by one step per pass: loaders run their next stage, the title,
     * intro, logo and opening screens count passes, and play state refreshes the world. Every
     * transition made here goes through setState.
     */
    private void updateState() {
        switch (GameCanvas.state) {
            case 0: {
                switch (this.stage) {
                    case 0: {
                        // Step 0 of the boot loader; steps without a case still count, so the bar
                        // moves on every pass and the sequence takes 21 passes before step 20
                        // starts the opening.
                        Painter.tempImages = new Image[2];
                        break;
                    }
                    case 6: {
                        GameWorld.resetStatics();
                        break;
                    }
                    case 15: {
                        // shop.bin holds a count and a fixed row length, then for each row a
                        // length byte, that many signed byte values and padding up to the row
                        // length. With row length 10 and a row of 4 values, 5 bytes are read and 5
                        // skipped.
                        final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/bin/shop.bin"));
                        try {
                            final short count = in.readShort();
                            final short rowLen = in.readShort();
                            TextData.shopData = new short[count][];
                            for (int i = 0; i < count; ++i) {
                                TextData.shopData[i] = new short[in.readByte()];
                                for (int j = 0; j < TextData.shopData[i].length; ++j) {
                                    TextData.shopData[i][j] = in.readByte();
                                }
                                in.skip(rowLen - 1 - TextData.shopData[i].length);
                            }
                            in.close();
                            // break leaves only the switch, so the step advances after both a
                            // successful and a failed read.
                            break;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            break;
                        }
                    }
                    case 18: {
                        SpriteManager.shared.loadSprite("/s/397.sprite", 397);
                        break;
                    }
                    case 20: {
                        // Returns so the increment below does not run after the state change.
                        this.setState(GameCanvas.state, (byte)16, true, true);
                        return;
                    }
                }
                ++this.stage;
                break;
            }
            case 2: {
                // A loader step that throws never reaches its own ++stage, so after the stack
                // trace the same step is tried again on the next pass.
                try {
                    this.loadNewGame();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 9: {
                GameCanvas.world.refresh();
                break;
            }
            case 8: {
                try {
                    this.loadAfterDeath();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 10: {
                try {
                    this.loadNextMap();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 11: {
                try {
                    this.loadSavedGame();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case -7: {
                // For the first 20 passes only animTick counts; from pass 21 the row advances
                // every pass, so row 0 shows for 21 passes and each later row for one.
                if (++GameCanvas.animTick > 20) {
                    ++GameCanvas.rowIndex;
                }
                // At the last row animTick is zeroed every pass, which holds rowIndex there. With
                // 34 rows that row is reached on pass 53 and the switch to state 0 comes 50 passes
                // later, about 10 s in all at 100 ms a pass.
                if (GameCanvas.rowIndex >= this.eventTable.length - 1) {
                    GameCanvas.animTick = 0;
                    if (++GameCanvas.logoTimer > 50) {
                        GameCanvas.logoTimer = 0;
                        if (ResourceLoader.soundOn) {
                            ResourceLoader.play(0, -1);
                        }
                        this.setState(GameCanvas.state, (byte)0, true, true);
                    }
                }
                break;
            }
            case 16: {
                // Three passes open the bands to subFrame 3, then one sprite frame follows per
                // pass; after the last frame of sprite 397's sequence 0, both counters are zeroed
                // for the next run and the menu starts.
                if (this.subFrame < 3) {
                    ++this.subFrame;
                    break;
                }
                ++this.animFrame;
                if (this.animFrame >= SpriteManager.shared.frameCount(397, 0)) {
                    this.subFrame = (this.animFrame = 0);
                    this.setState(GameCanvas.state, (byte)1, true, true);
                    break;
                }
                break;
            }
            case -6: {
                // The intro shows for 21 passes, then the sound prompt, which keeps the intro's
                // images.
                if (++GameCanvas.animTick > 20) {
                    GameCanvas.animTick = 0;
                    this.setState(GameCanvas.state, (byte)12, true, true);
                    break;
                }
                break;
            }
            case -127: {
                // Each logo stays for 51 passes; the first file number that fails to load ends the
                // sequence and starts state 0.
                if (++GameCanvas.animTick > 50) {
                    GameCanvas.animTick = 0;
                    ++this.logoIndex;
                    this.logoImage = ResourceLoader.loadImage("/logo/" + this.logoIndex + ".png");
                    if (this.logoImage == null) {
                        this.setState(GameCanvas.state, (byte)0, true, true);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Rebuilds a saved game one step per pass through steps 0 to 20, with gaps that only advance
     * the bar: data tables and CG images, the player sprite and tiles, the map and save slot, the
     * map file, NPC and event data, bullets, monsters, then world init and finally play state. An
     * IOException from a step is logged by updateState, `stage` stays put and the step repeats.
     */
    private void loadSavedGame() throws IOException {
        switch (this.stage) {
            case 0: {
                ResourceLoader.clear();
                // Visible map area plus a border: 320/16 + 2 = 22 rows and 240/16 + 2 = 17
                // columns.
                GameCanvas.world.mapRows = GameCanvas.screenHeight / 16 + 2;
                GameCanvas.world.mapCols = GameCanvas.screenWidth / 16 + 2;
                this.running = true;
                GameCanvas.world.ready = true;
                GameCanvas.world.isAlt = true;
                break;
            }
            case 2: {
                GameCanvas.world.skillData = GameCanvas.world.readData("/bin/skill.bin");
                GameCanvas.world.loadSkillData();
                break;
            }
            case 3: {
                GameCanvas.world.cgImages = new Image[6];
                GameCanvas.world.loadCgImages();
                break;
            }
            case 4: {
                GameCanvas.world.statusData = GameCanvas.world.readData("/bin/status.bin");
                GameCanvas.world.loadStatusData();
                break;
            }
            case 5: {
                Painter.headerImage = ResourceLoader.loadImage("/s/301.png");
                GameCanvas.world.loadPlayerSprite();
                GameCanvas.world.loadTiles();
                break;
            }
            case 6: {
                GameCanvas.world.initMap();
                GameCanvas.world.loadSave(GameWorld.saveSlot);
                break;
            }
            case 7: {
                GameCanvas.world.loadMap("/man/" + GameWorld.manId + ".ff");
                break;
            }
            case 8: {
                GameCanvas.world.eventData = GameCanvas.world.readData("/bin/eventNPC.bin");
                // eventCount is taken from loadedCount straight after eventNPC.bin and before
                // monster.bin is read.
                GameCanvas.world.eventCount = GameCanvas.world.loadedCount;
                GameCanvas.world.monsterData = GameCanvas.world.readData("/bin/monster.bin");
                break;
            }
            case 9: {
                GameCanvas.world.loadNpc("/man/" + GameWorld.npcId + ".npc");
                break;
            }
            case 10: {
                GameCanvas.world.loadNpcs();
                break;
            }
            case 11: {
                // After steps 9 and 10, the raw event and monster tables are dropped and both
                // counters are zeroed.
                GameCanvas.world.eventData = (GameCanvas.world.monsterData = null);
                GameCanvas.world.eventCount = (GameCanvas.world.loadedCount = 0);
                GameCanvas.world.clearBullets();
                break;
            }
            case 12: {
                GameCanvas.world.bulletData = GameCanvas.world.readData("/bin/zidan.bin");
                GameCanvas.world.bulletCount = GameCanvas.world.loadedCount;
                GameCanvas.world.loadBullets();
                break;
            }
            case 14: {
                GameCanvas.world.loadMonsters();
                GameCanvas.world.loadMonsterData();
                break;
            }
            case 16: {
                GameCanvas.world.loadEvents();
                GameCanvas.world.loadBulletSprite();
                if (GameCanvas.world.ready) {
                    GameCanvas.world.loadAll();
                    break;
                }
                break;
            }
            case 17: {
                GameCanvas.world.init();
                break;
            }
            case 20: {
                // Going from 11 to 9 releases and loads nothing, since neither state has a case
                // there; the scene then follows isAlt.
                this.setState(GameCanvas.state, (byte)9, true, true);
                if (GameCanvas.world.isAlt) {
                    GameCanvas.world.changeScene((byte)-1, false, (byte)6, false);
                }
                else {
                    GameCanvas.world.changeScene((byte)-1, false, (byte)0, false);
                }
                return;
            }
        }
        ++this.stage;
    }

    /**
     * Reloads the current save after a death: player sprites and tiles are dropped and read again,
     * garbage collection is requested, then the save, monsters, map, NPC and event data are
     * rebuilt before play resumes. It reads no skill, status or bullet data.
     */
    private void loadAfterDeath() {
        switch (this.stage) {
            case 0: {
                GameCanvas.world.unloadPlayerSprites();
                break;
            }
            case 1: {
                GameCanvas.world.unloadTiles();
                break;
            }
            case 2: {
                GameCanvas.world.loadPlayerSprite();
                break;
            }
            case 3: {
                GameCanvas.world.loadTiles();
                break;
            }
            case 4: {
                System.gc();
                break;
            }
            case 6: {
                GameCanvas.world.loadSave(GameWorld.saveSlot);
                break;
            }
            case 7: {
                GameCanvas.world.loadMonsters();
                GameCanvas.world.loadMonsterData();
                break;
            }
            case 8: {
                GameCanvas.world.loadMap("/man/" + GameWorld.manId + ".ff");
                break;
            }
            case 9: {
                GameCanvas.world.eventData = GameCanvas.world.readData("/bin/eventNPC.bin");
                GameCanvas.world.eventCount = GameCanvas.world.loadedCount;
                GameCanvas.world.monsterData = GameCanvas.world.readData("/bin/monster.bin");
                break;
            }
            case 10: {
                GameCanvas.world.loadNpc("/man/" + GameWorld.npcId + ".npc");
                break;
            }
            case 11: {
                GameCanvas.world.loadNpcs();
                break;
            }
            case 12: {
                GameCanvas.world.eventData = (GameCanvas.world.monsterData = null);
                GameCanvas.world.eventCount = (GameCanvas.world.loadedCount = 0);
                GameCanvas.world.clearBullets();
                break;
            }
            case 16: {
                GameCanvas.world.loadEvents();
                GameCanvas.world.loadBulletSprite();
                if (GameCanvas.world.ready) {
                    GameCanvas.world.loadAll();
                    break;
                }
                break;
            }
            case 17: {
                GameCanvas.world.init();
                break;
            }
            case 20: {
                this.setState(GameCanvas.state, (byte)9, true, true);
                // This loader picks the scene from `ready`, while the saved-game and new-game loaders
                // use isAlt.
                if (GameCanvas.world.ready) {
                    GameCanvas.world.changeScene((byte)-1, false, (byte)6, false);
                }
                else {
                    GameCanvas.world.changeScene((byte)-1, false, (byte)0, false);
                }
                return;
            }
        }
        ++this.stage;
    }

    /**
     * Moves to another map without reading a save: the map file for GameWorld.manId is read at
     * step 0, player sprites and tiles are dropped at step 5, NPC and event data follow,
     * loadPlayer runs at step 11 and world init at step 15. It always resumes play in scene 2.
     */
    private void loadNextMap() {
        switch (this.stage) {
            default: {
                break;
            }
            case 5: {
                GameCanvas.world.unloadPlayerSprites();
                GameCanvas.world.unloadTiles();
                break;
            }
            case 0: {
                GameCanvas.world.loadMap("/man/" + GameWorld.manId + ".ff");
                break;
            }
            case 8: {
                GameCanvas.world.eventData = GameCanvas.world.readData("/bin/eventNPC.bin");
                GameCanvas.world.eventCount = GameCanvas.world.loadedCount;
                GameCanvas.world.monsterData = GameCanvas.world.readData("/bin/monster.bin");
                break;
            }
            case 9: {
                GameCanvas.world.loadNpc("/man/" + GameWorld.npcId + ".npc");
                break;
            }
            case 10: {
                GameCanvas.world.eventData = (GameCanvas.world.monsterData = null);
                GameCanvas.world.eventCount = (GameCanvas.world.loadedCount = 0);
                GameCanvas.world.clearBullets();
                break;
            }
            case 11: {
                GameCanvas.world.loadPlayer();
                break;
            }
            case 13: {
                GameCanvas.world.loadEvents();
                if (GameCanvas.world.ready) {
                    GameCanvas.world.loadAll();
                    break;
                }
                break;
            }
            case 15: {
                GameCanvas.world.init();
                break;
            }
            case 20: {
                this.setState(GameCanvas.state, (byte)9, true, true);
                GameCanvas.world.changeScene((byte)-1, false, (byte)2, false);
                return;
            }
        }
        ++this.stage;
    }

    /**
     * Follows loadSavedGame's outline, but it also loads fonts and the dialog box, creates a fresh
     * player instead of reading a save, and starts on a fixed map.
     */
    private void loadNewGame() {
        switch (this.stage) {
            case 0: {
                try {
                    ResourceLoader.clear();
                    GameCanvas.world.mapRows = GameCanvas.screenHeight / 16 + 2;
                    GameCanvas.world.mapCols = GameCanvas.screenWidth / 16 + 2;
                    this.running = true;
                    GameCanvas.world.ready = true;
                    GameCanvas.world.isAlt = true;
                }
                catch (IOException ex) {}
                break;
            }
            case 2: {
                GameCanvas.world.skillData = GameCanvas.world.readData("/bin/skill.bin");
                GameCanvas.world.loadSkillData();
                break;
            }
            case 3: {
                GameCanvas.world.cgImages = new Image[6];
                GameCanvas.world.loadCgImages();
                break;
            }
            case 4: {
                GameCanvas.world.statusData = GameCanvas.world.readData("/bin/status.bin");
                GameCanvas.world.loadStatusData();
                break;
            }
            case 5: {
                Painter.headerImage = ResourceLoader.loadImage("/s/301.png");
                GameCanvas.world.loadPlayerSprite();
                GameCanvas.world.loadFonts();
                GameCanvas.world.loadDialogBox();
                break;
            }
            case 6: {
                GameCanvas.world.initMap();
                GameCanvas.world.initPlayer();
                break;
            }
            case 7: {
                // Fixed start: map /man/6.ff here, and NPC file /man/43.npc at step 9.
                GameWorld.manId = 6;
                GameWorld.npcId = 43;
                GameCanvas.world.loadMap("/man/" + GameWorld.manId + ".ff");
                break;
            }
            case 8: {
                GameCanvas.world.eventData = GameCanvas.world.readData("/bin/eventNPC.bin");
                GameCanvas.world.eventCount = GameCanvas.world.loadedCount;
                GameCanvas.world.monsterData = GameCanvas.world.readData("/bin/monster.bin");
                break;
            }
            case 9: {
                GameCanvas.world.loadNpc("/man/" + GameWorld.npcId + ".npc");
                break;
            }
            case 10: {
                GameCanvas.world.eventData = (GameCanvas.world.monsterData = null);
                GameCanvas.world.eventCount = (GameCanvas.world.loadedCount = 0);
                GameCanvas.world.clearBullets();
                break;
            }
            case 12: {
                GameCanvas.world.bulletData = GameCanvas.world.readData("/bin/zidan.bin");
                GameCanvas.world.bulletCount = GameCanvas.world.loadedCount;
                GameCanvas.world.loadBullets();
                break;
            }
            case 16: {
                GameCanvas.world.loadEvents();
                GameCanvas.world.loadBulletSprite();
                if (GameCanvas.world.ready) {
                    GameCanvas.world.loadAll();
                    break;
                }
                break;
            }
            case 17: {
                GameCanvas.world.init();
                break;
            }
            case 20: {
                this.setState(GameCanvas.state, (byte)9, true, true);
                // When consumeKey(-1) returns true, play state starts without a changeScene call.
                if (!GameCanvas.world.consumeKey(-1)) {
                    if (GameCanvas.world.isAlt) {
                        GameCanvas.world.changeScene((byte)-1, false, (byte)6, false);
                    }
                    else {
                        GameCanvas.world.changeScene((byte)-1, false, (byte)0, false);
                    }
                }
                return;
            }
        }
        ++this.stage;
    }

    private void drawLogoCentered(final Graphics g, final int x, final int y) {
        Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        Painter.draw(g, this.logoImage, x, y, this.logoImage.getWidth(), this.logoImage.getHeight(), 0, 0);
    }

    /**
     * A 122×5 track at (59, 270) holds a fill 3 px high starting at x 60 that grows 6 px per step;
     * step 20 gives 120 px, the track's inner width.
     */
    private void drawLoadingBar(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x807056);
        g.fillRect((GameCanvas.screenWidth - 122) / 2, GameCanvas.screenHeight - 50, 122, 5);
        g.setColor(0xE9C200);
        g.fillRect((GameCanvas.screenWidth - 120) / 2, GameCanvas.screenHeight - 49, 6 * this.stage, 3);
    }

    /**
     * Moves among three previews with wrap-around: -4 steps forward and -3 steps back, because
     * adding 2 modulo 3 is one step back (0 becomes 2). Either soft key returns to the menu with
     * item 5 highlighted.
     */
    private void handlePreviewKeys(final int key, final int dir) {
        switch (key) {
            case -7:
            case -6: {
                this.setState(GameCanvas.state, (byte)1, true, true);
                this.selection = 5;
                return;
            }
            default: {
                switch (dir) {
                    case -4: {
                        this.selection = (this.selection + 1) % 3;
                        break;
                    }
                    case -3: {
                        this.selection = (this.selection + 2) % 3;
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Soft key -7 turns sound off and stops audio. Soft key -6 leaves soundOn true in every case,
     * also calling play(14, 1) when the highlight is not 0. Both then go to the title animation.
     */
    private void handleSoundPromptKeys(final int key, final int dir) {
        switch (key) {
            case -7: {
                ResourceLoader.soundOn = false;
                ResourceLoader.stop();
                this.setState(GameCanvas.state, (byte)-7, true, true);
                break;
            }
            case -6: {
                ResourceLoader.soundOn = (this.selection == 0);
                if (!ResourceLoader.soundOn) {
                    ResourceLoader.soundOn = true;
                    ResourceLoader.play(14, 1);
                }
                this.setState(GameCanvas.state, (byte)-7, true, true);
                break;
            }
        }
    }

    /**
     * -6 is turned into a confirm. Confirm sets sound from the two-way highlight (0 on, 1 off),
     * starts or stops the music and returns to the menu on item 3; -1 and -2 move the highlight
     * with wrap-around.
     */
    private void handleSettingsKeys(final int key, int dir) {
        switch (key) {
            case -7: {
                this.setState(GameCanvas.state, (byte)1, true, true);
                this.selection = 3;
                return;
            }
            case -6: {
                dir = -5;
                break;
            }
        }
        switch (dir) {
            case -5: {
                ResourceLoader.soundOn = (this.selection == 0);
                if (ResourceLoader.soundOn) {
                    ResourceLoader.play(0, -1);
                }
                else {
                    ResourceLoader.stop();
                }
                this.setState(GameCanvas.state, (byte)1, true, true);
                this.selection = 3;
                break;
            }
            case -2: {
                ++this.selection;
                if (this.selection > 1) {
                    this.selection = 0;
                    break;
                }
                break;
            }
            case -1: {
                --this.selection;
                if (this.selection < 0) {
                    this.selection = 1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Back returns to the menu on item 1 without returning, so it also reaches the second switch
     * with its own dir, which matches nothing. Confirm does nothing when the slot's saveStatus is
     * negative and otherwise starts the saved-game loader; up and down cycle between slots 0 and
     * 1.
     */
    private void handleLoadKeys(final int key, int dir) {
        switch (key) {
            case -7: {
                this.setState(GameCanvas.state, (byte)1, true, true);
                this.selection = 1;
                break;
            }
            case -6: {
                dir = -5;
                break;
            }
        }
        switch (dir) {
            case -5: {
                if (GameWorld.saveStatus[GameWorld.saveSlot] < 0) {
                    break;
                }
                // Passes 3 in place of `state`, which holds the same value here, and loads nothing
                // because state 11 has no assets.
                this.setState((byte)3, (byte)11, true, false);
                break;
            }
            case -2: {
                ++GameWorld.saveSlot;
                if (GameWorld.saveSlot > 1) {
                    GameWorld.saveSlot = 0;
                    break;
                }
                break;
            }
            case -1: {
                --GameWorld.saveSlot;
                if (GameWorld.saveSlot < 0) {
                    GameWorld.saveSlot = 1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * The direction first moves the highlight over seven items with wrap-around, then soft key -6
     * or fire acts on it: 0 enters the new-game loader, 1 reads save info then shows the slots, 2
     * saves and stays, 3 opens sound settings, 4 the overlay screen, 5 the previews and 6 the exit
     * confirm.
     */
    private void handleMainMenuKeys(final int key, int dir) {
        switch (dir) {
            case -1: {
                --this.selection;
                if (this.selection < 0) {
                    this.selection = 6;
                }
                break;
            }
            case -2: {
                ++this.selection;
                if (this.selection >= 7) {
                    this.selection = 0;
                    break;
                }
                break;
            }
        }
        switch (key) {
            case -6:
            case -5: {
                switch (this.selection) {
                    case 0: {
                        this.setState(GameCanvas.state, (byte)2, true, true);
                        break;
                    }
                    case 6: {
                        this.setState(GameCanvas.state, (byte)-128, true, true);
                        break;
                    }
                    case 1: {
                        GameWorld.loadSaveInfo();
                        this.setState(GameCanvas.state, (byte)3, true, true);
                        break;
                    }
                    case 2: {
                        GameCanvas.world.saveGame();
                        break;
                    }
                    case 3: {
                        this.selection = 0;
                        this.setState(GameCanvas.state, (byte)4, true, true);
                        break;
                    }
                    case 5: {
                        // Set before setState because state 5 has no highlight reset of its own.
                        this.selection = 0;
                        this.setState(GameCanvas.state, (byte)5, true, true);
                        break;
                    }
                    case 4: {
                        this.setState(GameCanvas.state, (byte)6, true, true);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Soft key -6 skips the opening; both counters are zeroed so a later opening starts from its
     * first frame with the bands closed.
     */
    private void handleOpeningKeys(final int key, final int dir) {
        switch (key) {
            case -6: {
                this.animFrame = (this.subFrame = 0);
                this.setState(GameCanvas.state, (byte)1, true, true);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * -7 moves on to the save-on-exit prompt and -6 goes back to the menu; other keys do nothing.
     */
    private void handleConfirmExitKeys(final int key, final int dir) {
        switch (key) {
            case -7: {
                this.setState(GameCanvas.state, (byte)-8, true, true);
                return;
            }
            case -6: {
                this.setState(GameCanvas.state, (byte)1, true, true);
                break;
            }
        }
    }

    /**
     * Both paths stop the run loop and end the MIDlet; -6 and fire save first, while -7 does not.
     */
    private void handleSaveOnExitKeys(final int key, final int dir) {
        switch (key) {
            case -7: {
                this.running = false;
                GameMidlet.midlet.notifyDestroyed();
                break;
            }
            case -6:
            case -5: {
                GameCanvas.world.saveGame();
                this.running = false;
                GameMidlet.midlet.notifyDestroyed();
                break;
            }
        }
    }

    /**
     * Folds keypad 2, 8, 4, 6 and 5 onto the same codes as -1, -2, -3, -4 and -5, so handlers test
     * one value per direction. Soft keys and any other code pass through unchanged, so applying
     * the method twice gives the same result.
     */
    public int normalizeKey(final int key) {
        this.lastKey = key;
        switch (key) {
            case -1:
            case Canvas.KEY_NUM2: {
                return -1;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                return -2;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                return -3;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                return -5;
            }
            case -6: {
                return -6;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                return -4;
            }
            case -7: {
                return -7;
            }
            default: {
                return key;
            }
        }
    }

    /**
     * Breaks each string into rows that fit `width` using the font's measured widths, skips the
     * rows of earlier pages and draws up to pageLines rows of page `pageIndex`. It then stores the
     * page count in GameWorld.pageCount and adds a "<n/m>" marker when there is more than one
     * page; pageLines leaves one row free for that marker. It always returns 0.
     */
    public int drawWrappedText(final Graphics g, final String[] lines, final int pageIndex, final int color, int x, int y, final int width, final int maxHeight, final int anchor) {
        int wrappedRows = 0;
        int shownRows = 0;
        final int lineGap = TextData.lineSpacing + 1;
        final int lineCount = lines.length;
        final int wrapChars = width / TextData.lineSpacing;
        // If lineSpacing were 12, lineGap would be 13, and a 214×320 box would give wrapChars 17
        // and pageLines 320/13 - 1 = 23.
        final int pageLines = maxHeight / lineGap - 1;
        final int targetLine = pageLines * pageIndex;
        int segmentLength = 0;
        int checked = 0;
        int fits = 0;
        g.setClip(x, y, width, maxHeight);
        g.setColor(color);
        g.setFont(TextData.font);
        // A single short centered message is centered on the screen
        if (lineCount == 1 && anchor == (Graphics.TOP | Graphics.HCENTER)) {
            // rows counts only whole extra rows; a four-character message gives 0 whenever
            // wrapChars exceeds 4, which puts its top at y 160 and its centre at x 120.
            final int rows = lines[0].length() / wrapChars;
            if (rows < pageLines) {
                y = (GameCanvas.screenHeight - lineGap * rows) / 2;
                x = GameCanvas.screenWidth / 2;
            }
        }
        for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
            for (int textLength = lines[lineIndex].length(), start = 0; textLength > start; start += checked, checked = 0, fits = 0) {
                // Starts from an estimate of wrapChars characters, which the loop below corrects
                // by measuring.
                segmentLength = Math.min(textLength - start, wrapChars);
                // Grow or shrink the segment until it fills the width
                while (fits == 0) {
                    final int advance = TextData.font.substringWidth(lines[lineIndex], start, segmentLength);
                    if (advance > width) {
                        --segmentLength;
                    }
                    else if (advance <= width && advance >= width - TextData.lineSpacing) {
                        fits = 1;
                    }
                    else if (start + segmentLength == textLength) {
                        fits = 1;
                    }
                    else {
                        ++segmentLength;
                    }
                }
                // Rows before targetLine are measured and counted but not drawn; page 1 with
                // pageLines 23 starts drawing at row 23.
                if (wrappedRows - targetLine >= 0 && shownRows < pageLines) {
                    // The clip is widened again before drawing, so rows are not cut at the box
                    // edge.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawSubstring(lines[lineIndex], start, segmentLength, x, y + shownRows * lineGap, anchor);
                    ++shownRows;
                }
                ++wrappedRows;
                checked = segmentLength;
            }
        }
        // Counts rows over all lines; 30 rows with pageLines 23 gives 2 pages.
        GameWorld.pageCount = wrappedRows / pageLines + 1;
        if (GameWorld.pageCount > 1) {
            // The marker is centred under the box, one row above its bottom, with pages numbered
            // from 1.
            g.drawString("<" + (pageIndex + 1) + "/" + GameWorld.pageCount + ">", x + width / 2, y + maxHeight - lineGap, Graphics.TOP | Graphics.HCENTER);
        }
        return 0;
    }

    /**
     * Image 11 is centred horizontally and sits in the middle of the top half at y = (160 -
     * height) / 2. Image 0 is centred 5 px left of the middle with its top on the midline, and it
     * moves down by its own height only when the screen height is above 128 and at most 176; at
     * 320 it stays at y 160.
     */
    private void drawIntroScreen(final Graphics g) {
        final int xOffset = 5;
        Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        Painter.draw(g, this.images[11], GameCanvas.screenWidth / 2 - this.images[11].getWidth() / 2, (GameCanvas.screenHeight / 2 - this.images[11].getHeight()) / 2, this.images[11].getWidth(), this.images[11].getHeight(), 0, 0);
        final int x = GameCanvas.screenWidth / 2 - this.images[0].getWidth() / 2 - xOffset;
        final int y = GameCanvas.screenHeight / 2;
        Painter.draw(g, this.images[0], x, y + ((GameCanvas.screenHeight > 128) ? ((GameCanvas.screenHeight > 176) ? 0 : this.images[0].getHeight()) : 0), this.images[0].getWidth(), this.images[0].getHeight(), 0, 0);
    }

    /**
     * Draws image 1 at the top, then for each of the three columns the image named by the current
     * eventTable row, skipping -1. Images 6 and 7 ignore their column and sit at x 48 and 191. For
     * image 8 the offset acts as a selector: yOffsetsC[0] draws image 9 top-anchored at y 107,
     * yOffsetsC[1] draws image 8 centred at y 134, yOffsetsC[2] draws image 10 at y 106, and
     * yOffsetsC[3] draws nothing.
     */
    private void drawTitleAnimation(final Graphics g) {
        final int labelY = 34;
        Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        Painter.draw(g, this.images[1], (GameCanvas.screenWidth - this.images[1].getWidth()) / 2, 0, this.images[1].getWidth(), this.images[1].getHeight(), 0, 0);
        int i = 0;
        while (i < 3) {
            if (this.eventTable[GameCanvas.rowIndex][i * 2] != -1) {
                int labelX = this.xPositionsB[i];
                if (this.eventTable[GameCanvas.rowIndex][i * 2] == 6) {
                    labelX = this.xPositionsB[0];
                }
                else if (this.eventTable[GameCanvas.rowIndex][i * 2] == 7) {
                    labelX = this.xPositionsB[2];
                }
                if (this.eventTable[GameCanvas.rowIndex][i * 2] == 8) {
                    // Per-column x nudge for the top-anchored image 8 variants: columns 1 and 2
                    // shift one pixel left.
                    final int[] offsets = { 0, -1, -1 };
                    if (this.eventTable[GameCanvas.rowIndex][i * 2 + 1] == this.yOffsetsC[0]) {
                        g.drawImage(this.images[9], labelX + offsets[i], 73 + labelY, Graphics.TOP | Graphics.HCENTER);
                    }
                    else if (this.eventTable[GameCanvas.rowIndex][i * 2 + 1] == this.yOffsetsC[1]) {
                        g.drawImage(this.images[this.eventTable[GameCanvas.rowIndex][i * 2]], labelX, 100 + labelY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else if (this.eventTable[GameCanvas.rowIndex][i * 2 + 1] == this.yOffsetsC[2]) {
                        g.drawImage(this.images[10], labelX + offsets[i], 72 + labelY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else {
                    // VCENTER | HCENTER centres the image on the point. Example: offset yOffsetsA[0] = 16
                    // puts the centre at y 150.
                    g.drawImage(this.images[this.eventTable[GameCanvas.rowIndex][i * 2]], labelX, this.eventTable[GameCanvas.rowIndex][i * 2 + 1] + 100 + labelY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            ++i;
        }
    }

    public void drawConfirmExit(final Graphics g) {
        Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        // The 13-px margins give a 214-px box. The single line with TOP | HCENTER is recentred by
        // drawWrappedText.
        this.drawWrappedText(g, new String[] { "确认退出" }, 0, 0xFFFFFF, 13, 0, GameCanvas.screenWidth - 26, GameCanvas.screenHeight, Graphics.TOP | Graphics.HCENTER);
        // Soft-key labels 13 and 14, loaded on entering -128, sit in the bottom-left and
        // bottom-right corners.
        Painter.draw(g, this.images[13], 0, GameCanvas.screenHeight - this.softButtonHeight, this.softButtonWidth, this.softButtonHeight, 0, 0);
        Painter.draw(g, this.images[14], GameCanvas.screenWidth - this.softButtonWidth, GameCanvas.screenHeight - this.softButtonHeight, this.softButtonWidth, this.softButtonHeight, 0, 0);
    }
}
