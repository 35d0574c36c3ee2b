/*
 * Starts MainActivity through the manifest's launcher entry, with the ServiceWorkerController
 * shadow in place, and checks that the Capacitor bridge has the AltinSaatWidget plugin registered.
 */
package com.brirotra.altinsaat;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ortam.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void launcherEntryStartsTheBridgeWithThePlugin() throws Exception {
        Ortam.baslat();
        MainActivity a = Ortam.ac();
        assertNotNull(a.getBridge().getPlugin("AltinSaatWidget"));
    }
}
