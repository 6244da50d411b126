/*
 * Tests the firmware pieces alone, with no SDK or device. VersionCallback, Crc16Frame and
 * FirmwarePacketParser each write into an Observable emitter, and the tests read the result with
 * test() or blockingFirst.
 */
package com.cyrovik.sdk.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.antenna.FirmwarePacketParser;
import app.antenna.VersionCallback;
import app.framing.PacketBuffer;
import app.protocol.Crc16Frame;
import io.reactivex.Observable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Rules under the firmware upgrade: version answers, CRC-16, frames and packets. */
public class FirmwareRulesTest {

    @Test
    public void versionAnswersOfTenCharactersOrLessMeanNoNewVersion() {
        Observable.create(e -> new VersionCallback(e).write("{\"data\":\"http://a/b\"}")).test()
                .assertErrorMessage("没有新版本");
        Observable.create(e -> new VersionCallback(e).write("{\"data\":\"https://v/fw.bin\"}")).test()
                .assertValue("https://v/fw.bin");
        Observable.create(e -> new VersionCallback(e).writeRaw("refused")).test()
                .assertErrorMessage("网络请求出错: refused");
    }

    @Test
    public void crcIsXmodemAndFramesCarryItLowByteFirst() {
        // 0x31C3 is the CRC-16/XMODEM check value for 123456789; the first argument is how many
        // bytes to cover.
        assertEquals(0x31C3, Crc16Frame.crc16(9, "123456789".getBytes(StandardCharsets.US_ASCII)));
        // A command-1 frame with a four-byte payload is 20 bytes. It holds the command, a zero
        // byte, the payload from byte 2, and in the last two bytes the CRC of the first 18, low
        // byte first.
        byte[] frame = Crc16Frame.buildPacket(1, new byte[]{0x10, 0x27, 0, 0});
        assertEquals(20, frame.length);
        assertArrayEquals(new byte[]{1, 0, 0x10, 0x27, 0, 0}, Arrays.copyOf(frame, 6));
        int crc = Crc16Frame.crc16(18, frame);
        assertArrayEquals(new byte[]{(byte) crc, (byte) (crc >> 8)}, Arrays.copyOfRange(frame, 18, 20));
    }

    /**
     * 10000 bytes split into 4096, 4096 and 1808. A full chunk is eight 460-byte packets and one
     * of 416; the last chunk is three of 460 and one of 428. Each chunk is followed by an empty
     * entry, 25 entries in all.
     */
    @Test
    public void firmwareIsCutInto4096ByteChunksOf460BytePacketsWithAPauseAfterEach() {
        byte[] image = new byte[10000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        PacketBuffer buffer = Observable.<PacketBuffer>create(e -> new FirmwarePacketParser(e).parseFirmware(image)).blockingFirst();
        assertEquals(3, buffer.chunkCount);
        // The start frame announces the image length, 10000 = 0x2710, low byte first.
        assertArrayEquals(Crc16Frame.buildPacket(1, new byte[]{0x10, 0x27, 0, 0}), buffer.data);
        List<byte[]> packets = new ArrayList<>();
        for (Object packet : buffer.queue) {
            packets.add((byte[]) packet);
        }
        assertEquals(9 + 1 + 9 + 1 + 4 + 1, packets.size());
        // Byte 0 holds the chunk index and byte 2 a number, 0xFF on a chunk's last packet. Entries
        // 8, 9, 10, 23 and 24 are the first chunk's end, its pause, the second chunk's start, the
        // final packet and the final pause.
        assertArrayEquals(packet(0, 0, image, 0, 460, false), packets.get(0));
        assertArrayEquals(packet(0, 0xFF, image, 3680, 4096, true), packets.get(8));
        assertEquals(0, packets.get(9).length);
        assertArrayEquals(packet(1, 0, image, 4096, 4556, false), packets.get(10));
        assertArrayEquals(packet(2, 0xFF, image, 9572, 10000, true), packets.get(23));
        assertEquals(0, packets.get(24).length);
    }

    /**
     * Builds the expected packet: three header bytes with byte 1 left zero, then the payload, then
     * for a last packet the CRC of the whole chunk, low byte first.
     */
    private static byte[] packet(int chunk, int number, byte[] image, int from, int to, boolean last) {
        byte[] payload = Arrays.copyOfRange(image, from, to);
        byte[] packet = new byte[3 + payload.length + (last ? 2 : 0)];
        packet[0] = (byte) chunk;
        packet[2] = (byte) number;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        if (last) {
            // Math.min trims the last chunk to its 1808 bytes.
            byte[] whole = Arrays.copyOfRange(image, chunk * 4096, Math.min(image.length, chunk * 4096 + 4096));
            int crc = Crc16Frame.crc16(whole.length, whole);
            packet[packet.length - 2] = (byte) crc;
            packet[packet.length - 1] = (byte) (crc >> 8);
        }
        return packet;
    }
}
