package com.obvoria.kpprintserver4kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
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
        awaitLog("in runnable : USB permission OK");
        shadowOf(Looper.getMainLooper()).idle();
        awaitLog("handleMessage: discovery finished");

        send(image(30, 20, Bitmap.CompressFormat.PNG));
        awaitLog("TP80 printBitmap 30 x 20 alignment=1 width=-1 level=80 dither=true");
        send("no image".getBytes());
        awaitLog("run: bitmap NULL");
        send(image(12, 8, Bitmap.CompressFormat.JPEG));
        awaitLog("TP80 printBitmap 12 x 8");
        awaitLog("TP80 cutPaper 0");
        assertEquals(2, ShadowLog.getLogsForTag("Printer").stream().filter(l -> l.msg.contains("cutPaper")).count());
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    private static void send(byte[] data) throws Exception {
        try (Socket socket = new Socket("localhost", 9100); OutputStream out = socket.getOutputStream()) {
            out.write(data);
        }
    }

    private static void awaitLog(String text) throws InterruptedException {
        for (int i = 0; i < 100 && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith(text)); i++) {
            Thread.sleep(100);
        }
        assertTrue("logged: " + text, ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(text)));
    }
}
