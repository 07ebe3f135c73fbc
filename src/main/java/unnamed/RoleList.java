/*
 * Keeps the roles on the current map in a table keyed by unit id and routes commands, saving and
 * loading through it. placeRole creates or repositions roles, and command turns or moves one,
 * queuing a script on the screen when it meets another role or a scripted entity. remove and
 * dispose release roles before dropping them. save writes each role in the order Role's stream
 * constructor reads back, and load rebuilds roles from that stream.
 */
package unnamed;

import LorveDor.Ast2Game.GameView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class RoleList {
    /**
     * Exclusive upper bound for role definition ids accepted by placeRole. It does not limit how
     * many roles the table holds.
     */
    private int capacity;
    private IntHashtable roles = null;

    public RoleList(int capacity) {
        this.capacity = capacity;
        this.roles = new IntHashtable();
    }

    /**
     * A roleId outside 0 to capacity - 1 gives null. An existing unitId is reused and repositioned
     * rather than recreated. It takes the new player only if it has none.
     */
    public final Role placeRole(int unitId, int roleId, int x, int y, byte direction, int playerType) {
        if (roleId < 0 || roleId >= this.capacity)
            return null;
        Role role;
        if (this.roles.containsKey(unitId)) {
            role = (Role) this.roles.get(unitId);
            role.x = x;
            role.y = y;
            role.direction = direction;
            ActionPlayer player;
            if (role.player == null && (player = GameView.instance.data.textures.get(playerType)) != null) {
                role.playerType = playerType;
                role.player = player;
                role.height = player.id;
            }
            return role;
        }
        role = new Role(unitId, roleId, x, y, direction, playerType);
        this.roles.put(unitId, role);
        return role;
    }

    /**
     * Swaps the player type and rebuilds the player at once. An unknown unitId is ignored.
     */
    public final void setPlayerType(int unitId, int playerType) {
        Role role;
        if ((role = (Role) this.roles.get(unitId)) != null) {
            role.playerType = playerType;
            role.updatePlayer();
        }
    }

    public final int command(int unitId, int id) {
        // Stays -1 for action playback, turn-only roles and unknown units.
        int status = -1;
        Role role = (Role) this.roles.get(unitId);

        if (id < -1 && role != null) {
            // Ids below -1 encode a player action: -2 plays action 0, -3 plays action 1, and so on.
            int actionIndex = Util.abs(id) -2;
            role.player.playAction(actionIndex, true);
            return status;
        }

        // A role whose stored move cost (value 10) is 0 only turns. getMoveCost would treat that
        // same 0 as 8, so this check must run before tryMove.
        if (role != null) {
            if (role.roleData.getValue((byte) 10) == 0) {
                role.setDirection((byte) id);
                return status;
            }
            switch (status = role.tryMove((byte) id)) {
                case -11: case -10: case -9: {
                    // Turns the hit role to face the mover, swapping up with down and left with
                    // right.
                    switch (role.direction) {
                        case 0: role.target.setDirection((byte) 1); break;
                        case 1: role.target.setDirection((byte) 0); break;
                        case 2: role.target.setDirection((byte) 3); break;
                        case 3: role.target.setDirection((byte) 2); break;
                    }
                    // A mover whose result is not 2 runs its own attack script on a result-2
                    // target. Otherwise a result-2 mover runs the target's defense script. At most
                    // one script is queued.
                    if (role.roleData.result != 2 && role.attackName != null && role.target.roleData.result == 2) {
                        GameView.instance.screen.hasPendingScript = true;
                        GameView.instance.screen.pendingScript = role.attackName;
                    } else if (role.roleData.result == 2 && role.target.defenseName != null) {
                        GameView.instance.screen.hasPendingScript = true;
                        GameView.instance.screen.pendingScript = role.target.defenseName;
                    }
                    break;
                }
                default: {
                    // After any other outcome, a result-2 mover whose command is not -1 checks
                    // scripted entities under its hit box. The first overlap queues its script
                    // once. inTrigger and triggerFired stay set so standing on it does not fire
                    // again, and both are cleared only after a command whose hit box overlaps
                    // none.
                    if (id != -1 && role.roleData.result == 2) {
                        Rect rect = role.player.getHitBox(role.x, role.y);
                        Enumeration enumeration = role.map.entityList.entities.elements();
                        while (enumeration.hasMoreElements()) {
                            Entity next = (Entity)enumeration.nextElement();
                            if (next.script != null && Util.intersects(rect, next.bounds)) {
                                if (GameView.instance.screen.inTrigger)
                                    return status;
                                if (GameView.instance.screen.triggerFired)
                                    return status;
                                GameView.instance.screen.inTrigger = true;
                                GameView.instance.screen.triggerFired = true;
                                GameView.instance.screen.hasPendingScript = true;
                                GameView.instance.screen.pendingScript = next.script;
                                return status;
                            }
                        }
                        GameView.instance.screen.inTrigger = false;
                        GameView.instance.screen.triggerFired = false;
                    } 
                }
            }
        }
        return status;
    }

    /**
     * Releases the role before removing it, so its screen entries and image are freed. Returns
     * false for an unknown unitId.
     */
    public final boolean remove(int unitId) {
        if (roles.containsKey(unitId)) {
            ((Role) this.roles.get(unitId)).release();
            this.roles.remove(unitId);
            return true;
        }
        return false;
    }

    public final Role get(int unitId) {
        if (this.roles.containsKey(unitId))
            return (Role) this.roles.get(unitId);
        return null;
    }

    /**
     * After this the table is null, so the list must not be used again.
     */
    public final void dispose() {
        Enumeration e = this.roles.elements();
        while (e.hasMoreElements()) {
            Role role = (Role) e.nextElement();
            role.release();
        } this.roles.clear();
        this.roles = null;
    }

    /**
     * Per role: nine ints of identity, position and start, then actionType and, only when it is
     * non-zero, three ints and a long. Next come the primary and secondary ids, or -1 for each,
     * and finally the count and each expression value.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.roles.size());
        for (Enumeration e = this.roles.elements(); e.hasMoreElements();) {
            Role next = (Role) e.nextElement();
            stream.writeInt(next.playerType);
            stream.writeInt(next.unitId);
            stream.writeInt(next.roleId);
            stream.writeInt(next.x);
            stream.writeInt(next.y);
            stream.writeInt(next.direction);
            stream.writeInt(next.height);
            stream.writeInt(next.startX);
            stream.writeInt(next.startY);
            stream.writeInt(next.actionType);
            if (next.actionType != 0) {
                stream.writeInt(next.actionId);
                stream.writeInt(next.actionParam);
                stream.writeInt(next.actionStep);
                stream.writeLong(next.actionTime);
            }
            if (next.primary != null)
                stream.writeInt(next.primary.id);
            else
                stream.writeInt(-1);
            if (next.secondary != null)
                stream.writeInt(next.secondary.id);
            else
                stream.writeInt(-1);
            int length = next.roleData.values.length;
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeInt(next.roleData.values[i]);
            }
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        // Each role is built even when its unitId is negative, which reads its part of the stream
        // and its definition, but only non-negative ids are kept. Existing entries are not cleared
        // first.
        for (int len = stream.readInt(); len-- > 0;) {
            Role role = new Role(stream);
            if (role.unitId >= 0)
                this.roles.put(role.unitId, role);
        }
    }
}
