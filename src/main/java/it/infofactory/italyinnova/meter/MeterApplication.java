/*
 * Application object that sets up crash reporting, logging and the shared BLE client at startup,
 * keeps the energy cost in private shared preferences, and holds the screen-scaling state used by
 * the UI. InitGUIFrame must run with an Activity before Scale, getMediumTextSize or the frame
 * fields are used, because until then the scale factor is 0. getRxBleClient reaches the client
 * through the application context, and getDisplaySize estimates the physical screen diagonal.
 */
package it.infofactory.italyinnova.meter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.bugfender.sdk.Bugfender;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.internal.RxBleLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import org.acra.ACRA;

public class MeterApplication extends Application {
    public static final String API_PATH = "api/";
    private static final String TAG = "MeterApplication";
    private static final boolean SET_DEBUG = true;
    public static final String SHARED_PREF = "SHARED_PREF";
    public static final String ENERGY_COSTS = "energy_cost_pref";
    private RxBleClient rxBleClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // SET_DEBUG is a constant true, so this block always runs; it is the only place where
        // rxBleClient is assigned.
        if (SET_DEBUG) {
            Bugfender.d(TAG, "onCreate");
            ACRA.init(this);
            FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Roboto-Light.ttf");
            rxBleClient = RxBleClient.create(this);
            RxBleClient.setLogLevel(RxBleLog.DEBUG);
            Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", false);
            Bugfender.enableCrashReporting();
            Bugfender.enableUIEventLogging(this);
            Bugfender.enableLogcatLogging();
        }
    }

    public static long VACOOK_USER_ID = -1;
    /**
     * Starts at -1 and stays so until setUserId is called.
     */
    private long mUserId = VACOOK_USER_ID;

    /**
     * Returns -1 when no cost has been stored, so callers can tell an unset cost from a stored one
     * only if -1 is never stored.
     */
    public float getEnergyCost() {
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        float cost = -1;
        if (sharedpreferences.contains(ENERGY_COSTS)) {
            cost = sharedpreferences.getFloat(ENERGY_COSTS, -1);
        }
        return cost;
    }

    public void setEnergyCost(float energyCost) {
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat(ENERGY_COSTS, energyCost);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        editor.commit();
    }

    ///////////////////////////////////
    // GUI ////////////////////////////
    ///////////////////////////////////
    public float m_fFrameS;
    public int   m_nFrameW;
    public int   m_nFrameH;
    public int   m_nTotalW;
    public int   m_nTotalH;
    public int   m_nPaddingX;
    public int   m_nPaddingY;

    public MeterApplication() {
        super();
        m_fFrameS = 0;
        m_nFrameW = 0;
        m_nFrameH = 0;
        m_nTotalW = 0;
        m_nTotalH = 0;
        m_nPaddingX = 0;
        m_nPaddingY = 0;
    }

    public void InitGUIFrame(Activity a) {
        DisplayMetrics  metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        m_nTotalW   = metrics.widthPixels;
        m_nTotalH   = metrics.heightPixels;
        // The layout targets a 640 x 960 frame scaled to the screen width. A 1080-pixel-wide
        // screen gives scale 1.6875 and frame height 1620, whatever the real screen height.
        m_fFrameS   = m_nTotalW / 640.0f;
        m_nFrameW   = m_nTotalW;
        m_nFrameH   = (int) (m_fFrameS * 960.0f);
        m_nPaddingY = 0;
        // Frame width equals total width, so the horizontal padding is always 0.
        m_nPaddingX = (m_nTotalW - m_nFrameW) / 2;

        Debug(TAG, "[-SIZE-] InitGUIFrame: frame:" + m_nFrameW + "x" + m_nFrameH + " Scale:" + m_fFrameS);
        Debug(TAG, "[-SIZE-] InitGUIFrame: Pixel Density:" + getResources().getDisplayMetrics().density);
        Debug(TAG, "[-SIZE-] InitGUIFrame device display is " + MeterApplication.getDisplaySize(a) + " inches");
    }

    public int Px2DIP(int px) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Returns px times the display density: at density 3, an input of 10 becomes 30.
        return (int)(px * metrics.density);
    }

    public int Scale(int value) {
        // Rounds half up for non-negative results: at scale 1.6875, 10 gives 16.875 and returns
        // 17. For negative results the fraction is negative, so the value is truncated toward
        // zero: -10 returns -16.
        float retval = value * m_fFrameS;
        int wholePart = (int)retval;
        float fraction = retval-wholePart;
        return (int)(retval += (fraction >= 0.5f) ? 1.0f : 0.0f);
    }

    public Bitmap getScaledBitmap(Context context, float fSX, float fSY, int nResource) {
        Bitmap src    = BitmapFactory.decodeResource(context.getResources(), nResource);
        Matrix matrix = new Matrix();
        matrix.postScale(fSX, fSY);
        matrix.postRotate(0);
        // If the resource can't be decoded, decodeResource returns null and src.getWidth throws.
        // The zero rotation leaves the matrix a pure scale.
        Bitmap resizedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return resizedBitmap;
    }

    public Drawable getScaledDrawable(Context context, float fSX, float fSY, int nResource) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), getScaledBitmap(context, fSX, fSY, nResource));
        return drawable;
    }

    public int GetPercent(int pPercent, int pValue) {
        // Integer arithmetic truncates: 33 percent of 50 is 1650 / 100 = 16.
        return ((pValue * pPercent) / 100);
    }

    public int getMediumTextSize(){
        // At scale 1.6875 this returns 27.
        return Scale(16);
    }


    ///////////////////////////////////
    // DEBUG //////////////////////////
    ///////////////////////////////////
    private static void Debug(String tag, String message) {
        // Sends each message both to logcat and to Bugfender while SET_DEBUG holds.
        if (SET_DEBUG) {
            Log.d(tag, message);
            Bugfender.d(tag, message);
        }
    }

    public long getUserId_2() {
        return mUserId;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public boolean useMetricMisure() {
        return true;
    }

    public static boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // getPackageInfo throws NameNotFoundException when no package by that name is
            // installed, which maps to false.
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network; a connection still
        // being set up counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    public boolean isUserAuthenticated() {
        return true;
    }

    public static RxBleClient getRxBleClient(Context context) {
        // The context's application must be a MeterApplication, or the cast throws
        // ClassCastException.
        MeterApplication application = (MeterApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    public static UUID getService() {
        return UUID.fromString ("842e0a14-b2b7-4720-921b-4c697481d33c");
    }

    public static Collection<UUID> getCharacteristics() {
        Collection<UUID> uuids = new ArrayList<>();
        // Both entries are the same UUID that getService returns.
        uuids.add(UUID.fromString ("842e0a14-b2b7-4720-921b-4c697481d33c"));
        uuids.add(UUID.fromString ("842e0a14-b2b7-4720-921b-4c697481d33c"));
        return uuids;

    }

    public static double getDisplaySize(Activity of){
        double x = 0;
        double y = 0;

        try {
            Display mdisp = of.getWindowManager().getDefaultDisplay();
            mdisp.getMetrics(new DisplayMetrics());
            Point mdispSize = new Point();
            // getRealSize is looked up by reflection and gives the full display size without
            // subtracting system decorations. Any failure here or below leaves both axes 0, so the
            // result is 0.
            Method mGetSize = Display.class.getMethod("getRealSize", Point.class);
            mGetSize.invoke(mdisp, mdispSize);
            x = mdispSize.x;
            y = mdispSize.y;

            DisplayMetrics metrics = new DisplayMetrics();
            of.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float dpi_x = metrics.xdpi;
            float dpi_y = metrics.ydpi;

            // Each axis becomes squared inches, so the diagonal is the root of their sum: 1080 x
            // 1920 at 480 dpi gives 2.25 and 4 inches, about 4.59 diagonally.
            x = Math.pow((float) x/dpi_x, 2);
            y = Math.pow((float) y/dpi_y, 2);
        } catch (Exception e) {
            x = 0;
            y = 0;
            e.printStackTrace();
        }
        double displaySize = Math.sqrt( x + y );
        // The Italian locale writes the value with a decimal comma, as in 4,59.
        Debug(TAG, String.format(Locale.ITALIAN, "[-SIZE-] InitGUIFrame device display is %.2f inches", displaySize ));
        return displaySize;
    }

}
