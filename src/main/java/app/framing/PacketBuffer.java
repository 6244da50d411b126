/*
 * Holds a byte array, a raw queue and an offset, all fixed at construction.
 */
package app.framing;

import java.util.LinkedList;

public final class PacketBuffer {

    public final byte[] data;

    public final LinkedList queue;

    public final int offset;

    public PacketBuffer(byte[] data,LinkedList queue, int offset) {
        this.data = data;
        this.queue = queue;
        this.offset = offset;
    }
}
