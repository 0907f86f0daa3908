/*
 * Keeps a tile grid and a list of placed things, moves the player by key codes, flies bullets, and
 * lets adjacent monsters wear down hp on a fixed tick. The camera scrolls by pixels over a
 * pre-rendered layer that is redrawn only when its top-left tile changes. The loaders share
 * ordered state: readData must fill eventData and monsterData before loadNpc merges their rows
 * into each thing, and loadMap must run before anything that calls camera. Saves go to three
 * RecordStore records, whose first value also labels the slot and preview menus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The world: a tile map, the player on a tile, the things placed from the map's .npc file, the
 * bullets in flight and the camera. Also the saves and the menu screens that GameCanvas draws
 * through it. GameCanvas calls the loaders in its own order for each path into play.
 */
public class GameWorld {

    /**
     * Only entries 9 and 18 are touched here; in entry 18, drawMenuOverlay reads the odd slots as
     * 148×130 pixel buffers.
     */
    public static int[][][] frames;
    /**
     * Pixel position of the screen's top-left corner in the map, clamped by camera().
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * The slot saveGame writes to, as record saveSlot + 1; drawSlots highlights it.
     */
    public static int saveSlot;
    /** The map id saved in each slot, -1 when the slot is empty. */
    public static int[] saveStatus = new int[3];
    /**
     * Index into cgSlots for the open dialog, taken by openEvent from column 5 of the NPC.
     */
    public static int cgIndex;
    /**
     * manId and npcId are the first two saved values; move sets them from a door's map and npc set
     * columns.
     */
    public static int manId;
    public static int npcId;
    public static int pageCount;
    /**
     * Tile values as [y][x]; a nonzero value blocks walking and bullets, and value v is drawn from
     * x = v*16 of tiles.
     */
    public static short[][] mapCache;
    public static short[][] npcCache;
    /**
     * Total shown in the preview caption.
     */
    private static int previewCount;
    // Facing 0..3 is up, down, left, right: the player's animations and the key codes -1..-4.
    private static final int[] DX = { 0, 0, -1, 1 };
    private static final int[] DY = { -1, 1, 0, 0 };

    public byte scene;
    public Pager pager = new Pager();
    /**
     * Must be filled before loadCgImages, which sizes cgSlots from it.
     */
    public Image[] cgImages;
    public CgSlot[] cgSlots;
    /**
     * Holds mapCols × mapRows tiles starting at tile (layerX, layerY).
     */
    public Image mapLayer;
    /**
     * One int[] a placed thing. Kind 0 NPC: {0, x, y, sprite, event key, cg slot, text id}. Kind 1
     * monster: {1, x, y, max hp, hp, attack, sprite}. Kind 2 door: {2, x, y, map, npc set, entry
     * x, entry y}.
     */
    public Vector npcLayer;
    /**
     * Size of mapLayer in tiles, which is not the size of the map.
     */
    public int mapRows;
    public int mapCols;
    /**
     * saveGame writes nothing while this is false.
     */
    public boolean ready;
    /**
     * After refresh handles scene 2, this picks scene 6 instead of 0.
     */
    public boolean isAlt;
    /**
     * Row 0 holds the bullet row and the mp cost.
     */
    public short[][] skillData;
    /**
     * Row 0 holds max hp, max mp and the start tile.
     */
    public short[][] statusData;
    /**
     * Indexed by an NPC's column 4 in the .npc file; its first three values become the NPC's
     * columns 4 to 6.
     */
    public short[][] eventData;
    /**
     * Indexed by a monster's column 3 in the .npc file; each row is hp, attack, sprite.
     */
    public short[][] monsterData;
    public short[][] bulletData;
    public int eventCount;
    /**
     * Row count of the last readData call; each call overwrites it.
     */
    public int loadedCount;
    public int bulletCount;
    /**
     * Player position in tiles, not pixels.
     */
    int playerX;
    int playerY;
    int facing;
    int hp;
    int mp;
    /**
     * Current walking frame, which wraps at the frame count of the facing's animation.
     */
    private int steps;
    private int maxHp;
    private int maxMp;
    private int startX;
    private int startY;
    /**
     * Tile where the player appears after a door; loadPlayer applies it.
     */
    private int entryX;
    private int entryY;
    private int bulletRow;
    private int mpCost;
    /** The skill's bullet: tiles per tick, damage, ticks it lives. */
    private short[] bullet;
    /** One int[] a bullet in flight: x, y, facing, ticks left. */
    private final Vector bullets = new Vector();
    /**
     * One row of 16-pixel tiles.
     */
    private Image tiles;
    private Image dialogBox;
    /**
     * Text id → lines of /txt/ID.txt, filled by loadEvents.
     */
    private Hashtable texts;
    private String[] help;
    /**
     * Top-left tile that mapLayer was drawn from; init sets -1 so the next camera() call always
     * redraws.
     */
    private int layerX;
    private int layerY;
    /**
     * Counts refresh calls; monsters strike on every tenth.
     */
    private int tick;

