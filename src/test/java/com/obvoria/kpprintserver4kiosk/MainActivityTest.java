/*
 * Checks MainActivity's start-up against faked system services: the Wi-Fi address from
 * KioskHost.wifiAt and the running-service list of the shadow ActivityManager. Both are set before
 * setup(), which takes the activity through create, start and resume. The started-service intent
 * is read from the activity's own shadow, so each test sees whether the activity itself asked for
 * printService.
 */
package com.obvoria.kpprintserver4kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsWifiAddressAndStartsPrintService() throws Exception {
        KioskHost.wifiAt("127.0.0.1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("IP: 127.0.0.1", ((TextView) activity.findViewById(R.id.ip)).getText().toString());
        // ActionBarContainer keeps the bar's background in its own mBackground field, which is
        // read here by reflection; a drawable other than ColorDrawable makes the cast throw.
        ColorDrawable bar = ReflectionHelpers.getField(activity.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(Color.BLACK, bar.getColor());
        assertEquals(printService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void asksToCheckWifiWithoutAnAddress() throws Exception {
        KioskHost.wifiAt("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("IP: Please check Wifi connection.", ((TextView) activity.findViewById(R.id.ip)).getText().toString());
    }

    @Test
    public void doesNotStartPrintServiceThatIsRunning() throws Exception {
        KioskHost.wifiAt("127.0.0.1");
        // Listing printService as running is what the activity checks before starting it; with
        // this list set, no intent is queued and getNextStartedService gives null.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), printService.class);
        ActivityManager activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedService());
    }
}
