/*
 * Turns a markup string into wrapped display lines and works out the box size, visible rows and
 * drawing position for them. The constructor stores the layout settings, then wrapText expands
 * embedded values, records colour markers as TextSegment objects and breaks lines by measured
 * width. The constructor then sizes the box from those lines, calls layout to place the first
 * line, and for boxed text works out the box corner. alignX and measureLine give per-line
 * horizontal placement, and release drops references once the text is done with.
 */
package unnamed;

import java.util.Vector;

import LorveDor.Ast2Game.GameData;
import LorveDor.Ast2Game.GameView;
import LorveDor.Ast2Game.ScriptRunner;

public final class TextLayout
{
    /**
     * Reads input one character at a time and appends to the current line until the next character
     * would pass maxWidth, so breaks fall between any two characters rather than at spaces. It
     * reads width, margin and charWidth from fields, so the constructor must set them first, and
     * each call replaces segments with a new list.
     */
    private String[] wrapText(String input, ScriptRunner scriptRunner)
    {
        Vector v = new Vector();
        StringBuffer buffer = new StringBuffer();
        int strLen = input.length();
        int pos = 0;
        int prevWidth = 0;
        int lineWidth = 0;
        String numStr = null;
        segments = new Vector();
        // Without a set width the limit is effectively unbounded; with one, the margins on both
        // sides come off, so width 120 with margin 4 leaves 112.
        int maxWidth = 0xffffff;
        if(width != -1)
        {
            maxWidth = width - (margin << 1);
        }
        do
        {
            if(pos >= strLen)
            {
                break;
            }
            char ch;
            // '{X...}' embeds a value, '|' forces a line break
            switch(ch = input.charAt(pos))
            {
            default:
                // The overflow test always uses the font's width for this character, while the
                // running width adds charWidth instead when a character width is given. With font
                // widths, lineWidth 108 plus a 6-wide character against a limit of 112 gives 114,
                // so the line is pushed and the new one starts at 6.
                prevWidth = GameSettings.font.charWidth(ch);
                if(lineWidth + prevWidth > maxWidth)
                {
                    v.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                    buffer.append(ch);
                    if(charWidth == -1)
                    {
                        lineWidth = prevWidth;
                    } else
                    {
                        lineWidth = charWidth;
                    }
                } else
                {
                    if(charWidth == -1)
                    {
                        lineWidth += prevWidth;
                    } else
                    {
                        lineWidth += charWidth;
                    }
                    buffer.append(ch);
                }
                break;

            case '{':
                // The character after '{' picks the kind and the one after that is skipped, so
                // arguments start at pos + 3 and each ends at the next ',' or at the closing '}'.
                // An unrecognised letter matches no case, so only the '{' is dropped and the
                // letter and what follows render as plain text.
                switch(input.charAt(pos + 1))
                {
                case 'I':
                    // Four fields: a depth and value that resolve to an item id, then a depth and
                    // value that resolve to which item detail to show.
                    int i = pos + 3;
                    int itemDepth = Integer.parseInt(numStr = substringUntil(input, i, ','));
                    i += numStr.length() + 1;
                    numStr = substringUntil(input, i, ',');
                    i += numStr.length() + 1;
                    int itemValue = Integer.parseInt(numStr);
                    int itemId = resolveValue(scriptRunner, itemDepth, itemValue);
                    Goods item = context.goods.getItem(itemId);
                    numStr = substringUntil(input, i, ',');
                    i += numStr.length() + 1;
                    int statDepth = Integer.parseInt(numStr);
                    numStr = substringUntil(input, i, '}');
                    i += numStr.length() + 1;
                    int statValue = Integer.parseInt(numStr);
                    String itemDisplayStr;
                    if(item == null)
                    {
                        itemDisplayStr = "null";
                    } else
                    {
                        int stat = resolveValue(scriptRunner, statDepth, statValue);
                        // -1 shows the description, 0 the name, -2 the price, and any other number
                        // the item's value for that code, cast to a byte.
                        switch(stat)
                        {
                        case -1:
                            itemDisplayStr = item.description;
                            break;

                        case 0:
                            itemDisplayStr = item.name;
                            break;

                        case -2:
                            itemDisplayStr = String.valueOf(item.price);
                            break;

                        default:
                            itemDisplayStr = String.valueOf(item.getValue((byte)stat));
                            break;
                        }
                    }
                    // Inserted text wraps character by character exactly like ordinary text, so a
                    // long name can split across lines.
                    char segArr[] = itemDisplayStr.toCharArray();
                    for(int seg = 0; seg < itemDisplayStr.length(); seg++)
                    {
                        prevWidth = GameSettings.font.charWidth(segArr[seg]);
                        if(lineWidth + prevWidth > maxWidth)
                        {
                            v.addElement(buffer.toString());
                            buffer.delete(0, buffer.length());
                            buffer.append(segArr[seg]);
                            if(charWidth == -1)
                            {
                                lineWidth = prevWidth;
                            } else
                            {
                                lineWidth = charWidth;
                            }
                        } else
                        {
                            if(charWidth == -1)
                            {
                                lineWidth += prevWidth;
                            } else
                            {
                                lineWidth += charWidth;
                            }
                            buffer.append(segArr[seg]);
                        }
                    }

                    // i points just past '}', so setting pos to i - 1 lets the pos++ at the end of
                    // the loop continue right after the token.
                    pos = i - 1;
                    break;

                case 'M':
                    // Of the four fields, the number shown comes from the third and fourth,
                    // resolved through resolveValue.
                    int j = pos + 3;
                    int empImgObj = Integer.parseInt(numStr = substringUntil(input, j, ','));
                    j += numStr.length() + 1;
                    numStr = substringUntil(input, j, ',');
                    j += numStr.length() + 1;
                    int empTypeVal = Integer.parseInt(numStr);
                    numStr = substringUntil(input, j, ',');
                    j += numStr.length() + 1;
                    int numberDepth = Integer.parseInt(numStr);
                    numStr = substringUntil(input, j, '}');
                    j += numStr.length() + 1;
                    int numberValue = Integer.parseInt(numStr);
                    int number = resolveValue(scriptRunner, numberDepth, numberValue);
                    numStr = String.valueOf(number);
                    char empArr[] = numStr.toCharArray();
                    for(int emp = 0; emp < numStr.length(); emp++)
                    {
                        prevWidth = GameSettings.font.charWidth(empArr[emp]);
                        if(lineWidth + prevWidth > maxWidth)
                        {
                            v.addElement(buffer.toString());
                            buffer.delete(0, buffer.length());
                            buffer.append(empArr[emp]);
                            if(charWidth == -1)
                            {
                                lineWidth = prevWidth;
                            } else
                            {
                                lineWidth = charWidth;
                            }
                        } else
                        {
                            if(charWidth == -1)
                            {
                                lineWidth += prevWidth;
                            } else
                            {
                                lineWidth += charWidth;
                            }
                            buffer.append(empArr[emp]);
                        }
                    }

                    pos = j - 1;
                    break;

                case 'R':
                    // Same field layout as {I, but the first pair selects a role from
                    // context.roles and the second pair selects what to show.
                    int k = pos + 3;
                    numStr = substringUntil(input, k, ',');
                    int roleDepth = Integer.parseInt(numStr);
                    k += numStr.length() + 1;
                    numStr = substringUntil(input, k, ',');
                    k += numStr.length() + 1;
                    int roleValue = Integer.parseInt(numStr);
                    Role r = context.roles.get(resolveValue(scriptRunner, roleDepth, roleValue));
                    numStr = substringUntil(input, k, ',');
                    k += numStr.length() + 1;
                    int roleStatDepth = Integer.parseInt(numStr);
                    numStr = substringUntil(input, k, '}');
                    k += numStr.length() + 1;
                    int roleStatValue = Integer.parseInt(numStr);
                    String roleDisplayStr;
                    if(r == null)
                    {
                        roleDisplayStr = "null";
                    } else
                    {
                        int roleStat = resolveValue(scriptRunner, roleStatDepth, roleStatValue);
                        // 0 shows the role data's string for code 0, -1 the role's first name, and
                        // any other number the role attribute with that code.
                        switch(roleStat)
                        {
                        case 0:
                            roleDisplayStr = r.roleData.getString((byte)0);
                            break;

                        case -1:
                            roleDisplayStr = r.names[0];
                            break;

                        default:
                            roleDisplayStr = String.valueOf(r.getAttribute((byte)roleStat));
                            break;
                        }
                    }
                    char roleArr[] = roleDisplayStr.toCharArray();
                    for(int role = 0; role < roleDisplayStr.length(); role++)
                    {
                        prevWidth = GameSettings.font.charWidth(roleArr[role]);
                        if(lineWidth + prevWidth > maxWidth)
                        {
                            v.addElement(buffer.toString());
                            buffer.delete(0, buffer.length());
                            buffer.append(roleArr[role]);
                            if(charWidth == -1)
                            {
                                lineWidth = prevWidth;
                            } else
                            {
                                lineWidth = charWidth;
                            }
                        } else
                        {
                            if(charWidth == -1)
                            {
                                lineWidth += prevWidth;
                            } else
                            {
                                lineWidth += charWidth;
                            }
                            buffer.append(roleArr[role]);
                        }
                    }

                    pos = k - 1;
                    break;

                case 'D':
                    // {D shows the resolved number itself: depth 0 with value 7 shows 7, and depth
                    // 1 with value 7 shows slot 7 of the script runner.
                    int m = pos + 3;
                    numStr = substringUntil(input, m, ',');
                    int segmentType = Integer.parseInt(numStr);
                    m += numStr.length() + 1;
                    numStr = substringUntil(input, m, '}');
                    m += numStr.length() + 1;
                    int segmentId = Integer.parseInt(numStr);
                    int segmentResolved = resolveValue(scriptRunner, segmentType, segmentId);
                    numStr = String.valueOf(segmentResolved);
                    char arr[] = numStr.toCharArray();
                    for(int t = 0; t < numStr.length(); t++)
                    {
                        prevWidth = GameSettings.font.charWidth(arr[t]);
                        if(lineWidth + prevWidth > maxWidth)
                        {
                            v.addElement(buffer.toString());
                            buffer.delete(0, buffer.length());
                            buffer.append(arr[t]);
                            if(charWidth == -1)
                            {
                                lineWidth = prevWidth;
                            } else
                            {
                                lineWidth = charWidth;
                            }
                        } else
                        {
                            if(charWidth == -1)
                            {
                                lineWidth += prevWidth;
                            } else
                            {
                                lineWidth += charWidth;
                            }
                            buffer.append(arr[t]);
                        }
                    }

                    pos = m - 1;
                    break;

                // {C adds no text; it marks the current line and character offset where a colour
                // from the colours table begins, with -1 selecting index 0.
                case 'C':
                    int n = pos + 3;
                    numStr = substringUntil(input, n, ',');
                    int colorType = Integer.parseInt(numStr);
                    n += numStr.length() + 1;
                    numStr = substringUntil(input, n, '}');
                    n += numStr.length() + 1;
                    int colorId = Integer.parseInt(numStr);
                    int colorResolved = resolveValue(scriptRunner, colorType, colorId);
                    numStr = String.valueOf(colorResolved);
                    TextSegment seg = new TextSegment(this);
                    // lineIndex counts the lines already completed, so a marker on the first line
                    // gets 0; segmentIndex equals the marker's position in segments, so getSegment
                    // returns it by that number.
                    seg.lineIndex = v.size();
                    seg.charOffset = buffer.length();
                    seg.segmentIndex = segments.size();
                    if(colorResolved == -1)
                    {
                        seg.imageIndex = 0;
                    } else
                    {
                        seg.imageIndex = context.colours.getValue(colorResolved);
                    }
                    segments.addElement(seg);
                    pos = n - 1;
                    break;
                }
                break;

            // '|' always ends the line, even an empty one, so two in a row give a blank line.
            case '|':
                v.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
                lineWidth = 0;
                break;
            }
            pos++;
        } while(true);
        // The last line is pushed even when empty, so the result always has at least one line and
        // empty input gives one empty string.
        v.addElement(buffer.toString());
        String r[] = new String[v.size()];
        v.copyInto(r);
        // textLength counts only the characters kept in lines, so markup and '|' are excluded
        // while inserted values are included.
        textLength = 0;
        for(int i = 0; i < r.length; i++)
        {
            textLength += r[i].length();
        }

        return r;
    }

