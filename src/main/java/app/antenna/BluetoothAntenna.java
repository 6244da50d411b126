/*
 * Manages one BLE link to an antenna receiver: it scans for matching devices, connects to one by
 * name and negotiates the MTU. It then passes CR LF terminated text lines from notifications to
 * the shared DeviceMessageHandler and writes commands back in MTU-sized batches. Control flows
 * connect → isConnectRejected → startScan → connectToNamedDevice → connectDevice →
 * onConnectionEstablished → onMtuNegotiated → onConnected, and every failure path ends in
 * disconnect. State lives on the singleton and is shared with DeviceMessageHandler, OtaUpgrader
 * and NtripClient. UsbAntennaConnector's connected flag decides whether writes go out and whether
 * disconnect also stops NTRIP.
 */
package app.antenna;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import callback.SendCallback;

import com.cyrovik.sdk.out.data.BluetoothInfo;
import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.data.DeviceOrder;
import com.cyrovik.sdk.out.data.EAntennaDeviceInfo;
import com.cyrovik.sdk.out.listener.ESAntennaConnectListener;
import com.cyrovik.sdk.out.listener.ESAntennaDisConnectListener;
import com.cyrovik.sdk.out.listener.ESBluetoothScanResultListener;
import com.cyrovik.sdk.out.listener.ESLocationChangeListener;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.protocol.NtripClient;
import app.protocol.SentenceBuilder;

public final class BluetoothAntenna {
    /**
     * Created on the first getInstance call and reused afterwards, so every field below is
     * process-wide state.
     */
    public static BluetoothAntenna instance;
    public RxBleClient bleClient;
    public RxBleConnection connection;
    public Disposable connectDisposable;
    public ESAntennaConnectListener connectListener;
    /**
     * Boxed flag; onConnected reports availability only when it changes from false to true, and
     * disconnect resets it.
     */
    public Boolean connected = false;
    /**
     * Maps a MAC address to the RxBleDevice found by startScan so connectToNamedDevice can look it
     * up; a later result for the same address overwrites the entry.
     */
    public final HashMap<String, RxBleDevice> deviceMap = new HashMap<>();
    /**
     * When true, startScan reports only devices whose names start with FSC or CYROVIK or match
     * pattern.
     */
    public boolean filterEnabled = true;
    public final DeviceMessageHandler messageHandler = DeviceMessageHandler.getInstance();
    public ESLocationChangeListener locationListener;
    /**
     * Holds the bytes of an unfinished line between notifications; it is cleared only when a CR LF
     * completes a line.
     */
    public final ArrayList<Byte> buffer = new ArrayList<>();
    public Disposable notifyDisposable;
    /**
     * Matches 2 to 21 ASCII letters, a hyphen, then 1 to 5 digits: "AB-123" passes, while
     * "AB-123456" and "A-1" do not.
     */
    public final Pattern pattern = Pattern.compile("^[a-zA-Z]{2,21}-\\d{1,5}$");
    public Disposable scanDisposable;
    /**
     * Static batch size for long writes; it stays 20 until onMtuNegotiated replaces it, which fits
     * the default 23-byte ATT MTU minus its 3-byte header.
     */
    public static int mtuPayloadSize = 20;
    /**
     * Characteristic subscribed in onConnected for incoming lines; writeUUID below is the one that
     * write targets.
     */
    public final UUID notifyUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final UUID writeUUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public ESAntennaDisConnectListener disconnectListener = null;
    /**
     * Holds only the latest write, because each writeCharacteristic call replaces it; disconnect disposes
     * whichever write is current.
     */
    public Disposable writeDisposable = null;

    public static BluetoothAntenna getInstance() {
        if (instance == null) {
            instance = new BluetoothAntenna();
        }
        return instance;
    }

