/*
 * Told when a Bluetooth write has gone out.
 */
package callback;

public interface SendCallback {
    void onSent();
}
