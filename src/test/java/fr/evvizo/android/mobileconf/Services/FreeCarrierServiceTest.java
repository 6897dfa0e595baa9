/*
 * Runs FreeCarrierService under Robolectric and checks the bundle that onLoadConfig returns for
 * one carrier identifier, then that a later call with null leaves the static identifier set by the
 * first call.
 */
package fr.evvizo.android.mobileconf.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeCarrierServiceTest {

    @Test
    public void onLoadConfigGivesTheFiveSettingsAndKeepsTheLastIdentifier() {
        FreeCarrierService service = Robolectric.setupService(FreeCarrierService.class);
        CarrierIdentifier italy = new CarrierIdentifier("222", "50", null, null, null, null);

        PersistableBundle config = service.onLoadConfig(italy);
        // A size of 5 together with the five checks below means the bundle holds exactly these
        // keys and no others.
        assertEquals(5, config.size());
        assertTrue(config.getBoolean("prefer_2g_bool"));
        // The default of true makes a missing key fail, so each false value must really be stored
        // in the bundle.
        assertFalse(config.getBoolean("carrier_settings_enable_bool", true));
        assertFalse(config.getBoolean("carrier_vt_available_bool", true));
        assertFalse(config.getBoolean("hide_carrier_network_settings_bool", true));
        assertTrue(config.getBoolean("operator_selection_expand_bool"));
        assertTrue(FreeCarrierService.loaded);

        service.onLoadConfig(null);
        assertSame(italy, FreeCarrierService.ci);
    }
}
