/*
 * Plays animations read from /Actions/<id>: a set of actions, each a list of (part index, hold
 * count) steps over a shared list of parts that draw frames. A caller picks an action with
 * playAction or playActionByCode, then each drawFrame draws the current step's part, counts the
 * draw and steps on once the count reaches that step's hold. Static helpers save and load one byte
 * array per named record store.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ActionPlayer {

    private int actionCount;
    private byte[] actionCodes;
    public ActionSequence[] actions;
    private int spriteCount;
    public Part[] sprites;
    public int actionIndex;
    public int currentAction;
    public long startTime;
    private int holdFrames;
    /**
     * When true the action wraps to its first step at the end; when false it stops on its last
     * step and sets finished.
     */
    public boolean loop;
    public boolean finished;
    public int level;
    public int id;
    public int frameCounter;
    public byte layer;
    private Rect cachedBox;
    private Part currentSprite;

    public ActionPlayer() {
    }

    public ActionPlayer(int id, int level) {
        this.layer = -1;
        this.cachedBox = new Rect();
        this.level = level;
        this.id = id;

        loadActions();
        // A negative level starts the player looping; playAction later replaces the flag with its
        // repeat argument.
        if (this.level < 0) {
            this.loop = true;
        }
    }

    public final void loadActions() {
        String name = "/Actions/" + this.id;

        DataInputStream input = StreamUtil.open(name);
        readActions(input);
        StreamUtil.close(input);
    }

    /**
     * Releases every part's frame and drops actions and parts; draw or hit-box calls after this
     * would find null arrays, so it must come last.
     */
    public final void unload() {
        this.actions = null;
        Part sprite;
        for (int i = 0; i < this.spriteCount; i++) {
            sprite = this.sprites[i];
            sprite.box = null;
            sprite.tag = null;
            sprite.frame.release();
            sprite.frame = null;
            this.sprites[i] = null;
        }
        this.sprites = null;
    }

    /**
     * Jumps to the given step of the current action and restarts its hold count; the step must lie
     * inside that action.
     */
    public final void setFrame(int frame) {
        this.actionIndex = frame;
        this.finished = false;
        this.startTime = System.currentTimeMillis();
        this.holdFrames = this.actions[this.currentAction].holdTimes[this.actionIndex];
        this.frameCounter = 0;
    }

    /**
     * Shows image replacement wherever a part shows image; a replacement of -1 restores every
     * part's own images.
     */
    public final void setFrame(int image, int replacement) {
        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i].frame.setFrame(image, replacement);
        }
    }

    /**
     * Out-of-range actions are ignored. The action restarts from step 0 unless it is already
     * current, repeat is true and loop is already true; so playAction(a, true) every frame keeps a
     * looping action running, while playAction(a, false) restarts it on each call.
     */
    public final void playAction(int action, boolean repeat) {
        if (action < 0 || action >= this.actionCount) {
            return;
        }

        if (this.currentAction != action || !repeat || this.loop != repeat) {
            this.currentAction = action;
            this.actionIndex = 0;

            this.startTime = System.currentTimeMillis();
            this.loop = repeat;
            this.holdFrames = this.actions[this.currentAction].holdTimes[this.actionIndex];
            this.frameCounter = 0;
            this.finished = false;
        }
    }

    /**
     * Plays the first action whose code matches; codes 1 to 8 loop and any other code plays once.
     * No match leaves the current action alone.
     */
    public final void playActionByCode(byte code) {
        for (int i = 0; i < this.actionCount; i++) {
            if (this.actionCodes[i] == code) {
                boolean needRepeat;
                switch (this.actionCodes[i]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        needRepeat = true;
                        break;
                    default:
                        needRepeat = false;
                        break;
                }
                playAction(i, needRepeat);
                break;
            }
        }
    }

    /**
     * Returns true when the action wrapped or finished on this call, and on every call after a
     * non-looping action has finished. With holds {2, 3}, the second draw of step 0 brings
     * frameCounter to 2, so the step moves to 1 with hold 3.
     */
    public final boolean advanceFrame() {
        if (this.finished) {
            return true;
        }
        if (this.frameCounter < this.holdFrames) {
            return false;
        }
        boolean ret = false;
        this.startTime = 0L;
        this.actionIndex = this.actionIndex + 1;
        if (this.actionIndex >= this.actions[this.currentAction].length) {
            if (this.loop) {
                this.actionIndex = 0;
                this.finished = false;
            } else {
                // A non-looping action stays on its last step, so later draws keep showing it.
                this.actionIndex = this.actionIndex - 1;
                this.finished = true;
            }
            ret = true;
        }
        this.holdFrames = this.actions[this.currentAction].holdTimes[this.actionIndex];
        this.frameCounter = 0;
        return ret;
    }

    public final Rect getHitBox(int x, int y) {
        this.currentSprite = this.sprites[this.actions[this.currentAction].spriteIndices[this.actionIndex]];
        // A box of all zeros stands for no box and gives null.
        boolean hasBox = !(this.currentSprite.box.x == 0 && this.currentSprite.box.y == 0 && this.currentSprite.box.width == 0 && this.currentSprite.box.height == 0);
        if (hasBox) {
            // Each call gives a Rect of its own, since roles sharing a player compare their boxes.
            this.cachedBox = new Rect();
            this.cachedBox.x = currentSprite.box.x;
            this.cachedBox.y = currentSprite.box.y;
            this.cachedBox.width = currentSprite.box.width;
            this.cachedBox.height = currentSprite.box.height;
            // The part's box is relative; adding x and y places it at the caller's position.
            this.cachedBox.x += x;
            this.cachedBox.y += y;
            return this.cachedBox;
        } else {
            return null;
        }

    }

    /**
     * Draws, counts the draw, then steps on, so a step with hold h shows for h draws, or one draw
     * when h is 0.
     */
    public final void drawFrame(Graphics g, int x, int y) {
        short partIndex = this.actions[this.currentAction].spriteIndices[this.actionIndex];
        this.sprites[partIndex].frame.draw(g, x, y);
        this.frameCounter++;
        this.advanceFrame();
    }

    /**
     * Counts the draw without stepping; a later advanceFrame call still sees the raised count.
     */
    public final void drawFrameNoAdvance(Graphics g, int x, int y) {
        short partIndex = this.actions[this.currentAction].spriteIndices[this.actionIndex];
        this.sprites[partIndex].frame.draw(g, x, y);
        this.frameCounter++;
    }

    public final Rect getSpriteBox(int partId) {
        return this.sprites[partId].frame.bounds;
    }

    public final void updateSprites(int tx, int ty) {
        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i].frame.move(tx, ty);
        }
    }

    private void readActions(DataInputStream input) {
        if (input == null) {
            return;
        }
        // Any read error is swallowed, leaving arrays partly filled; a null stream leaves the
        // player with no actions at all.
        try {
            // four header bytes, skipped
            input.readByte();
            input.readByte();
            input.readByte();
            input.readByte();

            // Layout: an action count, then per action a code byte, a step count and that many
            // (part index, hold) short pairs; four more bytes are skipped before the part count
            // and the parts themselves.
            this.actionCount = input.readShort();
            this.actionCodes = new byte[this.actionCount];
            this.actions = new ActionSequence[this.actionCount];

            for (int i = 0; i < this.actionCount; i++) {
                this.actionCodes[i] = input.readByte();
                short num = input.readShort();
                this.actions[i] = new ActionSequence(num);
                for (int j = 0; j < num; j++) {
                    this.actions[i].spriteIndices[j] = input.readShort();
                    this.actions[i].holdTimes[j] = input.readShort();
                }
            }

            input.readByte();
            input.readByte();

            input.readByte();
            input.readByte();
            this.spriteCount = input.readShort();
            this.sprites = new Part[this.spriteCount];
            for (int i = 0; i < this.spriteCount; i++) {
                this.sprites[i] = new Part(input);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only when the store already exists and holds at least one record; opening without
     * create fails for a missing store, which returns false.
     */
    public static boolean hasRecordStore(String name) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            if (recordStore == null) {
                return false;
            }
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static RecordStore openRecordStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return null;
        }

    }

    public static void closeStore(RecordStore r) {
        try {
            r.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The store is deleted and recreated so it holds just this array, which becomes record 1 for
     * loadRecord. listRecordStores returns null when the suite has no stores, so deletion is only
     * tried when some store exists.
     */
    public static void saveRecord(String name, byte[] byteData) {
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
        RecordStore r = openRecordStore(name);

        if (r == null) {
            return;
        }
        try {
            r.addRecord(byteData, 0, byteData.length);
        } catch (Exception e) {
        }
        closeStore(r);
    }

    /**
     * Reads record 1, as written by saveRecord; opening creates an empty store if none exists, and
     * an absent record gives null.
     */
    public static byte[] loadRecord(String name) {
        byte[] ret = null;
        RecordStore r = openRecordStore(name);
        if (r == null) {
            return null;
        }
        try {
            ret = r.getRecord(1);
            closeStore(r);
            return ret;
        } catch (Exception e) {
            closeStore(r);
        }
        closeStore(r);
        return ret;
    }
}
