/*
 * Provides one entry point that passes every public call on to shared singletons. Connection calls
 * copy the user id and token into the AntennaManager and call its prepare. They then hand off to
 * the USB connector or the Bluetooth antenna and store the given coordinates on
 * DeviceMessageHandler. Listener setters write into fields of those same singletons, so the latest
 * listener of each kind replaces the earlier one for every caller. Device commands are built by
 * SentenceBuilder from a DeviceOrder code plus comma-joined arguments and written to whichever
 * link reports connected. Phone-side high-precision positioning creates its own directories,
 * config file and GNSS listener chain before starting a service.
 */
package com.cyrovik.sdk.out;

import app.antenna.AntennaManager;
import app.antenna.BluetoothAntenna;
import app.antenna.DebugLogger;
import app.antenna.DeviceMessageHandler;
import app.antenna.OtaUpgrader;
import app.antenna.RtkLocationReporter;
import app.antenna.UsbAntennaConnector;
import app.protocol.SentenceBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.cyrovik.sdk.out.data.BluetoothInfo;
import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.data.DeviceOrder;
import com.cyrovik.sdk.out.data.EAntennaDeviceInfo;
import com.cyrovik.sdk.out.data.ESEnvironment;
import com.cyrovik.sdk.out.exception.EsException;
import com.cyrovik.sdk.out.listener.ESAntennaAuthListener;
import com.cyrovik.sdk.out.listener.ESAntennaConnectListener;
import com.cyrovik.sdk.out.listener.ESAntennaDisConnectListener;
import com.cyrovik.sdk.out.listener.ESAntennaMeasureEnableListener;
import com.cyrovik.sdk.out.listener.ESAntennaMeasureListener;
import com.cyrovik.sdk.out.listener.ESAntennaOriginMessageListener;
import com.cyrovik.sdk.out.listener.ESAntennaOtaListener;
import com.cyrovik.sdk.out.listener.ESBatteryQueryListener;
import com.cyrovik.sdk.out.listener.ESBluetoothScanResultListener;
import com.cyrovik.sdk.out.listener.ESDeviceSettingListener;
import com.cyrovik.sdk.out.listener.ESDeviceWifiModeChangeListener;
import com.cyrovik.sdk.out.listener.ESDeviceWifiModeQueryListener;
import com.cyrovik.sdk.out.listener.ESGNSSModeChangeListener;
import com.cyrovik.sdk.out.listener.ESGNSSModeQueryListener;
import com.cyrovik.sdk.out.listener.ESLocationChangeListener;
import com.cyrovik.sdk.out.listener.ESMobileHighStatusListener;
import com.cyrovik.sdk.out.listener.ESUsbAttachChangeListener;
import com.lcy.pridertkalpha.GnssContainer;
import com.lcy.pridertkalpha.GnssListener;
import com.lcy.pridertkalpha.RTKMsgMedium;
import com.lcy.pridertkalpha.RawGNSSLogger;
import com.polidea.rxandroidble2.RxBleDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lazily created singleton that holds nothing but the manager reference; all connection and
 * listener state lives in the other singletons it reaches.
 */
public class CyroVik {

    /**
     * Fetched once in the constructor and reused by every method to reach the USB connector,
     * Bluetooth antenna, RTK reporter and listener slots.
     */
    AntennaManager handler;
    static CyroVik instance;

    private CyroVik() {
        handler = AntennaManager.getInstance();
    }

    public static CyroVik getInstance() {
        // The first call creates the object and every later call returns that same one.
        if (instance == null) {
            instance = new CyroVik();
        }
        return instance;
    }

