/*
 * Runs compiled game scripts: each script's instructions array pairs an opcode with the start of
 * its operand block, and executeOp carries out one opcode and returns a status telling the calling
 * loop whether to skip ahead, stop, wait or continue inside a newly called script. Scripts are
 * kept by name in entries, and calls and returns go through callStack frames, while each script's
 * resume point lives in its own ScriptData.index. run steps the current script cooperatively and
 * yields on frame time, and runScript runs one script to its end synchronously, which the
 * map-drawing opcode does for role event scripts. Operands resolve to literals, a static globals
 * array, per-runner slots with indirection, or the expression stack. saveState and restoreState
 * write and read the interpreter state and each subsystem's state in one fixed order.
 */
package LorveDor.Ast2Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActionPlayer;
import unnamed.GameSettings;
import unnamed.Goods;
import unnamed.Role;
import unnamed.RoleList;
import unnamed.RoleTable;
import unnamed.TextLayout;
import unnamed.Sequencer;
import unnamed.ValueEntry;
import unnamed.ValueStore;
import unnamed.ImageCache;
import unnamed.Rect;
import unnamed.Entity;
import unnamed.EntityList;
import unnamed.TileMap;
import unnamed.MapManager;
import unnamed.Util;
import unnamed.StreamUtil;
import unnamed.TexturePool;
import unnamed.Part;

/**
 * One interpreter instance; run and opcode 64 also reach GameView.instance.loadScreen, a separate
 * runner whose fields this one reads and resets directly.
 */
public final class ScriptRunner {

    // ======================== Main Components ========================
    private GameLet midlet;
    private GameView gameCanvas;
    public GameData context;
    /**
     * Maps script name to its CountedRef, so a name has at most one loaded ScriptData and one
     * resume index; repeated or recursive calls to the same name share that index.
     */
    private Hashtable entries = null;
    /**
     * Entry of the executing script; scope is its target, and callScript, popFrames, popFrame and
     * restoreState always switch the two together.
     */
    private CountedRef current = null;
    public ScriptData scope = null;
    /**
     * Caller frames as NamedValue(name, index); popping looks the name up in entries again and
     * resumes from that entry's own ScriptData.index, not from the value stored in the frame.
     */
    private Stack callStack = null;

    // ======================== Script Variables ========================
    public int[] slots;
    /**
     * Static, so every runner shares it; operand code -1 indexes it, opcode 81 can replace it with
     * a larger zeroed array, and saveGlobals and loadGlobals keep it in the record named
     * "register".
     */
    private static int[] globals = new int[32];
    /**
     * Prefix of save-record names, with the slot number appended as text, e.g. "ast2game" and slot
     * 3 give "ast2game3"; opcode 85 replaces it.
     */
    private String savePrefix = "ast2game";
    /**
     * Holds the last value met while walking slot indirections in the read and write methods; it
     * is saved and restored with the game state.
     */
    private int scratch = 0;

    // ======================== Expression Evaluation ========================
    private int[] stack = new int[32];
    private int stackTop = 0;

    public boolean hasPendingScript = false;
    public String pendingScript = null;
    /**
     * While true, runScript returns at once; restoreState holds it set during the rebuild and
     * clears it on every path, including a missing record or a read failure.
     */
    public boolean restoring = false;

    /**
     * True while opcode 6 runs an event script, so an opcode 6 met inside that script only draws
     * and leaves the skip to its loop instead of firing events again and recursing.
     */
    private boolean inCallback = false;

    // ======================== Control State ========================
    public boolean inTrigger = false;
    public boolean triggerFired = false;
    /**
     * Unit id of the latest event script started by opcode 6, reported by opcode 105; it starts at
     * -1 and keeps its value after the callback ends.
     */
    private int eventUnit = -1;

    /**
     * run reads this on the loadScreen runner: its frame-time yield applies only while that value
     * differs from 3. The constructor and opcode 64 with 0 set 3, opcode 64 with any other value
     * sets 0.
     */
    public int runState = 0;
    private String startScript;

    // ======================== Temporary Variables ========================
    private ActionPlayer animation = null;

    /**
     * Instance-wide scratch registers that opcodes set before reading; nested runScript calls from
     * opcode 6 overwrite them too.
     */
    private int temp = 0;
    private int temp2 = 0;
    private int layoutHeight = 0;
    private int layoutWidth = 0;
    private String stringArg = null;
    private Rect spriteBox = null;
    private TextLayout layout = null;

    public ScriptRunner(GameLet midlet, GameView gameCanvas, GameData context, String startScript) {
        // Loads the start script as the current scope with no caller frames, so when it finishes
        // popFrames has nothing to unwind.
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        this.context = context;
        this.startScript = startScript;
        this.callStack = new Stack();
        this.entries = new Hashtable();
        this.current = getOrCreateEntry(startScript);
        this.scope = this.current.target;
        this.runState = 3;
    }

    // ======================== Scripting Helper Methods ========================

    public final void callScript(CountedRef entry) {
        // Saves the caller as a frame, then enters entry at its first instruction. The caller
        // resumes from its own ScriptData.index, so opcodes 43, 45 and 53 skip their instruction
        // before calling, or the call would run again on return.
        NamedValue frame = new NamedValue(this, scope.scriptName, scope.index);
        callStack.push(frame);
        current = entry;
        scope = entry.target;
        // Resetting the index also rewinds any frame below with the same name, since both share
        // one ScriptData.
        scope.index = 0;
    }

    private int popFrames() {
        // Unwinds frames until a caller with instructions left is found and returns how many were
        // popped, counting frames whose names are gone; with the stack used up it returns the
        // count and leaves scope where the last pop put it.
        int count = 0;
        while (callStack.size() > 0) {
            NamedValue frame = (NamedValue) callStack.pop();
            // The script being left has its data cleared only when its name has been removed from
            // entries (opcode 44 or removeEntry), so a registered script keeps its loaded data for
            // later calls.
            if (current != null && scope != null && !entries.containsKey(scope.scriptName)) {
                scope.clear();
                current.target = null;
            }
            // A frame whose name is no longer registered is counted and passed over, so control
            // drops to the next caller down.
            current = findEntry(frame.name);
            if (current == null) {
                count++;
                continue;
            }
            scope = current.target;
            count++;
            if (scope != null) {
                // A null instructions array means the script data was released. It is reloaded
                // under the same name, and its index is carried over so execution resumes
                // mid-script.
                if (scope.instructions == null) {
                    int savedIndex = scope.index;
                    String name = new String(scope.scriptName);
                    removeEntry(name);
                    callScript(getOrCreateEntry(name));
                    scope.index = savedIndex;
                }
                // A resumed caller that is also at its end is passed over, so nested scripts that
                // all finish on their last instruction unwind in one call.
                if (scope.index < scope.instructions.length) {
                    return count;
                }
            }
        }
        return count;
    }

    private int popFrame(int i) {
        // Pops exactly one frame and returns 1, or 0 on an empty stack; runScript subtracts the
        // result from its depth. A caller whose instructions were released is reloaded at its
        // saved index, as in popFrames.
        if (callStack.size() > 0) {
            NamedValue frame = (NamedValue) callStack.pop();
            current = findEntry(frame.name);
            scope = current.target;
            if (scope.instructions == null) {
                int savedIndex = scope.index;
                String name = new String(scope.scriptName);
                removeEntry(name);
                callScript(getOrCreateEntry(name));
                scope.index = savedIndex;
            }
            return 1;
        }
        return 0;
    }

