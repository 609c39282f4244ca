/*
 * Starts the app under Robolectric (the host) beside a stand-in "SuVidGW" gateway, and prints what
 * the screens show. It does the host's part only: permissions, the Bluetooth adapter, the alarm
 * sound's media, the user's taps; scanning, connecting, reading and alarms are the app's. Run it
 * with the start command in README.md; -Dprobes=55.3,20.0 sets the probes' temperatures.
 */
package it.infofactory.italyinnova.meter.gateway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.MainActivity;
import it.infofactory.italyinnova.meter.activities.SplashPage;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        prepareHost(app);
        String[] temperatures = System.getProperty("probes", "55.3,20.0").split(",");
        GatewayStandIn gateway = new GatewayStandIn(app, "SuVidGW", "00:11:22:33:44:55", -60);
        for (int i = 0; i < temperatures.length; i++) {
            gateway.addProbe(i, Float.parseFloat(temperatures[i]), 100, new byte[]{0x10, (byte) i});
        }

        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> gateway.advertise() > 0);
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen(main));
        ListView meters = main.findViewById(R.id.meter_device_list);
        shadowOf(meters).populateItems();
        for (int i = 0; i < meters.getChildCount(); i++) {
            System.out.println("  meter: " + ((TextView) meters.getChildAt(i).findViewById(R.id.itemName)).getText());
        }

        meters.getChildAt(0).findViewById(R.id.singleItem).performClick();
        waitFor(() -> main.findViewById(R.id.probe_item1) != null);
        MeterDeviceInfo meter = (MeterDeviceInfo) main.getBleConnectionManager().getDeviceInfo();
        waitFor(() -> !meter.getProbes().isEmpty() && meter.getProbes().stream().allMatch(probe -> probe.currWaterTemperature != null));
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen(main));
        int[] slots = {R.id.waterTemperature1, R.id.waterTemperature2, R.id.waterTemperature3, R.id.waterTemperature4,
                R.id.waterTemperature5, R.id.waterTemperature6, R.id.waterTemperature7, R.id.waterTemperature8,
                R.id.waterTemperature9, R.id.waterTemperature10};
        for (int i = 0; i < temperatures.length; i++) {
            System.out.println("  probe slot " + (i + 1) + ": " + ((TextView) main.findViewById(slots[i])).getText());
        }
    }

    /**
     * What a phone gives the app: its permissions, location on, and media for the alarm sound.
     */
    public static void prepareHost(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ding),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private static String screen(Activity activity) {
        return activity.findViewById(R.id.probe_item1) != null ? "probe list"
                : activity.findViewById(R.id.meter_device_list) != null ? "meter list" : "other";
    }

    /**
     * The app's BLE work runs on its own threads: run the main looper until the condition holds,
     * five seconds at most.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
