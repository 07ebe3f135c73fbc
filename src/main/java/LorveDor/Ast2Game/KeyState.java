/*
 * Keeps a three-deep stack of state bytes, top at index 0, which GameView polls to pause, quit or
 * run key queries.
 */
package LorveDor.Ast2Game;

public final class KeyState {

    private static byte[] keys = new byte[3];

    public static void pushKey(byte key) {
        // Pushing 2 twice in a row is ignored, and a pushed 2 also stops any sound.
        if (2 == key) {
            if (KeyState.keys[0] == 2) {
                return;
            }
            KeyState.keys[2] = KeyState.keys[1];
            KeyState.keys[1] = KeyState.keys[0];
            KeyState.keys[0] = key;
            if (GameView.instance.data != null && GameView.instance.data.sounds != null) {
                GameView.instance.data.sounds.stop();
            }
            return;
        } else {
            KeyState.keys[2] = KeyState.keys[1];
            KeyState.keys[1] = KeyState.keys[0];
            KeyState.keys[0] = key;
            return;
        }
    }

    public static byte peekKey(boolean park) {
        return KeyState.keys[0];
    }

    public static void popKey() {
        // Shifts up and fills the bottom with 0, so popping an empty stack leaves zeros.
        KeyState.keys[0] = KeyState.keys[1];
        KeyState.keys[1] = KeyState.keys[2];
        KeyState.keys[2] = 0;
    }
}
