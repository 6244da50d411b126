/*
 * Stand-in for the phone RTK engine (com.lcy.pridertkalpha), which no registry serves. The engine
 * itself is not rebuilt; this plain stand-in lets the SDK's phone positioning run. init logs into
 * the NTRIP caster (host, port, mount point, user, password) and reads its correction stream;
 * posInfo is the phone's latest fix (DGPS while corrections arrive, single otherwise). The survey
 * sound jingtai$13 is broadcast to the receiver set by setPkgAndCls when the caster accepts the
 * login, jingtai$14 when it refuses or the stream drops; endRTK stops it silently.
 */
package com.lcy.pridertkalpha;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class RTKMsgMedium extends Service implements GnssListener {
    private static final String TAG = "RTKMsgMedium";

    private Context context;
    private String host;
    private int port;
    private String mountPoint;
    private String user;
    private String password;
    private String receiverPackage;
    private String receiverClass;
    private volatile boolean running;
    private volatile long correctionBytes;
    private volatile int satellites;
    private Socket socket;

    public volatile PosInfo posInfo;

    /**
     * Used by Android when the service is started.
     */
    public RTKMsgMedium() {
    }

    public RTKMsgMedium(Context context, String host, int port, String mountPoint, String user, String password) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.mountPoint = mountPoint;
        this.user = user;
        this.password = password;
    }

    public static void write2File(String path, String text) {
        try (OutputStream output = new FileOutputStream(new File(path))) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "write2File failed: " + e.getMessage());
        }
    }

    public void setPkgAndCls(String pkg, String cls) {
        receiverPackage = pkg;
        receiverClass = cls;
    }

    /**
     * Starts reading the caster on its own thread; logDir, ephDir and mode are kept by the real
     * engine for its logs and ephemeris, and are not used here.
     */
    public void init(String logDir, String ephDir, int mode) {
        running = true;
        correctionBytes = 0;
        Thread thread = new Thread(this::readCaster, "RTKMsgMedium-caster");
        thread.setDaemon(true);
        thread.start();
    }

    public void endRTK() {
        running = false;
        closeSocket();
    }

    private void readCaster() {
        try (Socket caster = new Socket()) {
            socket = caster;
            caster.connect(new InetSocketAddress(host, port), 10_000);
            String login = user + ":" + password;
            String request = "GET /" + mountPoint + " HTTP/1.0\r\n"
                    + "User-Agent: NTRIP RTKMsgMedium\r\n"
                    + "Authorization: Basic " + Base64.encodeToString(login.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n\r\n";
            caster.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            caster.getOutputStream().flush();
            InputStream input = caster.getInputStream();
            String status = readLine(input);
            if (!status.contains(" 200")) {
                Log.d(TAG, "caster refused: " + status);
            } else {
                sendSound(13);
                byte[] buffer = new byte[4096];
                int length;
                while (running && (length = input.read(buffer)) != -1) {
                    correctionBytes += length;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "caster link ended: " + e.getMessage());
        }
        if (running) {
            running = false;
            sendSound(14);
        }
    }

    /**
     * The status line, without its CR LF.
     */
    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void sendSound(int code) {
        Intent intent = new Intent("cn.programmer.SURVEY_SOUND");
        intent.setClassName(receiverPackage, receiverClass);
        intent.putExtra("surveySound", "jingtai$" + code);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }

    @Override
    public void onLocationChanged(Location location) {
        double horizontal = location.getAccuracy() / Math.sqrt(2);
        double vertical = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : location.getAccuracy();
        int stat = correctionBytes > 0 ? 4 : 5;
        posInfo = new PosInfo(location.getLatitude(), location.getLongitude(), location.getAltitude(),
                satellites, stat, 0, horizontal, horizontal, vertical);
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        Set<String> seen = new HashSet<>();
        for (GnssMeasurement measurement : event.getMeasurements()) {
            seen.add(measurement.getConstellationType() + ":" + measurement.getSvid());
        }
        satellites = seen.size();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
