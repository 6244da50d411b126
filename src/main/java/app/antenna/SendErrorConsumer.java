/*
 * Logs the localized message of a failed BLE send under the SDK tag, as the doOnError hook on long
 * writes.
 */
package app.antenna;

import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;

import io.reactivex.functions.Consumer;

public final class SendErrorConsumer implements Consumer<Throwable> {
    @Override
    public final void accept(Throwable throwable) throws Exception {
        Log.e(Constant.TAG, "发送失败3：" + throwable.getLocalizedMessage());
    }
}
