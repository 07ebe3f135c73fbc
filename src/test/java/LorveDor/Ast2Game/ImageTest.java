/*
 * Drives game scripts that draw images, shapes, numbers and a screen shake, then checks the
 * emulator's display pixels, ImageCache's saved state or its shake offset. Screen reads go through
 * pixels, which keeps, for each point, the colour most of seven samples agree on.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.L;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import unnamed.ImageCache;

/** Drawing through ImageCache, read back from the screen. */
public class ImageTest {

    /**
     * A check: the colours at the points given as x, y pairs, once a few frames have drawn; each
     * is the colour seen most in seven samples, since a sample can fall while the screen clears.
     */
    public static int[] pixels(int... points) throws Exception {
        Game.sleep(300);
        int[] colours = new int[points.length / 2];
        for (int i = 0; i < colours.length; i++) {
            Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
            for (int sample = 0; sample < 7; sample++) {
                int colour = Game.pixel(points[2 * i], points[2 * i + 1]);
                seen.put(colour, seen.containsKey(colour) ? seen.get(colour) + 1 : 1);
                Game.sleep(7);
            }
            // Every seen count is at least 1 and most starts at 0, so each point gets a colour; on
            // a tie the colour met first in HashMap order wins, and that order is unspecified.
            int most = 0;
            for (Map.Entry<Integer, Integer> colour : seen.entrySet()) {
                if (colour.getValue() > most) {
                    most = colour.getValue();
                    colours[i] = colour.getKey();
                }
            }
        }
        return colours;
    }

    @Test
    public void framesDrawAtTheirAnchorAndMissingImagesDrawNothing() throws Throwable {
        // Image 0 has a red frame then a blue one; image 1's frame file 1d is deleted below, so
        // drawing image 1 should show nothing.
        Game game = new Game().image(0, 8, 8, 0xFF0000, 0x0000FF).image(1, 8, 8, 0x00FF00);
        new File(game.dir, "images/1d").delete();
        // Image 0 is named twice by op 40 and once by op 42; the check expects its saved count to
        // read 1 afterwards.
        game.script("game.scr", new Script().op(40, L, 0).op(40, L, 0).op(42, L, 0).op(40, L, 1).label("loop")
                .op(36, L, 0, L, 0, L, 176, L, 208, L, 0, L, 1, L, 0, L, 0, L, 0, L, 0)
                .op(41, L, 0, L, 1, L, 20, L, 20, L, 0).op(41, L, 0, L, 0, L, 60, L, 60, L, 3)
                .op(41, L, 5, L, 0, L, 100, L, 100, L, 0).op(41, L, 1, L, 0, L, 120, L, 120, L, 0)
                .op(16).jump(10, "loop"));
        // Frame 1 at 20, 20 is blue. Frame 0 at 60, 60 with last argument 3 is red at 57 but black
        // at 55 and 64, so its 8 pixels span 56 to 63. Image 5 was never written and image 1 lacks
        // its frame file, so 101 and 121 stay black.
        assertArrayEquals(new int[] {0x0000FF, 0xFF0000, 0, 0, 0, 0, 1},
                (int[]) game.run(ImageTest.class, "framesAndCounts"));
    }

    public static int[] framesAndCounts() throws Exception {
        int[] colours = pixels(21, 21, 57, 57, 55, 55, 64, 64, 101, 101, 121, 121);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageCache.saveState(new DataOutputStream(bytes));
        int[] result = new int[colours.length + 1];
        System.arraycopy(colours, 0, result, 0, colours.length);
        // Byte 7 of the saved state is the count AnimationTest.referenceCount reads for image 0.
        result[colours.length] = bytes.toByteArray()[7];
        return result;
    }

