/*
 * Checks the script interpreter op by op. Each test builds a Script from chained ops, labels and
 * string indexes, runs it in a Game, and reads back the runner's int slots. Results reach the
 * slots through op 34, so most assertions also rely on that store step. Tests that need the game
 * to keep running name a static method for run to call, and that method reads the live
 * ScriptRunner through GameView.instance.screen.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.G;
import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static LorveDor.Ast2Game.Script.stack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class InterpreterTest {

    /** Runs op on two literals and stores the pushed result in a slot. */
    static Script pushed(Script script, int op, int a, int b, int slot) {
        // The first op pushes its result, and op 34 copies stack(0), the newest result, into the
        // slot; nothing else is pushed between the two.
        return script.op(op, L, a, L, b).op(34, S, slot, stack(0), 0);
    }

    @Test
    public void arithmeticComparisonsAndLogicPushTheirResults() throws Throwable {
        Script script = new Script().op(1, 32);
        // Each row is op, left literal, right literal, and row i lands in slot i + 1: {18, 7, 5}
        // goes to slot 1 and is expected to be 12, {24, 5, 5} goes to slot 7 and is expected to be
        // 1.
        int[][] cases = {{18, 7, 5}, {19, 7, 5}, {20, 7, 5}, {21, 7, 5}, {22, 7, 5}, {23, 7, 5}, {24, 5, 5}, {25, 7, 5},
                {26, 7, 5}, {27, 5, 5}, {28, 5, 5}, {76, 0, 3}, {77, 0, 3}, {78, 6, 3}, {79, 6, 3}};
        for (int i = 0; i < cases.length; i++) {
            pushed(script, cases[i][0], cases[i][1], cases[i][2], i + 1);
        }
        // Op 33 takes one literal; its result from -4 goes to slot 16 and is expected to be 0.
        script.op(33, L, -4).op(34, S, 16, stack(0), 0);
        int[] slots = new Game().slots(script);
        // In step with cases: 12, 2, 35, 1, 2 come from ops 18 to 22 on 7 and 5, and 7 and 2 come
        // from ops 78 and 79 on 6 and 3.
        int[] expected = {12, 2, 35, 1, 2, 1, 1, 0, 0, 1, 0, 1, 0, 7, 2, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("case " + i, expected[i], slots[i + 1]);
        }
    }

    @Test
    public void operandTagsReadAndWriteGlobalsSlotsAndIndirection() throws Throwable {
        // Slot 2 holds 5, so the S + 1 tag writes 77 into slot 5 and reads it back into slot 3.
        // The two op 18 adds push 5, then 5 + 10 through stack(0), and stack(1) carries that 15
        // into slot 8.
        Script script = new Script().op(1, 16)
                .op(81, 40).op(34, G, 39, L, 9).op(34, S, 1, G, 39)
                .op(34, S, 2, L, 5).op(34, S + 1, 2, L, 77).op(34, S, 3, S + 1, 2)
                .op(37, S, 4, L, 3, L, 5).op(38, S, 6).op(39, S, 7)
                .op(18, L, 2, L, 3).op(18, stack(0), 0, L, 10).op(34, S, 8, stack(1), 0);
        int[] slots = new Game().slots(script);
        assertEquals("a global past the first 32, after op 81", 9, slots[1]);
        assertEquals("a write through slot 2", 77, slots[5]);
        assertEquals("a read through slot 2", 77, slots[3]);
        assertTrue("random in 3..5: " + slots[4], slots[4] >= 3 && slots[4] <= 5);
        assertEquals(176, slots[6]);
        assertEquals(208, slots[7]);
        assertEquals("a stack cell as an operand", 15, slots[8]);
    }

    @Test
    public void branchesAndJumpsMoveToTheirTargets() throws Throwable {
        Script script = new Script().op(1, 8);
        for (int op : new int[] {4, 9, 29}) {
            // Op 23 on 1 and 2 is false, so ops 4, 9 and 29 each jump past the increment of slot
            // 1. On 2 and 1 it holds, so slot 2 is incremented once per op, three times in all.
            script.op(23, L, 1, L, 2).jump(op, "taken" + op).op(18, S, 1, L, 1).op(34, S, 1, stack(0), 0).label("taken" + op);
            script.op(23, L, 2, L, 1).jump(op, "not" + op).op(18, S, 2, L, 1).op(34, S, 2, stack(0), 0).label("not" + op);
        }
        for (int op : new int[] {10, 11, 14, 15}) {
            // These four ops take no condition, so each one skips the store into slot 3.
            script.jump(op, "jump" + op).op(34, S, 3, L, op).label("jump" + op);
        }
        int[] slots = new Game().slots(script);
        assertEquals("false conditions branch", 0, slots[1]);
        assertEquals("true conditions fall through", 3, slots[2]);
        assertEquals("jumps skip their next instruction", 0, slots[3]);
    }

    @Test
    public void callsRunOtherScriptsAndReturn() throws Throwable {
        Game game = new Game();
        Script script = new Script().op(1, 8);
        // string returns the index of the name in the script's string table, which the call ops
        // take as their operand.
        int sub = script.string("sub.scr");
        // Each run of sub.scr adds 1 to slots 1 and 2. Three runs leave slot 2 at 3, the caller
        // adds 100, and scene.scr copies the 103 into slot 3.
        script.op(45, sub).op(45, sub).op(44, sub).op(44, script.string("never.scr")).op(43, sub)
                .op(18, S, 2, L, 100).op(34, S, 2, stack(0), 0).op(43, script.string("scene.scr"));
        game.script("game.scr", script);
        game.script("sub.scr", new Script().op(18, S, 1, L, 1).op(34, S, 1, stack(0), 0)
                .op(18, S, 2, L, 1).op(34, S, 2, stack(0), 0));
        // scene.scr sets slot 0 to 1, then idles on op 16 forever so the game stays up while the
        // slots are read.
        game.script("scene.scr", new Script().op(16).op(34, S, 3, S, 2).op(34, S, 0, L, 1).label("end").op(16).jump(10, "end"));
        int[] slots = (int[]) game.run(Game.class, "finished");
        assertEquals("sub.scr ran three times, the last time reloaded, through op 43", 3, slots[1]);
        assertEquals("the caller resumed after each call, then went on to scene.scr", 103, slots[3]);
    }

    @Test
    public void dateAndTimeFillEightCells() throws Throwable {
        // Op 82 fills slots 2 to 9; only the year, month, day, weekday and seconds values are
        // checked.
        int[] slots = new Game().slots(new Script().op(1, 16).op(82, S, 2));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), slots[2]);
        // Calendar numbers months from 0, while the slot numbers them from 1.
        assertEquals(now.get(Calendar.MONTH) + 1, slots[3]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), slots[4]);
        assertEquals(now.get(Calendar.DAY_OF_WEEK), slots[8]);
        // Slot 9 is compared as seconds since the epoch, allowed to be off by less than a minute.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - slots[9]) < 60);
    }

    @Test
    public void badScriptsAndAZeroSlotCountLeaveNothingLoaded() throws Throwable {
        Game game = new Game();
        game.file("/script/version.scr", new Script().header(2, "Ast2").op(16).bytes());
        game.file("/script/author.scr", new Script().header(1, "Someone").op(16).bytes());
        // The second op 1 asks for 0 slots, and loads then expects the runner's slots to be null.
        game.script("game.scr", new Script().op(1, 4).op(1, 0).label("loop").op(16).jump(10, "loop"));
        assertArrayEquals(new Object[] {null, null, null}, (Object[]) game.run(InterpreterTest.class, "loads"));
    }

    public static Object[] loads() {
        // The 300 ms sleep gives the game time to try loading before the entries are inspected.
        Game.sleep(300);
        ScriptRunner runner = GameView.instance.screen;
        return new Object[] {runner.getOrCreateEntry("version.scr").target.instructions,
                runner.getOrCreateEntry("author.scr").target.instructions, runner.slots};
    }
}
