/*
 * Wraps the antenna backend calls in RxJava Observables. Each entry point creates an Observable
 * whose subscribe body builds a JSON request and passes it to HttpClient.post with a callback that
 * holds the emitter, so the callback decides what the stream emits. Log upload and location
 * reporting subscribe themselves on the io scheduler with empty consumers. checkAppUploadRun and
 * getFirmwareVersion return the stream to the caller, and the latter chains a version query into a
 * blocking HTTP download whose bytes go to FirmwarePacketParser.
 */
package app.antenna;

import android.util.Log;

import com.cyrovik.sdk.out.data.EAntennaDeviceInfo;
import com.cyrovik.sdk.out.data.ESEnvironment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.framing.PacketBuffer;
import app.protocol.HttpClient;
import app.protocol.NtripClient;

/**
 * 上传app日志，固件升级相关
 */
public abstract class ApiClient {

    /**
     * All four endpoints share one base URL, chosen once at class initialisation from
     * ESEnvironment.NOW_ENVIRONMENT, and differ only in their path suffix; changing the
     * environment later does not change them.
     */
    public static final String uploadAppLogUrl = (ESEnvironment.NOW_ENVIRONMENT == ESEnvironment.GUANG_DONG ? "https://api-regional.example:9001/api/open" : "https://www.vendor.example") + "/Api/Yc/uploadAppLog";
    public static final String firmwareVersionUrl = (ESEnvironment.NOW_ENVIRONMENT == ESEnvironment.GUANG_DONG ? "https://api-regional.example:9001/api/open" : "https://www.vendor.example") + "/Api/Yc/getFirmwareVersion";
    public static final String appRunLogCheckUrl = (ESEnvironment.NOW_ENVIRONMENT == ESEnvironment.GUANG_DONG ? "https://api-regional.example:9001/api/open" : "https://www.vendor.example") + "/Api/Yc/isAppUploadRunLog";
    public static final String uploadGgaUrl = (ESEnvironment.NOW_ENVIRONMENT == ESEnvironment.GUANG_DONG ? "https://api-regional.example:9001/api/open" : "https://www.vendor.example") + "/Api/Yc/uploadGga";

