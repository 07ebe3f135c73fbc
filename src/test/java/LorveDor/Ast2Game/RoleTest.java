/*
 * Builds /Roles, /Goods and map files in memory, drives the role ops from scripts, and checks
 * slots, the roles in GameView.instance.data and screen pixels. game() supplies the shared setup:
 * the attribute table, a Hero and a Rock role file, a 20 by 20 map with a solid row 3, and role
 * collision switched on. Tests that need another map replace /maps/0 on that game. Op 53 step
 * results are stored in slots in call order and compared as arrays: -1 for a move, other negatives
 * when blocked.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import unnamed.MapManager;
import unnamed.Role;

/** Roles from /Roles files (ops 50 to 58) and goods from /Goods files (ops 63, 98). */
public class RoleTest {

    /** /Roles/setup: name (0), hp (3), hp2 (2, copied from 3), move cost (10), type (13). */
    static byte[] setup() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // After int 0 come a count, then each attribute's name and byte code.
        out.writeInt(0);
        String[] names = {"name", "hp", "hp2", "cost", "type"};
        byte[] codes = {0, 3, 2, 10, 13};
        out.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeByte(codes[i]);
        }
        return bytes.toByteArray();
    }

    /** A role of the given type with its hp as a type 3 operand chain that moves 8 pixels a step. */
    static byte[] role(String name, int type, String hp) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeShort(1);
        out.writeInt(0);
        out.writeShort(5);
        String[] values = {name, hp, "0", "8", "" + type};
        for (int i = 0; i < values.length; i++) {
            // Each value carries a type byte (1 for the name, 3 for the hp chain, 0 for plain
            // numbers). Values follow setup's order, so the type is fifth.
            out.writeByte(i == 0 ? 1 : i == 1 ? 3 : 0);
            out.writeUTF(values[i]);
        }
        out.writeInt(0);
        out.writeShort(1);
        out.writeUTF(name);
        out.writeInt(0);
        out.writeShort(0);
        out.write(new byte[6]);
        return bytes.toByteArray();
    }

    /** Goods with a price, kind 0, category 3 and the setup codes' values in another order, type first. */
    static byte[] goods(String name, int price, int type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeUTF("about " + name);
        out.writeByte(0);
        out.writeShort(price);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(3);
        out.write(new byte[6]);
        // The codes run in reverse setup order, and only code 13, the type, gets a value.
        byte[] codes = {13, 10, 2, 3, 0};
        out.writeShort(codes.length);
        for (byte code : codes) {
            out.writeByte(code);
            out.writeShort(code == 13 ? type : 0);
        }
        return bytes.toByteArray();
    }

    /** 30 hp: 10 + 20. */
    static final String HP = "10,0,0,5,20,0";

    static Game game() throws IOException {
        // File 0 is a Hero of type 2 and file 1 a Rock of type 0; the checks treat type 2 as a
        // player.
        Game game = AnimationTest.game().file("/Roles/setup", setup()).file("/Roles/0", role("Hero", 2, HP))
                .file("/Roles/1", role("Rock", 0, HP));
        // With split 20 on 20 columns every cell is tile 0; row 3, y 48 to 63, is then made solid.
        int[][] cells = MapTest.halves(20, 20, 20);
        java.util.Arrays.fill(cells[3], 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.file("/maps/0", MapTest.plain(bytes, MapTest.map(bytes, 16, 16, cells), ""));
        game.collideRoles = true;
        return game;
    }

    @Test
    public void rolesAreMadePlacedGivenAttributesAndDeleted() throws Throwable {
        // File 2's hp chain is "0,3". With resourceIds[6] set to 4, role 5 made from it is
        // expected to read 30, the hp of role 4.
        Game game = game().file("/Roles/2", role("Copy", 0, "0,3"));
        game.resourceIds[6] = 4;
        // Op 50 makes roles 4 and 1 from file 0 at (16, 16) facing 1, and role 9 from file 99,
        // which is past the capacity. Op 55 sets code 3 to 45, unknown code 77 to 5, -6 to 3 and
        // -3 to 40, and an op 56 read follows each set.
        game.script("game.scr", new Script().op(1, 16).op(46, L, 0, L, -1).op(46, L, 1, L, -1).op(2, L, 0).op(17, L, 0, L, 0)
                .op(50, L, 4, L, 0, L, 16, L, 16, L, 1, L, 0).op(51, L, 4, L, 1)
                .op(50, L, 1, L, 0, L, 16, L, 16, L, 1, L, 0).op(50, L, 9, L, 99, L, 0, L, 0, L, 1, L, 0).op(52, L, 1)
                .op(50, L, 5, L, 2, L, 0, L, 0, L, 1, L, 0).op(56, S, 12, L, 5, L, 3)
                .op(56, S, 1, L, 1, L, 3).op(56, S, 2, L, 1, L, 2).op(55, L, 1, L, 3, L, 45).op(56, S, 3, L, 1, L, 3)
                .op(56, S, 4, L, 1, L, -2).op(56, S, 5, L, 1, L, -6).op(55, L, 1, L, 77, L, 5).op(56, S, 6, L, 1, L, 77)
                .op(55, L, 1, L, -6, L, 3).op(56, S, 7, L, 1, L, -6).op(55, L, 1, L, -3, L, 40).op(56, S, 8, L, 1, L, -5)
                .op(53, S, 9, L, 7, L, -2).op(54, L, 1).op(58, L, 1).op(34, S, 0, L, 1).label("end").op(16).jump(10, "end"));
        int[] slots = (int[]) game.run(RoleTest.class, "made");
        assertEquals("op 51 gave role 4 animation 1", 1, slots[0]);
        assertEquals("a role id past the capacity makes nothing", 1, slots[10]);
        assertEquals("ops 54 and 58 take role 1 off the map and delete it", 1, slots[11]);
        assertEquals("an action for a role that does not exist does nothing", -1, slots[9]);
        assertEquals("operand type 3 reads the hp of role 4, the one GM.gmp names", 30, slots[12]);
        assertArrayEquals("hp, its copy, hp set, x, direction, an unknown code, direction set, y on screen",
                new int[] {30, 30, 45, 16, 1, 0, 3, 40}, java.util.Arrays.copyOfRange(slots, 1, 9));
    }

    public static int[] made() {
        int[] slots = Game.finished();
        // Game.finished returns the slots, and slots 0, 10 and 11 are overwritten with 1 or 0
        // flags that only the Java objects can answer.
        slots[0] = GameView.instance.data.roles.get(4).player == GameView.instance.data.textures.get(1) ? 1 : 0;
        slots[10] = GameView.instance.data.roles.get(9) == null ? 1 : 0;
        slots[11] = GameView.instance.data.roles.get(1) == null && MapManager.currentMap.objectsByUnit.isEmpty() ? 1 : 0;
        return slots;
    }

    @Test
    public void movesStopAtEdgesSolidTilesAndOtherRoles() throws Throwable {
        Game game = game();
        int[][] cells = MapTest.halves(20, 20, 20);
        java.util.Arrays.fill(cells[3], 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = MapTest.map(bytes, 16, 16, cells);
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(1);
        MapTest.object(out, 2, 2, 0, new String[] {"", "", "attack", "defend"}, new int[][] {{40, 16, 1}});
        game.file("/maps/0", bytes.toByteArray());
        game.script("defend.scr", new Script().op(34, S, 18, L, 1));
        game.script("attack.scr", new Script().op(34, S, 19, L, 1));
        Script script = new Script().op(1, 24).op(46, L, 0, L, -1).op(2, L, 0).op(17, L, 0, L, 0)
                .op(50, L, 1, L, 0, L, 16, L, 16, L, 1, L, 0).op(52, L, 1);
        // 2 is left, 3 right, 0 up and 1 down, and each step moves the hero 8 pixels from (16,
        // 16).
        int[] directions = {2, 2, 2, 3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 1, 1, 1};
        for (int i = 0; i < directions.length; i++) {
            script.op(53, S, i + 1, L, 1, L, directions[i]);
        }
        // Role 3, a second Hero, stands at (64, 16). The rock, unit 2, steps right twice toward
        // it, and two op 87 reads follow.
        script.op(56, S, 0, L, 2, L, -6).op(34, S, 17, S, 0).op(50, L, 3, L, 0, L, 64, L, 16, L, 1, L, 0).op(52, L, 3)
                .op(53, S, 0, L, 2, L, 3).op(53, S, 0, L, 2, L, 3).op(87, S, 20).op(87, S, 21);
        int[] slots = game.slots(script);
        assertEquals("the rock turned to face the mover", 2, slots[17]);
        assertEquals("the player's bump ran the rock's defense script", 1, slots[18]);
        assertEquals("the rock's bump into a player ran its attack script", 1, slots[19]);
        assertEquals("a bump into a player is the last event, the mover", 2, slots[20]);
        assertEquals("consumed on read", -1, slots[21]);
        assertArrayEquals("left to the edge, right into the rock, up to the edge, down onto the wall",
                new int[] {-1, -1, -4, -1, -1, -1, -10, -1, -1, -3, -1, -1, -1, -1, -1, -7},
                java.util.Arrays.copyOfRange(slots, 1, directions.length + 1));
    }

    @Test
    public void solidTilesBlockAtTheirColumnOnTilesWiderThanHigh() throws Throwable {
        Game game = game();
        // 16 by 8 tiles with column 5 solid, which covers x 80 to 95.
        int[][] cells = new int[40][20];
        for (int[] row : cells) {
            row[5] = 2;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.file("/maps/0", MapTest.plain(bytes, MapTest.map(bytes, 16, 8, cells), ""));
        Script script = new Script().op(1, 8).op(46, L, 0, L, -1).op(2, L, 0).op(17, L, 0, L, 0)
                .op(50, L, 1, L, 0, L, 56, L, 16, L, 1, L, 0).op(52, L, 1);
        for (int i = 1; i <= 3; i++) {
            script.op(53, S, i, L, 1, L, 3);
        }
        int[] slots = game.slots(script);
        // From x 56 the role reaches 64, then 72, then gets -7.
        assertArrayEquals("two steps right, then the solid column at x 80", new int[] {-1, -1, -7},
                java.util.Arrays.copyOfRange(slots, 1, 4));
    }

    @Test
    public void aRoleBlockedByACornerSlidesPastIt() throws Throwable {
        Game game = game();
        int[][] cells = new int[20][20];
        // The solid tile covers x 16 to 31, y 0 to 15, directly above the role at (16, 16).
        cells[0][1] = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.file("/maps/0", MapTest.plain(bytes, MapTest.map(bytes, 16, 16, cells), ""));
        int[] slots = game.slots(new Script().op(1, 8).op(46, L, 0, L, -1).op(2, L, 0).op(17, L, 0, L, 0)
                .op(50, L, 1, L, 0, L, 16, L, 16, L, 0, L, 0).op(52, L, 1).op(53, S, 1, L, 1, L, 0).op(56, S, 2, L, 1, L, -2)
                .op(53, S, 3, L, 1, L, 0).op(56, S, 4, L, 1, L, -3).op(100, S, 5).op(50, L, 2, L, 0, L, 200, L, 100, L, 3, L, 0)
                .op(52, L, 2).op(53, S, 6, L, 2, L, 3).op(100, S, 7));
        // After the first upward step, slot 2 reads x as 8, the slide past the tile. Slots 5 and 7
        // hold op 100's value before and after role 2, far off at (200, 100), moves.
        assertArrayEquals("slid left past the solid tile, then went up; the view follows a player far from it",
                new int[] {-1, 8, -1, 8, 0, -1, 1}, java.util.Arrays.copyOfRange(slots, 1, 8));
    }

    @Test
    public void aRoleBlockedBelowSlidesWhereItsStartRowIsFree() throws Throwable {
        Game game = game();
        int[][] cells = new int[20][20];
        // The solid tile covers x 16 to 31, y 32 to 47, and the box is 8 by 8 at (8, 40).
        cells[2][1] = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.file("/maps/0", MapTest.plain(bytes, MapTest.map(bytes, 16, 16, cells, 8, 40, 8, 8), ""));
        int[] slots = game.slots(new Script().op(1, 4).op(46, L, 0, L, -1).op(2, L, 0).op(17, L, 0, L, 0)
                .op(50, L, 1, L, 0, L, 16, L, 24, L, 1, L, 0).op(52, L, 1).op(53, S, 1, L, 1, L, 1).op(56, S, 2, L, 1, L, -2));
        assertArrayEquals("slid left: the box two steps down is not on its way", new int[] {-1, 8},
                java.util.Arrays.copyOfRange(slots, 1, 3));
    }

    @Test
    public void animationsFollowFacingAndWalkingAndOverlaysLoop() throws Throwable {
        // Op 57's last operand is -1 for role 1, whose overlay keeps looping, and 2 for role 2,
        // whose overlay ends after two loops, as animates checks.
        game().script("game.scr", new Script().op(1, 8).op(46, L, 0, L, -1).op(46, L, 1, L, -1).op(46, L, 2, L, -1)
                .op(2, L, 0).op(17, L, 0, L, 0)
                .op(50, L, 1, L, 0, L, 40, L, 80, L, 0, L, 0).op(52, L, 1).op(50, L, 2, L, 0, L, 100, L, 80, L, 0, L, 2).op(52, L, 2)
                .op(57, L, 1, L, 1, L, 1, L, -1).op(57, L, 2, L, 2, L, 1, L, 2).op(34, S, 0, L, 1)
                .label("loop").op(6).op(27, S, 1, L, 1).jump(4, "next").op(53, S, 2, L, 1, L, 3).op(34, S, 1, L, 2)
                .label("next").op(16).jump(10, "loop")).run(RoleTest.class, "animates");
    }

    public static void animates() throws Exception {
        RunnerTest.awaitSlot(0, 1);
        Role hero = GameView.instance.data.roles.get(1);
        assertEquals("facing up plays code 1", 0, hero.player.currentAction);
        // (46, 74) lies just above role 1 at (40, 80).
        assertEquals("the looping overlay shows above the role", AnimationTest.MAGENTA, ImageTest.pixels(46, 74)[0]);
        Game.sleep(300);
        assertEquals("two loops, then no overlay", 0, GameView.instance.data.roles.get(2).actionType);
        GameView.instance.screen.slots[1] = 1;
        RunnerTest.awaitSlot(1, 2);
        assertEquals("walking right plays code 8", 1, hero.player.currentAction);
    }

    @Test
    public void goodsGiveTheirValuesAndListByType() throws Throwable {
        Game game = game();
        for (int i = 0; i < 4; i++) {
            // Item i costs 10 * i and has type i % 2, so items 1 and 3 are type 1.
            game.file("/Goods/" + i, goods("item" + i, 10 * i, i % 2));
        }
        game.resourceIds[5] = 4;
        // Op 63 reads item 2's price (-2) as 20 and category (-4) as 3, item 3's code 13 as 1, and
        // 0 for the missing item 9. Op 98 writes 2, 2, 4, 0 from slot 5 on.
        int[] slots = game.slots(new Script().op(1, 16).op(63, S, 1, L, 2, L, -2).op(63, S, 2, L, 2, L, -4)
                .op(63, S, 3, L, 3, L, 13).op(63, S, 4, L, 9, L, -2).op(98, S, 5, L, 1, L, 0, L, 3, L, 6));
        assertArrayEquals("price, category, type, a missing item, then items of type 1: 2 and 4 and an end",
                new int[] {20, 3, 1, 0, 2, 2, 4, 0}, java.util.Arrays.copyOfRange(slots, 1, 9));
    }
}