    /**
     * 发起USB天线连接
     *
     * @param activity               调用方activity
     * @param bluetoothAutoConnect   是否自动连接蓝牙天线
     * @param hostAppUserId          app用户Id
     * @param sdkToken               sdk服务授权码
     */
    public void usbConnect(Activity activity, double longitude, double latitude, boolean bluetoothAutoConnect,
                           String hostAppUserId, String sdkToken) throws EsException {
        // The token is logged only as a fixed mask, while the user id and coordinates are written
        // out in full at level 2.
        DebugLogger.getInstance().log(2,
                new StringBuilder("\u5929\u7ebf\u53d1\u8d77USB\u8fde\u63a5\uff0c\u53c2\u6570: longitude: ")
                        .append(longitude).append(" latitude: ").append(latitude)
                        .append(" bluetoothAutoConnect: ").append(bluetoothAutoConnect)
                        .append(" hostAppUserId: ").append(hostAppUserId).append(" sdkToken: ***").toString());
        // Stored before prepare and connect are called; neither call receives them as arguments,
        // so these manager fields are the only way they travel.
        handler.userId = hostAppUserId;
        handler.sdkToken = sdkToken;
        handler.prepare();
        // The connect listener is passed as a value at this moment, so one set later through
        // setOnAntennaConnectListener is not the one handed to this attempt; bluetoothAutoConnect
        // is passed straight through.
        handler.usbConnector.connect(activity, longitude, latitude, bluetoothAutoConnect, handler.antennaConnectListener);
        // Coordinates are stored on DeviceMessageHandler only after connect returns, in addition
        // to being passed to connect directly.
        DeviceMessageHandler messageHandler = DeviceMessageHandler.getInstance();
        messageHandler.longitude = longitude;
        messageHandler.latitude = latitude;
    }

    /**
     * 通过蓝牙名称建立天线连接
     *
     * @param activity      调用方activity
     * @param bluetoothName 蓝牙名称
     * @param longitude     用户此时所在经度
     * @param latitude      用户此时所在纬度
     * @param hostAppUserId app用户Id
     * @param sdkToken      sdk服务授权码
     */
    public void bluetoothConnect(Activity activity, String bluetoothName, double longitude, double latitude, String hostAppUserId, String sdkToken) throws EsException {
        DebugLogger.getInstance().log(2,
                new StringBuilder("\u5929\u7ebf\u53d1\u8d77\u84dd\u7259\u8fde\u63a5\uff0c\u53c2\u6570: bluetoothName: ")
                        .append(bluetoothName).append(" longitude: ").append(longitude)
                        .append(" latitude: ").append(latitude)
                        .append(" hostAppUserId: ").append(hostAppUserId).append(" sdkToken: ***").toString());
        handler.userId = hostAppUserId;
        handler.sdkToken = sdkToken;
        handler.prepare();
        // The auto-connect flag is always false here, unlike usbConnect, which takes it from the
        // caller.
        handler.bluetoothAntenna.connect(activity, bluetoothName, longitude, latitude, false, handler.antennaConnectListener);
        DeviceMessageHandler messageHandler = DeviceMessageHandler.getInstance();
        messageHandler.longitude = longitude;
        messageHandler.latitude = latitude;
    }

    /**
     * 通过蓝牙信息建立天线连接
     *
     * @param activity      调用方activity
     * @param bluetoothInfo 蓝牙信息
     * @param longitude     用户此时所在经度
     * @param latitude      用户此时所在纬度
     * @param hostAppUserId app用户Id
     * @param sdkToken      sdk服务授权码
     */
    public void bluetoothConnect(Activity activity, BluetoothInfo bluetoothInfo, double longitude, double latitude, String hostAppUserId, String sdkToken) throws EsException {
        DebugLogger.getInstance().log(2,
                new StringBuilder("\u5929\u7ebf\u53d1\u8d77\u84dd\u7259\u8fde\u63a5\uff0c\u53c2\u6570:  longitude: ")
                        .append(longitude).append(" latitude: ").append(latitude)
                        .append(" hostAppUserId: ").append(hostAppUserId).append(" sdkToken: ***").toString());
        handler.userId = hostAppUserId;
        handler.sdkToken = sdkToken;
        handler.prepare();
        BluetoothAntenna bluetoothAntenna = handler.bluetoothAntenna;
        // isConnectRejected gets the same arguments a full connect would; when it returns true
        // this method stops without looking up any device.
        if (!bluetoothAntenna.isConnectRejected(activity, longitude, latitude, false, handler.antennaConnectListener)) {
            // look up the scanned device by its address
            RxBleDevice device = bluetoothAntenna.deviceMap.get(bluetoothInfo.getAddress());
            // A null here means the address is not a key in deviceMap. The failure is
            // reported on the antenna's own connectListener with both flags false and a fixed
            // message, not by throwing.
            if (device == null) {
                ESAntennaConnectListener connectListener = bluetoothAntenna.connectListener;
                if (connectListener != null) {
                    connectListener.onChange(Constant.ANTENNA_SOURCE_BLUETOOTH, false, false,
                            "\u84dd\u7259\u8bbe\u5907\u4e0d\u5b58\u5728");
                }
            } else {
                // Connects the scanned RxBleDevice directly, passing false for the auto-connect
                // flag as the name-based overload does.
                bluetoothAntenna.connectDevice(device, false);
            }
        }
    }

