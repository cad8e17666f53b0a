/*
 * Fakes the host's Wi-Fi and USB services through Robolectric shadows, then drives the app as the
 * device would. wifiAt and attachPrinter change the shadow services of the shared Robolectric
 * application, so they must run before the activity is built, because its setup reads them;
 * MainActivityTest and PrintServiceTest reuse both helpers. run builds printService from the very
 * intent the activity started, then keeps pumping the main looper so that messages queued on it
 * are handled while the server takes jobs.
 */
package com.obvoria.kpprintserver4kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

/**
 * Starts the app with Robolectric as its host, as a kiosk would: Wi-Fi at this machine's address
 * (-Dkiosk.ip, default 127.0.0.1; empty: no address) and one USB printer attached, then the app's
 * own classes, while the print server takes images on port 9100 for -Dkiosk.seconds (default 60).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskHost {

    static void wifiAt(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // An empty ip leaves the info with no address at all, the case MainActivityTest uses to
        // reach the check-Wifi text.
        if (!ip.isEmpty()) shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static void attachPrinter(String productName) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // UsbDevice.getDeviceName returns mName, which the stub PrinterManager uses as the key of
        // its device list, so every printer attached by this helper gets the same name.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mProductName", productName);
        Context context = RuntimeEnvironment.getApplication();
        // The true argument grants this app permission for the device; without it the stub's
        // connectDevice throws SecurityException.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the stub printer's print and cut lines, to
        // standard output so the run can be watched.
        ShadowLog.stream = System.out;
        wifiAt(System.getProperty("kiosk.ip", "127.0.0.1"));
        attachPrinter("USB receipt printer");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.ip)).getText());
        // getNextStartedService returns the intent MainActivity passed to startService;
        // startCommand(0, 1) delivers it after create with no flags and start id 1.
        printService service = Robolectric.buildService(printService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Converts seconds to milliseconds: the default 60 puts the deadline 60000 ms ahead.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("kiosk.seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Messages queued on the main looper run only when the test thread idles it, so each
            // pass handles what has arrived; the sleep leaves time to the server thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
