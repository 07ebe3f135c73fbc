/*
 * Checks that the save ops bring back a script's slots, colours, map and animations, and that op
 * 66 fills slots from a table file. Each test builds game.scr with Script and reads the outcome
 * from slots or engine state after the script finishes. In the restore tests, global 0 marks the
 * first pass, and a test ends only if global 0 keeps its 1 across the restore.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.G;
import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static LorveDor.Ast2Game.Script.stack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import unnamed.ActionPlayer;
import unnamed.MapManager;

/** Save slots (ops 83 to 86) and data files read into the slots (op 66). */
public class SaveTest {

    @Test
    public void aSavedSlotRestoresTheScriptSlotsAndColours() throws Throwable {
        Game game = new Game();
        Script script = new Script().op(1, 8).op(35, L, 4, L, 1, L, 2, L, 3).op(34, S, 1, L, 11);
        // Slot 1 (11) and colour 4 (0x010203) are set before op 83 L 0 saves. On the first pass
        // global 0 is 0, so the script writes 99 into slot 1, sets colour 4 to 9, 9, 9, and runs
        // op 84 L 0. The expected 11 and 0x010203 show the restore undid both changes. Slots 2 and
        // 6 keep op 86's -1 from before the save, and slot 4 its 0 from after.
        script.op(85, script.string("slotA")).op(86, S, 2, L, 0).op(84, L, 7).op(83, L, -1).op(86, S, 6, L, -1).op(83, L, 0)
                .op(18, S, 3, L, 1).op(34, S, 3, stack(0), 0).op(86, S, 4, L, 0)
                .op(27, G, 0, L, 0).jump(4, "done")
                .op(34, G, 0, L, 1).op(34, S, 1, L, 99).op(35, L, 4, L, 9, L, 9, L, 9).op(84, L, 0)
                .label("done").op(34, S, 0, L, 1).label("end").op(16).jump(10, "end");
        game.script("game.scr", script);
        assertArrayEquals(new int[] {11, -1, 1, 0, -1, 0x010203, 1},
                (int[]) game.run(SaveTest.class, "restored"));
    }

    public static int[] restored() {
        int[] slots = Game.finished();
        return new int[] {slots[1], slots[2], slots[3], slots[4], slots[6], GameView.instance.data.colours.getValue(4),
                ActionPlayer.hasRecordStore("register") ? 1 : 0};
    }

    @Test
    public void aScriptWithItsSlotsClearedStillSaves() throws Throwable {
        // With op 1 0 there are no slots, yet op 83 L 3 must still save, because op 86 finds save
        // 3. The answer goes through global 5 until op 1 4 provides slot 1.
        int[] slots = new Game().slots(new Script().op(1, 0).op(83, L, 3).op(86, G, 5, L, 3).op(1, 4).op(34, S, 1, G, 5));
        assertEquals("op 86 finds the save", 3, slots[1]);
    }

    @Test
    public void aRestoreBringsBackTheMapAndAnimations() throws Throwable {
        Game game = AnimationTest.game().file("/Roles/setup", RoleTest.setup()).file("/Roles/0", RoleTest.role("Hero", 2, RoleTest.HP));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.file("/maps/0", MapTest.plain(bytes, MapTest.map(bytes, 16, 16, MapTest.halves(20, 40, 20)), ""));
        // Between op 83 L 1 and op 84 L 1 the script runs ops 47, 58 and 17 L 0 L 0. The expected
        // 400 and 12 match what ops 50 and 55 were given before the save, read back by op 56 into
        // slots 1 and 2.
        game.script("game.scr", new Script().op(1, 4).op(46, L, 0, L, -1).op(46, L, 0, L, -1).op(2, L, 0).op(17, L, 0, L, 30)
                .op(50, L, 1, L, 0, L, 400, L, 40, L, 2, L, 0).op(52, L, 1).op(55, L, 1, L, 3, L, 12).op(83, L, 1)
                .op(27, G, 0, L, 0).jump(4, "done").op(34, G, 0, L, 1).op(47, L, 0).op(47, L, 0).op(58, L, 1).op(17, L, 0, L, 0)
                .op(84, L, 1).label("done").op(56, S, 1, L, 1, L, -2).op(56, S, 2, L, 1, L, 3).op(34, S, 0, L, 1)
                .label("end").op(6).op(16).jump(10, "end"));
        assertArrayEquals(new int[] {1, 24 * 16, 0xFF00, 400, 12, 1}, (int[]) game.run(SaveTest.class, "mapRestored"));
    }

    public static int[] mapRestored() throws Exception {
        int[] slots = Game.finished();
        // Texture 0 is released first, so the non-null check passes only if it can be fetched
        // again.
        GameView.instance.data.textures.release(0);
        return new int[] {GameView.instance.data.textures.get(0) != null ? 1 : 0, MapManager.currentMap.scrollX,
                ImageTest.pixels(5, 5)[0], slots[1], slots[2], MapManager.currentMap.objectsByUnit.size()};
    }

    @Test
    public void op66CopiesATableIntoTheSlots() throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // In the expected results the leading 3 acts as the row width. Values 1 to 9 therefore
        // form three rows, and row r, column c holds 3r + c + 1.
        out.writeInt(3);
        for (int i = 1; i <= 9; i++) {
            out.writeInt(i);
        }
        Game game = new Game().file("/table.dat", bytes.toByteArray());
        Script script = new Script().op(1, 16);
        int table = script.string("/table.dat");
        int missing = script.string("/missing.dat");
        // After the result slot come file, row, column, count and first slot. Row 1, column 1
        // starts at 5 and copies 4 values into slots 2 to 5. Row 2, column 2 is 9, the last value,
        // so only 1 of the 5 asked for is copied, into slot 7. A missing file gives -1.
        script.op(66, S, 1, table, L, 1, L, 1, L, 4, L, 2).op(66, S, 6, table, L, 2, L, 2, L, 5, L, 7)
                .op(66, S, 12, missing, L, 0, L, 0, L, 1, L, 13);
        int[] slots = game.slots(script);
        assertEquals("copied", 4, slots[1]);
        assertArrayEquals(new int[] {5, 6, 7, 8}, java.util.Arrays.copyOfRange(slots, 2, 6));
        assertEquals("the table ends after one", 1, slots[6]);
        assertEquals(9, slots[7]);
        assertEquals("a missing file", -1, slots[12]);
    }
}
