/*
 * Stand-in for the antenna's firmware, the device side shared by the USB and the BLE stand-ins
 * (a device that cannot be had here). It reads what the phone sends: "$BODY*CS" CR LF sentences,
 * whose XOR checksum it checks, and any other bytes, which it counts as corrections. It answers
 * the NRTK commands from a small state it keeps, and sends GGA, GST, NRTK014 and NRTK001
 * sentences with correct checksums when told to.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class AntennaDevice {
    public volatile String deviceId = "A0001";
    public volatile String deviceType = "CV001";
    public volatile String version = "1.0.0";
    public volatile String bluetoothName = "CYROVIK-01";
    public volatile String token = "T0K3N";
    public volatile boolean active = true;
    /** False makes the antenna refuse the key, as one bound to another app does. */
    public volatile boolean boundToApp = true;
    public volatile int gnssMode = 0;
    public volatile int wifiMode = 1;
    public volatile String battery = "80";
    public volatile String staticLocation = "";
    public volatile boolean measureEnabled;
    public volatile String measuredValue = "2.0183";

    /** Bodies of the sentences the phone sent, with a valid checksum, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final AtomicLong correctionBytes = new AtomicLong();

    private final Consumer<byte[]> toPhone;
    private ByteArrayOutputStream line;

    public AntennaDevice(Consumer<byte[]> toPhone) {
        this.toPhone = toPhone;
    }

    public static String checksum(String body) {
        int sum = 0;
        for (byte b : body.getBytes(StandardCharsets.US_ASCII)) {
            sum ^= b;
        }
        return String.format("%02X", sum);
    }

    /** MD5 of id + token as 32 upper-case hex digits: the key the antenna expects in NRTK102. */
    public static String expectedKey(String deviceId, String token) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest((deviceId + token).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public synchronized void fromPhone(byte[] data) {
        for (byte b : data) {
            if (line == null && b != '$') {
                correctionBytes.incrementAndGet();
                continue;
            }
            if (line == null) {
                line = new ByteArrayOutputStream();
            }
            line.write(b);
            byte[] bytes = line.toByteArray();
            if (bytes.length >= 2 && bytes[bytes.length - 2] == '\r' && bytes[bytes.length - 1] == '\n') {
                line = null;
                String sentence = new String(bytes, 1, bytes.length - 3, StandardCharsets.US_ASCII);
                int star = sentence.lastIndexOf('*');
                if (star > 0 && sentence.substring(star + 1).equals(checksum(sentence.substring(0, star)))) {
                    received.add(sentence.substring(0, star));
                    answer(sentence.substring(0, star).split(","));
                }
            }
        }
    }

    private void answer(String[] fields) {
        switch (fields[0]) {
            case "NRTK100":
                send("NRTK100," + deviceId + "," + deviceType + "," + version + "," + bluetoothName + ","
                        + (active ? "1" : "0") + "," + token);
                break;
            case "NRTK102":
                send(keyAccepted(fields[fields.length - 1]) ? "NRTK102" : "NRTK102,0,1");
                break;
            case "NRTK048":
                send("NRTK048," + gnssMode);
                break;
            case "NRTK050":
                send("NRTK050," + wifiMode);
                break;
            case "NRTK055":
                send("NRTK055," + battery);
                break;
            case "NRTK049":
                gnssMode = Integer.parseInt(fields[1]);
                send("NRTK000,049,0");
                break;
            case "NRTK051":
                wifiMode = Integer.parseInt(fields[1]);
                send("NRTK000,051,0");
                break;
            case "NRTK019":
                staticLocation = fields[1] + "," + fields[2] + "," + fields[3];
                send("NRTK000,019,0");
                break;
            case "NRTK025":
                measureEnabled = fields[1].equals("1");
                send("NRTK000,025,0");
                break;
            case "NRTK028":
                send("NRTK028," + fields[1]);
                break;
            case "NRTK029":
                send(measureEnabled ? "NRTK029,0," + measuredValue : "NRTK029,2,H1");
                break;
            default:
                break;
        }
    }

    private boolean keyAccepted(String key) {
        try {
            return boundToApp && key.equals(expectedKey(deviceId, token));
        } catch (Exception e) {
            return false;
        }
    }

    public void send(String body) {
        toPhone.accept(("$" + body + "*" + checksum(body) + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** A GGA for the position, fix quality and satellite count; altitude and geoid separation in metres. */
    public void sendGga(double latitude, double longitude, double altitude, double separation, int quality, int satellites) {
        double lat = Math.abs(latitude);
        double lon = Math.abs(longitude);
        send(String.format(Locale.US, "GPGGA,083000.00,%02d%08.5f,%s,%03d%08.5f,%s,%d,%d,0.9,%.3f,M,%.3f,M,1.0,0000",
                (int) lat, (lat - (int) lat) * 60, latitude >= 0 ? "N" : "S",
                (int) lon, (lon - (int) lon) * 60, longitude >= 0 ? "E" : "W",
                quality, satellites, altitude, separation));
    }

    /** NRTK014 with the north, east and up standard deviations. */
    public void sendNrtk014(double north, double east, double up) {
        send(String.format(Locale.US, "NRTK014,250,1,%.3f,%.3f,%.3f,0.0,0.0,0", north, east, up));
    }

    /** GST with the latitude, longitude and altitude error figures. */
    public void sendGst(double latitudeError, double longitudeError, double altitudeError) {
        send(String.format(Locale.US, "GNGST,083000.00,0.5,0.1,0.1,0.0,%.3f,%.3f,%.3f", latitudeError, longitudeError, altitudeError));
    }

    /** NRTK001: the antenna's own correction link, mount point and whether it is usable. */
    public void sendLinkState(String mountPoint, boolean usable) {
        send("NRTK001,0," + mountPoint + "," + (usable ? "1" : "0") + ",0");
    }
}
