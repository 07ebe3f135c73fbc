/*
 * Starts the whole game twice through Game: first to see op 13 exit, then to check that game.scr
 * and load.scr both run frame by frame. The second run uses a global kept from the first run and
 * values from the setup files. counter appends a loop that adds one to slot 0 each frame, and the
 * timing checks sample that count.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.G;
import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static LorveDor.Ast2Game.Script.stack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.GameSettings;

public class StartTest {

    /** Counts frames in slot 0 of whichever runner runs it. */
    static Script counter(Script script) {
        // op 18 puts slot 0 plus 1 in stack cell 0, and op 34 stores that cell back into slot 0.
        return script.label("loop").op(18, S, 0, L, 1).op(34, S, 0, stack(0), 0).op(16).jump(10, "loop");
    }

    @Test
    public void gameLetRunsBothScriptsFrameByFrameWithSavedGlobals() throws Throwable {
        Game game = new Game();
        game.script("game.scr", new Script().op(34, G, 0, L, 42).op(13));
        game.run(StartTest.class, "exits");

        // keepRecords keeps the records from the first run, so global 0 still holds 42 when the
        // second game.scr copies it into slot 1.
        game.keepRecords = true;
        game.resourceIds[3] = 5;
        // op 3 L 40 sets the 40 ms frame that the timing check assumes, and op 64 L 0 L 1 starts
        // load.scr.
        game.script("game.scr", counter(new Script().op(1, 4).op(3, L, 40).op(34, S, 1, G, 0).op(38, S, 2).op(64, L, 0, L, 1)));
        game.script("load.scr", counter(new Script().op(1, 1)));
        game.run(StartTest.class, "runs");
    }

    public static void exits() {
        Game.await("the exit", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return KeyState.peekKey(false) == 3;
            }
        });
    }

    public static void runs() {
        Game.await("the first frames", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameView.instance.loadScreen.slots != null && GameView.instance.screen.slots != null
                        && GameView.instance.screen.slots[0] > 1;
            }
        });
        int[] game = GameView.instance.screen.slots;
        int[] load = GameView.instance.loadScreen.slots;
        assertEquals("the saved global", 42, game[1]);
        assertEquals("the width from /phone.stp", 176, game[2]);
        assertEquals(208, GameSettings.screenHeight);
        assertEquals("the role capacity from /GM.gmp", 5, GameView.instance.data.resourceIds[3]);
        int gameFrames = game[0];
        int loadFrames = load[0];
        Game.sleep(1000);
        // Each counter is sampled before and after a one-second sleep, and the difference is the
        // number of frames run in that second.
        gameFrames = game[0] - gameFrames;
        loadFrames = load[0] - loadFrames;
        // At 40 ms a second holds 25 frames. The range of 5 to 26 accepts slower runs but nothing
        // well above 25.
        assertTrue("game.scr ran " + gameFrames + " frames in a second at 40 ms", gameFrames >= 5 && gameFrames <= 26);
        assertTrue("load.scr ran " + loadFrames + " frames in a second", loadFrames >= 5 && loadFrames <= 26);
    }
}
