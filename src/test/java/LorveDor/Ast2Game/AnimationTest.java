/*
 * Runs game scripts against /Actions files built in memory and checks how players load by
 * reference count, step through parts, hold or finish, and draw from a swapped image. Each test
 * writes a Game with its game.scr, then names a static check that Game.run invokes inside the
 * emulator's class loader. The checks read script slots, screen pixels and ImageCache's saved
 * state.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import unnamed.ActionPlayer;
import unnamed.ImageCache;

/** Animations from /Actions files through TexturePool, Part and ActionPlayer (ops 46 to 49, 65, 104). */
public class AnimationTest {

    static final int RED = 0xFF0000;
    static final int GREEN = 0x00FF00;
    static final int BLUE = 0x0000FF;
    static final int MAGENTA = 0xFF00FF;

    /**
     * Action 0 (code 1) steps through parts 0, 1 and 2, one draw each; action 1 (code 8, walk right)
     * shows part 3. Part n shows frame n of the image; parts 0 and 3 have a hit box; part 3 has two pieces.
     */
    static byte[] actions(int image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        // Two actions follow; each is a code byte, a step count, then per step a part index and
        // its hold in draws.
        out.writeShort(2);
        out.writeByte(1);
        out.writeShort(3);
        for (int part = 0; part < 3; part++) {
            out.writeShort(part);
            out.writeShort(1);
        }
        out.writeByte(8);
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(1);
        out.writeInt(0);
        // Four parts follow as Part reads them: four box shorts, then a piece count and, per
        // piece, the image byte, the part's own index as frame byte, three zero bytes and two
        // shorts.
        out.writeShort(4);
        for (int part = 0; part < 4; part++) {
            // Parts 0 and 3 get box 0, 0, 8, 8; parts 1 and 2 get all zeros, which Part treats as
            // no hit box.
            for (int value : part == 0 || part == 3 ? new int[] {0, 0, 8, 8} : new int[4]) {
                out.writeShort(value);
            }
            out.writeShort(part == 3 ? 2 : 1);
            for (int piece = 0; piece < (part == 3 ? 2 : 1); piece++) {
                out.write(new byte[] {(byte) image, (byte) part, 0, 0, 0});
                // Part 3's second piece sits at 8, 4, so its two 8 by 8 pieces span 16 wide and 12
                // high, the sizes swaps expects from op 104.
                out.writeShort(piece * 8);
                out.writeShort(piece * 4);
            }
        }
        return bytes.toByteArray();
    }

    static Game game() throws IOException {
        // Image 0's frames are red, green, blue and magenta, so the colour on screen shows which
        // part a player drew; image 1 is all yellow.
        Game game = new Game().image(0, 8, 8, RED, GREEN, BLUE, MAGENTA).image(1, 8, 8, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00);
        // Ids 0 to 2 load identical actions, so several players can run side by side.
        for (int id = 0; id < 3; id++) {
            game.file("/Actions/" + id, actions(0));
        }
        return game;
    }

    /** Op 48 drawing player id at x, 20 with the given action, result in slot result, repeat in slot repeat. */
    static Script draw(Script script, int id, int x, int action, int result, int repeat) {
        return script.op(48, S, result, L, id, L, x, L, 20, L, action, S, repeat);
    }

    @Test
    public void playersLoadAndUnloadByReferenceCount() throws Throwable {
        Game game = game();
        // Slot 1 starts at 7, so reading 0 in counts shows op 48 wrote 0 for the unloaded id 5.
        // The script loads id 0 twice and releases it once, sets slot 0 for finished, then loops
        // until slot 4 is 1 before two more releases.
        game.script("game.scr", new Script().op(1, 8).op(34, S, 1, L, 7).op(46, L, 0, L, -1).op(46, L, 0, L, -1).op(47, L, 0)
                .op(34, S, 2, L, 1).op(48, S, 1, L, 5, L, 0, L, 0, L, 0, S, 3).op(48, S, 5, L, 0, L, 0, L, 0, L, 7, L, 0)
                .op(34, S, 0, L, 1).label("wait").op(16).op(27, S, 4, L, 1).jump(4, "wait").op(47, L, 0).op(47, L, 0)
                .op(34, S, 4, L, 2).label("end").op(16).jump(10, "end"));
        game.run(AnimationTest.class, "counts");
    }

    public static void counts() {
        int[] slots = Game.finished();
        assertNotNull("one reference left", GameView.instance.data.textures.get(0));
        assertEquals("an id never loaded gives 0", 0, slots[1]);
        assertEquals("an action outside the file keeps the current one, on its boxed part", -1, slots[5]);
        // Lets the script out of its wait loop, which polls slot 4 for 1; it then releases id 0
        // twice and sets slot 4 to 2.
        GameView.instance.screen.slots[4] = 1;
        RunnerTest.awaitSlot(4, 2);
        assertNull("unloaded at the last release", GameView.instance.data.textures.get(0));
    }

