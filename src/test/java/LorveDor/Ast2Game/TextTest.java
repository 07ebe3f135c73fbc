/*
 * Drives text boxes and lists through the script ops, then checks the TextLayout the sequencer
 * keeps under each source string, along with the drawn pixels. Each script loop redraws its text
 * every frame. The static methods then write key bits or triggers into slots and wait for the
 * script to answer in its result slot.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.L;
import static LorveDor.Ast2Game.Script.S;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameSettings;
import unnamed.TextLayout;

/** Text boxes (op 72) and lists (op 102) shown through Sequencer. */
public class TextTest {

    /**
     * Each | starts a new line and each brace field expands to text, giving the lines ABCD, 427
     * and null. {C:0,3} switches CD to colour 3.
     */
    static final String BOX = "AB{C:0,3}CD|{D:0,42}{M:0,0,1,2}|{I:0,20,0,0}";
    static final String PAGES = "P1|P2|P3";

    /** Op 72 with the result in slot result, x, y, width and height words, the flag in slot flag. */
    static Script textBox(Script script, int text, int result, int x, int y, int widthTag, int width, int heightTag, int height, int lineHeight, int flag) {
        // The operands in order are text, position, size, line height and flag slot. A size slot
        // holding -1 asks for an automatic size, which is written back into that slot.
        return script.op(72, S, result, text, L, x, L, y, widthTag, width, heightTag, height, L, 0, L, -1, L, lineHeight, S, flag,
                L, 0, L, -1, L, 0, L, 2);
    }

    @Test
    public void textBoxesWrapExpandFieldsDrawAndPage() throws Throwable {
        Game game = new Game();
        // Slots 3 and 4 start at -1 so the box sizes itself. Colour 2 is yellow and colour 3 red,
        // which the pixel scan in pages tells apart.
        Script script = new Script().op(1, 16).op(34, S, 1, L, -9).op(34, S, 2, L, 7).op(34, S, 3, L, -1).op(34, S, 4, L, -1)
                .op(35, L, 2, L, 255, L, 255, L, 0).op(35, L, 3, L, 255, L, 0, L, 0);
        int box = script.string(BOX);
        int pages = script.string(PAGES);
        script.label("loop").op(36, L, 0, L, 0, L, 176, L, 208, L, 0, L, 1, L, 0, L, 0, L, 0, L, 0);
        textBox(script, box, 1, 10, 20, S, 3, S, 4, -1, 9);
        script.op(28, S, 6, L, -1).jump(9, "shown");
        // PAGES is 60 by 10 with a 10-pixel line, so each of P1, P2 and P3 takes one page. Slot 5
        // is its flag slot, and setting it turns the page.
        textBox(script, pages, 6, 100, 100, L, 60, L, 10, 10, 5);
        script.label("shown").op(16).jump(10, "loop");
        game.script("game.scr", script);
        game.run(TextTest.class, "pages");
    }

    public static void pages() throws Exception {
        RunnerTest.awaitSlot(1, 0);
        int[] slots = GameView.instance.screen.slots;
        TextLayout layout = (TextLayout) GameView.instance.data.sequencer.layouts.get(BOX);
        assertArrayEquals(new String[] {"ABCD", "427", "null"}, layout.lines);
        assertEquals("auto width written back", GameSettings.font.stringWidth("ABCD"), slots[3]);
        assertEquals("auto height written back", 3 * GameSettings.fontHeight, slots[4]);
        Game.sleep(200);
        // Glyph edges are blended with the black behind, so a pixel is told by its hue.
        int split = 10 + GameSettings.font.stringWidth("AB");
        int lastYellow = -1;
        int firstRed = Integer.MAX_VALUE;
        for (int x = 10; x < 10 + slots[3]; x++) {
            for (int y = 20; y < 20 + GameSettings.fontHeight; y++) {
                int pixel = Game.pixel(x, y);
                // Yellow has green equal to red and red has none, and blending with black scales
                // both alike. So "green at least half of red" sorts even blended edge pixels.
                if (pixel != 0 && (pixel >> 8 & 0xFF) * 2 >= (pixel >> 16)) {
                    lastYellow = x;
                } else if (pixel != 0) {
                    firstRed = Math.min(firstRed, x);
                }
            }
        }
        assertTrue("AB in the text colour ends where the font says: " + lastYellow, lastYellow >= 10 && lastYellow < split);
        // Up to 3 blank columns are allowed before C's first ink.
        assertTrue("CD in colour 3 starts right after AB: " + firstRed, firstRed >= split && firstRed <= split + 3);
        TextLayout paged = (TextLayout) GameView.instance.data.sequencer.layouts.get(PAGES);
        for (int page = 1; page < 3; page++) {
            // The script zeroing slot 5 means the page turned. scrollPos then shows the page
            // reached, and slot 6 stays 0 while pages remain.
            slots[5] = 1;
            RunnerTest.awaitSlot(5, 0);
            Game.sleep(100);
            assertEquals(page, paged.scrollPos);
            assertEquals(0, slots[6]);
        }
        // The third press goes past the last page, so slot 6 becomes -1 and the layout leaves the
        // map.
        slots[5] = 1;
        RunnerTest.awaitSlot(6, -1);
        Game.sleep(100);
        assertTrue("dropped after its last page", !GameView.instance.data.sequencer.layouts.containsKey(PAGES));
    }