    public final CountedRef getOrCreateEntry(String name) {
        // Returns the shared entry for name, calling retain on an existing one; a new entry wraps
        // a fresh ScriptData(name) and is registered, with no retain call made here.
        if (entries.containsKey(name)) {
            CountedRef entry = (CountedRef) entries.get(name);
            entry.retain();
            // An existing entry whose instructions were released is replaced by a fresh one and
            // entered through callScript at its saved index, so this lookup itself pushes the
            // current script as a caller frame and moves scope.
            if (entry.target.instructions == null) {
                int savedIndex = entry.target.index;
                String scriptName = new String(entry.target.scriptName);
                removeEntry(scriptName);
                entry = getOrCreateEntry(scriptName);
                callScript(entry);
                entry.target.index = savedIndex;
            }
            return entry;
        }
        CountedRef entry = new CountedRef(this, new ScriptData(name));
        entries.put(name, entry);
        return entry;
    }

    private CountedRef findEntry(String name) {
        // Plain lookup with no retain, used when resuming callers so returns do not change
        // reference counts.
        if (entries.containsKey(name)) {
            return (CountedRef) entries.get(name);
        }
        return null;
    }

    public final void removeEntry(String name) {
        // Null or unknown names do nothing; a known entry loses its ScriptData before its name is
        // dropped, so anyone still holding that CountedRef sees a null target.
        if (name == null) {
            return;
        }
        if (entries.containsKey(name)) {
            CountedRef entry;
            if ((entry = (CountedRef) entries.get(name)) != null) {
                entry.target = null;
            }
            entries.remove(name);
        }
    }

    // ======================== Main Script Loop ========================

    public final void run() {
        // Steps the current script from scope.index until it stops, waits or uses up its frame
        // time; it is meant to be called again each frame and resumes where it left off. No scope
        // means nothing runs.
        if (scope == null) {
            return;
        }
        while (scope.index < scope.instructions.length) {
            // Status meanings: 3 means the instruction still needs skipping, 1 and 5 mean the
            // opcode moved the index itself (jump, map load, save or restore), 6 means a call was
            // entered, and 0, 2 and 7 stop this call.
            switch (executeOp(currentOpcode())) {
                case 0: //exit
                case 2: //wait
                // A 7 from opcode 74 returns without skipping, so the same instruction runs again
                // on the next call to run.
                case 7:
                case 8:
                    return;
                case 1:
                case 5:
                    // Finishing a script here returns control to the nearest caller with
                    // instructions left.
                    if (scope.index >= scope.instructions.length) {
                        popFrames();
                    }
                    break;
                case 6: //calltask
                    break;
                default:
                    skipInstruction();
                    if (scope.index >= scope.instructions.length) {
                        popFrames();
                    }
                    // After each ordinary instruction the loop yields once frameDelay has passed
                    // since lastFrameTime, but only in a runner other than loadScreen and while
                    // loadScreen's runState is not 3; e.g. with frameDelay 50, 60 ms elapsed
                    // returns and 40 ms keeps looping.
                    if (this != GameView.instance.loadScreen && GameView.instance.loadScreen.runState != 3
                            && (System.currentTimeMillis() - GameView.instance.lastFrameTime) >= context.frameDelay) {
                        return;
                    }
            }
        }
    }

    public final void runScript(String name) {
        // Runs the named script to its end synchronously before returning; opcode 6 uses it for
        // event scripts, and it does nothing during a restore or for a null name.
        if (restoring) {
            return;
        }
        if (name == null) {
            return;
        }
        callScript(getOrCreateEntry(name));
        // depth counts the frames this call owns: 1 for the pushed script, plus one per nested
        // call (status 6), minus one per popFrame at a script's end. Example: A calls B, depth 2;
        // B ends, depth 1 and scope is A; A ends, depth 0 and the method returns with the outer
        // caller restored.
        for (int depth = 1; scope.index < scope.instructions.length;) {
            switch (executeOp(currentOpcode())) {
                case 0: //exit game
                    // Status 0, from opcode 13, shuts the application down here instead of only
                    // stopping.
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    return;
                case 1:
                case 5:
                    if (scope.index >= scope.instructions.length && (depth -= popFrame(1)) == 0) {
                        return;
                    }
                    break;
                case 2: //wait
                    // The frame wait happens in place, and the same script then carries on within
                    // this call.
                    gameCanvas.waitFrame();
                    if (scope.index >= scope.instructions.length && (depth -= popFrame(1)) == 0) {
                        return;
                    }
                    break;
                case 6: //calltask
                    depth++;
                    break;
                default:
                    // A 7 from opcode 74 also lands here and is skipped, so unlike in run the
                    // instruction does not repeat.
                    skipInstruction();
                    if (scope.index >= scope.instructions.length && (depth -= popFrame(1)) == 0) {
                        return;
                    }
            }
        }
    }

    // ======================== Execute One Opcode ========================

