/*
 * Keeps int values under int keys in ValueEntry records, and getValue returns 0 for absent keys.
 * save writes a count, then key and value pairs in the table's enumeration order. load reads that
 * same layout and merges it, updating existing entries and adding new ones without clearing keys
 * the stream lacks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class ValueStore
{
    public final int getValue(int key)
    {
        if(values.containsKey(key))
        {
            ValueEntry entry = (ValueEntry)values.get(key);
            return entry.value;
        } else
        {
            return 0;
        }
    }

    public final void save(DataOutputStream dataOutputStream)
        throws IOException
    {
        dataOutputStream.writeInt(values.size());
        for(Enumeration e = values.elements(); e.hasMoreElements();)
        {
            ValueEntry entry = (ValueEntry)e.nextElement();
            dataOutputStream.writeInt(entry.key);
            dataOutputStream.writeInt(entry.value);
        }

    }

    public final void load(DataInputStream dataInputStream)
        throws IOException
    {
        int count = dataInputStream.readInt();
        for(int i = 0; i < count; i++)
        {
            int key = dataInputStream.readInt();
            int value = dataInputStream.readInt();
            ValueEntry entry;
            if(values.containsKey(key))
            {
                entry = (ValueEntry)values.get(key);
                entry.value = value;
            } else
            {
                // A new entry takes the key and three zero arguments, then the loaded value.
                entry = new ValueEntry(key, 0, 0, 0);
                entry.value = value;
                values.put(key, entry);
            }
        }

    }

    public IntHashtable values = new IntHashtable();
}