    // follows the script slots depth times starting from value
    private static int resolveValue(ScriptRunner scriptRunner, int depth, int value)
    {
        // Depth 2 with value 4 reads slots[slots[4]]. Depths -1 and -2 give 0, and any depth below
        // -2 falls to the default branch and reads slots[value] once.
        int resolved;
        switch(depth)
        {
        case 0:
            resolved = value;
            break;

        case -1:
        case -2:
            resolved = 0;
            break;

        default:
            resolved = scriptRunner.slots[value];
            for(int i = 1; i < depth; i++)
            {
                resolved = scriptRunner.slots[resolved];
            }

            break;
        }
        return resolved;
    }

    /**
     * Returns text from start up to but not including the next delimiter; if there is none,
     * indexOf gives -1 and substring throws StringIndexOutOfBoundsException, so every token field
     * must be closed.
     */
    private static String substringUntil(String text, int start, char delimiter)
    {
        int end = text.indexOf(delimiter, start);
        return text.substring(start, end);
    }

    /**
     * After this, getSegment and anything that reads lines throw NullPointerException, so release
     * must be the last call.
     */
    public final void release()
    {
        context = null;
        lines = null;
        firstSegment = null;
        segments.removeAllElements();
        segments = null;
    }

    /**
     * Returns null for an index at or past the end, so firstSegment is null when the text has no
     * {C markers.
     */
    public final TextSegment getSegment(int index)
    {
        if(index < segments.size())
        {
            return (TextSegment)segments.elementAt(index);
        } else
        {
            return null;
        }
    }

