/*
 * Models one unit on a tile map. Its static definition comes from the resource "/Roles/<roleId>",
 * while position, facing, animation players and expression values come either from placement
 * arguments or from a saved stream. Movement runs through tryMove, which takes the step size from
 * getMoveCost and asks canTakeStep whether the shifted hit box meets a map edge, solid tile, box,
 * another role or an event. When a tile or box blocks, findEscape, helped by canPlace, searches
 * sideways for a slide and leaves its code in moveState for tryMove to apply. release drops
 * references and unloads the image that read loaded.
 */
package unnamed;

import LorveDor.Ast2Game.GameView;

import java.io.DataInputStream;
import java.io.IOException;

public final class Role {
    private boolean enabled = true;
    public int actionId, actionParam;
    public TileMap map;
    /**
     * direction is 0 up, 1 down, 2 left, 3 right, matching how tryMove changes y or x. height
     * feeds the ActionPlayer built for player type -2.
     */
    public int playerType, unitId, x, y, direction, height;
    public ActionPlayer action, secondary, primary, player;
    public int actionType, actionStep, roleId, startX, startY;
    public long actionTime;
    /**
     * Created by read from the definition. Its values array is what getAttribute indexes and what
     * the save format stores.
     */
    public Expression roleData;
    public String[] names;
    /**
     * Set by canTakeStep to the role its step ran into, even when that role turns out not to
     * block. RoleList.command reads it.
     */
    public Role target;
    public String attackName, defenseName;
    /**
     * moveState holds the slide code chosen by findEscape: 0 none, 1 and 3 left, 2 and 4 right, 5
     * and 7 up, 6 and 8 down. stepCount caps how many sideways steps findEscape tries, and
     * canTakeStep recomputes it before each use.
     */
    private int moveState, stepCount = 4;
    private int modeParam;
    /**
     * When mode is 2 or 3, modeParam is an image id loaded by read and unloaded by release.
     */
    private byte mode;
    private String[] effectNames;

    /**
     * Loads the static definition from "/Roles/<roleId>" first. The position is assigned after
     * updatePlayer.
     */
    public Role(int unitId, int roleId, int x, int y, byte direction, int playerType) {
        this.direction = direction;
        this.unitId = unitId;
        this.roleId = roleId;
        this.playerType = playerType;
        
        DataInputStream stream = StreamUtil.open("/Roles/" + roleId);
        read(stream);
        StreamUtil.close(stream);

        updatePlayer();
        
        this.x = x;
        this.y = y;
        this.direction = direction;
    }

    /**
     * Restores a role written by RoleList.save. readFields must consume values in exactly the
     * order save writes them.
     */
    public Role(DataInputStream stream) throws IOException {
        readFields(stream);
    }

