/**
 * Doubly linked node; unlink joins its neighbours and clears both links, only for key -19909.
 */
class LinkedNode {

    LinkedNode prev;
    LinkedNode next;

    static int unlinkCount;
    static int[][] matrixPool;
    static int linkCount;
    static byte[] largeBuffer = new byte[100000];

    final void unlink(int key) {
        try {
            linkCount++;
            if (key != -19909) return;

            // A null next means already unlinked, so repeat calls do nothing.
            if (next == null) return;

            next.prev = prev;
            prev.next = next;
            prev = null;
            next = null;
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("ca.EA(").append(key).append(')').toString());
        }
    }

    public LinkedNode() {
    }
}
