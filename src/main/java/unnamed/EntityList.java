package unnamed;

import java.io.DataInputStream;

import LorveDor.Ast2Game.GameView;

public final class EntityList
{
    // Hash table
    public IntHashtable entities;

    public String name;

    public EntityList(DataInputStream dis)
    {
        entities = null;

        read(dis);
    }

    /**
     * An existing entry is updated in place and takes script unchanged. A new entry goes through
     * Entity, which adds ".scr" when it is missing.
     */
    public final void add(int id, int x, int y, int w, int h, String script)
    {
        Entity entity = null;
        if (entities.containsKey(id))
        {
            entity = (Entity)entities.get(id);
            entity.bounds.x = x;
            entity.bounds.y = y;
            entity.bounds.width = w;
            entity.bounds.height = h;
            entity.script = script;
        }
        else
        {
            entities.put(id, new Entity(id, null, new Rect(x, y, w, h), script));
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

            // each entry: name, x, y, width, height, script
            short count = dis.readShort();
            entities = new IntHashtable(count);

            boolean store = !GameView.instance.screen.restoring;

            // Every entry is read so the stream stays in step, but entries are stored only when
            // no save is being restored, keyed by their position in the file.
            for (int i = 0; i < count; i++)
            {
                String name = StreamUtil.readString(dis);
                short x = dis.readShort();
                short y = dis.readShort();
                short w = dis.readShort();
                short h = dis.readShort();
                String file = StreamUtil.readString(dis);
                if(store)
                    entities.put(i, new Entity(i, name, new Rect(x, y, w, h), file));
            }
        }
        catch (Exception e)
        {
        }
    }
}
