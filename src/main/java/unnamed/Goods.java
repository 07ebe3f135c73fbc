/*
 * Loads one item definition from the resource "/Goods/<id>" when constructed and then answers
 * numeric queries about it through getValue. The constructor opens the stream, read fills the
 * fields in file order, and the stream is closed. The item's kind is also passed to
 * ImageCache.loadImage while reading.
 */
package unnamed;

import java.io.DataInputStream;

public final class Goods {
    public String name, description;
    public int price;
    public byte kind;
    private byte category;
    public byte[] ids;
    public int[] values;
    /**
     * Number of id/value pairs. It stays 0 if reading fails before the pairs, so getValue then
     * returns 0 for any non-negative id without touching ids.
     */
    private int count;

    public Goods(int id) {
        DataInputStream stream = StreamUtil.open("/Goods/" + id);
        read(stream);
        StreamUtil.close(stream);
    }

    /**
     * Negative ids select fixed fields: -2 is price, -3 is kind, -4 is category, and -1 or any
     * other negative id gives 0. Non-negative ids are looked up in this item's own ids, and an
     * unknown id also gives 0.
     */
    public final int getValue(byte id) {
        if (id < 0) {
            switch (id) {
                case -1: break;
                case -2: return this.price;
                case -3: return this.kind;
                case -4: return this.category;
            }
            return 0;
        }
        // Searches from the last pair down, so with a duplicate id the later pair wins; e.g. ids
        // {5, 5} with values {10, 20} give 20 for id 5.
        int idx = this.count - 1;
        while (idx >= 0 && this.ids[idx] != id) idx--;
        if (idx >= 0)
            return values[idx];
        return 0;
    }

    /**
     * Any exception ends reading silently, leaving the remaining fields at whatever they held.
     */
    private void read(DataInputStream stream) {
        try {
            this.name = StreamUtil.readString(stream);
            this.description = StreamUtil.readString(stream);
            stream.readByte();
            this.price = stream.readShort();
            stream.readShort();
            this.kind = stream.readByte();
            this.category = stream.readByte();
            ImageCache.loadImage(this.kind);
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.count = stream.readShort();
            this.ids = new byte[this.count];
            this.values = new int[this.count];
            for (int i = 0; i < this.count; ++i) {
                this.ids[i] = stream.readByte();
                this.values[i] = stream.readShort();
            }
        } catch (Exception exception) { }
    }
}
