/*
 * Holds screen, touch and key settings as statics: the constructor reads them from /phone.stp and,
 * when the profile asks for touch, loads /touch.png and lays out a strip of nine touch cells below
 * the game area. pressKey and releaseKey turn device key codes into bits of keyFlags, which
 * isKeyHeld tests and clearKeys empties. GameView must have set its instance before the
 * constructor runs, since the touch image is stored there.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import LorveDor.Ast2Game.GameView;

public final class GameSettings {

    /**
     * Game area size; when touch is on, screenHeight excludes the touch strip.
     */
    public static short screenWidth;
    public static short screenHeight;
    public static byte layoutMode;
    public static byte touchMode;
    public static byte hasTouch;
    //operator mapping
    private static byte keyBit5;
    private static byte keyBit6;
    private static byte keyBit4;
    private static byte keyBit0;
    private static byte keyBit1;
    private static byte keyBit2;
    private static byte keyBit3;
    private static byte keyBit8;
    private static byte keyBit9;
    private static byte keyBit10;
    private static byte keyBit11;
    private static byte keyBit12;
    private static byte keyBit13;
    private static byte keyBit14;
    private static byte keyBit15;
    private static byte keyBit16;
    private static byte keyBit17;
    private static byte keyBit7;
    private static byte keyBit18;
    /**
     * One bit per mapped key: the device code in keyBitN sets bit N, so keyBit5 sets 0x20 and
     * keyBit12 sets 0x1000. Touch cells set the same bits.
     */
    public static int keyFlags = 0;
    /**
     * Whether roles block each other's moves.
     */
    public static boolean collideRoles;
    public static Font font;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Small system font; its height is kept in fontHeight.
        GameSettings.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameSettings.fontHeight = font.getHeight();
        GameSettings.font.charWidth('国');
        // Defaults used when no touch image is loaded: a 16-pixel strip with 20-pixel pads and no
        // cell width.
        GameSettings.touchHeight = 16;
        GameSettings.touchPadLeft = 20;
        GameSettings.touchPadRight = 20;
        GameSettings.touchCellWidth = 0;
    }

    public GameSettings() {
        DataInputStream input = StreamUtil.open("/phone.stp");

        try {
            // Layout of phone.stp: four skipped bytes and a header, screen width and height as
            // shorts, then single bytes for role collision, layout, touch mode and touch flag,
            // then nineteen key codes.
            input.readByte();
            input.readByte();
            input.readByte();
            input.readByte();
            StreamUtil.skipHeader(input);

            GameSettings.screenWidth = input.readShort();
            GameSettings.screenHeight = input.readShort();

            GameSettings.collideRoles = input.readByte() != 0;

            GameSettings.layoutMode = input.readByte();
            GameSettings.touchMode = input.readByte();
            GameSettings.hasTouch = input.readByte();

            // Key codes are stored as signed bytes, in this file order rather than bit order;
            // device codes outside -128 to 127 can never match them.
            GameSettings.keyBit5 = input.readByte();
            GameSettings.keyBit6 = input.readByte();
            GameSettings.keyBit4 = input.readByte();
            GameSettings.keyBit0 = input.readByte();
            GameSettings.keyBit1 = input.readByte();
            GameSettings.keyBit2 = input.readByte();
            GameSettings.keyBit3 = input.readByte();
            GameSettings.keyBit8 = input.readByte();
            GameSettings.keyBit9 = input.readByte();
            GameSettings.keyBit10 = input.readByte();
            GameSettings.keyBit11 = input.readByte();
            GameSettings.keyBit12 = input.readByte();
            GameSettings.keyBit13 = input.readByte();
            GameSettings.keyBit14 = input.readByte();
            GameSettings.keyBit15 = input.readByte();
            GameSettings.keyBit16 = input.readByte();
            GameSettings.keyBit17 = input.readByte();
            GameSettings.keyBit7 = input.readByte();
            GameSettings.keyBit18 = input.readByte();

        } catch (Exception exc) {
        }
        // A short or damaged file keeps whatever was read; the rest keep their defaults, zero for
        // the key codes.
        StreamUtil.close(input);

        if (GameSettings.hasTouch != 0) {
            try {
                GameView.instance.touchImage = Image.createImage("/touch.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (GameView.instance.touchImage != null) {
                GameSettings.touchHeight = GameView.instance.touchImage.getHeight();
                // The image is split into nine equal cells: seven in the middle and a pad on each
                // side taking the rest. A 185-pixel image gives cells of 20, a left pad of (185 -
                // 140) >> 1 = 22 and a right pad of 23.
                GameSettings.touchCellWidth = GameView.instance.touchImage.getWidth() / 9;
                GameSettings.touchPadLeft = (GameView.instance.touchImage.getWidth() - (GameSettings.touchCellWidth * 7)) >> 1;
                GameSettings.touchPadRight = GameView.instance.touchImage.getWidth() - (GameSettings.touchCellWidth * 7) - GameSettings.touchPadLeft;
            }
            // The strip sits below the game area, so its height is taken off screenHeight; paint
            // draws it at that height.
            screenHeight -= GameSettings.touchHeight;
        }

    }

    /**
     * Tests the mapped codes in a fixed order and sets the bit of the first match, returning 0; an
     * unmapped code returns 1 and changes nothing. If two keyBit fields share a code, the earlier
     * test wins.
     */
    public static int pressKey(int keyCode) {
        if (keyCode == GameSettings.keyBit7) {
            keyFlags |= 0x80;
            return 0;
        }

        if (keyCode == GameSettings.keyBit8) {
            keyFlags |= 0x100;
            return 0;
        }

        if (keyCode == GameSettings.keyBit9) {
            keyFlags |= 0x200;
            return 0;
        }

        if (keyCode == GameSettings.keyBit0) {
            keyFlags |= 0x1;
            return 0;
        }

        if (keyCode == GameSettings.keyBit15) {
            keyFlags |= 0x8000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit1) {
            keyFlags |= 0x2;
            return 0;
        }

        if (keyCode == GameSettings.keyBit11) {
            keyFlags |= 0x800;
            return 0;
        }

        if (keyCode == GameSettings.keyBit2) {
            keyFlags |= 0x4;
            return 0;
        }

        if (keyCode == GameSettings.keyBit13) {
            keyFlags |= 0x2000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit3) {
            keyFlags |= 0x8;
            return 0;
        }

        if (keyCode == GameSettings.keyBit5) {
            keyFlags |= 0x20;
            return 0;
        }

        if (keyCode == GameSettings.keyBit12) {
            keyFlags |= 0x1000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit4) {
            keyFlags |= 0x10;
            return 0;
        }

        if (keyCode == GameSettings.keyBit10) {
            keyFlags |= 0x400;
            return 0;
        }

        if (keyCode == GameSettings.keyBit6) {
            keyFlags |= 0x40;
            return 0;
        }

        if (keyCode == GameSettings.keyBit17) {
            keyFlags |= 0x20000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit18) {
            keyFlags |= 0x40000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit14) {
            keyFlags |= 0x4000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit16) {
            keyFlags |= 0x10000;
            return 0;
        }
        return 1;
    }

    /**
     * Clears the bit of the first matching code and returns 0, or returns 1 when no tested code
     * matches.
     */
    public static int releaseKey(int keyCode) {

        if (keyCode == GameSettings.keyBit7) {
            keyFlags &= ~0x80;
            return 0;
        }

        if (keyCode == GameSettings.keyBit8) {
            keyFlags &= ~0x100;
            return 0;
        }

        if (keyCode == GameSettings.keyBit9) {
            keyFlags &= ~0x200;
            return 0;
        }

        if (keyCode == GameSettings.keyBit0) {
            keyFlags &= ~0x1;
            return 0;
        }

        if (keyCode == GameSettings.keyBit15) {
            keyFlags &= ~0x8000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit1) {
            keyFlags &= ~0x2;
            return 0;
        }

        if (keyCode == GameSettings.keyBit11) {
            keyFlags &= ~0x800;
            return 0;
        }

        if (keyCode == GameSettings.keyBit2) {
            keyFlags &= ~0x4;
            return 0;
        }

        if (keyCode == GameSettings.keyBit13) {
            keyFlags &= ~0x2000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit3) {
            keyFlags &= ~0x8;
            return 0;
        }

        if (keyCode == GameSettings.keyBit12) {
            keyFlags &= ~0x1000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit4) {
            keyFlags &= ~0x10;
            return 0;
        }

        if (keyCode == GameSettings.keyBit5) {
            keyFlags &= ~0x20;
            return 0;
        }

        if (keyCode == GameSettings.keyBit10) {
            keyFlags &= ~0x400;
            return 0;
        }

        if (keyCode == GameSettings.keyBit6) {
            keyFlags &= ~0x40;
            return 0;
        }

        if (keyCode == GameSettings.keyBit14) {
            keyFlags &= ~0x4000;
            return 0;
        }

        if (keyCode == GameSettings.keyBit16) {
            keyFlags &= ~0x10000;
            return 0;
        }
        return 1;
    }

    /**
     * True only when every bit of the mask is set: isKeyHeld(0x21) needs both 0x1 and 0x20 held.
     */
    public static boolean isKeyHeld(int keycode) {
        return (keyFlags & keycode) == keycode;
    }

    /**
     * Drops every held key and touch bit at once.
     */
    public static void clearKeys() {
        keyFlags = 0;
    }
    /**
     * Set from the small font in the static block.
     */
    public static int fontHeight;

    /**
     * Height of the touch strip in pixels, from touch.png when it loads.
     */
    public static int touchHeight;
    /**
     * Width of the pads left and right of the seven middle cells; pointerPressed treats x at or
     * inside them as zones 0 and 8.
     */
    public static int touchPadLeft;
    public static int touchPadRight;
    public static int touchCellWidth;
}
