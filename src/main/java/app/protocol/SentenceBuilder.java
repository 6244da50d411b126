/*
 * Frames text commands for the device as checksummed, CR LF terminated byte sentences, relying on
 * ByteUtils for the hex conversions.
 */
package app.protocol;

import com.cyrovik.sdk.out.ByteUtils;

public abstract class SentenceBuilder {

    // Wraps content as "$content*XX\r\n" with an XOR checksum of the content bytes.
    public static byte[] build(String content) {
        // getBytes uses the platform default charset. The checksum and the framed output both use
        // it, so they agree with each other.
        byte[] contentBytes = content.getBytes();
        byte cs = 0;
        for (byte aByte : contentBytes) {
            // Example: content "AB" gives 0x41 ^ 0x42 = 0x03. Empty content gives a checksum of 0.
            cs = (byte) (cs ^ aByte);
        }
        String check = ByteUtils.byteToHex(cs);
        String all = '$' + content + '*' + check;
        byte[] allBytes = all.getBytes();
        // CR LF is appended as the hex text 0D0A before the whole string is converted back to
        // bytes.
        String allHex = ByteUtils.byteArrayToHexString(allBytes) + "0D0A";
        return ByteUtils.hexStr2Byte(allHex);
    }
}
