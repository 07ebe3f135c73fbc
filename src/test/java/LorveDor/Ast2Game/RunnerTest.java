/*
 * Runs the real runners through GameView and GameLet. Each test builds scripts with Script, passes
 * them to Game, and runs one of the static methods here beside the game. That method sends input
 * or lifecycle calls, then polls the main runner's slots. Scripts and methods communicate only
 * through slots, each side writing one to signal or advance the other. The expected values rely on
 * op 27 followed by jump 4 taking the jump when the compared values differ.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.G;
import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static LorveDor.Ast2Game.Script.stack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;

import unnamed.ActionPlayer;
import unnamed.GameSettings;

/** The runners as GameView joins them: keys, touch, pause, exit, the load screen and billing. */
public class RunnerTest {

    /** Waits until slot of the main runner holds value. */
    static void awaitSlot(final int slot, final int value) {
        Game.await("slot " + slot + " to be " + value, new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The slot array can be null before the script's first instructions run, so it is
                // checked before indexing.
                int[] slots = GameView.instance.screen.slots;
                return slots != null && slots[slot] == value;
            }
        });
    }

    @Test
    public void keysSetHeldBitsThatOp8ReadsAndOp75Clears() throws Throwable {
        // Key -1 is expected in bit 0x1, read into slot 1, and key 49 in bit 0x100, read into slot
        // 2. When slot 3 is 1, the script runs op 75 and then sets slot 3 to 2, so later op 8
        // reads show what op 75 left.
        new Game().script("game.scr", new Script().op(1, 8).label("loop").op(8, 0x1, S, 1).op(8, 0x100, S, 2)
                .op(27, S, 3, L, 1).jump(4, "skip").op(75).op(34, S, 3, L, 2).label("skip").op(16).jump(10, "loop"))
                .run(RunnerTest.class, "pressesKeys");
    }

    public static void pressesKeys() {
        GameView view = GameView.instance;
        view.keyPressed(-1);
        awaitSlot(1, 1);
        view.keyReleased(-1);
        awaitSlot(1, 0);
        // Key 49 is never released, so slot 2 can only return to 0 through op 75, which the last
        // two waits check in that order.
        view.keyPressed(49);
        awaitSlot(2, 1);
        // Setting 1 makes the op 27 comparison equal, so jump 4 falls through to op 75.
        GameView.instance.screen.slots[3] = 1;
        awaitSlot(3, 2);
        awaitSlot(2, 0);
    }

    @Test
    public void touchStripAndPlayAreaSetTheirBits() throws Throwable {
        Game game = new Game();
        // The touch strip comes from the 176 by 16 touch.png: the screen's 208 rows lose its 16
        // rows, giving the 192 checked in touches.
        game.touch = true;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(176, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        game.file("/touch.png", png.toByteArray());
        assertEquals(Integer.valueOf(0), game.run(RunnerTest.class, "touches"));
    }

    public static Integer touches() {
        GameView view = GameView.instance;
        assertEquals("the play area less the strip", 192, GameSettings.screenHeight);
        // Each row holds x, y and the flag expected while pressed. At y 200 the tap is in the
        // strip below row 192, and x picks the flag. The tap at (50, 50) is in the play area and
        // gives 0x1000, the same as strip x 100.
        int[][] taps = {{30, 200, 0x200}, {170, 200, 0x40}, {5, 200, 0x20}, {100, 200, 0x1000}, {50, 50, 0x1000}};
        for (int[] tap : taps) {
            view.pointerPressed(tap[0], tap[1]);
            assertEquals(tap[2], GameSettings.keyFlags);
            // Release must clear the flag, so each tap starts from zero and the final return is 0.
            view.pointerReleased(tap[0], tap[1]);
        }
        return GameSettings.keyFlags;
    }

    @Test
    public void pauseCallsPassScrOnceUnlessItIsRunning() throws Throwable {
        Game game = new Game();
        game.script("game.scr", new Script().op(1, 8).label("loop").op(16).jump(10, "loop"));
        // pass.scr adds one to slot 1 per call, then waits frame by frame until slot 2 is
        // non-zero, resets slot 2 to 0 and ends. Slot 1 therefore counts calls.
        game.script("pass.scr", new Script().op(18, S, 1, L, 1).op(34, S, 1, stack(0), 0)
                .label("wait").op(16).op(27, S, 2, L, 0).jump(4, "end").jump(10, "wait").label("end").op(34, S, 2, L, 0));
        game.run(RunnerTest.class, "pauses");
    }

    public static void pauses() {
        awaitSlot(1, 0);
        // Two pauses in a row must call pass.scr only once, which the wait for exactly 1 checks.
        GameLet.app.pauseApp();
        GameLet.app.pauseApp();
        awaitSlot(1, 1);
        // This pause comes while pass.scr is still waiting on slot 2, so 300 ms later slot 1 must
        // still read 1.
        GameLet.app.pauseApp();
        Game.sleep(300);
        assertEquals("not called while running", 1, GameView.instance.screen.slots[1]);
        // Once pass.scr has zeroed slot 2 it has ended, so the next pause raises the count to 2.
        GameView.instance.screen.slots[2] = 1;
        awaitSlot(2, 0);
        GameLet.app.pauseApp();
        awaitSlot(1, 2);
    }

    @Test
    public void destroyAppSavesTheGlobals() throws Throwable {
        Game game = new Game();
        game.script("game.scr", new Script().op(1, 1).op(34, G, 3, L, 55).op(34, S, 0, L, 1).label("loop").op(16).jump(10, "loop"));
        assertEquals(Integer.valueOf(55), game.run(RunnerTest.class, "destroys"));
    }

    public static Integer destroys() throws IOException {
        awaitSlot(0, 1);
        GameLet.app.destroyApp(true);
        // The record's first int is expected to be 32. Skipping 12 bytes passes three ints, so the
        // next int read is global 3's 55.
        DataInputStream globals = new DataInputStream(new ByteArrayInputStream(ActionPlayer.loadRecord("register")));
        assertEquals(32, globals.readInt());
        globals.skipBytes(12);
        return globals.readInt();
    }

    @Test
    public void op64StartsAndStopsTheLoadScreen() throws Throwable {
        Game game = new Game();
        game.script("load.scr", StartTest.counter(new Script().op(1, 1)));
        // game.scr starts the load screen with op 64 L 0 L 1, counts frames in slot 1, stops it
        // with op 64 L 0 L 0, and only then sets slot 0 to 1.
        game.script("game.scr", new Script().op(1, 4).op(64, L, 0, L, 1).label("count").op(18, S, 1, L, 1).op(34, S, 1, stack(0), 0)
                .op(16).op(25, S, 1, L, 5).jump(4, "stop").jump(10, "count").label("stop").op(64, L, 0, L, 0)
                .op(34, S, 0, L, 1).label("end").op(16).jump(10, "end"));
        game.run(RunnerTest.class, "stopsLoading");
    }

    public static void stopsLoading() {
        awaitSlot(0, 1);
        // load.scr counts in the load screen's own slots, so its frame count is read there.
        int frames = GameView.instance.loadScreen.slots[0];
        assertTrue("load.scr ran " + frames + " frames", frames > 1);
        Game.sleep(300);
        // Once op 64 L 0 L 0 has stopped load.scr, its count cannot move during the 300 ms sleep.
        assertEquals("load.scr stopped", frames, GameView.instance.loadScreen.slots[0]);
    }

    @Test
    public void billingAnswersUnpaidUnlessAlreadyGrantedOrSkipped() throws Throwable {
        // Slots 1 to 3 hold requests for op 74. The -1 must become 1, the -2 must stay untouched,
        // and 5 is expected to answer 0. S + 1 on slot 4 looks up twice: slot 4 holds 6, so slot
        // 6's -1 is read, and 1 is written back into slot 6.
        int[] slots = new Game().slots(new Script().op(1, 8).op(34, S, 1, L, -1).op(34, S, 2, L, -2).op(34, S, 3, L, 5)
                .op(34, S, 4, L, 6).op(34, S, 6, L, -1)
                .op(74, S, 1, L, 7).op(74, S, 2, L, 7).op(74, S, 3, L, 7).op(74, S + 1, 4, L, 7));
        assertEquals("-1 is already granted", 1, slots[1]);
        assertEquals("-2 makes no request", -2, slots[2]);
        assertEquals("the stand-in answers unpaid", 0, slots[3]);
        assertEquals("read and written through slot 4", 1, slots[6]);
    }
}