    private int executeOp(int op) {
        // Carries out the opcode at scope.index using its operand block and returns a status for
        // run and runScript; every case that leaves the switch returns 3, asking the loop to skip
        // this instruction.
        switch (op) {
            case 1:
                // The raw word is an element count, not an operand: 20 gives 20 zeroed slots,
                // while 0 or less sets slots to null and drops all previous values.
                temp = readRaw(0);
                if (temp > 0) {
                    slots = new int[temp];
                } else {
                    slots = null;
                }
                break;

            case 2: {
                temp = readOperand(0);
                // Asking for the map slot already loaded unloads it first, so it loads fresh.
                if (context.maps.saveSlot == temp) {
                    context.maps.unloadMap(temp);
                }
                context.maps.saveSlot = temp;
                // The instruction is consumed before loadMap, and status 1 keeps the loop from
                // skipping a second time.
                skipInstruction();
                context.maps.loadMap(temp);
                return 1;
            }

            case 3:
                context.frameDelay = readOperand(0);
                break;

            case 4:
                // Tests the last pushed value and empties the stack; zero jumps to the raw target
                // word with status 1 so the target is not skipped. A value must have been pushed
                // first, since stackTop 0 would index cell -1.
                temp = stackTop;
                stackTop = 0;
                if (stack[temp - 1] == 0) {
                    scope.index = readRaw(0);
                    return 1;
                }
                break;

            case 6: {
                // Advance the map scrolling, draw the map and fire role events
                TileMap map = MapManager.currentMap;
                Graphics graphics = context.camera.getGraphics();
                boolean moving = false;
                // Horizontal mode: 1 and 2 move one tile left or right over stepsX frames, 3 and 4
                // glide toward the far edges, anything else does nothing.
                switch (map.scrollModeX) {
                    case 1:
                        // Already at the left edge, so the move is cancelled.
                        if (map.scrollX == 0) {
                            map.scrollModeX = 0;
                            break;
                        }
                        // On the first step of a left move the ring buffer's origin moves back one
                        // tile, wrapping to the last tile slot, and the newly exposed column is
                        // drawn there before any pixels scroll; e.g. bufferWidth 192, tileWidth
                        // 16, origin 0 becomes 176.
                        if (map.stepX == 0) {
                            map.bufferOffsetX -= map.tileWidth;
                            if (map.bufferOffsetX < 0) {
                                map.bufferOffsetX = map.bufferWidth - map.tileWidth;
                            }
                            map.column--;
                            map.drawColumn(map.bufferOffsetX, map.bufferOffsetY, map.column, map.row, map.visibleRows);
                        }
                        map.scrollX -= map.speed;
                        map.stepX++;
                        // After stepsX frames the tile move ends; while steps remain, moving stays
                        // true so no new move is planned this frame.
                        if (map.stepX == map.stepsX) {
                            map.scrollModeX = 0;
                            break;
                        }
                        moving = true;
                        break;
                    case 2:
                        // Stops when the right edge is already in view.
                        if (map.scrollX + GameSettings.screenWidth - map.tileWidth >= map.pixelWidth) {
                            map.scrollModeX = 0;
                            break;
                        }
                        // On the first step of a right move the incoming column, column +
                        // visibleColumns - 1, is drawn into the slot just before the origin,
                        // wrapping to the last slot when the origin is 0.
                        if (map.stepX == 0) {
                            if (map.bufferOffsetX - map.tileWidth < 0) {
                                map.drawColumn(map.bufferWidth - map.tileWidth, map.bufferOffsetY,
                                        map.column + map.visibleColumns - 1, map.row, map.visibleRows);
                            } else {
                                map.drawColumn(map.bufferOffsetX - map.tileWidth, map.bufferOffsetY,
                                        map.column + map.visibleColumns - 1, map.row, map.visibleRows);
                            }
                        }
                        map.scrollX += map.speed;
                        map.stepX++;
                        // Only when the move completes does the origin advance a tile and column
                        // increase; an origin pushed past bufferWidth wraps to tileWidth.
                        if (map.stepX == map.stepsX) {
                            map.bufferOffsetX += map.tileWidth;
                            if (map.bufferOffsetX > map.bufferWidth) {
                                map.bufferOffsetX = map.tileWidth;
                            }
                            map.scrollModeX = 0;
                            map.column++;
                            break;
                        }
                        moving = true;
                        break;
                    case 3:
                        // Modes 3 and 4 move by speed each frame and clamp: 3 stops at pixelWidth
                        // - visibleColumns * tileWidth + tileWidth, 4 at pixelWidth - screenWidth;
                        // e.g. pixelWidth 320 and screenWidth 240 stop mode 4 at 80.
                        map.scrollX -= map.speed;
                        if (map.scrollX <= map.pixelWidth - map.visibleColumns * map.tileWidth + map.tileWidth) {
                            map.scrollX = map.pixelWidth - map.visibleColumns * map.tileWidth + map.tileWidth;
                            map.scrollModeX = 0;
                        }
                        break;
                    case 4:
                        map.scrollX += map.speed;
                        if (map.scrollX >= map.pixelWidth - GameSettings.screenWidth) {
                            map.scrollX = map.pixelWidth - GameSettings.screenWidth;
                            map.scrollModeX = 0;
                        }
                        break;
                    default:
                        break;
                }
                // The vertical axis repeats the horizontal logic with rows, tileHeight,
                // bufferHeight and screenHeight.
                switch (map.scrollModeY) {
                    case 1:
                        if (map.scrollY == 0) {
                            map.scrollModeY = 0;
                            break;
                        }
                        if (map.stepY == 0) {
                            map.bufferOffsetY -= map.tileHeight;
                            if (map.bufferOffsetY < 0) {
                                map.bufferOffsetY = map.bufferHeight - map.tileHeight;
                            }
                            map.row--;
                            map.drawRow(map.bufferOffsetX, map.bufferOffsetY, map.row, map.column, map.visibleColumns);
                        }
                        map.scrollY -= map.speed;
                        map.stepY++;
                        if (map.stepY == map.stepsY) {
                            map.scrollModeY = 0;
                            break;
                        }
                        moving = true;
                        break;
                    case 2:
                        if (map.scrollY + GameSettings.screenHeight >= map.pixelHeight) {
                            map.scrollModeY = 0;
                            break;
                        }
                        if (map.stepY == 0) {
                            if (map.bufferOffsetY - map.tileHeight < 0) {
                                map.drawRow(map.bufferOffsetX, map.bufferHeight - map.tileHeight,
                                        map.row + map.visibleRows - 1, map.column, map.visibleColumns);
                            } else {
                                map.drawRow(map.bufferOffsetX, map.bufferOffsetY - map.tileHeight,
                                        map.row + map.visibleRows - 1, map.column, map.visibleColumns);
                            }
                        }
                        map.scrollY += map.speed;
                        map.stepY++;
                        if (map.stepY == map.stepsY) {
                            map.bufferOffsetY += map.tileHeight;
                            if (map.bufferOffsetY > map.bufferHeight) {
                                map.bufferOffsetY = map.tileHeight;
                            }
                            map.scrollModeY = 0;
                            map.row++;
                            break;
                        }
                        moving = true;
                        break;
                    case 3:
                        map.scrollY -= map.speed;
                        if (map.scrollY <= map.pixelHeight - map.visibleRows * map.tileHeight + map.tileHeight) {
                            map.scrollY = map.pixelHeight - map.visibleRows * map.tileHeight + map.tileHeight;
                            map.scrollModeY = 0;
                        }
                        break;
                    case 4:
                        map.scrollY += map.speed;
                        if (map.scrollY >= map.pixelHeight - GameSettings.screenHeight) {
                            map.scrollY = map.pixelHeight - GameSettings.screenHeight;
                            map.scrollModeY = 0;
                        }
                        break;
                    default:
                        break;
                }
                // A new move is planned only when neither axis stepped this frame, scrolling is
                // not locked and both modes are idle.
                if (!moving) {
                    if (!map.scrollLocked) {
                        if (map.scrollModeX == 0 && map.scrollModeY == 0) {
                            // At the target tile only edge glides remain: mode 4 when the target
                            // is the far edge and the view has not reached it, mode 3 when the
                            // view sits at the far edge, the target differs and the map is at
                            // least a screen in size.
                            if (map.column == map.tileCol && map.row == map.tileRow) {
                                if (map.targetY != map.scrollY
                                        && map.targetY == map.pixelHeight - GameSettings.screenHeight) {
                                    map.scrollModeY = 4;
                                    map.speed = map.scrollSpeed;
                                } else if (map.targetY != map.scrollY
                                        && map.scrollY == map.pixelHeight - GameSettings.screenHeight
                                        && map.pixelHeight - GameSettings.screenHeight >= 0) {
                                    map.scrollModeY = 3;
                                    map.speed = map.scrollSpeed;
                                }
                                if (map.targetX != map.scrollX
                                        && map.targetX == map.pixelWidth - GameSettings.screenWidth) {
                                    map.scrollModeX = 4;
                                    map.speed = map.scrollSpeed;
                                } else if (map.targetX != map.scrollX
                                        && map.scrollX == map.pixelWidth - GameSettings.screenWidth
                                        && map.pixelWidth - GameSettings.screenWidth >= 0) {
                                    map.scrollModeX = 3;
                                    map.speed = map.scrollSpeed;
                                }
                            } else {
                                // Otherwise a one-tile step toward tileCol and tileRow starts on
                                // each axis that differs. Steps per tile are tile size divided by
                                // speed, e.g. tile 16 at speed 4 gives 4 frames of 4 pixels; 16 at
                                // speed 5 rounds down to 3.
                                map.speed = map.scrollSpeed;
                                map.stepsX = map.tileWidth / map.speed;
                                map.stepsY = map.tileHeight / map.speed;
                                map.stepX = 0;
                                map.stepY = 0;
                                if (map.column > map.tileCol) {
                                    map.scrollModeX = 1;
                                } else if (map.column < map.tileCol) {
                                    map.scrollModeX = 2;
                                }
                                if (map.row > map.tileRow) {
                                    map.scrollModeY = 1;
                                } else if (map.row < map.tileRow) {
                                    map.scrollModeY = 2;
                                }
                            }
                        }
                    }
                }
                // Screen position of the buffer's origin tile; a positive margin replaces it with
                // margin minus scroll.
                int offsetX = map.scrollX;
                int offsetY = map.scrollY;
                int drawX = map.column * map.tileWidth - offsetX;
                int drawY = map.row * map.tileHeight - offsetY;
                if (map.marginX > 0) {
                    drawX = map.marginX - offsetX;
                }
                if (map.marginY > 0) {
                    drawY = map.marginY - offsetY;
                }
                // The screen is cleared with colour 0 and clipped to its size before the buffer is
                // drawn.
                ImageCache.fillRect(graphics, 0, 0, GameSettings.screenWidth, GameSettings.screenHeight, 0, true);
                graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                // The tile buffer is a ring whose logical start is at (bufferOffsetX,
                // bufferOffsetY), so it is drawn four times to stitch its quadrants in order; e.g.
                // bufferWidth 192 and origin 48 give wrapX 144, putting buffer x 48 to 191 at
                // drawX and x 0 to 47 at drawX + 144.
                graphics.drawImage(map.buffer, drawX - map.bufferOffsetX, drawY - map.bufferOffsetY, 0);
                int wrapX = map.bufferWidth - map.bufferOffsetX;
                int wrapY = map.bufferHeight - map.bufferOffsetY;
                graphics.drawImage(map.buffer, drawX + wrapX, drawY - map.bufferOffsetY, 0);
                graphics.drawImage(map.buffer, drawX - map.bufferOffsetX, drawY + wrapY, 0);
                graphics.drawImage(map.buffer, drawX + wrapX, drawY + wrapY, 0);
                // Layers and role groups are drawn in this order, each later one over the earlier:
                // layerBack, roles 0, layerFront, roles 2, layerMiddle, roles 1, all shifted by
                // scroll minus margin.
                map.layerBack.draw(graphics, offsetX - map.marginX, offsetY - map.marginY, map.bufferWidth, map.bufferHeight);
                map.drawRoles((byte) 0, graphics, offsetX - map.marginX, offsetY - map.marginY);
                map.layerFront.draw(graphics, offsetX - map.marginX, offsetY - map.marginY, map.bufferWidth, map.bufferHeight);
                map.drawRoles((byte) 2, graphics, offsetX - map.marginX, offsetY - map.marginY);
                map.layerMiddle.draw(graphics, offsetX - map.marginX, offsetY - map.marginY, map.bufferWidth, map.bufferHeight);
                map.drawRoles((byte) 1, graphics, offsetX - map.marginX, offsetY - map.marginY);
                // Margins are filled after all drawing, covering anything drawn into them.
                if (map.marginX > 0) {
                    ImageCache.fillRect(graphics, 0, 0, map.marginX, map.buffer.getHeight(), 0, true);
                    ImageCache.fillRect(graphics, GameSettings.screenWidth - map.marginX, 0, map.marginX,
                            map.buffer.getHeight(), 0, true);
                }
                if (map.marginY > 0) {
                    ImageCache.fillRect(graphics, 0, 0, map.buffer.getWidth(), map.marginY, 0, true);
                    ImageCache.fillRect(graphics, 0, GameSettings.screenHeight - map.marginY, map.buffer.getWidth(),
                            map.marginY, 0, true);
                }
                if (map.needsRedraw) {
                    map.mapData.advance();
                }
                map.collectDrawables(map.lists);
                // Events fire only at the top level; inside an event script this opcode stops
                // after drawing and returns 3. The skip comes before the events so the frame loop
                // resumes after this opcode.
                if (!inCallback) {
                    skipInstruction();
                    // The count is read once. Each active unit placed on this map is either moved
                    // by mapData, when it has no event script, or has its script run to completion
                    // through runScript with eventUnit set for opcode 105.
                    int count = map.mapData.count;
                    for (int i = 0; i < count; i++) {
                        if (map.mapData.roleIds[i] >= 0 && map.objectsByUnit.containsKey(map.mapData.unitIds[i])) {
                            if (map.mapData.eventScript[i] == null) {
                                map.mapData.moveActor(context.roles.get(map.mapData.unitIds[i]), i);
                            } else {
                                inCallback = true;
                                eventUnit = map.mapData.unitIds[i];
                                runScript(map.mapData.eventScript[i]);
                                inCallback = false;
                            }
                        }
                    }
                    return 1;
                }
                break;
            }

            case 8:
                temp = readRaw(0);
                // The key code is raw word 0 and the destination pair starts at word 1; a held key
                // stores 1, otherwise 0.
                writeValue(1, GameSettings.isKeyHeld(temp) ? 1 : 0);
                break;

            case 9:
            case 29:
                // Same test as opcode 4 but with status 5, which both loops treat like 1.
                temp = stackTop;
                stackTop = 0;
                if (stack[temp - 1] == 0) {
                    stackTop = 0;
                    scope.index = readRaw(0);
                    return 5;
                }
                break;

            case 10:
            case 11:
            case 14:
            case 15:
                // Unconditional jump to the raw target word.
                scope.index = readRaw(0);
                return 5;

            case 12: {
                context.maps.unloadMap(readOperand(0));
                Sequencer sequencer = context.sequencer;
                // After unloading, every sequencer layout is dropped.
                Enumeration keys = sequencer.layouts.keys();
                while (keys.hasMoreElements()) {
                    sequencer.layouts.remove(keys.nextElement());
                }
                break;
            }

            case 13:
                // Ends the script: globals are saved, key code 3 is queued, the index moves to the
                // end and status 0 stops the loop (runScript exits the application on it).
                saveGlobals();
                KeyState.pushKey((byte) 3);
                scope.index = scope.instructions.length;
                return 0;

            case 16:
                // Skipping first means that after the wait the script carries on with the next
                // instruction.
                skipInstruction();
                return 2;

            case 17: {
                TileMap map = MapManager.currentMap;
                // Operand 0 is the row and 1 the column, turned into pixels; speed is fixed at 8
                // and the map renders at once around tileRow and tileCol.
                int row = readOperand(0);
                int column = readOperand(1);
                map.scrollSpeed = 8;
                map.speed = 8;
                map.scrollTo(column * map.tileWidth, row * map.tileHeight, 8);
                map.render(map.tileRow, map.tileCol);
                break;
            }

            // ======================== Math ========================
            case 18:
                // Binary operators read two operands and push one result, which the next
                // conditional jump or assignment consumes.
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp + temp2;
                break;

            case 19:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp - temp2;
                break;

            case 20:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp * temp2;
                break;

            case 21:
                temp = readOperand(0);
                temp2 = readOperand(1);
                // Java division truncates toward zero, e.g. -7 / 2 pushes -3 and -7 % 2 pushes -1;
                // a zero second operand throws ArithmeticException out of executeOp.
                stack[stackTop++] = temp / temp2;
                break;

            case 22:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp % temp2;
                break;

            case 23:
                temp = readOperand(0);
                temp2 = readOperand(1);
                // Comparisons push 1 for true and 0 for false.
                stack[stackTop++] = temp > temp2 ? 1 : 0;
                break;

            case 24:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp >= temp2 ? 1 : 0;
                break;

            case 25:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp < temp2 ? 1 : 0;
                break;

            case 26:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp <= temp2 ? 1 : 0;
                break;

            case 27:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp == temp2 ? 1 : 0;
                break;

            case 28:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp != temp2 ? 1 : 0;
                break;

            case 31: {
                temp = readOperand(0);
                temp2 = readOperand(1);
                TileMap map = MapManager.currentMap;
                int row = temp;
                int column = temp2;
                // Like opcode 17 but with a given speed and no immediate render, and it does
                // nothing while scrolling is locked.
                int speed = readOperand(2);
                if (!map.scrollLocked) {
                    map.scrollTo(column * map.tileWidth, row * map.tileHeight, speed);
                }
                break;
            }

            case 33:
                temp = readOperand(0);
                // Pushes 1 only for positive values; zero and negatives push 0.
                stack[stackTop++] = temp > 0 ? 1 : 0;
                break;

            case 34:
                // Resetting stackTop does not erase cells, so operand 1 can still read a value
                // computed just before, e.g. code -2 reads cell 0.
                stackTop = 0;
                writeValue(0, readOperand(1));
                break;

            case 35: {
                ValueStore colours = context.colours;
                int id = readOperand(0);
                int red = readOperand(1);
                int green = readOperand(2);
                int blue = readOperand(3);
                ValueEntry entry;
                // A colour id is created on first use and updated in place after that.
                if (colours.values.containsKey(id)) {
                    (entry = (ValueEntry) colours.values.get(id)).set(red, green, blue);
                } else {
                    entry = new ValueEntry(id, red, green, blue);
                    colours.values.put(id, entry);
                }
                break;
            }

            case 36:
                // Operand 4 is a colour id resolved through context.colours, and operand 5 is a
                // flag tested against zero.
                ImageCache.drawShape(context.camera.getGraphics(), readOperand(0), readOperand(1), readOperand(2),
                        readOperand(3), context.colours.getValue(readOperand(4)), readOperand(5) != 0, readOperand(6),
                        readOperand(7), readOperand(8), readOperand(9));
                break;

            // ======================== Misc ========================
            case 37:
                writeValue(0, Util.randomInRange(readOperand(1), readOperand(2)));
                break;

            case 38:
                writeValue(0, GameSettings.screenWidth);
                break;

            case 39:
                writeValue(0, GameSettings.screenHeight);
                break;

            // ======================== Display ========================
            case 40: {
                ImageCache.loadImage(readOperand(0));
                break;
            }

            case 41:
                ImageCache.drawFrame(context.camera.graphics, readOperand(0), readOperand(1), readOperand(2),
                        readOperand(3), readOperand(4));
                break;

            case 42: {
                ImageCache.unloadImage(readOperand(0));
                break;
            }

            case 43: {
                // As in opcode 45, the skip comes before the call, so the callee starts at its
                // first instruction and the caller resumes after this one.
                String name = readStringAt(0);
                skipInstruction();
                callScript(getOrCreateEntry(name));
                return 6;
            }

            case 44:
                // Later, popFrames passes over any caller frame with that name, and clears the
                // data of a removed script when it finishes running.
                removeEntry(readStringAt(0));
                break;

            case 45: {
                String name = readStringAt(0);
                skipInstruction();
                callScript(getOrCreateEntry(name));
                return 6;
            }

            case 46: {
                context.textures.acquire(readOperand(0), readOperand(1));
                break;
            }

            case 47: {
                context.textures.release(readOperand(0));
                break;
            }

            case 48: {
                // The animation's state from before this call is taken first; temp2 keeps its
                // action index as the fallback status.
                animation = context.textures.get(readOperand(1));
                temp2 = animation == null ? 0 : animation.actionIndex;
                TexturePool textures = context.textures;
                Graphics graphics = context.camera.getGraphics();
                int id = readOperand(1);
                int x = readOperand(2);
                int y = readOperand(3);
                int action = readOperand(4);
                int repeat = readOperand(5);
                textures.collided = false;
                ActionPlayer player;
                int result;
                // An id with no player gives result 0 and draws nothing.
                if ((player = (ActionPlayer) textures.players.get(id)) == null) {
                    result = 0;
                } else {
                    // Action -1 rewinds the player to its start without drawing.
                    if (action == -1) {
                        player.finished = false;
                        player.actionIndex = 0;
                    } else {
                        // A non-zero repeat restarts a finished player so the action can play
                        // again.
                        if (repeat != 0 && player.finished) {
                            player.finished = false;
                            player.actionIndex = 0;
                        }
                        player.playAction(action, true);
                        int partIndex;
                        // The sprite part for the current frame is clamped to the last sprite; any
                        // non-zero field in its box sets textures.collided.
                        if ((partIndex = player.actions[player.currentAction].frameAt(player.actionIndex)) >= player.sprites.length) {
                            partIndex = player.sprites.length - 1;
                        }
                        Part part = player.sprites[partIndex];
                        textures.collided = part.box.x != 0 || part.box.y != 0 || part.box.width != 0
                                || part.box.height != 0;
                        // Repeat -1 draws with drawFrame, 0 draws without advancing, and a
                        // positive count draws, advances and loses one each time advanceFrame
                        // returns true; at zero the player is marked finished and held on the
                        // action's last frame.
                        switch (repeat) {
                            case -1:
                                player.drawFrame(graphics, x, y);
                                break;
                            case 0:
                                player.drawFrameNoAdvance(graphics, x, y);
                                break;
                            default:
                                player.drawFrameNoAdvance(graphics, x, y);
                                if (player.advanceFrame() && --repeat == 0) {
                                    player.finished = true;
                                    player.actionIndex = player.actions[player.currentAction].length() - 1;
                                }
                                break;
                        }
                    }
                    result = repeat;
                }
                // The remaining count goes back into the repeat operand at word 10, so a variable
                // there counts down over calls: 2 becomes 1, then 0 with the player finished.
                temp = result;
                writeValue(10, temp);
                temp = 0;
                if (context.textures.collided) {
                    temp = -1;
                }

                // Status into operand 0: -1 for a collision box, -2 when the animation taken at
                // the start is finished, -3 for both, otherwise the action index saved at the
                // start.
                if (animation != null && animation.finished) {
                    if (temp == -1) {
                        temp = -3;
                    } else {
                        temp = -2;
                    }
                }
                if (temp == 0) {
                    temp = temp2;
                }
                writeValue(0, temp);
                break;
            }

            case 49: {
                TexturePool textures = context.textures;
                int id = readOperand(0);
                int action = readOperand(1);
                int frame = readOperand(2);

                if (textures.players.containsKey(id)) {
                    ActionPlayer player = (ActionPlayer) textures.players.get(id);
                    // Unknown ids are ignored.
                    player.setFrame(action, frame);
                }
                break;
            }

            case 50: {
                context.roles.placeRole(readOperand(0), readOperand(1), readOperand(2), readOperand(3),
                        (byte) readOperand(4), readOperand(5));
                break;
            }

            case 51:
                context.roles.setPlayerType(readOperand(0), readOperand(1));
                break;

            case 52:
                temp = readOperand(0);
                // The role is added to the current map under its own id.
                MapManager.currentMap.addObject(temp, context.roles.get(temp));
                break;

            case 53:
                temp = context.roles.command(readOperand(1), readOperand(2));
                // The command's result goes to operand 0 before any pending script is called.
                writeValue(0, temp);
                // A check may ask for a script call, given by hasPendingScript and pendingScript. That
                // call is made as a real call frame after the instruction is consumed.
                if (hasPendingScript) {
                    skipInstruction();
                    hasPendingScript = false;
                    callScript(getOrCreateEntry(pendingScript));
                    return 6;
                }
                break;

            case 54: {
                TileMap map = MapManager.currentMap;
                int id = readOperand(0);
                // The role is detached from the map by nulling role.map; unknown ids are ignored.
                if (map.objectsByUnit.containsKey(id)) {
                    Role role;
                    if ((role = (Role) map.objectsByUnit.get(id)) != null) {
                        role.map = null;
                    }
                    map.objectsByUnit.remove(id);
                }
                break;
            }

            case 55: {
                RoleList roles = context.roles;
                int id = readOperand(0);
                byte key = (byte) readOperand(1);
                int value = readOperand(2);
                Role role = roles.get(id);
                // Negative keys pick built-ins: -6 direction, -3 y, -2 x; -5, -4 and -1 change
                // nothing; other keys go through RoleTable.indexOf and are dropped when not found.
                switch (key) {
                    case -6:
                        role.setDirection((byte) value);
                        break;
                    case -5:
                    case -4:
                    case -1:
                        break;
                    case -3:
                        role.y = value;
                        break;
                    case -2:
                        role.x = value;
                        break;
                    default: {
                        int index;
                        if ((index = RoleTable.indexOf(key)) >= 0) {
                            role.roleData.values[index] = value;
                        }
                        break;
                    }
                }
                break;
            }

            case 56: {
                RoleList roles = context.roles;
                int id = readOperand(1);
                byte key = (byte) readOperand(2);
                Role role = roles.get(id);
                int value;
                // Keys -5 and -4 read the position relative to the scroll, e.g. x 200 with scrollX
                // 160 reads 40; -1 reads 0; other keys go through roleData.getValue.
                switch (key) {
                    case -6:
                        value = role.direction;
                        break;
                    case -5:
                        value = role.y - MapManager.currentMap.scrollY;
                        break;
                    case -4:
                        value = role.x - MapManager.currentMap.scrollX;
                        break;
                    case -3:
                        value = role.y;
                        break;
                    case -2:
                        value = role.x;
                        break;
                    case -1:
                        value = 0;
                        break;
                    default:
                        value = role.roleData.getValue(key);
                        break;
                }
                writeValue(0, value);
                break;
            }

            case 57:
                context.roles.get(readOperand(0)).setAction(readOperand(1), readOperand(2), readOperand(3));
                break;

            case 58: {
                context.roles.remove(readOperand(0));
                break;
            }

            case 63: {
                Goods goods;
                // An unknown item reads as 0.
                if ((goods = context.goods.getItem(readOperand(1))) != null) {
                    temp = goods.getValue((byte) readOperand(2));
                } else {
                    temp = 0;
                }
                writeValue(0, temp);
                break;
            }

            case 64:
                // A value of 0 sets loadScreen's runState to 3; anything else restarts the
                // loadScreen runner and shows it at once.
                switch (readOperand(1)) {
                    case 0:
                        GameView.instance.loadScreen.runState = 3;
                        break;
                    default: {
                        ScriptRunner runner = GameView.instance.loadScreen;
                        Enumeration elements = runner.entries.elements();
                        while (elements.hasMoreElements()) {
                            CountedRef entry;
                            // Every entry except the running one is released; then the table and
                            // stack are emptied and the start script gets a fresh entry with no
                            // callers.
                            if ((entry = (CountedRef) elements.nextElement()) != runner.current) {
                                entry.release();
                            }
                        }
                        runner.entries.clear();
                        runner.callStack.removeAllElements();
                        runner.current = runner.getOrCreateEntry(runner.startScript);
                        runner.scope = runner.current.target;
                        GameView.instance.loadScreen.runState = 0;
                        // The runner becomes the current screen and is painted synchronously by
                        // serviceRepaints, and lastFrameTime is reset so run's frame-time check
                        // starts from now.
                        GameView.instance.currentScreen = GameView.instance.loadScreen;
                        GameView.instance.repaint();
                        GameView.instance.serviceRepaints();
                        GameView.instance.lastFrameTime = System.currentTimeMillis();
                        break;
                    }
                }
                break;

            case 65:
                switch (readOperand(1)) {
                    case 0:
                        // 0 reloads images, 1 frees them, other values do nothing.
                        reloadImages();
                        break;
                    case 1:
                        freeImages();
                        break;
                    default:
                        break;
                }
                break;

            case 66:
                // The string index is raw word 2, followed by operand pairs at odd words 3, 5, 7
                // and 9; the call's result goes to operand 0.
                stringArg = readNameAt(2);
                temp = StreamUtil.readInto(stringArg, slots, readWord(3), readWord(5), readWord(7), readWord(9));
                writeValue(0, temp);
                break;

            case 72: {
                // Layout opcode with its name index at raw word 2 and operand pairs at odd words 3
                // to 25. A width or height of -1 lets the sequencer size it, and the chosen size
                // is written back to that operand. Word 17 is passed to show and then reset to 0,
                // and a show result of -1 removes the layout.
                temp2 = readWord(17);
                layoutWidth = readWord(7);
                layoutHeight = readWord(9);
                layout = context.sequencer.create(this, readNameAt(2), readWord(3), readWord(5), layoutWidth,
                        layoutHeight, readWord(11), readWord(13), readWord(15), readWord(19), readWord(21),
                        readWord(23), readWord(25));
                if (layoutHeight == -1) {
                    writeValue(9, layout.height);
                }
                if (layoutWidth == -1) {
                    writeValue(7, layout.width);
                }
                temp = context.sequencer.show(readNameAt(2), temp2);
                writeValue(0, temp);
                writeValue(17, 0);
                if (temp == -1) {
                    context.sequencer.remove(readNameAt(2));
                }
                break;
            }

            case 73: {
                context.sequencer.closeAll();
                break;
            }

            case 74:
                // -1 stores 1 in operand 0, -2 does nothing, and any other value queues key code 4
                // and returns 7 without skipping.
                temp = readWord(0);
                if (temp == -1) {
                    writeValue(0, 1);
                    break;
                }
                if (temp != -2) {
                    KeyState.pushKey((byte) 4);
                    return 7;
                }
                break;

            case 75:
                GameSettings.clearKeys();
                break;

            case 76:
                temp = readOperand(0);
                temp2 = readOperand(1);
                // Logical OR and AND give 0 or 1, while 78 and 79 are bitwise: 6 and 3 give 1 here
                // but 7 under opcode 78 and 2 under opcode 79.
                stack[stackTop++] = temp == 0 && temp2 == 0 ? 0 : 1;
                break;

            case 77:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp != 0 && temp2 != 0 ? 1 : 0;
                break;

            case 78:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp | temp2;
                break;

            case 79:
                temp = readOperand(0);
                temp2 = readOperand(1);
                stack[stackTop++] = temp & temp2;
                break;

            case 81:
                temp = readRaw(0);
                // Only sizes of at least 32 that differ from the current length replace globals,
                // with a new zeroed array, so earlier values are not carried over; e.g. 64
                // replaces, 16 is ignored.
                if (temp >= 32 && temp > 0 && globals.length != temp) {
                    globals = new int[temp];
                }
                break;

            case 82: {
                Calendar instance = Calendar.getInstance();
                // Seven calendar fields (MONTH is 0-based, hence +1), followed by epoch seconds.
                // These fill 8 consecutive cells from operand 0.
                writeValueAt(0, instance.get(Calendar.YEAR), 0);
                writeValueAt(0, instance.get(Calendar.MONTH) + 1, 1);
                writeValueAt(0, instance.get(Calendar.DAY_OF_MONTH), 2);
                writeValueAt(0, instance.get(Calendar.HOUR_OF_DAY), 3);
                writeValueAt(0, instance.get(Calendar.MINUTE), 4);
                writeValueAt(0, instance.get(Calendar.SECOND), 5);
                writeValueAt(0, instance.get(Calendar.DAY_OF_WEEK), 6);
                writeValueAt(0, (int) (System.currentTimeMillis() / 1000L), 7);
                break;
            }

            case 83:
                GameSettings.clearKeys();
                temp = readOperand(0);
                // Skipping before saving stores an index past this instruction, so a restored game
                // resumes after the save instead of saving again; -1 saves only the globals.
                skipInstruction();
                if (temp == -1) {
                    saveGlobals();
                } else {
                    saveState(temp);
                }
                return 1;

            case 84:
                GameSettings.clearKeys();
                // restoreState sets the index itself, or skips this instruction when no record
                // exists, so status 1 avoids a second skip.
                restoreState(readOperand(0));
                return 1;

            case 85: {
                savePrefix = readStringAt(0);
                break;
            }

            case 86: {
                temp = readOperand(1);
                // Writes the slot number back when record prefix + slot exists, otherwise -1.
                writeValue(0, ActionPlayer.hasRecordStore(savePrefix + temp) ? temp : -1);
                break;
            }

            case 87:
                // Read-and-clear: the value is handed out once, then set back to -1.
                writeValue(0, MapManager.currentMap.lastTargetUnit);
                MapManager.currentMap.lastTargetUnit = -1;
                break;

            case 88:
                ImageCache.drawNumber(context.camera.graphics, readOperand(0), readOperand(1), readOperand(2),
                        readOperand(3), readOperand(4) != 0, readOperand(5), readOperand(6) != 0,
                        readOperand(7) != 0, readOperand(8));
                break;

            case 89:
                temp = readOperand(5);
                // Operand 5 is an index into the script's string table.
                MapManager.currentMap.entityList.add(readOperand(0), readOperand(1), readOperand(2), readOperand(3),
                        readOperand(4), scope.strings[temp]);
                break;

            case 90: {
                EntityList list = MapManager.currentMap.entityList;
                int idx = readOperand(0);
                Entity entity;
                // The entity is cleared before its id is removed from the list.
                if ((entity = (Entity) list.entities.get(idx)) != null) {
                    entity.clear();
                }
                list.entities.remove(idx);
                break;
            }

            case 92:
                ImageCache.currentImage = null;
                break;

            case 94:
                context.camera.setMotion((byte) readOperand(0), readOperand(1), readOperand(2));
                break;

            case 95: {
                String name;
                // An empty name keeps the stored loop count and volume; otherwise operand 2 and
                // operand 1 fill those two positions of play.
                if ((name = readTextAt(0)).equals("")) {
                    context.sounds.play(name, context.sounds.loops, context.sounds.volume);
                    break;
                }
                context.sounds.play(name, readOperand(2), readOperand(1));
                break;
            }

            case 96:
                context.sounds.stop();
                break;

            case 97:
                context.sounds.setVolume(readOperand(0));
                break;

            case 98:
                // Matches are written into slots, and their count goes to operand 0.
                temp = context.goods.collectMatching(readOperand(1), readOperand(2), readOperand(3), readOperand(4), slots);
                writeValue(0, temp);
                break;

            case 99:
                MapManager.currentMap.scrollLocked = readOperand(0) != 0;
                break;

            case 100:
                writeValue(0, MapManager.currentMap.isViewChanged() ? 1 : 0);
                break;

            case 101:
                temp = readOperand(1);
                switch (readOperand(0)) {
                    case 1:
                        // Setting 1 turns autoSave on for values of 0 or less and off otherwise;
                        // other settings are ignored.
                        context.maps.autoSave = temp <= 0;
                        break;
                    default:
                        break;
                }
                break;

            case 102:
                try {
                    // List layout using words 3 to 29 in the same way as opcode 72: a height of -1
                    // is filled in from the created list, word 27 feeds show and is reset to 0,
                    // and a show result of -1 removes it. Any exception ends the opcode quietly
                    // with status 3.
                    temp2 = readWord(27);
                    layoutHeight = readWord(15);
                    stringArg = readNameAt(2);
                    Sequencer sequencer = context.sequencer;
                    int x = readWord(9);
                    int y = readWord(11);
                    int width = readWord(13);
                    int style = readWord(17);
                    int charWidth = readWord(19);
                    int lineHeight = readWord(21);
                    int align = readWord(3);
                    int boxColour = readWord(5);
                    int padding = readWord(7);
                    boolean wrap = readWord(23) != 0;
                    int colour = readWord(29);
                    readWord(31);
                    temp = sequencer.createList(this, stringArg, x, y, width, layoutHeight, style, charWidth,
                            lineHeight, align, boxColour, padding, wrap, colour).height;
                    if (layoutHeight == -1) {
                        writeValue(15, temp);
                    }
                    temp = context.sequencer.show(stringArg, temp2);
                    writeValue(0, temp);
                    writeValue(27, 0);
                    if (temp == -1) {
                        context.sequencer.remove(stringArg);
                    }
                    break;
                } catch (Exception e1) {
                    break;
                }

            case 103:
                try {
                    // The text from operand 0 goes to platformRequest, and failures are ignored.
                    midlet.platformRequest(readTextAt(0));
                    break;
                } catch (Exception e1) {
                    break;
                }

            case 104:
                animation = context.textures.get(readOperand(1));
                // The sprite box's width and height fill two consecutive cells starting at operand
                // 0.
                spriteBox = animation.getSpriteBox(readOperand(2));
                writeValueAt(0, spriteBox.width, 0);
                writeValueAt(0, spriteBox.height, 1);
                break;

            case 105: {
                writeValue(0, eventUnit);
                break;
            }

            default:
                break;
        }
        // Status 3: the instruction has not moved the index, so the loop must skip it.
        return 3;
    }

