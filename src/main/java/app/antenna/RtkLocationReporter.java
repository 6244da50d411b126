/*
 * Once per second, turns the RTK engine's latest position into a LocationState and hands it to
 * locationListener on the main thread. start and stop toggle the static running flag.
 * AuxLocationService reads that flag to hold back phone location reports while this reporter runs.
 * Positions are passed on only when neither the USB nor the Bluetooth antenna is connected.
 */
package app.antenna;

import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.data.LocationState;
import com.cyrovik.sdk.out.listener.ESLocationChangeListener;
import com.cyrovik.sdk.out.listener.ESMobileHighStatusListener;
import com.lcy.pridertkalpha.GnssContainer;
import com.lcy.pridertkalpha.PosInfo;
import com.lcy.pridertkalpha.RTKMsgMedium;
import com.lcy.pridertkalpha.RawGNSSLogger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public final class RtkLocationReporter {

    /**
     * Static so other classes can check it without the instance; start sets it and stop clears it.
     */
    public static boolean running = false;

    public GnssContainer gnssContainer;
    public RawGNSSLogger rawLogger;
    public RTKMsgMedium rtkMedium;
    public Disposable timerSubscription;

    public ESLocationChangeListener locationListener;
    public ESMobileHighStatusListener highStatusListener;

    public static RtkLocationReporter instance;

    /**
     * Each resource is released only if present, so stop also works after a partial start.
     * rtkMedium is ended but kept, while the container and raw logger are dropped.
     */
    public void stop() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }

        if (rtkMedium != null) {
            rtkMedium.endRTK();
        }

        if (gnssContainer != null) {
            gnssContainer.unregisterAll();
        }
        gnssContainer = null;
        rawLogger = null;

        running = false;
    }

    public void start() {
        running = true;
        // Ticks that find no engine or no position emit nothing, so nothing is dispatched until a
        // position exists. Results are moved to the main thread, and errors and completion are
        // ignored.
        timerSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .flatMap(i -> {
                    if (rtkMedium == null || rtkMedium.posInfo == null) {
                        return Observable.empty();
                    }

                    PosInfo posInfo = rtkMedium.posInfo;

                    LocationState state = new LocationState();
                    state.setLat(posInfo.lat);
                    state.setLon(posInfo.lon);
                    state.setHeight(posInfo.h);
                    state.setPdop(String.valueOf(posInfo.getPdop()));
                    // Coordinates are shown with seven decimals, so 31.23456789 becomes
                    // 31.2345679.
                    state.setLocationShow(new StringBuilder().append(String.format("%.7f", posInfo.lat)).append(" , ").append(String.format("%.7f", posInfo.lon)).toString());

                    state.setSatelliteNum(posInfo.ns);
                    state.setSource(Constant.LOCATION_SOURCE_MOBILE);

                    // 未识别的解状态保留原始值
                    String description = "未知";
                    int status = posInfo.stat;
                    // Maps the engine's solution code to the status passed on: 1 becomes 4, 2
                    // becomes 5, 4 becomes 2 and 5 becomes 1. Code 6 keeps its value with its own
                    // description, and other codes keep their value with the generic description.
                    switch (posInfo.stat) {
                        case 1:
                            description = "固定解";
                            status = 4;
                            break;
                        case 2:
                            description = "浮点解";
                            status = 5;
                            break;
                        case 4:
                            description = "伪距差分";
                            status = 2;
                            break;
                        case 5:
                            description = "单点定位";
                            status = 1;
                            break;
                        case 6:
                            description = "组合定位";
                            break;
                        default:
                            break;
                    }

                    state.setLocationStatus(status);
                    state.setLocationStatusShow(description);

                    double vRms = posInfo.getSdu();
                    double sdn = rtkMedium.posInfo.getSdn();
                    double sde = rtkMedium.posInfo.getSde();
                    // Horizontal error combines the north and east deviations. With sdn 0.01 and
                    // sde 0.02, (0.0001 + 0.0004) × 3 = 0.0015, whose root is about 0.0387. The
                    // vertical value is the up deviation unchanged.
                    double hRms = Math.sqrt((sdn * sdn + sde * sde) * 3.0);

                    state.setxInaccuracies(hRms);
                    state.setyInaccuracies(vRms);

                    return Observable.just(state);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::dispatchLocation, __ -> {
                }, () -> {
                });
    }

    /**
     * Runs on the main thread because start uses observeOn, which the thread-name log shows.
     * Nothing from the phone is passed on while a USB or Bluetooth antenna is connected.
     */
    public void dispatchLocation(LocationState rtkLocation) {
        Log.d(Constant.TAG, Thread.currentThread().getName());
        if (locationListener != null) {
            boolean isEsConnected = UsbAntennaConnector.getInstance().connected;
            boolean isEsBleConnected = BluetoothAntenna.getInstance().connected;
            if (isEsConnected || isEsBleConnected) {
                return;
            }
            locationListener.onChange(rtkLocation);
        }
    }
}
