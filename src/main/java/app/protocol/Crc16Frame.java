/*
 * Builds fixed 20-byte binary command packets that carry a CRC-16 check value in their last two
 * bytes.
 */
package app.protocol;

public abstract class Crc16Frame {

    // CRC-16/XMODEM (polynomial 0x1021, initial value 0) over the first len bytes.
    public static int crc16(int len, byte[] dat) {
        int crc = 0;

        for (int i = 0; i < len; i++) {
            // Each byte enters the high 8 bits, and the 0xFFFF masks keep crc within 16 bits. With
            // len 0 the result is 0.
            crc ^= ((dat[i]) & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) ^ 0x1021) & 0xFFFF;
                } else {
                    crc = (crc << 1) & 0xFFFF;
                }
            }
        }

        return crc;
    }

    /**
     * Byte 0 is the low byte of command and byte 1 is zero. The body goes from index 2, a short
     * body leaves zero padding up to index 17, and the CRC covers bytes 0 to 17.
     */
    public static byte[] buildPacket(int command, byte[] body) {
        byte[] data = new byte[20];
        data[0] = (byte) (command & 0xFF);
        data[1] = 0x00;
        System.arraycopy(body, 0, data, 2, body.length);
        int crc = crc16(18, data);
        // The CRC is stored low byte first: 0x1234 becomes 0x34 and then 0x12.
        data[18] = (byte) (crc & 0xFF);
        data[19] = (byte) ((crc >> 8) & 0xFF);
        return data;
    }
}