    // ======================== Save/Restore States ========================

    public static void saveGlobals() {
        // Writes the shared globals to record "register" as a length followed by each value, the
        // layout loadGlobals reads; failures are ignored.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        try {
            int length = globals.length;
            data.writeInt(length);
            for (int i = 0; i < length; i++) {
                data.writeInt(globals[i]);
            }
            ActionPlayer.saveRecord("register", buffer.toByteArray());
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private void freeImages() {
        // Drops the current map's tiles, layers and back buffer and every sprite frame, then asks
        // for garbage collection; reloadImages restores them.
        TileMap map = MapManager.currentMap;
        if (map != null) {
            map.releaseTiles();
            map.layerBack.release();
            map.layerMiddle.release();
            map.layerFront.release();
            map.buffer = null;
            map.bufferGraphics = null;
        }

        for (Enumeration e = context.textures.players.elements(); e.hasMoreElements();) {
            ActionPlayer player = (ActionPlayer) e.nextElement();
            int length = player.sprites.length;
            for (int x = 0; x < length; x++) {
                Part p = player.sprites[x];
                p.frame.release();
            }
        }
        System.gc();
    }

    private void reloadImages() {
        // Rebuilds what freeImages dropped and redraws at the current row and column; setting
        // tileRow and tileCol to match makes opcode 6 see the view at its target tile, so no
        // scroll starts.
        System.gc();
        for (Enumeration enumeration = context.textures.players.elements(); enumeration.hasMoreElements();) {
            ActionPlayer anim = (ActionPlayer) enumeration.nextElement();
            int length = anim.sprites.length;
            for (int x = 0; x < length; x++) {
                anim.sprites[x].frame.reload();
            }
        }

        TileMap map = MapManager.currentMap;
        if (map != null) {
            map.layerBack.reload();
            map.layerMiddle.reload();
            map.layerFront.reload();
            map.buffer = Image.createImage(map.bufferWidth, map.bufferHeight);
            map.bufferGraphics = map.buffer.getGraphics();
            map.reset();
            map.render(map.row, map.column);
            map.tileRow = map.row;
            map.tileCol = map.column;
        }
    }

    private void saveState(int slot) {
        // Writes the interpreter and then each subsystem to record savePrefix + slot; restoreState
        // reads the same fields in the same order, so any change here needs the same change there.
        // Any exception drops the save quietly.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        try {
            // 1. Save call stack
            int size = callStack.size();
            data.writeInt(size);
            // Frames are written oldest first, as element 0 of a Stack is its bottom.
            for (int i = 0; i < size; i++) {
                NamedValue frame = (NamedValue) callStack.elementAt(i);
                data.writeUTF(frame.name);
                data.writeInt(frame.value);
            }

            // 2. Save current script state
            data.writeUTF(scope.scriptName);
            data.writeInt(scope.index);

            // 3. Save all script entries
            data.writeInt(entries.size());
            Enumeration elements = entries.elements();
            while (elements.hasMoreElements()) {
                CountedRef entry = (CountedRef) elements.nextElement();
                data.writeUTF(entry.target.scriptName);
                data.writeInt(entry.target.index);
                // Each entry keeps its resume index and refCount; caller frames resume from these
                // indexes after a restore.
                data.writeInt(entry.refCount);
            }

            // 4. Save slots; cleared slots save as none
            int length = slots == null ? 0 : slots.length;
            data.writeInt(length);
            for (int i = 0; i < length; i++) {
                data.writeInt(slots[i]);
            }

            // 5. Save subsystems
            context.textures.write(data);
            context.roles.save(data);
            context.maps.save(data);
            ImageCache.saveState(data);
            context.colours.save(data);

            // 6. Save scratch value
            data.writeInt(scratch);

            // 7. Save stack
            for (int i = 0; i < stack.length; i++) {
                data.writeInt(stack[i]);
            }
            data.writeInt(stackTop);

            // 8. Write the record
            ActionPlayer.saveRecord(savePrefix + slot, buffer.toByteArray());

            // 9. Also save globals
            saveGlobals();

            return;
        } catch (Exception e1) {
            return;
        }
    }

