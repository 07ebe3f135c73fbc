/*
 * Creates each Goods item on first request and keeps it, so later requests share one object;
 * dispose unloads each item's image and empties the pool. collectMatching lists items by type.
 */
package unnamed;

public final class SpritePool {

    private int[] refCounts;
    private Goods[] items;
    private int size;

    public SpritePool(int size) {
        this.size = size;
        this.items = new Goods[size];
        this.refCounts = new int[size];
    }

    public final Goods getItem(int index) {
        // An out-of-range index gives null.
        if (index >= 0 && index < this.size && this.refCounts[index] > 0) {
            return this.items[index];
        }
        // The first request builds the item and sets its count to 1; the early return above means
        // later requests leave the count at 1.
        if (index >= 0 && index < this.size) {
            if (this.refCounts[index] == 0) {
                this.items[index] = new Goods(index);
            }
            this.refCounts[index]++;

            return this.items[index];
        }
        return null;
    }

    public final void dispose() {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i] != null) {
                Goods item = this.items[i];
                ImageCache.unloadImage(item.kind);
                item.name = null;
                item.description = null;
                item.ids = null;
                item.values = null;
                this.refCounts[i] = 0;
                this.items[i] = null;
            }
        }
        this.items = null;
        this.refCounts = null;
    }

    /**
     * Scans startIndex to endIndex inclusive, building items as it goes, and writes i + 1 for each
     * item whose value 13 equals type, then a 0 after the last. Matches at 1 and 3 write 2, 4, 0
     * and return 2; output needs room for the matches plus one, and the range must lie inside the
     * pool.
     */
    public final int collectMatching(int type, int startIndex, int endIndex, int outOffset, int[] output) {
        int count = 0;
        int outIndex = outOffset;
        for (int i = startIndex; i <= endIndex; i++) {
            Goods item;
            item = this.getItem(i);
            if (type == item.getValue((byte) 13)) {
                output[outIndex++] = i + 1;
                count++;
            }
        }
        output[outIndex] = 0;
        return count;
    }
}
