/*
 * Checks how DualSimTools picks the operator SIM's provider and SmsManager, and how SIMTools fills
 * its static per-slot arrays, through Robolectric's shadow SubscriptionManager and
 * TelephonyManager. When the subscription list is null or refused, the lookup falls back to the
 * TelephonyManager's serial number and subscriber id, and only with READ_PHONE_STATE granted. The
 * provider and the SMS subscription are judged apart: a SIM can fail to match a provider yet still
 * get an SmsManager through its network code.
 */
package fr.evvizo.android.common.carrierprivileges;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import fr.evvizo.android.common.carrierprivileges.DualSimTools.SIM_PROVIDER;
import fr.evvizo.android.common.sim.SIMTools;
import fr.evvizo.android.common.sim.SIMTools.SIM_STATUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class DualSimToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a shadow SubscriptionInfo carrying only an id, ICCID, MCC and MNC.
     */
    private static SubscriptionInfo sim(int id, String iccid, String mcc, String mnc) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setIccId(iccid).setMcc(mcc).setMnc(mnc)
                .buildSubscriptionInfo();
    }

    /**
     * Replaces the whole active list, so each call drops the SIMs set by the previous one.
     */
    private void insert(SubscriptionInfo... sims) {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
    }

    @Test
    public void eachOperatorSimIsFoundAmongTheSubscriptions() {
        String[][] sims = {{"8933150012345678901", "208", "15"}, {"8926203012345678901", "647", "03"},
                {"8939500012345678901", "222", "50"}};
        SIM_PROVIDER[] providers = {SIM_PROVIDER.SIM_FREE_MAINLAND, SIM_PROVIDER.SIM_FREE_REUNION,
                SIM_PROVIDER.SIM_PRIREVEX_ITALY};
        // Each round puts a foreign SIM with id 3 first, so the match must come from the second
        // entry, with id 4 + i. In round 1, for example, the test expects the Réunion provider and
        // an SmsManager on subscription 5.
        for (int i = 0; i < sims.length; i++) {
            // another operator's SIM in the first slot
            insert(sim(3, "8933100012345678901", "208", "10"), sim(4 + i, sims[i][0], sims[i][1], sims[i][2]));
            assertEquals(providers[i], DualSimTools.getSimProvider(app));
            assertEquals(4 + i, DualSimTools.getSmsManager(app).getSubscriptionId());
        }
    }

    @Test
    public void aSimOfNoOperatorGivesNoProviderAndNoSmsManagerButTheOperatorsNetworkIsEnough() {
        // This foreign SIM shares MCC 208 with the mainland SIM but has MNC 10, so neither a
        // provider nor an SmsManager is found.
        insert(sim(3, "8933100012345678901", "208", "10"));
        assertEquals(SIM_PROVIDER.SIM_UNKOWN, DualSimTools.getSimProvider(app));
        assertNull(DualSimTools.getSmsManager(app));

        // Same MCC 222 / MNC 50 as the Italy SIM but a different ICCID. The provider stays
        // unknown, yet getSmsManager still picks subscription 5.
        insert(sim(5, "8901260012345678901", "222", "50"));
        assertEquals(SIM_PROVIDER.SIM_UNKOWN, DualSimTools.getSimProvider(app));
        assertEquals(5, DualSimTools.getSmsManager(app).getSubscriptionId());
    }

    @Test
    public void withoutSubscriptionListTheTelephonyManagerDecides() {
        // With the list null, both lookups have to fall back to the TelephonyManager.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimSerialNumber("8926203012345678901");
        shadowOf(tm).setSubscriberId("647030123456789");
        // without the phone state permission nothing is read
        assertEquals(SIM_PROVIDER.SIM_UNKOWN, DualSimTools.getSimProvider(app));
        assertNull(DualSimTools.getSmsManager(app));

        // Once the permission is granted, the serial number and subscriber id give the Réunion
        // provider, and the SMS goes through the default SmsManager, not one bound to a
        // subscription.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(SIM_PROVIDER.SIM_FREE_REUNION, DualSimTools.getSimProvider(app));
        assertSame(SmsManager.getDefault(), DualSimTools.getSmsManager(app));

        // a subscription query refused for want of the permission falls back the same way
        insert(sim(3, "8933100012345678901", "208", "10"));
        // The query is now refused, so the foreign SIM just inserted is ignored and the
        // TelephonyManager result stands.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setReadPhoneStatePermission(false);
        assertEquals(SIM_PROVIDER.SIM_FREE_REUNION, DualSimTools.getSimProvider(app));
        assertSame(SmsManager.getDefault(), DualSimTools.getSmsManager(app));

        shadowOf(tm).setSimSerialNumber("8939500012345678901");
        shadowOf(tm).setSubscriberId("222500123456789");
        // Through this fallback the Italy SIM gets its provider but no SmsManager, unlike the
        // Réunion one.
        assertEquals(SIM_PROVIDER.SIM_PRIREVEX_ITALY, DualSimTools.getSimProvider(app));
        assertNull(DualSimTools.getSmsManager(app));
    }

    @Test
    public void checkSimStatesGivesEachSlotItsOperatorAndSubscription() {
        insert(sim(8, "8926203012345678901", "647", "03"), sim(9, "8933150012345678901", "208", "15"));
        new SIMTools(app).checkSIMStates();
        // SimsStatus and SimId are static, shared by every SIMTools instance, and follow the order
        // of the active list: slot one holds the Réunion SIM with id 8.
        assertArrayEquals(new SIM_STATUS[] {SIM_STATUS.FREE_REUNION, SIM_STATUS.FREE_MAINLAND}, SIMTools.SimsStatus);
        assertArrayEquals(new int[] {8, 9}, SIMTools.SimId);

        insert(sim(8, "8939500012345678901", "222", "50"));
        new SIMTools(app).checkSIMStates();
        // An Italy SIM alone leaves both slots at NOSIM.
        assertArrayEquals(new SIM_STATUS[] {SIM_STATUS.NOSIM, SIM_STATUS.NOSIM}, SIMTools.SimsStatus);
    }
}