    private void restoreState(int slot) {
        // Replaces the interpreter state from record savePrefix + slot; restoring stays set so
        // runScript ignores requests during the rebuild. A missing record only skips this
        // instruction.
        restoring = true;

        byte[] bytes;
        if ((bytes = ActionPlayer.loadRecord(savePrefix + slot)) == null) {
            restoring = false;
            skipInstruction();
            return;
        }

        ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
        DataInputStream data = new DataInputStream(buffer);
        try {
            // 1. Reset all subsystems
            context.reset();

            // 2. Clean up current script
            scope = null;
            current = null;
            while (callStack.size() > 0) {
                popFrames();
                if (scope != null) {
                    scope.clear();
                    scope = null;
                    current.target = null;
                }
            }

            callStack.removeAllElements();
            entries.clear();

            // 3. Restore call stack
            int size = data.readInt();
            // The stack is rebuilt by replaying calls: the oldest frame becomes current directly
            // and each later name is entered with callScript, which pushes the previous script as
            // a caller. callScript resets each entered index to 0, so the exact indexes come from
            // step 5.
            for (int i = 0; i < size; i++) {
                String name = data.readUTF();
                int index = data.readInt();

                if (i == 0) {
                    current = getOrCreateEntry(name);
                    scope = current.target;
                    scope.index = index;
                } else {
                    CountedRef entry = getOrCreateEntry(name);
                    entry.target.index = index;
                    callScript(entry);
                }
            }

            // The script that was running when saving is pushed as the top caller frame, to match
            // the saved stack depth. A save made with no caller has no frame to push.
            if (size > 0) {
                NamedValue frame = new NamedValue(this, scope.scriptName, scope.index);
                callStack.push(frame);
            }

            // 4. Restore current script state
            String name = data.readUTF();
            int index = data.readInt();
            // getOrCreateEntry retains a name already loaded; step 5 then overwrites the counts
            // with the saved ones.
            current = getOrCreateEntry(name);
            scope = current.target;
            scope.index = index;

            // 5. Restore all script entries
            int elements = data.readInt();
            for (int i = 0; i < elements; i++) {
                String entryName = data.readUTF();
                int entryIndex = data.readInt();
                int refCount = data.readInt();

                // Names not yet loaded are created so every saved entry exists, and each then gets
                // its saved refCount and resume index.
                if (!entries.containsKey(entryName)) {
                    getOrCreateEntry(entryName);
                }
                CountedRef entry = (CountedRef) entries.get(entryName);
                entry.refCount = refCount;
                entry.target.index = entryIndex;
            }

            // 6. Restore variables
            int length = data.readInt();
            // Slots saved as null (length 0) come back as an empty array.
            slots = new int[length];
            for (int i = 0; i < length; i++) {
                slots[i] = data.readInt();
            }

            // 7. Restore subsystems
            context.textures.read(data);
            context.roles.load(data);
            context.maps.restore(data);
            ImageCache.restoreState(data);
            context.colours.load(data);

            // 8. Restore scratch value
            scratch = data.readInt();

            // 9. Restore stack
            for (int i = 0; i < stack.length; i++) {
                stack[i] = data.readInt();
            }
            stackTop = data.readInt();

        } catch (Exception e1) {
        }

        // After a read failure, whatever was restored up to that point stays; restoring is cleared
        // either way.
        restoring = false;
    }

