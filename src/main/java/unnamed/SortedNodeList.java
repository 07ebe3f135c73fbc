/*
 * Keeps a doubly linked chain of nodes in ascending order key behind a head object that holds no
 * entry of its own. insertSorted links a new node before the first node whose key is equal or
 * larger, so equal keys come newest first; the head also copies the last inserted values and
 * counts insertions. clearList unlinks the chain from the head but leaves count, which callers
 * reset.
 */
package unnamed;

public final class SortedNodeList
{
    public int index;
    public int type;
    private int order;
    public int count = 0;
    private SortedNodeList prev = null;
    public SortedNodeList next = null;

    public SortedNodeList() {
    }

    private SortedNodeList(int index, byte type, int order) {
        this.index = index;
        this.type = type;
        this.order = order;
    }

    /**
     * Example: inserting keys 10, 5 and 10 gives the chain 5, new 10, old 10.
     */
    public final void insertSorted(int index, byte type, int order) {
        ++this.count;
        this.index = index;
        this.type = type;
        this.order = order;
        SortedNodeList node = new SortedNodeList(index, type, order);
        if (this.next == null) {
            this.next = node;
        } else {
            SortedNodeList current = this.next;

            while(current != null) {
                if (node.order <= current.order) {
                    if (current.prev != null) {
                        current.prev.next = node;
                        node.prev = current.prev;
                        current.prev = node;
                        node.next = current;
                        return;
                    }

                    current.prev = node;
                    node.next = current;
                    this.next = node;
                    return;
                }

                if (current.next == null) {
                    node.prev = current;
                    current.next = node;
                    return;
                }

                current = current.next;
            }

        }
    }

    public final void clearList() {
        while (this.next != null) {
            SortedNodeList following = this.next.next;
            this.next = following;
        }

    }
}
