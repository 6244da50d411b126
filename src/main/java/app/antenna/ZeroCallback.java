/*
 * Emits 0 and completes on both callback paths, so the reply content is ignored and a caller
 * cannot tell success from failure.
 */
package app.antenna;

import io.reactivex.ObservableEmitter;

import app.protocol.DeviceWriter;

public final class ZeroCallback implements DeviceWriter {
    public final ObservableEmitter emitter;

    public ZeroCallback(ObservableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void write(String message) {
        emitter.onNext(0);
        emitter.onComplete();
    }

    @Override
    public final void writeRaw(String message) {
        emitter.onNext(0);
        emitter.onComplete();
    }
}
