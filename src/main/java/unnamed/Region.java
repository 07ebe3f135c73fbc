package unnamed;

/**
 * The type of TextLayout's background, which is only ever null.
 */
public final class Region
{
}