    /**
     * Returns true when the caller must abort. The listener and activity are stored on both this
     * object and the handler before any check, so even a rejected call changes where later events
     * go. Off the main thread it throws instead of returning. With skipInit true, the coordinate
     * and activity checks are skipped; otherwise a latitude or longitude of exactly 0.0 is
     * reported first, then a null activity.
     */
    public final boolean isConnectRejected(Activity activity, double latitude, double longitude, boolean skipInit, ESAntennaConnectListener listener) {
        this.connectListener = listener;
        this.messageHandler.connectListener = listener;
        this.messageHandler.activity = activity;
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("请在主线程连接天线");
        }
        if (skipInit) {
            return false;
        }
        if (latitude == 0.0d || longitude == 0.0d) {
            if (this.connectListener != null) {
                this.connectListener.onChange(Constant.ANTENNA_SOURCE_BLUETOOTH, false, false, "概略位置不允许为空");
            }
            return true;
        }
        if (activity == null) {
            if (this.connectListener != null) {
                this.connectListener.onChange(Constant.ANTENNA_SOURCE_BLUETOOTH, false, false, "Context 不允许为空");
            }
            return true;
        }
        return false;
    }

    /**
     * Unless skipInit is set, the NRTK order is written 2 seconds later, by which time the
     * notification subscription set up below already exists.
     */
    public final void onConnected(boolean skipInit) {
        if (!skipInit) {
            Observable.just(1).delay(2L, TimeUnit.SECONDS).doOnNext(this::requestNrtkOrder).subscribe();
        }
        if (!this.connected) {
            this.connected = true;
            if (this.connectListener != null) {
                this.connectListener.onChange(Constant.ANTENNA_SOURCE_BLUETOOTH, true, false, "蓝牙已可用");
            }
        }
        // Needs connection to be non-null; onMtuNegotiated assigns it just before calling here.
        OtaUpgrader.getInstance().subscribeIndications(this.connection);
        this.notifyDisposable = this.connection.setupNotification(this.notifyUUID)
                .flatMap(notificationObservable -> notificationObservable)
                .doOnError(Throwable::printStackTrace)
                .subscribe(this::onNotification, this::onNotificationError);
        // An upgrade starts here only if the handler already holds device info at this moment.
        EAntennaDeviceInfo deviceInfo = DeviceMessageHandler.getInstance().deviceInfo;
        if (deviceInfo != null) {
            OtaUpgrader.getInstance().startUpgrade(deviceInfo);
        }
    }

    /**
     * NTRIP is stopped and device info cleared only when no USB antenna is connected, so a USB
     * link still in use keeps them.
     */
    public final void disconnect() {
        if (!UsbAntennaConnector.getInstance().connected) {
            if (NtripClient.instance == null) {
                NtripClient.instance = new NtripClient();
            }
            NtripClient.instance.disconnect();
            DeviceMessageHandler.getInstance().deviceInfo = null;
        }
        this.connected = false;
        // connection is nulled before the write is disposed; any writeCharacteristic call after this
        // throws inside its try and is only logged.
        this.connection = null;
        if (this.disconnectListener != null) {
            this.disconnectListener.onDisConnect(Constant.ANTENNA_SOURCE_BLUETOOTH);
        }
        // All three OTA streams ran over the link being dropped, so they are disposed and
        // inProgress is cleared.
        OtaUpgrader otaUpgrader = OtaUpgrader.getInstance();
        if (otaUpgrader.upgradeSubscription != null && !otaUpgrader.upgradeSubscription.isDisposed()) {
            otaUpgrader.upgradeSubscription.dispose();
        }
        if (otaUpgrader.infoSubscription != null && !otaUpgrader.infoSubscription.isDisposed()) {
            otaUpgrader.infoSubscription.dispose();
        }
        if (otaUpgrader.dataSubscription != null && !otaUpgrader.dataSubscription.isDisposed()) {
            otaUpgrader.dataSubscription.dispose();
        }
        otaUpgrader.inProgress = false;

        if (this.scanDisposable != null && !this.scanDisposable.isDisposed()) {
            this.scanDisposable.dispose();
        }
        if (this.notifyDisposable != null && !this.notifyDisposable.isDisposed()) {
            this.notifyDisposable.dispose();
        }
        // A line left partly received on this link must not run into the next link's first line.
        this.buffer.clear();
        if (this.writeDisposable != null && !this.writeDisposable.isDisposed()) {
            this.writeDisposable.dispose();
        }
        // connectDisposable is disposed last; disposing the establishConnection subscription is
        // what closes the BLE link.
        if (this.connectDisposable == null || this.connectDisposable.isDisposed()) {
            return;
        }
        this.connectDisposable.dispose();
    }

    /**
     * Also reached when an established link drops, since establishConnection signals an error on
     * disconnection; every link loss therefore ends in a full disconnect.
     */
    private void onConnectionError(Throwable throwable) {
        throwable.printStackTrace();
        Log.e(Constant.TAG, throwable.getMessage());
        disconnect();
        DebugLogger.getInstance().log(3, "蓝牙断开连接: " + throwable.getMessage() + "_" + throwable.getLocalizedMessage());
    }

    /**
     * Asks for 466 bytes; the peripheral may grant less, and onMtuNegotiated works from the
     * granted value.
     */
    private void onConnectionEstablished(boolean skipInit, RxBleConnection rxBleConnection) {
        rxBleConnection.requestMtu(466)
                .doOnError(throwable -> {
                    // handled by the subscriber below
                })
                .subscribe(mtu -> onMtuNegotiated(rxBleConnection, skipInit, mtu), this::onMtuError);
    }

    /**
     * A failed MTU request tears down the whole connection instead of going on at the 20-byte
     * default.
     */
    private void onMtuError(Throwable throwable) {
        Log.d(Constant.TAG, "请求MTU失败");
        DebugLogger.getInstance().log(3, "蓝牙断开连接，请求MTU失败： " + throwable.getMessage() + "_" + throwable.getLocalizedMessage());
        disconnect();
    }

    /**
     * For example, a granted 247 gives 244, and a granted 517 gives 514, which is capped to 463
     * (the 466 requested minus 3). connection is assigned only here, so writes before this point
     * find it null.
     */
    private void onMtuNegotiated(RxBleConnection rxBleConnection, boolean skipInit, Integer mtu) {
        // write batch size: negotiated MTU minus 3, at most 463
        mtuPayloadSize = mtu - 3;
        if (mtuPayloadSize > 463) {
            mtuPayloadSize = 463;
        }
        this.connection = rxBleConnection;
        onConnected(skipInit);
    }

    private void onNotificationError(Throwable throwable) {
        throwable.printStackTrace();
        Log.d("error", "error");
    }

    /**
     * Bytes accumulate across calls: "$A" followed by "B\r\n" in a second notification yields one
     * line "$AB", decoded as UTF-8 without the CR LF. A trailing partial line waits in buffer for
     * the next call.
     */
    private void onNotification(byte[] data) {
        ArrayList<String> lines = new ArrayList<>();
        for (byte b : data) {
            this.buffer.add(b);
            // a complete line ends with CR LF
            if (this.buffer.size() >= 2 && this.buffer.get(this.buffer.size() - 2) == 13 && this.buffer.get(this.buffer.size() - 1) == 10) {
                byte[] lineBytes = new byte[this.buffer.size() - 2];
                for (int i = 0; i < lineBytes.length; i++) {
                    lineBytes[i] = this.buffer.get(i);
                }
                lines.add(new String(lineBytes, StandardCharsets.UTF_8));
                this.buffer.clear();
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        // The try covers the whole loop, so an exception from one line drops the remaining lines
        // of this notification.
        try {
            Log.d(Constant.TAG, lines.toString());
            for (String line : lines) {
                this.messageHandler.handleDeviceMessage(Constant.ANTENNA_SOURCE_BLUETOOTH, line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the delayed Observable item so it can serve as a doOnNext method reference; the value
     * is unused.
     */
    public final void requestNrtkOrder(Integer ignored) {
        write(SentenceBuilder.build(DeviceOrder.NRTK_100));
    }

    /**
     * Runs for each scan result. Only an exact, case-sensitive name match stops the scan and
     * connects, using the device that startScan stored under that MAC.
     */
    public final void connectToNamedDevice(String deviceName, boolean skipInit, BluetoothInfo bluetoothInfo) {
        if (bluetoothInfo.getName().equals(deviceName)) {
            if (this.scanDisposable != null && !this.scanDisposable.isDisposed()) {
                this.scanDisposable.dispose();
            }
            RxBleDevice rxBleDevice = this.deviceMap.get(bluetoothInfo.getAddress());
            assert rxBleDevice != null;
            connectDevice(rxBleDevice, skipInit);
        }
    }

    /**
     * Returns once scanning starts, and the outcome reaches the listener later. If no device named
     * deviceName appears before the scan is stopped, nothing connects and the listener is not
     * told.
     */
    public final void connect(Activity activity, final String deviceName, double latitude, double longitude, final boolean skipInit, ESAntennaConnectListener listener) {
        if (isConnectRejected(activity, latitude, longitude, skipInit, listener)) {
            return;
        }
        startScan(activity, new ESBluetoothScanResultListener() {
            @Override
            public final void onChange(BluetoothInfo bluetoothInfo) {
                connectToNamedDevice(deviceName, skipInit, bluetoothInfo);
            }
        });
    }

    /**
     * autoConnect false requests a direct connection attempt; the subscription is started on a new
     * thread, and its disposable is kept so disconnect can close the link.
     */
    public final void connectDevice(RxBleDevice rxBleDevice, final boolean skipInit) {
        this.connectDisposable = rxBleDevice.establishConnection(false).subscribeOn(Schedulers.newThread())
                .subscribe(rxBleConnection -> onConnectionEstablished(skipInit, rxBleConnection), this::onConnectionError);
    }

    /**
     * While a USB antenna is connected, BLE writes are dropped with only a log.
     */
    public final void write(byte[] data) {
        if (UsbAntennaConnector.getInstance().connected) {
            Log.d("ContentValues", "TYPE-C已连接，使用TypeC方式, 此数据不会发送");
        } else {
            writeCharacteristic(data, this.writeUUID);
        }
    }

    /**
     * Any running scan is disposed first, so only one scan feeds a listener at a time. Default
     * settings and an empty filter report every device, and devices without a name are skipped.
     */
    public final void startScan(Context context, final ESBluetoothScanResultListener listener) {
        if (this.bleClient == null) {
            this.bleClient = RxBleClient.create(context);
        }
        // Array so the anonymous consumer can set it; it is set for any named device, even one the
        // name filter then rejects.
        final boolean[] found = {false};
        if (this.scanDisposable != null && !this.scanDisposable.isDisposed()) {
            this.scanDisposable.dispose();
        }
        this.scanDisposable = this.bleClient.scanBleDevices(new ScanSettings.Builder().build(), new ScanFilter.Builder().build()).subscribe(new Consumer<ScanResult>() {
            @Override
            public void accept(ScanResult scanResult) throws Exception {
                if (listener != null && scanResult != null && scanResult.getBleDevice() != null && scanResult.getBleDevice().getName() != null) {
                    RxBleDevice bleDevice = scanResult.getBleDevice();
                    found[0] = true;
                    if (BluetoothAntenna.this.filterEnabled) {
                        String name = bleDevice.getName();
                        // "FSC01" is accepted by prefix, "GPS-7" by pattern, and "Phone" is
                        // rejected.
                        if (!name.startsWith("FSC") && !name.startsWith("CYROVIK") && !BluetoothAntenna.this.pattern.matcher(bleDevice.getName()).matches()) {
                            return;
                        }
                    }
                    BluetoothInfo bluetoothInfo = new BluetoothInfo(bleDevice.getName(), bleDevice.getMacAddress());
                    BluetoothAntenna.this.deviceMap.put(bleDevice.getMacAddress(), bleDevice);
                    listener.onChange(bluetoothInfo);
                }
            }
        }, throwable -> Log.e(Constant.TAG, "蓝牙扫描失败：" + throwable.getLocalizedMessage()));
        // stop the scan after 5 seconds
        Observable.just(10).delay(5L, TimeUnit.SECONDS).takeUntil(ignored -> found[0]).doOnNext(ignored -> {
            // Runs five seconds after startScan. It reads the field at that moment, so if
            // startScan ran again meanwhile, it disposes that newer scan.
            if (!this.scanDisposable.isDisposed()) {
                this.scanDisposable.dispose();
            }
        }).subscribe();
    }

    /**
     * The long write splits data into batches of mtuPayloadSize bytes: 1000 bytes at 244 go out
     * as four full batches and one of 24. Exceptions thrown while building, such as when
     * connection is null, are caught below, and errors emitted later reach the error consumer.
     */
    public final void writeCharacteristic(byte[] data, UUID uuid) {
        final SendCallback sendCallback = null;
        try {
            // doOnError logs an emitted error first, and then the subscriber's error consumer logs
            // it again under its own message.
            this.writeDisposable = this.connection.createNewLongWriteBuilder().setCharacteristicUuid(uuid).setBytes(data).setMaxBatchSize(mtuPayloadSize).build().doOnError(new SendErrorConsumer()).subscribe(new Consumer<byte[]>() {
                @Override
                public void accept(byte[] written) throws Exception {
                    Log.d("devuser", "发送成功");
                    if (sendCallback != null) {
                        sendCallback.onSent();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e(Constant.TAG, "发送失败2：" + throwable.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            Log.e(Constant.TAG, "发送失败1：" + e.getLocalizedMessage());
        }
    }
}
