/*
 * Stores one image's frame source rectangles and offset pairs in parallel arrays sized by the
 * frame count read with that image. Lookups return null for an index outside that count, for a
 * count of 0, and after release().
 */
package unnamed;

public final class FrameSet
{
    public Rect[] rects;
    public Offset[] offsets;
    /**
     * Kept apart from the arrays so the bounds checks still work after release() nulls them; a
     * count of 0 leaves both arrays null.
     */
    private int count;
    
    public FrameSet(int count)
    {
        this.count = count;
        
        if (count == 0)
        {
            this.rects = null;
            this.offsets = null;
        }
        else
        {
            this.rects = new Rect[count];
            this.offsets = new Offset[count];
        }
    }
    
    public final void release()
    {
        if (rects != null) for (int i = 0; i < rects.length; i++) rects[i] = null;
        rects = null;
        
        if (offsets != null) for (int i = 0; i < offsets.length; i++) offsets[i] = null;
        offsets = null;
    }
    
    public final Rect getRect(int index)
    {
        if (index < 0 || index >= count) return null;
        
        if (rects == null) return null;
        
        return rects[index];
    }
    
    /**
     * Copies the four fields into the caller's buffer rather than handing back the stored Rect;
     * out must be non-null.
     */
    public final Rect getRectInto(int index, Rect out)
    {
        if (index < 0 || index >= count) return null;
        
        if (rects == null) return null;
        
        Rect src = rects[index];
        out.x = src.x;
        out.y = src.y;
        out.width = src.width;
        out.height = src.height;
        
        return out;
    }
};
