package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The loaded animations, one ActionPlayer per /Actions id, each with a reference count.
 */
public final class TexturePool
{
    public IntHashtable players = new IntHashtable();
    /**
     * Set by script op 48 when the part it drew has a hit box.
     */
    public boolean collided;
    private int[] refCounts;

    public TexturePool(int capacity)
    {
        refCounts = new int[capacity];
    }

    /**
     * Returns null for an id that is not loaded.
     */
    public final ActionPlayer get(int id)
    {
        return (ActionPlayer) players.get(id);
    }

    /**
     * Loads the player on its first reference; ids outside the capacity give null.
     */
    public final ActionPlayer acquire(int id, int level)
    {
        if (id < 0 || id >= refCounts.length)
        {
            return null;
        }
        // Post-increment: the player is made only when the count was 0 before this call; later
        // acquires ignore level.
        if (refCounts[id]++ == 0)
        {
            players.put(id, new ActionPlayer(id, level));
        }
        return get(id);
    }

    /**
     * Unloads the player at its last reference; returns false when it was not loaded.
     */
    public final boolean release(int id)
    {
        // An id with a count of 0 is refused, so counts never go below 0.
        if (id < 0 || id >= refCounts.length || refCounts[id] == 0)
        {
            return false;
        }
        if (--refCounts[id] == 0)
        {
            get(id).unload();
            // Removed only after unload, since get needs the entry still present.
            players.remove(id);
        }
        return true;
    }

    /**
     * Layout: an int count, then per player its id, level, reference count, layer byte, action,
     * frame and the loop and finished flags.
     */
    public final void write(DataOutputStream output) throws IOException
    {
        output.writeInt(players.size());
        for (Enumeration e = players.elements(); e.hasMoreElements();)
        {
            ActionPlayer player = (ActionPlayer) e.nextElement();
            output.writeInt(player.id);
            output.writeInt(player.level);
            // Every loaded id is below the capacity because acquire refuses the rest, so this
            // index holds.
            output.writeInt(refCounts[player.id]);
            output.writeByte(player.layer);
            output.writeInt(player.currentAction);
            output.writeInt(player.actionIndex);
            output.writeBoolean(player.loop);
            output.writeBoolean(player.finished);
        }
    }

    public final void read(DataInputStream input) throws IOException
    {
        // Fields are read in exactly the order write writes them.
        for (int count = input.readInt(); count > 0; count--)
        {
            ActionPlayer player = acquire(input.readInt(), input.readInt());
            // acquire just bumped the count; the saved count replaces it.
            refCounts[player.id] = input.readInt();
            player.layer = input.readByte();
            player.playAction(input.readInt(), true);
            player.setFrame(input.readInt());
            player.loop = input.readBoolean();
            player.finished = input.readBoolean();
        }
    }
}
