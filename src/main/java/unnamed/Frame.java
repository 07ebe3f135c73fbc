/*
 * Reads a list of image pieces from the stream, each with a frame id, sheet, position and a few
 * style bytes, then loads their images through ImageCache and computes the rectangle that covers
 * every piece. The constructor must run read, reload and computeBounds in that order, since the
 * later steps loop over the arrays that read fills. Drawing either clips pieces against a view
 * rectangle or draws them all at an offset. setFrame swaps which image a piece shows while
 * originalFrameIds keeps the ids from the stream, so the swap can be undone; release and dispose
 * unload the current images.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Frame
{
    /**
     * Ids as read from the stream; setFrame matches against these and restores from them.
     */
    private int[] originalFrameIds;
    /**
     * Ids currently drawn and loaded; they differ from originalFrameIds only after setFrame.
     */
    private int[] frameIds;
    private byte[] sheets;
    private byte[] palettes;
    private byte[] opacities;
    private short[] xs;
    private short[] ys;
    /**
     * Union of all pieces once computeBounds has run, or an empty Rect when count is 0.
     */
    public Rect bounds;
    public int count;
    /**
     * Static, so every Frame shares it; getRect fills it and reads it back straight away.
     */
    private static Rect scratchRect = new Rect();
    /**
     * Per-instance scratch that both draw methods refill for each piece.
     */
    private Rect tempRect = new Rect();

    public Frame(DataInputStream dis)
    {
        read(dis);
        reload();
        computeBounds();
    }

    /**
     * Position comes from the piece's stored offset, size from the image rect of its current frame
     * id and sheet.
     */
    public final void getRect(int frameIndex, Rect out)
    {
        ImageCache.getFrameRectInto(frameIds[frameIndex], sheets[frameIndex], scratchRect);
        out.x = xs[frameIndex];
        out.y = ys[frameIndex];
        out.width = scratchRect.width;
        out.height = scratchRect.height;
    }

    /**
     * bounds holds this piece's rect only during the draw and the combined bounds again on return.
     * The piece's offset is drawn relative to x and y.
     */
    public final void drawFrame(int frameIndex, Graphics g, int x, int y)
    {
        Rect whole = bounds;
        bounds = ImageCache.getFrameRect(frameIds[frameIndex], sheets[frameIndex]);
        ImageCache.drawFrame(g, frameIds[frameIndex], sheets[frameIndex], xs[frameIndex] - x, ys[frameIndex] - y, 0);
        bounds = whole;
    }

    /**
     * Draws only the pieces that overlap the view cx, cy, cw, ch, shifted so the view's corner
     * lands at 0,0.
     */
    public final void draw(Graphics g, int cx, int cy, int cw, int ch)
    {
        for (int i = 0; i < count; i++)
        {
            ImageCache.getFrameRectInto(frameIds[i], sheets[i], tempRect);
            // Skips pieces that end above the view, e.g. ys 10 with height 20 and cy 40: 30 < 40,
            // so skipped.
            if (ys[i] + tempRect.height < cy)
            {
                continue;
            }
            // entries are sorted by y, so nothing below the clip follows
            if (ys[i] > cy + ch)
            {
                break;
            }
            // The y checks only prune rows; a piece can still lie left or right of the view.
            if(Util.overlaps(cx, cy, cw, ch, xs[i], ys[i], tempRect.width, tempRect.height))
            {
                // Example: a piece at 130,70 with cx 100 and cy 50 is drawn at 30,20.
                ImageCache.drawClipped(g, frameIds[i], sheets[i], xs[i] - cx, ys[i] - cy, tempRect.width, tempRect.height, 0);
            }
        }
    }

    /**
     * Unlike drawFrame, x and y are added to each offset, and no piece is tested against a view.
     */
    public final void draw(Graphics g, int x, int y)
    {
        for (int i = 0; i < count; i++)
        {
            ImageCache.getFrameRectInto(frameIds[i], sheets[i], tempRect);
            ImageCache.drawClipped(g, frameIds[i], sheets[i], xs[i] + x, ys[i] + y, tempRect.width, tempRect.height, 0);
        }
    }

    public final void reload()
    {
        for (int i = 0; i < count; i++)
        {
            ImageCache.loadImage(frameIds[i]);
        }
    }

    /**
     * The arrays stay in place, so reload can load the same ids again.
     */
    public final void release()
    {
        for (int i = 0; i < count; i++)
        {
            ImageCache.unloadImage(frameIds[i]);
        }
    }

    /**
     * Shifts every piece, and the bounds, by tx and ty.
     */
    public final void move(int tx, int ty)
    {
        for (int i = 0; i < count; i++)
        {
            xs[i] += tx;
            ys[i] += ty;
        }
        // bounds is shifted rather than recomputed; that keeps it exact because each piece moves
        // by the same amount.
        bounds.x += tx;
        bounds.y += ty;
    }

    private void computeBounds()
    {
        // collect the right and bottom edges first, then turn them into width and height
        bounds = null;
        for (int i = 0; i < count; i++)
        {
            Rect rect = ImageCache.getFrameRect(frameIds[i], sheets[i]);
            if (bounds == null)
            {
                // Here width and height hold the right and bottom edges, e.g. a piece at 5,8 sized
                // 10 by 4 gives 5,8,15,12.
                bounds = new Rect(xs[i], ys[i], xs[i] + rect.width, ys[i] + rect.height);
                continue;
            }
            if (xs[i] < bounds.x)
            {
                bounds.x = xs[i];
            }
            if (ys[i] < bounds.y)
            {
                bounds.y = ys[i];
            }
            int edge;
            if ((edge = xs[i] + rect.width) > bounds.width)
            {
                bounds.width = edge;
            }
            if ((edge = ys[i] + rect.height) > bounds.height)
            {
                bounds.height = edge;
            }
        }
        if (bounds == null)
        {
            // With no pieces, bounds is an empty Rect rather than null, so move can still shift
            // it.
            bounds = new Rect();
            return;
        }
        else
        {
            // Example: pieces at x 5 width 10 and x 20 width 6 give edges 5 and 26, so width
            // becomes 21.
            bounds.width -= bounds.x;
            bounds.height -= bounds.y;
            return;
        }
    }

    public final void dispose()
    {
        // release must run before frameIds is cleared, because it reads the ids it unloads.
        release();
        frameIds = null;
        originalFrameIds = null;
        sheets = null;
        palettes = null;
        opacities = null;
        xs = null;
        ys = null;
        bounds = null;
    }

    private void read(DataInputStream dis)
    {
        try
        {
            // Per piece: an unsigned byte id from 0 to 255, signed bytes for sheet, palette and
            // opacity, one skipped byte, then x and y as shorts.
            count = dis.readShort();
            frameIds = new int[count];
            originalFrameIds = new int[count];
            sheets = new byte[count];
            palettes = new byte[count];
            opacities = new byte[count];
            xs = new short[count];
            ys = new short[count];
            for (int i = 0; i < count; i++)
            {
                originalFrameIds[i] = dis.readUnsignedByte();
                frameIds[i] = originalFrameIds[i];
                sheets[i] = dis.readByte();
                palettes[i] = dis.readByte();
                opacities[i] = dis.readByte();
                // This byte is read only to keep the stream aligned for the x and y that follow.
                dis.readByte();
                xs[i] = dis.readShort();
                ys[i] = dis.readShort();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Replaces every piece whose original id is image, whatever it currently shows, unloading the
     * old image and loading the new one.
     */
    public final void setFrame(int image, int replacement)
    {
        // -1 restores all original frames
        if (replacement == -1)
        {
            for (int k = 0; k < count; k++)
            {
                // Every piece gets an unload and a load, even one that was never replaced, in
                // which case both use the same id.
                ImageCache.unloadImage(frameIds[k]);
                frameIds[k] = originalFrameIds[k];
                ImageCache.loadImage(frameIds[k]);
            }

            return;
        }
        for (int l = 0; l < count; l++)
        {
            // Matching is by original id, e.g. setFrame(3, 7) then setFrame(3, 9) leaves the piece
            // read as 3 showing 9 and unloads 7.
            if (originalFrameIds[l] == image)
            {
                ImageCache.unloadImage(frameIds[l]);
                frameIds[l] = replacement;
                ImageCache.loadImage(replacement);
            }
        }
    }
}
