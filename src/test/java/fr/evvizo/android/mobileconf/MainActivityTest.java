/*
 * Drives MainActivity through Robolectric's ActivityController along each start-up path:
 * permissions missing, SIM not ready, a foreign SIM, an operator SIM with carrier privileges, and
 * one without. With privileges, APNs are written into TelephonyProvider. Without them, a data SMS
 * is sent on the SIM's subscription. The helpers grant both permissions, install one active
 * subscription with id SUB_ID, set the carrier-privileges flag and run the full start-up cycle.
 * Runs share the default SharedPreferences: the tests seed and read its "state" and "cp_install"
 * keys besides checking the visible texts, dialogs, toasts and started intents.
 */
package fr.evvizo.android.mobileconf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prirevex.operator.PrirevexIt;

import fr.evvizo.android.common.carrierprivileges.APNData;
import fr.evvizo.android.common.carrierprivileges.TelephonyProvider;
import fr.evvizo.android.common.carrierprivileges.Utils;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.config.common.CommonConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Id of the single subscription that start installs. lastDataSms looks up the SmsManager by
     * this id.
     */
    private static final int SUB_ID = 7;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the "state" and "cp_install" keys that the tests seed and read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The permissions granted, the operator's Italian SIM, then MainActivity as Android starts it. */
    private ActivityController<MainActivity> start(boolean privileges) {
        // This ICCID is the one DualSimToolsTest expects to match the Italy provider.
        return start("8939500012345678901", privileges);
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so every start-up check and its
     * effects, such as the SMS or the APN writes, are done when this returns.
     */
    private ActivityController<MainActivity> start(String iccid, boolean privileges) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setIccId(iccid).buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(privileges);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowSmsManager.DataMessageParams lastDataSms() {
        // Only SMS sent through the SmsManager of SUB_ID show here, not those sent through the
        // default manager. Returns null when nothing was sent.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB_ID)).getLastSentDataMessageParams();
    }

    /** The latest dialog says msg and that the app closes; its OK finishes the activity. */
    private static void assertClosingDialog(MainActivity activity, String msg) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is the cause text with app_will_close appended.
        assertEquals(msg + activity.getString(R.string.app_will_close), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs what the click posted, so the finish shows before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsTheFirstScreen() {
        // Only create() runs, with no permissions granted, so the step text still reads
        // checks_running.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileConfig);
        assertEquals(PrirevexIt.HELLO, CommonConstant.SAY_HELLO);
        assertEquals(activity.getString(R.string.checks_running), text(activity, R.id.tvStep));
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        for (int id : new int[] {R.id.buttonClose, R.id.buttonAPN, R.id.buttonPermissions, R.id.buttonRate}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void withPrivilegesTheApnsAreWrittenAndTheScreenSaysSo() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        ContentResolver resolver = app.getContentResolver();
        // Two old rows share the networks 208/15 and 647/03 with the operator APNs, and one is on
        // 222/10. The run must remove the first two and keep "Other".
        String[][] old = {{"Old Free", "208", "15"}, {"Old Free Re", "647", "03"}, {"Other", "222", "10"}};
        for (String[] row : old) {
            ContentValues values = new ContentValues();
            values.put("name", row[0]);
            values.put("mcc", row[1]);
            values.put("mnc", row[2]);
            resolver.insert(APNData.APN_TABLE_URI, values);
        }

        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();

        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(APNData.APN_TABLE_URI, new String[] {"name"}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        // Six new APNs follow "Other"; the expected order assumes the query returns rows in
        // insertion order.
        assertEquals(Arrays.asList("Other", "Prirevex Int", "Free Re Int", "Free", "Free MMS", "Free Re", "Prirevex"), names);
        long preferred;
        // Column 0 of the preferred-APN URI gives the chosen row's _id. That row must carry the
        // expected name and be bound to SUB_ID.
        try (Cursor cursor = resolver.query(APNData.APN_PREFER_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            preferred = cursor.getLong(0);
        }
        try (Cursor cursor = resolver.query(APNData.APN_TABLE_URI, new String[] {"name", "sub_id"}, "_id = ?",
                new String[] {String.valueOf(preferred)}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Prirevex", cursor.getString(0));
            assertEquals(SUB_ID, cursor.getInt(1));
        }
        assertEquals(activity.getString(R.string.mobile_updated), text(activity, R.id.tvApnok));
        // A successful setup leaves state at 2; the failing setup below expects 1.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("state", 0));

        // a later resume keeps the message; the buttons come after 5 s
        controller.pause().resume();
        assertTrue(activity.findViewById(R.id.tvApnok).isShown());
        assertEquals(activity.getString(R.string.mobile_updated), text(activity, R.id.tvApnok));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.findViewById(R.id.buttonClose).isShown());
    }

    /** An APN table that can't be read. */
    public static class BrokenTelephonyProvider extends TelephonyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SQLiteException("no such table: carriers");
        }
    }

    @Test
    public void aFailingSetupSaysTheMobileIsNotUpdated() {
        Robolectric.setupContentProvider(BrokenTelephonyProvider.class, "telephony");
        // Carrier privileges are on, so the setup runs into the exception. The activity must still
        // come up and show mobile_not_updated with state 1.
        MainActivity activity = start(true).get();

        assertTrue(activity.findViewById(R.id.tvApnok).isShown());
        assertEquals(activity.getString(R.string.mobile_not_updated), text(activity, R.id.tvApnok));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("state", 0));
    }

    @Test
    public void missingPermissionsAreAskedForAndTheSettingsOffered() {
        // The rationale flag on SEND_SMS alone splits the request. READ_PHONE_STATE goes in a
        // batch with request code 100, while SEND_SMS waits behind a rationale dialog whose button
        // asks for it with request code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();

        ShadowActivity.PermissionsRequest batch = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, batch.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, batch.requestedPermissions);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.specific_permission_needed) + activity.getString(R.string.perm_SMS),
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest single = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, single.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS}, single.requestedPermissions);

        // Seeded to 2 to show that a denial resets state to 0 and switches the step to ask_rights.
        prefs.edit().putInt("state", 2).commit();
        activity.onRequestPermissionsResult(1, single.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, prefs.getInt("state", -1));
        assertEquals(activity.getString(R.string.ask_rights), text(activity, R.id.tvStep));
        controller.start().resume().visible();
        activity.findViewById(R.id.buttonPermissions).performClick();
        // The permissions button opens the app's own details page in system settings, addressed by
        // a package: URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:it.prirevex.android.mobileconf", settings.getDataString());

        // without rationales both permissions go in one request
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, false);
        // A fresh activity on the same shadow package manager sees the flag cleared and asks for
        // both in one batch.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS},
                shadowOf(second).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aSimNotReadyClosesTheApp() {
        // With the SIM absent, the activity shows SIM_not_ready in a closing dialog.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertClosingDialog(activity, activity.getString(R.string.SIM_not_ready));
    }

    @Test
    public void anotherOperatorsSimClosesTheApp() {
        // This ICCID belongs to the foreign 208/10 SIM of DualSimToolsTest. The dialog says
        // SIM_maybe_dualsim and no SMS goes out.
        MainActivity activity = start("8933100012345678901", false).get();
        assertClosingDialog(activity, activity.getString(R.string.SIM_maybe_dualsim));
        assertNull(lastDataSms());
    }

    @Test
    public void withoutPrivilegesTheSimUpdateIsAskedBySms() throws Exception {
        ActivityController<MainActivity> controller = start(false);
        MainActivity activity = controller.get();

        ShadowSmsManager.DataMessageParams sms = lastDataSms();
        // The expected address is what Utils.getClearString gives for this text; the port must be
        // 4242.
        assertEquals(Utils.getClearString("18jl19iw19ja18jh"), sms.getDestinationAddress());
        assertEquals(4242, sms.getDestinationPort());
        byte[] data = sms.getData();
        // The payload is 16 bytes, then the version code as a big-endian int at offset 16, then a
        // non-empty body in 16-byte blocks; for example, 52 bytes is 20 + 32.
        assertTrue(data.length > 20 && (data.length - 20) % 16 == 0);
        assertEquals(BuildConfig.VERSION_CODE, ByteBuffer.wrap(data, 16, 4).getInt());
        // cp_install is already 1 once the SMS is queued, so onceAskedTheSimIsNotAskedAgain sees a
        // later start skip the SMS.
        assertEquals(1, prefs.getInt("cp_install", 0));
        assertEquals(activity.getString(R.string.SIM_update_running), text(activity, R.id.tvStep));
        assertTrue(activity.findViewById(R.id.pgWait).isShown());

        // what the radio says of the SMS: sent, then not delivered
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("cp_install", 0));
        assertEquals(app.getString(fr.evvizo.android.common.R.string.SMS_SENT_OK), ShadowToast.getTextOfLatestToast());
        // A cancelled delivery resets cp_install to 0, so the next resume sends again.
        sms.getDeliveryIntent().send(app, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("cp_install", 1));
        assertEquals(app.getString(fr.evvizo.android.common.R.string.SMS_SENT_NOT_DELIVERED), ShadowToast.getTextOfLatestToast());

        // so the next resume asks again: the radio is off, then the SMS is delivered
        controller.pause().resume();
        sms = lastDataSms();
        // Radio off on sending leaves cp_install at 0; only a delivery result of OK sets it back
        // to 1.
        sms.getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("cp_install", 1));
        sms.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("cp_install", 0));
    }

    @Test
    public void onceAskedTheSimIsNotAskedAgain() {
        // Seeded as already asked: no SMS is sent, the step says SIM_not_uptodate and the wait
        // indicator shows.
        prefs.edit().putInt("cp_install", 1).commit();
        MainActivity activity = start(false).get();
        assertNull(lastDataSms());
        assertEquals(activity.getString(R.string.SIM_not_uptodate), text(activity, R.id.tvStep));
        assertTrue(activity.findViewById(R.id.pgWait).isShown());
    }

    @Test
    public void withNoSimToSendFromTheRequestIsUndone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        // A null list plus the Italy serial and subscriber id gives the Italy provider but no
        // SmsManager (see DualSimToolsTest), so nothing can be sent.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimSerialNumber("8939500012345678901");
        shadowOf(tm).setSubscriberId("222500123456789");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams());
        // Read with default 1, so the check passes only if cp_install was written as 0.
        assertEquals(0, prefs.getInt("cp_install", 1));
        assertEquals(activity.getString(R.string.SIM_maybe_dualsim), text(activity, R.id.tvStep));
    }

    @Test
    public void theButtonsDoTheirJobs() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        // With checkActivities on, only intents with a resolver may start. The rate button's
        // market intent has none, so it falls back to the web page, which the added browser entry
        // resolves.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=it.prirevex.android.mobileconf"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        activity.findViewById(R.id.buttonRate).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(app).checkActivities(false);
        // With the check off, the market intent starts as it is.
        activity.findViewById(R.id.buttonRate).performClick();
        assertEquals("market://details?id=it.prirevex.android.mobileconf",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.buttonAPN).performClick();
        // The APN button opens the data roaming settings and toasts apnToast.
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.apnToast), ShadowToast.getTextOfLatestToast());

        assertFalse(activity.isFinishing());
        // The close button finishes the activity.
        activity.findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
