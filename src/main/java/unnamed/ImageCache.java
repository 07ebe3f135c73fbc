/*
 * Loads images on demand from resource paths numbered by index, each with a companion stream of
 * frame rectangles, and counts references so an image and its frame set are dropped together when
 * the count returns to zero. The constructor must run first: its header read sizes every static
 * array that the static load and draw calls index into. Draw calls resolve a frame rectangle, or
 * the whole image when there is none, and shift it by the anchor. They then clip the Graphics to
 * that frame and draw the full image offset so only the frame shows. Separately, an instance steps
 * a small motion state machine that writes the shared offsetX and offsetY.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image cache with reference counting and per-image frame rectangles
public final class ImageCache
{
    // Values read from the image index header, one per image
    private int[] frameCounts;
    
    // Graphics context
    public Graphics graphics;
    
    // Cached image pool
    private static Image[] images; 
    
    // Reference counts for images
    private static int[] refCounts;
    
    // Frame definitions per image
    private static FrameSet[] frameSets; 
    
    /**
     * Set only by loadHeader; until then it is 0 and isInvalid rejects every index.
     */
    private static int imageCount;
    
    /**
     * Motion kind from setMotion: 1, 2 and 3 cycle horizontally, vertically and diagonally over
     * four steps; 4, 5 and 6 use the same axes over two steps; any other value leaves the offsets
     * as they are.
     */
    private int state = 0;
    private int stepX = 3, stepY = 3;
    /**
     * setMotion does not reset this, so a new motion resumes from the old phase; a phase of 2 or 3
     * carried into states 4 to 6 falls to their default branch and restarts at 1.
     */
    private int phase = 0;
    
    // Last drawn frame bounds
    private static Rect lastDrawn = new Rect();
    
    // Clip rectangle cache
    private static Rect clipBounds = new Rect();
    
    // Requested clip area at the draw position
    private static Rect destRect = new Rect();
    
    // Frame area at the draw position
    private static Rect srcRect = new Rect();
    
    // Frame source rect buffer
    private static Rect frameRect = new Rect();
    
    // Temporary rect pointer
    private static Rect frame;
    
    // Number rendering buffer
    private static int[] digits = new int[33];
    
    public static Image currentImage = null;
    
    public static int pending = 0;
    
    public static int mode = 0;
    
    // Current scroll state
    public static int offsetX = 0;
    public static int offsetY = 0;
    
    /**
     * Each construction rereads the header and replaces all static arrays, discarding any cached
     * images and reference counts.
     */
    public ImageCache()
    {
        loadHeader();
    }
    
    // === CLIPPED DRAWING === //
    
    public static void drawClipped(Graphics g, int imgIdx, int frameIdx, int x, int y, int clipW, int clipH, int anchor)
    {
        // Loading through getImage on first use also adds a reference to that image's count.
        Image img = getImage(imgIdx);
        if (img == null) return;
        
        // A null result, from an out-of-range frame index or a set with no frames, makes the whole
        // image the frame.
        if (frameSets[imgIdx].getRectInto(frameIdx, frameRect) == null)
        {
            Rect.set(0, 0, img.getWidth(), img.getHeight(), frameRect);
        }
        
        // Frames are always placed top-left here; the anchor argument is not applied
        int frameAnchor = 0;
        if (frameAnchor == 0) frameAnchor = Graphics.LEFT | Graphics.TOP;
        
        // fx and fy become the frame's top-left on screen; with the fixed top-left anchor both
        // switches leave them at x and y.
        int fx = x, fy = y;
        switch (frameAnchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER))
        {
            case Graphics.VCENTER: fy -= frameRect.height >> 1; break;
            case Graphics.BOTTOM:
            case Graphics.BASELINE: fy -= frameRect.height; break;
        }
        
        switch (frameAnchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER))
        {
            case Graphics.HCENTER: fx -= frameRect.width >> 1; break;
            case Graphics.RIGHT: fx -= frameRect.width; break;
        }
        
        // destRect is the caller's clipW by clipH window and srcRect the frame's own extent, both
        // placed at the same corner, so their intersection is the part of the frame allowed to
        // show.
        Rect.set(fx, fy, clipW, clipH, destRect);
        Rect.set(fx, fy, frameRect.width, frameRect.height, srcRect);
        
        boolean hasClip = false;
        
        Rect rectA = destRect;
        Rect rectB = srcRect;
        Rect output = clipBounds;
        
        // Example: a 32x16 frame with clipW 20 and clipH 40 at (10,5) gives cx 10, cy 5, cw
        // min(30,42)-10 = 20 and ch min(45,21)-5 = 16, a 20x16 clip.
        if (Util.overlaps(rectA.x, rectA.y, rectA.width, rectA.height, rectB.x, rectB.y, rectB.width, rectB.height))
        {
            int cx = Util.max(rectA.x, rectB.x);
            int cy = Util.max(rectA.y, rectB.y);
            int cw = Util.min(rectA.x + rectA.width, rectB.x + rectB.width) - cx;
            int ch = Util.min(rectA.y + rectA.height, rectB.y + rectB.height) - cy;
            
            if (output == null) output = new Rect();
            output.x = cx;
            output.y = cy;
            output.width = cw;
            output.height = ch;
            
            hasClip = true;
        }
        
        if (hasClip)
        {
            // Subtracting the frame's position in the sheet places the whole image so the frame
            // lands at (fx, fy); unlike drawFrame, lastDrawn is not updated and the clip stays set
            // afterwards.
            int drawX = fx - frameRect.x;
            int drawY = fy - frameRect.y;
            g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
            drawImage(g, img, drawX, drawY, 0);
        }
    }
    
    // === DRAW ANIMATION FRAME === //
    
    public static void drawFrame(Graphics g, int imgIdx, int frameIdx, int x, int y, int anchor)
    {
        Image img = getImage(imgIdx);
        if (img == null) return;
        
        // This is the stored Rect itself, so its values are copied into frameRect rather than
        // adjusted in place.
        frame = frameSets[imgIdx].getRect(frameIdx);
        
        if (frame == null)
        {
            frameRect.x = 0;
            frameRect.y = 0;
            frameRect.width = img.getWidth();
            frameRect.height = img.getHeight();
        }
        else
        {
            frameRect.x = frame.x;
            frameRect.y = frame.y;
            frameRect.width = frame.width;
            frameRect.height = frame.height;
        }
        
        if (anchor == 0) anchor = Graphics.LEFT | Graphics.TOP;
        
        // Example: BOTTOM|HCENTER with a 24x10 frame at (100,50) moves the top-left to (88,40).
        switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER))
        {
            case Graphics.BOTTOM:
            case Graphics.BASELINE:
                y -= frameRect.height;
                break;
            case Graphics.VCENTER:
                y -= frameRect.height >> 1;
                break;
        }
        
        switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER))
        {
            case Graphics.RIGHT:
                x -= frameRect.width;
                break;
            case Graphics.HCENTER:
                x -= frameRect.width >> 1;
                break;
        }
        
        int drawX = x - frameRect.x;
        int drawY = y - frameRect.y;
        
        // Clipping to the frame's screen rectangle, then drawing the whole sheet shifted by the
        // frame's sheet position, makes only that frame visible; the clip is left set.
        g.setClip(x, y, frameRect.width, frameRect.height);
        drawImage(g, img, drawX, drawY, 0);
        
        // Records the on-screen bounds of the frame just drawn; only drawFrame updates this.
        lastDrawn.x = x;
        lastDrawn.y = y;
        lastDrawn.width = frameRect.width;
        lastDrawn.height = frameRect.height;
    }
    
    /**
     * Always passes anchor 0, which MIDP treats as TOP|LEFT, because callers have already turned
     * their anchor into a top-left position.
     */
    private static void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        g.drawImage(img, x, y, 0);
    }
    
    /**
     * Loads the image if it is not cached, which adds a reference. Returns the stored Rect, shared
     * with later draws, or a new whole-image Rect when the frame index has no rectangle.
     */
    public static Rect getFrameRect(int imgIdx, int frameIdx)
    {
        if (images[imgIdx] == null) loadImage(imgIdx);
        Rect r = frameSets[imgIdx].getRect(frameIdx);
        if (r == null) return new Rect(0, 0, images[imgIdx].getWidth(), images[imgIdx].getHeight());
        return r;
    }
    
    /**
     * Same lookup as getFrameRect, but fills out so no Rect is allocated per call.
     */
    public static Rect getFrameRectInto(int imgIdx, int frameIdx, Rect out)
    {
        if (images[imgIdx] == null) loadImage(imgIdx);
        if (frameSets[imgIdx].getRectInto(frameIdx, out) == null) Rect.set(0, 0, images[imgIdx].getWidth(), images[imgIdx].getHeight(), out);
        return out;
    }
    
    private static Image getImage(int imgIdx)
    {
        if (isInvalid(imgIdx)) return null;
        if (images[imgIdx] == null) loadImage(imgIdx);
        return images[imgIdx];
    }
    
    /**
     * Only the first reference reads from resources; later calls just increment. Example: three
     * loads then two unloads leave a count of 1 with the image still cached.
     */
    public static boolean loadImage(int imgIdx)
    {
        if (isInvalid(imgIdx)) return false;
        
        if (refCounts[imgIdx] == 0) images[imgIdx] = readImage(imgIdx);
        refCounts[imgIdx]++;
        return true;
    }

    public static boolean unloadImage(int imgIdx)
    {
        if (isInvalid(imgIdx)) return false;
        
        // An unload at count 0 goes to -1, is caught by the test below and reset to 0.
        refCounts[imgIdx]--;
        
        // At zero the image and its frame set go together, so the next load reads both again.
        if (refCounts[imgIdx] <= 0)
        {
            images[imgIdx] = null;
            refCounts[imgIdx] = 0;
            if (frameSets[imgIdx] != null) frameSets[imgIdx].release();
            frameSets[imgIdx] = null;
        }
        return true;
    }
    
    /**
     * Clears every slot whatever its count, then asks the VM to collect the freed images.
     */
    public static void unloadAll()
    {
        for (int i = 0; i < imageCount; i++)
        {
            if (refCounts[i] > 0 && frameSets[i] != null) frameSets[i].release();
            refCounts[i] = 0;
            images[i] = null;
            frameSets[i] = null;
        }
        
        System.gc();
    }
    
    private static boolean isInvalid(int imgIdx)
    {
        return imgIdx < 0 || imgIdx >= imageCount;
    }
    
    private static Image readImage(int imgIdx)
    {
        //Gets the image
        String imgURL = "/images/" + String.valueOf(imgIdx);
        Image img = null;
        
        //Gets the frame data file
        String txtURL = "/images/" + String.valueOf(imgIdx) + "d";
        DataInputStream in = null;
        
        // The frame stream is opened before the image; if the open yields null, no image is
        // created and the slot stays empty.
        if ((in = StreamUtil.open(txtURL)) == null) return null;
        
        try
        {
            img = Image.createImage(imgURL);
            
            //Read frame data
            short len = in.readShort();
            
            //Create frame rects
            frameSets[imgIdx] = new FrameSet(len);
            
            // Each frame record is six shorts: x, y, width and height, then an x and y offset
            // pair.
            for (int i = 0; i < len; i++)
            {
                short x = in.readShort();
                short y = in.readShort();
                short w = in.readShort();
                short h = in.readShort();
                FrameSet frames = frameSets[imgIdx];
                frames.rects[i] = new Rect(x, y, w, h);
                
                short xOff = in.readShort();
                short yOff = in.readShort();
                frames.offsets[i] = new Offset(xOff, yOff);
            }
            
            // The stream is closed only when every record was read; if reading throws, the image
            // created so far, or null, is returned.
            StreamUtil.close(in);
        }
        catch (Exception e)
        {
        }
        
        return img;
    }
    
    /**
     * The header is a short image count followed by one short per image; the count sizes all four
     * per-image arrays.
     */
    private void loadHeader()
    {
        DataInputStream in = StreamUtil.open("/images/images");
        
        try
        {
            imageCount = in.readShort();
            frameCounts = new int[imageCount];
            images = new Image[imageCount];
            refCounts = new int[imageCount];
            frameSets = new FrameSet[imageCount];
            
            for (int i = 0; i < imageCount; i++) frameCounts[i] = in.readShort();
            
            StreamUtil.close(in);
        }
        catch (Exception e)
        {
        }
    }

    
    /**
     * Frames 0 to 9 of the image are drawn as digit glyphs and frames 10 and 11 as the sign for
     * non-negative and negative values. Every step advances by the width of frame 0, whatever
     * glyph was drawn. digits is a shared static buffer, so calls must not overlap.
     */
    public static final void drawNumber(
        Graphics g,
        int imgIdx,
        int value,
        int x, int y,
        boolean leftToRight,
        int pad,
        boolean fill,
        boolean addSign,
        int anchor)
    {
        boolean neg = value < 0;
        int dCnt = 0;
        if (neg) value = -value;
        
        // Digits are stored least significant first, so 407 becomes 7, 0, 4.
        for (; value >= 10; value /= 10) digits[dCnt++] = value % 10;
        digits[dCnt] = value;
        
        if (addSign)
        {
            if (neg) digits[++dCnt] = 11;
            else digits[++dCnt] = 10;
        }
        
        // dCnt now counts all stored entries, including the sign; len drops the sign to leave the
        // digit count.
        dCnt++;
        Rect frame = ImageCache.getFrameRect(imgIdx, 0);
        
        int len = dCnt;
        int fillCnt = 0;
        
        if (addSign) len--;
        if (addSign && leftToRight)
        {
            // Drawing left to right, the sign comes first.
            ImageCache.drawFrame(g, imgIdx, digits[dCnt - 1], x, y, anchor);
            x += frame.width;
        }
        
        // pad counts the sign slot as well. Example: 42 with addSign and pad 5 gives dCnt 3, len
        // 4, fillCnt 2, then len 2: sign, two zeros, then 4 and 2. A pad below the digit count
        // keeps only that many low digits, so 12345 with pad 3 draws 345.
        if (pad > 0)
        {
            len = pad;
            if (addSign) len--;
        }
        
        if (pad > dCnt)
        {
            fillCnt = pad - dCnt;
            len -= fillCnt;
        }
        
        // Left to right without fill, the padding neither draws nor takes space.
        if (fillCnt > 0 && leftToRight && fill)
        {
            for (int i = 0; i < fillCnt; i++)
            {
                ImageCache.drawFrame(g, imgIdx, 0, x, y, anchor);
                x += frame.width;
            }
        }
        
        // Otherwise x is the right edge and drawing moves leftwards, least significant digit
        // first.
        if (!leftToRight)
        {
            for (int i = 0; i < len; i++)
            {
                ImageCache.drawFrame(g, imgIdx, digits[i], x, y, anchor);
                x -= frame.width;
            }
        }
        else
        {
            for (int i = len - 1; i >= 0; i--)
            {
                ImageCache.drawFrame(g, imgIdx, digits[i], x, y, anchor);
                x += frame.width;
            }
        }
        
        // Right to left, padding always moves x left, so without fill it leaves a gap before the
        // sign.
        if (fillCnt > 0 && !leftToRight)
        {
            for (int i = 0; i < fillCnt; i++)
            {
                if (fill) ImageCache.drawFrame(g, imgIdx, 0, x, y, anchor);
                x -= frame.width;
            }
        }
        
        if (addSign && !leftToRight) ImageCache.drawFrame(g, imgIdx, digits[dCnt - 1], x, y, anchor);
    }
    
    public static final void fillRect(
        Graphics g,
        int x, int y, int w, int h,
        int color,
        boolean fill)
    {
        // Sets the clip to the same rectangle so a clip left by an earlier frame draw cannot cut
        // the fill; the clip stays there afterwards.
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
    
    public static final void drawShape(
        Graphics g,
        int x, int y, int w, int h,
        int color,
        boolean filled,
        int startAngle, int endAngle,
        int arcW, int arcH)
    {
        // Resets the clip to the full screen so a clip left by a frame draw cannot cut the shape.
        g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        g.setColor(color);
        
        // Both angles 0 means a rectangle, rounded when an arc size is non-zero; otherwise an arc
        // is drawn.
        if (startAngle == 0 && endAngle == 0)
        {
            if (arcW == 0 && arcH == 0)
            {
                if (filled) g.fillRect(x, y, w, h);
                else g.drawRect(x, y, w, h);
            }
            else
            {
                if (filled) g.fillRoundRect(x, y, w, h, arcW, arcH);
                else g.drawRoundRect(x, y, w, h, arcW, arcH);
            }
        }
        else
        {
            // MIDP reads the last angle as the arc's extent from startAngle, not as an end angle.
            if (filled) g.fillArc(x, y, w, h, startAngle, endAngle);
            else g.drawArc(x, y, w, h, startAngle, endAngle);
        }
    }
    
    /**
     * Zeroes the shared static offsets and stores the per-axis step sizes used by advance().
     */
    public final void setMotion(byte state, int x, int y)
    {
        this.state = state; 
        offsetX = offsetY = 0;
        stepX = x;
        stepY = y;
    }
    
    /**
     * Call once per tick; each call moves one step. Example: state 1 with stepX 3 gives offsetX
     * -3, 0, 3, 0 and then repeats.
     */
    public final void advance()
    {
        switch (state)
        {
            case 1:
                switch (phase)
                {
                    case 1:	
                        phase++; 
                        offsetX = 0;
                        break;
                    case 2:	
                        phase++; 
                        offsetX = stepX;
                        break;
                    case 3:	
                        phase = 0; 
                        offsetX = 0;
                        break;
                    default: //0
                        phase = 1; 
                        offsetX = -stepX;
                        break;
                }
            break;
            
            case 2:
                switch (phase)
                {
                    case 1:	
                        phase++; 
                        offsetY = 0;
                        break;
                    case 2:	
                        phase++; 
                        offsetY = stepY;
                        break;
                    case 3:	
                        phase = 0; 
                        offsetY = 0;
                        break;
                    default: //0
                        phase = 1; 
                        offsetY = -stepY;
                        break;
                }
                break;
            
            case 3:
                switch (phase)
                {
                    case 1:	
                        phase++; 
                        offsetY = offsetX = 0;
                        break;
                    case 2:	
                        phase++; 
                        offsetY = stepY;
                        offsetX = stepX;
                        break;
                    case 3:	
                        phase = 0; 
                        offsetX = offsetY = 0;
                        break;
                    default: //0
                        phase = 1; 
                        offsetY = -stepY;
                        offsetX = -stepX;
                        break;
                }
                break;
            
            // States 4 to 6 skip the zero steps and alternate directly between -step and +step.
            case 4:
                switch (phase)
                {
                    case 1:	
                        phase = 0; 
                        offsetX = stepX;
                        break;
                    default: //0
                        phase = 1; 
                        offsetX = -stepX;
                        break;
                }
                break;
            
            case 5:
                switch (phase)
                {
                    case 1:	
                        phase = 0; 
                        offsetY = stepY;
                        break;
                    default: //0
                        phase = 1; 
                        offsetY = -stepY;
                        break;
                }
                break;
            
            case 6:
                switch (phase)
                {
                    case 1:	
                        phase = 0; 
                        offsetY = stepY;
                        offsetX = stepX;
                        break;
                    default: //0
                        phase = 1; 
                        offsetY = -stepY;
                        offsetX = -stepX;
                        break;
                }
                break;
            
            default:
                break;
        }
    }
    
    public final Graphics getGraphics() { return this.graphics; }
    
    /**
     * Writes the image count, then each reference count, all as ints; restoreState reads the same
     * layout.
     */
    public static void saveState(DataOutputStream out) throws IOException
    {
        out.writeInt(imageCount);
        
        for (int i = 0; i < imageCount; i++) out.writeInt(refCounts[i]);
    }
    
    public static void restoreState(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        
        int m = n;
        
        if (n > imageCount) m = imageCount;
        
        for (int i = 0; i < m; i++)
        {
            int value = in.readInt();
            
            // A saved 0 leaves the slot untouched, so images loaded before the restore keep their
            // current counts.
            if (value != 0)
            {
                // loadImage reads an uncached image and sets its count to 1, then the saved value
                // overwrites it. Example: a saved 3 for an uncached image gives one read and a
                // count of 3.
                if (refCounts[i] == 0) loadImage(i);
                refCounts[i] = value;
            }
        }
        
        // Skip entries beyond the known image count
        for (int i = m; i < n; i++) in.readInt();
    }
}