    /**
     * Needs frames already allocated with at least 19 entries.
     */
    public static void resetStatics() {
        GameWorld.frames[9] = new int[64][];
        // The still pose {animation, frame} and the version digits.
        GameWorld.frames[9][29] = new int[] { 1, 0 };
        GameWorld.frames[9][63] = new int[] { 1, 0, 0 };
        // Only slots 1, 3 and 5 get buffers, because selection s reads slot 2s + 1, so selections
        // 0 to 2 are covered.
        GameWorld.frames[18] = new int[6][];
        for (int i = 1; i < 6; i += 2) {
            GameWorld.frames[18][i] = new int[148 * 130];
        }
        GameWorld.cameraX = 0;
        GameWorld.cameraY = 0;
    }

    /**
     * Reads a data file: short count, short rowLen, then count rows of rowLen bytes each: a length
     * byte, that many signed data bytes, padding.
     */
    public short[][] readData(final String path) {
        // On an IOException the trace is printed and rows is returned as it stands: null if the
        // header was not read, otherwise with unread rows left null.
        short[][] rows = null;
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            final short count = in.readShort();
            final short rowLen = in.readShort();
            rows = new short[count][];
            for (int i = 0; i < count; ++i) {
                rows[i] = new short[in.readByte()];
                for (int j = 0; j < rows[i].length; ++j) {
                    // Bytes are signed, so each value lies in -128..127.
                    rows[i][j] = in.readByte();
                }
                // Skips the padding: with rowLen 8 and a length byte of 3, the row reads 1 + 3
                // bytes and skips 8 - 1 - 3 = 4.
                in.skip(rowLen - 1 - rows[i].length);
            }
            in.close();
            this.loadedCount = count;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return rows;
    }

    public void loadStatusData() {
        this.maxHp = this.statusData[0][0];
        this.maxMp = this.statusData[0][1];
        this.startX = this.statusData[0][2];
        this.startY = this.statusData[0][3];
    }

    public void loadSkillData() {
        // loadBullets depends on bulletRow, so this must run first.
        this.bulletRow = this.skillData[0][0];
        this.mpCost = this.skillData[0][1];
    }

    public void loadBullets() {
        this.bullet = this.bulletData[this.bulletRow];
    }

    public void loadCgImages() {
        // Slot i points at image i.
        this.cgSlots = new CgSlot[this.cgImages.length];
        for (int i = 0; i < this.cgSlots.length; ++i) {
            this.cgSlots[i] = new CgSlot(i);
        }
    }

    public void loadPlayerSprite() {
        // SpriteManager returns at once for an id already loaded, so repeated calls are cheap.
        SpriteManager.shared.loadSprite("/s/100.sprite", 100);
    }

    public void loadTiles() {
        this.tiles = ImageCache.get("/s/302.png");
    }

    public void loadBulletSprite() {
        SpriteManager.shared.loadSprite("/s/103.sprite", 103);
    }

    public void loadDialogBox() {
        this.dialogBox = ImageCache.get("/s/303.png");
    }

    public void loadFonts() {
        TextData.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Lines of text are spaced by the font's height.
        TextData.lineSpacing = TextData.font.getHeight();
    }

    public void loadNpcs() {
        this.loadThings(0);
    }

    public void loadMonsters() {
        this.loadThings(1);
    }

    private void loadThings(final int kind) {
        // Doors (kind 2) load no sprite, and a sprite id shared by several things is read once.
        for (int i = 0; i < this.npcLayer.size(); ++i) {
            final int[] thing = (int[])this.npcLayer.elementAt(i);
            if (thing[0] == kind) {
                SpriteManager.shared.loadSprite("/s/" + sprite(thing) + ".sprite", sprite(thing));
            }
        }
    }

