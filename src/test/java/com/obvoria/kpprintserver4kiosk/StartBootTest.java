/*
 * Checks that a BOOT_COMPLETED broadcast, sent through the Robolectric application, leads to a
 * printService start request queued on the application's shadow.
 */
package com.obvoria.kpprintserver4kiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartBootTest {

    @Test
    public void bootCompletedStartsPrintService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so its receiver runs only once the looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(printService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
