/*
 * Reads a short count and then that many rectangles, each built from four consecutive shorts, into
 * rects; the whole read runs once from the constructor.
 */
package unnamed;

import java.io.DataInputStream;

public final class CollisionBoxes
{
    public int count;
    public Rect[] rects;

    public CollisionBoxes(DataInputStream dis)
    {
        read(dis);
    }

    private void read(DataInputStream dis)
    {
        try
        {
            count = dis.readShort();
            rects = new Rect[count];
            for (int i = 0; i < count; i++)
            {
                rects[i] = new Rect(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
            }
        }
        catch (Exception e)
        {
        }
    }
}