    /**
     * Recomputes drawX and drawY from the origin; align 0 leaves both at the origin. The vertical
     * bits either centre the whole text block or lift it by one font height, and alignX gives the
     * horizontal position of the first line.
     */
    public final void layout()
    {
        drawX = originX;
        drawY = originY;
        if(align != 0)
        {
            // A mix such as 2 with 32 matches no case and leaves drawY at the origin.
            switch(align & 0x72)
            {
            case 2:
                if(lineHeight != -1)
                {
                    // The product is taken before the shift, so 3 lines of 12 pixels move the text
                    // up 18.
                    drawY -= lineHeight * numLines >> 1;
                    break;
                }
                drawY -= GameSettings.fontHeight * numLines >> 1;
                break;

            // Values 32 and 64 lift the text by a single font height, whatever the line count.
            case 32:
            case 64:
                drawY -= GameSettings.fontHeight;
                break;
            }
            drawX = alignX(0, originX, align);
        }
    }

    /**
     * With a set character width a line measures charWidth times its length, so 10 characters at 6
     * give 60; otherwise the font measures the string.
     */
    private int measureLine(int index)
    {
        if(charWidth == -1)
        {
            return GameSettings.font.stringWidth(lines[index]);
        } else
        {
            return charWidth * lines[index].length();
        }
    }

