/*
 * Abstracts sending to the device, either as text content or as a hex string of raw bytes.
 */
package app.protocol;

public interface DeviceWriter {
    void write(String content);

    void writeRaw(String dataHex);
}
