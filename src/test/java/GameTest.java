/*
 * Drives the whole game end to end: startPhone boots GameMidlet once in headless MicroEmulator,
 * and every test then shares the static game and world. Tests steer the game only through
 * keyPressed, keyReleased, paint and the shared static fields. The helpers poll GameCanvas.state
 * and GameCanvas.ticks, which the running game advances, so waits follow the game rather than
 * fixed sleeps. menu and newGame build on hold and waitFor to reach a known state before a test
 * checks it. Each test starts wherever the previous one left the game, so renaming tests changes
 * their starting state, and z99 must stay last because it stops the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: GameMidlet inside MicroEmulator, in this JVM, driven by keys.
 * The tests run in name order; the exit prompt ends the game, so it goes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Set once by startPhone and read by every test; the game keeps running between tests, so
     * these are never rebuilt.
     */
    static GameCanvas game;
    static GameWorld world;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The system class loader makes the GameCanvas statics read here the same ones the running
        // game writes.
        Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
        // Only after state 12 is reached are instance and world read.
        waitFor(12);
        game = GameCanvas.instance;
        world = GameCanvas.world;
    }

    static void waitFor(final int state) throws InterruptedException {
        // Polls every 5 ms for at most 20 seconds, then asserts, so a state never reached fails
        // with the state it was stuck in instead of hanging.
        final long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(state, GameCanvas.state);
    }

    static void waitTicks(final int count) throws InterruptedException {
        // Counts from the current tick, so waitTicks(2) returns after two further ticks; unlike
        // waitFor it has no time limit.
        final int end = GameCanvas.ticks + count;
        while (GameCanvas.ticks < end) {
            Thread.sleep(5);
        }
    }

    /** Holds a key for some ticks, as play needs: it replays the held key once a tick. */
    static void hold(final int key, final int ticks) throws InterruptedException {
        // Release comes only after waitTicks, so the number of ticks held sets how far play moves,
        // as a03 counts.
        game.keyPressed(key);
        waitTicks(ticks);
        game.keyReleased(key);
    }

    static int selection() throws Exception {
        // selection is not public, so each call reads it by reflection from the live canvas,
        // giving its value after the last key.
        final Field field = GameCanvas.class.getDeclaredField("selection");
        field.setAccessible(true);
        return field.getInt(game);
    }

    /** From play or the main menu, picks a main menu entry. */
    static void menu(final int entry) throws Exception {
        // From play, state 9, holding -7 for two ticks brings up the main menu, state 1; from the
        // menu this step is skipped.
        if (GameCanvas.state == 9) {
            hold(-7, 2);
        }
        waitFor(1);
        // Key -2 steps down and the menu wraps, so any entry from 0 to 6 is reached; an entry
        // outside that range would loop forever.
        while (selection() != entry) {
            game.keyPressed(-2);
        }
        game.keyPressed(-5);
    }

    /** New game, its opening dialog paged through, then play. */
    static void newGame() throws Exception {
        menu(0);
        waitFor(13);
        // Pages the dialog with -5 until the state leaves 13, however many pages it has.
        while (GameCanvas.state == 13) {
            game.keyPressed(-5);
        }
        waitFor(9);
        waitTicks(2);
    }

    static int monsters() {
        int count = 0;
        for (int i = 0; i < world.npcLayer.size(); ++i) {
            // Each npcLayer element is an int array; those with element 0 equal to 1 are counted,
            // two on a fresh map per a05 and a06.
            count += (((int[])world.npcLayer.elementAt(i))[0] == 1) ? 1 : 0;
        }
        return count;
    }

    static Image paint() {
        final Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        return screen;
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /** The 148 x 130 preview in the middle of the screen is the slot's, "Slot N" written on it. */
    static void assertPreviewShown(final int slot) {
        final int[] shown = new int[148 * 130];
        // Reads the region at (46, 95) with row stride 148, so index i matches the same index in
        // the frame's pixels.
        paint().getRGB(shown, 0, 148, 46, 95, 148, 130);
        for (int i = 0; i < shown.length; ++i) {
            // The preview for slot N is frames[18][2N + 1]: slot 0 uses frames[18][1], slot 2 uses
            // frames[18][5].
            assertEquals(GameWorld.frames[18][slot * 2 + 1][i] & 0xFFFFFF, shown[i] & 0xFFFFFF);
        }
    }

    @Test
    public void a01_soundPromptTitleAndOpeningLeadToAMenuThatWraps() throws Exception {
        // The first key answers the sound prompt; -7 leaves sound off.
        game.keyPressed(-7);
        assertFalse(ResourceLoader.soundOn);
        waitFor(-7);
        // Paints all the while the game thread leaves the title and the opening, as the phone may.
        final Image screen = Image.createImage(240, 320);
        final long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.state != 1 && System.currentTimeMillis() < end) {
            game.paint(screen.getGraphics());
        }
        waitFor(1);
        assertEquals(0, selection());
        // Up from entry 0 wraps to 6, and down from 6 wraps back to 0.
        game.keyPressed(-1);
        assertEquals(6, selection());
        game.keyPressed(-2);
        assertEquals(0, selection());
    }

    @Test
    public void a02_newGameOpensItsOwnEventThenPlays() throws Exception {
        menu(0);
        waitFor(13);
        assertEquals(3, world.pager.pages.length);
        game.keyPressed(-5);
        game.keyPressed(-5);
        assertEquals(13, GameCanvas.state);
        game.keyPressed(-5);
        waitFor(9);
        waitTicks(2);
        assertEquals(6, GameWorld.manId);
        assertEquals(6, world.scene);
    }

    @Test
    public void a03_aHeldKeyWalksUntilAWallAndReleaseStops() throws Exception {
        newGame();
        // Six ticks up stop at playerY 4, and once the key is up heldDir reads -100.
        hold(-1, 6);
        assertEquals(4, world.playerY);
        assertEquals(-100, game.heldDir);
        hold(-4, 3);
        final int x = world.playerX;
        assertTrue(x > 6);
        // Three ticks with no key leave x unchanged, so release stops movement.
        waitTicks(3);
        assertEquals(x, world.playerX);
    }

    @Test
    public void a04_enterFacingAnNpcOpensItsPages() throws Exception {
        newGame();
        hold(-2, 5);
        assertEquals(6, world.playerY);
        hold(-5, 2);
        waitFor(13);
        assertEquals(1, GameWorld.cgIndex);
        assertEquals(2, world.pager.pages.length);
        game.keyPressed(-5);
        assertEquals(1, world.pager.pageIndex);
        game.keyPressed(-5);
        waitFor(9);
        assertEquals(0, world.pager.pageIndex);
    }

    @Test
    public void a05_bulletsStopAtAMonsterAndKillIt() throws Exception {
        newGame();
        hold(-4, 2);
        // At most ten shots, each given four ticks to travel; the loop ends as soon as one monster
        // is gone.
        for (int shot = 0; shot < 10 && monsters() == 2; ++shot) {
            hold(-5, 1);
            waitTicks(4);
        }
        assertEquals(1, monsters());
        assertEquals(45, world.mp);
    }

    @Test
    public void a06_deathReloadsThroughState8() throws Exception {
        newGame();
        // Walking right to playerX 8 leads through state 8 back to play with hp 30 and both
        // monsters present again.
        hold(-4, 6);
        assertEquals(8, world.playerX);
        waitFor(8);
        waitFor(9);
        assertEquals(30, world.hp);
        assertEquals(2, monsters());
    }

    @Test
    public void a07_aDoorLeadsToTheOtherMapAndBack() throws Exception {
        newGame();
        // Down through the door reaches map 7 at playerX 27, and right leads back to map 6 at
        // playerX 2, passing state 10 each way.
        hold(-3, 6);
        waitFor(10);
        waitFor(9);
        assertEquals(7, GameWorld.manId);
        assertEquals(27, world.playerX);
        hold(-4, 3);
        waitFor(10);
        waitFor(9);
        assertEquals(6, GameWorld.manId);
        assertEquals(2, world.playerX);
    }

    @Test
    public void a08_saveFromTheMenuThenLoadItBack() throws Exception {
        newGame();
        // Four ticks up save playerY 4, unlike a fresh game's 5, so the load can be seen to
        // restore it.
        hold(-1, 4);
        menu(2);
        GameWorld.loadSaveInfo();
        assertEquals(6, GameWorld.saveStatus[0]);
        newGame();
        assertEquals(5, world.playerY);
        menu(1);
        waitFor(3);
        game.keyPressed(-5);
        waitFor(11);
        waitFor(9);
        assertEquals(4, world.playerY);
    }

    @Test
    public void a09_anEmptySlotIsRefused() throws Exception {
        menu(1);
        waitFor(3);
        // Down selects slot 1, which holds no save, so enter leaves the state at 3; the next down
        // moves on to slot 0.
        game.keyPressed(-2);
        assertEquals(1, GameWorld.saveSlot);
        game.keyPressed(-5);
        waitTicks(2);
        assertEquals(3, GameCanvas.state);
        game.keyPressed(-2);
        assertEquals(0, GameWorld.saveSlot);
        game.keyPressed(-7);
        waitFor(1);
    }

    @Test
    public void a10_settingsSwitchSoundOffAndOn() throws Exception {
        menu(3);
        waitFor(4);
        assertEquals(0, selection());
        // One down then enter switches sound off and returns to menu entry 3; entering settings
        // again and pressing enter without moving switches it back on.
        game.keyPressed(-2);
        game.keyPressed(-5);
        assertFalse(ResourceLoader.soundOn);
        waitFor(1);
        assertEquals(3, selection());
        game.keyPressed(-5);
        waitFor(4);
        game.keyPressed(-5);
        assertTrue(ResourceLoader.soundOn);
        waitFor(1);
    }

    @Test
    public void a11_helpShowsTheHelpPage() throws Exception {
        menu(4);
        waitFor(6);
        // Checks the colour the help page paints at (12, 32).
        assertEquals(0x202020, pixel(paint(), 12, 32));
        game.keyPressed(-5);
        waitFor(1);
        assertEquals(4, selection());
    }

    @Test
    public void a12_slotPreviewsCycle() throws Exception {
        menu(5);
        waitFor(5);
        // -4 twice reaches preview 2, a third press wraps to 0, and -3 from 0 wraps back to 2.
        game.keyPressed(-4);
        game.keyPressed(-4);
        assertEquals(2, selection());
        assertPreviewShown(2);
        game.keyPressed(-4);
        assertEquals(0, selection());
        assertPreviewShown(0);
        game.keyPressed(-3);
        assertEquals(2, selection());
        game.keyPressed(-7);
        waitFor(1);
    }

    @Test
    public void a13_pauseDrawsTheStillWorldAndAKeyResumes() throws Exception {
        newGame();
        // While hidden, the paint shows 0x6E6E6E at the corner; after showNotify the first -5
        // leaves started false, and only a press three ticks later resumes play.
        game.hideNotify();
        assertEquals(0x6E6E6E, pixel(paint(), 2, 2));
        game.showNotify();
        game.keyPressed(-5);
        assertFalse(game.started);
        waitTicks(3);
        game.keyPressed(-5);
        assertTrue(game.started);
        assertEquals(9, GameCanvas.state);
    }

    @Test
    public void r01_readDataSkipsEachRowsPadding() {
        // shop.bin yields rows {1, 2, 3} and {4, 5} with their padding skipped; loadedCount
        // becomes 2, and the result equals the table read at start.
        final short[][] rows = world.readData("/bin/shop.bin");
        assertArrayEquals(new short[][] { { 1, 2, 3 }, { 4, 5 } }, rows);
        assertEquals(2, world.loadedCount);
        assertArrayEquals(TextData.shopData, rows);
    }

    @Test
    public void r02_drawWrappedTextCountsItsPages() {
        final Image screen = Image.createImage(240, 320);
        // The box is three lines of lineSpacing + 1 high: three short strings give 2 pages, one
        // gives 1, and text over 1000 pixels wide wrapped at 200 gives at least 3.
        final int lineGap = TextData.lineSpacing + 1;
        game.drawWrappedText(screen.getGraphics(), new String[] { "a", "b", "c" }, 0, 0, 0, 0, 200, 3 * lineGap, Graphics.TOP | Graphics.LEFT);
        assertEquals(2, GameWorld.pageCount);
        game.drawWrappedText(screen.getGraphics(), new String[] { "a" }, 0, 0, 0, 0, 200, 3 * lineGap, Graphics.TOP | Graphics.LEFT);
        assertEquals(1, GameWorld.pageCount);
        final StringBuffer text = new StringBuffer();
        while (TextData.font.stringWidth(text.toString()) < 1000) {
            text.append("word ");
        }
        game.drawWrappedText(screen.getGraphics(), new String[] { text.toString() }, 0, 0, 0, 0, 200, 3 * lineGap, Graphics.TOP | Graphics.LEFT);
        assertTrue(GameWorld.pageCount >= 3);
    }

    @Test
    public void r03_normalizeKeyFoldsDigitsOntoArrows() {
        // Digits 2, 8, 4, 6 and 5 fold onto -1 to -5; negative codes and other digits such as 48
        // pass through unchanged.
        final int[] keys = { 50, 56, 52, 54, 53, -6, -7, -3, 48 };
        final int[] folded = { -1, -2, -3, -4, -5, -6, -7, -3, 48 };
        for (int i = 0; i < keys.length; ++i) {
            assertEquals(folded[i], game.normalizeKey(keys[i]));
        }
    }

    @Test
    public void r04_aTickTakesAbout100Milliseconds() throws Exception {
        final int start = GameCanvas.ticks;
        Thread.sleep(1000);
        // At most twelve ticks in one second bounds the tick rate from above only.
        assertTrue(GameCanvas.ticks - start <= 12);
    }

    @Test
    public void z99_exitAsksThenSavesAndQuits() throws Exception {
        // Slot 1 is selected before quitting, and saveStatus[1] later shows 6, the map of the save
        // made on exit.
        menu(1);
        waitFor(3);
        game.keyPressed(-2);
        game.keyPressed(-7);
        menu(6);
        // Entry 6 shows the prompt in state -128; -6 there returns to the menu, while -7 moves to
        // state -8, where -6 ends the game.
        waitFor(-128);
        game.keyPressed(-6);
        waitFor(1);
        menu(6);
        waitFor(-128);
        game.keyPressed(-7);
        waitFor(-8);
        game.keyPressed(-6);
        assertFalse(game.running);
        GameWorld.loadSaveInfo();
        assertEquals(6, GameWorld.saveStatus[1]);
    }
}
