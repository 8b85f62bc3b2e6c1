/*
 * Checks that the sample game activity binds the in-app billing service on start-up and releases
 * that binding on destroy, judged from Robolectric's lists of bound and unbound service
 * connections.
 */
package com.ralnevan.android.shellappsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ralnevan.android.shellappsdk.billing.TestBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BillingControllerTest {

    @Test
    public void sampleAppBindsBillingOnCreateAndUnbindsOnDestroy() {
        TestBilling billing = new TestBilling();
        GamePage page = GamePage.open(billing);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Setup asked the test service whether billing is supported exactly once.
        assertEquals(1, billing.billingSupportedAsks);
        assertEquals(1, app.getBoundServiceConnections().size());

        // Destroying through the controller must move the single connection from the bound list to
        // the unbound list.
        page.controller.destroy();
        assertEquals(0, app.getBoundServiceConnections().size());
        assertEquals(1, app.getUnboundServiceConnections().size());
    }
}
