/*
 * Reads a table of map entries into parallel arrays indexed by entry number, then moves each entry
 * back and forth along its waypoint path, one step per call. Movement state persists between calls
 * in waypointIndex for the point last reached, forward for the direction of travel, waiting for a
 * pause at that point and timers for the ticks spent paused. advance steps every qualifying entry
 * by a fixed 4 units and can deactivate type 1 entries that touch a role of scene; moveActor steps
 * a single entry through a Role that performs the move and reports success. read fills everything
 * at construction, and scene is never assigned in this class.
 */
package unnamed;

import java.io.DataInputStream;

import LorveDor.Ast2Game.GameView;

public final class MapData
{
    public int[] levels;
    public int[] x;
    /**
     * Current positions; read replaces them with each path's first waypoint, and advance and
     * moveActor change them afterwards.
     */
    public int[] y;
    public byte[] types;
    public byte[] layers;
    public byte[] flags;
    public Rect[] bounds;
    /**
     * Entry totals for layers 0, 1 and 2, stored only after the whole table has been read.
     */
    private int[] counts;
    /**
     * One path per entry; the entry starts at waypoint 0 and walks between neighbouring points.
     */
    public Waypoint[][] waypoints;
    /**
     * Ticks spent paused at the current point, compared as timers >> 3 with that point's delay, so
     * each unit of delay lasts 8 ticks.
     */
    public int[] timers;
    /**
     * Index of the point last reached; the next target is one above it when forward is set and one
     * below it otherwise.
     */
    public int[] waypointIndex;
    public boolean[] forward;
    /**
     * True while paused at waypointIndex, and also at the start when the first waypoint has a
     * positive delay.
     */
    public boolean[] waiting;
    /**
     * Starts true for every entry; when it is false, advance and moveActor both skip the entry.
     */
    public boolean[] active;
    public int[] roleIds;
    /**
     * Key into GameView's texture table in advance; a file value of -1 is replaced by -2, -3 and
     * so on.
     */
    public int[] ids;
    public int[] unitIds;
    public String[] loadScript;
    public String[] eventScript;
    public String[] attackScript;
    public String[] defenseScript;
    public int count;
    /**
     * Roles that type 1 entries are tested against in advance; while it is null that test is
     * skipped.
     */
    public TileMap scene;

    public MapData(DataInputStream dis, int mapIndex)
    {
        read(dis);
    }

