/*
 * Loads a shared table of names and byte codes from the /Roles/setup resource into static fields,
 * and indexOf uses it to map a code to its position; Expression stores its entries at those
 * positions. getRoleValue separately reads an attribute from the role that GameView's data selects
 * through resourceIds[6].
 */
package unnamed;

import java.io.DataInputStream;

import LorveDor.Ast2Game.GameView;

public final class RoleTable
{
    /**
     * Returns 1, not 0, when there are no roles or that role is missing.
     */
    public static int getRoleValue(byte code)
    {
        if(GameView.instance.data.roles == null)
        {
            return 1;
        }
        Role role = GameView.instance.data.roles.get(GameView.instance.data.resourceIds[6]);
        if(role == null)
        {
            return 1;
        }
        return role.getAttribute(code);
    }

    /**
     * Returns the position of code in the loaded code table, or -1 if absent; the table loads
     * lazily on first use and loads again while it is still empty.
     */
    public static int indexOf(byte code)
    {
        if(count == 0 || codes == null)
        {
            new RoleTable();
        }
        // The first match wins, so a duplicated code always resolves to its earliest position.
        for(int i = 0; i < count; i++)
        {
            if(code == codes[i])
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips four header bytes, reads a short count, then reads name and code pairs; on any
     * exception it returns quietly and keeps whatever was already read.
     */
    private static void loadTable(DataInputStream dataInputStream)
    {
        try
        {
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            count = dataInputStream.readShort();
            names = new String[count];
            codes = new byte[count];
            for(int i = 0; i < count; i++)
            {
                names[i] = StreamUtil.readString(dataInputStream);
                codes[i] = dataInputStream.readByte();
            }

        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Nothing is stored on the instance; constructing one reloads the static table, and the stream
     * is closed after loading.
     */
    public RoleTable()
    {
        DataInputStream dataInputStream = StreamUtil.open("/Roles/setup");
        loadTable(dataInputStream);
        StreamUtil.close(dataInputStream);
    }

    private static String names[];
    private static byte codes[];
    private static int count;
}
