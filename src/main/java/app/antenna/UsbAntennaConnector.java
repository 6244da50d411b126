/*
 * Connects to a serial antenna over USB and exchanges text lines with it. connect checks its
 * inputs, registers the permission receiver once, and for each device with a matching product name
 * either opens the port or requests permission. openSerial probes for drivers and opens the first
 * port at baudRate with 8 data bits, 1 stop bit and no parity. It then starts a reader that calls
 * back into onNewData and schedules requestNrtk two seconds later. Incoming bytes are joined in
 * receiveBuffer, cut at CR LF and handed to messageHandler, while the shared connected flag gates
 * write and changes only through updateConnection.
 */
package app.antenna;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.data.DeviceOrder;
import com.cyrovik.sdk.out.listener.ESAntennaConnectListener;
import com.cyrovik.sdk.out.listener.ESAntennaDisConnectListener;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import app.protocol.NtripClient;
import app.protocol.SentenceBuilder;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class UsbAntennaConnector implements SerialInputOutputManager.Listener {
    /**
     * Shared instance, filled on the first getInstance call and returned from then on.
     */
    public static UsbAntennaConnector instance;
    public final DeviceMessageHandler messageHandler;
    public final UsbPermissionReceiver permissionReceiver;
    /**
     * Boxed flags; the constructor sets both to false, so unboxing them in write and
     * updateConnection never meets null from the start.
     */
    public Boolean connected;
    public Boolean bluetoothAutoConnect;
    public UsbManager usbManager;
    public ESAntennaConnectListener connectListener;
    public ESAntennaDisConnectListener disConnectListener;
    /**
     * Keeps connect from registering permissionReceiver more than once for this instance.
     */
    public boolean receiverRegistered;
    /**
     * Bytes received but not yet ended by CR LF; starts empty and is rebuilt by copying on each
     * onNewData.
     */
    public byte[] receiveBuffer;
    public UsbSerialPort serialPort;
    /**
     * Rate passed to setParameters in openSerial; 115200 unless changed before that call.
     */
    public int baudRate;

    public UsbAntennaConnector() {
        connected = false;
        bluetoothAutoConnect = false;
        receiverRegistered = false;
        receiveBuffer = new byte[0];
        baudRate = 115200;
        messageHandler = DeviceMessageHandler.getInstance();
        permissionReceiver = new UsbPermissionReceiver(this);
    }

    public static UsbAntennaConnector getInstance() {
        if (instance == null) {
            instance = new UsbAntennaConnector();
        }
        return instance;
    }

    /**
     * On disconnect this also clears bluetoothAutoConnect and notifies disConnectListener. Only when
     * the Bluetooth antenna is not connected either does it disconnect the NTRIP client (creating one
     * if none exists) and drop the cached deviceInfo, so that shared state survives while the
     * other link is still up.
     */
    public final void updateConnection(Boolean newState) {
        connected = newState;
        if (!newState) {
            bluetoothAutoConnect = false;
            if (disConnectListener != null) {
                disConnectListener.onDisConnect(Constant.ANTENNA_SOURCE_USB);
            }
            if (!BluetoothAntenna.getInstance().connected){
                if (NtripClient.instance == null){
                    NtripClient.instance = new NtripClient();
                }
                NtripClient.instance.disconnect();
                DeviceMessageHandler.getInstance().deviceInfo = null;
            }
        }
    }

    /**
     * The listener, bluetoothAutoConnect and activity are stored before validation, so even a
     * rejected call replaces them. A zero latitude or longitude, or a null activity, ends with a
     * failure status and nothing is opened.
     */
    public final void connect(Activity act, double lat, double lng, boolean bluetoothAutoConnect, ESAntennaConnectListener listener) {
        connectListener = listener;
        messageHandler.connectListener = connectListener;
        this.bluetoothAutoConnect = bluetoothAutoConnect;
        messageHandler.activity = act;
        if (lat == 0 || lng == 0) {
            notifyStatus(false, "概略位置不允许为空");
            return;
        }
        if (act == null) {
            notifyStatus(false, "Context 不允许为空");
            return;
        }
        Intent intent = new Intent("ACTION_USB_PERMISSION");
        // setPackage limits the broadcast to this app, and its action matches the filter
        // registered below.
        intent.setPackage(act.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(act, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        usbManager = (UsbManager) act.getSystemService(Context.USB_SERVICE);
        // If no USB device is attached at all, the call ends with a failure status.
        if (usbManager.getDeviceList().values().size() > 0) {
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter("ACTION_USB_PERMISSION");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    act.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    act.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    act.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }
                receiverRegistered = true;
            }
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                Log.d(Constant.TAG, device.getProductName() + "~");

                // Only devices whose product name equals one of these two strings are handled;
                // every other device is skipped.
                if (!Objects.equals(device.getProductName(), "USB Serial") && !Objects.equals(device.getProductName(), "USB Single Serial")) {
                    continue;
                }
                Log.d(Constant.TAG, "设备：" + device.toString());

                // With permission already granted the port is opened here; otherwise the result
                // arrives later as a broadcast to permissionReceiver.
                if (usbManager.hasPermission(device)) {
                    Log.d(Constant.TAG, "原来就有权限");
                    openSerial();
                } else {
                    Log.d(Constant.TAG, "申请权限");
                    usbManager.requestPermission(device, pendingIntent);
                }
            }
        } else {
            notifyStatus(false, "未检测到天线插入TypeC口");
        }
    }

    /**
     * Returns false without writing when not connected or when no port exists. It writes with a
     * 1000 ms timeout, and an IOException is logged and returned as false rather than thrown.
     */
    public final Boolean write(byte[] data) {
        if (!connected) {
            return false;
        }
        try {
            if (serialPort == null) {
                Log.d("ESUSB", "发送失败：设备未初始化");
                return false;
            }
            serialPort.write(data, 1000);
            Log.d("ESUSB", "发送成功data");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ESUSB", "发送失败：" + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public final void onNewData(byte[] bytes) {
        try {
            // Appends the new chunk after the bytes still waiting in receiveBuffer.
            byte[] newBuffer = Arrays.copyOf(receiveBuffer, receiveBuffer.length + bytes.length);
            System.arraycopy(bytes, 0, newBuffer, newBuffer.length - bytes.length, bytes.length);
            receiveBuffer = newBuffer;

            // Find the first line terminator in the buffer, -1 if none yet
            byte[] delimiter = "\r\n".getBytes();
            // Scans from index 0 for the first CR LF pair. If none starts at or before the last
            // position where two bytes still fit, index becomes -1 and the bytes wait for the next
            // call.
            int index = 0;
            search:
            while (true) {
                if (index > receiveBuffer.length - delimiter.length) {
                    index = -1;
                    break;
                }
                for (int k = 0; k < delimiter.length; k++) {
                    if (receiveBuffer[index + k] != delimiter[k]) {
                        index++;
                        continue search;
                    }
                }
                break;
            }
            if (0 > index) {
                return;
            }
            // Example: the buffer "AB\r\nC" gives index 2, frame "AB" and leaves "C", since index
            // + 2 skips both delimiter bytes. Each further complete line is taken by the call at
            // the end, with no new bytes.
            byte[] completeFrame = Arrays.copyOfRange(receiveBuffer, 0, index);
            String data = new String(completeFrame);
            receiveBuffer = Arrays.copyOfRange(receiveBuffer, index + 2, receiveBuffer.length);

            // Handler exceptions are caught here, so one bad line never escapes the reader
            // callback.
            try {
                messageHandler.handleDeviceMessage(Constant.ANTENNA_SOURCE_USB, data);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            onNewData(new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onRunError(Exception e) {
        Log.e(Constant.TAG, "串口错误：" + e.getMessage());
        e.printStackTrace();
        // A reader error is treated as a lost link and runs the full disconnect path.
        updateConnection(false);
    }

    public final void openSerial() {
        // Adds the vendor and product id pair 6790/29986 to the default probe table so that device
        // is driven as CH34x. Only the first driver found and its first port are used.
        ProbeTable customTable = UsbSerialProber.getDefaultProbeTable();
        customTable.addProduct(6790, 29986, Ch34xSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);
        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);

        if (availableDrivers.isEmpty()) {
            Log.d(Constant.TAG, "未找到TypeC设备");
            notifyStatus(false, "未检测到设备");
            return;
        }
        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        // A null connection ends with a failure status before any port is touched.
        if (connection == null) {
            notifyStatus(false, "打开串口失败，请检查权限等是否授予");
            return;
        }
        serialPort = driver.getPorts().get(0);
        try {
            serialPort.open(connection);
            serialPort.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);
        } catch (Exception e) {
            Log.e(Constant.TAG, String.valueOf(e.getMessage()));
            String msg = "串口打开失败: " + e.getMessage();
            notifyStatus(false, msg);
            return;
        }
        // The reader delivers data to onNewData and errors to onRunError; the 200 ms timeout
        // bounds each blocking read.
        SerialInputOutputManager ioManager = new SerialInputOutputManager(serialPort, this);
        ioManager.setReadTimeout(200);
        ioManager.start();
        // connected is set before the delayed command so write does not refuse it, and deviceInfo
        // is cleared so data from an earlier link is not reused.
        updateConnection(true);
        DeviceMessageHandler.getInstance().deviceInfo = null;
        notifyStatus(true, "天线链接成功，正在启动天线");
        // After two seconds requestNrtk sends the NRTK_100 sentence; the emitted 1 serves only as
        // a trigger.
        Observable.just(1).delay(2, TimeUnit.SECONDS)
                .doOnNext(i -> requestNrtk(i))
                .subscribe();
    }

    /**
     * Status goes only to connectListener, always with the USB source and the third argument
     * false; with no listener the status is dropped.
     */
    public final void notifyStatus(boolean success, String message) {
        if (connectListener != null) {
            connectListener.onChange(Constant.ANTENNA_SOURCE_USB, success, false, message);
        }
    }

    /**
     * The argument is ignored, and the result of write is discarded, so a failed write goes
     * unnoticed here.
     */
    public final void requestNrtk(Integer i) {
        byte[] msg = SentenceBuilder.build(DeviceOrder.NRTK_100);
        write(msg);
    }
}