    /**
     * Runs one tick for every entry that has a negative role id, is active and has at least two
     * waypoints. Each call either counts down a wait or moves the entry 4 units along its current
     * leg.
     */
    public final void advance()
    {
        if (count == 0)
        {
            return;
        }
        for (int i = 0; i < count; i++)
        {
            // roleIds holds the file value minus one, so only a stored value of 0 or less lets
            // this method move the entry.
            if (roleIds[i] >= 0)
            {
                continue;
            }
            if (!active[i])
            {
                continue;
            }
            // A one-point path has nowhere to go, so its entry is left where it is.
            int wpl = waypoints[i].length;
            if (wpl == 1)
            {
                continue;
            }
            // w0 is the point last reached; its delay sets the pause there, and its direction sets
            // the heading of the forward leg that leaves it.
            Waypoint w0 = waypoints[i][waypointIndex[i]];
            if (waiting[i])
            {
                timers[i]++;
                // Example: delay 2 ends the wait once timers reaches 16, since 16 >> 3 is 2; a
                // delay of 0 or less ends it on the first tick.
                if (timers[i] >> 3 >= w0.delay)
                {
                    timers[i] = 0;
                    if (forward[i])
                    {
                        if (waypointIndex[i] >= wpl - 1)
                        {
                            // a path whose end lies on its start loops, otherwise it turns back
                            if (Util.overlaps(waypoints[i][0].x, waypoints[i][0].y, 1, 1, waypoints[i][wpl - 1].x, waypoints[i][wpl - 1].y, 16, 16))
                            {
                                // The position stays at the last point; the next leg heads for
                                // waypoint 1 using waypoint 0's direction.
                                waypointIndex[i] = 0;
                                forward[i] = true;
                            }
                            else
                            {
                                // The index stays on the last point, so the next leg targets wpl -
                                // 2 and runs backward.
                                forward[i] = false;
                            }
                        }
                    }
                    else if (waypointIndex[i] == 0)
                    {
                        // Reaching index 0 while going back flips travel to forward; at any other
                        // point it keeps going back.
                        forward[i] = true;
                    }
                    // Movement resumes on the next call, not this one.
                    waiting[i] = false;
                }
            }
            else
            {
                // Because the checks above reverse travel at both ends, this index stays between 0
                // and wpl - 1.
                int wpIndex = forward[i] ? (waypointIndex[i] + 1) : (waypointIndex[i] - 1);
                Waypoint wpn = waypoints[i][wpIndex];
                if (forward[i])
                {
                    // Forward legs use the departure point's direction: 0 decreases y, 1 increases
                    // y, 2 decreases x and 3 increases x. Any other value moves nothing, so the
                    // entry never finishes the leg.
                    switch (w0.direction)
                    {
                        case 0:
                            y[i] -= 4;
                            // Overshoot snaps to the target, e.g. y 50 toward 48 steps to 46, then
                            // takes the target's x and y and starts a wait there.
                            if (y[i] <= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                        case 1:
                            y[i] += 4;
                            if (y[i] >= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                        case 2:
                            x[i] -= 4;
                            if (x[i] <= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                        case 3:
                            x[i] += 4;
                            if (x[i] >= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                    }
                }
                else
                {
                    // Backward legs reverse the target's own direction so the leg is retraced on
                    // the same axis; direction 0 now increases y.
                    switch (wpn.direction)
                    {
                        case 0:
                            y[i] += 4;
                            if (y[i] >= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                        case 1:
                            y[i] -= 4;
                            if (y[i] <= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                        case 2:
                            x[i] += 4;
                            if (x[i] >= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                        case 3:
                            x[i] -= 4;
                            if (x[i] <= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                            break;
                    }
                }
            }
            // The player comes from GameView's texture table under ids[i]. This lookup also runs
            // on wait ticks, so the touch test below can stop a paused entry too.
            ActionPlayer player = GameView.instance.data.textures.get(ids[i]);
            // type 1 stops moving once it touches one of the scene's roles
            if (types[i] == 1 && scene != null)
            {
                boolean touched = false;
                // The hit box is taken at the entry's position after this tick's step.
                Rect box = player.getHitBox(x[i], y[i]);
                int len = scene.objects.size();
                // One overlapping role is enough, and the loop stops at the first one.
                for (int j = 0; j < len; j++)
                {
                    Role role = (Role)scene.objects.get(j);
                    Rect roleBox = role.player.getHitBox(role.x, role.y);
                    if (Util.intersects(box, roleBox))
                    {
                        touched = true;
                        break;
                    }
                }

                if (touched)
                {
                    // The entry stays where it is and is skipped from now on, because nothing in
                    // this class sets active back to true.
                    active[i] = false;
                }
            }
        }
    }

    /**
     * Same path logic as advance, but role drives the step. The stored position moves only when
     * role.tryMove returns -1, and it moves by role.getMoveCost instead of 4. The role id is not
     * checked here. Nothing happens when count is 0, role is null, or i is outside 0 to count-1.
     */
    public final void moveActor(Role role, int i)
    {
        if (count == 0)
        {
            return;
        }
        if (role == null)
        {
            return;
        }
        if (i < 0 || i >= count)
        {
            return;
        }
        if (!active[i])
        {
            return;
        }
        int wpl = waypoints[i].length;
        if (wpl == 1)
        {
            return;
        }
        Waypoint w0 = waypoints[i][waypointIndex[i]];
        if (waiting[i])
        {
            // Direction -1 is passed to the role on every waiting tick, including the tick that
            // ends the wait.
            role.setDirection((byte) -1);
            timers[i]++;
            if (timers[i] >> 3 >= w0.delay)
            {
                timers[i] = 0;
                if (forward[i])
                {
                    if (waypointIndex[i] >= wpl - 1)
                    {
                        if (Util.overlaps(waypoints[i][0].x, waypoints[i][0].y, 1, 1, waypoints[i][wpl - 1].x, waypoints[i][wpl - 1].y, 16, 16))
                        {
                            waypointIndex[i] = 0;
                            forward[i] = true;
                        }
                        else
                        {
                            forward[i] = false;
                        }
                    }
                }
                else if (waypointIndex[i] == 0)
                {
                    forward[i] = true;
                }
                waiting[i] = false;
            }
        }
        else
        {
            // Unlike advance, no role-touch test follows the step here.
            int wpIndex = forward[i] ? (waypointIndex[i] + 1) : (waypointIndex[i] - 1);
            Waypoint wpn = waypoints[i][wpIndex];
            if (forward[i])
            {
                switch (w0.direction)
                {
                    case 0:
                        // The position advances only on -1; any other result leaves x and y
                        // unchanged, so the same leg is tried again on the next call.
                        if (role.tryMove((byte) 0) == -1)
                        {
                            // The step is the role's move cost, and overshoot snaps as in advance,
                            // e.g. y 50 with cost 6 toward 46 gives 44, which snaps to 46.
                            y[i] -= role.getMoveCost();
                            if (y[i] <= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                    case 1:
                        if (role.tryMove((byte) 1) == -1)
                        {
                            y[i] += role.getMoveCost();
                            if (y[i] >= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                    case 2:
                        if (role.tryMove((byte) 2) == -1)
                        {
                            x[i] -= role.getMoveCost();
                            if (x[i] <= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                    case 3:
                        if (role.tryMove((byte) 3) == -1)
                        {
                            x[i] += role.getMoveCost();
                            if (x[i] >= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                }
            }
            else
            {
                // Going backward, the byte passed to tryMove is the reverse of wpn.direction, with
                // 0 and 1 swapped and 2 and 3 swapped, matching the axis changes below.
                switch (wpn.direction)
                {
                    case 0:
                        if (role.tryMove((byte) 1) == -1)
                        {
                            y[i] += role.getMoveCost();
                            if (y[i] >= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                    case 1:
                        if (role.tryMove((byte) 0) == -1)
                        {
                            y[i] -= role.getMoveCost();
                            if (y[i] <= wpn.y)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                    case 2:
                        if (role.tryMove((byte) 3) == -1)
                        {
                            x[i] += role.getMoveCost();
                            if (x[i] >= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                    case 3:
                        if (role.tryMove((byte) 2) == -1)
                        {
                            x[i] -= role.getMoveCost();
                            if (x[i] <= wpn.x)
                            {
                                y[i] = wpn.y;
                                x[i] = wpn.x;
                                waypointIndex[i] = wpIndex;
                                waiting[i] = true;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each entry holds: level, x and y as shorts; type, layer and flags as bytes; four shorts for
     * bounds; role id, unit id and animation id as shorts; four strings; then a short waypoint
     * count and that many waypoints.
     */
    private void read(DataInputStream dis)
    {
        try
        {
            // Each array is sized by this count, so entry i lives at index i in every array.
            count = dis.readShort();
            levels = new int[count];
            x = new int[count];
            y = new int[count];
            types = new byte[count];
            layers = new byte[count];
            flags = new byte[count];
            bounds = new Rect[count];
            // counts tallies layers 0, 1 and 2 only; other layer values are not counted.
            counts = new int[3];
            timers = new int[count];
            waypointIndex = new int[count];
            forward = new boolean[count];
            waiting = new boolean[count];
            active = new boolean[count];
            waypoints = new Waypoint[count][];
            roleIds = new int[count];
            unitIds = new int[count];
            ids = new int[count];
            loadScript = new String[count];
            eventScript = new String[count];
            attackScript = new String[count];
            defenseScript = new String[count];
            // The tallies stay in locals and reach counts only after the loop, so a read that
            // fails partway leaves every count at zero.
            int c0 = 0;
            int c1 = 0;
            int c2 = 0;
            // entries without an id get unique negative ids
            int nid = -2;
            for (int i = 0; i < count; i++)
            {
                // Every entry starts active at index 0, moving forward; waiting is decided once
                // its waypoints are read.
                forward[i] = true;
                active[i] = true;

                levels[i] = dis.readShort();
                x[i] = dis.readShort();
                y[i] = dis.readShort();
                types[i] = dis.readByte();
                layers[i] = dis.readByte();
                flags[i] = dis.readByte();
                bounds[i] = new Rect(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
                if (layers[i] == 0)
                {
                    c0++;
                }
                if (layers[i] == 1)
                {
                    c1++;
                }
                if (layers[i] == 2)
                {
                    c2++;
                }
                roleIds[i] = dis.readShort();
                // Example: a stored 0 becomes -1, which advance moves, while a stored 1 becomes 0,
                // which advance skips.
                roleIds[i]--;
                unitIds[i] = dis.readShort();
                ids[i] = dis.readShort();
                if (ids[i] == -1)
                {
                    // Example: the first two entries with id -1 get -2 and -3, so they differ from
                    // -1 and from each other.
                    ids[i] = nid--;
                }
                String loadName;
                // A null or empty name gives null, and anything else gets ".scr" appended, e.g.
                // "open" becomes "open.scr"; the same rule applies to the three names that follow.
                if ((loadName = StreamUtil.readString(dis)) != null && !loadName.equals(""))
                {
                    loadScript[i] = loadName + ".scr";
                }
                else
                {
                    loadScript[i] = null;
                }
                String eventName;
                if ((eventName = StreamUtil.readString(dis)) != null && !eventName.equals(""))
                {
                    eventScript[i] = eventName + ".scr";
                }
                else
                {
                    eventScript[i] = null;
                }
                String attackName;
                if ((attackName = StreamUtil.readString(dis)) != null && !attackName.equals(""))
                {
                    attackScript[i] = attackName + ".scr";
                }
                else
                {
                    attackScript[i] = null;
                }
                String defenseName;
                if ((defenseName = StreamUtil.readString(dis)) != null && !defenseName.equals(""))
                {
                    defenseScript[i] = defenseName + ".scr";
                }
                else
                {
                    defenseScript[i] = null;
                }
                // Each Waypoint reads its own fields from the stream in turn.
                short wpl = dis.readShort();
                waypoints[i] = new Waypoint[wpl];
                for (int j = 0; j < wpl; j++)
                {
                    waypoints[i][j] = new Waypoint(dis);
                }
                // A positive first delay makes the entry pause at its start; otherwise it sets off
                // on the first call.
                if (waypoints[i][0].delay > 0)
                {
                    waiting[i] = true;
                }
                // The x and y read above are replaced by the first waypoint, so every path starts
                // at its first point.
                x[i] = waypoints[i][0].x;
                y[i] = waypoints[i][0].y;
            }
            counts[0] = c0;
            counts[1] = c1;
            counts[2] = c2;
        }
        catch (Exception e)
        {
            // On failure the trace is printed, and count and the arrays stay as they were when
            // reading stopped.
            e.printStackTrace();
        }
    }
}
