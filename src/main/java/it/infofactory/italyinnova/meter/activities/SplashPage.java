/*
 * Launcher screen that opens MainActivity straight from onCreate and then finishes itself. The API
 * callbacks done and error both make the same call, so either outcome also moves on to the main
 * screen.
 */
package it.infofactory.italyinnova.meter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import it.infofactory.iot.core.network.ApiResponse;
import it.infofactory.iot.core.network.IApiResponseAction;
import it.infofactory.italyinnova.meter.MeterApplication;

public class SplashPage extends AppCompatActivity implements IApiResponseAction {

    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final String TAG = "SplashPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        MeterApplication application = (MeterApplication) getApplication();

        startMainActivity();
    }


    @Override
    public void done(ApiResponse response) {
        Log.d(TAG, "Successifully loaded devices for user");
        startMainActivity();
    }

    @Override
    public void error(ApiResponse response) {
        Log.d(TAG, "Error loading devices for user");
        startMainActivity();
    }

    /**
     * finish() removes the splash from the back stack, so pressing back in MainActivity does not
     * return here.
     */
    private void startMainActivity() {
        Log.d(TAG, "End splash page, going to main");
        startActivity(new Intent(SplashPage.this, MainActivity.class));
        finish();
    }


}
