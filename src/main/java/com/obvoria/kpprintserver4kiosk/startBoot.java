/*
 * Starts printService whenever this receiver gets a broadcast, using the foreground start call on
 * Android O and later, so the print server runs without the activity being opened.
 */
package com.obvoria.kpprintserver4kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class startBoot extends BroadcastReceiver {
    String TAG ="xxx";

    @Override
    public void onReceive(Context context, Intent intent) {


        Intent myIntent = new Intent(context, printService.class);
        // No running check here; a start request for a service that is already running does not
        // create it again.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(myIntent);
            Log.i(TAG, "onReceive: to start FOURGROUND service ");
        }else{
            context.startService(myIntent);
            Log.i(TAG, "onReceive: to start service ");
        }



    }
}