    /**
     * Returns 0 for a line past the end. Only bits 1, 4 and 8 count: 1 centres on x, so a 50-pixel
     * line at x 120 starts at 95; 4 adds the margin; 8 ends the line a margin short of x; other
     * mixes such as 5 return x unchanged.
     */
    public final int alignX(int line, int x, int alignment)
    {
        if(line >= lines.length)
        {
            return 0;
        }
        switch(alignment & 0xd)
        {
        case 1:
            return x - (measureLine(line) >> 1);

        case 4:
            return x + margin;

        case 8:
            return x - measureLine(line) - margin;

        default:
            return x;
        }
    }

    /**
     * A width of -1 makes the box fit the widest line, a height of -1 fits every line, and a
     * charWidth or lineHeight of -1 falls back to font measurements.
     */
    public TextLayout(ScriptRunner scriptRunner, GameData context, String text, int x, int y, int width, int height, int style, int charWidth, int lineHeight, int align, int boxColour, int padding, int colour, boolean wrap, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        background = null;
        focusIndex = -1;
        tabIndex = 0;
        clickCount = 0;
        anchor = 0;
        caret = 0;
        hoverIndex = 0;
        this.context = context;
        originX = x;
        originY = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.align = align;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        // When all four clip values are zero, the clip takes the screen width and height instead.
        if(clipX == 0 && clipY == 0 && clipWidth == 0 && clipHeight == 0)
        {
            this.clipWidth = GameSettings.screenWidth;
            this.clipHeight = GameSettings.screenHeight;
        }
        this.wrapped = wrap;
        // A non-negative colour argument is looked up in the colours table; a negative one is
        // stored as it is.
        if(colour >= 0)
        {
            this.colour = GameView.instance.data.colours.getValue(colour);
        } else
        {
            this.colour = colour;
        }
        // The margin is the padding halved, so 6 gives 3 pixels on each side.
        int imgMargin = padding >> 1;
        this.margin = imgMargin;
        this.boxColour = boxColour;
        dirty = false;
        hovered = false;
        scrollPos = 0;
        selected = -1;
        // wrapText must run after width, margin, charWidth and context are set, and before
        // getSegment, since it creates the segments list.
        lines = wrapText(text, scriptRunner);
        numLines = lines.length;
        firstSegment = getSegment(0);
        // Auto width: width becomes the widest line plus both margins, and rows covers every line.
        if(width == -1)
        {
            this.width = 0;
            if(charWidth == -1)
            {
                for(int lineIdx = 0; lineIdx < numLines; lineIdx++)
                {
                    int lineW = GameSettings.font.stringWidth(lines[lineIdx]);
                    if(lineW > this.width)
                    {
                        this.width = lineW;
                    }
                }

            } else
            {
                for(int i = 0; i < numLines; i++)
                {
                    int w = charWidth * lines[i].length();
                    if(w > this.width)
                    {
                        this.width = w;
                    }
                }

            }
            this.width += imgMargin << 1;
            if(this.height < GameSettings.fontHeight)
            {
                this.height = GameSettings.fontHeight;
            }
            this.originX = x - (width >> 1);
            rows = lines.length;
            numLines = lines.length;
            if(lineHeight == -1)
            {
                this.height = rows * GameSettings.fontHeight;
            } else
            {
                this.height = rows * lineHeight;
            }
            this.height += imgMargin << 1;
        } else
        {
            // With a set width, a height of -1 is filled from the line count; otherwise rows is
            // how many lines fit, so height 50 with lineHeight 12 gives 4 rows. Margins are added
            // to height only after rows is worked out.
            if(height == -1)
            {
                if(lineHeight == -1)
                {
                    this.height = numLines * GameSettings.fontHeight;
                } else
                {
                    this.height = numLines * lineHeight;
                }
                rows = numLines;
            } else
            if(lineHeight == -1)
            {
                rows = this.height / GameSettings.fontHeight;
            } else
            {
                rows = this.height / lineHeight;
            }
            this.height += imgMargin << 1;
        }
        layout();
        // A non-negative boxColour also gets a box corner, worked out from the full width and
        // height rather than from the first line.
        if(boxColour >= 0)
        {
            drawTop = drawY;
            drawLeft = drawX;
            if(align != 0)
            {
                switch(align & 0x72)
                {
                // Centred vertically, originY 100 and height 40 put drawTop at 80; masks that
                // match no case keep the top at drawY.
                case 2:
                    drawTop = originY - (this.height >> 1);
                    break;

                case 32:
                case 64:
                    drawTop = originY - this.height;
                    break;
                }
                // Bit 4 alone has no case here, so drawLeft stays at drawX, which alignX has
                // already moved by the margin.
                switch(align & 0xd)
                {
                case 1:
                    drawLeft = originX - (this.width >> 1);
                    break;

                case 8:
                    drawLeft = originX - this.width;
                    break;
                }
            }
        }
    }

