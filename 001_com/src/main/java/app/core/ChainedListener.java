/*
 * Forms a singly linked chain of listeners in which each call is passed unchanged to the next
 * link; the base class adds no behavior of its own. At the tail, where next is null, the void
 * calls are simply dropped and dispatch returns null, so a chain made only of plain links yields
 * no Dispatcher.
 */
package app.core;

public class ChainedListener {
    /**
     * Public and reassignable, so links can be spliced in after construction; null marks the end
     * of the chain.
     */
    public ChainedListener next = null;

    public ChainedListener(ChainedListener next) {
        this.next = next;
    }

    public void forwardPair(int type, ByteArrayKey paraType, int remoteHandler, ByteArrayKey pk, int localHandler, long tagID) {
        if (next != null) {
            next.forwardPair(type, paraType, remoteHandler, pk, localHandler, tagID);
        }
    }

    public void forwardEvent(String methodName, int localHandler, long tagID) {
        if (next != null) {
            next.forwardEvent(methodName, localHandler, tagID);
        }
    }

    public void forwardBytes(int type, int handlerID, long tagID, byte[] array) {
        if (next != null) {
            next.forwardBytes(type, handlerID, tagID, array);
        }
    }

    public void forwardNamed(ByteArrayKey ret, String methodName, int localHandler, long tagID) {
        if (next != null) {
            next.forwardNamed(ret, methodName, localHandler, tagID);
        }
    }

    public void forwardQuad(ByteArrayKey nameBk, ByteArrayKey ret, ByteArrayKey argBk, ByteArrayKey opCtxBk, int nameCode, int argCode, int localHandler, long tagID) {
        if (next != null) {
            next.forwardQuad(nameBk, ret, argBk, opCtxBk, nameCode, argCode, localHandler, tagID);
        }
    }

    /**
     * Returns whatever the next link returns, or null when there is no next link.
     */
    public Dispatcher dispatch(int type, int handlerID, long tagID) {
        return next != null ? next.dispatch(type, handlerID, tagID) : null;
    }

    public void flush() {
        if (next != null) {
            next.flush();
        }
    }

    public void forwardBatch(int type, int localHandler, ByteArrayKey[] bks, int bkc, long tagID) {
        if (next != null) {
            next.forwardBatch(type, localHandler, bks, bkc, tagID);
        }
    }
}
