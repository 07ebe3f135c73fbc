package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing request that script op 74 makes (a paid SMS on the phone). Billing
 * is not part of this engine: every request answers unpaid.
 */
public final class KeyMapper
{
    public KeyMapper(MIDlet midlet)
    {
    }

    public final boolean lookup(int request)
    {
        return false;
    }
}
