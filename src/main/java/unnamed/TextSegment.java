/*
 * Marks where a colour starts in wrapped text and which colour it uses.
 */
package unnamed;

public final class TextSegment
{
    int lineIndex;
    int charOffset;
    int segmentIndex;
    int imageIndex;

    public TextSegment(TextLayout textLayout)
    {
    }
}