    /**
     * 构建天线固件信息
     */
    public static void reportAntennaInfo(EAntennaDeviceInfo deviceInfo, String userId, String packageName) {
        // The single item 1 only serves to trigger doOnNext on an io thread; a JSONException is
        // rethrown as RuntimeException, so it reaches the empty error consumer as onError.
        Observable.just(1)
                .doOnNext(integer -> {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("antennaNo", deviceInfo.getDeviceId());
                        jsonObject.put("antennaName", deviceInfo.getBluetoothName());
                        jsonObject.put("key", deviceInfo.getDeviceId());
                        jsonObject.put("model", deviceInfo.getDeviceType());
                        jsonObject.put("version", deviceInfo.getVersion());
                        jsonObject.put("userId", userId);
                        jsonObject.put("platform", "android");
                        jsonObject.put("packageName", packageName);
                        jsonObject.put("isActive", deviceInfo.isActive());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * 获取固件版本并下载固件
     */
    public static Observable<PacketBuffer> getFirmwareVersion(EAntennaDeviceInfo deviceInfo) {
        // The first stage emits the "data" string that VersionCallback accepts, and flatMap passes
        // it to downloadFile as the URL. A VersionCallback error (no new version, bad JSON,
        // request failure) ends the chain before any download. No scheduler is set here, so the
        // thread that delivers the version is the one that runs the blocking download.
        return Observable.<String>create(emitter -> requestFirmwareVersion(deviceInfo, emitter))
                .flatMap(version -> Observable.<PacketBuffer>create(emitter -> downloadFile(version, emitter)));
    }

    /**
     * 查询是否上传app运行日志
     */
    public static Observable<Integer> checkAppUploadRun(String deviceKey) {
        // Values come from IntCallback, which turns request and parse failures into 0, so callers
        // see those cases as the value 0 rather than as onError.
        return Observable.create((ObservableOnSubscribe<Integer>) emitter -> {
            queryAppUploadRun(deviceKey, emitter);
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    /**
     * 上传app产生的日志
     */
    public static void uploadAppLog(String log) {
        // ZeroCallback emits 0 and completes whatever the response, so the subscribers have
        // nothing to act on; a JSONException while building the body lands in the empty error
        // consumer.
        Observable.create((ObservableOnSubscribe<Integer>) emitter -> postAppLog(log, emitter))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnError(throwable -> {
                })
                .subscribe(new Consumer<Integer>() {
                               @Override
                               public void accept(Integer integer) throws Exception {

                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
    }

    /**
     * 上报辅助位置
     *
     * @param lng GPS坐标系
     * @param lat GPS坐标系
     */
    public static void reportLocation(double lng, double lat, String token) {
        // Same pattern as uploadAppLog: AssistPositionCallback logs a failure and emits 0 either
        // way, so the caller gets no result.
        Observable.create((ObservableOnSubscribe<Integer>) emitter -> postLocation(lng, lat, token, emitter))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                               @Override
                               public void accept(Integer integer) throws Exception {

                               }
                           },
                        new Consumer<Throwable>() {


                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
    }

    /**
     * Converts decimal degrees into a GGA sentence. The sign becomes the hemisphere letter, and
     * the magnitude becomes whole degrees followed by minutes with four decimals.
     */
    public static void postLocation(double lng, double lat, String token, ObservableEmitter emitter) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lng", lng);
        jsonObject.put("lat", lat);

        // The GGA time field is hhmmss in UTC; Locale.US keeps the digits ASCII.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US); // 格式化时间
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // 设置为UTC时间
        String time = timeFormat.format(new Date());

        // 记录方向并取经纬度的绝对值
        boolean isNorth = lat >= 0;
        // The hemisphere is captured before Math.abs drops the sign; exactly zero counts as north
        // or east.
        boolean isEast = lng >= 0;
        lat = Math.abs(lat);
        lng = Math.abs(lng);

        // 格式化纬度和经度
        double latMinute = (lat - Math.floor(lat)) * 60; // 分
        // Locale.US forces '.' as the decimal separator regardless of the device locale.
        String latMinutesStr = String.format(Locale.US, "%.4f", latMinute); // 四位小数的分
        // Pads minutes to two integer digits, e.g. 3.0000 becomes 03.0000, so the field keeps a
        // fixed mm.mmmm width.
        if (latMinute < 10) {
            latMinutesStr = "0" + latMinutesStr;
        }
        // Example: lat -23.5 gives 23 degrees and 0.5*60 = 30.0000 minutes, producing "2330.0000"
        // with "S".
        String latitude = String.format(Locale.US, "%02d%s", (int) Math.floor(lat), latMinutesStr);

        double lngMinute = (lng - Math.floor(lng)) * 60; // 分
        String lngMinutesStr = String.format(Locale.US, "%.4f", lngMinute); // 四位小数的分
        if (lngMinute < 10) {
            lngMinutesStr = "0" + lngMinutesStr;
        }
        // Longitude uses three degree digits: lng 113.05 gives 3.0000 minutes, padded to
        // "03.0000", producing "11303.0000" with "E".
        String longitude = String.format(Locale.US, "%03d%s", (int) Math.floor(lng), lngMinutesStr);

        // 构建GPGGA语句
        String ggaString = "$GPGGA," + time + "," + latitude + "," + (isNorth ? "N" : "S") + ","
                + longitude + "," + (isEast ? "E" : "W") + ","
                + "1,12,1.0,0.0,M,0.0,M,,";

        // 计算校验和
        String checksum = NtripClient.checksum(ggaString + "*00");
        // NtripClient.checksum is given the sentence with a placeholder "*00" suffix, and its
        // result is appended after '*'.
        ggaString += "*" + checksum;
        // The sentence's fixed tail reports fix quality 1, 12 satellites, HDOP 1.0, and zero
        // altitude and geoid separation, whatever the real position quality.
        jsonObject.put("nmeaString", ggaString);

        Map<String, String> header = new HashMap<>();
        // The token travels as an HTTP header, not in the JSON body.
        header.put("token", token);

        String msg = "开始上报位置: " + jsonObject.toString();
        Log.d("ES_DEBUG", " msg:" + msg);
        HttpClient.post(uploadGgaUrl, jsonObject.toString(), header, new AssistPositionCallback(emitter));
    }

    //上传app日志
    public static void postAppLog(String log, ObservableEmitter<Integer> emitter) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The SDK key is read from the AntennaManager singleton at call time, so whatever it holds
        // then is what gets sent.
        String key = AntennaManager.getInstance().sdkKey;
        jsonObject.put("key", key);
        jsonObject.put("string", log);
        HttpClient.post(uploadAppLogUrl, jsonObject.toString(), null, new ZeroCallback(emitter));
    }

    /**
     * 查询是否上传app运行日志
     */
    public static void queryAppUploadRun(String deviceKey, ObservableEmitter<Integer> emitter) throws JSONException {
        JSONObject paramsJson = new JSONObject();
        paramsJson.put("key", deviceKey);

        // IntCallback turns the integer "data" field of the reply into the emitted value.
        HttpClient.post(appRunLogCheckUrl, paramsJson.toString(), null, new IntCallback(emitter));
    }

    /**
     * 下载文件
     */
    public static void downloadFile(String downloadUrl, ObservableEmitter<PacketBuffer> emitter) {
        // Performs blocking I/O on the calling thread. FirmwarePacketParser gets either the whole
        // body through parseFirmware or a failure message through writeRaw, never both.
        FirmwarePacketParser downloadCallback = new FirmwarePacketParser(emitter);
        boolean success = false;
        // msg starts as the prefix for a non-200 reply; an IOException replaces it with the
        // exception text.
        String msg = "请求失败，响应码：";
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 50 seconds each for connecting and for reading.
            connection.setConnectTimeout(50 * 1000);//连接时间限制
            connection.setReadTimeout(50 * 1000);//读取数据时间限制
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0;");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            //连接方式，保持连接
            connection.setRequestProperty("Connection", "Keep-Alive");
            //可设置字符集
            connection.setRequestProperty("Charset", "UTF-8");
            //连接，收数据
            //判断响应码
            if (connection.getResponseCode() == 200) {
                //得到流文件
                inputStream = connection.getInputStream();
                //создаём байт-stream
                byteArrayOutputStream = new ByteArrayOutputStream();

                // The whole body is buffered in memory in 1 KB reads before parsing, so memory use
                // grows with the firmware size.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, length); // пишем в байт-stream
                }
                // Получаем данные в виде байтового массива
                byte[] data = byteArrayOutputStream.toByteArray();
                msg = "文件下载成功，大小: " + data.length + "字节";
                // success is set before parseFirmware, so a later error while closing the streams
                // only rewrites msg and never triggers writeRaw.
                success = true;
                downloadCallback.parseFirmware(data);
            } else {
                // For example, a 404 reply yields the prefix followed by "404".
                msg += connection.getResponseCode();
            }
        } catch (IOException e) {
            msg = "下载文件时出错：" + e.getMessage();
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    msg = "关闭流时出错：" + e.getMessage();
                    e.printStackTrace();
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    msg = "关闭流时出错：" + e.getMessage();
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            downloadCallback.writeRaw(msg);
        }
    }

    /**
     * 请求返回固件版本信息
     */
    public static void requestFirmwareVersion(EAntennaDeviceInfo deviceInfo, ObservableEmitter emitter) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", deviceInfo.getVersion());
        jsonObject.put("model", deviceInfo.getDeviceType());
        // VersionCallback judges from the reply whether a newer firmware exists.
        HttpClient.post(firmwareVersionUrl, jsonObject.toString(), null, new VersionCallback(emitter));
    }

}
