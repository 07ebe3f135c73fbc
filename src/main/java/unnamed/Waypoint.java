/*
 * Reads one path point: x and y as shorts, one skipped byte, then the pause length and the heading
 * byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Waypoint
{
    public int x;
    public int y;
    public byte delay;
    public byte direction;

    public Waypoint(DataInputStream dis) throws IOException
    {
        x = dis.readShort();
        y = dis.readShort();
        dis.readByte();
        delay = dis.readByte();
        direction = dis.readByte();
    }
}
