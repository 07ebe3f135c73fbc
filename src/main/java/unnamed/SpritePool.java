package unnamed;

/**
 * Lazily created Goods objects, each with a use count.
 */
public final class SpritePool {

    private int[] refCounts;
    private Goods[] sprites;
    private int size;

    public SpritePool(int size) {
        this.size = size;
        this.sprites = new Goods[size];
        this.refCounts = new int[size];
    }

    public final Goods getSprite(int index) {
        // An out-of-range index gives null.
        if (index >= 0 && index < this.size && this.refCounts[index] > 0) {
            return this.sprites[index];
        }
        if (index >= 0 && index < this.size) {
            if (this.refCounts[index] == 0) {
                this.sprites[index] = new Goods(index);
            }
            // The count rises only on first creation, since later calls return early.
            this.refCounts[index]++;

            return this.sprites[index];
        }
        return null;
    }

    public final void dispose() {
        for (int i = 0; i < this.size; i++) {
            if (this.sprites[i] != null) {
                Goods sprite = this.sprites[i];
                ImageCache.unloadImage(sprite.kind);
                sprite.name = null;
                sprite.description = null;
                sprite.ids = null;
                sprite.values = null;
                this.refCounts[i] = 0;
                this.sprites[i] = null;
            }
        }
        this.sprites = null;
        this.refCounts = null;
    }

    /**
     * Writes the 1-based index of each match between startIndex and endIndex inclusive, then a 0
     * terminator; output needs room for count+1 entries.
     */
    public final int collectMatching(int type, int startIndex, int endIndex, int outOffset, int[] output) {
        int count = 0;
        int outIndex = outOffset;
        for (int i = startIndex; i <= endIndex; i++) {
            Goods item;
            item = this.getSprite(i);
            if (type == item.getValue((byte) 13)) {
                output[outIndex++] = i + 1;
                count++;
            }
        }
        output[outIndex] = 0;
        return count;
    }
}
