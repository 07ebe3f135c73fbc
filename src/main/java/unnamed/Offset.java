/*
 * Pair of frame offsets, built for each frame from two shorts the image loader reads.
 */
package unnamed;

public final class Offset
{
    public Offset()
    {
    }
    
    public Offset(int x, int y)
    {
    }
}