    // ======================== Variable Read / Write ========================

    public final int readOperand(int operand) {
        // Operand n is the two-word pair at word 2n: a code and a value. Codes below -1 read stack
        // cell -code-2, -1 reads globals[value], 0 returns value itself, and k of 1 or more reads
        // slots[value] then follows k-1 further indirections; e.g. code 2, value 5, slots[5] = 9
        // and slots[9] = 40 return 40.
        int pos = operandPos(operand << 1);
        if (scope.operands[pos] < -1) {
            int index = -scope.operands[pos] - 2;
            return stack[index];
        }
        switch (scope.operands[pos]) {
            case -1:
                return globals[scope.operands[pos + 1]];
            case 0:
                return scope.operands[pos + 1];
            default:
                scratch = slots[scope.operands[pos + 1]];
                for (int i = 1; i < scope.operands[pos]; i++) {
                    scratch = slots[scratch];
                }
                return scratch;
        }
    }

    private int readWord(int operand) {
        // Same decoding as readOperand but at a raw word offset, for opcodes whose pairs start at
        // odd words; readWord(2n) equals readOperand(n).
        int pos = operandPos(operand);
        if (scope.operands[pos] < -1) {
            int index = -scope.operands[pos] - 2;
            return stack[index];
        }
        switch (scope.operands[pos]) {
            case -1:
                return globals[scope.operands[pos + 1]];
            case 0:
                return scope.operands[pos + 1];
            default:
                scratch = slots[scope.operands[pos + 1]];
                for (int i = 1; i < scope.operands[pos]; i++) {
                    scratch = slots[scratch];
                }
                return scratch;
        }
    }