    @Test
    public void op48LoopsHoldsAndPinsTheLastFrame() throws Throwable {
        Game game = game();
        // Players 0, 1 and 2 draw at x 20, 40 and 60, with repeat slots 2, 4 and 6 set to -1, 0
        // and 2. Op 36 fills the whole 176 by 208 screen on each pass before they draw.
        Script script = new Script().op(1, 16).op(46, L, 0, L, -1).op(46, L, 1, L, -1).op(46, L, 2, L, -1)
                .op(34, S, 2, L, -1).op(34, S, 4, L, 0).op(34, S, 6, L, 2).label("loop")
                .op(36, L, 0, L, 0, L, 176, L, 208, L, 0, L, 1, L, 0, L, 0, L, 0, L, 0);
        draw(draw(draw(script, 0, 20, 0, 1, 2), 1, 40, 0, 3, 4), 2, 60, 0, 5, 6);
        game.script("game.scr", script.op(16).jump(10, "loop"));
        game.run(AnimationTest.class, "plays");
    }

    public static void plays() throws Exception {
        Set<Integer> looping = new HashSet<Integer>();
        Set<Integer> held = new HashSet<Integer>();
        // Forty samples, 20 ms apart, span about 800 ms, so player 0's red, green and blue should
        // all appear if it cycles.
        for (int i = 0; i < 40; i++) {
            looping.add(Game.pixel(21, 21));
            held.add(Game.pixel(41, 21));
            Game.sleep(20);
        }
        // Black and white show between frames, while the screen is cleared.
        looping.removeAll(java.util.Arrays.asList(0, 0xFFFFFF));
        held.removeAll(java.util.Arrays.asList(0, 0xFFFFFF));
        assertEquals("-1 animates through every part: " + looping, 3, looping.size());
        assertEquals("0 holds the first frame", 1, held.size());
        assertTrue(held.contains(RED));
        int[] slots = GameView.instance.screen.slots;
        // Player 2's repeat slot 6 starts at 2. Once it reads 0, result slot 5 should be -2 and
        // the player should stay on part 2, which shows frame 2, blue.
        RunnerTest.awaitSlot(6, 0);
        Game.sleep(200);
        assertEquals("finished", -2, slots[5]);
        assertEquals("pinned on the last part", BLUE, ImageTest.pixels(61, 21)[0]);
        // Player 1, with repeat 0, stays on part 0, the part with a hit box, and its result slot 3
        // reads -1 like the boxed draw in counts.
        assertTrue("held on the boxed part: " + slots[3], slots[3] == -1);
    }

    @Test
    public void imagesSwapAndPartSizesAndFreeingKeepPlayersDrawable() throws Throwable {
        Game game = game().image(130, 8, 8, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00);
        // Op 104 writes part 3's size into slots 3 and 4, and op 49 puts image 130 in place of
        // image 0. Op 65 with 1 runs before slot 6 is set to 9, when swaps expects image 130's
        // count to be 0. After swaps sets slot 6 to 1, op 65 runs with 0, slot 6 becomes 2, and
        // each pass draws player 0 at 20, 20.
        game.script("game.scr", new Script().op(1, 16).op(46, L, 0, L, -1).op(104, S, 3, L, 0, L, 3).op(49, L, 0, L, 0, L, 130)
                .op(65, L, 0, L, 1).op(34, S, 6, L, 9).label("loop")
                .op(36, L, 0, L, 0, L, 176, L, 208, L, 0, L, 1, L, 0, L, 0, L, 0, L, 0)
                .op(27, S, 6, L, 1).jump(4, "reloaded").op(65, L, 0, L, 0).op(34, S, 6, L, 2)
                .label("reloaded").op(27, S, 6, L, 2).jump(4, "next").op(48, S, 1, L, 0, L, 20, L, 20, L, 0, S, 2)
                .label("next").op(16).jump(10, "loop"));
        game.run(AnimationTest.class, "swaps");
    }

    public static void swaps() throws Exception {
        RunnerTest.awaitSlot(6, 9);
        assertEquals("part 3 is two pieces wide", 16, GameView.instance.screen.slots[3]);
        assertEquals("part 3 is two pieces high", 12, GameView.instance.screen.slots[4]);
        assertEquals("freed", 0, referenceCount(130));
        GameView.instance.screen.slots[6] = 1;
        RunnerTest.awaitSlot(6, 2);
        Game.sleep(200);
        assertEquals("image 130 stands in for image 0", 0xFFFF00, ImageTest.pixels(21, 21)[0]);
        // Five is one reference per piece: parts 0 to 2 have one piece each and part 3 has two.
        assertEquals("one reference a piece again", 5, referenceCount(130));
    }

    static int referenceCount(int image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageCache.saveState(new DataOutputStream(bytes));
        byte[] counts = bytes.toByteArray();
        // Reads byte 7 + 4 × image of the saved state, byte 527 for image 130, the same offset
        // ImageTest.framesAndCounts reads for image 0; the value comes back as a signed byte.
        return counts[7 + 4 * image];
    }
}
