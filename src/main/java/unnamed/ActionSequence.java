package unnamed;

/**
 * One action of an ActionPlayer: for each step, the part shown and how many draws it is held.
 */
public final class ActionSequence
{
    public short[] spriteIndices;
    public short[] holdTimes;
    public int length;

    public ActionSequence(int length)
    {
        this.length = length;
        // Parallel arrays: index step of each describes the same step of the action.
        spriteIndices = new short[length];
        holdTimes = new short[length];
    }

    /**
     * No bounds check here: step must be 0 to length - 1.
     */
    public final short frameAt(int step)
    {
        return spriteIndices[step];
    }

    public final int length()
    {
        return length;
    }
}
