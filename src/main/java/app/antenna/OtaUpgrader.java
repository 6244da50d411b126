/*
 * Drives a Bluetooth firmware upgrade of the antenna over two characteristics: a command channel
 * and a data channel. subscribeIndications must run on the connection before startUpgrade, because
 * every later step is triggered by device indications. startUpgrade fetches a PacketBuffer off the
 * main thread, and onFirmwareReady writes its data on the command channel. The first command
 * indication then starts sendNextPacket, which writes packets until an empty marker pauses it.
 * Each data-channel indication goes through handleResponse, which reports progress and resumes
 * sending, until the queue is empty and an end frame is sent. Progress and results go to listener,
 * or to toasts when no listener is set.
 */
package app.antenna;

import android.util.Log;
import android.widget.Toast;

import app.framing.PacketBuffer;
import app.protocol.Crc16Frame;
import com.cyrovik.sdk.out.data.EAntennaDeviceInfo;
import com.cyrovik.sdk.out.listener.ESAntennaOtaListener;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class OtaUpgrader {

    public static OtaUpgrader instance;

    /**
     * Holds the queue drained by sendNextPacket and the chunk count used as the progress
     * denominator; null until onFirmwareReady runs.
     */
    public PacketBuffer firmware = null;
    public boolean forceOta = true;
    public boolean inProgress = false;
    public final BluetoothAntenna bluetoothAntenna;
    public final UUID commandUuid;
    public final UUID dataUuid;
    /**
     * Reset to zero in onFirmwareReady and incremented once per data-channel indication.
     */
    public final AtomicInteger packetCounter;
    public Disposable infoSubscription;
    public Disposable dataSubscription;
    public Disposable upgradeSubscription;
    public ESAntennaOtaListener listener;

    public OtaUpgrader() {
        this.bluetoothAntenna = BluetoothAntenna.getInstance();
        this.commandUuid = UUID.fromString("00008022-0000-1000-8000-00805F9B34FB");
        this.dataUuid = UUID.fromString("00008020-0000-1000-8000-00805F9B34FB");
        this.packetCounter = new AtomicInteger(0);
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object, so
     * firmware, flags and subscriptions are shared by all callers.
     */
    public static OtaUpgrader getInstance() {
        if (instance == null) {
            instance = new OtaUpgrader();
        }
        return instance;
    }

    public static void showToast(String message) {
        Toast.makeText(DeviceMessageHandler.getInstance().activity, "示例终端固件升级->" + message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast.makeText must run on the UI thread, and this is called from Rx and worker threads, so
     * the toast is posted through the activity.
     */
    public static void showToastOnUiThread(String message) {
        DeviceMessageHandler.getInstance().activity.runOnUiThread(() -> showToast(message));
    }

    public void subscribeIndications(RxBleConnection conn) {
        // Only the first indication on the command channel, answering the data written by
        // onFirmwareReady before any data-channel answer, sends the first run of packets and
        // reports the start; later ones, such as the answer to the end frame, are ignored.
        infoSubscription = conn.setupIndication(commandUuid)
                .flatMap(x -> x)
                .doOnError(Throwable::printStackTrace)
                .subscribe(data -> {
                    if (packetCounter.get() != 0) return;
                    sendNextPacket();
                    if (listener != null) {
                        listener.onStart();
                    } else {
                        showToastOnUiThread("开始升级");
                    }
                }, Throwable::printStackTrace);

        dataSubscription = conn.setupIndication(dataUuid)
                .flatMap(x -> x)
                .doOnError(Throwable::printStackTrace)
                .subscribe(data -> handleResponse(data), Throwable::printStackTrace);
    }

    /**
     * Returns silently on null info, when forceOta is off, or while an upgrade is running.
     * inProgress is set before the asynchronous fetch, so a second call during the fetch is
     * ignored; fetch errors are logged and clear it, as the end and a failure ack of an upgrade do.
     */
    public void startUpgrade(EAntennaDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }

        if (!forceOta) {
            return;
        }

        if (inProgress) {
            return;
        }

        inProgress = true;

        upgradeSubscription = ApiClient.getFirmwareVersion(deviceInfo)
                .subscribeOn(Schedulers.io())
                .doOnError(error -> Log.d("ESOTA", error.getLocalizedMessage()))
                .subscribe(buffer -> onFirmwareReady(deviceInfo, buffer), error -> {
                    inProgress = false;
                    Log.d("ESOTA", error.getLocalizedMessage());
                });
    }

    /**
     * Writes queued packets back to back with a 5 ms pause, recursing once per packet, and stops
     * at the first empty array, which ends a chunk; the next data-channel indication calls it
     * again. A 4096-byte chunk cut into 460-byte payloads gives 9 writes per call.
     */
    public void sendNextPacket() {
        byte[] packet = this.firmware.queue.pollFirst();
        // A null poll means the queue is drained, so a type 2 frame with an empty payload goes on
        // the command channel.
        if (packet == null) {
            // 发送结束包
            byte[] endFrame = Crc16Frame.buildPacket(2, new byte[0]);
            bluetoothAntenna.writeCharacteristic(endFrame, this.commandUuid);
            inProgress = false;

            // The success report waits 500 ms on its own thread, so the caller is not blocked by
            // the delay.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                if (listener != null) {
                    listener.onEnd(true, "升级成功，请手动重启设备");
                } else {
                    showToastOnUiThread("升级成功，请手动重启设备");
                }
            }).start();
        } else if (packet.length == 0) {
            Log.d("ESOTA", "wait");
        } else {
            bluetoothAntenna.writeCharacteristic(packet, this.dataUuid);

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            sendNextPacket();
        }
    }

    public void onFirmwareReady(EAntennaDeviceInfo deviceInfo, PacketBuffer buffer) {
        DebugLogger.getInstance().log(1, "当前设备需要升级： 设备信息: " + deviceInfo.toString());

        this.firmware = buffer;
        this.packetCounter.set(0);
        this.bluetoothAntenna.writeCharacteristic(this.firmware.data, this.commandUuid);
    }

    public void handleResponse(byte[] data) {
        this.packetCounter.getAndIncrement();
        // The first four bytes hold two little-endian 16-bit values, and data shorter than four
        // bytes throws here. For bytes 05 00 00 00, pos is 5 and ack is 0.
        int pos = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
        int ack = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
        // A nonzero ack reports failure and returns before sendNextPacket, so sending stops.
        if (ack != 0) {
            inProgress = false;
            if (listener != null) {
                listener.onEnd(false, "固件升级失败，请重启设备重试，错误码: " + ack);
            } else {
                showToastOnUiThread("固件升级失败，请重启设备重试，错误码: " + ack);
            }
            return;
        }

        // Float division keeps the fraction: pos 3 with chunk count 12 gives 25, where integer
        // division would give 0.
        int percent = (int) ((float) pos / this.firmware.chunkCount * 100.0F);

        if (listener != null) {
            listener.onProgress(percent);
        } else {
            showToastOnUiThread("当前升级进度: " + percent + "%");
        }

        sendNextPacket();
    }
}