    @Test
    public void listsMoveConfirmCancelAndClose() throws Throwable {
        Game game = new Game();
        Script script = new Script().op(1, 16).op(34, S, 1, L, -2).op(34, S, 2, L, -1);
        int list = script.string("Yes|No|Maybe");
        // op 102 runs only while slot 1 holds -2, so writing -2 back reopens the list. Slots 7 and
        // 8 each trigger op 73 or op 12 L 0 once, and the script resets them.
        script.label("loop").op(27, S, 1, L, -2).jump(4, "closing")
                .op(102, S, 1, list, L, 0, L, -1, L, 0, L, 10, L, 10, L, 80, S, 2, L, 0, L, -1, L, -1, L, 1, L, 0, S, 5, L, 2, L, 0)
                .label("closing").op(27, S, 7, L, 1).jump(4, "drop").op(73).op(34, S, 7, L, 0)
                .label("drop").op(27, S, 8, L, 1).jump(4, "next").op(12, L, 0).op(34, S, 8, L, 0)
                .label("next").op(16).jump(10, "loop");
        game.script("game.scr", script);
        game.run(TextTest.class, "chooses");
    }

    public static void chooses() {
        RunnerTest.awaitSlot(1, -2);
        int[] slots = GameView.instance.screen.slots;
        Game.sleep(200);
        TextLayout layout = (TextLayout) GameView.instance.data.sequencer.layouts.get("Yes|No|Maybe");
        assertEquals("auto height", 3 * GameSettings.fontHeight, slots[2]);
        // 0x2 and 0x8000 each move down one entry and 0x1 moves up one, wrapping at both ends: 0
        // to 1, 1 to 2, 2 to 0, then 0 back to 2.
        int[] keys = {0x2, 0x8000, 0x2, 0x1};
        int[] selected = {1, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            slots[5] = keys[i];
            RunnerTest.awaitSlot(5, 0);
            assertEquals(selected[i], layout.selected);
        }
        // 0x10 confirms, returning the selected index 2 in slot 1.
        slots[5] = 0x10;
        RunnerTest.awaitSlot(1, 2);
        slots[1] = -2;
        // 0x40 cancels, which gives -1 and removes the layout.
        slots[5] = 0x40;
        RunnerTest.awaitSlot(1, -1);
        assertTrue("cancelled", !GameView.instance.data.sequencer.layouts.containsKey("Yes|No|Maybe"));
        // The list is reopened so op 73, and afterwards op 12, each have a list to close. The
        // sleeps give it time to be shown first.
        slots[1] = -2;
        Game.sleep(200);
        slots[7] = 1;
        RunnerTest.awaitSlot(7, 0);
        assertEquals("op 73 closes all", 0, GameView.instance.data.sequencer.layouts.size());
        Game.sleep(200);
        slots[8] = 1;
        RunnerTest.awaitSlot(8, 0);
        assertEquals("op 12 drops them", 0, GameView.instance.data.sequencer.layouts.size());
    }
}
