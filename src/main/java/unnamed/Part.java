package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One part of an animation: a hit box (all zero for none) and the frame of image pieces drawn
 * for it. Read from /Actions/<id> as four shorts (x, y, width, height), then a Frame block.
 */
public final class Part
{
    public Rect box;
    public Object tag;
    public Frame frame;

    public Part(DataInputStream input) throws IOException
    {
        // Java evaluates arguments left to right, so the shorts are read as x, y, width, then
        // height.
        box = new Rect(input.readShort(), input.readShort(), input.readShort(), input.readShort());
        frame = new Frame(input);
    }
}
