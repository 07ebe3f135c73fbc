package unnamed;

/**
 * One entry of the colour table: a key and a colour packed as 0xRRGGBB.
 */
public final class ValueEntry
{
    public int key;
    public int value;

    public ValueEntry(int key, int red, int green, int blue)
    {
        this.key = key;
        set(red, green, blue);
    }

    public final void set(int red, int green, int blue)
    {
        // Each channel keeps only its low 8 bits: a red of 300 packs as 44.
        value = ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }
}