    /**
     * 设置usb串口连接状态变化监听器
     */
    public void setOnUsbAttachChangeListener(ESUsbAttachChangeListener usbAttachChangeListener) {
        // Overwrites the single slot on the manager, so only the most recently set listener
        // receives USB attach changes.
        handler.usbAttachChangeListener = usbAttachChangeListener;
        DebugLogger.getInstance().log(3, "\u6dfb\u52a0 setOnUsbAttachChangeListener \u76d1\u542c\u5668");
    }

    /**
     * 设置手机高精度状态变化监听器
     */
    public void setOnMobileHighStatusChangeListener(ESMobileHighStatusListener highStatusListener) {
        DebugLogger.getInstance().log(3, "\u6dfb\u52a0 setOnMobileHighStatusChangeListener \u76d1\u542c\u5668");
        // Stored on the same RtkLocationReporter that startMobileHighLocation sets up and
        // stopMobileHighLocation stops.
        handler.rtkLocationReporter.highStatusListener = highStatusListener;
    }

    /**
     * 设置位置信息变化监听器
     */
    public void setOnLocationStateChangeListener(ESLocationChangeListener locationChangeListener) {
        // The same listener goes into four places: the USB parser, the Bluetooth antenna, its
        // parser and the RTK reporter. Location updates from either antenna link or from phone
        // positioning all reach it, and a new listener replaces it in all four at once.
        handler.usbConnector.messageHandler.locationListener = locationChangeListener;
        BluetoothAntenna bluetoothAntenna = handler.bluetoothAntenna;
        bluetoothAntenna.locationListener = locationChangeListener;
        bluetoothAntenna.messageHandler.locationListener = locationChangeListener;
        handler.rtkLocationReporter.locationListener = locationChangeListener;
        DebugLogger.getInstance().log(3, "\u6dfb\u52a0 setOnLocationStateChangeListener \u76d1\u542c\u5668");
    }

    /**
     * 设置天线连接状态变化监听器
     */
    public void setOnAntennaConnectListener(ESAntennaConnectListener antennaConnectListener) {
        // The connect methods pass this field's current value, so it applies to connections
        // started afterwards. The device-not-found case in the BluetoothInfo overload reports on
        // bluetoothAntenna.connectListener instead.
        handler.antennaConnectListener = antennaConnectListener;
        DebugLogger.getInstance().log(3, "\u6dfb\u52a0 setOnAntennaConnectListener \u76d1\u542c\u5668");
    }

    /**
     * 设置天线断开连接监听器
     */
    public void setOnAntennaDisConnectListener(ESAntennaDisConnectListener antennaDisConnectListener) {
        // Written to both connectors, so a disconnect on either link reaches the same object.
        handler.usbConnector.disConnectListener = antennaDisConnectListener;
        handler.bluetoothAntenna.disconnectListener = antennaDisConnectListener;
        DebugLogger.getInstance().log(3, "\u6dfb\u52a0 setOnAntennaDisConnectListener \u76d1\u542c\u5668");
    }

    /**
     * 返回USB天线连接状态
     */
    public boolean getUsbConnectStatus() {
        // Plain read of the connector's flag; no query is sent to the device.
        return handler.usbConnector.connected;
    }

    /**
     * 获取蓝牙连接状态
     */
    public boolean getBlueToothStatus() {
        return handler.bluetoothAntenna.connected;
    }

    /**
     * 开始搜索蓝牙
     */
    public void startBluetoothScan(Context context, ESBluetoothScanResultListener scanResultListener) {
        DebugLogger.getInstance().log(3, "\u5f00\u59cb\u641c\u7d22\u84dd\u7259");
        // Results go to scanResultListener until stopBluetoothScan disposes the scan.
        handler.bluetoothAntenna.startScan(context, scanResultListener);
    }

