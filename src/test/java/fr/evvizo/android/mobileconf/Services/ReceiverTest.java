/*
 * Drives Receiver through the boot setup under Robolectric, with TelephonyProvider as the APN
 * table and the default shared preferences as its state. A non-boot intent must change nothing. A
 * boot without carrier privileges moves cp_install from 1 to 2 and does nothing else. A boot with
 * privileges writes six APNs, sets state to 2 and shows the configDone toast.
 */
package fr.evvizo.android.mobileconf.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import fr.evvizo.android.common.carrierprivileges.APNData;
import fr.evvizo.android.common.carrierprivileges.TelephonyProvider;
import fr.evvizo.android.mobileconf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * sendBroadcast only queues delivery on the main looper; idle() runs it, so the assertions
     * after boot() see the receiver's effects.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int apnCount() {
        try (Cursor cursor = app.getContentResolver().query(APNData.APN_TABLE_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void bootCarriesTheSetupOn() {
        // Registers the stub under the authority telephony so that the APN table URI resolves;
        // without it the query in apnCount would find no provider.
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        prefs.edit().putInt("cp_install", 1).commit();

        new Receiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(1, prefs.getInt("cp_install", 0));

        // privileges not there yet: the request is marked as seen through a reboot, nothing else
        boot();
        assertEquals(2, prefs.getInt("cp_install", 0));
        assertEquals(0, prefs.getInt("state", 0));
        assertEquals(0, apnCount());

        // Carrier privileges come from the TelephonyManager shadow, and the next boot is the first
        // one that writes the table.
        shadowOf(app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(true);
        boot();
        assertEquals(6, apnCount());
        assertEquals(2, prefs.getInt("state", 0));
        assertEquals(app.getString(R.string.configDone), ShadowToast.getTextOfLatestToast());

        // once set up, a boot leaves the table alone
        app.getContentResolver().delete(APNData.APN_TABLE_URI, null, null);
        boot();
        assertEquals(0, apnCount());
    }
}
