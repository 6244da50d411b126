/*
 * Splits a firmware image into the framed packets that OtaUpgrader sends and delivers them, with a
 * size header, through the emitter. The image is read in 4096-byte chunks, and each chunk is cut
 * into 460-byte payloads. An empty array is queued after every chunk, so sending pauses until the
 * device answers. Read errors end the emitter with onError and nothing is emitted.
 */
package app.antenna;

import app.framing.PacketBuffer;
import app.protocol.Crc16Frame;
import app.protocol.DeviceWriter;
import io.reactivex.ObservableEmitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class FirmwarePacketParser implements DeviceWriter {

    public final ObservableEmitter<PacketBuffer> emitter;

    public FirmwarePacketParser(ObservableEmitter<PacketBuffer> emitter) {
        this.emitter = emitter;
    }

    @Override
    public void write(String content) {
    }

    @Override
    public void writeRaw(String message) {
        // A raw message from the writer is reported as a failure of the parse.
        emitter.onError(new RuntimeException(message));
    }

    public void parseFirmware(byte[] data) {
        List<byte[]> rawChunks = new ArrayList<>();
        LinkedList<byte[]> packets = new LinkedList<>();
        byte[] readBuffer = new byte[4096];

        try (ByteArrayInputStream input = new ByteArrayInputStream(data)) {
            int bytesRead;
            // A 10000-byte image gives chunks of 4096, 4096 and 1808 bytes.
            while ((bytesRead = input.read(readBuffer)) != -1) {
                byte[] chunk = new byte[bytesRead];
                System.arraycopy(readBuffer, 0, chunk, 0, bytesRead);
                rawChunks.add(chunk);
            }
        } catch (IOException error) {
            emitter.onError(new RuntimeException("解析文件出错: " + error.getMessage()));
            return;
        }

        byte[] packetBuffer = new byte[460];
        for (int chunkIndex = 0; chunkIndex < rawChunks.size(); chunkIndex++) {
            byte[] chunk = rawChunks.get(chunkIndex);

            try (ByteArrayInputStream chunkStream = new ByteArrayInputStream(chunk)) {
                int packetIndex = 0;
                int payloadLength;
                // available() is zero right after the read that empties the chunk, so that read
                // marks the last packet. A 4096-byte chunk gives eight 460-byte payloads and one
                // of 416, numbered 0 to 7 and then -1, written as 0xFF.
                while ((payloadLength = chunkStream.read(packetBuffer)) != -1) {
                    boolean isLastPacket = chunkStream.available() == 0;
                    int crc = 0;
                    int packetNumber = packetIndex;
                    if (isLastPacket) {
                        packetNumber = -1;
                        // The CRC covers the whole chunk, not just the last packet, and is
                        // appended only to the last packet.
                        crc = Crc16Frame.crc16(chunk.length, chunk);
                    }

                    // 包头：块序号(低字节、高字节) + 包序号(末包为 -1)，末包再附 CRC16
                    int packetLength = payloadLength + (isLastPacket ? 5 : 3);
                    try (ByteArrayOutputStream packetWriter = new ByteArrayOutputStream(packetLength)) {
                        // The chunk index is written as two little-endian bytes, so chunk 300
                        // becomes 0x2C then 0x01.
                        packetWriter.write((byte) (chunkIndex & 0xFF));
                        packetWriter.write((byte) ((chunkIndex >> 8) & 0xFF));
                        packetWriter.write((byte) (packetNumber & 0xFF));
                        packetWriter.write(packetBuffer, 0, payloadLength);
                        if (isLastPacket) {
                            packetWriter.write((byte) (crc & 0xFF));
                            packetWriter.write((byte) ((crc >> 8) & 0xFF));
                        }
                        packets.add(packetWriter.toByteArray());
                    }
                    packetIndex++;
                }
            } catch (IOException error) {
                emitter.onError(new RuntimeException("解析文件出错: " + error.getMessage()));
                return;
            }
            packets.add(new byte[0]);
        }

        int firmwareSize = data.length;
        // The total size goes in as four little-endian bytes: 10000 gives 0x10, 0x27, 0x00, 0x00.
        byte[] sizeBytes = new byte[]{
                (byte) (firmwareSize & 0xFF),
                (byte) ((firmwareSize >> 8) & 0xFF),
                (byte) ((firmwareSize >> 16) & 0xFF),
                (byte) ((firmwareSize >> 24) & 0xFF)
        };

        byte[] headerPacket = Crc16Frame.buildPacket(1, sizeBytes);
        // The chunk count is the third argument; onNext is called without onComplete.
        PacketBuffer result = new PacketBuffer(headerPacket, packets, rawChunks.size());
        emitter.onNext(result);
    }
}
