package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import LorveDor.Ast2Game.GameData;
import LorveDor.Ast2Game.ScriptRunner;

/**
 * The text boxes and list menus that scripts show, keyed by their text. A script shows one by
 * running its op each frame: show pages or moves the selection by the flag, then draws it.
 */
public final class Sequencer
{
    public Hashtable layouts = new Hashtable();
    private GameData context;

    public Sequencer(GameData context)
    {
        this.context = context;
    }

    /**
     * Returns the text box already made for text, or makes it.
     */
    public final TextLayout create(ScriptRunner runner, String text, int x, int y, int width, int height, int style, int charWidth, int lineHeight, int align, int boxColour, int padding, int colour)
    {
        // Keyed by the text alone: a second call with the same text returns the first box and
        // ignores the new position, size and style.
        TextLayout layout = (TextLayout) layouts.get(text);
        if (layout == null)
        {
            layout = new TextLayout(runner, context, text, x, y, width, height, style, charWidth, lineHeight, align, boxColour, padding, colour, false, 0, 0, 0, 0);
            layouts.put(text, layout);
        }
        return layout;
    }

    /**
     * Returns the list already made for text, or makes it with its first line selected; each
     * line of the text is an entry.
     */
    public final TextLayout createList(ScriptRunner runner, String text, int x, int y, int width, int height, int style, int charWidth, int lineHeight, int align, int boxColour, int padding, boolean wrap, int colour)
    {
        TextLayout layout = (TextLayout) layouts.get(text);
        if (layout == null)
        {
            layout = new TextLayout(runner, context, text, x, y, width, height, style, charWidth, lineHeight, align, boxColour, padding, colour, wrap, 0, 0, 0, 0);
            // A selection of 0 or more is what makes show() treat this layout as a list rather
            // than paged text.
            layout.selected = 0;
            layouts.put(text, layout);
        }
        return layout;
    }

    /**
     * A text box turns a page when flag is not 0 and returns -1 after its last page, else 0. A
     * list reads flag as key bits: up and down move the selection, OK returns it, cancel returns
     * -1, and it returns -2 while it stays open. Returns -1 for an unknown name.
     */
    public final int show(String name, int flag)
    {
        TextLayout layout = (TextLayout) layouts.get(name);
        if (layout == null)
        {
            return -1;
        }
        int result = 0;
        if (layout.selected < 0)
        {
            if (flag != 0)
            {
                // One page is rows lines. With 5 lines and 2 rows, pages start at 0, 2 and 4; the
                // third turn reaches 6 and gives -1.
                layout.scrollPos += layout.rows;
            }
            if (layout.scrollPos >= layout.numLines)
            {
                // Once past the last page nothing is drawn.
                return -1;
            }
        }
        else
        {
            result = -2;
            // Cancel is tested first, so cancel together with OK gives -1.
            if ((flag & 0x40) != 0)
            {
                return -1;
            }
            // OK wins over up and down given in the same flag.
            if ((flag & 0x1010) != 0)
            {
                result = layout.selected;
            }
            else if ((flag & 0x201) != 0)
            {
                // At the top the selection goes to the last line only when wrapped is set;
                // otherwise it stays on 0.
                layout.selected = layout.selected > 0 ? layout.selected - 1 : layout.wrapped ? layout.numLines - 1 : 0;
            }
            else if ((flag & 0x8002) != 0)
            {
                layout.selected = layout.selected < layout.numLines - 1 ? layout.selected + 1 : layout.wrapped ? 0 : layout.selected;
            }
            if (layout.selected < layout.scrollPos)
            {
                layout.scrollPos = layout.selected;
            }
            else if (layout.selected >= layout.scrollPos + layout.rows)
            {
                layout.scrollPos = layout.selected - layout.rows + 1;
            }
        }
        draw(context.camera.getGraphics(), layout);
        return result;
    }

    /**
     * Draws the box in its colour table colour, then the lines on show, switching colour at each
     * {C..} mark; a list's selected line is framed.
     */
    private void draw(Graphics g, TextLayout layout)
    {
        g.setClip(layout.clipX, layout.clipY, layout.clipWidth, layout.clipHeight);
        g.setFont(GameSettings.font);
        if (layout.boxColour >= 0)
        {
            g.setColor(context.colours.getValue(layout.boxColour));
            g.fillRect(layout.drawLeft, layout.drawTop, layout.width, layout.height);
        }
        // A line height of -1 means the font's own height.
        int lineHeight = layout.lineHeight == -1 ? GameSettings.fontHeight : layout.lineHeight;
        int end = Util.min(layout.scrollPos + layout.rows, layout.numLines);
        int colour = layout.colour;
        TextSegment segment = layout.firstSegment;
        for (int line = 0; line < end; line++)
        {
            String text = layout.lines[line];
            int left = layout.alignX(line, layout.originX, layout.align);
            int x = left;
            int y = layout.drawY + layout.margin + (line - layout.scrollPos) * lineHeight;
            for (int from = 0; ; )
            {
                // A segment on this line ends the current run at its charOffset; otherwise the run
                // goes to the end of the line.
                int to = segment != null && segment.lineIndex == line ? segment.charOffset : text.length();
                if (line >= layout.scrollPos)
                {
                    g.setColor(colour);
                    g.drawSubstring(text, from, to - from, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += GameSettings.font.substringWidth(text, from, to - from);
                // Stops only when the line is used up and no mark is left on it, so a mark at the
                // very end of a line still changes the colour.
                if (to == text.length() && (segment == null || segment.lineIndex != line))
                {
                    break;
                }
                colour = segment.imageIndex;
                from = to;
                segment = layout.getSegment(segment.segmentIndex + 1);
            }
            if (line == layout.selected)
            {
                // The frame starts one pixel left of the text and spans the box width less the
                // margin on both sides.
                g.drawRect(left - 1, y, layout.width - (layout.margin << 1) + 1, lineHeight);
            }
        }
    }

    public final void remove(String name)
    {
        TextLayout layout = (TextLayout) layouts.get(name);
        if (layout != null)
        {
            // Released before its entry is dropped from layouts.
            layout.release();
            layouts.remove(name);
        }
    }

    public final void closeAll()
    {
        for (Enumeration keys = layouts.keys(); keys.hasMoreElements();)
        {
            remove((String) keys.nextElement());
        }
    }

    public final void dispose()
    {
        closeAll();
        // After dispose any method that reaches layouts or context throws NullPointerException, so
        // the Sequencer cannot be reused.
        layouts = null;
        context = null;
    }
}
