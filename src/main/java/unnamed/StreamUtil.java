package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading game resources. Strings are stored as DataOutputStream.writeUTF writes
 * them, and a file header is one such string.
 */
public final class StreamUtil
{
    /**
     * Returns null when the resource is missing.
     */
    public static DataInputStream open(String path)
    {
        InputStream input = path.getClass().getResourceAsStream(path);
        if (input == null)
        {
            return null;
        }
        return new DataInputStream(input);
    }

    public static void close(DataInputStream input)
    {
        // Accepts null so the result of open() can be passed straight in.
        if (input == null)
        {
            return;
        }
        try
        {
            input.close();
        }
        catch (IOException e)
        {
        }
    }

    public static String readString(DataInputStream input) throws IOException
    {
        return input.readUTF();
    }

    public static void skipHeader(DataInputStream input) throws IOException
    {
        // The header string is read and discarded.
        readString(input);
    }

    /**
     * Copies count ints from the table in resource name, starting at row and column, into slots
     * from slot on. The table is an int column count followed by its ints, row after row.
     * Returns how many ints were copied, or -1 when the resource is missing.
     */
    public static int readInto(String name, int[] slots, int row, int column, int count, int slot)
    {
        DataInputStream input = open(name);
        if (input == null)
        {
            return -1;
        }
        int copied = 0;
        try
        {
            // The first int is the column count. With 10 columns, row 2 and column 3 skip (2 * 10
            // + 3) * 4 = 92 bytes.
            input.skipBytes((row * input.readInt() + column) * 4);
            for (; copied < count; copied++)
            {
                slots[slot + copied] = input.readInt();
            }
        }
        catch (IOException e)
        {
        }
        close(input);
        // A table that ends early still returns the ints copied before its end, a number below
        // count.
        return copied;
    }
}
