/*
 * Dispatches each sentence that arrives from the antenna over USB or Bluetooth to a parser,
 * choosing it by the first tag the text contains, and reports results through the public listener
 * fields that callers assign. An activation sentence is checked and answered with a hashed key
 * over the same link, and the device info is reported upstream. A GGA sentence is combined with
 * the latest NRTK014 or GBGST sentence into one LocationState. NRTK001 status sentences drive
 * counters that connect or drop the NtripClient correction stream. All state lives in one shared
 * instance, so the activity and listeners must be set before sentences arrive.
 */
package app.antenna;

import android.app.Activity;
import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.data.DeviceOrder;
import com.cyrovik.sdk.out.data.EAntennaDeviceInfo;
import com.cyrovik.sdk.out.data.LocationState;
import com.cyrovik.sdk.out.listener.ESAntennaAuthListener;
import com.cyrovik.sdk.out.listener.ESAntennaConnectListener;
import com.cyrovik.sdk.out.listener.ESAntennaMeasureEnableListener;
import com.cyrovik.sdk.out.listener.ESAntennaMeasureListener;
import com.cyrovik.sdk.out.listener.ESAntennaOriginMessageListener;
import com.cyrovik.sdk.out.listener.ESBatteryQueryListener;
import com.cyrovik.sdk.out.listener.ESDeviceSettingListener;
import com.cyrovik.sdk.out.listener.ESDeviceWifiModeChangeListener;
import com.cyrovik.sdk.out.listener.ESDeviceWifiModeQueryListener;
import com.cyrovik.sdk.out.listener.ESGNSSModeChangeListener;
import com.cyrovik.sdk.out.listener.ESGNSSModeQueryListener;
import com.cyrovik.sdk.out.listener.ESLocationChangeListener;

import app.protocol.NtripClient;
import app.protocol.SentenceBuilder;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

/**
 * 天线消息处理管理类
 */
public final class DeviceMessageHandler {
    /**
     * Shared instance created lazily by getInstance; it is public, so it can also be replaced from
     * outside.
     */
    public static DeviceMessageHandler instance;
    /**
     * Must be set before any activation or NRTK102 sentence is handled: it supplies the UI thread
     * for the Bluetooth connect and the package name used in the upstream report and the failure
     * text.
     */
    public Activity activity;

    /**
     * The NtripClient singleton, created here if none exists yet; GGA sentences are sent to it,
     * and the NRTK001 counters connect or disconnect it.
     */
    public final NtripClient ntripClient;

    /**
     * The pending one-shot connect from scheduleConnect, kept so that a newer schedule or a run of
     * failures can cancel it.
     */
    public Disposable timerSubscription;
    /**
     * Counts consecutive NRTK001 sentences that report state "1"; the fourth in a row triggers
     * scheduleConnect.
     */
    public int stableCount;
    /**
     * Counts failed NRTK001 sentences and is reset only when a connect is triggered; once it is
     * above 4, every further failure disconnects the stream.
     */
    public int failCount;


    //设备信息回调
    public ESAntennaConnectListener connectListener;
    public ESAntennaAuthListener authListener;
    public ESLocationChangeListener locationListener;

    //NRTK 014 信息
    public String nrtk014Message = "";

    //天线测量功能参数开关回调
    public ESAntennaMeasureEnableListener measureEnableListener;

    //天线测量功能监听回调
    public ESAntennaMeasureListener measureListener;

    //天线部分NRTK接口的回调
    public ESGNSSModeQueryListener gnssModeQueryListener;        //GNSS模式查询监听回调
    public ESDeviceWifiModeQueryListener wifiModeQueryListener;     //Wifi模式查询监听回调
    public ESGNSSModeChangeListener gnssModeChangeListener;       //GNSS模式切换监听回调
    public ESDeviceWifiModeChangeListener wifiModeChangeListener;    //WIFI模式切换监听回调
    public ESDeviceSettingListener deviceSettingListener;          //静态模式设置监听回调
    public ESBatteryQueryListener batteryQueryListener;          //电量查询监听模式回调
    /**
     * Receives every sentence unfiltered, before the USB-over-Bluetooth check, so it also sees
     * Bluetooth data that is dropped afterwards.
     */
    public ESAntennaOriginMessageListener originMessageListener;

