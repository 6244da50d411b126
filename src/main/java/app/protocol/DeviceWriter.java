/*
 * Receives the answer of an HTTP request: the body of a 200 answer, or the failure text.
 */
package app.protocol;

public interface DeviceWriter {
    void write(String body);

    void writeRaw(String failure);
}
