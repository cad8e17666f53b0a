/*
 * Shows the device's Wi-Fi IPv4 address on the main screen and makes sure the print service is
 * running each time the activity comes to the foreground. onResume reads and displays the address,
 * then asks foregroundServiceRunning whether printService is already among the running services
 * and starts it only if not, using the foreground start call on Android O and later.
 */
package com.obvoria.kpprintserver4kiosk;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    String TAG = "xxx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));

    }

    @Override
    protected void onResume() {
        super.onResume();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

        TextView ipText = findViewById(R.id.ip);

        Log.i(TAG, "onResume: ipaddress: " + ip);

        if (ip.contains("0.0.0.0"))
            ip = "Please check Wifi connection.";
        // append keeps the label text already in the layout and adds the address after it, and
        // this runs on every resume.
        ipText.append(" " + ip);
        Intent i = new Intent(this, printService.class);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Checking first keeps each return to the activity from issuing another start request.
            boolean isRunning = foregroundServiceRunning();
            if (!isRunning) {
                this.startForegroundService(i);
                Log.i(TAG, "onResume: to start FOURGROUND service");
            } else {
                Log.i(TAG, "onResume:  FOURGROUND service already RUNNING");
            }
        } else {
            boolean isRunning = foregroundServiceRunning();
            if (!isRunning) {

                this.startService(i);
                Log.i(TAG, "onResume: to start  service");
            } else {
                Log.i(TAG, "onResume: service already RUNING");
            }

        }

    }


    /**
     * Scans the services reported by ActivityManager for one whose class name equals
     * printService's; Integer.MAX_VALUE lifts the cap on how many entries come back.
     */
    public boolean foregroundServiceRunning() {

        ActivityManager activityManager = (ActivityManager) getSystemService(this.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {

            if (printService.class.getName().equals(service.service.getClassName())) {

                return true;

            }

        }

        return false ;

    }
}