    /**
     * 停止扫描蓝牙
     */
    public void stopBluetoothScan() {
        BluetoothAntenna bluetoothAntenna = handler.bluetoothAntenna;
        // The null and isDisposed checks make calling this with no scan running, or calling it
        // twice, do nothing.
        if (bluetoothAntenna.scanDisposable != null && !bluetoothAntenna.scanDisposable.isDisposed()) {
            bluetoothAntenna.scanDisposable.dispose();
        }
    }

    /**
     * 建立手机高精度
     */
    public void startMobileHighLocation(Context context, String hostAppUserId, String sdkToken) throws EsException {
        DebugLogger.getInstance().log(2,
                new StringBuilder("\u542f\u52a8\u624b\u673aRTK\u5b9a\u4f4d\uff0c\u53c2\u6570: hostAppUserId: ")
                        .append(hostAppUserId).append(" sdkToken: ***").toString());
        // Every path below is derived from the external storage root: the work directory, config
        // file, per-start log directory and ephemeris directory.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        handler.userId = hostAppUserId;
        // Only the user id is put on the manager here; the token goes directly to RTKMsgMedium
        // further down.
        handler.prepare();
        RtkLocationReporter reporter = handler.rtkLocationReporter;
        // Read after prepare and joined with the user id to form the RTK account name below.
        String accountPrefix = handler.sdkKey;
        // Each start gets a log directory named from the current time, so two starts within the
        // same second share one directory. With the three-letter year pattern, SimpleDateFormat
        // prints the full year.
        String timeDir = new SimpleDateFormat("yyy_MMdd_HHmmss").format(new Date());
        String workDir = rootPath + "/PrideANDRTK/";
        String confPath = workDir + "pride_rtk.conf";
        String logDir = workDir + timeDir;
        File logFile = new File(logDir);
        // mkdirs also creates the missing work directory above it. Its boolean result is ignored,
        // so a failed creation is not reported here.
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        // Unlike the log directory, the ephemeris directory has a fixed name and is shared by all
        // starts.
        String ephDir = rootPath + "/PrideANDRTK/eph";
        File ephFile = new File(ephDir);
        if (!ephFile.exists()) {
            ephFile.mkdirs();
        }
        // write the default RTK configuration on first start
        if (!new File(confPath).exists()) {
            // Written only when the file is absent, so a config already on the device is kept on
            // later starts and this default text is never written over it.
            RTKMsgMedium.write2File(confPath,
                    "# rtkpost options (2021/12/28 03:56:58, v.demo5 b34c)\n\npos1-posmode       =kinematic  # (0:single,1:dgps,2:kinematic,3:static,4:static-start,5:movingbase,6:fixed,7:ppp-kine,8:ppp-static,9:ppp-fixed)\npos1-frequency     =l1+l2+l5   # (1:l1,2:l1+l2,3:l1+l2+l5,4:l1+l2+l5+l6)\npos1-soltype       =forward    # (0:forward,1:backward,2:combined,3:combined-nophasereset)\npos1-elmask        =15         # (deg)\npos1-snrmask_r     =on         # (0:off,1:on)\npos1-snrmask_b     =on         # (0:off,1:on)\npos1-snrmask_L1    =25,25,25,25,25,25,25,25,25\npos1-snrmask_L2    =34,34,34,34,34,34,34,34,34\npos1-snrmask_L5    =25,25,25,25,25,25,25,25,25\npos1-dynamics      =1         # (0:off,1:on)\npos1-tidecorr      =off        # (0:off,1:on,2:otl)\npos1-ionoopt       =brdc       # (0:off,1:brdc,2:sbas,3:dual-freq,4:est-stec,5:ionex-tec,6:qzs-brdc)\npos1-tropopt       =saas       # (0:off,1:saas,2:sbas,3:est-ztd,4:est-ztdgrad)\npos1-sateph        =brdc       # (0:brdc,1:precise,2:brdc+sbas,3:brdc+ssrapc,4:brdc+ssrcom)\npos1-posopt1       =off        # (0:off,1:on)\npos1-posopt2       =off        # (0:off,1:on)\npos1-posopt3       =off        # (0:off,1:on,2:precise)\npos1-posopt4       =off        # (0:off,1:on)\npos1-posopt5       =on         # (0:off,1:on)\npos1-posopt6       =off        # (0:off,1:on)\npos1-exclsats      =C01 C02 C03 C04 C05 # (prn ...)\npos1-navsys        =61         # (1:gps+2:sbas+4:glo+8:gal+16:qzs+32:bds+64:navic)\npos2-armode        =fix-and-hold # (0:off,1:continuous,2:instantaneous,3:fix-and-hold)\npos2-gloarmode     =fix-and-hold # (0:off,1:on,2:autocal,3:fix-and-hold)\npos2-bdsarmode     =on         # (0:off,1:on)\npos2-arfilter      =on         # (0:off,1:on)\npos2-arthres       =3\npos2-arthresmin    =3\npos2-arthresmax    =3\npos2-arthres1      =0.1\npos2-arthres2      =0\npos2-arthres3      =1e-09\npos2-arthres4      =1e-05\npos2-varholdamb    =0.1        # (cyc^2)\npos2-gainholdamb   =0.01\npos2-arlockcnt     =5\npos2-minfixsats    =4\npos2-minholdsats   =5\npos2-mindropsats   =10\npos2-rcvstds       =off        # (0:off,1:on)\npos2-arelmask      =15         # (deg)\npos2-arminfix      =10\npos2-armaxiter     =1\npos2-elmaskhold    =15         # (deg)\npos2-aroutcnt      =20\npos2-maxage        =30         # (s)\npos2-syncsol       =off        # (0:off,1:on)\npos2-slipthres     =0.05       # (m)\npos2-rejionno      =1          # (m)\npos2-rejgdop       =30\npos2-niter         =1\npos2-baselen       =0          # (m)\npos2-basesig       =0          # (m)\nout-solformat      =llh        # (0:llh,1:xyz,2:enu,3:nmea)\nout-outhead        =on         # (0:off,1:on)\nout-outopt         =on         # (0:off,1:on)\nout-outvel         =off        # (0:off,1:on)\nout-timesys        =gpst       # (0:gpst,1:utc,2:jst)\nout-timeform       =hms        # (0:tow,1:hms)\nout-timendec       =3\nout-degform        =deg        # (0:deg,1:dms)\nout-fieldsep       =\nout-outsingle      =off        # (0:off,1:on)\nout-maxsolstd      =0          # (m)\nout-height         =ellipsoidal # (0:ellipsoidal,1:geodetic)\nout-geoid          =internal   # (0:internal,1:egm96,2:egm08_2.5,3:egm08_1,4:gsi2000)\nout-solstatic      =all        # (0:all,1:single)\nout-nmeaintv1      =0          # (s)\nout-nmeaintv2      =0          # (s)\nout-outstat        =0   # (0:off,1:state,2:residual)\nstats-weightmode   =elevation  # (0:elevation,1:snr)\nstats-eratio1      =300\nstats-eratio2      =300\nstats-eratio5      =300\nstats-errphase     =0.006      # (m)\nstats-errphaseel   =0.006      # (m)\nstats-errphasebl   =0          # (m/10km)\nstats-errdoppler   =1          # (Hz)\nstats-snrmax       =52         # (dB.Hz)\nstats-stdbias      =30         # (m)\nstats-stdiono      =0.03       # (m)\nstats-stdtrop      =0.3        # (m)\nstats-prnaccelh    =3          # (m/s^2)\nstats-prnaccelv    =1          # (m/s^2)\nstats-prnbias      =0.001      # (m)\nstats-prniono      =0.001      # (m)\nstats-prntrop      =0.0001     # (m)\nstats-prnpos       =0          # (m)\nstats-clkstab      =5e-12      # (s/s)\nant1-postype       =llh        # (0:llh,1:xyz,2:single,3:posfile,4:rinexhead,5:rtcm,6:raw)\nant1-pos1          =30.5155612969995 # (deg|m)\nant1-pos2          =114.491023082 # (deg|m)\nant1-pos3          =70.2327000005171 # (m|m)\nant1-anttype       =\nant1-antdele       =0          # (m)\nant1-antdeln       =0          # (m)\nant1-antdelu       =0          # (m)\nant2-postype       =rinexhead  # (0:llh,1:xyz,2:single,3:posfile,4:rinexhead,5:rtcm,6:raw)\nant2-pos1          =30.515565410999          # (deg|m)\nant2-pos2          =114.4910189          # (deg|m)\nant2-pos3          =71.3240000009537         # (m|m)\nant2-anttype       =\nant2-antdele       =0          # (m)\nant2-antdeln       =0          # (m)\nant2-antdelu       =0          # (m)\nant2-maxaveep      =1\nant2-initrst       =on         # (0:off,1:on)\nmisc-timeinterp    =on         # (0:off,1:on)\nmisc-sbasatsel     =0          # (0:all)\nmisc-rnxopt1       =\nmisc-rnxopt2       =\nmisc-pppopt        =\nfile-satantfile    =\nfile-rcvantfile    =\nfile-staposfile    =\nfile-geoidfile     =\nfile-ionofile      =\nfile-dcbfile       =\nfile-eopfile       =\nfile-blqfile       =\nfile-tempdir       =\nfile-geexefile     =\nfile-solstatfile   =\nfile-tracefile     =\n");
        }
        // Called before any of the reporter's fields are replaced, so stop acts on the objects
        // from a previous start, if there were any.
        reporter.stop();
        String packageName = context.getPackageName();
        // Example: accountPrefix "A" and user id "u1" give the account name "A_u1".
        String rtkUser = accountPrefix + "_" + hostAppUserId;
        // The port constant is parsed with Integer.valueOf, which throws NumberFormatException if
        // it is not a decimal integer.
        RTKMsgMedium medium = new RTKMsgMedium(context, Constant.getBaseRtkHost(),
                Integer.valueOf(Constant.getBaseRtkProt()), Constant.BASE_RTK_POINT, rtkUser, sdkToken);
        reporter.rtkMedium = medium;
        // The receiver is named by a string, so renaming that class would not be caught by the
        // compiler.
        medium.setPkgAndCls(packageName, "com.cyrovik.sdk.out.service.MobileHighLocationReceiver");
        // Both directories passed here were created above, so they exist before init runs.
        reporter.rtkMedium.init(logDir, ephDir, 1);
        reporter.rawLogger = new RawGNSSLogger(context);
        // The RTK medium and the raw logger are registered together as GnssListeners in one
        // container, so the location and measurement registrations that follow feed both.
        reporter.gnssContainer = new GnssContainer(context,
                new GnssListener[]{reporter.rtkMedium, reporter.rawLogger});
        reporter.gnssContainer.registerLocation();
        reporter.gnssContainer.registerMeasurements();
        // The intent names the runtime class of the medium; Android builds its own service
        // instance from that class rather than using the object created above.
        context.startService(new Intent(context, reporter.rtkMedium.getClass()));
        // Monitoring starts last, after the listeners are registered and the service has been
        // started.
        reporter.start();
    }

