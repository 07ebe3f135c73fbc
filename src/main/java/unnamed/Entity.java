package unnamed;

public final class Entity
{
    public int id;
    public Rect bounds;
    public String imageFile;

    public Entity(int _i, String _i2, Rect _r, String _s)
    {
        id = _i;
        bounds = _r;

        // A null or empty name gives null, and ".scr" is appended only when it is not already
        // there.
        if(_s == null || _s.equals(""))
            imageFile = null;
        else if(_s.endsWith(".scr"))
            imageFile = _s;
        else
            imageFile = _s + ".scr";
    }

    public final void clear()
    {
        bounds = null;
        imageFile = null;
    }
}
