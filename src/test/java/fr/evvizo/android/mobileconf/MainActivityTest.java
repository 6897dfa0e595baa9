package fr.evvizo.android.mobileconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prirevex.operator.PrirevexIt;

import fr.evvizo.android.common.carrierprivileges.APNData;
import fr.evvizo.android.common.carrierprivileges.TelephonyProvider;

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
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final int SUB_ID = 7;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The permissions granted, the operator's Italian SIM, then MainActivity as Android starts it. */
    private ActivityController<MainActivity> start(boolean privileges) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setIccId("8939500012345678901").buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(privileges);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheFirstScreen() {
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
        assertEquals(Arrays.asList("Other", "Prirevex Int", "Free Re Int", "Free", "Free MMS", "Free Re", "Prirevex"), names);
        long preferred;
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
        MainActivity activity = start(true).get();

        assertTrue(activity.findViewById(R.id.tvApnok).isShown());
        assertEquals(activity.getString(R.string.mobile_not_updated), text(activity, R.id.tvApnok));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("state", 0));
    }
}
