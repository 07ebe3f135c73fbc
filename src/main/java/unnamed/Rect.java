/*
 * Four public ints hold a rectangle's place and size; the static set overwrites all four on any
 * Rect, and the four-int constructor fills itself through it.
 */
package unnamed;

/**
 * A rectangle: position and size.
 */
public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect()
    {
    }

    public Rect(int x, int y, int width, int height)
    {
        set(x, y, width, height, this);
    }

    public static void set(int x, int y, int width, int height, Rect out)
    {
        out.x = x;
        out.y = y;
        out.width = width;
        out.height = height;
    }
}
