/*
 * Stand-in for the BLE antenna (a device that cannot be had here): the same antenna as the USB
 * stand-in (an AntennaDevice) behind Robolectric's stock Bluetooth shadows, driven by the real
 * RxAndroidBle. It is advertised by name; its GATT holds the notify (fff1) and write (fff2)
 * characteristics and the OTA data (8020) and command (8022) characteristics with indications.
 * ShadowAntennaBluetoothGatt hands it every write the phone makes; it answers in 20-byte
 * notifications, on its own thread. On the OTA side it takes the header frame, each chunk's
 * packets, checks the chunk's CRC-16 and indicates (position, ack) per chunk, and answers the end
 * frame on the command channel. prepareHost does the host's part: adapter on, permissions, the
 * app's PackageInfo.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleAntennaStandIn {
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA = UUID.fromString("00008020-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_COMMAND = UUID.fromString("00008022-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final AntennaDevice device;
    public final BluetoothDevice bluetoothDevice;
    /** Sizes of the writes on fff2, in order. */
    public final List<Integer> writeSizes = new CopyOnWriteArrayList<>();
    /** The firmware image taken over OTA, chunk by chunk as their CRC checks out. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public volatile int announcedSize = -1;
    public volatile boolean otaEnded;
    /** A chunk to damage on arrival, so that its CRC check fails; -1 for none. */
    public volatile int corruptChunk = -1;

    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final BluetoothGattCharacteristic dataCharacteristic;
    private final BluetoothGattCharacteristic commandCharacteristic;
    private final ExecutorService deviceThread = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "ble-antenna");
        thread.setDaemon(true);
        return thread;
    });
    private volatile BluetoothGatt gatt;
    private ByteArrayOutputStream chunk = new ByteArrayOutputStream();

    /** The host's part: Bluetooth on, scan/connect/location granted, the permissions the app asks for. */
    public static void prepareHost(Application app) {
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).grantPermissions(permissions);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED | PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION,
                PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(adapter(app)).setEnabled(true);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BleAntennaStandIn(Application app, String address, String name) {
        device = new AntennaDevice(bytes -> deviceThread.execute(() -> notifyPhone(bytes)));
        device.bluetoothName = name;
        bluetoothDevice = adapter(app).getRemoteDevice(address);
        shadowOf(bluetoothDevice).setName(name);
        shadowOf(bluetoothDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
        notifyCharacteristic = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        dataCharacteristic = characteristic(OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        commandCharacteristic = characteristic(OTA_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        service.addCharacteristic(dataCharacteristic);
        service.addCharacteristic(commandCharacteristic);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(connecting -> {
            gatt = connecting;
            ShadowAntennaBluetoothGatt shadowGatt = Shadow.extract(connecting);
            shadowGatt.antenna = this;
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
            shadowGatt.allowCharacteristicNotification(dataCharacteristic);
            shadowGatt.allowCharacteristicNotification(commandCharacteristic);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bluetoothDevice);
            connecting.connect();
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** Puts the antenna in the scan results under its name. */
    public void advertise(Application app) {
        byte[] name = bluetoothDevice.getName().getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = new byte[5 + name.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (name.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(name, 0, advertisement, 5, name.length);
        shadowOf(adapter(app).getBluetoothLeScanner()).addScanResult(
                new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime()));
    }

    /** The antenna goes out of range: the link drops from its side. */
    public void dropLink() {
        shadowOf(bluetoothDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Raw bytes on the notify characteristic, as they are given. */
    public void notifyRaw(byte[] data) {
        deviceThread.execute(() -> peer(notifyCharacteristic, data));
    }

    void written(UUID uuid, byte[] value) {
        deviceThread.execute(() -> {
            if (uuid.equals(WRITE)) {
                writeSizes.add(value.length);
                device.fromPhone(value);
            } else if (uuid.equals(OTA_COMMAND)) {
                onCommand(value);
            } else if (uuid.equals(OTA_DATA)) {
                onPacket(value);
            }
        });
    }

    private void onCommand(byte[] frame) {
        if (frame[0] == 1) {
            announcedSize = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF) << 16 | (frame[5] & 0xFF) << 24;
            peer(commandCharacteristic, new byte[]{1, 0});
        } else if (frame[0] == 2) {
            otaEnded = true;
            peer(commandCharacteristic, new byte[]{2, 0});
        }
    }

    /** Chunk index (2 bytes LE), packet number (0xFF for the chunk's last), payload, and on the last the chunk's CRC. */
    private void onPacket(byte[] packet) {
        boolean last = (packet[2] & 0xFF) == 0xFF;
        chunk.write(packet, 3, packet.length - (last ? 5 : 3));
        if (!last) {
            return;
        }
        int chunkIndex = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
        int crc = (packet[packet.length - 2] & 0xFF) | (packet[packet.length - 1] & 0xFF) << 8;
        byte[] data = chunk.toByteArray();
        chunk = new ByteArrayOutputStream();
        if (chunkIndex == corruptChunk) {
            data[0] ^= 0x01;
        }
        int ack = crc16(data) == crc ? 0 : 1;
        if (ack == 0) {
            image.write(data, 0, data.length);
        }
        int position = chunkIndex + 1;
        peer(dataCharacteristic, new byte[]{(byte) position, (byte) (position >> 8), (byte) ack, (byte) (ack >> 8)});
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0, no reflection. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
            }
        }
        return crc;
    }

    private void notifyPhone(byte[] data) {
        for (int offset = 0; offset < data.length; offset += 20) {
            peer(notifyCharacteristic, Arrays.copyOfRange(data, offset, Math.min(offset + 20, data.length)));
        }
    }

    private void peer(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt link = gatt;
        if (link == null) {
            return;
        }
        characteristic.setValue(value);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(link);
        shadowGatt.getGattCallback().onCharacteristicChanged(link, characteristic, value);
    }
}