    @Test
    public void shapesDrawInTheirColourTableColour() throws Throwable {
        Game game = new Game();
        // Op 35 sets colour table entry 3 to 255, 0, 255, which ValueEntry packs as 0xFF00FF;
        // every op 36 below except the background names entry 3.
        game.script("game.scr", new Script().op(35, L, 3, L, 255, L, 0, L, 255).label("loop")
                .op(36, L, 0, L, 0, L, 176, L, 208, L, 0, L, 1, L, 0, L, 0, L, 0, L, 0)
                .op(36, L, 10, L, 100, L, 20, L, 10, L, 3, L, 1, L, 0, L, 0, L, 0, L, 0)
                .op(36, L, 40, L, 100, L, 20, L, 10, L, 3, L, 0, L, 0, L, 0, L, 0, L, 0)
                .op(36, L, 80, L, 100, L, 20, L, 20, L, 3, L, 1, L, 0, L, 360, L, 0, L, 0)
                .op(36, L, 110, L, 100, L, 20, L, 20, L, 3, L, 1, L, 0, L, 0, L, 10, L, 10)
                .op(16).jump(10, "loop"));
        // The first box is magenta inside at 15. The second, with 0 where the first has 1, is
        // magenta on its left edge at 40 but black at 45. The last two are magenta at their
        // centres, 90, 110 and 120, 110, but black at their top-left corners.
        assertArrayEquals(new int[] {0xFF00FF, 0xFF00FF, 0, 0xFF00FF, 0, 0xFF00FF, 0},
                (int[]) game.run(ImageTest.class, "shapes"));
    }

    public static int[] shapes() throws Exception {
        return pixels(15, 105, 40, 105, 45, 105, 90, 110, 80, 100, 120, 110, 110, 100);
    }

    @Test
    public void numbersDrawFromTheDigitImage() throws Throwable {
        int[] digits = new int[12];
        for (int i = 0; i < digits.length; i++) {
            // Frame i carries i in bits 12 to 15, so frame 11 is 0xFFB000, and (colour >> 12) &
            // 0xF gives back 11.
            digits[i] = 0xFF0000 | i << 12;
        }
        Game game = new Game().image(2, 4, 6, digits);
        game.script("game.scr", new Script().label("loop")
                .op(36, L, 0, L, 0, L, 176, L, 208, L, 0, L, 1, L, 0, L, 0, L, 0, L, 0)
                .op(88, L, 2, L, 42, L, 20, L, 20, L, 1, L, 4, L, 1, L, 0, L, 0)
                .op(88, L, 2, L, -7, L, 100, L, 40, L, 0, L, 0, L, 0, L, 1, L, 0)
                .op(16).jump(10, "loop"));
        int[] colours = (int[]) game.run(ImageTest.class, "numbers");
        int[] shown = new int[colours.length];
        for (int i = 0; i < colours.length; i++) {
            shown[i] = (colours[i] >> 12) & 0xF;
        }
        assertArrayEquals("0042 from the left, then 7 and a minus sign from the right", new int[] {0, 0, 4, 2, 7, 11}, shown);
    }

    public static int[] numbers() throws Exception {
        // Points step by the 4-pixel digit width: x 21 to 33 cover the left-drawn 0042, and 101
        // then 97 move leftward through -7.
        return pixels(21, 22, 25, 22, 29, 22, 33, 22, 101, 42, 97, 42);
    }

    @Test
    public void shakeCyclesOffsetsWithAStillStepAfterEachSwing() throws Throwable {
        Game game = new Game();
        game.script("game.scr", new Script().op(94, L, 2, L, 0, L, 3).label("loop").op(16).jump(10, "loop"));
        int[] offsets = (int[]) game.run(ImageTest.class, "shakes");
        int stills = 0;
        for (int offset : offsets) {
            stills += offset == 0 ? 1 : 0;
        }
        assertEquals("every other frame is still: " + java.util.Arrays.toString(offsets), 4, stills);
    }

    public static int[] shakes() {
        GameView view = GameView.instance;
        Game.sleep(200);
        int[] offsets = new int[8];
        // Holding the view's monitor keeps any code that synchronizes on this same view from
        // running during the eight steps.
        synchronized (view) {
            Game.sleep(200);
            for (int i = 0; i < offsets.length; i++) {
                // Each advance is followed at once by a read of ImageCache.offsetY, so each
                // recorded offset belongs to exactly one step.
                view.data.camera.advance();
                offsets[i] = ImageCache.offsetY;
            }
        }
        return offsets;
    }
}
