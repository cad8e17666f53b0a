/*
 * Runs a background print server: onCreate starts a worker thread that discovers a printer through
 * PrinterManager, then accepts TCP connections on port 9100, decodes each connection's bytes as an
 * image and prints it on that printer. On Android O and later onCreate also posts a notification
 * and calls startForeground. The library reports events to the handler field, whose callback only
 * logs them. The ServerSocket field is shared: the worker thread opens it and onDestroy closes it,
 * which ends the blocking accept loop.
 */
package com.obvoria.kpprintserver4kiosk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.posbank.printer.Printer;
import com.posbank.printer.PrinterDevice;
import com.posbank.printer.PrinterManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class printService extends Service {
    String TAG = "xxx";
    /**
     * Written by the worker thread and read by onDestroy; it stays null until the worker reaches
     * the ServerSocket constructor, hence the null check there.
     */
    ServerSocket ss;

    public printService() {
    }

    /**
     * Throws for any bind, so the service is driven only by start requests from MainActivity and
     * startBoot.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate: Service xxx");
        Toast.makeText(this,"KP Service Started", Toast.LENGTH_SHORT).show();
        // runjobs only starts a thread and returns at once, so the startForeground call required
        // after startForegroundService is still reached during onCreate.
        runjobs();

        // Check if the device is running Oreo or higher.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel ID.
            String NOTIFICATION_CHANNEL_ID = "Foreground service ID";

            // Getting instance of notification manager.
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Getting instance of notification channel.
            NotificationChannel mChannel = new NotificationChannel
                    (NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);

            // Creating notification channel.
            notificationManager.createNotificationChannel(mChannel);

            // Getting notification builder of for notification channel.
            Notification.Builder mBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);

            // Setting the notification content.
            Notification notification= mBuilder.setContentText("ObvoRia Print Service is running")
                    .setSmallIcon(R.drawable.ic_launcher_background).build();

            // Starting the foreground service
            startForeground(1001, notification);

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: service");
        try {
            // Closing the socket makes the worker's blocked accept throw, which lands in its outer
            // catch and ends that thread.
            if (ss != null) ss.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built as a field while the service is constructed on the main thread, so this callback runs
     * on the main thread; runjobs passes it to PrinterManager, which posts its status messages
     * here.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            int status = msg.what;
            long cal;
            Log.i(TAG, "handleMessage: handler callback ---: " + msg);
            Bundle data = msg.getData();
            String printerName = data.getString("PRINTER.DEVICE.NAME");
            // Codes are matched as raw integers: 62 and 79 are logged with a timestamp, the codes
            // in the empty group below are dropped silently, and anything else reaches the default
            // log.
            switch (status){
                case 62:
                    cal = Calendar.getInstance().getTimeInMillis();
                    Log.i(TAG, "handleMessage: discovery started " + cal);
                    break;
                case 79:
                    cal = Calendar.getInstance().getTimeInMillis();
                    Log.i(TAG, "handleMessage: discovery finished" + cal);
                    break;
                case 65:
                    PrinterDevice device = (PrinterDevice)msg.obj;
                    if( device != null ){
                        UsbDevice usbDevice = (UsbDevice)device.getDeviceContext();
                    }
                    break;
                case 67:
                    device = (PrinterDevice)msg.obj;
                    break;
                case 68:
                    device = (PrinterDevice)msg.obj;
                    break;
                case 69:
                    device = (PrinterDevice)msg.obj;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 16:
                case 17:
                case 32:
                case 49:
                case 128:
                case 129:
                case 130:
                case 131:
                case 132:
                    break;

                default:
                    Log.i(TAG, "handleMessage: other" + msg);

            }

            // Returning true marks the message as handled, so Handler does not go on to its own
            // handleMessage.
            return true;
        }
    });

    private void runjobs(){

       new Thread(new Runnable() {
            @Override
            public void run() {
                PrinterDevice device = null;

                // The manager exists only inside this run on the worker thread; its events go back
                // to the main thread through handler.
                PrinterManager printerManager = new PrinterManager(printService.this, handler, null);
                try {
                    // The port is bound before discovery; if the constructor throws, the outer
                    // catch ends the thread and no discovery takes place.
                    ss = new ServerSocket(9100);
                    Log.i(TAG, "run: start listeing on 9100 ------------------------thread ID:"+ Thread.currentThread().getId());
                    printerManager.startDiscovery(4);
                    // The device list is read after a fixed two-second wait rather than on the
                    // discovery-finished message, so a printer found later is not in the list read
                    // below.
                    Thread.sleep(2000);
                    HashMap<String, PrinterDevice> devicelist = printerManager.getDeviceList();
                    if ((devicelist == null) || (devicelist.size()<1) ){
                        Log.i(TAG, "in runnable : ---------------devicelist empty or null");
                    }else{
                        Set<String> devset = devicelist.keySet();
                        // Each entry overwrites device, so after the loop device holds the last
                        // entry the map yields, and that one receives every print job.
                        for ( String key :devset ) {
                            Log.i(TAG, "in runnable : devicelist: key: "+key+" value: "+devicelist.get(key));
                            device = devicelist.get(key);
                            String model =  device.getModel();
                            Log.i(TAG, "in runnable : MODEL"+model);
                            // Only type 4 devices have their context cast to UsbDevice for the
                            // permission check; the result is only logged, nothing is requested.
                            if( device.getDeviceType() == 4) {
                                if( !usbPermission((UsbDevice)device.getDeviceContext())){
                                    Log.i(TAG, "in runnable : USB permission NO");
                                }else {
                                    Log.i(TAG, "in runnable : USB permission OK");
                                }
                            }else{
                                Log.i(TAG, "in runnable : ------------NOT USB TYPE");
                            }
                        }
                    }
                    // Called once, outside the loop, because a second Looper.prepare on the same
                    // thread throws.
                    Looper.prepare();
                    int count=0;
                    while (true){

                        // Connections are served one at a time: the next accept waits until the
                        // current image is decoded and printed.
                        Socket soc = ss.accept();
                        count++;
                        try {
                            // Everything the client sends until it closes its side is decoded as
                            // one image; undecodable data gives null and takes the bitmap NULL
                            // branch rather than the catch, and the socket is closed before
                            // printing, so the client gets no reply.
                            Bitmap photo = BitmapFactory.decodeStream(soc.getInputStream());
                            soc.close();
                            Log.i(TAG, "run: received: "+count +"-----------------------thread ID:"+ Thread.currentThread().getId());
                            if (photo != null) {
                                Log.i(TAG, "run: bitmap size: "+photo.getHeight()+" x "+photo.getWidth());
                                // A new printer connection is requested for every job.
                                Printer printer = printerManager.connectDevice(device);
                                printer.printBitmap(photo, 1, -1, 80, true);
                                printer.cutPaper(0);

                            }else {
                                Log.i(TAG, "run: bitmap NULL");
                            }
                        } catch (Exception e) {
                            soc.close();
                            e.printStackTrace();
                            Log.i(TAG, "run: print job "+count+" FAILED ----------------");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "run: start listening on 9100 FAILED ----------------");
                }
            }
        }).start();


    }

    /**
     * Only checks and returns false when this app holds no access to the device; nothing is
     * requested.
     */
    private boolean usbPermission(UsbDevice usbDevice){
        UsbManager usbmanager = (UsbManager) (getApplicationContext().getSystemService(this.USB_SERVICE ));
        return usbmanager.hasPermission(usbDevice);
    }
}
