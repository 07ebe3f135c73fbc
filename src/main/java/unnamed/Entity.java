/*
 * Holds an id, a bounds rectangle and a script name for one entry; the name argument is not
 * stored, and clear drops bounds and script but keeps the id.
 */
package unnamed;

public final class Entity
{
    public int id;
    public Rect bounds;
    public String script;

    public Entity(int id, String name, Rect bounds, String script)
    {
        this.id = id;
        this.bounds = bounds;

        // Example: "door" becomes "door.scr", "door.scr" is kept, and null or "" gives null.
        if(script == null || script.equals(""))
            this.script = null;
        else if(script.endsWith(".scr"))
            this.script = script;
        else
            this.script = script + ".scr";
    }

    public final void clear()
    {
        bounds = null;
        script = null;
    }
}