    public String lastGgaMessage; //定位报文GGA
    public String gbgstMessage = ""; //定位GBGST数据
    /**
     * GGA fix quality taken from field 6; it is reset to 0 on each NRTK100, and only values above
     * 7 send the raw GGA to the NtripClient.
     */
    public int locationStatus; //定位状态
    /**
     * Subtracted from every reported height, both in LocationState and in the rewritten GGA.
     */
    public double referenceAltitude; //当前定位天线高
    public double latitude; //纬度
    public double longitude; //经度

    /**
     * Counters and status start at zero, so the first NRTK001 and GGA sentences are judged from a
     * clean state.
     */
    public DeviceMessageHandler() {
        if (NtripClient.instance == null) {
            NtripClient.instance = new NtripClient();
        }
        ntripClient = NtripClient.instance;
        locationStatus = 0;
        stableCount = 0;
        failCount = 0;
        referenceAltitude = 0.0;
    }

    /**
     * Lazy creation without locking; every caller shares the returned object and its listener
     * fields.
     */
    public static DeviceMessageHandler getInstance() {
        if (instance == null) {
            instance = new DeviceMessageHandler();
        }
        return instance;
    }

    /**
     * Schedules one connect of the correction stream one second later on an io thread, unless the
     * stream is already connected.
     */
    public void scheduleConnect() {
        if (ntripClient.connected) return;
        // Only one connect may be pending, so an earlier one that has not fired yet is cancelled;
        // repeated triggers within the second collapse into the latest one.
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            // 取消当前未完成的操作
            timerSubscription.dispose();
        }
        // interval followed by take(1) emits once after one second, so connect runs exactly once
        // per schedule.
        timerSubscription = Observable.interval(1, TimeUnit.SECONDS).take(1)
                .doOnNext(t -> ntripClient.connect())
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
    }

    //天线设备信息
    public EAntennaDeviceInfo deviceInfo;


    /**
     * 天线激活提取参数的回调
     * @param source 天线的数据源类型
     * @param message 报文
     */

    public void handleActivation(int source, String message) {
        // Field layout: 0 tag, 1 device id, 2 device type, 3 version, 4 Bluetooth name, 5 active
        // flag, 6 token, which may carry a trailing "*" and checksum.
        String[] datas = message.split(",");
        // With fewer than seven fields the sentence is logged and dropped, so no device info,
        // reply or upstream report is produced.
        if (datas.length < 7) {
            DebugLogger.getInstance().log(1, "NRTK100报文字段不足: " + message + " 来源: " + source);
            return;
        }
        String deviceId = datas[1];
        String deviceType = datas[2];
        String versionName = datas[3];
        String bluetoothName = datas[4];
        String activityState = datas[5];
        String token = datas[6];

        //设备信息赋值
        deviceInfo = new EAntennaDeviceInfo();
        deviceInfo.setDeviceId(deviceId);
        deviceInfo.setVersion(versionName);
        deviceInfo.setBluetoothName(bluetoothName);
        // Active only on the exact string "1"; any other value, including an empty field, takes
        // the inactive branch below.
        deviceInfo.setActive(activityState.equals("1"));
        deviceInfo.setDeviceType(deviceType);
        //如果天线已激活
        if (activityState.equals("1")) {
            //唤起App在TYPEC方式下根据设备蓝牙名称链接设备
            if (source == Constant.ANTENNA_SOURCE_USB) {
                // A USB activation also opens a Bluetooth link to the reported name, but only when
                // Bluetooth is not yet connected and the USB connect asked for it; the connect is
                // posted to the UI thread with zero coordinates.
                if (!BluetoothAntenna.getInstance().connected && UsbAntennaConnector.getInstance().bluetoothAutoConnect) {
                    activity.runOnUiThread(
                            () -> {
                                BluetoothAntenna.getInstance().connect(activity, bluetoothName, 0.0, 0.0, true, connectListener);
                            }
                    );
                }
            }

            try {
                //生成key: MD5(设备Id + token) 转大写
                char hexDigits[] = {'0', '1', '2', '3', '4', '5',
                        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
                // The key input is the device id followed by the token with everything from its
                // first "*" removed; for example, id "A1" and token "XYZ*3F" hash the text
                // "A1XYZ".
                String tempKey = deviceInfo.getDeviceId() + token.split("\\*")[0];
                // getBytes uses the platform default charset, so non-ASCII ids or tokens hash
                // according to that charset.
                byte[] btInput = tempKey.getBytes();
                // 获得MD5摘要算法的 MessageDigest 对象
                MessageDigest mdInst = MessageDigest.getInstance("MD5");
                // 使用指定的字节更新摘要
                mdInst.update(btInput);
                // 获得摘要
                byte[] md = mdInst.digest();
                // 把摘要转换成十六进制的字符串形式
                int j = md.length;
                char str[] = new char[j * 2];
                int k = 0;
                // Each of the 16 digest bytes yields two hex characters, high nibble first, giving
                // 32 characters.
                for (int i = 0; i < md.length; i++) {
                    byte byte0 = md[i];
                    // The mask keeps only four bits after the shift, so sign extension of negative
                    // bytes does not matter; byte 0xA7 yields 'a' and then '7'.
                    str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                    str[k++] = hexDigits[byte0 & 0xf];
                }
                tempKey = new String(str);
                // Uppercasing turns 0xA7 into "A7" in the final key.
                String key = tempKey.toUpperCase();
                //发送102指令给天线设备进行验证
                StringBuilder replyBuilder = new StringBuilder();
                // Reply layout: NRTK_102 tag, the latitude field, the longitude field, the fixed
                // "102.8", then the 32-character key; it is framed by SentenceBuilder and sent
                // back over the link it came from, and any other source sends nothing.
                replyBuilder.append(DeviceOrder.NRTK_102);
                replyBuilder.append(",");
                replyBuilder.append(latitude);
                replyBuilder.append(",");
                replyBuilder.append(longitude);
                replyBuilder.append(",");
                replyBuilder.append("102.8");
                replyBuilder.append(",");
                replyBuilder.append(key);
                //准备发送
                if (source == Constant.ANTENNA_SOURCE_USB)
                    UsbAntennaConnector.getInstance().write(SentenceBuilder.build(replyBuilder.toString()));
                else if (source == Constant.ANTENNA_SOURCE_BLUETOOTH)
                    BluetoothAntenna.getInstance().write(SentenceBuilder.build(replyBuilder.toString()));
            } catch (NoSuchAlgorithmException e) {
                // A missing MD5 provider becomes an unchecked exception, which skips the upgrade
                // check and the upstream report.
                e.printStackTrace();
                throw new RuntimeException("MD5加密出错!!!");
            }

            //蓝牙已连接时检查升级
            if (BluetoothAntenna.getInstance().connected) OtaUpgrader.getInstance().startUpgrade(deviceInfo);

        }
        //未激活的天线
        else {
            // An inactive antenna is reported as connected but not usable, through both the
            // connect and auth listeners when they are set.
            if (connectListener != null)
                connectListener.onChange(source, true, false, "天线未激活，请先在小程序中激活天线设备");
            if (authListener != null)
                authListener.onAuthentication(false, "天线未激活，请先在易测小程序中激活天线设备");
            // Whether the antenna is active or not, execution then reaches the upstream report of
            // deviceInfo, which passes the token with any checksum suffix.
            DebugLogger.getInstance().log(1, "天线未激活, 天线Id: " + deviceId + " 来源: " + source + " 原生日志: " + message);
        }
        //上报天线的设备信息
        ApiClient.reportAntennaInfo(deviceInfo, token, activity.getPackageName());
    }

    /**
     * Entry point for every sentence; only the first matching branch runs, in the order tested
     * below, so a sentence holding several tags is handled by the earliest one.
     */
    public void handleDeviceMessage(int source, String message) {
        //原始报文回调
        if (originMessageListener != null)
            originMessageListener.onMessage(message);

        //判断如果TYPE-C连接的话，不用接收蓝牙数据
        if (source == Constant.ANTENNA_SOURCE_BLUETOOTH)
            if (UsbAntennaConnector.getInstance().connected) {
                // While USB is connected, Bluetooth sentences stop here after the raw callback, so
                // each fix is handled from one link only.
                Log.d("DeviceMessageHandler", "TYPE-C已连接，使用TypeC方式");
                return;
            }
        DebugLogger.getInstance().log(5,"收到设备消息: " + message + " 来源: " + source);


        Log.d("DeviceMessageHandler", "handlerDeviceMessage: " + message);
        // Tested first; locationStatus is reset so that GGA uploads wait for a fresh fix after
        // activation.
        if (message.contains(DeviceOrder.NRTK_100)) {
            locationStatus = 0;
            DebugLogger.getInstance().log(1, "收到NRTK100: " + message + " 来源: " + source);
            // One buffer may hold several NRTK100 sentences; after splitting on the tag, only
            // pieces that start with "," are bodies and get the prefix again, so text before the
            // first tag is skipped.
            String[] antennaInfos = message.split(DeviceOrder.NRTK_100);
            for (String data100 : antennaInfos) {
                if (data100.startsWith(","))
                    handleActivation(source, "$NRTK100".concat(data100));
            }
        } else if (message.contains(DeviceOrder.GPGGA) || message.contains(DeviceOrder.GBGGA)) {
            //GPGGA 如果还有一条GBGST ,将同时回调定位信息  北斗模式同理
            DebugLogger.getInstance().log(4, "收到GGA数据: " + message + " 来源: " + source);
            // Stored before parsing so that the upload check after the try still sees it when
            // parsing fails.
            lastGgaMessage = message;  //把GGA的单独抽出来
            try {
                if (!message.isEmpty()) {
                    String[] messages = lastGgaMessage.split(",");
                    // Fewer than 15 fields gives no callback; an empty or non-numeric field,
                    // common without a fix, throws and is caught below.
                    if (messages.length >= 15) {
                        //先算纬度  ddmm.mmmmm 度分格式
                        double lat1 = Double.parseDouble(messages[2].substring(0, 2));
                        // Latitude uses ddmm.mmmm: "3958.12345" gives 39 + 58.12345/60 =
                        // 39.9687242 degrees; the hemisphere fields are not read.
                        double lat2 = Double.parseDouble(messages[2].substring(2)) / 60d;
                        double lat = lat1 + lat2; //纬度
                        //然后算经度  dddmm.mmmmm 度分格式
                        double lon1 = Double.parseDouble(messages[4].substring(0, 3));
                        // Longitude has three degree digits: "11623.45678" gives 116 + 23.45678/60
                        // = 116.3909463.
                        double lon2 = Double.parseDouble(messages[4].substring(3)) / 60d;
                        double lon = lon1 + lon2;//经度
                        //高程值  是(GPGGA 高程 + 高程异常)
                        double height = Double.parseDouble(messages[9]) + Double.parseDouble(messages[11]) - referenceAltitude;
                        double pdop = Double.parseDouble(messages[8]);
                        locationStatus = Integer.parseInt(messages[6]); //获取定位模式状态
                        int num = Integer.parseInt(messages[7]);  //卫星数量
                        String latLon = String.format("%.7f", lat) + " , " + String.format("%.7f", lon); //经纬度拼接
                        //定位对象
                        LocationState locationState = new LocationState();
                        locationState.setLat(lat);//纬度
                        locationState.setLon(lon);//经度
                        //天高值纠正
                        double antennaOffset;
                        // Antenna offset by device type: 0.072 m if the type contains "001", else
                        // 0.048 m if it contains "002", else 0; so 40.5 becomes 40.428 for a "001"
                        // device.
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceType().contains("001"))
                                antennaOffset = 72 / 1000d;
                            else if (deviceInfo.getDeviceType().contains("002"))
                                antennaOffset = 48 / 1000d;
                            else antennaOffset = 0.0d;
                        } else antennaOffset = 0.0d;
                        height = height - antennaOffset;
                        locationState.setHeight(height); //对象中加入改动后的高程值
                        locationState.setPdop(String.valueOf(pdop));
                        locationState.setLocationShow(latLon); //显示的经纬度
                        locationState.setSatelliteNum(num);//卫星数量
                        locationState.setLocationStatus(locationStatus); //定位模式
                        // Flags whether the NtripClient is currently receiving correction data.
                        locationState.setNetworkDiffSync(NtripClient.receiving);
                        String locStatusString = "未知";
                        // Status values other than 1, 2, 4, 5 and 6 keep the text "未知".
                        switch (locationStatus) {
                            case 1:
                                locStatusString = "单点解";
                                break;
                            case 2:
                                locStatusString = "伪距差分";
                                break;
                            case 4:
                                locStatusString = "固定解";
                                break;
                            case 5:
                                locStatusString = "浮点解";
                                break;
                            case 6:
                                locStatusString = "组合定位";
                        }
                        locationState.setLocationStatusShow(locStatusString);//定位状态显示字符串
                        //前面的操作已经封装好了GGA   再判断是否有NRTK014
                        if (!lastGgaMessage.contains("GPGGA") || nrtk014Message.isEmpty()) {
                            Log.d("DeviceMessageHandler", "handlerLocationChange: " + lastGgaMessage);
                        } else {
                            //有NRTK014的报文，且不为空  解析
                            //250,1,0.009,0.009,0.005,0.0,0.0,0*18
                            double inaccy = -1; //N向中误差
                            double inaccx = -1; //E向中误差
                            String[] datas = nrtk014Message.split(",");
                            // Accuracies stay −1 if the sentence has fewer than five fields; field
                            // 4 loses its "*" checksum, and both values are capped at 99, so 150.2
                            // is reported as 99.
                            if (datas.length >= 5) {
                                inaccx = Math.min(Double.parseDouble(datas[4].split("\\*")[0]), 99d);
                                inaccy = Math.min(Double.parseDouble(datas[3]), 99d);
                            }
                            locationState.setNrtk014(nrtk014Message);
                            locationState.setxInaccuracies(inaccx);
                            locationState.setyInaccuracies(inaccy);
                        }
                        // Runs after the NRTK014 block, but the two never both apply, because
                        // receiving either sentence clears the other.
                        if (!gbgstMessage.isEmpty()) {
                            //GBGST,155759.00,019,0.071,0.073,0.650,1.187,1.026,2.268*6E\r\n
                            String[] gstFields = gbgstMessage.split(",");
                            locationState.setGbgstData(gbgstMessage); //归档  后面需要接着用
                            //算差
                            double S_North = Double.parseDouble(gstFields[6]);
                            double S_East = Double.parseDouble(gstFields[7]);
                            // Fields 6, 7 and 8 are the latitude, longitude and height standard
                            // deviations: x is the horizontal one, sqrt(6² + 7²), and y is field 8;
                            // with 1.187, 1.026 and 2.268 these are about 1.5690 and 2.268.
                            double inaccx = Math.sqrt(S_North * S_North + S_East * S_East);
                            double inaccy = Double.parseDouble(gstFields[8].split("\\*")[0]);//高程中误差
                            locationState.setxInaccuracies(inaccx);
                            locationState.setyInaccuracies(inaccy);
                        }
                        //天高值纠正
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceType().contains("001"))
                                antennaOffset = 72.0 / 1000d;
                            else if (deviceInfo.getDeviceType().contains("002"))
                                antennaOffset = 48.0 / 1000d;
                            else antennaOffset = 0.0d;
                        } else antennaOffset = 0.0d;
                        // The rewritten GGA drops only referenceAltitude and the antenna offset
                        // from field 9, without adding the geoid separation: 50.0 − 1.5 − 0.072 =
                        // 48.428, written as "48.4280".
                        double heights = Double.parseDouble(messages[9]) - referenceAltitude - antennaOffset;
                        messages[9] = String.format("%.4f", heights);
                        StringBuilder ggaDataBuilder = new StringBuilder();
                        // Rejoining keeps every field, including the old "*" checksum in the last
                        // one, which the next steps replace.
                        for (int i = 0; i < messages.length; i++) {
                            if (i > 0) ggaDataBuilder.append(",");
                            ggaDataBuilder.append(messages[i]);
                        }
                        String nggaData = ggaDataBuilder.toString();
                        //计算校验和
                        String verifyString = NtripClient.checksum(nggaData);
                        String resultGga = nggaData.substring(0, nggaData.indexOf('*')) + "*" + verifyString + "\r\n";
                        locationState.setGga(resultGga);
                        locationState.setSource(Constant.LOCATION_SOURCE_ANTENNA);
                        locationState.setAntennaDataSource(source);
                        //定位回调
                        if (locationListener != null) locationListener.onChange(locationState);
                        //记录日志
                        DebugLogger.getInstance().log(5, "定位参数回调: " + locationState);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any parse failure ends here with a log line and no callback; the upload check
                // below still runs, using the status from the last successful parse or from the
                // NRTK100 reset.
                Log.d(Constant.TAG, "拼接位置信息失败，请尝试移动到室外进行定位" + e.getMessage());
            }
            //定位状态大于7时上传GGA
            if (lastGgaMessage != null && !lastGgaMessage.isEmpty() && locationStatus > 7)
                ntripClient.sendSentence(lastGgaMessage);
        } else if (message.contains(DeviceOrder.NRTK_014)) {
            DebugLogger.getInstance().log(4, "收到NRTK014: " + message + " 来源: " + source);
            // Storing NRTK014 clears GBGST, and the GBGST branch does the reverse, so the next GGA
            // uses only the latest accuracy source.
            nrtk014Message = message;
            gbgstMessage = "";
        } else if (message.contains(DeviceOrder.GBGST)) {
            DebugLogger.getInstance().log(4, "收到GBGST: " + message + " 来源: " + source);
            gbgstMessage = message;
            nrtk014Message = "";

        } else if (message.contains(DeviceOrder.NRTK_001)) {
            DebugLogger.getInstance().log(3, "收到NRTK001数据: " + message + " 来源: " + source);
            try {
                // Fields 2, 3 and 4 are mount point, connection flag and fix state; fewer than
                // five fields throws and is swallowed below.
                String[] data = message.split(",");
                String mountPoint = data[2];
                String connected = data[3];
                String fixed = data[4];
                //可连接上 判断是否固定
                if (connected.equals("1")) {
                    //连续出现超过2次则连接网络源
                    if (stableCount > 2) {
                        // Example: three "1" sentences raise stableCount to 3, and the fourth
                        // resets both counters and schedules a connect; later "1" sentences repeat
                        // this every fourth time.
                        stableCount = failCount = 0;
                        scheduleConnect();
                    } else {
                        stableCount++;
                    }
                } else {
                    // Any state other than "1" breaks the stable run.
                    stableCount = 0;
                    //连续失败超过4次则断开网络源
                    if (failCount > 4) {
                        // Five failures raise failCount to 5; the sixth and every later failure
                        // cancel any pending connect and disconnect the stream.
                        if (timerSubscription != null && !timerSubscription.isDisposed()) {
                            timerSubscription.dispose();
                        }
                        ntripClient.disconnect();
                    } else failCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.contains(DeviceOrder.NRTK_029)) {
            /**
             * $NRTK029,2,H1*5C\r\n
             * $NRTK029,0,2.0183*59\r\n
             */
            String[] datas = message.split(",");
            // The value is the text between the last "," and the last "*": "$NRTK029,0,2.0183*59"
            // gives true and "2.0183", while "$NRTK029,2,H1*5C" gives false and "H1". Without a
            // "*", valueEnd is −1 and nothing is reported.
            int valueStart = message.lastIndexOf(",") + 1;
            int valueEnd = message.lastIndexOf("*");
            if (measureListener != null && datas.length >= 2 && valueEnd >= valueStart) {
                String value = message.substring(valueStart, valueEnd);
                measureListener.onMeasure(datas[1].equals("0"), value);
            }
        } else if (message.contains(DeviceOrder.NRTK_028)) {
            /**$NRTK028,1*0E\r\n*/
            // Any NRTK028 sentence counts as a start; its fields are not read.
            if (measureEnableListener != null) {
                measureEnableListener.onStart();
            }

        } else if (message.contains(DeviceOrder.NRTK_102)) {
            DebugLogger.getInstance().log(3, "收到NRTK102数据: " + message + " 来源: " + source);
            String[] datas = message.split(",");
            //说明有两部分 数据
            if (datas.length >= 3) {
                String result = datas[2].split("\\*")[0];
                String reason = "未知原因";
                if (result.equals("1"))
                    reason = "验证失败，请检查设备是否绑定了此APP->" + activity.getPackageName();
                DebugLogger.getInstance().log(3, "设备启动失败: " + reason + " 来源: " + source);
                if (connectListener != null)
                    connectListener.onChange(source, true, false, reason);
                if (authListener != null) authListener.onAuthentication(false, reason);
            } else {
                // A bare NRTK102 acknowledgement means the key was accepted.
                DebugLogger.getInstance().log(3, "设备启动成功: " + message + " 来源: " + source);
                if (connectListener != null)
                    connectListener.onChange(source, true, true, "");
                if (authListener != null)
                    authListener.onAuthentication(true, "启动成功");
            }
        } else if (message.contains(DeviceOrder.NRTK_048)) {
            /*$NRTK048,0*0B
             * 0-GPS+BDS/ 1-GPS/ 2-BDS
             * */
            String[] datas = message.split(",");
            if (datas.length >= 2) {
                // The mode digit after the tag, with its checksum stripped; a non-numeric value
                // throws out of this method, since this branch has no catch.
                String mode = datas[1].split("\\*")[0];
                if (gnssModeQueryListener != null)
                    gnssModeQueryListener.onChange(Integer.parseInt(mode));
            }
        } else if (message.contains(DeviceOrder.NRTK_050)) {
            String[] datas = message.split(",");
            if (datas.length >= 2) {
                // Same layout as NRTK048; the parsed Wi-Fi mode is passed on unchanged.
                String mode = datas[1].split("\\*")[0];
                if (wifiModeQueryListener != null)
                    wifiModeQueryListener.onChange(Integer.parseInt(mode));
            }
        } else if (message.contains(DeviceOrder.NRTK_055)) {
            /**$NRTK055,70*46*/
            String[] datas = message.split(",");
            if (datas.length >= 2) {
                // The battery value is passed on as the raw string.
                String value = datas[1].split("\\*")[0];
                if (batteryQueryListener != null)
                    batteryQueryListener.onChange(value);
            }
        } else if (message.contains(DeviceOrder.NRTK_000)) {
            /*$NRTK000,049,0*15
             * 第二段为被应答的指令编号, 第三段为结果
             * */
            String[] datas = message.split(",");
            if (datas.length >= 3) {
                // Acknowledges an earlier command: field 1 names the command and field 2 holds the
                // result, where "0" means success; acknowledgements for other commands are
                // ignored.
                String currentOrder = datas[1];
                String result = datas[2].split("\\*")[0];
                if (currentOrder.contains("049")) {
                    if (gnssModeChangeListener != null)
                        gnssModeChangeListener.onChange(result.equals("0"), result);
                } else if (currentOrder.contains("051")) {
                    if (wifiModeChangeListener != null)
                        wifiModeChangeListener.onChange(result.equals("0"), result);
                } else if (currentOrder.contains("019")) {
                    if (deviceSettingListener != null) {
                        deviceSettingListener.onChange(Constant.STATIC_LOCATION_SETTING, result.equals("0"));
                    }
                }
            }
        }
    }
}
