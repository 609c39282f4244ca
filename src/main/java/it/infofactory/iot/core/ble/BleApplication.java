/*
 * Application subclass that creates one RxBleClient when the process starts, with debug logging,
 * and exposes it along with fixed service and characteristic UUIDs through static methods.
 */
package it.infofactory.iot.core.ble;

import android.app.Application;
import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.internal.RxBleLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class BleApplication extends Application {
    private RxBleClient rxBleClient;

    /**
     * Works only when the app's Application class is this one, otherwise the cast throws
     * ClassCastException; yields null if called before onCreate has run.
     */
    public static RxBleClient getRxBleClient(Context context) {
        BleApplication application = (BleApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rxBleClient = RxBleClient.create(this);
        RxBleClient.setLogLevel(RxBleLog.DEBUG);
    }

    public static UUID getService() {
        return UUID.fromString("842e0a14-b2b7-4720-921b-4c697481d33c");
    }

    public static Collection<UUID> getCharacteristics() {
        ArrayList<UUID> characteristics = new ArrayList<>();

        characteristics.add(UUID.fromString("842e0a14-b2b7-4720-921b-4c697481d33c"));
        characteristics.add(UUID.fromString("842e0a14-b2b7-4720-921b-4c697481d33c"));

        return characteristics;
    }
}