    public final void writeValue(int operand, int value) {
        // Stores through the pair at raw word offset operand, with the same codes: a stack cell,
        // globals[value], or a slot reached after code-1 indirections on the index; a literal
        // target (code 0) is ignored. Example: code 2, value 5, slots[5] = 9 writes slots[9].
        int pos = operandPos(operand);
        int code;
        if ((code = scope.operands[pos]) < -1) {
            stack[-code - 2] = value;
            return;
        }
        switch (code) {
            case -1:
                globals[scope.operands[pos + 1]] = value;
                break;
            case 0:
                break;
            default:
                scratch = scope.operands[pos + 1];
                for (int i = 1; i < code; i++) {
                    scratch = slots[scratch];
                }
                slots[scratch] = value;
                break;
        }
    }

    private void writeValueAt(int operand, int value, int offset) {
        // Always uses the pair at word 0 whatever operand says, and adds offset to the base index
        // before indirection, so opcodes 82 and 104 fill consecutive cells; e.g. code 1, value 10,
        // offset 3 writes slots[13]. A stack target ignores offset and keeps only the last value.
        int pos = operandPos(0);
        int code;
        if ((code = scope.operands[pos]) < -1) {
            stack[-code - 2] = value;
            return;
        }
        switch (code) {
            case -1:
                globals[scope.operands[pos + 1] + offset] = value;
                break;

            case 0:
                break;

            default:
                scratch = scope.operands[pos + 1];
                scratch += offset;
                for (int i = 1; i < code; i++) {
                    scratch = slots[scratch];
                }
                slots[scratch] = value;
                break;
        }
    }

