/**
 * Free-node pool in a circular list around a sentinel, the node given to the constructor, which is
 * never handed out. take adds refillCount new nodes when empty and removes the node after the
 * sentinel, so the most recently recycled node is reused first.
 */
public final class Ring {

    private Node sentinel;
    private int refillCount;

    public Ring(Node head, int prealloc, int refillThreshold) {
        sentinel = head;
        sentinel.prev = sentinel;
        sentinel.next = sentinel;
        for (int i = 0; i < prealloc; i++) {
            Node n = head.createNew();
            n.insertAfter(sentinel);
        }
        refillCount = refillThreshold;
    }

    public final Node take() {
        if (sentinel.equals(sentinel.next)) {
            int i = 0;
            while (i < refillCount) {
                Node n = sentinel.createNew();
                n.insertAfter(sentinel);
                i++;
            }
        }
        Node result = sentinel.next;
        result.unlink();
        return result;
    }

    public final void recycle(Node node) {
        node.insertAfter(sentinel);
    }
}
