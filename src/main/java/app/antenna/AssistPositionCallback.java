/*
 * Completes the location-report stream with 0 on both callback paths, so a failed report is only
 * logged and never reaches onError.
 */
package app.antenna;

import android.util.Log;

import io.reactivex.ObservableEmitter;

import app.protocol.DeviceWriter;

public final class AssistPositionCallback implements DeviceWriter {

    public final ObservableEmitter emitter;

    public AssistPositionCallback(ObservableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void write(String message) {
        emitter.onNext(0);
        emitter.onComplete();
    }

    @Override
    public final void writeRaw(String msg) { // error
        String errMsg = "上报辅助位置失败: " + msg;
        Log.d("ES_DEBUG", " msg:" + errMsg);
        emitter.onNext(0);
        emitter.onComplete();
    }
}
