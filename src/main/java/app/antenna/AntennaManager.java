/*
 * Holds the USB and Bluetooth connectors and the app's credential strings, and sends commands to
 * whichever antenna link is connected. The constructor makes sure the RtkLocationReporter and
 * AuxLocationService singletons exist. setKey stores the key and installs a global RxJava error
 * handler, and prepare fails until both the key and the user id are set.
 */
package app.antenna;

import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.data.DeviceOrder;
import com.cyrovik.sdk.out.exception.EsException;
import com.cyrovik.sdk.out.listener.ESAntennaConnectListener;
import com.cyrovik.sdk.out.listener.ESAntennaMeasureEnableListener;
import com.cyrovik.sdk.out.listener.ESUsbAttachChangeListener;

import app.protocol.SentenceBuilder;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

/**
 * Sdk主控制类
 */
public final class AntennaManager {

    /**
     * 单例对象
     */
    public static AntennaManager instance;

    /**
     * 获取单例
     *
     * @return sdk
     */
    public static AntennaManager getInstance() {
        // Lazy creation without locking; the first call also builds both connectors and the two
        // singletons.
        if (instance == null) {
            instance = new AntennaManager();
        }
        return instance;
    }

    /**
     * USB天线连接管理器
     */
    public final UsbAntennaConnector usbConnector;

    /**
     * 蓝牙天线连接管理器
     */
    public final BluetoothAntenna bluetoothAntenna;

    public AntennaManager() {
        this.usbConnector = UsbAntennaConnector.getInstance();
        this.bluetoothAntenna = BluetoothAntenna.getInstance();
        // Reuses an existing RtkLocationReporter or AuxLocationService, so every holder shares the
        // same object.
        if (RtkLocationReporter.instance == null) {
            RtkLocationReporter.instance = new RtkLocationReporter();
        }
        this.rtkLocationReporter = RtkLocationReporter.instance;
        if (AuxLocationService.instance == null) {
            AuxLocationService.instance = new AuxLocationService();
        }
        this.assistLocator = AuxLocationService.instance;
        // Empty strings rather than null, so prepare can call isEmpty; it throws until
        // the key and the user id are assigned.
        sdkKey = "";
        userId = "";
        sdkToken = "";

    }

    public final RtkLocationReporter rtkLocationReporter;
    public String sdkKey;
    public String sdkToken;
    public String userId;
    public final AuxLocationService assistLocator;

    //USB插拔监听回调
    public ESUsbAttachChangeListener usbAttachChangeListener;
    public ESAntennaConnectListener antennaConnectListener;


    public void prepare() throws EsException {
        // The key is checked first, so when both are empty the message asks for the key.
        if (sdkKey.isEmpty())
            throw new EsException("易测SDK: 请设置key( 调用 setKey() 设置)");
        if (userId.isEmpty())
            throw new EsException("易测SDK: 请设置 宿主App对应的UserId");
    }

    /**
     * 打开天线杆水平测量功能模式
     *
     * @param measureEnableListener 是否成功监听回调
     */
    public void enableAntennaMeasure(ESAntennaMeasureEnableListener measureEnableListener) {
        //添加回调
        DeviceMessageHandler.getInstance().measureEnableListener = measureEnableListener;
        //参数设置   NRTK025---开关  1开启
        byte[] enableData = SentenceBuilder.build(DeviceOrder.NRTK_025 + ",1");//开关
        byte[] startData = SentenceBuilder.build(DeviceOrder.NRTK_028 + ",1");//启动
        // USB takes precedence over Bluetooth; if neither is connected, nothing is sent, although
        // the listener is still registered.
        if (UsbAntennaConnector.getInstance().connected) {
            usbConnector.write(enableData);
            // The start command follows the enable command after one second on the scheduler that
            // delay uses; the subscription is not kept, so it cannot be cancelled.
            Observable.just(1)
                    .delay(1, TimeUnit.SECONDS)
                    .doOnNext(tick -> usbConnector.write(startData))
                    .subscribe();
        } else if (BluetoothAntenna.getInstance().connected) {
            bluetoothAntenna.write(enableData);
            Observable.just(1)
                    .delay(1, TimeUnit.SECONDS)
                    .doOnNext(tick -> bluetoothAntenna.write(startData))
                    .subscribe();
        }
    }


    /**
     * Stores the key and asks DebugLogger for the log level under it. It then replaces RxJava's
     * global error handler, so undeliverable errors are logged instead of reaching the thread's
     * uncaught-exception handler; each call installs the handler again.
     */
    public void setKey(String key) {
        this.sdkKey = key;
        DebugLogger.getInstance().fetchLogLevel(key);
        // 统一处理RxJava未捕获的异常
        RxJavaPlugins.setErrorHandler(throwable ->
                Log.e(Constant.TAG, "RxJavaPlugins.setErrorHandler: " + throwable.getLocalizedMessage()));
    }
}