    /**
     * Wrapped lines from wrapText; alignX and measureLine index into this array.
     */
    public String lines[];
    public int style;
    public int width;
    public int height;
    public int selected;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int scrollPos;
    public int hAlign;
    public boolean hovered;
    public int numLines;
    /**
     * Number of lines the box shows: every line when the height is derived, otherwise the height
     * divided by the line height.
     */
    public int rows;
    /**
     * Horizontal drawing position of the first line, set by layout.
     */
    private int drawX;
    public int drawY;
    public Region background;
    public int lineHeight;
    public int originX;
    public int originY;
    public int extra;
    public int align;
    /**
     * Top-left corner of the box, set only when boxColour is non-negative.
     */
    public int drawTop;
    public int drawLeft;
    public int charWidth;
    public int colour;
    /**
     * Half of the padding, applied on each side.
     */
    public int margin;
    public int textLength;
    public boolean wrapped;
    /**
     * Colour markers in text order, replaced on each wrapText call and emptied by release.
     */
    private Vector segments;
    public int boxColour;
    public TextSegment firstSegment;
    public boolean dirty;
    public int borderWidth;
    public int focusIndex;
    public int tabIndex;
    public int clickCount;
    public int anchor;
    public int caret;
    public int hoverIndex;
    public int mode;
    /**
     * Game data that supplies goods, roles and colours for embedded values.
     */
    private GameData context;
}
