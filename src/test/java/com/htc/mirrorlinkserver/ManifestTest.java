/*
 * Checks that an ACTION_START broadcast, once delivered, starts ForegroundService and then
 * MirrorLinkServer.
 */
package com.htc.mirrorlinkserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void actionStartReachesTheManifestReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        app.sendBroadcast(new Intent("com.htc.HTCMirrorLinkServer.ACTION_START"));
        // Broadcasts are delivered on the main looper, so the receiver runs only when the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Each getNextStartedService call takes the oldest started intent off the list, so the two
        // assertions also check the order.
        assertEquals(ForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MirrorLinkServer.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
