/**
 * Link in a circular doubly linked list; insertAfter needs anchor already in a ring, and createNew
 * lets a Ring make more nodes of the same class.
 */
public abstract class Node {

    protected Node prev;
    protected Node next;
    private static int count = 0;

    protected Node() {
        count++;
    }

    public final void insertAfter(Node anchor) {
        prev = anchor;
        next = anchor.next;
        next.prev = this;
        anchor.next = this;
    }

    public final void unlink() {
        prev.next = next;
        next.prev = prev;
    }

    protected abstract Node createNew();
}
