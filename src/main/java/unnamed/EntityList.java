package unnamed;

import java.io.DataInputStream;

import LorveDor.Ast2Game.GameView;

public final class EntityList
{
    // Hash table
    public IntHashtable sprites;

    public String name;

    public EntityList(DataInputStream dis)
    {
        sprites = null;

        read(dis);
    }

    /**
     * An existing entry is updated in place and takes s unchanged. A new entry goes through
     * Entity, which adds ".scr" when it is missing.
     */
    public final void add(int k, int x, int y, int w, int h, String s)
    {
        Entity spr = null;
        if (sprites.containsKey(k))
        {
            spr = (Entity)sprites.get(k);
            spr.bounds.x = x;
            spr.bounds.y = y;
            spr.bounds.width = w;
            spr.bounds.height = h;
            spr.imageFile = s;
        }
        else
        {
            sprites.put(k, new Entity(k, null, new Rect(x, y, w, h), s));
        }
    }

    private void read(DataInputStream dis)
    {
        try
        {
            name = StreamUtil.readString(dis).trim();
            // A non-empty trimmed name gets ".scr" appended; an empty one becomes null.
            if(name == null || name.equals(""))
            {
                name = null;
            }
            else
            {
                name = name + ".scr";
            }

            // each entry: name, x, y, width, height, image file
            short count = dis.readShort();
            sprites = new IntHashtable(count);

            boolean desktop = !GameView.instance.screen.restoring;

            // Every entry is read so the stream stays in step, but entries are stored only when
            // the screen flag is false, keyed by their position in the file.
            for (int i = 0; i < count; i++)
            {
                String name = StreamUtil.readString(dis);
                short x = dis.readShort();
                short y = dis.readShort();
                short w = dis.readShort();
                short h = dis.readShort();
                String file = StreamUtil.readString(dis);
                if(desktop)
                    sprites.put(i, new Entity(i, name, new Rect(x, y, w, h), file));
            }
        }
        catch (Exception e)
        {
        }
    }
}
