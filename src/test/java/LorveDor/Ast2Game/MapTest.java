/*
 * Builds tile map files byte by byte and drives the map ops from scripts. It then checks the
 * result from the test thread through MapManager.currentMap, the runner's slots and screen pixels.
 * map writes the header, cells, layers and boxes to a stream; plain, or writes in the test itself,
 * then add the map script, entities and objects, so both must use the same stream and run in that
 * order. Each script signals through a slot once setup is done, then loops on op 16. The checking
 * method writes slots to send the script into its next branch.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import unnamed.MapManager;
import unnamed.TileMap;

/** Tile maps from /maps files (ops 2, 6, 12, 17, 31, 87, 89, 90, 99, 100). */
public class MapTest {

    /**
     * Image 0's tile 0 draws RED and tile 1 draws GREEN in these maps.
     */
    static final int RED = 0xFF0000;
    static final int GREEN = 0x00FF00;

    /** A map file up to its entity list: cols by rows tiles of image 0, cell from cells(row, col), and boxes of x, y, w, h. */
    static DataOutputStream map(ByteArrayOutputStream bytes, int tileWidth, int tileHeight, int[][] cells, int... boxes) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        // The file opens with int 0 and "map", then the width and height in pixels (40 columns of
        // 16 gives 640), then the tile size.
        out.writeInt(0);
        out.writeUTF("map");
        out.writeShort(cells[0].length * tileWidth);
        out.writeShort(cells.length * tileHeight);
        out.writeShort(tileWidth);
        out.writeShort(tileHeight);
        for (int[] row : cells) {
            for (int cell : row) {
                // The tile number sits in the high 16 bits. Cell 2 also sets bit 0, which the role
                // tests treat as solid, so cell 1 is written as 0x10000 and cell 2 as 0x20001.
                out.writeInt(cell << 16 | (cell == 2 ? 1 : 0));
            }
        }
        for (int layer = 0; layer < 3; layer++) {
            out.writeShort(0);
        }
        // boxes holds four shorts per box, so the count written is boxes.length / 4.
        out.writeShort(boxes.length / 4);
        for (int value : boxes) {
            out.writeShort(value);
        }
        return out;
    }

    /** The entity list with the map script and no entities, and no objects. */
    static byte[] plain(ByteArrayOutputStream bytes, DataOutputStream out, String script) throws IOException {
        // The map script name comes first, then an entity count and an object count, both 0 here.
        out.writeUTF(script);
        out.writeShort(0);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /** Cells: red left of column split, green from it. */
    static int[][] halves(int rows, int cols, int split) {
        // Cells start as tile 0. With split equal to cols, as in halves(20, 20, 20), no cell is
        // set and the whole map is tile 0.
        int[][] cells = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = split; c < cols; c++) {
                cells[r][c] = 1;
            }
        }
        return cells;
    }

    @Test
    public void mapsLoadJumpScrollAndLock() throws Throwable {
        Game game = new Game().image(0, 16, 16, RED, GREEN, 0x0000FF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The map is 20 rows of 40 columns, 640 by 320 pixels: columns 0 to 19 are RED, 20 to 39
        // GREEN, and start is the map script.
        game.file("/maps/0", plain(bytes, map(bytes, 16, 16, halves(20, 40, 20)), "start"));
        game.script("start.scr", new Script().op(34, S, 5, L, 7));
        // Op 2 with 9 follows the load of map 0. The loop takes one branch per value the test
        // writes into slot 3: 1 scrolls with op 31, 2 jumps back with op 17, and 3 locks with op
        // 99 and then scrolls. Each branch resets slot 3 to 0, while op 100 writes slot 2 on every
        // pass.
        game.script("game.scr", new Script().op(1, 16).op(2, L, 0).op(17, L, 0, L, 0).op(2, L, 9).label("loop").op(6)
                .op(100, S, 2).op(27, S, 3, L, 1).jump(4, "jump").op(31, L, 0, L, 35, L, 8).op(34, S, 3, L, 0)
                .label("jump").op(27, S, 3, L, 2).jump(4, "lock").op(17, L, 0, L, 0).op(34, S, 3, L, 0)
                .label("lock").op(27, S, 3, L, 3).jump(4, "next").op(99, L, 1).op(31, L, 0, L, 35, L, 8).op(34, S, 3, L, 0)
                .label("next").op(16).jump(10, "loop"));
        game.run(MapTest.class, "scrolls");
    }

    public static void scrolls() throws Exception {
        // start.scr writes 7 into slot 5, so this waits until loading map 0 has run its script.
        RunnerTest.awaitSlot(5, 7);
        TileMap map = MapManager.currentMap;
        assertEquals("an id past the count loads nothing", 0, map.mapId);
        assertEquals(RED, ImageTest.pixels(5, 5)[0]);
        int[] slots = GameView.instance.screen.slots;
        slots[3] = 1;
        // Slot 2 is expected to read 1 while op 31 moves the view and 0 once it stops.
        RunnerTest.awaitSlot(2, 1);
        RunnerTest.awaitSlot(2, 0);
        // The scroll stops at the 640 pixel map width less 176.
        assertEquals("scrolled to the right edge", 640 - 176, map.scrollX);
        assertEquals(GREEN, ImageTest.pixels(5, 5)[0]);
        slots[3] = 2;
        RunnerTest.awaitSlot(3, 0);
        assertEquals(RED, ImageTest.pixels(5, 5)[0]);
        slots[3] = 3;
        RunnerTest.awaitSlot(3, 0);
        // The sleep gives any scroll time to happen before checking that the lock kept the view at
        // 0.
        Game.sleep(300);
        assertEquals("locked", 0, map.scrollX);
        assertEquals(0, slots[2]);
    }

    /** One map object: the file's role id + 1 (0 for a sprite), unit, animation, four scripts and a first waypoint. */
    static void object(DataOutputStream out, int role, int unit, int animation, String[] scripts, int[][] waypoints) throws IOException {
        // Each object starts with three shorts and three bytes, then a box at 0, 0 of 8 by 8, then
        // the role, unit and animation shorts.
        for (int value : new int[] {-1, 0, 0}) {
            out.writeShort(value);
        }
        out.write(new byte[] {0, 1, 0});
        for (int value : new int[] {0, 0, 8, 8, role, unit, animation}) {
            out.writeShort(value);
        }
        for (String script : scripts) {
            out.writeUTF(script);
        }
        out.writeShort(waypoints.length);
        // Each waypoint is x, y and three bytes; the last byte is point[2], which the objects test
        // reads back as the facing.
        for (int[] point : waypoints) {
            out.writeShort(point[0]);
            out.writeShort(point[1]);
            out.write(new byte[] {0, 0, (byte) point[2]});
        }
    }

    @Test
    public void objectsEventsAndEntitiesRunTheirScripts() throws Throwable {
        Game game = RoleTest.game();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The tail is written by hand: the map script mapload, one entity named step with box 40,
        // 32, 16, 16 and script touch, then two objects.
        DataOutputStream out = map(bytes, 16, 16, halves(20, 20, 20));
        out.writeUTF("mapload");
        out.writeShort(1);
        out.writeUTF("step");
        for (int value : new int[] {40, 32, 16, 16}) {
            out.writeShort(value);
        }
        out.writeUTF("touch");
        out.writeShort(2);
        // The first object is a sprite with animation 1 walking from (100, 100) to (140, 100). The
        // second is role file 0 as unit 5, standing at (96, 32) with load and per-frame scripts.
        object(out, 0, 0, 1, new String[] {"", "", "", ""}, new int[][] {{100, 100, 3}, {140, 100, 3}});
        object(out, 1, 5, 0, new String[] {"objload", "objtick", "", ""}, new int[][] {{96, 32, 3}});
        game.file("/maps/0", bytes.toByteArray());
        game.script("mapload.scr", new Script().op(34, S, 7, L, 1));
        game.script("objload.scr", new Script().op(18, S, 1, L, 1).op(34, S, 1, Script.stack(0), 0).op(16));
        game.script("objtick.scr", new Script().op(18, S, 2, L, 1).op(34, S, 2, Script.stack(0), 0).op(105, S, 3));
        game.script("touch.scr", new Script().op(34, S, 6, L, 1));
        // Role 1 is made at (32, 32) and stepped right onto the step entity's box, which runs
        // touch.scr. Op 89 adds entity 1 and op 90 removes it, and entity 2 is added with an empty
        // script name before op 86 writes slot 10.
        Script script = new Script().op(1, 16).op(46, L, 0, L, -1).op(2, L, 0).op(17, L, 0, L, 0).op(56, S, 4, L, 5, L, -6)
                .op(87, S, 5).op(50, L, 1, L, 0, L, 32, L, 32, L, 3, L, 0).op(52, L, 1).op(53, S, 8, L, 1, L, 3);
        script.op(89, L, 1, L, 0, L, 0, L, 8, L, 8, L, script.string("other")).op(90, L, 1).op(31, L, 0, L, 0, L, 0)
                .op(89, L, 2, L, 0, L, 0, L, 8, L, 8, L, script.string("")).op(83, L, 2).op(86, S, 10, L, 2).op(34, S, 0, L, 1)
                .label("loop").op(6).op(27, S, 9, L, 1).jump(4, "next").op(12, L, 0).op(34, S, 9, L, 2)
                .label("next").op(16).jump(10, "loop");
        game.script("game.scr", script);
        game.run(MapTest.class, "objects");
    }

    public static void objects() {
        // This waits for setup's 1 in slot 0, then for the 5 that op 105 in objtick.scr writes
        // into slot 3.
        RunnerTest.awaitSlot(0, 1);
        RunnerTest.awaitSlot(3, 5);
        int[] slots = GameView.instance.screen.slots;
        TileMap map = MapManager.currentMap;
        assertEquals("the map script ran", 1, slots[7]);
        assertEquals("the object's load script ran once", 1, slots[1]);
        assertTrue("its per-frame script runs each frame", slots[2] > 0);
        assertEquals("placed facing its first waypoint", 3, slots[4]);
        assertEquals("no event yet", -1, slots[5]);
        assertEquals("the entity's script ran on the move", 1, slots[6]);
        // Slot 8 holds op 53's result for the move; -1 is the value the role tests give a step
        // that is not blocked.
        assertEquals(-1, slots[8]);
        assertTrue("op 90 removed the entity op 89 added", !map.entityList.entities.containsKey(1));
        assertEquals("saved with an entity that has no script", 2, slots[10]);
        // The sprite's x is stored now, so the check below only needs it to grow after 300 ms.
        int x = map.mapData.x[0];
        Game.sleep(300);
        assertTrue("the sprite walks its path", map.mapData.x[0] > x);
        // Setting slot 9 to 1 sends the script to op 12, which then sets slot 9 to 2.
        slots[9] = 1;
        RunnerTest.awaitSlot(9, 2);
        assertNull("op 12 unloads the map", MapManager.currentMap);
    }

    @Test
    public void smallMapsCentreAndDrawTheirLayersBoxesAndPaths() throws Throwable {
        Game game = RoleTest.game();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeUTF("map");
        for (int value : new int[] {128, 128, 8, 8}) {
            out.writeShort(value);
        }
        // 128 by 128 pixels with 8 by 8 tiles gives 16 by 16 cells. Rows 0 and 2 (indexes 0 to 15
        // and 32 to 47) have bit 0 set, and role 1 starts in row 1 at (24, 8).
        for (int i = 0; i < 256; i++) {
            out.writeInt(i < 16 || i >= 32 && i < 48 ? 1 : 0);
        }
        // One piece in the first layer and two empty layers follow; the pixel at (42, 58) is
        // expected to show this piece in blue.
        out.writeShort(1);
        out.write(new byte[] {0, 2, 0, 0, 0});
        out.writeShort(16);
        out.writeShort(16);
        out.writeShort(0);
        out.writeShort(0);
        // The one box is a strip 16 pixels wide at x 48, covering the full 128 pixel height.
        out.writeShort(1);
        for (int value : new int[] {48, 0, 16, 128}) {
            out.writeShort(value);
        }
        out.writeUTF("small");
        out.writeShort(0);
        out.writeShort(1);
        object(out, 1, 5, 0, new String[] {"", "", "", ""}, new int[][] {{72, 100, 3}, {104, 100, 3}});
        game.file("/maps/0", bytes.toByteArray());
        game.script("small.scr", new Script().op(18, S, 3, L, 1).op(34, S, 3, Script.stack(0), 0));
        // Role 1's two steps right give -1, then -8 at the box. Setting slot 4 to 1 loads map 0
        // again with op 2.
        game.script("game.scr", new Script().op(1, 8).op(46, L, 0, L, -1).op(2, L, 0).op(17, L, 0, L, 0)
                .op(50, L, 1, L, 0, L, 24, L, 8, L, 3, L, 0).op(52, L, 1).op(53, S, 1, L, 1, L, 3).op(53, S, 2, L, 1, L, 3)
                .op(101, L, 1, L, 1).op(34, S, 0, L, 1).label("loop").op(6).op(27, S, 4, L, 1).jump(4, "next")
                .op(2, L, 0).op(34, S, 4, L, 2).label("next").op(16).jump(10, "loop"));
        game.run(MapTest.class, "small");
    }

    public static void small() throws Exception {
        RunnerTest.awaitSlot(0, 1);
        int[] slots = GameView.instance.screen.slots;
        assertArrayEquals("the margin, the first tile, the ground layer's piece", new int[] {0, RED, 0x0000FF},
                ImageTest.pixels(10, 10, 26, 42, 42, 58));
        assertEquals("one step along a corridor, then the collision box", -8, slots[2]);
        assertEquals(-1, slots[1]);
        assertTrue("op 101 option 1", !GameView.instance.data.maps.autoSave);
        unnamed.Role walker = GameView.instance.data.roles.get(5);
        // Twenty samples of the walker's x, 40 ms apart, cover both ends of its path.
        java.util.Set<Integer> steps = new java.util.HashSet<Integer>();
        for (int i = 0; i < 20; i++) {
            steps.add(walker.x);
            Game.sleep(40);
        }
        assertTrue("a map role walks its path, back and forth: " + steps, steps.contains(72) && steps.contains(104));
        slots[4] = 1;
        RunnerTest.awaitSlot(4, 2);
        // small.scr adds 1 to slot 3 on each load, so 2 means both op 2 calls ran it.
        assertEquals("loading the current map again runs its script again", 2, slots[3]);
    }

    @Test
    public void nonSquareTilesDrawRowByRowAfterFreeingAndReloading() throws Throwable {
        Game game = new Game().image(0, 16, 8, RED, GREEN, 0x0000FF);
        // Odd rows are tile 1 and rows are 8 pixels high, so the colour changes every 8 pixels
        // going down.
        int[][] cells = new int[40][20];
        for (int r = 1; r < 40; r += 2) {
            java.util.Arrays.fill(cells[r], 1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.file("/maps/0", plain(bytes, map(bytes, 16, 8, cells), ""));
        game.script("game.scr", new Script().op(1, 4).op(2, L, 0).op(17, L, 0, L, 0).op(65, L, 0, L, 1).op(65, L, 0, L, 0)
                .op(34, S, 0, L, 1).label("loop").op(6).op(16).jump(10, "loop"));
        assertArrayEquals(new int[] {RED, GREEN, RED, GREEN}, (int[]) game.run(MapTest.class, "rows"));
    }

    public static int[] rows() throws Exception {
        RunnerTest.awaitSlot(0, 1);
        // Points 8 pixels apart down x = 5 fall on rows 0 to 3.
        return ImageTest.pixels(5, 4, 5, 12, 5, 20, 5, 28);
    }
}
