/*
 * Creates printService once over a faked USB printer named TP80, then sends raw bytes to
 * localhost:9100. Because the server works on a thread of its own and the stub Printer logs
 * instead of printing, the test follows it only through log lines. Order matters: USB permission
 * is confirmed first, and the main looper is then idled so the discovery messages are handled
 * before any job is sent. Later steps await cumulative log counts, so each expected number
 * includes the earlier matches.
 */
package com.obvoria.kpprintserver4kiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/** printService holds port 9100 for the rest of the JVM, so it is created once, here. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

    @Test
    public void startsInForegroundAndPrintsEachImageSentToPort9100() throws Exception {
        KioskHost.attachPrinter("TP80");
        printService service = Robolectric.buildService(printService.class).create().get();

        assertEquals("KP Service Started", ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ObvoRia Print Service is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher_background, notification.getSmallIcon().getResId());
        awaitLog("in runnable : USB permission OK", 1);
        shadowOf(Looper.getMainLooper()).idle();
        awaitLog("handleMessage: discovery finished", 1);

        send(image(30, 20, Bitmap.CompressFormat.PNG));
        // Besides the size, this line pins the arguments the service passes: alignment 1, width
        // -1, level 80 and dither true.
        awaitLog("TP80 printBitmap 30 x 20 alignment=1 width=-1 level=80 dither=true", 1);
        send("no image".getBytes());
        awaitLog("run: bitmap NULL", 1);
        send(image(12, 8, Bitmap.CompressFormat.JPEG));
        awaitLog("TP80 printBitmap 12 x 8", 1);
        // Two cuts, one for each printed image; the bytes that decoded to no bitmap are expected
        // to give none.
        awaitLog("TP80 cutPaper 0", 2);

        // A job that fails, here for want of the USB permission, leaves the server taking the next.
        UsbManager usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
        UsbDevice printer = usbManager.getDeviceList().values().iterator().next();
        // With permission revoked, the stub's connectDevice throws SecurityException, so this job
        // ends without a print line and only its receipt is awaited.
        shadowOf(usbManager).revokePermission(printer, service.getPackageName());
        send(image(30, 20, Bitmap.CompressFormat.PNG));
        awaitLog("run: received: 4", 1);
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        send(image(30, 20, Bitmap.CompressFormat.PNG));
        // A count of 2 covers the first PNG and this one, since the revoked job printed nothing.
        awaitLog("TP80 printBitmap 30 x 20", 2);
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The pixels stay as created; PNG ignores the quality of 90, which only affects JPEG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    private static void send(byte[] data) throws Exception {
        // Try-with-resources closes the stream and socket right after the write, and each call
        // opens a connection of its own.
        try (Socket socket = new Socket("localhost", 9100); OutputStream out = socket.getOutputStream()) {
            out.write(data);
        }
    }

    /** Waits until the server thread has logged a line starting with text the given number of times. */
    private static void awaitLog(String text, long times) throws InterruptedException {
        long count = 0;
        // Polls up to 100 times, 100 ms apart, for about 10 seconds in all. It counts messages
        // that start with text, so prefixes match and lines from earlier steps count too, and the
        // loop stops once the count reaches times.
        for (int i = 0; i < 100 && (count = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(text)).count()) < times; i++) {
            Thread.sleep(100);
        }
        // On timeout the count is still short, and this fails with the awaited text in its
        // message.
        assertEquals("logged: " + text, times, count);
    }
}