    /**
     * The instructions array alternates opcode and operand-block start, so instructions[index] is
     * the opcode and instructions[index+1] is the block position. This is why skipInstruction
     * advances by 2.
     */
    private int currentOpcode() {
        return scope.instructions[scope.index];
    }

    private String readStringAt(int operand) {
        // Always takes the string index from raw word 0, whatever operand is passed.
        int pos = operandPos(0);
        return scope.strings[scope.operands[pos]];
    }

    private String readNameAt(int operand) {
        // Takes the string index from raw word 2, where opcodes 66, 72 and 102 keep it, whatever
        // the parameter says.
        int index = readRaw(2);
        return scope.strings[index];
    }

    private String readTextAt(int operand) {
        // Decodes operand 0 as a value, so the string index may come from a variable; the
        // parameter is not consulted.
        int index = readOperand(0);
        return scope.strings[index];
    }

    private int readRaw(int operand) {
        // Returns the stored word undecoded, for jump targets, counts and key codes.
        int pos = operandPos(operand);
        return scope.operands[pos];
    }

    private int operandPos(int operand) {
        // Offsets are relative to the operand-block start stored just after the opcode.
        return scope.instructions[scope.index + 1] + operand;
    }

    public final void skipInstruction() {
        scope.index += 2;
    }

    public static void loadGlobals() {
        // Reads the "register" record written by saveGlobals and resizes globals to its stored
        // count; with no record globals stay as they are, and a read failure resets them to 32
        // zeros.
        byte[] bytes;

        if ((bytes = ActionPlayer.loadRecord("register")) != null) {
            try {
                ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
                DataInputStream data;
                int count = (data = new DataInputStream(buffer)).readInt();
                if (globals.length != count) {
                    globals = new int[count];
                }
                for (int i = 0; i < count; i++) {
                    globals[i] = data.readInt();
                }
                data.close();
                buffer.close();
            } catch (Exception e1) {
                globals = new int[32];
            }
        }
    }
}
