/*
 * Game canvas and its frame thread: run loops until the key stack's top is 3, each turn painting
 * the game script runner, then the loading runner no more than once per frameDelay, and sleeping
 * out the rest of the frame. paint runs whichever runner is current, so the script draws through
 * the camera's Graphics. Key and touch events set bits in GameSettings.keyFlags, and hideNotify
 * marks a pause that the loop answers by calling pass.scr.
 */
package LorveDor.Ast2Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameSettings;
import unnamed.ImageCache;
import unnamed.KeyMapper;

public final class GameView extends Canvas implements Runnable {

    public static GameView instance;
    public GameData data;
    public ScriptRunner screen;
    public ScriptRunner loadScreen;
    public long lastFrameTime;
    private KeyMapper input;
    private boolean paused = false;
    public Image touchImage = null;
    private int touchZone = -1;
    public ScriptRunner currentScreen = null;
    private long frameStart = 0;
    private long frameElapsed = 0;

    public GameView() {
        // Set first, since GameData builds GameSettings, which stores the touch strip image on
        // this instance.
        instance = this;
        this.data = new GameData(GameLet.app, this);
        this.input = new KeyMapper(GameLet.app);
        if (GameSettings.touchMode > 0 && GameSettings.layoutMode == 0) {
            setFullScreenMode(true);
        }
        // Globals load before either runner is built; the thread starts last so the loop sees both
        // runners.
        ScriptRunner.loadGlobals();
        this.screen = new ScriptRunner(GameLet.app, this, this.data, "game.scr");
        this.loadScreen = new ScriptRunner(GameLet.app, this, this.data, "load.scr");
        Thread t = new Thread(this);
        t.start();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // A top state of 4 or an earlier pause leaves things as they are; otherwise sound stops
        // and the next loop turn reacts to the flag.
        switch (KeyState.peekKey(false)) {
            case 4:
                return;
        }
        if (this.paused) {
            return;
        }
        this.paused = true;
        this.data.sounds.stop();
    }

    public final void paint(Graphics g) {
        if (KeyState.peekKey(false) == 4) {
            return;
        }
        if (this.currentScreen == null) {
            return;
        }
        // The camera advances and takes this Graphics before the script runs, so the script's
        // drawing lands on the translated canvas.
        this.data.camera.advance();
        g.translate(ImageCache.offsetX, ImageCache.offsetY);
        this.data.camera.graphics = g;
        this.currentScreen.run();
        if (GameSettings.hasTouch != 0 && this.touchImage != null) {
            // The clip is widened to include the strip below screenHeight, where the touch image
            // is drawn.
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight + GameSettings.touchHeight);
            g.drawImage(this.touchImage, 0, GameSettings.screenHeight, 0);
        }
    }

    public final void keyPressed(int keyCode) {
        GameSettings.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        GameSettings.releaseKey(keyCode);
    }

    public final void pointerPressed(int x, int y) {
        if (GameSettings.hasTouch != 0) {
            // Touches inside the strip pick one of nine zones: the left pad, seven cells, or the
            // right pad. With a 180-pixel screen and image (cells and pads of 20), x = 65 gives
            // (65 - 20) / 20 + 1 = 3, which sets 2048.
            if (y >= GameSettings.screenHeight) {
                if (x <= GameSettings.touchPadLeft) {
                    this.touchZone = 0;
                } else if (x >= GameSettings.screenWidth - GameSettings.touchPadRight) {
                    this.touchZone = 8;
                } else {
                    this.touchZone = ((x - GameSettings.touchPadLeft) / GameSettings.touchCellWidth) + 1;
                }
                switch (this.touchZone) {
                    case 0:
                        GameSettings.keyFlags |= 32;
                        break;
                    case 1:
                        GameSettings.keyFlags |= 512;
                        break;
                    case 2:
                        GameSettings.keyFlags |= 32768;
                        break;
                    case 3:
                        GameSettings.keyFlags |= 2048;
                        break;
                    case 4:
                        GameSettings.keyFlags |= 8192;
                        break;
                    case 5:
                        GameSettings.keyFlags |= 4096;
                        break;
                    case 6:
                        GameSettings.keyFlags |= 16384;
                        break;
                    case 7:
                        GameSettings.keyFlags |= 65536;
                        break;
                    default:
                        GameSettings.keyFlags |= 64;
                        break;
                }
            } else {
                // Any touch above the strip acts like zone 5 and sets 4096.
                this.touchZone = 5;
                GameSettings.keyFlags |= 4096;
            }
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        if (GameSettings.hasTouch != 0) {
            // 64 matches the right-pad default of pointerPressed, so a zone outside 0 to 7
            // releases the same bit it set.
            int key = 64;
            switch (this.touchZone) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 512;
                    break;
                case 2:
                    key = 32768;
                    break;
                case 3:
                    key = 2048;
                    break;
                case 4:
                    key = 8192;
                    break;
                case 5:
                    key = 4096;
                    break;
                case 6:
                    key = 16384;
                    break;
                case 7:
                    key = 65536;
                    break;
            }
            GameSettings.keyFlags &= (~key);
            // All flags are cleared after the zone's bit, so keys held alongside the touch are
            // dropped as well.
            GameSettings.clearKeys();
        }
    }

    public final void run() {
        int temp0;
        this.frameStart = System.currentTimeMillis();
        while (KeyState.peekKey(false) != 3) {
            switch (KeyState.peekKey(false)) {
                case 4:
                    // State 4 asks the key mapper about the script's operand 1, pops the state and
                    // writes 1 or 0 into slot 0; continue skips painting and the frame wait for
                    // this turn.
                    temp0 = (this.input.lookup(this.screen.readOperand(1))) ? 1 : 0;
                    KeyState.popKey();
                    this.screen.writeValue(0, temp0);
                    this.screen.skipInstruction();
                    continue;
            }
            // A pause set by hideNotify makes the game runner call pass.scr unless that script is
            // already running, then clears the flag.
            if (this.paused) {
                if (!this.screen.scope.scriptName.equals("pass.scr")) {
                    this.screen.callScript(this.screen.getOrCreateEntry("pass.scr"));
                }
                this.paused = false;
            }
            this.currentScreen = this.screen;
            repaint();
            serviceRepaints();
            // The loading runner gets a frame only while its state is not 3 and at least
            // frameDelay ms have passed since its last one.
            if (this.loadScreen.runState != 3 && (System.currentTimeMillis() - lastFrameTime) >= this.data.frameDelay) {
                this.currentScreen = this.loadScreen;
                repaint();
                serviceRepaints();
                this.lastFrameTime = System.currentTimeMillis();
            }
            waitFrame();
        }
        // Reached once state 3 tops the key stack; globals are saved through destroyApp before the
        // MIDlet ends.
        GameLet.app.destroyApp(true);
        GameLet.app.notifyDestroyed();
    }
    public final synchronized void waitFrame() {
        // Sleeps what remains of frameDelay: with 80 ms and a 30 ms frame it sleeps 50, while a
        // frame of 80 ms or more does not sleep. frameStart resets after the sleep.
        this.frameElapsed = System.currentTimeMillis() - this.frameStart;
        if (this.frameElapsed < this.data.frameDelay) {
            try {
                Thread.sleep(this.data.frameDelay - this.frameElapsed);
            } catch (Exception exception) {
            }
        }
        this.frameStart = System.currentTimeMillis();
    }
}
