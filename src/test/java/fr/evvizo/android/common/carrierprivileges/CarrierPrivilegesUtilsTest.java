/*
 * Runs CarrierPrivilegesUtils, APNData and Utils under Robolectric, with TelephonyProvider
 * registered under the "telephony" authority as the APN table. Each test sets carrier privileges
 * or the SIM operator on the shadow TelephonyManager, then compares the texts and values the
 * utilities return. A change to any of those strings or to the APN column layout therefore fails
 * here.
 */
package fr.evvizo.android.common.carrierprivileges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarrierPrivilegesUtilsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets these afresh; provider inserts
     * reach the table through this resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void apnReadListsTheOperatorsApnsWithPrivilegesOnly() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        // Three rows go in: an operator APN, then a row holding only mcc 222 and mnc 10, then a
        // second operator APN.
        resolver.insert(APNData.APN_TABLE_URI, new APNData(0, APNData.APN_TYPE_ITALY_MAINLAND).getData());
        ContentValues other = new ContentValues();
        other.put("mcc", "222");
        other.put("mnc", "10");
        resolver.insert(APNData.APN_TABLE_URI, other);
        resolver.insert(APNData.APN_TABLE_URI, new APNData(0, APNData.APN_TYPE_REUNION_INT).getData());

        // Without carrier privileges, apnRead returns the fixed text "Can't read" and no rows.
        assertEquals("Can't read", new CarrierPrivilegesUtils(app).apnRead());

        shadowOf(app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(true);
        // With privileges, each listed row is mcc and mnc, a padded second column, then the APN,
        // one per line in insertion order. The 222/10 row is left out.
        assertEquals("22250          prirevex\n20815 f2330002 free.re\n", new CarrierPrivilegesUtils(app).apnRead());
    }

    @Test
    public void withoutPrivilegesEachCallGivesItsErrorText() {
        CarrierPrivilegesUtils cpu = new CarrierPrivilegesUtils(app);
        assertFalse(cpu.hasCarrierPrivileges());
        // The overload taking an int adds " !" to its text. The other calls share the string that
        // getErrorCause gives for CP_ERR_NO_CP.
        assertEquals("No Carrier Privileges !", cpu.setMobileNetworkAuto(1));
        assertEquals("No Carrier Privileges", cpu.setMobileNetworkAuto());
        assertEquals("No Carrier Privileges", cpu.setupApn());
        assertEquals("No Carrier Privileges", cpu.getErrorCause(CarrierPrivilegesUtils.CP_ERR_NO_CP));
        // An unknown error code gives null, not a default text.
        assertNull(cpu.getErrorCause(42));
    }

    @Test
    public void apnDataKnowsItsTypeAndSurvivesTheTable() {
        // Every int from APN_TYPE_MAINLAND_INTERNET to APN_TYPE_ITALY_INT must map back through
        // getType, so each value in that range has to be a valid type.
        for (int type = APNData.APN_TYPE_MAINLAND_INTERNET; type <= APNData.APN_TYPE_ITALY_INT; type++) {
            assertEquals(type, new APNData(APNData.APN_SUB_FULL, type).getType());
        }
        // 9 is not among the known types, so getType gives APN_TYPE_INVALID.
        assertEquals(APNData.APN_TYPE_INVALID, new APNData(0, 9).getType());

        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        APNData italy = new APNData(0, APNData.APN_TYPE_ITALY_INT);
        // enableAPN(7) binds the row to subscription 7, which must survive the table and appear as
        // SUBSCRIPTION_ID=7 at the end of toString.
        italy.enableAPN(7);
        resolver.insert(APNData.APN_TABLE_URI, italy.getData());
        try (Cursor cursor = resolver.query(APNData.APN_TABLE_URI, APNData.APN_PROJECTION, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Built from a cursor over APN_PROJECTION, the copy must equal the original, so every
            // compared field has to round-trip through the table.
            APNData copy = new APNData(cursor);
            assertEquals(italy, copy);
            assertEquals("20815     f003 prirevex", copy.toDisplay());
            assertTrue(copy.toString().contains("NAME=Prirevex Int, APN=prirevex"));
            assertTrue(copy.toString().endsWith("SUBSCRIPTION_ID=7}"));
        }
        assertNotEquals(italy, new APNData(0, APNData.APN_TYPE_ITALY_MAINLAND));
    }

    @Test
    public void utilsGiveHexTextAndKeepAFreeSim() {
        // Each byte becomes two lowercase hex digits plus a trailing space; null gives an empty
        // string.
        assertEquals("0a ff 00 ", Utils.getHexString(new byte[] {0x0a, (byte) 0xff, 0}));
        assertEquals("", Utils.getHexString(null));

        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("22250");
        // Operator 22250 alone gives false, 20815 gives true, and 22250 afterwards still gives
        // true: the state is kept once 20815 has been seen.
        assertFalse(Utils.getSIMState(app));
        shadowOf(tm).setSimOperator("20815");
        assertTrue(Utils.getSIMState(app));
        shadowOf(tm).setSimOperator("22250");
        assertTrue(Utils.getSIMState(app));
    }
}
