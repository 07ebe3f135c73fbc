/*
 * Wraps each int key in an Integer before calling the inherited Hashtable method, so an int key
 * and the same value already boxed as an Integer reach the same entry.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A Hashtable keyed by ints.
 */
public final class IntHashtable extends Hashtable
{
    public IntHashtable()
    {
    }

    public IntHashtable(int initialCapacity)
    {
        super(initialCapacity);
    }

    public final boolean containsKey(int key)
    {
        return containsKey(new Integer(key));
    }

    public final Object get(int key)
    {
        return get(new Integer(key));
    }

    public final Object put(int key, Object value)
    {
        return put(new Integer(key), value);
    }

    public final Object remove(int key)
    {
        return remove(new Integer(key));
    }
}