    private void readFields(DataInputStream stream) throws IOException {
        this.playerType = stream.readInt();
        this.unitId = stream.readInt();
        this.roleId = stream.readInt();
        this.x = stream.readInt();
        this.y = stream.readInt();
        this.direction = stream.readInt();
        this.height = stream.readInt();
        this.startX = stream.readInt();
        this.startY = stream.readInt();

        // The definition is read between the position fields and the action fields. It creates
        // roleData, whose values the saved ones later overwrite.
        DataInputStream roleStream = StreamUtil.open("/Roles/" + this.roleId);
        read(roleStream);
        StreamUtil.close(roleStream);

        this.actionType = stream.readInt();
        if (actionType != 0) {
            this.actionId = stream.readInt();
            this.actionParam = stream.readInt();
            this.actionStep = stream.readInt();
            this.actionTime = stream.readLong();
            this.action = GameView.instance.data.textures.get(actionId);
        }

        int primaryId = stream.readInt();
        if (primaryId != -1)
            this.primary = GameView.instance.data.textures.get(primaryId);

        int secondaryId = stream.readInt();
        if (secondaryId != -1)
            this.secondary = GameView.instance.data.textures.get(secondaryId);

        // The player is rebuilt before the values are restored. The count is the array length that
        // save wrote.
        updatePlayer();
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            this.roleData.values[i] = stream.readInt();
        }
    }

    /**
     * Type -3 replaces the primary player and -2 the secondary, each starting action param with a
     * restart, and a negative id clears that slot. Any other type becomes the main action, with
     * its step and time reset to 0.
     */
    public final void setAction(int id, int param, int type) {
        switch (type) {
            case -3:
                if (id >= 0) {
                    this.primary = GameView.instance.data.textures.get(id);
                    this.primary.playAction(param, true);
                } else this.primary = null;
                break;
            case -2:
                if (id >= 0) {
                    this.secondary = GameView.instance.data.textures.get(id);
                    this.secondary.playAction(param, true);
                } else this.secondary = null;
                break;
            default:
                this.actionId = id;
                this.actionParam = param;
                this.actionType = type;
                this.actionStep = 0;
                this.actionTime = 0;
                this.action = GameView.instance.data.textures.get(id);
        }
    }

    /**
     * Player type -1 keeps the current player. Type -2 builds one from height - 1. Any other type
     * is looked up among the actions.
     */
    public final void updatePlayer() {
        switch (this.playerType) {
            case -1: return;
            case -2: this.player = new ActionPlayer(this.height -1, -1); break;
            default: this.player = GameView.instance.data.textures.get(this.playerType); break;
        }
        if (this.player == null) return;
        // While a save is being restored, the facing animation is not restarted.
        if (!GameView.instance.screen.restoring) {
            // Direction 0 to 3 maps to facing code 1 to 4. Any other direction leaves the
            // animation unchanged.
            switch (this.direction) {
                case 0: this.player.playActionByCode((byte) 1); break;
                case 1: this.player.playActionByCode((byte) 2); break;
                case 2: this.player.playActionByCode((byte) 3); break;
                case 3: this.player.playActionByCode((byte) 4); break;
            }
        }
    }

    /**
     * Drops references held by the role and removes this role's named entries from the screen. For
     * modes 2 and 3 it unloads the image that read loaded, keeping load and unload paired.
     */
    public final void release() {
        this.player = null;
        if (this.attackName != null) {
            GameView.instance.screen.removeEntry(attackName);
            this.attackName = null;
        }
        if (this.defenseName != null) {
            GameView.instance.screen.removeEntry(defenseName);
        }
        this.target = null;
        if (this.roleData != null) {
            this.roleData.types = null;
            this.roleData.strings = null;
            this.roleData.operands = null;
            this.roleData.values = null;
            this.roleData = null;
        }
        this.names = this.effectNames = null;
        this.map = null;
        switch (this.mode) {
            case 2: case 3: ImageCache.unloadImage(this.modeParam);
        }
    }

    /**
     * Maps the attribute id to a slot of roleData.values through RoleTable. An id with no slot
     * gives 0.
     */
    public final int getAttribute(byte id) {
        int idx = RoleTable.indexOf(id);
        if (idx >= 0)
            return this.roleData.values[idx];
        return 0;
    }

    public final int getMoveCost() {
        int value = this.roleData.getValue((byte) 10);
        // A stored cost of 0 means the default step of 8 pixels.
        if (value == 0) value = 8;
        return value;
    }

    public final void setDirection(byte direction) {
        if (direction != -1)
            this.direction = direction;

        if (this.player == null) return;

        switch (this.direction) {
            case 0: this.player.playActionByCode((byte) 1); break;
            case 1: this.player.playActionByCode((byte) 2); break;
            case 2: this.player.playActionByCode((byte) 3); break;
            case 3: this.player.playActionByCode((byte) 4); break;
        }
    }

    /**
     * Returns -1 when the role moved, either straight or by sliding. Returns -2 for direction -1,
     * and also returns -1 when there is no player. Any other value is the blocking code from
     * canTakeStep.
     */
    public final int tryMove(byte direction) {
        if (this.player == null)
            return -1;

        int stepSize = this.getMoveCost();
        if (direction == -1) {
            this.setDirection(direction);
            return -2;
        }

        int status = this.canTakeStep(direction, stepSize);
        // A block with a slide found moves the role one step sideways instead, keeps its facing
        // and reports -1. Map edges and role or event hits never set moveState, since canTakeStep
        // resets it to 0 first, so they only turn the role and return their code.
        if (status != -1) {
            if (moveState != 0) {
                switch (moveState) {
                    case 1: case 3: this.x -= stepSize; player.playActionByCode((byte) 7); break;
                    case 2: case 4: this.x += stepSize; player.playActionByCode((byte) 8); break;
                    case 5: case 7: this.y -= stepSize; player.playActionByCode((byte) 5); break;
                    case 6: case 8: this.y += stepSize; player.playActionByCode((byte) 6); break;
                }
                // Roles whose roleData.result is 2 drag the map scroll along with each step, aimed
                // one tile width right of the new position.
                switch (roleData.result) {
                    case 2: this.map.scrollTo(this.x + this.map.tileWidth, this.y, stepSize); break;
                    default:
                }
                return -1;
            } else this.setDirection(direction);
        } else {
            // A clear step commits the facing first, then moves by the step size; e.g. direction 2
            // with cost 8 at x 40 ends at x 32 and plays walk code 7.
            this.direction = direction;
            switch (direction) {
                case 0: this.y -= stepSize; player.playActionByCode((byte) 5); break;
                case 1: this.y += stepSize; player.playActionByCode((byte) 6); break;
                case 2: this.x -= stepSize; player.playActionByCode((byte) 7); break;
                case 3: this.x += stepSize; player.playActionByCode((byte) 8); break;
            }
            switch (this.roleData.result) {
                case 2: this.map.scrollTo(this.x + this.map.tileWidth, this.y, stepSize); break;
                default:
            }
            return -1;
        }
        return status;
    }

    /**
     * Returns -1 when the step is clear. Codes -3 to -6 mean the top, bottom, left or right map
     * edge. Code -7 means a solid tile, -8 a box, and -9 to -11 a role or event. A frame with no
     * hit box always counts as clear.
     */
    private int canTakeStep(byte direction, int step) {
        // Without a map there is nothing to test, so every step is clear.
        if (this.map == null) return -1;
        int res = 0;
        this.moveState = 0;
        // Slide tries span two tiles: tileWidth 16 and step 8 give (16 / 8) << 1 = 4 tries.
        this.stepCount = this.map.tileWidth / step << 1;
        Rect rect = this.player.getHitBox(this.x, this.y);
        if (rect != null) {
            int ry = rect.y;
            int rx = rect.x;
            int rw = rect.width;
            int rh = rect.height;

            switch (direction) { //Side Check
                case 0: {
                    // Only the two corners on the leading edge of the box, shifted one step, are
                    // tested. rx and ry keep that shift for the box and slide checks below.
                    ry -= step;
                    if (ry < 0) return -3;
                    if (map.isSolidAt(rx, ry) || map.isSolidAt(rx + rw - 1, ry)) {
                        moveState = findEscape(direction, rx, ry, rw, rh, step);
                        return -7;
                    }
                    break;
                }
                case 1: {
                    ry += step;
                    if (ry + rh > map.pixelHeight) return -6;
                    if (map.isSolidAt(rx, ry + rh -1) || map.isSolidAt(rx + rw - 1, ry + rh -1)) {
                        moveState = findEscape(direction, rx, ry, rw, rh, step);
                        return -7;
                    }
                    break;
                }
                case 2: {
                    rx -= step;
                    if (rx < 0) return -4;
                    if (map.isSolidAt(rx, ry) || map.isSolidAt(rx, ry + rh - 1)) {
                        moveState = findEscape(direction, rx, ry, rw, rh, step);
                        return -7;
                    }
                    break;
                }
                case 3: {
                    rx += step;
                    if (rx + rw > map.pixelWidth) return -5;
                    if (map.isSolidAt(rx + rw - 1, ry) || map.isSolidAt(rx + rw - 1, ry + rh - 1)) {
                        moveState = findEscape(direction, rx, ry, rw, rh, step);
                        return -7;
                    }
                    break;
                }
            }

            //Tile Wall Check
            if (map.collidesWithBoxes(rx + 1, ry + 1, rw, rh)) {
                // Boxes are tested with the shifted hit box offset by one pixel on each axis.
                moveState = findEscape(direction, rx, ry, rw, rh, step);
                return -8;
            }

            //Role Check
            int hitUnit = map.checkCollision(this, step, direction, true);
            if (hitUnit != -1) {
                Role target = GameView.instance.data.roles.get(hitUnit);
                this.target = target;
                // Result 1 always blocks. Results 0 and 2 block only when collideRoles is on, and
                // any other result falls through to the event check.
                switch (target.roleData.result) {
                    case 0: if (!GameView.instance.data.settings.collideRoles) break; return -9;
                    case 1: this.target = target; return -10;
                    case 2: if (!GameView.instance.data.settings.collideRoles) break; return -11;
                }
            }

            // Event check: remembers the first active event whose hit box overlaps the role
            boolean hit = false;
            // Only entries with a negative role id are events here. They are tested against the
            // current, unshifted hit box rather than the stepped one.
            for (int i = 0; i < map.mapData.count; i++) {
                if (map.mapData.active[i] && map.mapData.roleIds[i] < 0) {
                    Rect box = GameView.instance.data.textures.get(map.mapData.ids[i])
                            .getHitBox(map.mapData.x[i], map.mapData.y[i]);
                    if (box != null && Util.intersects(rect, box)) {
                        map.hitEvent = i;
                        hit = true;
                        break;
                    }
                }
            }
            if (hit) {
                // Types 1 and 2 block as -9 and -10. Any other type counts as clear, though
                // map.hitEvent still holds the index.
                switch (map.mapData.types[map.hitEvent]) {
                    case 1: res = -9; break;
                    case 2: res = -10; break;
                    default: res = -1; break;
                }
            } else res = -1;
        } else res = -1;
        return res;
    }

    /**
     * Looks for a sideways slide around a blocked step. x and y are the hit box already shifted
     * one step in direction. For up and down moves it walks a column left, then right, along the
     * row before the step; for left and right moves it walks a row up, then down. The walk stops
     * at the map edge, a solid tile, a spot canPlace reports taken, or after stepCount tries.
     * While walking, a candidate whose stepped edge is free sets the code. Returns 0 when disabled
     * or when nothing fits.
     */
    private int findEscape(byte direction, int x, int y, int w, int h, int step) {
        if (!this.enabled) return 0;
        int px = x;
        int py = y;
        int res = 0;
        switch (direction) {
            case 0: {
                int ny = y + step;
                for (int n = 0; n < stepCount && (px -= step) >= 0 && !map.isSolidAt(px, ny)
                        && !map.isSolidAt(px, ny + h - 1) && !this.canPlace(px, ny, w, h); n++) {
                    if (!map.isSolidAt(px, y) && !map.isSolidAt(px + w - 1, y))
                        res = 1;
                }
                // Right is tried only when no left slide was found, so left wins when both are
                // open.
                if (res == 0) {
                    int qx = x;
                    for (int n = 0; n < stepCount && (qx += step) + w <= map.pixelWidth && !map.isSolidAt(qx + w - 1, ny)
                            && !map.isSolidAt(qx + w - 1, ny + h - 1) && !this.canPlace(qx, ny, w, h); n++) {
                        if (!map.isSolidAt(qx, y) && !map.isSolidAt(qx + w - 1, y))
                            res = 2;
                    }
                }
                break;
            }
            case 1: {
                int ny = y - step;
                for (int n = 0; n < stepCount && (px -= step) >= 0 && !map.isSolidAt(px, y - step)
                        && !map.isSolidAt(px, y - step + h - 1) && !this.canPlace(px, ny, w, h); n++) {
                    if (!map.isSolidAt(px, y + h - 1) && !map.isSolidAt(px + w - 1, y + h - 1))
                        res = 3;
                }
                if (res == 0) {
                    int qx = x;
                    for (int n = 0; n < stepCount && (qx += step) + w <= map.pixelWidth && !map.isSolidAt(qx + w - 1, y - step)
                            && !map.isSolidAt(qx + w - 1, y - step + h - 1) && !this.canPlace(qx, ny, w, h); n++) {
                        if (!map.isSolidAt(qx, y + h - 1) && !map.isSolidAt(qx + w - 1, y + h - 1))
                            res = 4;
                    }
                }
                break;
            }
            case 2: {
                int nx = x + step;
                for (int n = 0; n < stepCount && (py -= step) - h >= 0 && !map.isSolidAt(nx, py)
                        && !map.isSolidAt(nx + w - 1, py) && !this.canPlace(nx, py, w, h); n++) {
                    if (!map.isSolidAt(x, py) && !map.isSolidAt(x, py + h - 1))
                        res = 5;
                }
                if (res == 0) {
                    int qy = y;
                    for (int n = 0; n < stepCount && (qy += step) + h <= map.pixelHeight && !map.isSolidAt(nx, qy + h - 1)
                            && !map.isSolidAt(nx + w - 1, qy + h - 1) && !this.canPlace(nx, qy, w, h); n++) {
                        if (!map.isSolidAt(x, qy) && !map.isSolidAt(x, qy + h - 1))
                            res = 6;
                    }
                }
                break;
            }
            case 3: {
                int nx = x - step;
                for (int n = 0; n < stepCount && (py -= step) - h >= 0 && !map.isSolidAt(nx, py)
                        && !map.isSolidAt(nx + w - 1, py) && !this.canPlace(nx, py, w, h); n++) {
                    if (!map.isSolidAt(x + w - 1, py) && !map.isSolidAt(x + w - 1, py + h - 1))
                        res = 7;
                }
                if (res == 0) {
                    int qy = y;
                    for (int n = 0; n < stepCount && (qy += step) + h <= map.pixelHeight && !map.isSolidAt(nx, qy + h - 1)
                            && !map.isSolidAt(nx + w - 1, qy + h - 1) && !this.canPlace(nx, qy, w, h); n++) {
                        if (!map.isSolidAt(x + w - 1, qy) && !map.isSolidAt(x + w - 1, qy + h - 1))
                            res = 8;
                    }
                }
                break;
            }
        }
        return res;
    }
    
    /**
     * Returns true when the spot is taken, not when it is free. Boxes are tested at x, y offset by
     * one pixel. If collideRoles is on, checkCollision is also asked about this role with its own
     * cost and facing, and that call does not use x and y.
     */
    private boolean canPlace(int x, int y, int w, int h) {
        boolean res = false;
        if (map.collidesWithBoxes(x + 1, y+1, w, h)) {
            res = true;
        } else if (GameView.instance.screen.context.settings.collideRoles) 
            if (map.checkCollision(this, this.getMoveCost(), (byte) this.direction, false) != -1)
                res = true;
        return res;
    }

    /**
     * Reads the definition in file order, skipping fields this class does not keep. names and
     * effectNames are each a short count followed by that many strings. An exception is printed
     * and ends reading, leaving later fields unset.
     */
    private void read(DataInputStream stream) {
        try {
            StreamUtil.readString(stream);
            this.height = stream.readShort();
            this.roleData = new Expression(stream);
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.names = new String[stream.readShort()];
            for (int i = 0; i < this.names.length; ++i)
                this.names[i] = StreamUtil.readString(stream);
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.effectNames = new String[stream.readShort()];
            for (int i = 0; i < this.effectNames.length; ++i)
                this.effectNames[i] = StreamUtil.readString(stream);
            this.mode = stream.readByte();
            this.modeParam = stream.readShort();
            stream.readShort();
            stream.readByte();
            // Loads the image paired with the unload in release.
            switch (this.mode) {
                case 2: case 3: ImageCache.loadImage(this.modeParam);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
