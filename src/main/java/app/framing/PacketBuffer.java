/*
 * Holds a byte array, a queue of packets and a chunk count, all fixed at construction.
 */
package app.framing;

import java.util.LinkedList;

public final class PacketBuffer {

    public final byte[] data;

    public final LinkedList<byte[]> queue;

    public final int chunkCount;

    public PacketBuffer(byte[] data, LinkedList<byte[]> queue, int chunkCount) {
        this.data = data;
        this.queue = queue;
        this.chunkCount = chunkCount;
    }
}
