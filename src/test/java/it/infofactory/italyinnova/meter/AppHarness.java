package it.infofactory.italyinnova.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.MainActivity;
import it.infofactory.italyinnova.meter.activities.SplashPage;
import it.infofactory.italyinnova.meter.gateway.GatewayStandIn;
import it.infofactory.italyinnova.meter.gateway.StartApp;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

/**
 * Starts the app as a phone would, beside a stand-in gateway with two probes (55.3 and 20.0 °C).
 */
public abstract class AppHarness {
    protected static final String GATEWAY = "00:11:22:33:44:55";

    protected Application app;
    protected GatewayStandIn gateway;
    protected MainActivity main;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        StartApp.prepareHost(app);
        gateway = new GatewayStandIn(app, "SuVidGW", GATEWAY, -60);
        // These readings show on screen as "55.3°C" and "20.0°C", which the tests look for.
        gateway.addProbe(0, 55.3f, 100, new byte[]{0x10, 0x01});
        gateway.addProbe(1, 20.0f, 120, new byte[]{0x10, 0x02});
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        // The splash screen launches the main activity. Building main from that intent starts it
        // as the splash would.
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Drains posted work before any test step runs.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds (the BLE work runs on its own threads).
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        StartApp.waitFor(condition);
    }

    protected Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected ListView meterList() {
        ListView list = main.findViewById(R.id.meter_device_list);
        // Robolectric does not lay out lists, so the rows are built here; otherwise getChildAt
        // returns null.
        shadowOf(list).populateItems();
        return list;
    }

    protected View meterRow(int position) {
        return meterList().getChildAt(position);
    }

    /**
     * Advertises until the meter list's scan, which RxAndroidBle starts on its own thread, lists
     * the gateway.
     */
    protected void listGateway() throws InterruptedException {
        // Advertises on every poll, because the scan may start after an earlier advertisement.
        waitFor(() -> gateway.advertise() > 0 && meterList().getCount() > 0);
    }

    /**
     * Scans, taps the gateway's row and waits for the probe list, with the probes' ids and
     * temperatures read: a reading changed before that read lands would be overwritten.
     */
    protected void connect() throws InterruptedException {
        listGateway();
        meterRow(0).findViewById(R.id.singleItem).performClick();
        waitFor(() -> main.findViewById(R.id.probe_item1) != null && !meter().getProbes().isEmpty()
                && meter().getProbes().stream().allMatch(probe -> probe.uuid != null && probe.currWaterTemperature != null));
        // Drains the UI updates posted by the last read.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pulls the screen's list down, as a user does to refresh it.
     */
    protected void pullToRefresh() throws ReflectiveOperationException {
        SwipeRefreshLayout pull = main.findViewById(R.id.meter_device_list_swiperefresh);
        // The refresh listener is a private field. Calling it directly runs the app's handler as a
        // swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    /**
     * The icon of the first two probe slots' one whose water temperature shows the reading, or
     * null if neither shows it.
     */
    protected View slotIcon(String reading) {
        // Slots may show the probes in either order, so a slot is found by the reading it shows.
        return reading.equals(text(R.id.waterTemperature1)) ? main.findViewById(R.id.iconContainer1)
                : reading.equals(text(R.id.waterTemperature2)) ? main.findViewById(R.id.iconContainer2) : null;
    }

    protected MeterDeviceInfo meter() {
        return (MeterDeviceInfo) main.getBleConnectionManager().getDeviceInfo();
    }

    /**
     * The app's model of probe number index (0 for probe1).
     */
    protected MeterDeviceInfo.Probe probe(int index) {
        // Any index other than 0 means probe2.
        return meter().getProbe(index == 0 ? it.infofactory.italyinnova.meter.model.MeterGattConfiguration.probe1
                : it.infofactory.italyinnova.meter.model.MeterGattConfiguration.probe2);
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The tint the app put on a drawable (a slot's icon background), or null for none.
     */
    protected static Integer tint(Drawable drawable) throws ReflectiveOperationException {
        // Walks up the class chain because the field may be declared in a superclass. The first
        // BlendModeColorFilter field found decides.
        for (Class<?> c = drawable.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == BlendModeColorFilter.class) {
                    f.setAccessible(true);
                    BlendModeColorFilter filter = (BlendModeColorFilter) f.get(drawable);
                    return filter == null ? null : filter.getColor();
                }
            }
        }
        return null;
    }
}