    private static int sprite(final int[] thing) {
        // NPCs keep the sprite in column 3; loadNpc moves a monster's sprite into column 6.
        return (thing[0] == 0) ? thing[3] : thing[6];
    }

    public void loadMonsterData() {
        for (int i = 0; i < this.npcLayer.size(); ++i) {
            final int[] thing = (int[])this.npcLayer.elementAt(i);
            // Resets hp (column 4) to max (column 3); monsters already removed stay gone.
            if (thing[0] == 1) {
                thing[4] = thing[3];
            }
        }
    }

    /**
     * Loads what the path into play left out; each loader skips what is already loaded.
     */
    public void loadAll() {
        this.loadPlayerSprite();
        this.loadTiles();
        this.loadBulletSprite();
        this.loadDialogBox();
        this.loadFonts();
        // Both read npcLayer, so loadNpc must have run.
        this.loadNpcs();
        this.loadMonsters();
    }

    public void initMap() {
        // Each tile is 16 pixels; for example, 16 × 21 tiles gives a 256×336 image.
        this.mapLayer = Image.createImage(this.mapCols * 16, this.mapRows * 16);
    }

    public void initPlayer() {
        this.playerX = this.startX;
        this.playerY = this.startY;
        // Facing 1 is down in DX/DY.
        this.facing = 1;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    public void loadSave(final int slot) {
        final int[] values = readSlot(slot);
        // An empty slot falls back to a fresh start.
        if (values == null) {
            this.initPlayer();
            return;
        }
        // The order matches the order saveGame writes.
        GameWorld.manId = values[0];
        GameWorld.npcId = values[1];
        this.playerX = values[2];
        this.playerY = values[3];
        this.hp = values[4];
        this.mp = values[5];
    }

    public void loadPlayer() {
        this.playerX = this.entryX;
        this.playerY = this.entryY;
    }

    public void loadMap(final String path) {
        // Rows may differ in length; tileAt checks each row's own length, but camera takes the
        // width from row 0.
        GameWorld.mapCache = this.readData(path);
    }

    public void loadNpc(final String path) {
        GameWorld.npcCache = this.readData(path);
        final Vector things = new Vector();
        // eventData and monsterData must already be loaded, or the lookups below fail.
        for (int i = 0; i < GameWorld.npcCache.length; ++i) {
            final short[] row = GameWorld.npcCache[i];
            final int[] thing = new int[7];
            // Short rows leave the remaining columns 0; door rows are kept as read.
            for (int j = 0; j < row.length; ++j) {
                thing[j] = row[j];
            }
            if (row[0] == 0) {
                // Replaces the event index in column 4 with the event's key, cg slot and text id.
                final short[] event = this.eventData[row[4]];
                for (int j = 0; j < 3; ++j) {
                    thing[4 + j] = event[j];
                }
            }
            else if (row[0] == 1) {
                // Monster row {hp, attack, sprite}: for example, {12, 3, 40} gives columns 3..6 =
                // 12, 12, 3, 40, since column 3 is then overwritten by the max hp.
                final short[] monster = this.monsterData[row[3]];
                for (int j = 0; j < 3; ++j) {
                    thing[4 + j] = monster[j];
                }
                thing[3] = thing[4];
            }
            things.addElement(thing);
        }
        // Swapped in as a new Vector, so a drawWorld already holding the old one finishes with it.
        this.npcLayer = things;
    }

    public void clearBullets() {
        this.bullets.removeAllElements();
    }

    public void loadEvents() {
        this.texts = new Hashtable();
        // Requires npcLayer; a text id shared by several NPCs is read again and overwritten.
        for (int i = 0; i < this.npcLayer.size(); ++i) {
            final int[] thing = (int[])this.npcLayer.elementAt(i);
            if (thing[0] == 0) {
                this.texts.put(new Integer(thing[6]), ResourceLoader.readLines("/txt/" + thing[6] + ".txt"));
            }
        }
    }

    public void init() {
        this.layerX = -1;
        // layerX -1 never equals cameraX / 16, which is at least 0, so drawMap always runs.
        this.camera();
    }

    public void unloadPlayerSprites() {
        // Draws of a released id do nothing until it is loaded again.
        SpriteManager.shared.releaseSprite(100);
        SpriteManager.shared.releaseSprite(103);
    }

    public void unloadTiles() {
        this.tiles = null;
    }

    public void unloadNpcSprites() {
        for (int i = 0; i < this.npcLayer.size(); ++i) {
            final int[] thing = (int[])this.npcLayer.elementAt(i);
            // Doors have no sprite to release.
            if (thing[0] != 2) {
                SpriteManager.shared.releaseSprite(sprite(thing));
            }
        }
    }

    public void unloadDialogImages() {
        for (int i = 0; i < this.cgImages.length; ++i) {
            this.cgImages[i] = null;
        }
        this.dialogBox = null;
    }

    public void changeScene(final byte from, final boolean fromFlag, final byte to, final boolean toFlag) {
        this.scene = to;
    }

    public void handleInput(final int dir, final int key) {
        switch (dir) {
            case -1:
            case -2:
            case -3:
            case -4: {
                // Key codes -1..-4 become facings 0..3; for example, -3 gives 2 (left).
                this.move(-1 - dir);
                break;
            }
            case -5: {
                // Acts on the tile the player faces.
                final int[] thing = this.thingAt(this.playerX + DX[this.facing], this.playerY + DY[this.facing]);
                if (thing != null && thing[0] == 0) {
                    this.openEvent(thing);
                }
                else if (this.mp >= this.mpCost) {
                    this.mp -= this.mpCost;
                    // The shot starts on the player's tile with bullet[2] ticks to live; refresh
                    // moves it.
                    this.bullets.addElement(new int[] { this.playerX, this.playerY, this.facing, this.bullet[2] });
                }
                break;
            }
            case -6:
            case -7: {
                this.leave((byte)1);
                break;
            }
            case -100: {
                // Stops the walking animation at its first frame.
                this.steps = 0;
                break;
            }
        }
    }

    /**
     * Facing and the walk frame change even when the step is blocked.
     */
    private void move(final int towards) {
        this.facing = towards;
        if (++this.steps >= SpriteManager.shared.frameCount(100, towards)) {
            this.steps = 0;
        }
        final int x = this.playerX + DX[towards];
        final int y = this.playerY + DY[towards];
        final int[] thing = this.thingAt(x, y);
        // Nonzero tiles, the map's outside (tileAt gives 1), NPCs and monsters block the step;
        // doors do not.
        if (this.tileAt(x, y) != 0 || (thing != null && thing[0] != 2)) {
            return;
        }
        this.playerX = x;
        this.playerY = y;
        this.camera();
        // A door carries the player to its map and npc set, entering at its entry tile; for
        // example, from (3,4) facing right, a door at (4,4) is stepped on first.
        if (thing != null) {
            GameWorld.manId = thing[3];
            GameWorld.npcId = thing[4];
            this.entryX = thing[5];
            this.entryY = thing[6];
            this.leave((byte)10);
        }
    }

    /**
     * Leaves play: the held key is dropped first, and only the main menu releases the world.
     */
    private void leave(final byte to) {
        GameCanvas.instance.heldDir = (GameCanvas.instance.heldKey = -100);
        // The third argument is true only for state 1.
        GameCanvas.instance.setState(GameCanvas.state, to, to == 1, true);
    }

    private void openEvent(final int[] npc) {
        GameWorld.cgIndex = npc[5];
        // Pages come from texts, so loadEvents must have run for this NPC's text id.
        this.pager.pages = (String[])this.texts.get(new Integer(npc[6]));
        this.pager.reset();
        this.leave((byte)13);
    }

    /**
     * Runs the first event of the map whose key column is `key`.
     */
    public boolean consumeKey(final int key) {
        // The first match in npcLayer order wins; false when no NPC has that key.
        for (int i = 0; i < this.npcLayer.size(); ++i) {
            final int[] thing = (int[])this.npcLayer.elementAt(i);
            if (thing[0] == 0 && thing[4] == key) {
                this.openEvent(thing);
                return true;
            }
        }
        return false;
    }

    private int tileAt(final int x, final int y) {
        // Outside the map counts as tile 1, so edges block walking and bullets and are drawn with
        // tile 1.
        if (y < 0 || y >= GameWorld.mapCache.length || x < 0 || x >= GameWorld.mapCache[y].length) {
            return 1;
        }
        return GameWorld.mapCache[y][x];
    }

    /**
     * The first thing on the tile in list order, doors included.
     */
    private int[] thingAt(final int x, final int y) {
        for (int i = 0; i < this.npcLayer.size(); ++i) {
            final int[] thing = (int[])this.npcLayer.elementAt(i);
            if (thing[1] == x && thing[2] == y) {
                return thing;
            }
        }
        return null;
    }

    /**
     * Centres the camera on the player inside the map and redraws mapLayer when its top-left tile
     * changes.
     */
    private void camera() {
        // With screenWidth 240, a player at x 10 gives 10*16 + 8 - 120 = 48; a 20-column map caps
        // this at 320 - 240 = 80, so cameraX is 48. Near the edge, x 2 gives -80, which is clamped
        // to 0, as is a map narrower than the screen.
        GameWorld.cameraX = Math.max(0, Math.min(this.playerX * 16 + 8 - GameCanvas.screenWidth / 2, GameWorld.mapCache[0].length * 16 - GameCanvas.screenWidth));
        GameWorld.cameraY = Math.max(0, Math.min(this.playerY * 16 + 8 - GameCanvas.screenHeight / 2, GameWorld.mapCache.length * 16 - GameCanvas.screenHeight));
        // Scrolling within a tile needs no redraw; drawWorld shifts the layer by the remainder.
        if (GameWorld.cameraX / 16 != this.layerX || GameWorld.cameraY / 16 != this.layerY) {
            this.drawMap();
        }
    }

    private void drawMap() {
        this.layerX = GameWorld.cameraX / 16;
        this.layerY = GameWorld.cameraY / 16;
        final Graphics g = this.mapLayer.getGraphics();
        for (int row = 0; row < this.mapRows; ++row) {
            for (int col = 0; col < this.mapCols; ++col) {
                // Tile value v is cut from tiles at x = v*16, y = 0.
                Painter.draw(g, this.tiles, col * 16, row * 16, 16, 16, this.tileAt(this.layerX + col, this.layerY + row) * 16, 0);
            }
        }
    }

    public void refresh() {
        // This tick only redraws the layer and moves on to scene 0 or 6.
        if (this.scene == 2) {
            this.drawMap();
            this.changeScene(this.scene, false, this.isAlt ? (byte)6 : (byte)0, false);
            return;
        }
        // Going backwards keeps removeElementAt(i) from shifting entries not yet visited.
        for (int i = this.bullets.size() - 1; i >= 0; --i) {
            final int[] shot = (int[])this.bullets.elementAt(i);
            // Life falls before moving: a shot fired with 3 moves on three refreshes and is
            // removed on the fourth, reaching -1 without moving.
            boolean gone = --shot[3] < 0;
            // Moves up to bullet[0] tiles, stopping at the first hit or wall.
            for (int step = 0; step < this.bullet[0] && !gone; ++step) {
                shot[0] += DX[shot[2]];
                shot[1] += DY[shot[2]];
                final int[] thing = this.thingAt(shot[0], shot[1]);
                final boolean hit = thing != null && thing[0] == 1;
                // Only monsters and nonzero tiles stop a shot; NPCs and doors let it pass.
                gone = hit || this.tileAt(shot[0], shot[1]) != 0;
                // Damage comes off column 4; for example, hp 5 with damage 2 goes to 3, then 1,
                // then -1, and the monster is removed on the third hit.
                if (hit && (thing[4] -= this.bullet[1]) <= 0) {
                    this.npcLayer.removeElement(thing);
                }
            }
            if (gone) {
                this.bullets.removeElementAt(i);
            }
        }
        if (++this.tick % 10 == 0) {
            for (int i = 0; i < this.npcLayer.size(); ++i) {
                final int[] thing = (int[])this.npcLayer.elementAt(i);
                // Only orthogonal neighbours (distance 1) strike, each by its attack in column 5;
                // diagonal neighbours do not.
                if (thing[0] == 1 && Math.abs(thing[1] - this.playerX) + Math.abs(thing[2] - this.playerY) == 1) {
                    this.hp -= thing[5];
                }
            }
        }
        if (this.hp <= 0) {
            this.leave((byte)8);
        }
    }

    public void drawHud(final Graphics g) {
        this.drawWorld(g, null);
        // A 20-pixel header strip with hp at x 24 and mp at x 144.
        Painter.draw(g, Painter.headerImage, 0, 0, GameCanvas.screenWidth, 20, 0, 0);
        Painter.digits.drawDigits(g, new int[] { this.hp }, 24, 3, 0xFF4040);
        Painter.digits.drawDigits(g, new int[] { this.mp }, 144, 3, 0x4080FF);
    }

    /**
     * Draws the world; with poses everyone stands in poses[0] ({animation, frame}). Black where
     * nothing is loaded.
     */
    public void drawWorld(final Graphics g, final int[][] poses) {
        Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        // Read once into locals so the null check and the drawing use the same objects.
        final Image layer = this.mapLayer;
        final Vector things = this.npcLayer;
        if (layer == null || things == null) {
            return;
        }
        // The layer already starts at tile cameraX / 16, so only the remainder shifts it; cameraX
        // 37 draws it at x -5.
        g.drawImage(layer, -(GameWorld.cameraX % 16), -(GameWorld.cameraY % 16), Graphics.TOP | Graphics.LEFT);
        // Without poses, things use animation 0 frame 0, while the player uses facing and steps.
        final int anim = (poses == null) ? 0 : poses[0][0];
        final int frame = (poses == null) ? 0 : poses[0][1];
        // Locked so that refresh, on the game thread, removes nothing while they are drawn.
        synchronized (things) {
            for (int i = 0; i < things.size(); ++i) {
                final int[] thing = (int[])things.elementAt(i);
                if (thing[0] == 2) {
                    // Doors have no sprite and are drawn as a filled 16-pixel square on their
                    // tile.
                    Painter.fill(g, 0x8B4513, thing[1] * 16 - GameWorld.cameraX, thing[2] * 16 - GameWorld.cameraY, 16, 16, 0);
                }
                else {
                    this.drawAt(g, sprite(thing), thing[1], thing[2], anim, frame);
                }
            }
        }
        synchronized (this.bullets) {
            for (int i = 0; i < this.bullets.size(); ++i) {
                final int[] shot = (int[])this.bullets.elementAt(i);
                this.drawAt(g, 103, shot[0], shot[1], 0, 0);
            }
        }
        // Drawn last, so the player appears over things and shots.
        this.drawAt(g, 100, this.playerX, this.playerY, (poses == null) ? this.facing : anim, (poses == null) ? this.steps : frame);
    }

    private void drawAt(final Graphics g, final int id, final int x, final int y, final int anim, final int frame) {
        // Anchor -1 puts the sprite's bottom centre at the tile's bottom middle; tile (2,3) with
        // the camera at 0 gives (40, 64).
        SpriteManager.shared.drawSprite(g, x * 16 + 8 - GameWorld.cameraX, y * 16 + 16 - GameWorld.cameraY, -1, id, anim, frame, false, false);
    }

    public void drawDialog(final Graphics g) {
        this.drawWorld(g, null);
        // dialogBox and cgSlots must be loaded; the box sits at the screen's bottom.
        final int top = GameCanvas.screenHeight - this.dialogBox.getHeight();
        final Image portrait = this.cgImages[this.cgSlots[GameWorld.cgIndex].id];
        if (portrait != null) {
            // Anchored bottom-left at the box's top, so the portrait stands on the box.
            g.drawImage(portrait, 0, top, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawImage(this.dialogBox, 0, top, Graphics.TOP | Graphics.LEFT);
        GameCanvas.instance.drawWrappedText(g, new String[] { this.pager.pages[this.pager.pageIndex] }, 0, 0xFFFFFF, 8, top + 8, GameCanvas.screenWidth - 16, this.dialogBox.getHeight() - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * State 3: slots 0 and 1 with what each holds.
     */
    public void drawSlots(final Graphics g, final int x, final int y, final int mode) {
        drawRows(g, new String[] { slotText(0), slotText(1) }, GameWorld.saveSlot);
    }

    /**
     * State 4: sound on and off.
     */
    public void drawSoundChoice(final Graphics g, final int x, final int y, final int selection) {
        drawRows(g, new String[] { "Sound on", "Sound off" }, selection);
    }

    private static void drawRows(final Graphics g, final String[] labels, final int selection) {
        Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        g.setFont(TextData.font);
        for (int i = 0; i < labels.length; ++i) {
            // Rows are 36 pixels high every 50 pixels from y 110, so row 1 starts at 160.
            final int top = 110 + i * 50;
            Painter.fill(g, (i == selection) ? 0xE9C200 : 0x807056, 40, top, GameCanvas.screenWidth - 80, 36, 12);
            g.setColor(0);
            g.drawString(labels[i], GameCanvas.screenWidth / 2, top + 10, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static String slotText(final int slot) {
        // Shows slot + 1; for example, saveStatus[0] = 4 gives "Slot 1: map 4" and -1 gives "Slot
        // 1: empty".
        return "Slot " + (slot + 1) + ((GameWorld.saveStatus[slot] < 0) ? ": empty" : (": map " + GameWorld.saveStatus[slot]));
    }

    /**
     * Mode 0 (state 5): the chosen slot's preview. Mode 1 (state 6): the help page.
     */
    public void drawMenuOverlay(final Graphics g, final int x, final int y, final int mode, final int selection) {
        if (mode == 0) {
            Painter.fill(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
            // Selection s draws buffer 2s + 1, centred, with the caption just below it.
            g.drawRGB(GameWorld.frames[18][selection * 2 + 1], 0, 148, (GameCanvas.screenWidth - 148) / 2, (GameCanvas.screenHeight - 130) / 2, 148, 130, false);
            g.setColor(0xFFFFFF);
            g.drawString("<" + (selection + 1) + "/" + GameWorld.previewCount + ">", GameCanvas.screenWidth / 2, (GameCanvas.screenHeight + 130) / 2 + 8, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.help == null) {
            // Read once and kept.
            this.help = ResourceLoader.readLines("/txt/0.txt");
        }
        Painter.fill(g, 0x202020, 10, 30, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 60, 12);
        GameCanvas.instance.drawWrappedText(g, this.help, 0, 0xFFFFFF, 16, 38, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 76, Graphics.TOP | Graphics.LEFT);
    }

    public static void openPreviews(final int count) {
        GameWorld.previewCount = count;
        loadSaveInfo();
    }

    /**
     * Draws the slot's preview in Painter.tempImages[0] and copies its pixels into buffer.
     */
    public static void drawSaveSlot(final int[] buffer, final int w, final int h, final int slot) {
        if (Painter.tempImages[0] == null) {
            // Created at w×h on first use and reused after; buffer must hold w*h ints.
            Painter.tempImages[0] = Image.createImage(w, h);
        }
        final Graphics g = Painter.tempImages[0].getGraphics();
        Painter.fill(g, (GameWorld.saveStatus[slot] < 0) ? 0x404040 : 0x807056, 0, 0, w, h, 0);
        g.setColor(0xFFFFFF);
        g.setFont(TextData.font);
        g.drawString(slotText(slot), w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        Painter.tempImages[0].getRGB(buffer, 0, w, 0, 0, w, h);
    }

    /**
     * Writes manId, npcId, the player's tile, hp and mp into saveSlot's record.
     */
    public void saveGame() {
        if (!this.ready) {
            return;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Six ints, 24 bytes, in the order loadSave and readSlot read them.
            final int[] values = { GameWorld.manId, GameWorld.npcId, this.playerX, this.playerY, this.hp, this.mp };
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
            final RecordStore store = RecordStore.openRecordStore("save", true);
            // Empty records are added so ids 1 to 3 exist; RecordStore ids start at 1, hence
            // saveSlot + 1.
            while (store.getNumRecords() < 3) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(GameWorld.saveSlot + 1, bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadSaveInfo() {
        for (int i = 0; i < 3; ++i) {
            final int[] values = readSlot(i);
            // Value 0 is manId, shown in the menus as the slot's map.
            GameWorld.saveStatus[i] = (values == null) ? -1 : values[0];
        }
    }

    /**
     * The six saved values of a slot, or null when it is empty.
     */
    private static int[] readSlot(final int slot) {
        int[] values = null;
        try {
            final RecordStore store = RecordStore.openRecordStore("save", true);
            // A store with fewer records than slot + 1, or an empty padding record, gives null.
            if (store.getNumRecords() > slot) {
                final byte[] record = store.getRecord(slot + 1);
                if (record != null && record.length > 0) {
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    values = new int[6];
                    for (int i = 0; i < values.length; ++i) {
                        values[i] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            // On a failure the trace is printed and values is returned as it stands.
            ex.printStackTrace();
        }
        return values;
    }
}