    /**
     * 停止手机高精度定位
     */
    public void stopMobileHighLocation() {
        DebugLogger.getInstance().log(2, "\u505c\u6b62\u624b\u673aRTK\u5b9a\u4f4d");
        // Only the reporter is stopped; the directories and config file created by the start
        // remain on storage.
        handler.rtkLocationReporter.stop();
    }


    /**
     * 设置天线授权结果监听器
     */
    public void setOnAntennaAuthListener(ESAntennaAuthListener antennaAuthListener) {
        DebugLogger.getInstance().log(3, "\u6dfb\u52a0 setESAntennaAuthListener \u76d1\u542c\u5668");
        // Stored on DeviceMessageHandler rather than on the manager, and shared by the USB and
        // Bluetooth links.
        DeviceMessageHandler.getInstance().authListener = antennaAuthListener;
    }

    /**
     * 启动测量准备
     */
    public void enableMeasure(ESAntennaMeasureEnableListener enableListener) {
        // Delegates entirely to the manager, which receives the listener directly instead of
        // through DeviceMessageHandler.
        handler.enableAntennaMeasure(enableListener);
    }

    /**
     * 结束测量前
     */
    public void disableMeasure() {
        // Unlike the settings and queries further down, this method and measure write to both
        // links when both report connected, instead of preferring USB.
        byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_025 + ",0");
        if (UsbAntennaConnector.getInstance().connected) {
            handler.usbConnector.write(order);
        }
        if (BluetoothAntenna.getInstance().connected) {
            handler.bluetoothAntenna.write(order);
        }
    }


    /**
     * 测量
     */
    public void measure(ESAntennaMeasureListener measureListener) {
        // Stored before the command is written. With no link connected, the listener is still
        // stored, but no command goes out and no error is reported.
        DeviceMessageHandler.getInstance().measureListener = measureListener;
        byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_029 + ",0");
        if (UsbAntennaConnector.getInstance().connected) {
            handler.usbConnector.write(order);
        }
        if (BluetoothAntenna.getInstance().connected) {
            handler.bluetoothAntenna.write(order);
        }
    }

    /**
     * 设置天线原始消息回调监听器
     */
    public void setOnAntennaOriginMessageListener(ESAntennaOriginMessageListener originMessageListener) {
        DebugLogger.getInstance().log(3, "\u6dfb\u52a0 setOnAntennaOriginMessageListener \u76d1\u542c\u5668");
        DeviceMessageHandler.getInstance().originMessageListener = originMessageListener;
    }

    /**
     * 设置usb连接属性波特率
     */
    public void setBaud(int baud) {
        DebugLogger.getInstance().log(3, "\u8bbe\u7f6e\u6ce2\u7279\u7387: " + baud);
        // Only sets the field, with no range check, so zero or negative values are stored as
        // given.
        handler.usbConnector.baudRate = baud;
    }

    /**
     * 设置密钥
     */
    public void setKey(String key) {
        handler.setKey(key);
    }

    /**
     * 设置当前运行环境
     */
    public void setEnvironment(int environment) {
        // Changes ESEnvironment for the whole SDK, including the environment check in
        // startAssistLocation.
        ESEnvironment.setESEnvironment(environment);
    }

    /**
     * 设置 OTA 升级回调
     */
    public void setOnAntennaOtaListener(ESAntennaOtaListener antennaOtaListener) {
        OtaUpgrader.getInstance().listener = antennaOtaListener;
    }

    /**
     * 强制OTA升级
     */
    public void setForceOta(boolean forceOta) {
        DebugLogger.getInstance().log(3, "setForceOta: " + forceOta);
        // Only sets a flag on the OTA singleton; no upgrade is started by this call.
        OtaUpgrader.getInstance().forceOta = forceOta;
    }

    /**
     * 获取天线附加消息
     */
    public EAntennaDeviceInfo getDeviceInfo() {
        // Returns the field as it currently stands; nothing is queried from the device here.
        return DeviceMessageHandler.getInstance().deviceInfo;
    }

    /**
     * 设置蓝牙过滤状况
     */
    public void setBluetoothFilter(Boolean enable) {
        handler.bluetoothAntenna.filterEnabled = enable;
    }

    /**
     * 设置测量时参考高程
     */
    public void setDeviceHeight(double height) {
        // Stored on DeviceMessageHandler only; nothing is sent to the device.
        DeviceMessageHandler.getInstance().referenceAltitude = height;
    }

    /**
     * 修改设备GNSS工作模式
     *
     * @param workMode                 0:流动站  1:基准站
     */
    public void changeDeviceGNSSWorkMode(int workMode, ESGNSSModeChangeListener gnssModeChangeListener){
        // Only 0 and 1 get through. For example, 2 gets FALSE and a fixed message on the given
        // listener, and the listener stored on DeviceMessageHandler stays unchanged.
        if (workMode != 1 && workMode != 0) {
            if (gnssModeChangeListener != null) {
                gnssModeChangeListener.onChange(Boolean.FALSE,
                        "\u5de5\u4f5c\u6a21\u5f0f\u8f93\u5165\u4e0d\u5408\u6cd5\uff0c\u53ea\u80fd\u4e3a0:\u6d41\u52a8\u7ad9\u548c1:\u57fa\u51c6\u7ad9");
            }
        } else {
            DeviceMessageHandler.getInstance().gnssModeChangeListener = gnssModeChangeListener;
            // Example: workMode 1 appends ",1" to the NRTK_049 code before SentenceBuilder builds
            // the byte sentence.
            byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_049 + "," + workMode);
            // Settings and queries prefer USB, so with both links up the command goes only over
            // USB. With neither connected, the listener is stored and nothing is sent.
            if (UsbAntennaConnector.getInstance().connected) {
                handler.usbConnector.write(order);
            } else if (BluetoothAntenna.getInstance().connected) {
                handler.bluetoothAntenna.write(order);
            }
        }
    }

    /**
     * 查询设备GNSS工作模式
     */
    public void queryDeviceGNSSWorkMode(ESGNSSModeQueryListener gnssModeQueryListener){
        DeviceMessageHandler.getInstance().gnssModeQueryListener = gnssModeQueryListener;
        // This query carries no arguments, only the code.
        byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_048);
        if (UsbAntennaConnector.getInstance().connected) {
            handler.usbConnector.write(order);
        } else if (BluetoothAntenna.getInstance().connected) {
            handler.bluetoothAntenna.write(order);
        }
    }

    /**
     * 修改wifi模式
     * @param workMode               0:外置天线 1：内置天线
     */
    public void changeDeviceWifiMode(int workMode, ESDeviceWifiModeChangeListener wifiModeChangeListener){
        // Same validation as the GNSS work mode: values other than 0 and 1 are answered with FALSE
        // and a fixed message, and nothing is sent.
        if (workMode != 1 && workMode != 0) {
            if (wifiModeChangeListener != null) {
                wifiModeChangeListener.onChange(Boolean.FALSE,
                        "Wifi\u8f93\u5165\u4e0d\u5408\u6cd5\uff0c\u53ea\u80fd\u4e3a0:\u5916\u7f6e\u5929\u7ebf\u548c1:\u5185\u7f6e\u5929\u7ebf");
            }
        } else {
            DeviceMessageHandler.getInstance().wifiModeChangeListener = wifiModeChangeListener;
            byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_051 + "," + workMode);
            if (UsbAntennaConnector.getInstance().connected) {
                handler.usbConnector.write(order);
            } else if (BluetoothAntenna.getInstance().connected) {
                handler.bluetoothAntenna.write(order);
            }
        }
    }

    /**
     * 查询设备wifi模式
     */
    public void queryDeviceWifiMode(ESDeviceWifiModeQueryListener wifiModeQueryListener){
        DeviceMessageHandler.getInstance().wifiModeQueryListener = wifiModeQueryListener;
        byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_050);
        if (UsbAntennaConnector.getInstance().connected) {
            handler.usbConnector.write(order);
        } else if (BluetoothAntenna.getInstance().connected) {
            handler.bluetoothAntenna.write(order);
        }
    }

    /**
     * 设置设备静止状态的位置
     */
    public void setStaticModeLocation(double latitude, double longitude, double height, ESDeviceSettingListener deviceSettingListener){
        DeviceMessageHandler.getInstance().deviceSettingListener = deviceSettingListener;
        // Arguments go out as longitude, latitude, height, which reverses the order of the first
        // two parameters. Doubles are joined in Java's default string form, so very large or very
        // small values appear in exponent notation.
        byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_019 + "," + longitude + "," + latitude + "," + height);
        if (UsbAntennaConnector.getInstance().connected) {
            handler.usbConnector.write(order);
        } else if (BluetoothAntenna.getInstance().connected) {
            handler.bluetoothAntenna.write(order);
        }
    }

    /**
     * 查询电量信息
     */
    public void queryBatteryInfo(ESBatteryQueryListener batteryQueryListener){
        DeviceMessageHandler.getInstance().batteryQueryListener = batteryQueryListener;
        byte[] order = SentenceBuilder.build(DeviceOrder.NRTK_055);
        if (UsbAntennaConnector.getInstance().connected) {
            handler.usbConnector.write(order);
        } else if (BluetoothAntenna.getInstance().connected) {
            handler.bluetoothAntenna.write(order);
        }
    }

    /**
     * 开始上报辅助定位数据
     */
    public void startAssistLocation(Context context, String hostAppUserId, String sdkToken) throws EsException {
        DebugLogger.getInstance().log(3, "\u7528\u6237\u5f00\u59cb\u8c03\u7528\u542f\u52a8\u8f85\u52a9\u5b9a\u4f4d\u65b9\u6cd5");
        // Every environment except HU_NAN_WEN_BEI starts assist location; that one throws instead,
        // so a prior setEnvironment call decides whether this method can succeed.
        if (ESEnvironment.NOW_ENVIRONMENT != ESEnvironment.HU_NAN_WEN_BEI) {
            // Only the context and token are passed on to the assist locator.
            handler.assistLocator.start(context, sdkToken);
            return;
        }
        throw new EsException("\u793a\u4f8b\u73af\u5883\u4e0d\u652f\u6301\u624b\u673a\u8f85\u52a9\u5b9a\u4f4d, \u8bf7\u5148\u8c03\u7528setESEnvironment \u8bbe\u7f6e\u73af\u5883");
    }
}
