/*
 * Decides from the "data" string of the version reply whether to continue to the firmware download
 * or to fail the stream.
 */
package app.antenna;

import io.reactivex.ObservableEmitter;

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.DeviceWriter;

public final class VersionCallback implements DeviceWriter {
    public final ObservableEmitter emitter;

    public VersionCallback(ObservableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void write(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String data = jsonObject.getString("data");
            // A value of 10 characters or fewer, such as "" or "1.0.3", is treated as no new
            // version; only a longer string is emitted and then used as the download URL.
            if (data.length() <= 10) {
                data = "";
            }

            if (data.isEmpty()) {
                emitter.onError(new RuntimeException("没有新版本"));
            } else {
                emitter.onNext(data);
            }

        } catch (JSONException e) {
            // A missing "data" field or invalid JSON also ends the stream with an error.
            emitter.onError(new RuntimeException("解析json出错: " + e.getMessage()));
        }
    }

    @Override
    public final void writeRaw(String message) {
        emitter.onError(new RuntimeException("网络请求出错: " + message));
    }
}
