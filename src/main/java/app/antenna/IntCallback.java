/*
 * Turns the integer "data" field of a JSON reply into a single emitted value, then completes.
 */
package app.antenna;

import io.reactivex.ObservableEmitter;

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.DeviceWriter;

public final class IntCallback implements DeviceWriter {
    public final ObservableEmitter<Integer> emitter;

    public IntCallback(ObservableEmitter<Integer> emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void write(String message) {
        int result;
        try {
            JSONObject jsonObject = new JSONObject(message);
            result = jsonObject.getInt("data");
        } catch (JSONException e) {
            // Malformed JSON or a missing or non-integer "data" gives 0, so {"data":1} yields 1
            // and anything unreadable yields 0.
            result = 0;
        }
        emitter.onNext(result);
        emitter.onComplete();
    }

    @Override
    public final void writeRaw(String message) {
        emitter.onNext(0);
        emitter.onComplete();
    }
}
